/*
 * Loads an XML file into a DOM Document, and creates an empty SVG document whose root svg element
 * carries the SVG namespace.
 */
package com.norvato.emap.tools;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtils
{
	/**
	 * 載入XML檔回傳Document
	 * @param xmlFileName
	 */
	public static Document loadXmlDoc(String xmlFileName)
	{
		Document doc = null;
		
		DocumentBuilderFactory dbfact = DocumentBuilderFactory.newInstance();
		// Refuse external entities where the parser supports it
		try
		{
			// A parser that lacks either feature throws here; that exception is ignored, and
			// parsing goes on with the parser's defaults.
			dbfact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
		}
		DocumentBuilder dbuild;
		try
		{
			dbuild = dbfact.newDocumentBuilder();
			// Any configuration, I/O or parse error is printed and null is returned, so callers
			// must check the result.
			doc = dbuild.parse(new File(xmlFileName));
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
		
		return doc;
	}
	
	
	/**
	 * 把最基本的傳回svg document, 其中包含svg element樹
	 */
	public static Document createSvgDoc()
	{
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		DocumentBuilder bd = null;
		try
		{
			bd = fact.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			// Without a builder no document can be made, so the process exits with status 1.
			System.exit(1);
		}
		
		Document writeMe = bd.newDocument();
		
		String svgNS = getSvgNS();
		Element root = writeMe.createElementNS(svgNS, "svg");
		writeMe.appendChild(root);
		
		return writeMe;
	}
	
	/**
	 * 回傳SVG的NamespaceURI
	 */
	public static String getSvgNS()
	{
		return "http://www.w3.org/2000/svg";
	}
	
}
