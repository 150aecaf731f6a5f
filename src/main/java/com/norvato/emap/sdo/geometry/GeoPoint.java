package com.norvato.emap.sdo.geometry;

import com.norvato.emap.sdo.coord.CoordTransformation;

/**
 * GeoPoint
 */
public class GeoPoint implements Geometry {
	 /**
	  * Stored as float: a northing near 2,700,000 keeps only 0.25 steps, and a longitude near 121
	  * about 0.0000076 degree steps.
	  */
	 public float x=0;
	 public float y=0;
	 private SRID srid=SRID.NONE;
	 
	 /**
	  * Construct(SRID chosen from x: TWD97 LL below 200, TWD97 TM2 otherwise)
	  * @param X
	  * @param Y
	  */
	 public GeoPoint(double X,double Y){
		 x=(float)X;
		 y=(float)Y;
		 
		 // Longitudes never exceed 180 while TM2 eastings lie around 250000, so x alone picks the
		 // frame.
		 if(x<200){
			 srid=SRID.TWD97_LL;
		 }else{
			 srid=SRID.TWD97_TM2_121;
		 }
	 }
	 
	 /**
	  * Construct with the given SRID
	 * @param X
	 * @param Y
	 * @param Srid
	 */
	public GeoPoint(double X,double Y,SRID Srid){
		 x=(float)X;
		 y=(float)Y;
		 srid=Srid;
	 }
	 
	 /**
	  * Construct(SRID chosen from x: TWD97 LL below 200, TWD97 TM2 otherwise)
	  * @param X
	  * @param Y
	  */
	 public GeoPoint(float X,float Y){
		 x=X;
		 y=Y;
		 
		 if(x<200){
			 srid=SRID.TWD97_LL;
		 }else{
			 srid=SRID.TWD97_TM2_121;
		 } 
	 }
	 
	 /**
	  * Construct
	  * @param X
	  * @param Y
	  * @param Srid
	  */
	 public GeoPoint(float X,float Y,SRID Srid){
		 x=X;
		 y=Y;
		 srid=Srid;
	 }

	 /**
	  * Get 0rdinates as double[2]
	  * pos.0 X
	  * pos.1 Y
	  * @return
	  */
	 public double[] getOrdinates(){
		double[] output={x,y};
		return output;
	 }
	 
	/**
	 * Get SRID
	 */
	@Override
	public SRID getSRID() {
		return srid;
	}
	 
	/**
	 * Set SRID
	 */
	public void setSRID(SRID Srid){
		srid=Srid;
	}

	/**
	 * Get this point as Centriod
	 */
	public GeoPoint getCentroid() {
		// Returns this same instance, so setXY on the result moves this point.
		return this;
	}
	
	public double getX(){
		 return x;
	 }
	 
	 public double getY(){
		 return y;
	 }

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.POINT;
	}

	@Override
	public GeoPoint[] getPointArray() {
		GeoPoint[] array={this};
		return array;
	}

	@Override
	public double[] getMBR() {
		double[] mbr={this.x,this.y,this.x,this.y};
		return mbr;
	}
	
	public double[] getTM2MBR(){
		double mbr[]=new double[4];
		// Any SRID other than TWD97_TM2_121 is treated as TWD97 longitude/latitude.
		if(srid==SRID.TWD97_TM2_121){
			mbr[0]=x;mbr[1]=y;
			mbr[2]=x;mbr[3]=y;
		}else{
			double[] p1=CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, x, y);
			mbr[0]=p1[0];mbr[1]=p1[1];
			mbr[2]=p1[0];mbr[3]=p1[1];
		}
		
		return mbr;
	}
	
	public boolean equals(Object other){
		  return !(other instanceof GeoPoint) ? false : equals((GeoPoint) other);
		 }

	public boolean equals(GeoPoint other){
		// Exact float comparison with no tolerance.
		return other.getX()==this.x&&other.getY()==this.y;
	}

	@Override
	public Geometry clone() {
		GeoPoint p=new GeoPoint(this.x,this.y,this.srid);
		return p;
	}

	@Override
	public Envelope getEnvelope() {
		// A new envelope each call, so callers may expand it without touching the point.
		return new Envelope(this.x,this.y,this.x,this.y);
	}
	
	public void setXY(double X,double Y){
		x=(float)X;
		y=(float)Y;
		
	}
}
