/*
 * Collects each SVG path element tagged road into SVGPath3D objects in the paths list inherited
 * from APathProcessor. The constructor only checks for birdseye or perspective, ignoring case, and
 * then extracts at once, so both modes give the same result.
 */
package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.tools.KmlToSvg;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.math.geometry.Vector3D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RoadPathProcessor extends APathProcessor {
	private String projmode;
	private String roadColor = "darkgreen";
	private String stroke = "none";
	private String strokeWidth = "9";
	
	public RoadPathProcessor(Document svg, String projmode, Vector3D normal){
		if ("birdseye".equalsIgnoreCase(projmode) || "perspective".equalsIgnoreCase(projmode)){
			extractRoadsFromSvg(svg);
		}else{
			System.err.println(getClass().getName() + ": Unknown projmode " + projmode);
			// Any other mode ends the JVM with status 1.
			System.exit(1);
		}
	}

	/**
	 * get all the road paths from SVG and convert them to SVGPath3D
	 * @param svg
	 */
	private void extractRoadsFromSvg(Document svg){
		NodeList list = svg.getElementsByTagName("path");
		paths = new ArrayList<SVGPath3D>(list.getLength());
		for (int i = 0; i < list.getLength(); i++){
			Element roadElem = (Element)list.item(i);
			if (!roadElem.hasAttribute("tag") || !(roadElem.getAttribute("tag").equalsIgnoreCase("road")))
					continue;// skip non road
			String name = roadElem.getAttribute("name");
			Properties props = KmlToSvg.loadAllAttrs(roadElem);
			props.setProperty("name", name);
			props.setProperty("tag", "road");
			// Set after loadAllAttrs, these make every road darkgreen, unstroked and 9 wide,
			// whatever the path element said.
			props.setProperty("fill", roadColor);
			props.setProperty("stroke", stroke);
			props.setProperty("stroke-width", strokeWidth);
			paths.add(new SVGPath3D(roadElem, 0.0f, props));
		}
	}
}
