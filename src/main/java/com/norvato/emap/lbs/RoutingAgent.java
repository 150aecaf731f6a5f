/*
 * Collects a routing mode, a start point, optional pass-through points and an end point, then
 * doRouting turns them into semicolon-separated X and Y lists, asks RoutingService for the routing
 * reply and wraps it in a RoutingFormatter. Start and end must be set, by constructor or setters,
 * before doRouting runs. Pass-through points are sent in insertion order between start and end.
 */
package com.norvato.emap.lbs;

import android.util.Log;

import com.norvato.emap.sdo.geometry.GeoPoint;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class RoutingAgent {

	RoutingMode mode;
	GeoPoint startPoint, endPoint;
	/**
	 * The three-point constructor replaces this with the caller's list object, so later
	 * addWalkThroughPoint calls add to that same list.
	 */
	ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();

	public RoutingAgent(RoutingMode routingMode) {
		mode = routingMode;
	}

	public RoutingAgent(RoutingMode routingMode, GeoPoint start, GeoPoint end) {
		mode = routingMode;
		startPoint = start;
		endPoint = end;
	}

	public RoutingAgent(RoutingMode routingMode, GeoPoint start,
			ArrayList<GeoPoint> mid, GeoPoint end) {
		mode = routingMode;
		startPoint = start;
		list = mid;
		endPoint = end;
	}

	public void setStartPoint(GeoPoint p) {
		startPoint = p;
	}

	public void setEndPoint(GeoPoint p) {
		endPoint = p;
	}

	public GeoPoint getStartPoint() {
		return startPoint;
	}

	public GeoPoint getEndPoint() {
		return endPoint;
	}

	public void addWalkThroughPoint(GeoPoint p) {
		list.add(p);
	}

	public GeoPoint[] getWalksThroughPoints() {
		GeoPoint[] output = new GeoPoint[list.size()];
		return list.toArray(output);
	}

	/**
	 * Any mode without a branch, including null, is sent as "Best". Coordinates are ordered start,
	 * pass-through points, end: with one pass-through point the X list is "startX;midX;endX" and Y
	 * likewise. A null start or end point throws NullPointerException.
	 */
	public RoutingFormatter doRouting() {
		String modestring;
		// get modestring
		if (mode == RoutingMode.BEST)
			modestring = "Best";
		else if (mode == RoutingMode.SHORTEST)
			modestring = "Shortest";
		else if (mode == RoutingMode.FREEWAY1_FIRST)
			modestring = "SunYatSenFirst";
		else if (mode == RoutingMode.FREEWAY2_FIRST)
			modestring = "FormosaFirst";
		else if (mode == RoutingMode.NO_FREEWAY)
			modestring = "NoFreeway";
		else
			modestring = "Best";

		// get xy string
		String xstring = startPoint.x + ";";
		String ystring = startPoint.y + ";";
		for (GeoPoint p : list) {
			xstring += p.x + ";";
			ystring += p.y + ";";
		}
		xstring += endPoint.x;
		ystring += endPoint.y;
		String url = RoutingService.getCHTRoutingUrl(modestring, xstring,
				ystring, "true");
		Log.d("Test_getCHTRoutingUrl", url);
		Document doc = RoutingService.getCHTRoutingServiceDoc(null, url);
		return new RoutingFormatter(doc);
	}
}
