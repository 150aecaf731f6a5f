/*
 * Converts between longitude/latitude in degrees and projected easting/northing in metres with
 * transverse Mercator series expansions on an ellipsoid. The static factories preset the
 * ellipsoid, false easting, central meridian and scale factor. LL2XY computes the meridian and
 * prime-vertical radii at the latitude, then builds X from powers of the longitude offset and Y
 * from the meridian arc plus correction terms; it scales both by K and adds the false offsets.
 * XY2LL undoes the offsets and scale, bisects the same meridian-arc formula to find the footpoint
 * latitude, then applies the inverse series. The fields are set only in the constructor, so
 * instances carry no changing state between calls.
 */
package com.norvato.emap.sdo.coord;

/**
 * 
 * TWD97 TM2 121
 * Origin: LAT:0,TM2:0,250000
 * Scale Factor: 0.9999
 * Central Meridian: 121
 *
 */
public class TransverseMercator implements Projection {
	private EarthEllipsoid Ellipsoid;
	private double FalseEasting;
	private double FalseNorthing;
	private double ScaleFactor;
	private double CentralMeridian;
	private double LatitudeOrigin;
	
	public TransverseMercator(EarthEllipsoid ellipsoid,double falseEasting,
			double falseNorthing, double centralMeridian,double latitudeOrigin, double scaleFactor) {
		this.Ellipsoid = ellipsoid;
		this.FalseEasting = falseEasting;
		this.FalseNorthing = falseNorthing;
		this.ScaleFactor = scaleFactor;
		this.CentralMeridian = centralMeridian;
		this.LatitudeOrigin = latitudeOrigin;
	}
	
	/**
	 * Get TWD97 TM2 Taiwan_121
	 * @return TransverseMercator
	 */
	public static TransverseMercator getTaiwan_121_TM2_TWD97(){
		// Arguments run ellipsoid, false easting, false northing, central meridian, latitude
		// origin, scale factor; the TM2 presets differ only in ellipsoid and meridian.
		return new TransverseMercator(EarthEllipsoid.getGRS80(),250000,0,121,0,0.9999);
	}
	
	/**
	 * Get TWD97 TM2 Penhu_119
	 * @return TransverseMercator
	 */
	public static TransverseMercator getPenhu_119_TM2_TWD97(){
		return new TransverseMercator(EarthEllipsoid.getGRS80(),250000,0,119,0,0.9999);
	}
	
	/**
	 * Get WGS84 TM2 Taiwan_121
	 * @return TransverseMercator
	 */
	public static TransverseMercator getTaiwan_121_TM2_WGS84(){
		return new TransverseMercator(EarthEllipsoid.getWGS84(),250000,0,121,0,0.9999);
	}
	
	/**
	 * Get WGS84 TM2 Penhu_119
	 * @return TransverseMercator
	 */
	public static TransverseMercator getPenhu_119_TM2_WGS84(){
		return new TransverseMercator(EarthEllipsoid.getWGS84(),250000,0,119,0,0.9999);
	}
	
	/**
	 * Get TWD67 TM2 Taiwan_121
	 * @return TransverseMercator
	 */
	public static TransverseMercator getTaiwan_121_TM2_TWD67(){
		return new TransverseMercator(EarthEllipsoid.getGRS67(),250000,0,121,0,0.9999);
	}
	
	/**
	 * Get TWD67 TM2 Penhu_119
	 * @return TransverseMercator
	 */
	public static TransverseMercator getPenhu_119_TM2_TWD67(){
		return new TransverseMercator(EarthEllipsoid.getGRS67(),250000,0,119,0,0.9999);
	}
	
	/**
	 * Get WGS84 UTM Taiwan_123
	 * @return TransverseMercator
	 */
	public static TransverseMercator getTaiwan_123_UTM_WGS84(){
		// The UTM presets use a 500000 false easting and a 0.9996 scale instead of the TM2 values.
		return new TransverseMercator(EarthEllipsoid.getWGS84(),500000,0,123,0,0.9996);
	}
	
	/**
	 * Get WGS84 UTM Penhu_117
	 * @return TransverseMercator
	 */
	public static TransverseMercator getPenhu_117_UTM_WGS84(){
		return new TransverseMercator(EarthEllipsoid.getWGS84(),500000,0,117,0,0.9996);
	}

