package com.norvato.emap.pano.transform.svg3d;

import org.apache.commons.math.geometry.Vector3D;

/**
 * Projects 3D points onto a cylinder around the Y axis,
 * then scales and translates the result.
 */	

public class CylindricalProjector extends IProjector {
	private double radius;
	
	/**
	 * A simple Cylindrical back projection.
	 * 
	 * @param radius distance from center of the cylinder to apical point of the camera.
	 * @param xScaler
	 * @param yScaler
	 * @param xTranslation
	 * @param yTranslation
	 */
	public CylindricalProjector(double radius, double xScaler, double yScaler, double xTranslation, double yTranslation){
		super(xScaler, yScaler, xTranslation, yTranslation);
		this.radius = radius;
	}
	
	/**
	 * Cylindrical projection around Y axis (plane: X-Z)
	 * @param point
	 * @return
	 */
	@Override
	public double[] project(Vector3D point){
		// x = radius·(atan2(z, x) + π), which lies in [0, 2π·radius]. y = radius·y divided by the
		// horizontal distance. For example, radius 1 and point (0,1,1) give (3π/2 ≈ 4.71, 1). A
		// point on the Y axis divides by zero.
		double[] retMe = new double[] {
				radius*(Math.atan2(point.getZ(), point.getX())+Math.PI),
				radius*point.getY()/Math.sqrt(Math.pow(point.getX(), 2)+Math.pow(point.getZ(), 2))
				};
		// Scaling is applied before translation.
		retMe[0] = retMe[0]*xScaler +xTranslation;
		retMe[1] = retMe[1]*yScaler+yTranslation;
		return retMe;
	}
}
