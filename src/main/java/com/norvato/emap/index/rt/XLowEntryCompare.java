/*
 * Orders entries ascending by element 0 of their MBR array, and equal values compare as equal.
 */
package com.norvato.emap.index.rt;

import java.util.Comparator;

public class XLowEntryCompare implements Comparator<RTreeEntry>{
	
	public int compare(RTreeEntry o1, RTreeEntry o2) {
		double xmin1 = o1.getMBR().getMBR()[0];
		double xmin2 = o2.getMBR().getMBR()[0];
		
		return xmin1 < xmin2 ? -1 : xmin1 == xmin2 ? 0 : 1;
	}
		
}
