package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.sdo.GeoObjFolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;
import org.w3c.dom.Document;

/**
 * Holds a set of {@link SVGPolygon3D} objects and selects those
 * lying in front of the camera for a projection.
 */
public abstract class APolygonProcessor {
	/**
	 * Never set here. Each subclass must fill it before either getPolygons method runs, because
	 * both read it without a null check.
	 */
	protected List<SVGPolygon3D> polygons;
	
	/**
	 * 
	 * @return
	 */
	public List<SVGPolygon3D> getPolygons(){
		// A new list holding the same polygon objects, so edits to the polygons themselves are
		// shared.
		return new ArrayList<SVGPolygon3D>(this.polygons);
	}
	
	/**
	 * 
	 * @param rotDeg rotation angle, right-hand
	 * @param baseX
	 * @param baseY
	 * @return
	 */
	public List<SVGPolygon3D> getPolygons(double rotDeg, double baseX, double baseY){
		// Same rule as path selection: drop a polygon only when both rotated bound corners have z
		// < 0.
		ArrayList<SVGPolygon3D> output = new ArrayList<SVGPolygon3D>();
		
		double rot = Math.PI*rotDeg/180;
		Rotation orientationRot = new Rotation(new Vector3D(0,1, 0), rot);
		for (SVGPolygon3D poly:this.polygons){
			Vector3D[] bound = poly.get2DBound();
			Vector3D minV = new Vector3D(bound[0].x - baseX, 0, bound[0].z - baseY);
			Vector3D maxV = new Vector3D(bound[1].x - baseX, 0, bound[1].z - baseY);
			rotateVector(minV, orientationRot);
			rotateVector(maxV, orientationRot);
			if (!(minV.z < 0 && maxV.z < 0))
				output.add(poly);
		}
		
		return output;
	}
	
	/**
	 * Rotation implementation using quaternion; rotates v in place. 
	 * @param v
	 * @param r
	 */
	protected void rotateVector(Vector3D v, Rotation r){
		// Same quaternion rotation as in the path processor, narrowed to float in place.
		double s = r.q1*v.x+ r.q2*v.y+r.q3*v.z;
		double x1 = 2*(r.q0*(v.x*r.q0-(r.q2*v.z-r.q3*v.y)) + r.q1*s)-v.x;
		double y1 = 2*(r.q0*(v.y*r.q0-(r.q3*v.x-r.q1*v.z)) + r.q2*s)-v.y;
		double z1 = 2*(r.q0*(v.z*r.q0-(r.q1*v.y-r.q2*v.x)) + r.q3*s)-v.z;
		v.x = (float) x1;	v.y = (float) y1;	v.z = (float) z1;
	}
	
	/**
	 * 
	 * @param svg
	 * @param projmode
	 * @param planeNormal suggested plane normal of a projection. 
	 */
	public static List<APolygonProcessor> getPolygonWorkers(Document svg, String projmode, Vector3D planeNormal){
		List<APolygonProcessor> polyWorkers = new ArrayList<>(3);
		// Buildings are added before POIs, so callers that index this list rely on that order.
		polyWorkers.add(new BuildingPolygonProcessor(svg, projmode, planeNormal));
		polyWorkers.add(new PoiPolygonProcessor(svg, projmode, planeNormal));
		return polyWorkers;
	}
	
	/**
	 * 
	 * @param poiFolder
	 * @param buildingFolder
	 * @param projmode
	 * @param planeNormal suggested plane normal of a projection. 
	 */
	public static List<APolygonProcessor> getPolygonWorkers(GeoObjFolder poiFolder,GeoObjFolder buildingFolder, String projmode, Vector3D planeNormal){
		List<APolygonProcessor> polyWorkers = new ArrayList<>(3);
		// The list order is buildings then POIs, the reverse of the parameter order.
		polyWorkers.add(new BuildingSdoProcessor(buildingFolder, projmode, planeNormal));
		polyWorkers.add(new PoiSdoProcessor(poiFolder, projmode, planeNormal));
		return polyWorkers;
	}
}
