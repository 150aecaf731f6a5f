/*
 * Crops geometry against one plane per instance. Each cropper holds one row of plane coefficients
 * and hands the inside test and segment intersection to GeometryUtils. constructPlaneCroppers
 * splits an M-by-4 matrix into one cropper per row.
 */
package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.tools.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.geometry.Vector3D;
import org.apache.commons.math.linear.RealMatrix;

/**
 * Assume it receives one subspace each time. 
 * 
 *
 */
public class PlaneCropper implements ICropper {
	/**
	 * Expected to be a single row; both isGood overloads read only row 0.
	 */
	RealMatrix constraint;
	
	public PlaneCropper(RealMatrix constraint){
		this.constraint = constraint;
	}
	
	@Override
	public Vector3D findIntersection(Vector3D p1, Vector3D p2) {
		return GeometryUtils.findIntersection(p1, p2, this.constraint);
	}

	@Override
	public boolean isGood(Vector3D pt) {
		double[] cons = this.constraint.getRow(0);
		return GeometryUtils.isInBoundedSpace(cons, pt);
	}
	
	@Override
	public boolean isGood(double x, double y, double z) {
		double[] cons = this.constraint.getRow(0);
		return GeometryUtils.isInBoundedSpace(cons, x, y, z);
	}
	
	/**
	 * 
	 * @param boundingPlanes an M-by-4 matrix representing multiplanar cropping. 
	 * @return
	 */
	public static List<ICropper> constructPlaneCroppers(RealMatrix boundingPlanes){
		// A null matrix gives an empty list, so callers apply no cropping.
		List<ICropper> croppers;
		//if there are no bounding planes, return empty array list ... 
		if (boundingPlanes == null)
			croppers = new ArrayList<ICropper>();
		else {
			croppers = new ArrayList<ICropper>(boundingPlanes.getRowDimension());
			int rowCount =boundingPlanes.getRowDimension(); 
			for (int i=0; i<rowCount; i++){
				// Takes row i across all columns; for a 3-by-4 matrix, three croppers result, each
				// holding a 1-by-4 copy independent of boundingPlanes.
				RealMatrix constraint = boundingPlanes.getSubMatrix(i, i, 0, boundingPlanes.getColumnDimension() -1).copy();
				croppers.add(new PlaneCropper(constraint));
			}
		}
		return croppers;
	}

	@Override
	public float[] findIntersection(float[] pt1, float[] pt2) {
		return GeometryUtils.findIntersection(this.constraint, pt1, pt2);
	}
}
