package com.norvato.emap.sdo.geometry;

public class Eclipse implements Geometry{
	 public double x;
	 public double  y;
	 public int radius;
	 private SRID srid=SRID.NONE;
	 
	 public Envelope env;
	 /**
	  * A circle held as center and integer radius; its envelope is the square from center minus
	  * radius to center plus radius, built here and rebuilt when the radius changes.
	  */
	 public Eclipse(double X,double Y,int R){
		 x=X;
		 y=Y;
		 radius=R;
		 env=new Envelope(x-radius,y-radius,x+radius,y+radius);
	 }
	 
	 public int getRadius(){
		 return radius;
	 }
	 
	 public void setRadius(int R){
		 radius=R;
		 env=new Envelope(x-radius,y-radius,x+radius,y+radius);
	 }

	@Override
	public GeoPoint getCentroid() {
		GeoPoint center=new GeoPoint(x,y);
		return center;
	}

	@Override
	public Envelope getEnvelope() {
		return this.env;
	}

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.ECLIPSE;
	}

	@Override
	public double[] getMBR() {
		return env.GetMBR();
	}

	@Override
	public GeoPoint[] getPointArray() {
		GeoPoint[] center={this.getCentroid()};
		return center;
	}

	@Override
	public SRID getSRID() {
		return this.srid;
	}
}
