/*
 * Holds GeoPoints with an envelope started from the first point and widened by each later add.
 * Point access returns the list in insertion order. The centroid treats those points as the
 * exterior ring of one polygon, and setSRID restamps every point.
 */
package com.norvato.emap.sdo.geometry;

import java.util.ArrayList;

public class MultiPoint implements Geometry{
	private Envelope mbr;
	private ArrayList<GeoPoint>pointlist=new ArrayList<GeoPoint>();
	private SRID srid=SRID.NONE;
	
	public MultiPoint(GeoPoint[]ps){
		if(ps==null||ps.length<=0)
			return;
		
		for(GeoPoint p:ps)
			this.add(p);
	}
	
	public void add(GeoPoint p){
		pointlist.add(p);
		if(mbr==null){
			// GeoPoint.getEnvelope returns a new Envelope, so widening it later leaves the first
			// point untouched.
			mbr=p.getEnvelope();
		}else{
			mbr.expandToInclude(p);
		}
	}
	
	public void remove(GeoPoint p){
		pointlist.remove(p);
	}
	@Override
	public GeoPoint getCentroid() {
		Polygon poly=new Polygon(new LineString(getPointArray()));
		return poly.getCentroid();
	}

	@Override
	public Envelope getEnvelope() {
		return this.mbr;
	}

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.MULTIPOINTS;
	}

	@Override
	public double[] getMBR() {
		return this.mbr.GetMBR();
	}

	@Override
	public GeoPoint[] getPointArray() {
		GeoPoint[] output=new GeoPoint[pointlist.size()];
		return pointlist.toArray(output);
	}

	public SRID getSRID(){
		return this.srid;
	}
	
	/**
	 * Set SRID
	 */
	public void setSRID(SRID Srid){
		for(GeoPoint p:pointlist){
			p.setSRID(Srid);
		}
		this.srid=Srid;
	}
}
