/*
 * Starts MainActivity against the backend and checks its bottom tab bar and the page behind each
 * tab. start waits in real time through Settle until the TabList config is fresh, which is what a
 * fetched tab list leaves behind, then runs one more second of looper tasks. Two tests seed the
 * config table's TabList row before starting, so the activity builds its tabs from that cached
 * JSON. The other tests click tabs, call the refresh listener and press back, then read the shown
 * ServiceWebView, its last loaded URL and the latest toast.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvonex.custservice.chtui.ServiceWebView;
import com.galvonex.custservice.utils.utilitys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.storage.ServiceDbHelper;

/** MainActivity as the app starts it: the stand-in's tab bar, each tab's page, pull-to-refresh, double back. */
@RunWith(AppRunner.class)
public class MainTabsTest {

    /**
     * Holds only the six tabs that the backend's list fills, leaving out tab6 and tab7. Entry i
     * pairs with pages[i] in eachTabShowsItsPage.
     */
    private static final int[] TABS = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5, R.id.tab8};

    @Before
    public void backend() throws Exception {
        Backend.ensureStarted();
    }

    private static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settle.until polls for up to 20 s in real time, so a tab list that never arrives fails
        // here instead of hanging.
        assertTrue(Settle.until(() -> !activity.isConfigExpired("TabList"))); // the stand-in's tab list arrived
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static List<String> shownTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // All eight tab ids are checked, including tab6 and tab7. A tab that should stay hidden
        // but shows up lands in the list and breaks the equality.
        for (int id : new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5, R.id.tab6, R.id.tab7, R.id.tab8}) {
            ViewGroup tab = activity.findViewById(id);
            // Child 1 of each tab group is its title text. isShown is false if the tab or any of
            // its parents is not visible.
            if (tab.isShown()) titles.add(((TextView) tab.getChildAt(1)).getText().toString());
        }
        return titles;
    }

    private static ServiceWebView shown(MainActivity activity) {
        // The selected tab's page is the first child of main_layout_first.
        return (ServiceWebView) ((ViewGroup) activity.findViewById(R.id.main_layout_first)).getChildAt(0);
    }

    @Test
    public void startShowsTheStandInsTabBarAndCachesIt() throws Exception {
        MainActivity activity = start();

        // Titles and icons of the NavBar data (商店 is not the layout's default; 影音專區's time window is over).
        assertEquals(List.of("首頁", "帳單繳費", "線上申請", "服務總覽", "我的", "商店"), shownTitles(activity));
        ImageView icon = activity.findViewById(R.id.imageView7);
        // Icons arrive asynchronously, so the check waits up to 20 s for a BitmapDrawable in this
        // icon view.
        assertTrue(Settle.until(() -> icon.getDrawable() instanceof BitmapDrawable));
        // Once the fetched list is cached with a fresh timestamp, TabList no longer counts as
        // expired.
        assertFalse(activity.isConfigExpired("TabList"));
    }

    @Test
    public void aTabListCachedWithinTheHourIsUsedInsteadOfTheStandIn() throws Exception {
        // The row is stamped with the current time, so it counts as cached within the hour and the
        // activity uses it instead of the backend's list.
        cacheTabList("{\"result\":\"1\",\"list\":[{\"title\":\"主頁\",\"content\":\"Main\",\"icon\":\"\",\"iconFocus\":\"\","
                + "\"color\":\"#7A7A7A\",\"colorFocus\":\"#1F5FBF\"}]}");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settle.quiet runs posted tasks until 1.5 s pass with nothing new, and stops after 20 s
        // at most.
        Settle.quiet();
        assertEquals("主頁", ((TextView) activity.findViewById(R.id.tabText1)).getText().toString());
    }

    /** A tab list without a result is no success: the app starts with the layout's own tabs. */
    @Test
    public void aTabListWithoutAResultLeavesTheLayoutsTabs() throws Exception {
        // This cached JSON has no result field, so the first tab keeps R.string.tab_main as its
        // title.
        cacheTabList("{\"msg\":\"系統維護中\"}");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settle.quiet();
        assertEquals(activity.getString(R.string.tab_main), ((TextView) activity.findViewById(R.id.tabText1)).getText().toString());
    }

    private static void cacheTabList(String json) {
        // Stored the way the cache row is read: the key in ckey, the JSON in cvalue, and the save
        // time in note, taken from the same utilitys clock the app uses.
        ContentValues values = new ContentValues();
        values.put("ckey", "TabList");
        values.put("cvalue", json);
        values.put("note", utilitys.getInstance().nowTimestamp());
        try (SQLiteDatabase db = new ServiceDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            // replace overwrites any TabList row already there, so the tests can run in any order.
            // try-with-resources closes the database afterwards.
            db.replace("config", null, values);
        }
    }

    @Test
    public void eachTabShowsItsPage() throws Exception {
        MainActivity activity = start();
        // Page names in TABS order: tab i must show pages[i].
        String[] pages = {"Main", "Bill", "EShopApply", "Overview", "My", "HamiStore"};
        for (int i = 0; i < TABS.length; i++) {
            activity.findViewById(TABS[i]).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ServiceWebView page = shown(activity);
            assertEquals(pages[i], page.pageName);
            String url = shadowOf(page).getLastLoadedUrl();
            // The page name travels hex-encoded in the InApp value. For example, "page": "Main" is
            // the bytes 22 70 61 67 65 22 3a 20 22 4d 61 69 6e 22, so its hex starts 227061676522.
            assertTrue(url, url.startsWith("https://portal.example/EmbeddedService?InApp=")
                    && url.contains(hex("\"page\": \"" + pages[i] + "\"")));
        }
    }

    @Test
    public void pullToRefreshReloadsTheSelectedTab() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.tab4).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ServiceWebView overview = shown(activity);
        // Moves the web view away from its tab page, so only a real reload can bring the Overview
        // URL back.
        overview.loadUrl("https://elsewhere.example/");

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no public getter for its listener. The private mListener field is
        // read by reflection and called directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(overview, shown(activity));
        // The same view reloads from its own url field, and the spinner is off once the reload is
        // done.
        assertEquals(overview.url, shadowOf(overview).getLastLoadedUrl());
        assertTrue(overview.url.contains(hex("\"page\": \"Overview\"")));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void backTwiceWithinTwoSecondsOfTheHintClosesTheApp() throws Exception {
        MainActivity activity = start();
        MainActivity.backPressedTime = 0; // as a new process has it (the field is static)

        pressBack(activity); // the very first press is only counted
        pressBack(activity);
        // The second press only shows the hint toast and leaves the activity running.
        assertEquals("再按一次返回鍵關閉APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A third press within two seconds of the hint finishes the activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // Both the down and the up event of one press are sent, as a real back key delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String hex(String text) {
        // Signum 1 makes the bytes a non-negative number, and toString(16) writes it in lowercase
        // hex. A leading zero nibble would be dropped, but every text used here starts with the
        // byte 0x22.
        return new BigInteger(1, text.getBytes(StandardCharsets.UTF_8)).toString(16);
    }
}
