package com.norvato.emap.lbs;

import com.norvato.emap.sdo.GeoFeature;

import org.w3c.dom.Document;

/**
 * Each call makes one request through accesser and converts the returned CML with CML2GeoFeature.
 * A null document yields null, except where noted.
 */
public class SearchAgent {

	GeoServiceAccesser accesser;

	public SearchAgent() {
		this.accesser = new GeoServiceAccesser();
	}

	public SearchAgent(String proxyhost, int proxyport) {
		this.accesser = new GeoServiceAccesser(proxyhost, proxyport);
	}

	int capacity = 30;

	public GeoFeature[] search(String term) {
		// Access the mobile refined query service to get raw CML
		Document cml = accesser.MobileRefinedQuery(term);
		// if no CML, return null
		if (cml == null)
			return null;
		// Create a CML2GeoFeature converter to formate raw CML to GeoFeatures
		CML2GeoFeature c2f = new CML2GeoFeature(cml);
		// Get the POIs
		GeoFeature[] poi = c2f.GetGeoFeatures();
		// return the POI
		return poi;
	}
	public GeoFeature[] search(String term,double X,double Y) {
		// Access the mobile refined query service to get raw CML
		Document cml = accesser.MobileRefinedQuery(term,X,Y);
		if (cml != null) {
		// Create a CML2GeoFeature converter to formate raw CML to GeoFeatures
		CML2GeoFeature c2f = new CML2GeoFeature(cml);
		// Get the POIs
		GeoFeature[] poi = c2f.GetGeoFeatures();
		// return the POI
		return poi;
		}
		else{
		     return null;
		}
		
	}

	public GeoFeature searchNearestAddress(double X, double Y) {

		// searchNearestAddress and searchNearestAddressName each make their own request; calling
		// both costs two round trips.
		Document cml = accesser.MobileRefinedQuery(X, Y);
		GeoFeature NearestAddress;
		if (cml != null) {
			CML2GeoFeature cml2geofeature = new CML2GeoFeature(cml);
			NearestAddress = cml2geofeature.GetGeoNearestAddressFeaturesQ1(X, Y);
		} else {
			return null;

		}
		return NearestAddress;
		
	}
	public String searchNearestAddressName(double X, double Y) {
		// "No Name" is returned only when no document comes back.
		String NearestAddressName = "No Name";
		Document cml = accesser.MobileRefinedQuery(X, Y);
		GeoFeature NearestAddress;
		if (cml != null) {
			CML2GeoFeature cml2geofeature = new CML2GeoFeature(cml);
			NearestAddress = cml2geofeature.GetGeoNearestAddressFeaturesQ1(X,Y);
			NearestAddressName = NearestAddress.getAttributeValue("Name");
		} else 
			return NearestAddressName;
		return NearestAddressName;
	}

	public GeoFeature[] GetAddress(String address) {
		// Access the getaddress service to get raw CML
		Document cml = accesser.GetAddress(address);
		// if no CML, return null
		if (cml == null)
			return null;
		// Create a CML2GeoFeature converter to formate raw CML to GeoFeatures
		CML2GeoFeature c2f = new CML2GeoFeature(cml);
		// Get the POIs
		GeoFeature[] poi = c2f.GetAddress();
		// return the POI
		return poi;
	}

	/**
	 * Unlike GetAddress, a missing document gives a feature named "none" rather than null, so
	 * callers test the name instead of null.
	 */
	public GeoFeature GetPreciseAddress(String address) {
		// Access the precise address service to get raw CML
		Document cml = accesser.GetPreciseAddress(address);
		// if no CML, return a feature named "none"
		if (cml == null)
			return new GeoFeature("none");
		// Create a CML2GeoFeature converter to formate raw CML to GeoFeatures
		CML2GeoFeature c2f = new CML2GeoFeature(cml);
		// Get the POIs
		GeoFeature poi = c2f.GetPreciseAddress();
		// return the POI
		return poi;
	}

	public GeoFeature[] getNearbyPOI(String catetory, double X, double Y,
			int distance) {
		// distance is passed through unchanged; any conversion is left to accesser.
		Document cml = accesser.GetNearbyFeature(catetory, X, Y, distance);
		// if no CML, return null
		if (cml == null)
			return null;
		// Create a CML2GeoFeature converter to formate raw CML to GeoFeatures
		CML2GeoFeature c2f = new CML2GeoFeature(cml);
		// Get the NearbyFeature
		GeoFeature[] poi = c2f.GetNearbyFeature();
		// return the poi
		return poi;
	}

	public GeoFeature[] getNearbyPOI(double X, double Y, int distance) {
		Document cml = accesser.GetNearbyFeature(X, Y, distance);
		// if no CML, return null
		if (cml == null)
			return null;
		// Create a CML2GeoFeature converter to formate raw CML to GeoFeatures
		CML2GeoFeature c2f = new CML2GeoFeature(cml);
		// Get the NearbyFeature
		GeoFeature[] poi = c2f.GetNearbyFeature();
		// return the poi
		return poi;
	}
}
