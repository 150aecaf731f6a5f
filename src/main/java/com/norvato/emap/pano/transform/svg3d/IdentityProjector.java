/*
 * Projects a point by keeping x and y and dropping z, with no scaling.
 */
package com.norvato.emap.pano.transform.svg3d;

import org.apache.commons.math.geometry.Vector3D;

public class IdentityProjector extends IProjector {
	
	@Override
	public double[] project(Vector3D point){
		return new double[] {point.getX(), point.getY()};
	}
}
