package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.sdo.GeoObjFolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;
import org.w3c.dom.Document;

/**
 * Holds a set of {@link SVGPath3D} objects and selects those
 * lying in front of the camera for a projection.
 */
public class APathProcessor implements Cloneable {
	/**
	 * Subclasses and the list-taking constructor may set this list directly, so it is not always a
	 * list this class created.
	 */
	protected ArrayList<SVGPath3D> paths;
	
	public APathProcessor(){
		paths = new ArrayList<SVGPath3D>();
	}
	/**
	 * 
	 * @param path
	 */
	public APathProcessor(ArrayList<SVGPath3D> path){
		// Keeps the caller's list itself, not a copy, so later changes through either reference
		// show up in both.
		this.paths = path;
	}
	/**
	 * 
	 * @return
	 */
	public List<SVGPath3D> getPaths(){
		// Returns the live list, so adding or removing through it changes what this processor
		// holds.
		return this.paths;
	}
	

	/**
	 * Obtain a set of path objects whose 2D bounding box is in front of the camera.
	 * @param rotDeg rotation of the scene around y-axis, right-hand. 
	 * @param baseX center of the scene, x-coordinate
	 * @param baseY center of the scene, y-coordinate
	 * @return a subset of paths
	 */
	public List<SVGPath3D> getPaths(double rotDeg, double baseX, double baseY){
		// A path is kept unless both shifted and rotated bound corners have negative z. A box
		// straddling z = 0, or touching it, is kept.
		ArrayList<SVGPath3D> output = new ArrayList<>();
		
		double rot = Math.PI*rotDeg/180;
		Rotation orientationRot = new Rotation(new Vector3D(0,1, 0), rot);
		for (SVGPath3D path:this.paths){
			// Only x and z of the two bound corners are used. y is set to 0 so that a rotation
			// about the y axis stays in the ground plane.
			Vector3D[] bound = path.get2DBound();
			
			Vector3D minV = new Vector3D(bound[0].x - baseX, 0, bound[0].z - baseY);
			Vector3D maxV = new Vector3D(bound[1].x - baseX, 0, bound[1].z - baseY);
			
			// rotateVector overwrites minV and maxV in place, and the z test below reads the
			// rotated values.
			rotateVector(minV, orientationRot);
			rotateVector(maxV, orientationRot);
			
			if (!(minV.z < 0 && maxV.z < 0))
				output.add(path);
		}
		
		return output;
	}
	
	/**
	 * Rotation implementation using quaternion; rotates v in place. 
	 * @param v vector to rotate
	 * @param r rotation
	 */
	protected void rotateVector(Vector3D v, Rotation r){
		// Applies the rotation held by the quaternion (q0 scalar, q1..q3 vector part) to v. The
		// results are narrowed to float when written back.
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
	 * @param planeNormal 
	 */
	public static ArrayList<APathProcessor> getPathWorkers(Document svg, String projmode, Vector3D planeNormal){
		ArrayList<APathProcessor> pathWorkers = new ArrayList<APathProcessor>(1);
		// Always exactly one worker, a RoadPathProcessor.
		pathWorkers.add(new RoadPathProcessor(svg, projmode, planeNormal));
		return pathWorkers;
	}
	
	/**
	 * 
	 * @param roadFolder a set of road segments loaded from road folder.
	 * @param projmode either perspective or birdseye
	 * @param planeNormal plane norm
	 * @return ArrayList of APathProcessor
	 */
	public static ArrayList<APathProcessor> getPathWorkers(GeoObjFolder roadFolder, String projmode, Vector3D planeNormal){
		ArrayList<APathProcessor> pathWorkers = new ArrayList<APathProcessor>(1);
		pathWorkers.add(new RoadSdoProcessor(roadFolder, projmode, planeNormal));
		return pathWorkers;
	}
	
	@Override
	public Object clone(){
		// The copy is always a plain APathProcessor, whatever the runtime class of this object.
		APathProcessor processor = new APathProcessor();
		for (SVGPath3D path:this.paths)
			try {
				processor.paths.add((SVGPath3D) path.clone());
			} 
			catch (CloneNotSupportedException e) {
				// A path that cannot be cloned is only reported and is left out, so the copy can
				// hold fewer paths.
				e.printStackTrace();
			}
		return processor;
	}
}
