// Stand-in for commons-math's org.apache.commons.math.geometry.Rotation as the map library's panorama code uses it:
// a unit quaternion with public mutable fields q0 (scalar part) and q1..q3 (no released commons-math has them),
// same conventions as commons-math 2.x. Only the members called. Built from source in stubs/, so it comes before
// android-all's bundled commons-math 2.2 copy on every class path.
package org.apache.commons.math.geometry;

import java.io.Serializable;

public class Rotation implements Serializable {
	private static final long serialVersionUID = 1L;

	public double q0, q1, q2, q3;

	private Rotation(double q0, double q1, double q2, double q3) {
		this.q0 = q0;
		this.q1 = q1;
		this.q2 = q2;
		this.q3 = q3;
	}

	/** The rotation by angle (radians) about axis. */
	public Rotation(Vector3D axis, double angle) {
		double norm = Math.sqrt((double) axis.x * axis.x + (double) axis.y * axis.y + (double) axis.z * axis.z);
		if (norm == 0)
			throw new ArithmeticException("zero norm for rotation axis");
		double half = -0.5 * angle;
		double k = Math.sin(half) / norm;
		q0 = Math.cos(half);
		q1 = k * axis.x;
		q2 = k * axis.y;
		q3 = k * axis.z;
	}

	/** This rotation applied to u. */
	public Vector3D applyTo(Vector3D u) {
		double x = u.x, y = u.y, z = u.z;
		double s = q1 * x + q2 * y + q3 * z;
		return new Vector3D(2 * (q0 * (x * q0 - (q2 * z - q3 * y)) + q1 * s) - x,
				2 * (q0 * (y * q0 - (q3 * x - q1 * z)) + q2 * s) - y,
				2 * (q0 * (z * q0 - (q1 * y - q2 * x)) + q3 * s) - z);
	}

	/** The rotation that applies r first, then this one. */
	public Rotation applyTo(Rotation r) {
		return new Rotation(r.q0 * q0 - (r.q1 * q1 + r.q2 * q2 + r.q3 * q3),
				r.q1 * q0 + r.q0 * q1 + (r.q2 * q3 - r.q3 * q2),
				r.q2 * q0 + r.q0 * q2 + (r.q3 * q1 - r.q1 * q3),
				r.q3 * q0 + r.q0 * q3 + (r.q1 * q2 - r.q2 * q1));
	}
}
