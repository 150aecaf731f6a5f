/*
 * Exercises the public transport service's lookups against the gateway started before each test.
 * It covers city, company, station and route searches; a route's stops, vehicles, timings and
 * path; a timetable, trips between two stations and fares; and flights from an airport. list()
 * turns a whole result array into space-separated "name:attribute" pairs, so one string check
 * covers every element and its order. A failed lookup is expected to come back as a feature
 * carrying a Message attribute, not as an empty result.
 */
package com.norvato.emap.lbs;

import static org.junit.Assert.assertEquals;

import com.galvonex.custservice.AppRunner;
import com.norvato.emap.Gateway;
import com.norvato.emap.obj.PublicTrnasportRoutePathInfo;
import com.norvato.emap.obj.PublicTrnasportRouteTimeTable;
import com.norvato.emap.sdo.GeoFeature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The transport gateway's lookups, route details, timetables and flights through the stand-in. */
@RunWith(AppRunner.class)
public class PublicTransportTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own service.
     */
    private final PublicTransportService service = new PublicTransportService();

    @Before
    public void gateway() throws Exception {
        Gateway.ensureStarted();
    }

    @Test
    public void findsCitiesCompaniesStationsAndRoutes() {
        assertEquals("臺北市:63000 新北市:65000", list(service.GetCityList(), "Id"));
        assertEquals("臺鐵:TRA", list(service.GetCompanyByCategory("Train"), "Id"));
        // Index 1 picks the second MRT station; its Route attribute is expected in bracketed form.
        GeoFeature mrt = service.GetStationsByCategory("MRT")[1];
        assertEquals("忠孝新生 北捷 [板南線]", mrt.getFeatureName() + " " + mrt.getAttributeValue("Company") + " " + mrt.getAttributeValue("Route"));
        // Keywords go out URL-encoded; train types go out as typed, as the accesser appends them.
        assertEquals("東門:Citybus", list(service.GetStationsByKeyword("Citybus", "63000", "東門"), "Category"));
        // The same keyword with the other city code finds nothing, so the single feature returned
        // holds the not-found text in Message.
        assertEquals("查無站牌", service.GetStationsByKeyword("Citybus", "65000", "東門")[0].getAttributeValue("Message"));
        // Two different categories go through the same keyword call, with the company code as the
        // second argument.
        assertEquals("307:臺北市", list(service.GetRoutesByKeyword("Citybus", "TPE", "30"), "Company"));
        assertEquals("板南線:北捷", list(service.GetRoutesByKeyword("MRT", "TRTC", "板南"), "Company"));
    }

    @Test
    public void aRouteItsStopsAndBusesOnTheWay() {
        // The third argument is the string "true", passed as it is; one route with a Time of 4 is
        // expected.
        assertEquals("307:4", list(service.GetRoutesByStationID("Citybus", "103", "true"), "Time"));
        // Feature names here are vehicle identifiers, each paired with its Direction of 1 or 0, in
        // the order returned.
        assertEquals("KKA-002:1 KKA-001:0", list(service.GetEBusInfo("3070", "103"), "Direction"));
        // Times rise by 4 per stop from 0 to 12, the same 12 that LbsTest expects as the journey's
        // TotalTime.
        assertEquals("中央車站:0 東門:4 大安圖書館:8 信義醫院:12", list(service.GetRouteTimeInfoByRouteID("Citybus", 3070), "Time"));

        PublicTrnasportRoutePathInfo path = service.GetRoutePathInfoByRouteID("Citybus", 3070);
        // Wrapping one feature in an array lets list() check its name and Sort attribute in one
        // string.
        assertEquals("信義醫院:1", list(new GeoFeature[] { path.StationsBackward[0] }, "Sort"));
        // The first backward path point prints as "lon,lat", and the forward path is expected to
        // hold 8 points.
        assertEquals("121.5675,25.0375 8", path.PathBackward.get(0) + " " + path.PathForward.size());
        // The category that does not serve route 3070 still gives a path object, whose first
        // forward station holds a not-found Message.
        assertEquals("查無路線", service.GetRoutePathInfoByRouteID("MRT", 3070).StationsForward[0].getAttributeValue("Message"));
    }

    @Test
    public void timetablesTripsAndFares() {
        PublicTrnasportRouteTimeTable table = service.GetRouteTimeTableByRouteID(1001);
        // Time and DepartStation print in list form with four entries each, and the entries pair
        // up by index.
        assertEquals("臺北-南港 [07:00, 07:10, 07:20, 08:00] [臺北, 南港, 臺北, 臺北]", table.Route.getAttributeValue("Description")
                + " " + table.Time + " " + table.DepartStation);

        GeoFeature[] trips = service.GetRoutesByTwoStations("Train", "301", "303", "2024-06-03", "", "06:00", "09:00", "", "");
        assertEquals("西部幹線:自強 西部幹線:區間", list(trips, "Type"));
        // The second trip leaves at 07:20 and arrives at 07:32, so its Time of 12 equals the gap
        // in minutes.
        assertEquals("07:20 07:32 12 平日", trips[1].getAttributeValue("DepartTime") + " " + trips[1].getAttributeValue("ArriveTime")
                + " " + trips[1].getAttributeValue("Time") + " " + trips[1].getAttributeValue("DateType"));
        // The trip's own Price and a separate fare lookup for the same stations and train type
        // must agree, at 31.
        assertEquals("31 31", trips[0].getAttributeValue("Price") + " " + service.GetTicketFeeByTwoStations("Train", 1001, 301, 303,
                "自強").getAttributeValue("Price"));
        // A train type that has no fare gives a feature whose Message reports it, not null.
        assertEquals("查無票價", service.GetTicketFeeByTwoStations("Train", 1001, 301, 303, "莒光")
                .getAttributeValue("Message"));
    }

    @Test
    public void flightsFromAnAirport() {
        // With "D" the 06:00 to 12:00 window holds one flight; the last test call uses "A" and
        // 06:00 to 09:00 and expects a Message feature instead.
        GeoFeature[] flights = service.GetAirlineRoutesByStationID("401", "D", "", "06:00", "12:00");
        assertEquals("立榮航空:B7-8801", list(flights, "FlightNumber"));
        assertEquals("金門機場 08:30 延誤", flights[0].getAttributeValue("ArriveStationName") + " "
                + flights[0].getAttributeValue("ActualTime") + " " + flights[0].getAttributeValue("Status"));
        assertEquals("查無航班", service.GetAirlineRoutesByStationID("401", "A", "", "06:00", "09:00")[0].getAttributeValue("Message"));
    }

    /**
     * Builds "name:attribute" pairs joined by single spaces; if getAttributeValue returns null,
     * StringBuilder appends the text "null".
     */
    private static String list(GeoFeature[] fs, String attr) {
        StringBuilder sb = new StringBuilder();
        for (GeoFeature f : fs)
            sb.append(sb.length() == 0 ? "" : " ").append(f.getFeatureName()).append(':').append(f.getAttributeValue(attr));
        return sb.toString();
    }
}
