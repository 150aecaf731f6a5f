/*
 * Holds LineStrings with a combined envelope that stays null until the first add. Adding widens
 * the envelope. Removing rebuilds it over the remaining lines, leaving it null when none are left.
 * Point access flattens every line's points in order, and the centroid treats that flattened
 * sequence as one polygon's exterior ring. setSRID passes the SRID down through each line to its
 * points.
 */
package com.norvato.emap.sdo.geometry;

import java.util.ArrayList;

public class MultiLineString implements Geometry {
	private Envelope mbr;
	private ArrayList<LineString>lslist=new ArrayList<LineString>();
	private SRID srid=SRID.NONE;
	
	public MultiLineString(LineString[]ls){
		if(ls==null||ls.length<=0)
			return;
		
		for(LineString p:ls)
			 this.add(p);
	}
	
	public void add(LineString ls){
		lslist.add(ls);
		// The envelope is created lazily, so with an empty or null constructor array getMBR has
		// nothing to read until a line is added.
		if(mbr==null){
			mbr=new Envelope();
			mbr.expandToInclude(ls.getEnvelope());
		}else{
			mbr.expandToInclude(ls.getEnvelope());
		}
	}
	
	public void remove(LineString ls){
		lslist.remove(ls);
		// The envelope is rebuilt from scratch because a removed line's extent cannot be
		// subtracted from the union.
		mbr=null;
		for(LineString l:lslist){
			if(mbr==null){
				mbr=new Envelope();
			}
			mbr.expandToInclude(l.getEnvelope());
		}
	}
	@Override
	public GeoPoint getCentroid() {
		// All lines' points are concatenated in order and treated as a single ring.
		Polygon poly=new Polygon(new LineString(getPointArray()));
		return poly.getCentroid();
	}

	@Override
	public Envelope getEnvelope() {
		return this.mbr;
	}

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.MULTIPOLYLINES;
	}

	@Override
	public double[] getMBR() {
		return this.mbr.GetMBR();
	}

	@Override
	public GeoPoint[] getPointArray() {
		ArrayList<GeoPoint> temp=new ArrayList<GeoPoint>();
		for(LineString ls:lslist){
			GeoPoint[] ps=ls.getPointArray();
			for(GeoPoint p:ps){
				temp.add(p);
			}
		}
		GeoPoint[] output=new GeoPoint[temp.size()];
		
		return temp.toArray(output);
	}

	public SRID getSRID(){
		return this.srid;
	}
	
	/**
	 * Set SRID
	 */
	public void setSRID(SRID Srid){
		for(LineString p:lslist){
			p.setSRID(Srid);
		}
		this.srid=Srid;
	}
}
