/*
 * Holds a route's timetable as a route feature plus three string lists for date type, time and
 * departure station, which the constructor creates empty.
 */
package com.norvato.emap.obj;

import com.norvato.emap.sdo.GeoFeature;

import java.util.ArrayList;

public class PublicTrnasportRouteTimeTable {
// ===========================================================
// Fields
// ===========================================================
	public GeoFeature Route;
	public ArrayList<String> DateType;
	public ArrayList<String> Time;
	public ArrayList<String> DepartStation;
// ===========================================================
// Constructors
// ===========================================================
	public PublicTrnasportRouteTimeTable(String InfoName) {
		// The route feature is built here from the given name rather than passed in, so each
		// timetable gets its own feature object.
		this.Route = new GeoFeature(InfoName);
		this.DateType = new ArrayList<String>();
		this.Time = new ArrayList<String>();
		this.DepartStation = new ArrayList<String>();
	}
}
