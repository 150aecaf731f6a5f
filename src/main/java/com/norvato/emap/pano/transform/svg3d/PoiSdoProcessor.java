/*
 * Builds the same POI squares and triangles as the SVG-based processor, but from GeoFeature points
 * held in a GeoObjFolder. In birdseye mode the constructor builds the polygons at once. In
 * perspective mode building waits until getPolygons() finds the list empty. getPolygons(rotDeg,
 * baseX, baseY) builds a separate list on each call and keeps only points in front of a viewer at
 * (baseX, baseY) turned by rotDeg. Every feature must hold a GeoPoint geometry, or the casts throw
 * ClassCastException.
 */
package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.GeoObjFolder;
import com.norvato.emap.sdo.IGeoObj;
import com.norvato.emap.sdo.geometry.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;

public class PoiSdoProcessor extends APolygonProcessor {
	
	private String poiColor = "darkviolet";
	private String stroke = "black";
	private String strokeWidth = "0.25";
	private float poiRadius = 2.0f;
	/**
	 * The constructor sets this to 0 for birdseye or 5 for perspective; it must be set before any
	 * extraction, since createBase and createSides read it.
	 */
	private float poiHeight = 0.0f;
	
	private GeoObjFolder PoiFolder;
	private String projmode;

	/**
	 * 
	 * @param poiFolder - folder of poi features
	 * @param projmode - birdseye or perspective
	 * @param normal - 
	 */
	public PoiSdoProcessor(GeoObjFolder poiFolder, String projmode, Vector3D normal){
		// Starts empty so that extractPoisFromFolder can append to it, and so that getPolygons()
		// sees an empty list in perspective mode.
		polygons = new ArrayList<SVGPolygon3D>();
		this.PoiFolder = poiFolder;
		if ("birdseye".equalsIgnoreCase(projmode)){
			this.projmode = "birdseye";
			this.poiHeight = 0.0f;
			extractPoisFromFolder(poiFolder);
		}else if ("perspective".equalsIgnoreCase(projmode)){
			this.projmode = "perspective";
			// No extraction here; the first getPolygons() call builds the list.
			this.poiHeight = 5.0f;
		}else{
			System.err.println(getClass().getName() + ": Unknown projmode " + projmode);
			System.exit(1);
		}
	}
	
	@Override
	public List<SVGPolygon3D> getPolygons(){
		// An empty list also triggers a rebuild, so a folder with no POIs is read again on every
		// call.
		if (this.polygons == null || this.polygons.size() == 0){
			this.polygons = new ArrayList<SVGPolygon3D>();
			this.extractPoisFromFolder(PoiFolder);
		}
		// Returns a copy, so a caller that adds or removes entries leaves the stored list as it
		// was.
		return new ArrayList<SVGPolygon3D>(polygons);
	}
	
	@Override
	public List<SVGPolygon3D> getPolygons(double rotDeg, double baseX, double baseY){
		// Builds a new list, so what the no-argument getPolygons built is kept.
		List<SVGPolygon3D> polygons = new ArrayList<SVGPolygon3D>();
		// Converts degrees to radians, e.g. rotDeg=90 gives about 1.5708, and uses it as the angle
		// about the y axis (0,1,0).
		double rot = Math.PI * rotDeg / 180.0;
		Rotation orientationRot = new Rotation(new Vector3D(0, 1, 0), rot);
		IGeoObj[] objs = PoiFolder.getALLIGeoObjs();
		for (IGeoObj obj : objs){
			GeoFeature poiobj = (GeoFeature)obj;
			GeoPoint p = (GeoPoint)poiobj.getGeometry();
			// The point is taken relative to the base in the x-z plane; p=(120,80) with base
			// (100,50) gives (20,0,30).
			Vector3D v = new Vector3D(p.x - baseX, 0.0, p.y - baseY);
			super.rotateVector(v, orientationRot);
			// keep only pois in front of the viewer
			if (v.z > 0.0f){
				String name = poiobj.getFeatureName();
				List<Vector3D> vertices = new ArrayList<Vector3D>(4);
				float cx = p.x;
				float cy = p.y;
				Properties props = convert2Properties(poiobj);
				props.setProperty("name", name);
				props.setProperty("tag", "poi");
				SVGPolygon3D base = createBase(cx, cy, props);
				polygons.add(base);
				// Side triangles get a fresh property set holding only the tag, so they carry none
				// of the feature's attributes.
				Properties props1 = new Properties();
				props1.setProperty("tag", "poi");
				if ("perspective".equalsIgnoreCase(projmode)){
					List<SVGPolygon3D> sides = createSides(cx, cy, props1);
					polygons.addAll(sides);
				}	
			}
		}
		return polygons;
	}
	
	private Properties convert2Properties(GeoFeature feature){
		Properties output = new Properties();
		String[] attrNames = feature.getAttributeNames();
		for (String name: attrNames){
			// Each attribute is copied under its own name; Properties rejects null, so a null
			// attribute value would throw NullPointerException.
			output.setProperty(name, feature.getAttributeValue(name));
		}
		return output;	
	}
	
	/**
	 * get all the pois from getALLIGeoObjs() and convert them to SVGPolygon3D
	 * @param poiFolder
	 */
	private void extractPoisFromFolder(GeoObjFolder poiFolder){
		IGeoObj[] allpois = poiFolder.getALLIGeoObjs();
		// A null or empty folder leaves the list unchanged, and getPolygons() goes on treating it
		// as empty.
		if (allpois == null || allpois.length <= 0){
			return;
		}
		for (IGeoObj obj : allpois){
			GeoFeature poiobj = (GeoFeature)obj;
			String name = poiobj.getFeatureName();
			List<Vector3D> vertices = new ArrayList<Vector3D>(4);
			GeoPoint p = (GeoPoint)poiobj.getGeometry();
			float cx = p.x;
			float cy = p.y;
			Properties props = convert2Properties(poiobj);
			props.setProperty("name", name);
			props.setProperty("tag", "poi");
			SVGPolygon3D base = createBase(cx, cy, props);
			polygons.add(base);
			Properties props1 = new Properties();
			props1.setProperty("tag", "poi");
			if ("perspective".equalsIgnoreCase(projmode)){
				List<SVGPolygon3D> sides = createSides(cx, cy, props1);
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
		// The square has side 2*poiRadius = 4, is centered on (cx, cy) in x and z, and lies at y =
		// poiHeight.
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

		// There is one triangle per base edge, each closing at (cx, 0, cy); with poiHeight 5 that
		// point lies 5 units from the square.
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
