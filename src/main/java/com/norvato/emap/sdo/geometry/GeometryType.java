/*
 * Labels naming which concrete geometry shape an object is.
 */
package com.norvato.emap.sdo.geometry;

public enum GeometryType {
	NONE,POINT,POLYLINE,POLYGON,MULTIPOINTS,MULTIPOLYLINES,MULTIPOLYGONS,MULTICOLLECTION
	,ECLIPSE
}
