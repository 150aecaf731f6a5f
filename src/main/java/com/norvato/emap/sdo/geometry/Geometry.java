/*
 * Common interface for every geometry shape: SRID, centroid, envelope, type and points.
 */
package com.norvato.emap.sdo.geometry;

public interface Geometry extends Cloneable{
	public SRID getSRID();
	public GeoPoint getCentroid();
	public Envelope getEnvelope();
	public GeometryType getGeometryType();
	public double[] getMBR();
	public GeoPoint[] getPointArray();
}
