/*
 * Ellipsoid parameters that cannot change once built, each factory call returning a new instance.
 * GRS80 and WGS84 share a = 6378137 m and differ only slightly in flattening.
 */
package com.norvato.emap.sdo.coord;

/** A reference ellipsoid: semi-major axis a (metres) and flattening f. */
public class EarthEllipsoid {
	public final double a;
	public final double f;

	public EarthEllipsoid(double a, double f) {
		this.a = a;
		this.f = f;
	}

	public static EarthEllipsoid getGRS80() {
		return new EarthEllipsoid(6378137, 1 / 298.257222101);
	}

	public static EarthEllipsoid getWGS84() {
		return new EarthEllipsoid(6378137, 1 / 298.257223563);
	}

	public static EarthEllipsoid getGRS67() {
		return new EarthEllipsoid(6378160, 1 / 298.247167427);
	}
}
