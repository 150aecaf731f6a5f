/*
 * Checks that moving the app to the background starts the cell-site detection service again only
 * while the shared detector reports detection on. The backend is started, a session logged in,
 * phone and location permissions granted and a network operator set first, so that service can run
 * at all. Each of the two rounds works the same way. It opens MainActivity, drains the services
 * that start-up began, sets the flag, then stops the activity and reads the next started service.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galvonex.custservice.utils.FakeCellDetector;
import com.galvonex.custservice.utils.FakeCellsiteDetectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * A single test covers both flag values, because the detector is a singleton and each round's
 * state carries into the next.
 */
@RunWith(AppRunner.class)
public class LifecycleCheckerTest {

    @Test
    public void goingToTheBackgroundRestartsTheDetectionServiceOnlyWhenDetectionIsOn() throws Exception {
        Backend.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.logIn(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL);
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("46692");
        // Before any activity runs, the process lifecycle is still CREATED. The rounds below
        // expect to return it to that state.
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        ShadowApplication shadowApp = Shadows.shadowOf(app);

        // Ends with detection on, as a new process has it (the detector is a singleton).
        for (boolean enabled : new boolean[]{false, true}) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // Three seconds of looper time let start-up work, including any service starts, run
            // before the queue is drained.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            while (shadowApp.getNextStartedService() != null) ;
            // The flag is set after the drain, so the only service that can show up next is one
            // started by going to the background.
            FakeCellDetector.getInstance().enabled = enabled;
            main.pause().stop();
            // The process lifecycle reports a stop only after a short delay once the last activity
            // stops. One second of looper time covers that delay.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
            // When the flag is false no service may start, so the expected value is null.
            Intent started = shadowApp.getNextStartedService();
            assertEquals(enabled ? FakeCellsiteDetectService.class.getName() : null,
                    started == null ? null : started.getComponent().getClassName());
            // Destroying the activity leaves the next round's activity as the only one, so its
            // stop again moves the process to the background.
            main.destroy();
        }
    }
}
