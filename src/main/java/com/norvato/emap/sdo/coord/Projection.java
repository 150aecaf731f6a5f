package com.norvato.emap.sdo.coord;

/** A map projection between lon/lat degrees and planar x/y. */
public interface Projection {
	double[] LL2XY(double lon, double lat);
	double[] XY2LL(double x, double y);
}
