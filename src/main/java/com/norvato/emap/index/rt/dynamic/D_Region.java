package com.norvato.emap.index.rt.dynamic;

/**
 * An int32 box of an R-tree read from disk: m_pLow = {lx, ly}, m_pHigh = {hx, hy}. A new D_Region() is empty
 * (low above high), so combining it with another region gives that region.
 */
public class D_Region {
	public int[] m_pLow = { Integer.MAX_VALUE, Integer.MAX_VALUE };
	public int[] m_pHigh = { Integer.MIN_VALUE, Integer.MIN_VALUE };

	public D_Region() {
	}

	/** @param mbr {lx, ly, hx, hy} */
	public D_Region(int[] mbr) {
		m_pLow = new int[] { mbr[0], mbr[1] };
		m_pHigh = new int[] { mbr[2], mbr[3] };
	}

	private double side(int d) {
		return Math.max(0, (double) m_pHigh[d] - m_pLow[d]);
	}

	public double getArea() {
		return side(0) * side(1);
	}

	public boolean contains(D_Region r) {
		for (int d = 0; d < 2; d++)
			if (r.m_pLow[d] < m_pLow[d] || r.m_pHigh[d] > m_pHigh[d])
				return false;
		return true;
	}

	public boolean intersects(D_Region r) {
		for (int d = 0; d < 2; d++)
			if (r.m_pLow[d] > m_pHigh[d] || r.m_pHigh[d] < m_pLow[d])
				return false;
		return true;
	}

	/** A new region covering this one and r. */
	public D_Region combinedRegion(D_Region r) {
		return new D_Region(new int[] { Math.min(m_pLow[0], r.m_pLow[0]), Math.min(m_pLow[1], r.m_pLow[1]),
				Math.max(m_pHigh[0], r.m_pHigh[0]), Math.max(m_pHigh[1], r.m_pHigh[1]) });
	}
}
