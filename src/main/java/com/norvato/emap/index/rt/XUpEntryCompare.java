/*
 * Orders entries ascending by element 2 of their MBR array, and equal values compare as equal.
 */
package com.norvato.emap.index.rt;

import java.util.Comparator;

public class XUpEntryCompare  implements Comparator<RTreeEntry>{

	public int compare(RTreeEntry o1, RTreeEntry o2) {
		double xmax1 = o1.getMBR().getMBR()[2];
		double xmax2 = o2.getMBR().getMBR()[2];
		
		return xmax1 < xmax2 ? -1 : xmax1 == xmax2 ? 0 : 1;
	}

}
