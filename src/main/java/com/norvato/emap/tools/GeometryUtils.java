/*
 * Geometry helpers for 3D points, planes and lines, built on commons-math vectors and matrices. A
 * half-space is {a, b, c, d} for ax + by + cz + d, held either as a double array or as row 0 of a
 * 1x4 RealMatrix, and a point is inside when that sum is at least 0. getHyperplane3D builds such
 * constraints, isInBoundedSpace tests points against them, and findIntersection meets a line with
 * one, using homogeneous points with a trailing 1.
 */
package com.norvato.emap.tools;

import org.apache.commons.math.geometry.Vector3D;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealMatrixImpl;

public class GeometryUtils
{
	/**
	 * The normal is (q - p) x (r - p) and d = -normal·p, so collinear points give a zero normal
	 * and a null result. The sign is then chosen so that excludeMe scores at most 0. For example,
	 * with p at the origin, q = (1,0,0), r = (0,1,0) and excludeMe = (0,0,5), the raw plane
	 * {0,0,1,0} scores 5, so {0,0,-1,0} is returned.
	 */
	public static double[] getHyperplane3D(double[] p, double[] q, double[] r, double[] excludeMe)
	{
		double[] ds = null;
		double[] av = new double[]{q[0] - p[0], q[1] - p[1], q[2] - p[2]};
		double[] bv = new double[]{r[0] - p[0], r[1] - p[1], r[2] - p[2]};
		double[] crossProd = crossProd(av, bv);
		if (! (crossProd[0] == 0 && crossProd[1] == 0 && crossProd[2] == 0))
		{
			// The three components of crossProd are our coefficients, the constant term can be got by subbing p in and multiplying by -1
			double constantTerm = -1 * dotProduct(crossProd, p);

			if (dotProduct(crossProd, excludeMe) + constantTerm <= 0)
			{
				ds = new double[]{crossProd[0], crossProd[1], crossProd[2], constantTerm};
			}
			else
			{
				ds = new double[]{-crossProd[0], -crossProd[1], -crossProd[2], -constantTerm};
			}
		}
		
		return ds;
	}
	
	public static double[] crossProd(double[] v1, double[] v2)
	{
		double[] output =  new double[]{ (v1[1] * v2[2] - v1[2] * v2[1]),
				  					 (v1[2] * v2[0] - v1[0] * v2[2]),
				  					 (v1[0] * v2[1] - v1[1] * v2[0]) };
		return output;
	}
	
	public static double dotProduct(double[] v1, double[] v2)
	{
		return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
	}
	
	public static double[] getHyperplane3D(double[] p, double[] q, double[] r)
	{
		// Excluding the origin makes any plane that misses the origin face away from it.
		return getHyperplane3D(p, q, r, new double[]{0,0,0});
	}

	public static boolean isInBoundedSpace(RealMatrix constraint, Vector3D point)
	{
		// Only the first row of the matrix is evaluated, and the boundary itself counts as inside.
		double[] result = constraint.operate(new double[]{point.getX(), point.getY(), point.getZ(), 1});
		return result[0] >= 0;
	}
	
	public static boolean isInBoundedSpace(double[] constraint, Vector3D point)
	{
		return constraint[0] * point.x + constraint[1] * point.y + constraint[2] * point.z + constraint[3] >= 0;
	}
	
	public static boolean isInBoundedSpace(double[] constraint, double vx, double vy, double vz)
	{
		return constraint[0] * vx + constraint[1] * vy + constraint[2] * vz + constraint[3] >= 0;
	}
	
	public static boolean isInCuboid(Vector3D query, Vector3D c1, Vector3D c2)
	{		
		// Bounds are inclusive, and the two corners may be given in any order.
		return !(query.getX() < Math.min(c1.getX(), c2.getX())) &&
			   !(query.getY() < Math.min(c1.getY(), c2.getY())) &&
			   !(query.getZ() < Math.min(c1.getZ(), c2.getZ())) &&
			   !(query.getX() > Math.max(c1.getX(), c2.getX())) &&
			   !(query.getY() > Math.max(c1.getY(), c2.getY())) &&
			   !(query.getZ() > Math.max(c1.getZ(), c2.getZ()));
	}
	
