/*
 * Sorts R-tree entries by their precomputed Dist2Center in descending order, so the farthest come
 * first.
 */
package com.norvato.emap.index.rt;

import java.util.Comparator;

public class CenterDistComparer implements Comparator<RTreeEntry> {

	@Override
	public int compare(RTreeEntry o1, RTreeEntry o2) {
		
		double dist1 = o1.Dist2Center;
		double dist2 = o2.Dist2Center;
		return (dist1 > dist2) ? -1 : ((dist1==dist2)?0:1);
	}
	
	
}
