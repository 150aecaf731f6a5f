/*
 * Holds Polygons with a combined envelope that is null until the first add. Adding widens the
 * envelope, and removing rebuilds it over the remaining polygons. Point access gathers only each
 * polygon's exterior ring points, in order. The centroid treats that sequence as one ring, and
 * setSRID pushes the SRID down through each polygon to its rings.
 */
package com.norvato.emap.sdo.geometry;

import java.util.ArrayList;

public class MultiPolygon implements Geometry {
	private Envelope mbr;
	private ArrayList<Polygon>plist=new ArrayList<Polygon>();
	private SRID srid=SRID.NONE;
	
	public MultiPolygon(Polygon[]ps){
		if(ps==null||ps.length<=0)
			return;
		
		for(Polygon p:ps)
			this.add(p);
	}
	
	public void add(Polygon p){
		plist.add(p);
		if(mbr==null){
			mbr=new Envelope();
			mbr.expandToInclude(p.getEnvelope());
		}else{
			mbr.expandToInclude(p.getEnvelope());
		}
	}
	
	public void remove(Polygon p){
		plist.remove(p);
		// The envelope is rebuilt over the remaining polygons and becomes null once the list is
		// empty.
		mbr=null;
		for(Polygon poly:plist){
			if(mbr==null){
				mbr=new Envelope();
			}
			mbr.expandToInclude(poly.getEnvelope());
		}
	}
	@Override
	public GeoPoint getCentroid() {
		// Interior rings are not part of this point sequence, since each Polygon contributes only
		// its exterior ring.
		Polygon poly=new Polygon(new LineString(getPointArray()));
		return poly.getCentroid();
	}

	@Override
	public Envelope getEnvelope() {
		return this.mbr;
	}

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.MULTIPOLYGONS;
	}

	@Override
	public double[] getMBR() {
		return this.mbr.GetMBR();
	}

	@Override
	public GeoPoint[] getPointArray() {
		ArrayList<GeoPoint> temp=new ArrayList<GeoPoint>();
		for(Polygon ls:plist){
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
		for(Polygon p:plist){
			// Each polygon's setSRId restamps its exterior and interior rings as well.
			p.setSRId(Srid);
		}
		this.srid=Srid;
	}
}
