/*
 * Renders map views under Robolectric with native graphics and judges them by counting pixels of
 * one colour. The first test centres a MapView on a searched library and adds a pin and a
 * shortest-route line, then zooms out. It then redraws until over half the 480x800 screen has the
 * tile background colour, and checks the pin's position, the child count and that the line paints.
 * The second test checks that MapSurfaceView draws its placeholder image before any tile has come,
 * then detaches the view and waits until none of its nested-class threads is left.
 */
package com.norvato.emap.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galvonex.custservice.AppRunner;
import com.galvonex.custservice.Settle;
import com.norvato.emap.Gateway;
import com.norvato.emap.lbs.RoutingAgent;
import com.norvato.emap.lbs.RoutingFormatter;
import com.norvato.emap.lbs.RoutingMode;
import com.norvato.emap.lbs.SearchAgent;
import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.view.innerview.MapSurfaceView;
import com.norvato.gateway.MapGatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** A MapView showing the stand-in's tiles, a searched place as a GeoFeatureView and a route as a RoutingLineView. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    @Test
    public void showsTilesAPlaceAndARoute() throws Exception {
        Gateway.ensureStarted();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity);
        // Tiles are requested through loopback at MapGatewayServer.DEFAULT_PORT.
        map.setProxy("127.0.0.1", String.valueOf(MapGatewayServer.DEFAULT_PORT));
        activity.setContentView(map, new ViewGroup.LayoutParams(480, 800));
        GeoFeature library = new SearchAgent().search("圖書館")[0];
        map.Goto_LonLat(121.544, 25.040);
        GeoFeatureView pin = new GeoFeatureView(activity, library, false);
        map.addView(pin);

        RoutingFormatter route = new RoutingAgent(RoutingMode.SHORTEST, new GeoPoint(121.5100, 25.0460),
                new GeoPoint(121.5680, 25.0340)).doRouting();
        GeoFeature[] steps = route.getJourneyFeatures();
        assertEquals("忠孝西路", steps[0].getAttributeValue("Name"));
        assertEquals("直走", steps[0].getAttributeValue("Direction"));
        // The route's summary distance is held to the open range 6000 to 7500.
        int metres = route.getSummaryDistance();
        assertTrue(String.valueOf(metres), metres > 6000 && metres < 7500);
        RoutingLineView line = route.getRoutingLineView(activity);
        map.addView(line);
        map.changeScaleLvl(map.scaleLevel + 3); // zoomed out: the whole route is on the screen

        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        int tilePixels = 0;
        // Tiles can take several passes to show, so each pass sleeps 100 ms, drains the main
        // looper, measures and lays out at 480x800 and redraws. The loop ends once at least 192000
        // pixels (half of 384000) match 0xFFF2EFE9, or after 100 passes, about ten seconds.
        for (int tries = 0; tries < 100 && tilePixels < 480 * 800 / 2; tries++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            map.layout(0, 0, 480, 800);
            // Clearing to transparent keeps an earlier pass's pixels from being counted again.
            screen.eraseColor(0);
            map.draw(new Canvas(screen));
            tilePixels = count(screen, 0xFFF2EFE9);
        }
        assertTrue("tile pixels: " + tilePixels, tilePixels > 480 * 800 / 2);
        // the place is at the centre of the map
        assertTrue(pin.getWidth() + "x" + pin.getHeight() + " at " + pin.getLeft() + "," + pin.getTop(), Math.abs(pin.getLeft() + pin.getWidth() / 2 - 240) < 20 && Math.abs(pin.getTop() - 400) < 60);
        assertEquals(4, map.getChildCount()); // two zoom buttons, the place and the route
        Bitmap lineOnly = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(lineOnly));
        // The line is drawn alone on a transparent bitmap, so more than 500 pixels that are not
        // fully transparent show the route was painted.
        assertTrue(480 * 800 - count(lineOnly, 0) > 500);
    }

    /**
     * The older MapSurfaceView: a zoom before any composition and a move before any tile has come show the
     * placeholder cells; detaching the view ends its redraw loop and workers.
     */
    @Test
    public void mapSurfaceViewShowsPlaceholderCellsAndStopsWhenDetached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapSurfaceView map = new MapSurfaceView(activity);
        activity.setContentView(map, new ViewGroup.LayoutParams(256, 256));
        map.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 256, 256);

        map.zoomOut();
        // Goto takes projected x,y values here, close to the TM2 figures CoordTest derives for
        // 121.5, 25.03.
        map.Goto(302357, 2771260);
        Bitmap screen = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(screen));
        // The expected colour is read from the top-left pixel of the asset itself, so the check
        // follows the asset if it changes.
        int placeholder = BitmapFactory.decodeStream(activity.getAssets().open("cht.png")).getPixel(0, 0);
        assertTrue(count(screen, placeholder) > 256 * 256 / 2);

        // Replacing the content view detaches the map view.
        activity.setContentView(new View(activity));
        // Passes once no live thread's class name starts with "MapSurfaceView$", that is, once no
        // thread of one of its nested classes is left running.
        assertTrue(Settle.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(MapSurfaceView.class.getName() + "$"))));
    }

    /**
     * Counts pixels exactly equal to an ARGB int; the whole bitmap is copied into one array of
     * width × height ints, 384000 for the 480x800 screen.
     */
    private static int count(Bitmap b, int color) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int p : px)
            if (p == color)
                n++;
        return n;
    }
}
