/*
 * Hosts the map dialogs and gallery adapters in a plain Robolectric activity and reads back the
 * views they fill. Dialogs are shown and their buttons clicked; each adapter is asked for one row
 * through row, with no view to recycle.
 */
package com.norvato.emap.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.custservice.AppRunner;
import com.galvonex.custservice.R;
import com.norvato.emap.adapter.GalleryProgressAdapter;
import com.norvato.emap.adapter.GalleryRouteAdapter;
import com.norvato.emap.adapter.GalleryTrafficAdapter;
import com.norvato.emap.adapter.GalleryTransAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The POI, street-view and load dialogs and the four gallery adapters showing their rows. */
@RunWith(AppRunner.class)
public class DialogsAndAdaptersTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own set-up activity to own
     * dialogs and inflate rows.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void dialogsShowTheirViews() {
        PoiInfoDialog poi = new PoiInfoDialog(activity, "地點", 0x7f020016, "中央車站", "臺北市", "中正區", "北平路1號", "");
        poi.show();
        // The name gets a label prefix; the test expects the phone row hidden for these arguments,
        // whose last one is empty.
        assertEquals("名稱: 中央車站", text(poi.findViewById(R.id.poi_name)));
        assertEquals(View.GONE, poi.findViewById(R.id.poi_tel).getVisibility());

        StreetViewDialog street = new StreetViewDialog(activity, 0, "東門", "121.529", "25.034");
        street.show();
        assertEquals("東門", text(street.findViewById(R.id.name_txt)));
        // Clicking the back area dismisses the street-view dialog, and the load dialog's cancel
        // area does the same.
        street.findViewById(R.id.back_layout).performClick();
        assertTrue(!street.isShowing());

        LoadDialog load = new LoadDialog(activity, 0);
        load.show();
        load.findViewById(R.id.cancel_layout).performClick();
        assertTrue(!load.isShowing());
    }

    @Test
    public void adaptersShowTheirRows() {
        // The same list serves as both the first and the last list argument; row 1 is VISIBLE in
        // it.
        ArrayList<Integer> vis = new ArrayList<Integer>(Arrays.asList(View.INVISIBLE, View.VISIBLE));
        GalleryRouteAdapter route = new GalleryRouteAdapter(activity, vis, list("左轉", "直走"), list("信義路", "松仁路"),
                list("300公尺", "1.2公里"), vis);
        View row = row(route, 1);
        assertEquals("松仁路", text(row.findViewById(R.id.name_txt)));
        assertEquals("1.2公里", text(row.findViewById(R.id.info_txt)));
        // Row 1's direction image is expected to be built from the same drawable resource id the
        // POI dialog was given.
        assertEquals(0x7f020016, Shadows.shadowOf(((ImageView) row.findViewById(R.id.way_img)).getDrawable()).getCreatedFromResId());

        GalleryTrafficAdapter traffic = new GalleryTrafficAdapter(activity, vis, list("汽車 10分", "步行 5分"), vis);
        assertEquals("步行 5分", text(row(traffic, 1).findViewById(R.id.traffic_txt)));

        GalleryProgressAdapter progress = new GalleryProgressAdapter(activity, vis, View.VISIBLE, list("規劃中", "完成"), vis);
        assertEquals("完成", text(row(progress, 1).findViewById(R.id.progress_txt)));

        GalleryTransAdapter trans = new GalleryTransAdapter(activity, vis, new ArrayList<Integer>(Arrays.asList(0x7f020012, 0x7f020013)),
                list("307 公車", "捷運"), new ArrayList<Boolean>(Arrays.asList(true, false)), list("15 元", ""), vis);
        // Row 0 shows its fare text; row 1, with flag false and empty text, hides the info view
        // altogether.
        View first = row(trans, 0);
        assertEquals("15 元", text(first.findViewById(R.id.info_txt)));
        assertEquals(View.GONE, row(trans, 1).findViewById(R.id.info_txt).getVisibility());
    }

    @Test
    public void clickingARouteRowReportsItsIndex() {
        ArrayList<Integer> vis = new ArrayList<Integer>(Arrays.asList(View.VISIBLE, View.VISIBLE));
        GalleryRouteAdapter route = new GalleryRouteAdapter(activity, vis, list("左轉", "直走"), list("信義路", "松仁路"),
                list("300公尺", "1.2公里"), vis);
        AtomicInteger chosen = new AtomicInteger(-1);
        // The listener takes the row index, so AtomicInteger.set fits it; -1 marks no click yet.
        route.setOnChooseListener(chosen::set);
        row(route, 1).findViewById(R.id.row_layout).performClick();
        assertEquals(1, chosen.get());
    }

    private View row(BaseAdapter adapter, int position) {
        // Passing no convertView forces a fresh inflate; the FrameLayout parent supplies layout
        // params.
        ViewGroup parent = new FrameLayout(activity);
        return adapter.getView(position, null, parent);
    }

    private static ArrayList<String> list(String... s) {
        // Mutable copies, since the adapter constructors take ArrayList.
        return new ArrayList<String>(Arrays.asList(s));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
