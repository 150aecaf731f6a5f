package com.norvato.emap.sdo;

import com.norvato.emap.sdo.geometry.Envelope;
import com.norvato.emap.sdo.geometry.Geometry;
import com.norvato.emap.sdo.geometry.GeometryType;

/** A spatial object: a geometry with named attributes and an ID. */
public interface IGeoObj {
	Geometry getGeometry();
	double[] getMBR();
	String GetObjID();
	String[] getAttributeNames();
	String getAttributeValue(String attrName);
	GeometryType getGeometryType();
	Envelope getEnvelope();
}
