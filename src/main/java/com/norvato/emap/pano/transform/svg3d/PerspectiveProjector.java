/*
 * Maps a 3D point to 2D by dividing x and y by the absolute depth, then applying the scale and
 * translation from the constructor.
 */
package com.norvato.emap.pano.transform.svg3d;

import org.apache.commons.math.geometry.Vector3D;

/**
 * Naive perspective projection method.
 *
 */
public class PerspectiveProjector extends IProjector{
	public PerspectiveProjector(double xScaler, double yScaler, double xTranslation, double yTranslation){
		super(xScaler, yScaler, xTranslation, yTranslation);
	}
	
	//naive perspective projection; also writes the projected values back into point
	@Override
	public double[] project(Vector3D point){
		// Inputs are narrowed to float, so results carry only float precision.
		float pointx = (float) point.getX();
		float xscaler = (float) xScaler;
		float xtranslation = (float) xTranslation;
		float pointy = (float) point.getY();
		float yscaler = (float) yScaler;
		float ytranslation = (float) yTranslation;
		float pointz = (float) point.getZ();
		// Depth was saved in pointz before point.z is zeroed, so the return still uses it; x 4, z
		// -2, xScaler 10, xTranslation 5 gives 25.
		point.x = xscaler*pointx/Math.abs(pointz) + xtranslation;
		point.z = 0;
		point.y = yscaler*pointy/Math.abs(pointz) + ytranslation;
		return new double[] {
				xscaler*pointx/Math.abs(pointz) + xtranslation,
				yscaler*pointy/Math.abs(pointz) + ytranslation
			};
	}
	
}
