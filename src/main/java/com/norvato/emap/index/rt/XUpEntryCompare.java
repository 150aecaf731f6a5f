package com.norvato.emap.index.rt;

import java.util.Comparator;

/**
 * Orders entries by upper x, index 2 of the MBR array.
 */
public class XUpEntryCompare  implements Comparator<RTreeEntry>{

	public int compare(RTreeEntry o1, RTreeEntry o2) {
		RTreeEntry e1 = (RTreeEntry)o1;
		RTreeEntry e2 = (RTreeEntry)o2;
		double xmin1 = e1.getMBR().getMBR()[2];
		double xmin2 = e2.getMBR().getMBR()[2];
		
		return xmin1 < xmin2 ? -1 : xmin1 == xmin2 ? 0 : 1;
	}

}
