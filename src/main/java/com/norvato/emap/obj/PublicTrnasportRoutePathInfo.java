/*
 * Holds a route's stations and path strings for its forward and backward directions in separate
 * public fields. The constructor sizes each station array from its own count, so the two
 * directions can differ in length, and it starts both path lists empty for callers to fill.
 */
package com.norvato.emap.obj;

import com.norvato.emap.sdo.GeoFeature;

import java.util.ArrayList;

public class PublicTrnasportRoutePathInfo {
// ===========================================================
// Fields
// ===========================================================
	public GeoFeature[] StationsForward;
	public GeoFeature[] StationsBackward;
	public ArrayList<String> PathForward;
	public ArrayList<String> PathBackward;
// ===========================================================
// Constructors
// ===========================================================
	public PublicTrnasportRoutePathInfo(int StationForwardNo, int StationBackwardNo) {
		this.StationsForward = new GeoFeature[StationForwardNo];
		this.StationsBackward = new GeoFeature[StationBackwardNo];
		this.PathForward = new ArrayList<String>();
		this.PathBackward = new ArrayList<String>();
	}
}
