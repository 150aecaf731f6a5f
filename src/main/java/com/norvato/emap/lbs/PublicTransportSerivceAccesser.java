/*
 * Builds query URLs for a public-transport gateway and returns each reply parsed into an XML
 * Document by XMLParser.getXmlDoc. Every query method first gets a prefix from GetURIStart, which
 * already ends in "&", so its own parameters begin without a leading "&". Host and path are fixed
 * fields with no setters, and parameter values are joined with plain string concatenation, so a
 * null String argument is sent as the text "null".
 */
package com.norvato.emap.lbs;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.norvato.emap.tools.XMLParser;

import org.w3c.dom.Document;

/**
 * Unlike GeoServiceAccesser, there is no proxy and no format parameter. Keywords are URL-encoded;
 * all other strings are appended as given, without URL encoding.
 */
public class PublicTransportSerivceAccesser {

	String hostIP = "traffic.map.hinet.net";
	/**
	 * The path ends in "?" so that "Interface=" can follow it directly.
	 */
	String dir = "/GeoWebGateway/Gateway.ashx?";

	/**
	 * All five values, including the time bounds, are passed through exactly as given.
	 */
	public Document GetAirlineRoutesByStationID(String StationID,
			String RouteType, String OtherStationID, String StartTime,
			String EndTime) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetAirlineRoutesByStationID);
		alluri += "StationID=" + StationID + "&RouteType=" + RouteType
				+ "&OtherStationID=" + OtherStationID + "&StartTime="
				+ StartTime + "&EndTime=" + EndTime;
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * No parameters follow, so the URL ends with the "&" left by GetURIStart.
	 */
	public Document GetCityList() {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetCityList);
		Log.d("GetCityList", alluri);
		return XMLParser.getXmlDoc(alluri);
	}

	public Document GetCompanyByCategory(String Category) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetCompanyByCategory);
		alluri += "Category=" + Category;
		return XMLParser.getXmlDoc(alluri);
	}

	public Document GetEBusInfo(String Routeid, String Stationid) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetEBusInfo);
		alluri += "Routeid=" + Routeid + "&Stationid=" + Stationid;
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * String.valueOf on StartX gives the same text as the plain concatenation used for the other
	 * three coordinates.
	 */
	public Document GetPublicTransportRouting(String Category, double StartX,
			double StartY, double EndX, double EndY) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetPublicTransportRouting);
		alluri += "Category=" + Category + "&StartX=" + String.valueOf(StartX)
				+ "&StartY=" + StartY + "&EndX=" + EndX + "&EndY=" + EndY;
		Log.d("Test_GetPublicTransportRouting", alluri);
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * Only the exact, case-sensitive Category "Citybus" sends the id as AreaID; any other category
	 * sends it as CompanyID. For ("Citybus", "A1", "x") the query is
	 * "Category=Citybus&AreaID=A1&Keyword=x". A null Category throws NullPointerException at the
	 * equals call.
	 */
	public Document GetRoutesByKeyword(String Category,
			String AreaID_CompanyID, String Keyword) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetRoutesByKeyword);
		if (Category.equals("Citybus"))
			alluri += "Category=" + Category + "&AreaID=" + AreaID_CompanyID
					+ "&Keyword=" + encodeParam(Keyword);
		else
			alluri += "Category=" + Category + "&CompanyID=" + AreaID_CompanyID
					+ "&Keyword=" + encodeParam(Keyword);
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * The third argument becomes the GetEBusInfo parameter as text, so the caller chooses the
	 * exact value the gateway reads.
	 */
	public Document GetRoutesByStationID(String Category, String StationId,
			String GetEBusInfo) {

		String alluri = GetURIStart(PublicTransportServiceInterface.GetRoutesByStationID);
		alluri += "Category=" + Category + "&StationId=" + StationId
				+ "&GetEBusInfo=" + GetEBusInfo;
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * Nine parameters, all appended unencoded, so dates and times must already be in a form the
	 * URL can carry.
	 */
	public Document GetRoutesByTwoStations(String Category,
			String DepartStationId, String ArriveStationId, String Date,
			String TrainTypeInput, String FirstDepartTime,
			String LastDepartTime, String FirstArriveTime,
			String LastArriveTime) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetRoutesByTwoStations);
		alluri += "Category=" + Category + "&DepartStationId="
				+ DepartStationId + "&ArriveStationId=" + ArriveStationId
				+ "&Date=" + Date + "&TrainTypeInput=" + TrainTypeInput
				+ "&FirstDepartTime=" + FirstDepartTime + "&LastDepartTime="
				+ LastDepartTime + "&FirstArriveTime=" + FirstArriveTime
				+ "&LastArriveTime=" + LastArriveTime;
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * RouteId is an int, so it always appears as plain decimal digits.
	 */
	public Document GetRoutePathInfoByRouteID(String Category, int RouteId) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetRoutePathInfoByRouteID);
		alluri += "Category=" + Category + "&RouteId=" + RouteId;
		return XMLParser.getXmlDoc(alluri);
	}

	public Document GetRouteTimeInfoByRouteID(String Category, int RouteId) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetRouteTimeInfoByRouteID);
		alluri += "Category=" + Category + "&RouteId=" + RouteId;
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * Unlike the other route queries, this one sends no Category.
	 */
	public Document GetRouteTimeTableByRouteID(int RouteId) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetRouteTimeTableByRouteID);
		alluri += "RouteId=" + RouteId;
		return XMLParser.getXmlDoc(alluri);
	}

	public Document GetStationsByCategory(String Category) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetStationsByCategory);
		alluri += "Category=" + Category;
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * Longitude becomes X and latitude Y; Category goes last.
	 */
	public Document GetStationsByLoc(double lon, double lat, String Category) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetStationsByLoc);
		alluri += "X=" + String.valueOf(lon) + "&Y=" + String.valueOf(lat)
				+ "&Category=" + Category;
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * Only Keyword is encoded; CityID and Category are sent as given.
	 */
	public Document GetStationsByKeyword(String Category, String CityID,
			String Keyword) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetStationsByKeyword);
		alluri += "Category=" + Category + "&CityID=" + CityID + "&Keyword="
				+ encodeParam(Keyword);
		return XMLParser.getXmlDoc(alluri);
	}

	/**
	 * When TrainTypeInput is null or empty the parameter is left out entirely rather than sent
	 * blank; otherwise it is appended last.
	 */
	public Document GetTicketFeeByTwoStations(String Category, int RouteId,
			int DepartStationId, int ArriveStationId, String TrainTypeInput) {
		String alluri = GetURIStart(PublicTransportServiceInterface.GetTicketFeeByTwoStations);
		if (TrainTypeInput == null || TrainTypeInput.equals(""))
			alluri += "Category=" + Category + "&RouteId=" + RouteId
					+ "&DepartStationId=" + DepartStationId
					+ "&ArriveStationId=" + ArriveStationId;
		else
			alluri += "Category=" + Category + "&RouteId=" + RouteId
					+ "&DepartStationId=" + DepartStationId
					+ "&ArriveStationId=" + ArriveStationId
					+ "&TrainTypeInput=" + TrainTypeInput;
		return XMLParser.getXmlDoc(alluri);
	}

	private String GetURIStart(PublicTransportServiceInterface ptsi) {
		String sistring = "";
		if (ptsi == PublicTransportServiceInterface.GetAirlineRoutesByStationID)
			sistring = "GetAirlineRoutesByStationID";
		else if (ptsi == PublicTransportServiceInterface.GetCityList)
			sistring = "GetCityList";
		else if (ptsi == PublicTransportServiceInterface.GetCompanyByCategory)
			sistring = "GetCompanyByCategory";
		else if (ptsi == PublicTransportServiceInterface.GetEBusInfo)
			sistring = "GetEBusInfo";
		else if (ptsi == PublicTransportServiceInterface.GetPublicTransportRouting)
			sistring = "GetPublicTransportRouting";
		else if (ptsi == PublicTransportServiceInterface.GetRoutesByKeyword)
			sistring = "GetRoutesByKeyword";
		else if (ptsi == PublicTransportServiceInterface.GetRoutesByStationID)
			sistring = "GetRoutesByStationID";
		else if (ptsi == PublicTransportServiceInterface.GetRoutesByTwoStations)
			sistring = "GetRoutesByTwoStations";
		else if (ptsi == PublicTransportServiceInterface.GetRoutePathInfoByRouteID)
			sistring = "GetRoutePathInfoByRouteID";
		else if (ptsi == PublicTransportServiceInterface.GetRouteTimeInfoByRouteID)
			sistring = "GetRouteTimeInfoByRouteID";
		else if (ptsi == PublicTransportServiceInterface.GetRouteTimeTableByRouteID)
			sistring = "GetRouteTimeTableByRouteID";
		else if (ptsi == PublicTransportServiceInterface.GetStationsByCategory)
			sistring = "GetStationsByCategory";
		else if (ptsi == PublicTransportServiceInterface.GetStationsByLoc)
			sistring = "GetStationsByLoc";
		else if (ptsi == PublicTransportServiceInterface.GetStationsByKeyword)
			sistring = "GetStationsByKeyword";
		else if (ptsi == PublicTransportServiceInterface.GetTicketFeeByTwoStations)
			sistring = "GetTicketFeeByTwoStations";
		String allurl = "http://" + hostIP + dir + "Interface=" + sistring
				+ "&";
		return allurl;
	}

	/**
	 * String.valueOf turns a null keyword into "null" before encoding. UTF-8 support is required
	 * on every Java platform, so the fallback to the unencoded text is not expected to run.
	 */
	private String encodeParam(String value) {
		String s = String.valueOf(value);
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

}
