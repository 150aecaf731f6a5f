/*
 * Reads building outlines from an SVG DOM. The constructor checks the projection mode and then
 * fills the inherited polygons list, which the base class's getPolygons methods copy or filter by
 * camera position. Each polygon element tagged as building becomes an SVGPolygon3D on the ground
 * plane with fixed blue styling.
 */
package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.tools.KmlToSvg;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.math.geometry.Vector3D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BuildingPolygonProcessor extends APolygonProcessor {
	private Document svg;
	private String projmode;
	
	/**  
	 * 
	 * @param svg parse buildings info from this Document. 
	 * @param projmode either perspective or birdseye
	 * @param normal reserved for now.
	 */
	public BuildingPolygonProcessor(Document svg, String projmode, Vector3D normal){
		// Any mode other than birdseye or perspective (case-insensitive) ends the whole process
		// with status 1.
		if(!"birdseye".equalsIgnoreCase(projmode)) {
			if(!"perspective".equalsIgnoreCase(projmode)) {
				System.err.println(getClass().getName() + ": Unknown projmode "+projmode);
				System.exit(1);
			}
		}
		this.svg = svg;
		extractBuildingsFromSvg();
	}
	
	/**
	 * Builds polygons from the svg "polygon" elements tagged as building.
	 */
	private void extractBuildingsFromSvg(){
		// Matches polygon elements anywhere in the document, so the list's capacity also counts
		// polygons that are not buildings.
		NodeList list = this.svg.getElementsByTagName("polygon");
		this.polygons = new ArrayList<SVGPolygon3D>(list.getLength());
		for (int i = 0; i< list.getLength(); i++){
			Element buildingElem = (Element) list.item(i);
			// Untagged elements and elements with other tags are skipped, and the tag is compared
			// case-insensitively.
			if (buildingElem.hasAttribute("tag") && buildingElem.getAttribute("tag").equalsIgnoreCase("building")) {
				
				String name = buildingElem.getAttribute("name");
				
				// Points must look like "x,y x,y ..." with no leading whitespace; a leading space
				// yields an empty first token that fails Float.parseFloat.
				String[] ptsStrs = buildingElem.getAttribute("points").split("[\\s]+");
				List<Vector3D> vertices = new ArrayList<Vector3D>(ptsStrs.length);
				for (String s : ptsStrs){
					String[] ptsPair = s.split(",");
					float x= Float.parseFloat(ptsPair[0]);
					float y= Float.parseFloat(ptsPair[1]);
					// The SVG y coordinate goes into z with y set to 0, giving the x-z ground
					// plane that get2DBound filtering uses.
					vertices.add(new Vector3D(x, 0, y));//TODO: create a constructor with (x,y) only? 
				}
				
				Properties props = KmlToSvg.loadAllAttrs(buildingElem);
				// These values are set after loading the element's attributes, so they override
				// any name, tag or styling the element carried.
				props.setProperty("name", name);	props.setProperty("tag", "building");
				props.setProperty("fill", "deepskyblue"); props.setProperty("stroke", "deepskyblue"); props.setProperty("stroke-width", "5");
				this.polygons.add(new SVGPolygon3D(vertices, props));
			}
		}
	}
	
	public static void main(String[] argc){
		
		
	}
}
