package com.norvato.emap.pano.transform.svg3d;

import org.apache.commons.math.geometry.Vector3D;

/**
 * Base class of projections from 3D points to 2D coordinates,
 * holding the scaling and translation applied to the result.
 */
public abstract class IProjector {
	/**
	 * Subclasses apply these as value·scaler + translation. The no-argument constructor leaves all
	 * four at 0.
	 */
	protected double xScaler;
	protected double yScaler;
	protected double xTranslation;
	protected double yTranslation;
	
	/**
	 * placeholder constructor
	 */
	public IProjector() {}
	
	/**
	 * @param xScaler new width(2d) divided by old width(3d)
	 * @param yScaler
	 * @param xTranslation offset added to x after scaling 
	 * @param yTranslation
	 */
	public IProjector(double xScaler, double yScaler, double xTranslation, double yTranslation){
		this.xScaler = xScaler;
		this.yScaler = yScaler;
		this.xTranslation = xTranslation;
		this.yTranslation = yTranslation;
	}
	
	/**
	 * 
	 * @param points
	 * @return
	 */
	public abstract double[] project(Vector3D points);
}
