package com.norvato.emap.tools;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Helpers for SVG elements made from KML. */
public class KmlToSvg {
	/** All attributes of the element, name to value. */
	public static Properties loadAllAttrs(Element elem) {
		Properties props = new Properties();
		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			props.setProperty(a.getNodeName(), a.getNodeValue());
		}
		return props;
	}
}
