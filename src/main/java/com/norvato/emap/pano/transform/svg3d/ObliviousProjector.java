/*
 * Projects a point onto the ground plane by keeping x and z, unscaled.
 */
package com.norvato.emap.pano.transform.svg3d;

import org.apache.commons.math.geometry.Vector3D;

public class ObliviousProjector extends IProjector {
	
	@Override
	public double[] project(Vector3D point){
		return new double[] {point.getX(), point.getZ()};
	}
}
