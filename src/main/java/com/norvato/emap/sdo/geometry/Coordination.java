/*
 * Coordinate system labels usable to tag geometry data.
 */
package com.norvato.emap.sdo.geometry;

/**
 * Coordination
 */
public enum Coordination {
	NONE,WGS84LL,TM2_97;
	
}
