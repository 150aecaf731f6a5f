/*
 * Builds SVGPath3D roads from GeoFeature line features in a GeoObjFolder instead of from SVG. The
 * constructor only checks the mode and stores the folder. getPaths() fills the stored list on
 * first use. getPaths(rotDeg, baseX, baseY) builds a separate list on each call and drops roads
 * whose bounding box lies behind a viewer at (baseX, baseY). Each feature must hold a LineString
 * geometry.
 */
package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.GeoObjFolder;
import com.norvato.emap.sdo.IGeoObj;
import com.norvato.emap.sdo.geometry.LineString;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;

public class RoadSdoProcessor extends APathProcessor {
	private String projmode;
	private String roadColor = "darkgreen";
	private String stroke = "none";
	private String strokeWidth = "9";
	GeoObjFolder RoadFolder;
	
	public RoadSdoProcessor(GeoObjFolder roadFolder, String projmode, Vector3D normal){
		// The mode only decides whether construction goes on; nothing else reads it.
		if ("birdseye".equalsIgnoreCase(projmode) || "perspective".equalsIgnoreCase(projmode)){

		}else{
			System.err.println(getClass().getName() + ": Unknown projmode " + projmode);
			System.exit(1);
		}
		paths = new ArrayList<SVGPath3D>();
		this.RoadFolder = roadFolder;
	}

	/**
	 * @return the paths
	 */
	@Override
	public List<SVGPath3D> getPaths() {
		// An empty list counts as not yet built, so a folder with no roads is read again on every
		// call.
		if (paths == null || paths.size() == 0){
			extractRoadsFromFolder(RoadFolder);
		}
		// The stored list itself is returned, so a caller's changes show up in later calls.
		return this.paths;
	}
	
	@Override
	public List<SVGPath3D> getPaths(double rotDeg, double baseX, double baseY){
		// Builds a new list, so any list returned earlier by either getPaths method is kept.
		ArrayList<SVGPath3D> paths = new ArrayList<SVGPath3D>();
		double rot = Math.PI * rotDeg / 180.0;
		Rotation orientationRot = new Rotation(new Vector3D(0, 1, 0), rot);
		IGeoObj[] objs = RoadFolder.getALLIGeoObjs();
		for (IGeoObj obj : objs){
			double[] mbr = obj.getMBR();
			// convert MBR to Vector3D
			Vector3D minV = new Vector3D(mbr[0] - baseX, 0.0, mbr[1] - baseY);
			Vector3D maxV = new Vector3D(mbr[2] - baseX, 0.0, mbr[3] - baseY);
			super.rotateVector(minV, orientationRot);
			super.rotateVector(maxV, orientationRot);
			// skip roads lying entirely behind the viewer
			if (minV.z < 0.0f && maxV.z < 0.0f) continue;
			GeoFeature gfeature = (GeoFeature)obj;
			String name = gfeature.getFeatureName();
			Properties props = convert2Properties(gfeature);
			props.setProperty("name", name);
			props.setProperty("tag", "road");
			// Fill and stroke are not forced here; only stroke-width is set to 9, on top of the
			// feature's own attributes.
			props.setProperty("stroke-width", strokeWidth);
			LineString line = (LineString)gfeature.getGeometry();
			SVGPath3D path = new SVGPath3D(line, 0.0f, props);
			paths.add(path);
		}
		return paths;
	}
	
	private Properties convert2Properties(GeoFeature feature){
		Properties output = new Properties();
		String[] attrNames = feature.getAttributeNames();
		for (String name: attrNames){
			output.setProperty(name, feature.getAttributeValue(name));
		}
		return output;	
	}

	/**
	 * get all the paths from roadFolder and convert them to SVGPath3D
	 * @param roadFolder
	 */
	private void extractRoadsFromFolder(GeoObjFolder roadFolder){
		// The folder must return a non-null array; each feature adds one path.
		IGeoObj[] objs = roadFolder.getALLIGeoObjs();
		for (IGeoObj obj : objs){
			GeoFeature gfeature = (GeoFeature)obj;
			String name = gfeature.getFeatureName();
			Properties props = convert2Properties(gfeature);
			props.setProperty("name", name);
			props.setProperty("tag", "road");
			props.setProperty("stroke-width", strokeWidth);
			LineString line = (LineString)gfeature.getGeometry();
			SVGPath3D path = new SVGPath3D(line, 0.0f, props);
			paths.add(path);
		}
	}
}
