// Stand-in for commons-math's org.apache.commons.math.geometry.Vector3D as the map library's panorama code uses it:
// with public mutable float fields x, y, z (no released commons-math has them). Only the members called.
// Built from source in stubs/, so it comes before android-all's bundled commons-math 2.2 copy on every class path.
package org.apache.commons.math.geometry;

import java.io.Serializable;

public class Vector3D implements Serializable {
	private static final long serialVersionUID = 1L;

	public float x, y, z;

	public Vector3D(double x, double y, double z) {
		this.x = (float) x;
		this.y = (float) y;
		this.z = (float) z;
	}

	/** a times u */
	public Vector3D(double a, Vector3D u) {
		this(a * u.x, a * u.y, a * u.z);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Vector3D add(Vector3D v) {
		return new Vector3D((double) x + v.x, (double) y + v.y, (double) z + v.z);
	}

	public Vector3D subtract(Vector3D v) {
		return new Vector3D((double) x - v.x, (double) y - v.y, (double) z - v.z);
	}

	public Vector3D scalarMultiply(double a) {
		return new Vector3D(a, this);
	}

	public Vector3D negate() {
		return new Vector3D(-x, -y, -z);
	}

	public double getNorm() {
		return Math.sqrt((double) x * x + (double) y * y + (double) z * z);
	}

	/** @throws ArithmeticException for the zero vector */
	public Vector3D normalize() {
		double norm = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (norm == 0)
			throw new ArithmeticException("cannot normalize a zero norm vector");
		return new Vector3D(1 / norm, this);
	}

	public static double dotProduct(Vector3D v1, Vector3D v2) {
		return (double) v1.x * v2.x + (double) v1.y * v2.y + (double) v1.z * v2.z;
	}

	public static Vector3D crossProduct(Vector3D v1, Vector3D v2) {
		return new Vector3D((double) v1.y * v2.z - (double) v1.z * v2.y, (double) v1.z * v2.x - (double) v1.x * v2.z,
				(double) v1.x * v2.y - (double) v1.y * v2.x);
	}
}
