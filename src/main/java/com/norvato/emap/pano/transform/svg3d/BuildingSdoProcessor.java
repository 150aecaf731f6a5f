package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.GeoObjFolder;
import com.norvato.emap.sdo.IGeoObj;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.LineString;
import com.norvato.emap.sdo.geometry.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;

/**
 * An alternative Building processor for raw Building SDO data.
 */
public class BuildingSdoProcessor extends APolygonProcessor {
	private GeoObjFolder BuildingFolder;
	
	private String projmode;
	
	/**  
	 * 
	 * @param BuildingFolder buildings to be turned into polygons. 
	 * @param projmode either perspective or birdseye
	 * @param normal reserved for now.
	 */
	public BuildingSdoProcessor(GeoObjFolder BuildingFolder, String projmode, Vector3D normal){
		// Same projmode rule: anything but birdseye or perspective exits with status 1.
		if(!"birdseye".equalsIgnoreCase(projmode)) {
			if(!"perspective".equalsIgnoreCase(projmode)) {
				System.err.println(getClass().getName() + ": Unknown projmode "+projmode);
				System.exit(1);
			}
		}
		// Starts empty so that the first getPolygons() call triggers extraction from the folder.
		polygons = new ArrayList<SVGPolygon3D>();
		this.BuildingFolder = BuildingFolder;
	}
	
	/**
	 * Get plain polygons, regardless of camera settings.
	 * 
	 * @see getPolygons(double, double, double)
	 */
	@Override
	public List<SVGPolygon3D> getPolygons(){
		List<SVGPolygon3D> polygons;
		// Extraction runs whenever the list is empty, so a folder with no buildings is rescanned
		// on every call.
		if (this.polygons == null || this.polygons.size()==0) {
			extractBuildingsFromFolder(BuildingFolder);
			polygons = this.polygons;
		} else
			polygons = this.polygons;		
		// Returns the live list, not a copy as the base class does.
		return polygons;
	}
	
	/**
	 * overloaded method.
	 * 
	 * @see getPolygons()
	 * @param rotDeg
	 * @param baseX
	 * @param baseY
	 */
	@Override
	public List<SVGPolygon3D> getPolygons(double rotDeg, double baseX, double baseY){
		// Builds a new list, so any list returned earlier by either getPolygons method is kept.
		List<SVGPolygon3D> polygons = new ArrayList<SVGPolygon3D>();
		double rot = Math.PI*rotDeg/180;
		// Here the angle is converted to radians before the Rotation is built.
		Rotation orientationRot = new Rotation(new Vector3D(0,1, 0), rot);
		IGeoObj[] objs = this.BuildingFolder.getALLIGeoObjs();
		for (IGeoObj obj : objs) {			
			// Read as min x, min y, max x, max y, with map y going to z.
			double[] mbr = obj.getMBR();
			Vector3D minV = new Vector3D(mbr[0] - baseX, 0, mbr[1] - baseY);
			Vector3D maxV = new Vector3D(mbr[2] - baseX, 0, mbr[3] - baseY);
			super.rotateVector(minV, orientationRot);
			super.rotateVector(maxV, orientationRot);
			if ((minV.z < 0 && maxV.z < 0))
				continue;
			// Every object must be a GeoFeature whose geometry is a Polygon, or the casts throw
			// ClassCastException. Only the exterior ring is used.
			GeoFeature gfeature = (GeoFeature) obj;
			gfeature.getFeatureName();
			LineString line = ((Polygon)gfeature.getGeometry()).getExteriorRing();
			GeoPoint[] points = line.getPointArray();
			List<Vector3D> vertices = new ArrayList<Vector3D>(points.length);
			for (GeoPoint p:points)
				vertices.add(new Vector3D(p.x, 0, p.y));
			
			//adding attributes to each polygon
			Properties props = convert2Properties(gfeature);			
			props.setProperty("name", gfeature.getFeatureName());
			props.setProperty("tag", "building");
			
			SVGPolygon3D svgPolygon = new SVGPolygon3D(vertices, props);
			//setting 2Dbound
			double[] mbr2 = line.getMBR();
			// The 2D bound comes from the ring's MBR, not from the vertex list.
			svgPolygon.set2Dbound(new Vector3D(mbr2[0], 0, mbr2[1]), new Vector3D(mbr2[2], 0, mbr2[3]));
			polygons.add(svgPolygon);
		}
		return polygons;
	}
	
	/**
	 * Properties is a Hashtable, so a null attribute value makes setProperty throw
	 * NullPointerException.
	 */
	private Properties convert2Properties(GeoFeature feature) {
		Properties output = new Properties();
		String[] attrNames = feature.getAttributeNames();
		for (String name:attrNames)
			output.setProperty(name, feature.getAttributeValue(name));
		return output;
	}

	/**
	 * The GeoObjFolder is assumed to be ready, with all (most) attributes loaded into main memory.
	 * 
	 * @param BuildingFolder a set of building features 
	 */
	private void extractBuildingsFromFolder(GeoObjFolder BuildingFolder){
		// Appends without clearing, which is why it is called only while the list is empty.
		IGeoObj[] buildings = BuildingFolder.getALLIGeoObjs();
		for (IGeoObj obj : buildings) {			
			GeoFeature gfeature = (GeoFeature) obj;
			gfeature.getFeatureName();
			Polygon poly = (Polygon) gfeature.getGeometry();
			LineString line =  poly.getExteriorRing(); 
			GeoPoint[] points = line.getPointArray();
			List<Vector3D> vertices = new ArrayList<Vector3D>(points.length);
			for (GeoPoint p:points)
				vertices.add(new Vector3D(p.x, 0, p.y));
			
			//adding attributes to each polygon
			Properties props = convert2Properties(gfeature);			
			props.setProperty("name", gfeature.getFeatureName());
			props.setProperty("tag", "building");
			
			SVGPolygon3D svgPolygon = new SVGPolygon3D(vertices, props);
			//setting 2Dbound
			double[] mbr = line.getMBR();
			svgPolygon.set2Dbound(new Vector3D(mbr[0], 0, mbr[1]), new Vector3D(mbr[2], 0, mbr[3]));
			polygons.add(svgPolygon);
		}
	}
	
	public static void main(String[] argc){
		
		
	}
}
