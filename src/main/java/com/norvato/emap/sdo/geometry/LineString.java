/*
 * An ordered list of GeoPoints whose envelope only grows as points are added, inserted or set.
 * Each of those calls first stamps the line's SRID onto the given point, changing the caller's
 * object, and then stores it. Polygon uses these lines as its rings.
 */
package com.norvato.emap.sdo.geometry;

import java.util.ArrayList;
import java.util.Iterator;

public class LineString implements Geometry,Iterable<GeoPoint> {
	private ArrayList<GeoPoint> list=new ArrayList<GeoPoint>();
	SRID srid=SRID.NONE;
	private Envelope envelope=new Envelope();
	
	/**
	 * With fewer than two points, only a console message is printed; the points are still added,
	 * and they get the default SRID NONE.
	 */
	public LineString(GeoPoint[]points){
		try{
			if(points.length<2)
				throw new Exception("Points in PolyLine must bigger than 2");
		}catch(Exception e){
			System.out.println("Points in PolyLine must bigger than 2");
		}
		for(GeoPoint p:points)
			this.add(p);
	}
	
	/**
	 * The SRID is assigned before the loop, so every added point receives Coord.
	 */
	public LineString(GeoPoint[]points,SRID Coord){
		srid=Coord;
		try{
			if(points.length<2)
				throw new Exception("Points in PolyLine must bigger than 2");
		}catch(Exception e){
			System.out.println("Points in PolyLine must bigger than 2");
		}
		for(GeoPoint p:points)
			this.add(p);
	}
	
	@Override
	public GeoPoint getCentroid() {
		return null;
	}

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.POLYLINE;
	}

	@Override
	public GeoPoint[] getPointArray() {
		GeoPoint[] output=new GeoPoint[this.list.size()];
		return this.list.toArray(output);
	}

	@Override
	public double[] getMBR() {
		return this.envelope.GetMBR();
	}

	/**
	 * Clone
	 */
	public Geometry clone() {
		// The clone holds the same GeoPoint objects as this line, since getPointArray copies only
		// references.
		LineString p=new LineString(this.getPointArray(),this.srid);
		return p;
	}
	 

	public void add(GeoPoint point){
		envelope.expandToInclude(point);
		point.setSRID(srid);
		list.add(point);
	}

	
	public void add(int i,GeoPoint point){
		envelope.expandToInclude(point);
		point.setSRID(srid);
		list.add(i, point);
	}
	

	public void set(int i,GeoPoint point){
		// The envelope is widened to include the new point; the replaced point's extent stays in
		// it.
		envelope.expandToInclude(point);
		point.setSRID(srid);
		list.set(i, point);
	}
	

	public Iterator<GeoPoint> iterator(){
		return list.iterator();
	}

	public int getNumOfPoints(){
		return list.size();
	}

	public boolean isClosed(){
		// Needs at least one point; it compares the first and last points by exact x and y
		// equality.
		return list.get(0).equals(list.get(list.size()-1));
	}

	public SRID getSRID() {
		return this.srid;
	}

	public void setSRID(SRID Coord){
		this.srid=Coord;
		for(GeoPoint p:this.list){
			p.setSRID(this.srid);
		}
	}

	@Override
	public Envelope getEnvelope() {
		return this.envelope;
	}
}
