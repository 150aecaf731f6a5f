/*
 * Checks the location services against the gateway through three tests. The first covers keyword
 * and nearby search, district and exact address lookup, reverse address lookup, the refined query
 * and county/town location. The second covers transit stops near a point and one bus journey, and
 * the third covers a routing request that fails. Each test builds its services fresh and compares
 * single attribute values, or names joined by names(), with fixed expected strings, so every
 * expectation depends on the data the gateway answers with.
 */
package com.norvato.emap.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvonex.custservice.AppRunner;
import com.norvato.emap.Gateway;
import com.norvato.emap.obj.PublicTrnasportJourney;
import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.tools.XMLValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Search, nearby, address, reverse locate and a transit query through the gateway stand-in. */
@RunWith(AppRunner.class)
public class LbsTest {

    @Before
    public void gateway() throws Exception {
        // JUnit calls @Before methods before each @Test, so every test below starts with this call
        // made.
        Gateway.ensureStarted();
    }

    @Test
    public void searchesNearbyAndAddresses() {
        SearchAgent agent = new SearchAgent();
        GeoFeature[] found = agent.search("公園");
        assertEquals(1, found.length);
        assertEquals("城南公園", found[0].getAttributeValue("NAME"));
        // Index 0 of the MBR array is held to 121.515, within 1e-5.
        assertEquals(121.515, found[0].getGeometry().getMBR()[0], 1e-5);

        // A radius of 1000 around lon 121.517, lat 25.0478; three features are expected in exactly
        // this order, since names() keeps the array order.
        GeoFeature[] nearby = agent.getNearbyPOI(121.517, 25.0478, 1000);
        assertEquals("中央車站 中山咖啡館 城南公園", names(nearby));

        assertEquals("東門市場 大安圖書館", names(agent.GetAddress("大安區")));
        assertEquals("中央車站", agent.GetPreciseAddress("臺北市中正區北平路1號").getAttributeValue("NAME"));
        assertEquals("臺北市大安區信義路二段20號附近", agent.searchNearestAddress(121.5291, 25.0341).getFeatureName());

        assertEquals("中山咖啡館", new SmartRefinedQuery("咖啡").SmartRefinedQuery()[0].getFeatureName());

        // The first argument is passed as null, and the result is still expected to carry County
        // and Town, read as plain fields.
        XMLValues.LocateValues where = TaiwanLocatorService.LocateService(null, 121.53, 25.04);
        assertEquals("臺北市 大安區", where.County + " " + where.Town);
    }

    @Test
    public void stationsNearAPointAndARide() {
        GeoFeature[] stops = new PublicTransportService().GetStationsByLoc(121.517, 25.047, "Citybus");
        assertEquals(1, stops.length);
        assertEquals("中央車站", stops[0].getFeatureName());
        assertEquals("101", stops[0].getAttributeValue("Id"));
        // A point with no stop near it still gives an array whose first feature is named Message,
        // so a caller can't tell success from failure by length alone.
        assertEquals("Message", new PublicTransportService().GetStationsByLoc(121.60, 25.10, "Citybus")[0].getFeatureName());

        // Four stations in order, a TotalTime of 12 and a third route named 307 are expected for
        // this one journey.
        PublicTrnasportJourney[] rides = new PublicTransportService().GetPublicTransportRouting("Citybus", 121.517, 25.047, 121.568, 25.037);
        assertEquals(1, rides.length);
        assertEquals("中央車站 東門 大安圖書館 信義醫院", rides[0].Stations[0].getFeatureName() + " " + rides[0].Stations[1].getFeatureName()
                + " " + rides[0].Stations[2].getFeatureName() + " " + rides[0].Stations[3].getFeatureName());
        assertEquals(12, rides[0].TotalTime);
        assertEquals("307", rides[0].Routes[2].getFeatureName());
    }

    @Test
    public void aFailedRouteGivesAMessageAndNoLine() {
        // The routing document built from these arguments is expected to fail, and the formatter
        // then offers a single Message feature and a null line view.
        RoutingFormatter failed = new RoutingFormatter(RoutingService.getCHTRoutingServiceDoc(null,
                RoutingService.getCHTRoutingUrl("Best", "121.51", "25.04", "true")));
        assertEquals("Message", failed.getJourneyFeatures()[0].getFeatureName());
        assertNull(failed.getRoutingLineView(RuntimeEnvironment.getApplication()));
    }

    /**
     * Joins each NAME attribute with single spaces; a separator is added only once something has
     * been appended, so there is no leading space, and an empty array gives an empty string.
     */
    private static String names(GeoFeature[] fs) {
        StringBuilder sb = new StringBuilder();
        for (GeoFeature f : fs)
            sb.append(sb.length() == 0 ? "" : " ").append(f.getAttributeValue("NAME"));
        return sb.toString();
    }
}