	private static double[] findIntersection(double[] p, double[] q, RealMatrix constraint)
	{
		double[] retMe = null;
		
		// dim is 3 for a 1x4 constraint, which is the index of its constant column.
		int dim = constraint.getColumnDimension() - 1;
		
		RealMatrixImpl normal = (RealMatrixImpl) constraint.copy();
		// Zero the constant term as we're only worried about the normal vector
		normal.setSubMatrix(new double[][]{{0}}, 0, dim);

		double[] d = new double[dim + 1];
		
		for (int i = 0; i < d.length; i++)
		{
			d[i] = q[i] - p[i];
		}
		d[dim] = 1;
		
		
		// The constant column is zeroed in normal, so the trailing entries of d and p do not
		// affect these products.
		double dDotProd = normal.operate(d)[0];
		double pDotProd = normal.operate(p)[0];
		// A direction parallel to the plane gives a zero product and a null result.
		if (dDotProd != 0)
		{
			double constantTerm = constraint.getEntry(0, dim);
			// Solves n·(p + t·d) + c = 0 for t. Because t is not limited to the range 0 to 1, the
			// point may lie beyond p or q. For the plane {0,0,1,-2}, p at the origin and q =
			// (0,0,4), t = 2/4 = 0.5, which gives (0,0,2).
			double t = (-constantTerm - pDotProd) / dDotProd;
	
			retMe = new double[dim + 1];
			for (int i = 0; i < dim; i++)
			{
				retMe[i] = d[i] * t + p[i];
			}
			retMe[dim] = 1;
		}
		
		return retMe;
	}
	
	public static Vector3D findIntersection(Vector3D p, Vector3D q, RealMatrix constraint)
	{
		double[] pd = new double[]{p.getX(), p.getY(), p.getZ(), 1};
		double[] qd = new double[]{q.getX(), q.getY(), q.getZ(), 1};
		double[] intersection = findIntersection(pd, qd, constraint);
		if (intersection == null)
		{
			return null;
		}
		return new Vector3D((float)intersection[0], (float)intersection[1], (float)intersection[2]);
	}
	
	public static float[] findIntersection(RealMatrix constraint, float[] p, float[] q)
	{
		double[] pd = new double[]{p[0], p[1], p[2], 1};
		double[] qd = new double[]{q[0], q[1], q[2], 1};
		double[] intersection = findIntersection(pd, qd, constraint);
		if (intersection == null)
		{
			return null;
		}
		return new float[]{(float)intersection[0], (float)intersection[1], (float)intersection[2]};
	}
	
	public static Vector3D findIntersection(Vector3D p1, Vector3D q1, Vector3D p2, Vector3D q2) throws InvalidMatrixException
	{
		Vector3D d1 = q1.subtract(p1);
		Vector3D d2 = q2.subtract(p2);
		// Parallel or zero-length directions are rejected before solving.
		if (Vector3D.crossProduct(d1, d2).getNorm() == 0)
		{
			throw new InvalidMatrixException("parallel directions");
		}

		RealMatrix m = new RealMatrixImpl(new double[][]{	{d1.getX(), -d2.getX()},
															{d1.getY(), -d2.getY()}});
		double[] b = new double[]{p2.getX() - p1.getX(),
								  p2.getY() - p1.getY()};
		// Solves p1 + t·d1 = p2 + s·d2 from the x and y equations, switching to x and z when those
		// are singular; the equation left out is not checked.
		if (m.isSingular())
		{
			m = new RealMatrixImpl(new double[][]{	{d1.getX(), -d2.getX()},
													{d1.getZ(), -d2.getZ()}});
			b = new double[]{p2.getX() - p1.getX(),
							  p2.getZ() - p1.getZ()};
		}
		
		double[] ts = m.solve(b);
		
		return d1.scalarMultiply(ts[0]).add(p1);
	}
	
	public static Vector3D matrixOperate(RealMatrix m, Vector3D p)
	{
		double[] pAr = new double[]{p.getX(), p.getY(), p.getZ(), 1};
		double[] mpAr = m.operate(pAr);
		return new Vector3D((float)mpAr[0], (float)mpAr[1], (float)mpAr[2]);
	}
}
