/*
 * Turns each SVG circle tagged poi into 3D polygons and stores them in the polygons list inherited
 * from APolygonProcessor. The constructor sets the mode and the POI height, then extracts at once,
 * so the list is complete when construction returns. Each POI gives a flat square from createBase.
 * In perspective mode it also gives four triangles from createSides. SVG x and y become 3D x and
 * z, and height goes on the y axis.
 */
package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.tools.KmlToSvg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.math.geometry.Vector3D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PoiPolygonProcessor extends APolygonProcessor {
	
	/**
	 * These style values overwrite the circle's own fill, stroke and stroke-width on every POI;
	 * poiRadius is half the square's side, so each base spans 4 units.
	 */
	private String poiColor = "darkviolet";
	private String stroke = "black";
	private String strokeWidth = "0.25";
	private float poiRadius = 2.0f;
	/**
	 * The constructor sets this to 0 for birdseye or 10 for perspective before extracting, since
	 * createBase and createSides both read it.
	 */
	private float poiHeight = 0.0f;
	
	private Document svg;
	private String projmode;

	/**
	 * 
	 * @param svg - svg document
	 * @param projmode - birdseye or perspective
	 * @param normal - 
	 */
	public PoiPolygonProcessor(Document svg, String projmode, Vector3D normal){
		this.svg = svg;
		if ("birdseye".equalsIgnoreCase(projmode)){
			this.projmode = "birdseye";
			this.poiHeight = 0.0f;
			extractPoisFromSvg();
		}else if ("perspective".equalsIgnoreCase(projmode)){
			this.projmode = "perspective";
			this.poiHeight = 10.0f;
			extractPoisFromSvg();
		}else{
			System.err.println(getClass().getName() + ": Unknown projmode " + projmode);
			// Any other mode, compared ignoring case, ends the whole JVM with status 1 rather than
			// throwing.
			System.exit(1);
		}
	}

	/**
	 * get all the poi circles from the SVG and convert them to SVGPolygon3D
	 */
	private void extractPoisFromSvg(){
		NodeList list = svg.getElementsByTagName("circle");
		polygons = new ArrayList<SVGPolygon3D>(list.getLength());
		for (int i = 0; i < list.getLength(); i++){
			Element poiElem = (Element)list.item(i);
			if (!poiElem.hasAttribute("tag") || !(poiElem.getAttribute("tag").equalsIgnoreCase("poi")))
					continue;// skip non poi
			String name = poiElem.getAttribute("name");
			List<Vector3D> vertices = new ArrayList<Vector3D>(4);
			// A missing or non-numeric cx or cy makes parseFloat throw NumberFormatException,
			// which stops the whole extraction.
			float cx = Float.parseFloat(poiElem.getAttribute("cx"));
			float cy = Float.parseFloat(poiElem.getAttribute("cy"));
			Properties props = KmlToSvg.loadAllAttrs(poiElem);
			// These settings come after loadAllAttrs, so they win over any attributes of the same
			// name.
			props.setProperty("name", name);
			props.setProperty("tag", "poi");
			props.setProperty("fill", poiColor);
			props.setProperty("stroke", stroke);
			props.setProperty("stroke-width", strokeWidth);
			SVGPolygon3D base = createBase(cx, cy, props);
			polygons.add(base);
			if ("perspective".equalsIgnoreCase(projmode)){
				// The name is removed before the sides are built, so the four triangles get the
				// styling but not the POI's name.
				props.remove("name");
				List<SVGPolygon3D> sides = createSides(cx, cy, props);
				polygons.addAll(sides);
			}
		}
	}
	/**
	 * create the square base around the center at poi height
	 * @param cx - center x
	 * @param cy - center y
	 * @param props
	 * @return
	 */
	private SVGPolygon3D createBase(final float cx, final float cy, final Properties props){
		List<Vector3D> vertices = new ArrayList<Vector3D>(4);
		// Corners go around the square in order; for cx=100, cy=50 they are (98,h,48), (98,h,52),
		// (102,h,52), (102,h,48).
		vertices.add(new Vector3D(cx - poiRadius, poiHeight, cy - poiRadius));
		vertices.add(new Vector3D(cx - poiRadius, poiHeight, poiRadius + cy));
		vertices.add(new Vector3D(poiRadius + cx, poiHeight, poiRadius + cy));
		vertices.add(new Vector3D(poiRadius + cx, poiHeight, cy - poiRadius));
		return new SVGPolygon3D(vertices, props);
	}
	/**
	 * create side
	 * @param cx - center x
	 * @param cy - center y
	 * @param props
	 * @return
	 */
	private List<SVGPolygon3D> createSides(final float cx, final float cy, final Properties props){
		List<SVGPolygon3D> sides = new ArrayList<>(4);
		List<Vector3D> vertices1 = new ArrayList<Vector3D>(3);
		List<Vector3D> vertices2 = new ArrayList<Vector3D>(3);
		List<Vector3D> vertices3 = new ArrayList<Vector3D>(3);
		List<Vector3D> vertices4 = new ArrayList<Vector3D>(3);

		// Each triangle takes one base edge in createBase's corner order and closes at (cx, 0,
		// cy), so with height 10 the four faces meet at a point 10 units from the square.
		vertices1.addAll(Arrays.asList(new Vector3D[]{
				new Vector3D(cx - poiRadius, poiHeight, cy - poiRadius), 
				new Vector3D(cx - poiRadius, poiHeight, poiRadius + cy),
				new Vector3D(cx, 0.0f, cy)
		}));

		vertices2.addAll(Arrays.asList(new Vector3D[]{
				new Vector3D(cx - poiRadius, poiHeight, poiRadius + cy), 
				new Vector3D(poiRadius + cx, poiHeight, poiRadius + cy),
				new Vector3D(cx, 0.0f, cy)
		}));
		
		vertices3.addAll(Arrays.asList(new Vector3D[]{
				new Vector3D(poiRadius + cx, poiHeight, poiRadius + cy), 
				new Vector3D(poiRadius + cx, poiHeight, cy - poiRadius),
				new Vector3D(cx, 0.0f, cy)
		}));
		
		vertices4.addAll(Arrays.asList(new Vector3D[]{
				new Vector3D(poiRadius + cx, poiHeight, cy - poiRadius), 
				new Vector3D(cx - poiRadius, poiHeight, cy - poiRadius),
				new Vector3D(cx, 0.0f, cy)
		}));
		sides.add(new SVGPolygon3D(vertices1, props));
		sides.add(new SVGPolygon3D(vertices2, props));
		sides.add(new SVGPolygon3D(vertices3, props));
		sides.add(new SVGPolygon3D(vertices4, props));
		
		return sides;
		
	}
}