	@Override
	public double[] LL2XY(double lon, double lat) {
		double a = Ellipsoid.a;
		double f = Ellipsoid.f;				
		double K = ScaleFactor;
		double clon = CentralMeridian;
		double X,Y;
		// First eccentricity squared from flattening; for example, f = 0.0033 gives 0.0066 −
		// 0.00001089 ≈ 0.006589.
		double e2 = 2*f - f*f;
		
		// Longitude offset from the central meridian in radians; lon 121.5 against clon 121 gives
		// 0.5/180·π ≈ 0.008727, and the series lose accuracy as this grows.
		double dl = (lon - clon)/180*Math.PI;
		double d = lon/180*Math.PI;
		double d1 = lat/180*Math.PI;
	    double lS = Math.sin(d1); //sinlat
	    double lC = Math.cos(d1); //coslat
	    double lT = Math.tan(d1); //tanlat
	    
	    //Meridian Radius
	    double R = (1-e2)*a/Math.pow((1-e2*lS*lS), 1.5);
	    
	    //Prime Vertical Radius
	    double N = a/Math.sqrt(1-e2*lS*lS);
	    
	    //X
	    X = N * lC * dl
	      + 1.0/6.0 * N * Math.pow(lC, 3) * (N/R - lT*lT) * Math.pow(dl, 3)
	      + 1.0/120.0*N*Math.pow(lC, 5) * (5 - 18*lT *lT + Math.pow(lT, 4)) * Math.pow(dl, 5);
	    
	    // Scaling comes after the series; an unscaled 50000 m becomes 49995 m at K = 0.9999, then
	    // 299995 m with the 250000 false easting.
	    X = X * K + FalseEasting;
	    
	    //Y
	    double Yd = a*((1 - e2/4 - 3*e2*e2/64 - 5*e2*e2*e2/256)*d1
	        - (3 * e2/8 + 3*e2*e2/32 + 45*e2*e2*e2/1024)*Math.sin(2*d1)
	        + (15*e2*e2/256 + 45*e2*e2*e2/1024) * Math.sin(4*d1)
	        - 35*e2*e2*e2/3072 * Math.sin(6*d1));
	    
	    Y = 1.0/2.0 * N *lS * lC * Math.pow(dl, 2)
	      + Yd
	      + 1.0/24.0*N*lS*Math.pow(lC, 3)*(5-lT*lT)*Math.pow(dl, 4);
	    
	    Y = Y * K + FalseNorthing;
		
		// Easting first, then northing.
		return new double[]{X,Y};
	}

	@Override
	public double[] XY2LL(double x, double y) {
		double a = Ellipsoid.a;
		double f = Ellipsoid.f;				
		double K = ScaleFactor;
		double clon = CentralMeridian;
		double lat,lon;
		
		double e2 = 2*f-f*f;
		
		// False offsets are removed before the scale is divided out, reversing the order LL2XY
		// applied them.
		x = x - FalseEasting;
		y = y -FalseNorthing;
		
		//X,Y -> XB,YB
		double xb = x/K;
		double yb = y/K;		
		
		//latitude by YB
		double C = 0;
		int i=0;
		// Bisection bracket in degrees, kept just inside ±90 where tan and sec are undefined.
		double F1=-89.999,F2=89.999;
		
		// Up to 1000 halvings; a hit within 0.001 m forces i to 1000 to leave the loop early.
		while(i<1000){
			double c = (F1+F2)/2.0;
			C = (c)/180*Math.PI;
			double Z = a*((1 - e2/4 - 3*e2*e2/64 - 5*e2*e2*e2/256)*C
			         - (3 * e2/8 + 3*e2*e2/32 + 45*e2*e2*e2/1024)*Math.sin(2*C)
			         + (15*e2*e2/256 + 45*e2*e2*e2/1024) * Math.sin(4*C)
			         - 35*e2*e2*e2/3072 * Math.sin(6*C));
			i++;
			// The meridian arc grows with latitude, so an overshoot lowers the upper bound and an
			// undershoot raises the lower bound.
			double DZY = Z-yb;
			if(DZY > 0){
				if(DZY < 0.001)
					i=1000;
				else
					F2=c;
			}else if(DZY > -0.001)
				i=1000;
			else
				F1=c;
		}
		// After the loop, C holds the last midpoint in radians, used as the footpoint latitude.
		double slat =C;
		
		//sinlat
	    double lS = Math.sin(slat);
	    
	    //tanlat
	    double lT = Math.tan(slat);
	    
	    //seclat
	    double lSec = 1/Math.cos(slat);
	    
		//Meridian Radius
	    double R = (1-e2)*a/Math.pow((1-e2*lS*lS), 1.5);
	    
	    //Prime Vertical Radius
	    double N = a/Math.sqrt(1-e2*lS*lS);
	    
	    //Lat.
	    lat = slat - xb*xb*lT/(2*R*N)
	        + Math.pow(xb, 4) /(24 * R * N * N* N) * (5 + 3*lT*lT) * lT;
	    
	    //Lon.
	    lon = xb*lSec/N
	       - xb * xb * xb/(6 * N * N * N) * lSec * (N/R + 2 * lT*lT)
	       + Math.pow(xb, 5)/(120 * Math.pow(N, 5)) * lSec * (5 + 28 * lT * lT + 24 * Math.pow(lT, 4));
	    
	    //Lat/Lon as Degree
	    lat = lat / Math.PI * 180;
	    lon = lon / Math.PI * 180 + clon;
		
		// Returned in lon, lat order, matching the argument order of LL2XY.
		return new double[]{lon,lat};
	}

}
