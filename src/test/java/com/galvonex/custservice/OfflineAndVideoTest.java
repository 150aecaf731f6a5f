/*
 * Covers three screens that work from shared state on the utilitys singleton. FullVideoActivity
 * takes the custom view and the hide callback stored there. NOInternetActivity and
 * NOInternetRetryActivity return to MainActivity and set reload flags there, which the tests clear
 * first. Connectivity is driven through the shadow ConnectivityManager, and the retry screen's
 * countdown through the main looper's clock.
 */
package com.galvonex.custservice;

import static com.galvonex.custservice.WebScreens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.galvonex.custservice.utils.utilitys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import java.util.concurrent.atomic.AtomicInteger;

/** FullVideoActivity (MainActivity's SHOWCUSTOMVIEW) and the two offline screens (NOINTERNET, NOINTERNETRETRY). */
@RunWith(AppRunner.class)
public class OfflineAndVideoTest {

    @Test
    public void fullVideoShowsThePagesVideoInLandscapeUntilBack() {
        View video = new View(RuntimeEnvironment.getApplication());
        AtomicInteger hidden = new AtomicInteger();
        // The video view and its hide callback are handed over through the singleton, and the
        // counter records each callback call.
        utilitys.getInstance().customView = video;
        utilitys.getInstance().customViewCallback = hidden::incrementAndGet;
        FullVideoActivity a = WebScreens.start(FullVideoActivity.class);
        // The stored view is attached into fullscreen_custom_content.
        assertSame(a.findViewById(R.id.fullscreen_custom_content), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Back detaches the video, calls the hide callback exactly once and finishes the activity.
        a.onBackPressed();
        assertNull(video.getParent());
        assertEquals(1, hidden.get());
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineScreenWaitsForTheNetworkThenReloadsTheTabs() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored later in the test.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network and no mobile network, the device reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Cleared so that the later assertion proves this screen set it.
        utilitys.getInstance().billReload = false;
        NOInternetActivity a = WebScreens.start(NOInternetActivity.class);
        // While offline the button does nothing: the screen stays and no activity is started.
        a.findViewById(R.id.tab_return_home).performClick();
        assertFalse(a.isFinishing());
        assertNull(nextStarted());

        shadowOf(cm).setActiveNetworkInfo(online);
        a.findViewById(R.id.tab_return_home).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Going back to MainActivity sets both billReload and pendingReloadMain.
        assertTrue(utilitys.getInstance().billReload && utilitys.getInstance().pendingReloadMain);
        assertTrue(a.isFinishing());
    }

    @Test
    public void retryScreenUnlocksAfterItsCountdown() {
        utilitys.getInstance().storeReload = false;
        // A 10-second countdown is passed in through the countdown_seconds extra.
        NOInternetRetryActivity a = Robolectric.buildActivity(NOInternetRetryActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), NOInternetRetryActivity.class).putExtra("countdown_seconds", 10)).setup().get();
        TextView countdown = a.findViewById(R.id.no_internet_retry_countdown);
        // 9 is accepted too, since one tick may already have run by the end of setup.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("(10|9) 秒後可重新載入"));
        // Neither back nor the retry button leaves the screen while the countdown is running.
        a.onBackPressed();
        a.findViewById(R.id.tab_return_home_retry).performClick();
        assertNull(nextStarted());

        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        // Four seconds on, the text reads 6 or 5, depending on when the first tick ran.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("[56] 秒後可重新載入"));
        // After 11 seconds in all, the countdown is over: its text is gone and isShowing reports
        // false.
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, countdown.getVisibility());
        assertFalse(NOInternetRetryActivity.isShowing());
        // Now the button starts MainActivity, sets storeReload and finishes the screen.
        a.findViewById(R.id.tab_return_home_retry).performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(utilitys.getInstance().storeReload);
        assertTrue(a.isFinishing());
    }
}
