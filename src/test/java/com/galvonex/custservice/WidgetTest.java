package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.custservice.widget.Widget_MobileDT;
import com.galvonex.custservice.widget.Widget_MobileDT_Config;
import com.galvonex.custservice.widget.widgetWorker;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import appwidgets.PrimaryWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(AppRunner.class)
public class WidgetTest {

    private TimeZone zone;

    @Before
    public void start() throws Exception {
        Backend.ensureStarted();
        // The provider skips updates before 06:00 local time: run the job in a zone where it is midday.
        zone = TimeZone.getDefault();
        int hour = java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - hour)));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void addingTheWidgetShowsTheDevicesUsage() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.logIn(app);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = Shadows.shadowOf(manager);
        widgets.bindAppWidgetId(42, new ComponentName(app, Widget_MobileDT.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        Widget_MobileDT_Config config = Robolectric.buildActivity(Widget_MobileDT_Config.class, configure).setup().get();
        LinearLayout devices = config.findViewById(R.id.devices);
        assertEquals(1, devices.getChildCount());
        devices.getChildAt(0).performClick();
        assertTrue(config.isFinishing());

        DeviceSession.waitFor(() -> {
            View v = widgets.getViewFor(42);
            TextView t = v == null ? null : v.findViewById(R.id.tv_DTinfo2);
            return t != null && t.getText().toString().contains("%");
        });
        View shown = widgets.getViewFor(42);
        // 0912345678 in the stand-in's data: 7340032 of 15728640 + 1048576 left, i.e. 43.750 %.
        assertEquals("我的手機", ((TextView) shown.findViewById(R.id.tv_deviceno)).getText().toString());
        assertEquals("43.750 %", ((TextView) shown.findViewById(R.id.tv_DTinfo2)).getText().toString());
        assertEquals("7 GB", ((TextView) shown.findViewById(R.id.tv_DTinfo1)).getText().toString());

        // The periodic worker, run as WorkManager runs it, rebinds the placed launcher widget too.
        widgets.bindAppWidgetId(43, new ComponentName(app, PrimaryWidget.class));
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new widgetWorker(app, params).doWork());
        DeviceSession.waitFor(() -> widgets.getViewFor(43) != null);
        assertTrue(widgets.getViewFor(43).findViewById(R.id.im_logo).hasOnClickListeners());
    }

    @Test
    public void withoutALoginTheConfigScreenRefusesTheWidget() {
        DeviceSession.newProcess(); // no saved account
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 44);
        Widget_MobileDT_Config config = Robolectric.buildActivity(Widget_MobileDT_Config.class, configure).setup().get();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(config).getResultCode());
        assertEquals("尚未登入，請先開啟APP並登入，再使用本功能。", ShadowToast.getTextOfLatestToast());
    }
}
