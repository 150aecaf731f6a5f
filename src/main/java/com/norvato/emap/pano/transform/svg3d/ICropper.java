package com.norvato.emap.pano.transform.svg3d;

import org.apache.commons.math.geometry.Vector3D;

/**
 * Interface for point cloud croppers, used to discard
 * points that fall outside of the viewing region.
 * 
 */
public interface ICropper {
	/**
	 * 
	 * @param p1
	 * @param p2
	 * @return intersection point on convex part of line segment p1-p2.
	 */
	Vector3D findIntersection(Vector3D p1, Vector3D p2);
	
	/**
	 * 
	 * @param pt 
	 * @return
	 */
	boolean isGood(Vector3D pt);
	
	/**
	 * Array form of the segment intersection, taking each point as a coordinate array.
	 */
	float[] findIntersection(float[] p1, float[] p2);
	
	/**
	 * Component form of isGood, for callers holding x, y and z separately.
	 */
	boolean isGood(double p0, double p1, double p2);
}
