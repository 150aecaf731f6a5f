/*
 * Orders entries ascending by element 1 of their MBR array, and equal values compare as equal.
 */
package com.norvato.emap.index.rt;

import java.util.Comparator;

public class YLowEntryCompare implements Comparator<RTreeEntry>{

	public int compare(RTreeEntry o1, RTreeEntry o2) {
		double ymin1 = o1.getMBR().getMBR()[1];
		double ymin2 = o2.getMBR().getMBR()[1];
		
		return ymin1 < ymin2 ? -1 : ymin1 == ymin2 ? 0 : 1;
	}
}
