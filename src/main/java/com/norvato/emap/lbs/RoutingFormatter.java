/*
 * Wraps one routing reply Document and reads parts of it on demand through RoutingService: road
 * features for the journey, a line view built from the route points, and the summary time and
 * distance. Nothing is cached, so each getter parses the stored document again.
 */
package com.norvato.emap.lbs;

import android.content.Context;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.view.RoutingLineView;

import org.w3c.dom.Document;

public class RoutingFormatter {

	Document doc;

	public RoutingFormatter(Document document) {
		doc = document;
	}

	public GeoFeature[] getJourneyFeatures() {
		GeoFeature[] output = RoutingService.getCHTRoutingServiceRoadsMsg(doc);
		return output;
	}

	public RoutingLineView getRoutingLineView(Context context) {
		GeoFeature gf = RoutingService.getCHTRoutingServicePointsMsg(doc);
		// The view is built only when the reply carries a "Points" attribute.
		if (gf.getAttributeValue("Points") != null) {
			return new RoutingLineView(context, gf);
		}
		// Returns null when the document yields no route points (an error reply gives a Message).
		return null;
	}

	public String getSummaryTime() {
		return RoutingService.getCHTRoutingServiceSummary(doc).getAttributeValue("Time");
	}

	/**
	 * Integer.valueOf throws NumberFormatException when the Distance attribute is missing or not a
	 * whole number.
	 */
	public int getSummaryDistance() {
		return Integer.valueOf(RoutingService.getCHTRoutingServiceSummary(doc).getAttributeValue("Distance"));
	}
}
