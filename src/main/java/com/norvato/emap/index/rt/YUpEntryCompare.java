/*
 * Orders entries ascending by element 3 of their MBR array, and equal values compare as equal.
 */
package com.norvato.emap.index.rt;

import java.util.Comparator;

public class YUpEntryCompare implements Comparator<RTreeEntry>{
	public int compare(RTreeEntry o1, RTreeEntry o2) {
		double ymax1 = o1.getMBR().getMBR()[3];
		double ymax2 = o2.getMBR().getMBR()[3];

		return ymax1 < ymax2 ? -1 : ymax1 == ymax2 ? 0 : 1;
	}
}
