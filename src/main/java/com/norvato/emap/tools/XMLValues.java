/*
 * Plain holders for parsed response values: one for a location result, and one for a routing
 * result with its point list, bounding box, message and code strings and feature list. The fields
 * are public and unvalidated, and _isNode starts false.
 */
package com.norvato.emap.tools;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.geometry.GeoPoint;

import java.util.List;

public class XMLValues
{
	public static class LocateValues
	{
		public String County;
		public String Town;
		public String Code;
		public String Message;
		public boolean _isNode = false;
	}
	public static class GetCHTRoutingValues
	{
		public GeoPoint[] Points;
		public double minX;
		public double minY;
		public double maxX;
		public double maxY;
		public String Message;
		public String Code;
		public String RouteLength;
		public String Time;
		public String Distance;
		public List<GeoFeature> rrvBucket;
		public boolean _isNode = false;
	}
	public XMLValues(){}
}
