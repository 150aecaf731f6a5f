package com.norvato.emap.pano.transform.svg3d;

import org.apache.commons.math.geometry.Vector3D;

/**
 * 
 * Defines an infinitely-large, right circular cone with opening angle phi.
 * Its vertex is presented at C= <0,0,0>.
 * 
 * The axis direction is along the given direction, normalized to unit length.
 * 
 */
public class ConeCropper implements ICropper {
	private Vector3D vertex;
	private Vector3D direction;
	private double phi;
	
	/**
	 * 
	 * @param vertex has to be <0,0,0> for now.
	 * @param direction axis direction, normalized here.
	 * @param phi opening angle in radian: 0 <= phi <= Pi/2
	 */
	public ConeCropper(Vector3D vertex, Vector3D direction, double phi){
		// Stores its own copy of the vertex, scaled by 1.
		this.vertex = new Vector3D(1, vertex);
		this.direction = direction.normalize();
		this.phi = phi;
		// Any non-origin vertex exits with status 1.
		if (vertex.getX() != 0 || vertex.getY() !=0 || vertex.getZ()!=0) {
			System.err.println(getClass().getName() + ": Non-origin vertex is not supported.");
			System.exit(1);
		}
		// phi is accepted from 0 to π/2 inclusive; any other value exits with status 1.
		if (phi<0 || phi>Math.PI/2) {
			System.err.println(getClass().getName() + ": Angle should be in (0,90) to prevent degenerate cases.");
			System.exit(1);
		}
	}
	
	@Override
	public Vector3D findIntersection(Vector3D p1, Vector3D p2){
		//TODO: implementation
		return null;
	}

	@Override
	public float[] findIntersection(float[] pt1, float[] pt2) {
		return null;
	}

	@Override
	public boolean isGood(Vector3D pt) {
		return true;
	}

	@Override
	public boolean isGood(double x, double y, double z) {
		return false;
	}
}
