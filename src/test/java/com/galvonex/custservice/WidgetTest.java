/*
 * Adds the mobile-usage widget through its configuration screen and checks the usage it shows on
 * first binding and after WorkManager's periodic worker rebinds it, plus the cached network-error
 * text and the refusal without a login. Around each test a Backend is up, the default zone puts
 * the local clock at midday, and leftover widget work is run off before the zone is restored.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.galvonex.custservice.widget.Widget_MobileDT;
import com.galvonex.custservice.widget.Widget_MobileDT_Config;
import appwidgets.PrimaryWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(AppRunner.class)
@Config(instrumentedPackages = "androidx.work") // WorkManager reads the looper's clock, which the test moves on
public class WidgetTest {

    /**
     * TimeZone.setDefault changes the zone for the whole JVM, so the original is kept here and put
     * back after each test.
     */
    private TimeZone zone;

    @Before
    public void start() throws Exception {
        Backend.ensureStarted();
        // The provider skips updates before 06:00 local time: run the job in a zone where it is midday.
        zone = TimeZone.getDefault();
        int hour = java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour();
        // The offset 12 minus the UTC hour makes the local hour 12: at 03 UTC the zone is +09:00,
        // at 20 UTC it is -08:00. Offsets stay within -11..+12, inside ZoneOffset's range.
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - hour)));
    }

    /** The widget's progress animation posts from its own thread for about a second, its redraws come 500 ms later:
     *  they run here, not in the next test. */
    @After
    public void restore() throws InterruptedException {
        Settle.quiet();
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        Settle.quiet();
        // The zone is restored last, so the work settled above still ran in the midday zone.
        TimeZone.setDefault(zone);
    }

    @Test
    public void addingTheWidgetShowsTheDevicesUsage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.logIn(app);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = Shadows.shadowOf(manager);
        widgets.bindAppWidgetId(42, new ComponentName(app, Widget_MobileDT.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        // The configure intent names widget id 42; the screen lists one device row for the
        // logged-in session, and choosing it finishes the screen.
        Widget_MobileDT_Config config = Robolectric.buildActivity(Widget_MobileDT_Config.class, configure).setup().get();
        LinearLayout devices = config.findViewById(R.id.devices);
        assertEquals(1, devices.getChildCount());
        devices.getChildAt(0).performClick();
        assertTrue(config.isFinishing());

        DeviceSession.waitFor(() -> shows(widgets.getViewFor(42), "%"));
        assertUsage(widgets.getViewFor(42));

        // WorkManager runs the app's periodic worker again a period after its first run at the start: it rebinds
        // the usage widget from the cached reply, as the fresh one showed it, and the placed launcher widget.
        RemoteViews cleared = new RemoteViews(app.getPackageName(), R.layout.widget_main);
        cleared.setTextViewText(R.id.tv_DTinfo2, "");
        manager.updateAppWidget(42, cleared);
        widgets.bindAppWidgetId(43, new ComponentName(app, PrimaryWidget.class));
        DeviceSession.waitFor(() -> {
            // Each check moves the main looper's clock on a minute, so the worker's period can
            // elapse while waiting.
            shadowMainLooper().idleFor(Duration.ofMinutes(1));
            return widgets.getViewFor(43) != null && shows(widgets.getViewFor(42), "%");
        });
        assertUsage(widgets.getViewFor(42));
        assertTrue(widgets.getViewFor(43).findViewById(R.id.im_logo).hasOnClickListeners());
    }

    private static boolean shows(View widget, String text) {
        // Null-safe, because a widget id has no view until its first update arrives.
        TextView t = widget == null ? null : widget.findViewById(R.id.tv_DTinfo2);
        return t != null && t.getText().toString().contains(text);
    }

    /** 0912345678 in the stand-in's data: 7340032 of 15728640 + 1048576 left, i.e. 43.750 %. */
    private static void assertUsage(View shown) {
        assertEquals("我的手機", ((TextView) shown.findViewById(R.id.tv_deviceno)).getText().toString());
        assertEquals("43.750 %", ((TextView) shown.findViewById(R.id.tv_DTinfo2)).getText().toString());
        assertEquals("7 GB", ((TextView) shown.findViewById(R.id.tv_DTinfo1)).getText().toString());
    }

    @Test
    public void aCachedNetworkErrorShowsItsMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        widgets.bindAppWidgetId(45, new ComponentName(app, Widget_MobileDT.class));
        Widget_MobileDT widget = new Widget_MobileDT();
        // The provider is constructed directly, so its context field is set by hand before its
        // methods are called.
        widget.context = app;
        // A network error is recorded for the mobile account, then the cached bill read back is
        // handled for id 45 as if it had just arrived; the widget is expected to show the error
        // text.
        widget.reportNetworkError(DeviceSession.MOBILE, null);

        widget.handleBillResponse(DeviceSession.MOBILE, 45, widget.queryCachedBill(DeviceSession.MOBILE, 1), true);
        DeviceSession.waitFor(() -> widgets.getViewFor(45) != null);
        assertEquals("網路連線錯誤", ((TextView) widgets.getViewFor(45).findViewById(R.id.tv_DTinfo1)).getText().toString());
    }

    @Test
    public void withoutALoginTheConfigScreenRefusesTheWidget() {
        DeviceSession.newProcess(); // no saved account
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 44);
        Widget_MobileDT_Config config = Robolectric.buildActivity(Widget_MobileDT_Config.class, configure).setup().get();
        // With no saved account the screen finishes at once, cancelled, with a toast asking the
        // user to open the app and log in first.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(config).getResultCode());
        assertEquals("尚未登入，請先開啟APP並登入，再使用本功能。", ShadowToast.getTextOfLatestToast());
    }
}
