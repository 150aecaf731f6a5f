/*
 * Holds one public transport journey in public fields that callers fill after construction; the
 * constructor only sets the transfer count, clears the route text and totals, and sizes the
 * arrays.
 */
package com.norvato.emap.obj;

import com.norvato.emap.sdo.GeoFeature;

import java.util.ArrayList;

public class PublicTrnasportJourney {
// ===========================================================
// Fields
// ===========================================================
	public int TransferCount;
	public GeoFeature[] Stations;
	public GeoFeature[] Routes;
	public String TransferRoute;
	public int TotalPrice;
	public int TotalTime;
	public ArrayList<ArrayList<String>> Paths;
	
// ===========================================================
// Constructors
// ===========================================================
	public PublicTrnasportJourney(int TransferCount, int StatinCount) {
		this.TransferCount = TransferCount;
		this.TransferRoute = "";
		this.TotalTime = 0;
		this.TotalPrice = 0;
		
		if (StatinCount == 0) {
			this.Stations = new GeoFeature[1];
			this.Routes = new GeoFeature[1];
		}else {
			this.Stations = new GeoFeature[StatinCount];
			// There is one route slot fewer than stations, so 5 stations give 4 route slots and 1
			// station gives an empty array; a zero count takes the branch above instead, with one
			// slot each.
			this.Routes = new GeoFeature[StatinCount - 1];
		}
		this.Paths = new ArrayList<ArrayList<String>>();
	}
}
