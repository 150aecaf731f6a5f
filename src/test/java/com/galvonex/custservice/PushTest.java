/*
 * Feeds MyFirebaseMessagingService a token and data messages directly. It follows each message
 * into the PushInfo table and the shown notification, and follows the first one into the backend's
 * recorded uploads and the activity its tap opens. The first test logs in and saves a default
 * device number that matches the message's deviceno. The second sends an all-devices message
 * without logging in. Both messages are valid from one day before now to one day after.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import app.storage.ServiceDbHelper;

@RunWith(AppRunner.class)
public class PushTest {

    @Test
    public void pushIsKeptShownReportedAndOpensTheMessagePage() throws Exception {
        Backend.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        // Logs in and saves DeviceSession.MOBILE as DefaultDeviceNO, the same number the message
        // carries in deviceno.
        DeviceSession.logIn(app);
        ContentValues config = new ContentValues();
        config.put("ckey", "DefaultDeviceNO");
        config.put("cvalue", DeviceSession.MOBILE);
        new ServiceDbHelper(app).getWritableDatabase().replace("config", null, config);

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // onNewToken keeps the token on LoginManager, and the report checked below carries it.
        service.onNewToken("fcm-token-7");
        assertEquals("fcm-token-7", LoginManager.getInstance().regId);

        // The pattern used to write the message's starttime and endtime.
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long now = System.currentTimeMillis();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msgkey", "K-2026-77").addData("actId", "ACT9").addData("deviceno", DeviceSession.MOBILE)
                .addData("pushtypecode", "bm").addData("title", "帳單通知").addData("pushcontent", "<b>本期帳單</b>已出帳")
                .addData("starttime", f.format(new Date(now - 86400000L)))
                .addData("endtime", f.format(new Date(now + 86400000L))).addData("isall", "N").build());

        Cursor c = new ServiceDbHelper(app).getReadableDatabase()
                .rawQuery("select actid, type, isread from PushInfo where MSGkey=?", new String[] {"K-2026-77"});
        assertTrue(c.moveToFirst());
        // A new message is stored unread, together with its actId and pushtypecode.
        assertEquals("ACT9 bm false", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        c.close();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager shadowNm = Shadows.shadowOf(nm);
        // The notification is expected under id 1.
        Notification n = shadowNm.getNotification(1);
        // pushtypecode bm names the notification channel, and that channel allows badges.
        assertEquals("bm", n.getChannelId());
        assertTrue(nm.getNotificationChannel("bm").canShowBadge());
        // The HTML tags in pushcontent are stripped from the shown text.
        assertEquals("本期帳單已出帳", n.extras.getString(Notification.EXTRA_TEXT));

        // The report is sent in the background, so the test waits until the backend has recorded
        // the token, msgkey and actId.
        DeviceSession.waitFor(() -> Backend.uploads().contains("fetched:fcm-token-7,K-2026-77,ACT9"));

        // The notification's content intent becomes MainActivity's starting intent, as a tap would
        // make it.
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity shadow = Shadows.shadowOf(main);
        Intent started;
        // Skips every other activity the start launches until it reaches EmbeddedServiceActivity.
        // The loop body is empty because the condition both fetches and tests each Intent.
        while ((started = shadow.getNextStartedActivity()) != null
                && !EmbeddedServiceActivity.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull(started);
        assertEquals("AppMessage", started.getStringExtra("ServiceName"));
    }

    @Test
    public void aTitleWithDoubleQuotesIsKeptAndShown() throws Exception {
        Backend.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // isall Y and no deviceno: a message for all devices, received without a login.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msgkey", "K-2026-78").addData("actId", "ACT10").addData("pushtypecode", "sa")
                .addData("title", "公告 \"停機\" 通知").addData("pushcontent", "本週六凌晨系統維護")
                .addData("starttime", f.format(new Date(now - 86400000L)))
                .addData("endtime", f.format(new Date(now + 86400000L))).addData("isall", "Y").build());

        Cursor c = new ServiceDbHelper(app).getReadableDatabase()
                .rawQuery("select title from PushInfo where MSGkey=?", new String[] {"K-2026-78"});
        assertTrue(c.moveToFirst());
        // The double quotes come through the database insert unchanged, and through the
        // notification title below.
        assertEquals("公告 \"停機\" 通知", c.getString(0));
        c.close();
        Notification n = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("公告 \"停機\" 通知", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
