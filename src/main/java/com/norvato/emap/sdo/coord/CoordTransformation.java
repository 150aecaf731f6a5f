/*
 * Converts a point by first bringing it to TWD97 TM2 121 metres and then taking it to the target
 * reference, unless the source and target are the same. NONE has no step either way and throws.
 */
package com.norvato.emap.sdo.coord;

import com.norvato.emap.sdo.geometry.SRID;

/** Converts a point between the spatial references of SRID (TWD97 lon/lat, TM2 121 and Sys97). */
public class CoordTransformation {
	private static final TransverseMercator TM2 = TransverseMercator.getTaiwan_121_TM2_TWD97();
	private static final double SYS97_PER_METRE = 100;

	public static double[] Transfer(SRID from, SRID to, double x, double y) {
		double[] xy = new double[] { x, y };
		if (from == to)
			return xy;
		// Sys97 is TM2 in centimetres, so x = 25000000 becomes 250000 m here, and the result is
		// multiplied back by 100 when the target is Sys97.
		if (from == SRID.TWD97_LL)
			xy = TM2.LL2XY(x, y);
		else if (from == SRID.Sys97)
			xy = new double[] { x / SYS97_PER_METRE, y / SYS97_PER_METRE };
		else if (from != SRID.TWD97_TM2_121)
			throw new IllegalArgumentException("no transformation from " + from);
		if (to == SRID.TWD97_LL)
			return TM2.XY2LL(xy[0], xy[1]);
		if (to == SRID.Sys97)
			return new double[] { xy[0] * SYS97_PER_METRE, xy[1] * SYS97_PER_METRE };
		if (to != SRID.TWD97_TM2_121)
			throw new IllegalArgumentException("no transformation to " + to);
		return xy;
	}
}
