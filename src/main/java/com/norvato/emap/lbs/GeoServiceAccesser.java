/*
 * Builds HTTP GET query URLs for a map gateway's geocoding and nearby-feature interfaces and
 * returns each reply parsed into an XML Document. Each query method gets a prefix from
 * GetURIStart, appends its own name=value pairs, and hands the full string to DoAccess, which
 * calls XMLParser directly or through the proxy. Host, path and proxy are per-instance fields read
 * on every call, so changing host or path affects only later queries.
 */
package com.norvato.emap.lbs;

import android.util.Log;

import com.norvato.emap.tools.XMLParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class GeoServiceAccesser {

	String hostIP = "mobile.map.hinet.net";
	/**
	 * The path ends in "?" because GetURIStart appends "Interface=" straight after it.
	 */
	String dir = "/GeoWebGateway/gateway.ashx?";
	/**
	 * Stays null unless the two-argument constructor runs; DoAccess treats null as "no proxy".
	 */
	String proxyHost;
	int proxyPort;

	/**
	 * Initial the GeoServiceAccesser with the default host and path.
	 */
	public GeoServiceAccesser() {
	}

	/**
	 * Initial the GeoServiceAccesser and assign the proxy setting.
	 * 
	 * @param ProxyHost
	 * @param ProxyPort
	 */
	public GeoServiceAccesser(String ProxyHost, int ProxyPort) {
		proxyHost = ProxyHost;
		proxyPort = ProxyPort;
	}

	public String getURI() {
		return dir;
	}

	/**
	 * Only a missing leading slash is added, e.g. "Gw/gateway.ashx?" becomes "/Gw/gateway.ashx?";
	 * the caller must keep the trailing "?" itself.
	 */
	public void setURI(String uri) {
		dir = uri;
		if (!dir.startsWith("/"))
			dir = "/" + dir;
	}

	public String getHost() {
		return hostIP;
	}

	public void setHost(String host) {
		hostIP = host;
	}

	/**
	 * The text is URL-encoded; if ConvertEncoding fails it returns null and the word "null" is
	 * appended as the parameter value.
	 */
	public Document MobileRefinedQuery(String MixedQueryString) {
		String alluri = GetURIStart(GeoServiceInterface.MobileRefinedQuery);
		alluri += "&MixedQueryString=" + ConvertEncoding(MixedQueryString, "utf8");
		Log.d("Test_MobileRefinedQuery", alluri);
		return DoAccess(alluri);
	}

	/**
	 * Longitude goes to X and latitude to Y; doubles use Java's default formatting, so 121.5 is
	 * sent as "121.5".
	 */
	public Document MobileRefinedQuery(String MixedQueryString, double lon,
			double lat) {

		String alluri = GetURIStart(GeoServiceInterface.MobileRefinedQueryByDist);
		alluri += "&MixedQueryString=" + ConvertEncoding(MixedQueryString, "utf8") + "&X=" + lon + "&Y="
				+ lat;

		return DoAccess(alluri);

	}

	/**
	 * This overload has no query text and asks the GetNearestAddress interface for the address
	 * closest to X/Y.
	 */
	public Document MobileRefinedQuery(double lon, double lat) {
		String alluri = GetURIStart(GeoServiceInterface.GetNearestAddress);
		alluri += "&X=" + lon + "&Y=" + lat;
		Log.d("Test_GetNearestAddress", alluri);

		return DoAccess(alluri);
	}

	/**
	 * The top-right corner is sent as UpperRightX/UpperRightY, and categoryId is appended without
	 * URL encoding.
	 */
	public Document GetNearbyFeatureInRange(String categoryId,
			double LowerLeftX, double LowerLeftY, double TopRightX,
			double TopRightY) {
		String alluri = GetURIStart(GeoServiceInterface.GetNearbyFeatureInRange);
		alluri += "&CategoryID=" + categoryId + "&LowerLeftX=" + LowerLeftX
				+ "&LowerLeftY=" + LowerLeftY + "&UpperRightX=" + TopRightX
				+ "&UpperRightY=" + TopRightY;
		return DoAccess(alluri);
	}

	public Document GetNearbyFeature(String categoryId, double lon, double lat,
			int dist) {
		// Encoding turns "|" separators in a multi-category id into %7C.
		String name = ConvertEncoding(categoryId, "utf8");
		String alluri = GetURIStart(GeoServiceInterface.GetNearbyFeature);
		alluri += "&CategoryID=" + name + "&X=" + lon + "&Y=" + lat
				+ "&Distance=" + dist;

		Log.d("Test", alluri);
		return DoAccess(alluri);
	}

	public Document GetNearbyFeature(double lon, double lat, int dist) {
		String alluri = GetURIStart(GeoServiceInterface.GetNearbyFeature);
		// Fixed category list joined by "|", encoded below like any caller-supplied id.
		String categoryId = "C7|C8|C11|C12|C13|C14|C15|C16|C20|C21|C22|C23|C24|C33|C35|C36|C39|C40|C41|C42|C43|C44|C45|C46"
				+ "|C47|C51|C54|C57|C59|C60|C62|C63|C67|C68|C69|C70|C73";
		categoryId = ConvertEncoding(categoryId, "utf8");

		alluri += "&CategoryID=" + categoryId + "&X=" + lon + "&Y=" + lat
				+ "&Distance=" + dist;
		return DoAccess(alluri);
	}

	public Document GetAddress(String AddrString) {
		String alluri = GetURIStart(GeoServiceInterface.GetAddress);
		String as = ConvertEncoding(AddrString, "utf8");

		alluri += "&AddrString=" + as;
		return DoAccess(alluri);
	}

	public Document GetPreciseAddress(String AddrString) {
		String alluri = GetURIStart(GeoServiceInterface.GetPreciseAddress);
		String as = ConvertEncoding(AddrString, "utf8");

		alluri += "&AddrString=" + as;
		return DoAccess(alluri);
	}

	private String GetURIStart(GeoServiceInterface si) {
		String sistring = "";
		if (si == GeoServiceInterface.MobileRefinedQuery)
			sistring = "MobileRefinedQuery";
		else if (si == GeoServiceInterface.MobileRefinedQueryByDist)
			sistring = "SmartRefinedQueryOrderByDistance";
		else if (si == GeoServiceInterface.GetNearbyFeatureInRange)
			sistring = "GetNearbyFeatureInRange";
		else if (si == GeoServiceInterface.GetCHTRouting)
			sistring = "GetCHTRouting";
		else if (si == GeoServiceInterface.GetNearestAddress)
			sistring = "GetNearestAddress";
		else if (si == GeoServiceInterface.GetNearbyFeature)
			sistring = "GetNearbyFeature";
		else if (si == GeoServiceInterface.GetAddress)
			sistring = "GetAddress";
		else if (si == GeoServiceInterface.GetPreciseAddress)
			sistring = "GetPreciseAddress";

		String allurl = "http://" + hostIP + dir + "Interface=" + sistring
				+ "&format=CML";

		return allurl;
	}

	public Document DoAccess(String uri) {
		Document doc;
		if (proxyHost == null) {
			doc = XMLParser.getXmlDoc(uri);
		} else {
			doc = XMLParser.getXmlDoc(uri, proxyHost, proxyPort);
		}
		return doc;
	}

	/**
	 * Returns null, after printing the stack trace, when the encoding name is not supported.
	 */
	private String ConvertEncoding(String url, String encoding) {
		String s = null;
		try {
			s = URLEncoder.encode(url, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

}
