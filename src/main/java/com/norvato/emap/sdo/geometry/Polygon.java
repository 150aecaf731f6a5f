/*
 * A polygon made of one exterior ring and any number of interior rings. Its envelope is the
 * exterior ring's own Envelope object, so points added to that ring later also widen the polygon's
 * envelope. computeArea applies the shoelace sum over consecutive point pairs without wrapping
 * from last to first, so a ring must repeat its first point at the end to close. area subtracts
 * the absolute areas of the interior rings from the absolute exterior area. The centroid uses the
 * exterior ring only.
 */
package com.norvato.emap.sdo.geometry;

import java.util.ArrayList;
import java.util.Iterator;

public class Polygon implements Geometry,Iterable<LineString>{

	private Envelope envelope=new Envelope();
	private SRID srid=SRID.NONE;
	private ArrayList<LineString> list=new ArrayList<LineString>();
	
	private LineString outterRing;
	
	public Polygon(LineString OutterRing){
		outterRing=OutterRing;
		// The envelope is shared with the ring, not copied.
		envelope=outterRing.getEnvelope();
	}
	
	public Polygon(LineString OutterRing,SRID coord){
		outterRing=OutterRing;
		srid=coord;
		envelope=outterRing.getEnvelope();
	}
	
	/**
	 * Get External Ring
	 */
	public LineString getExteriorRing(){
		return outterRing;
	}
	
	/**
	 * Add Internal Ring
	 */
	public void addInteriorRing(LineString inRing){
		// Interior rings do not widen the envelope.
		list.add(inRing);
	}
	
	/**
	 * Get Internal Ring Array
	 */
	public LineString[] getInnteriorRingArray(){
		LineString[] ls=new LineString[list.size()];
		return list.toArray(ls);
	}
	
	/**
	 * Compute Area of Polygon
	 * @return
	 */
	public double area() {
		// Taking the absolute value makes the result independent of ring direction; for the square
		// (0,0),(2,0),(2,2),(0,2),(0,0), the cross terms 0+4+4+0 halve to 4.
		double area_ex=Math.abs(computeArea(getExteriorRing()));
		double area_in=0;
		if(list.size()==0)
			return area_ex;
		
		for(LineString c:getInnteriorRingArray()){
			area_in=area_in+Math.abs(computeArea(c));
		}
		return area_ex-area_in;
	}
	
	/**
	 * Number of Internal Ring
	 * @return number
	 */
	public int getNumOfInteriorRing(){
		return list.size();
	}
	
	/**
	 * Polygon Iterator
	 */
	public Iterator<LineString> iterator(){
		// Returns the exterior ring first, then the interiors, from a fresh list, so changes
		// through this iterator do not alter the polygon.
		ArrayList<LineString> output=new ArrayList<LineString>();
		output.add(outterRing);
		for(LineString ls:list){
			output.add(ls);
		}
		return output.iterator();
	}

	/**
	 * Compute Centroid of the exterior ring
	 * @return
	 */
	@Override
	public GeoPoint getCentroid() {
		GeoPoint[] pex=getExteriorRing().getPointArray();
		double sumX = 0, sumY = 0;

		// Each edge's coordinate sum is weighted by its cross product; for the 2×2 square above,
		// sumX = 16+8 = 24, and 24/(6·4) gives x = 1.
		for (int i = 0; i < pex.length - 1; i++) {
			final GeoPoint current = pex[i];
			final GeoPoint next = pex[i + 1];
			sumX += (current.getX() + next.getX())
					* (current.getX() * next.getY() - next.getX()
							* current.getY());
			sumY += (current.getY() + next.getY())
					* (current.getX() * next.getY() - next.getX()
							* current.getY());
		}

		final double area = computeArea(getExteriorRing());
		// Dividing by the signed area cancels the sign of the sums, so either ring direction gives
		// the same point.
		final double X = sumX / (6 * area);
		final double Y = sumY / (6 * area);

		// The two-argument constructor picks the SRID from x (below 200 or not) rather than
		// copying this polygon's SRID.
		return new GeoPoint(X, Y);
	}
	
	/**
	 * Compute Area
	 */
	private double computeArea(LineString Ring){
		LineString exterior = Ring;
		GeoPoint[] pex=exterior.getPointArray();
		double area_ex = 0;

		for (int i = 0; i < pex.length - 1; i++) {
			final GeoPoint current = pex[i];
			final GeoPoint next = pex[i + 1];
			area_ex += current.getX() * next.getY() - next.getX()
					* current.getY();
		}

		area_ex = area_ex / 2;
		return area_ex;
	}

	/**
	 * Get SRID
	 */
	@Override
	public SRID getSRID() {
		return this.srid;
	}

	/**
	 * Set SRID
	 */
	public void setSRId(SRID coord) {
		// The new SRID is pushed to the exterior and every interior ring, and through them to
		// their points.
		this.srid=coord;
		this.outterRing.setSRID(this.srid);
		for(LineString ls:this.list){
			ls.setSRID(this.srid);
		}
	}

	/**
	 * Get Minimum Rectangle
	 */
	@Override
	public Envelope getEnvelope() {
		return this.envelope;
	}

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.POLYGON;
	}

	@Override
	public double[] getMBR() {
		return envelope.GetMBR();
	}

	@Override
	public GeoPoint[] getPointArray() {
		return outterRing.getPointArray();
	}

}
