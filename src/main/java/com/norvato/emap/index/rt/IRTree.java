/*
 * Declares rectangle queries for containment and intersection, each returning a string array.
 */
package com.norvato.emap.index.rt;

public interface IRTree {
	public String[] ContainmentQuery(double[] mbr) ;
	public String[] IntersectionQuery(double[] mbr);
	
}
