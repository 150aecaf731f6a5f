/*
 * Checks fake 2G cell alerting end to end under Robolectric. It uses a logged-in session from
 * DeviceSession, the local Backend that records uploads, and a shadowed TelephonyManager whose
 * operator and network type the tests set. The first test starts MainActivity on different network
 * types and reads the alert dialogs and the recorded uploads. The other two create
 * FakeCellsiteDetectService and call its registered PhoneStateListener by hand. Each test begins
 * with a new FakeCellDetector, and uploads are awaited with DeviceSession.waitFor because they
 * arrive through the main looper.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.telephony.PhoneStateListener;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galvonex.custservice.utils.FakeCellDetector;
import com.galvonex.custservice.utils.FakeCellsiteDetectService;
import com.galvonex.custservice.utils.utilitys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(AppRunner.class)
public class FakeCellTest {

    /**
     * Title of the alert dialog and of the notification that the tests look for.
     */
    private static final String TITLE = "2G偽基地台偵測提醒";

    /** A new process's detector: a start on a network outside Taiwan (an earlier test's) switches detection off. */
    @Before
    public void newDetector() {
        FakeCellDetector.instance = new FakeCellDetector();
    }

    @Test
    public void a2gCellRaisesTheAlertAndItsLogIsUploadedUnlessSwitchedOff() throws Exception {
        // Login and uploads go to the local backend, so it has to be running before
        // DeviceSession.logIn.
        Backend.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.logIn(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL);
        ShadowTelephonyManager phone = Shadows.shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setNetworkOperator("46692");
        // Operator and type are set before startMain, so MainActivity starts on a GPRS network,
        // which is 2G.
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);

        startMain();
        assertTrue(alerted());
        assertTrue(FakeCellDetector.getInstance().is2G);

        // Back on LTE at the next start: the kept log goes to the stand-in.
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // A second start on LTE sends the log kept from the 2G start; the upload is matched by its
        // speedtest prefix and the member's number between commas.
        startMain();
        DeviceSession.waitFor(() -> Backend.uploads().stream()
                .anyMatch(u -> u.startsWith("speedtest:") && u.contains(",," + DeviceSession.MOBILE + ",")));

        // The settings page switches detection off: reported to the stand-in, and a 2G cell raises nothing.
        Intent page = new Intent(app, EmbeddedServiceActivity.class).putExtra("ServiceName", "DetectFake2GSetting")
                .putExtra("ServiceTitle", "功能設定");
        // onMessage is called directly with the string a page would send, here with no space after
        // the prefix.
        Robolectric.buildActivity(EmbeddedServiceActivity.class, page).setup().get()
                .onMessage(null, "_CallAppCmd_{\"cmd\":\"IsOpenDetectFake2G\",\"value\":\"false\"}");
        // The switch-off is reported as an upload that starts with fakebase and ends with false.
        DeviceSession.waitFor(() -> Backend.uploads().stream().anyMatch(u -> u.startsWith("fakebase:") && u.endsWith(",false")));
        // Clears the dialogs shown so far, so the check below sees only what this last start
        // shows.
        ShadowDialog.reset();
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        startMain();
        // EDGE is also 2G, yet no alert appears because detection is switched off.
        assertFalse(alerted());
    }

    @Test
    public void theDetectionServiceAlertsOnA2gDataConnectionAndUploadsWhenItEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        FakeCellsiteDetectService service = startDetectionService(app, tm);
        // Creating the service puts it in the foreground with its own notification title.
        assertEquals("2G偽基地台偵測中", Shadows.shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        PhoneStateListener listener = Shadows.shadowOf(tm).getListener();
        // The listener registered on the TelephonyManager is the service's own, so the calls below
        // reach the service.
        assertSame(service.dataStateListener, listener);

        // A data connection on EDGE posts the alert as a notification.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> TITLE.equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // Moving to LTE ends the 2G connection and triggers the upload of the log.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        DeviceSession.waitFor(() -> Backend.uploads().stream()
                .anyMatch(u -> u.startsWith("speedtest:") && u.contains(",," + DeviceSession.MOBILE + ",")));
    }

    @Test
    public void theLeftMessageShowsOnceAfterA2gConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        FakeCellsiteDetectService service = startDetectionService(app, tm);
        PhoneStateListener listener = Shadows.shadowOf(tm).getListener();

        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EDGE);
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // The toast is posted, so the looper has to run before the toast can be checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(service.leftMessage));

        ShadowToast.reset();
        // A second LTE report with no 2G connection in between shows no toast, so the message
        // belongs only to leaving a 2G connection.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(service.leftMessage));
    }

    /** A logged-in new process on a Taiwanese network starts the detection service. */
    private static FakeCellsiteDetectService startDetectionService(Application app, TelephonyManager tm) throws Exception {
        Backend.ensureStarted();
        DeviceSession.logIn(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(tm).setNetworkOperator("46692");
        utilitys.getInstance().telephonyManager = null; // as in a new process
        // create() runs only onCreate, which registers the listener and starts the foreground
        // notification, as the tests above check.
        return Robolectric.buildService(FakeCellsiteDetectService.class).create().get();
    }

    /** The alert among the dialogs shown (the start may show its loading dialog after it). */
    private static boolean alerted() {
        // Matches on the title text, so other dialogs shown during the same start do not fail the
        // check.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && TITLE.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle())));
    }

    private static void startMain() {
        // setup() creates, starts and resumes MainActivity, and three seconds of idling let its
        // start-up work and delayed checks run.
        Robolectric.buildActivity(MainActivity.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
