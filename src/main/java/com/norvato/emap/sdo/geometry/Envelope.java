/*
 * Box whose empty state is set by the no-argument constructor and filled in by the first
 * expandToInclude. Intersection and containment tests return false when either box is empty.
 */
package com.norvato.emap.sdo.geometry;

/** An axis-aligned box {minx, miny, maxx, maxy}; a new Envelope() is empty until expanded. */
public class Envelope {
	/**
	 * NaN in minx alone marks the box as empty. The other bounds mean nothing until the first
	 * expand copies a whole envelope in.
	 */
	private double minx = Double.NaN, miny, maxx, maxy;

	public Envelope() {
	}

	public Envelope(double minx, double miny, double maxx, double maxy) {
		// Corners may come in either order: (5, 1, 2, 8) is stored as minx 2, maxx 5, miny 1, maxy
		// 8.
		this.minx = Math.min(minx, maxx);
		this.maxx = Math.max(minx, maxx);
		this.miny = Math.min(miny, maxy);
		this.maxy = Math.max(miny, maxy);
	}

	public Envelope(double[] mbr) {
		this(mbr[0], mbr[1], mbr[2], mbr[3]);
	}

	private boolean isEmpty() {
		return Double.isNaN(minx);
	}

	public double[] GetMBR() {
		return isEmpty() ? null : new double[] { minx, miny, maxx, maxy };
	}

	public void expandToInclude(GeoPoint p) {
		expandToInclude(new Envelope(p.getX(), p.getY(), p.getX(), p.getY()));
	}

	public void expandToInclude(Envelope e) {
		if (e == null || e.isEmpty())
			return;
		if (isEmpty()) {
			minx = e.minx; miny = e.miny; maxx = e.maxx; maxy = e.maxy;
			return;
		}
		minx = Math.min(minx, e.minx);
		miny = Math.min(miny, e.miny);
		maxx = Math.max(maxx, e.maxx);
		maxy = Math.max(maxy, e.maxy);
	}

	public boolean isIntersects(Envelope e) {
		return !isEmpty() && !e.isEmpty() && e.minx <= maxx && e.maxx >= minx && e.miny <= maxy && e.maxy >= miny;
	}

	public boolean contains(Envelope e) {
		return !isEmpty() && !e.isEmpty() && e.minx >= minx && e.maxx <= maxx && e.miny >= miny && e.maxy <= maxy;
	}
}
