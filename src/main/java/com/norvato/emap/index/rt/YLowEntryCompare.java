package com.norvato.emap.index.rt;

import java.util.Comparator;

/**
 * Orders entries by lower y, index 1 of the MBR array.
 */
public class YLowEntryCompare implements Comparator<RTreeEntry>{

	public int compare(RTreeEntry o1, RTreeEntry o2) {
		RTreeEntry e1 = (RTreeEntry)o1;
		RTreeEntry e2 = (RTreeEntry)o2;
		double xmin1 = e1.getMBR().getMBR()[1];
		double xmin2 = e2.getMBR().getMBR()[1];
		
		return xmin1 < xmin2 ? -1 : xmin1 == xmin2 ? 0 : 1;
	}
}
