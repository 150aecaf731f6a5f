package com.norvato.emap.index.rt;

/**
 * An int32 box of the R-tree: m_pLow = {lx, ly}, m_pHigh = {hx, hy}. A new Region() is empty (low above high),
 * so combining it with another region gives that region.
 */
public class Region {
	public int[] m_pLow = { Integer.MAX_VALUE, Integer.MAX_VALUE };
	public int[] m_pHigh = { Integer.MIN_VALUE, Integer.MIN_VALUE };

	public Region() {
	}

	/** @param mbr {lx, ly, hx, hy} */
	public Region(int[] mbr) {
		m_pLow = new int[] { mbr[0], mbr[1] };
		m_pHigh = new int[] { mbr[2], mbr[3] };
	}

	/** @param idx 0..3 for lx, ly, hx, hy */
	public void setValue(int idx, int v) {
		if (idx < 2)
			m_pLow[idx] = v;
		else
			m_pHigh[idx - 2] = v;
	}

	public double[] getMBR() {
		return new double[] { m_pLow[0], m_pLow[1], m_pHigh[0], m_pHigh[1] };
	}

	public double[] GetCenter() {
		return new double[] { ((double) m_pLow[0] + m_pHigh[0]) / 2, ((double) m_pLow[1] + m_pHigh[1]) / 2 };
	}

	private double side(int d) {
		return Math.max(0, (double) m_pHigh[d] - m_pLow[d]);
	}

	public double getArea() {
		return side(0) * side(1);
	}

	public double getMargin() {
		return 2 * (side(0) + side(1));
	}

	public boolean contains(Region r) {
		for (int d = 0; d < 2; d++)
			if (r.m_pLow[d] < m_pLow[d] || r.m_pHigh[d] > m_pHigh[d])
				return false;
		return true;
	}

	public boolean intersects(Region r) {
		for (int d = 0; d < 2; d++)
			if (r.m_pLow[d] > m_pHigh[d] || r.m_pHigh[d] < m_pLow[d])
				return false;
		return true;
	}

	public double getIntersectingArea(Region r) {
		double area = 1;
		for (int d = 0; d < 2; d++)
			area *= Math.max(0, (double) Math.min(m_pHigh[d], r.m_pHigh[d]) - Math.max(m_pLow[d], r.m_pLow[d]));
		return area;
	}

	/** A new region covering this one and r. */
	public Region combinedRegion(Region r) {
		return new Region(new int[] { Math.min(m_pLow[0], r.m_pLow[0]), Math.min(m_pLow[1], r.m_pLow[1]),
				Math.max(m_pHigh[0], r.m_pHigh[0]), Math.max(m_pHigh[1], r.m_pHigh[1]) });
	}
}
