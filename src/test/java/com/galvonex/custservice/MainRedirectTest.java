/*
 * Drives MainActivity with redirect extras and checks where each one lands. launch builds the
 * activity through setup and then runs two seconds of main-looper tasks, so work the activity
 * posts while starting has run before any assertion. newIntent delivers a second redirect to the
 * running activity in the same way. MainCommandsTest.started pulls the Intent that was started for
 * a given activity class.
 */
package com.galvonex.custservice;

import static com.galvonex.custservice.MainCommandsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.galvonex.custservice.utils.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Redirect codes reaching MainActivity as intent extras: deep links (redirCMD) and push-notification taps. */
@RunWith(AppRunner.class)
public class MainRedirectTest {

    @Before
    public void start() throws Exception {
        // Called before every test, because the app's start-up requests go to this backend.
        Backend.ensureStarted();
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Setup only runs the lifecycle. The tasks the activity posts while starting run here,
        // with the looper clock moved forward two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return controller;
    }

    private static Intent open() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void redirCmdOpensItsTabOrService() {
        // The single quotes belong to the extra's value as delivered. The code inside them selects
        // tab index 5.
        ActivityController<MainActivity> main = launch(open().putExtra("redirCMD", "'99992'"));
        assertEquals(5, main.get().selectedTab);

        // A second redirect reaches the activity that is already running. Code 5002 with tab 2
        // must open the EBill embedded service.
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("redirCMD", "5002").putExtra("tab", "2"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("EBill", started(main.get(), EmbeddedServiceActivity.class).getStringExtra("ServiceName"));
    }

    @Test
    public void pushTapsOpenTheMessagesOrTheChatbot() {
        launch(open());                         // an earlier start this session: the next one needs no re-login
        LoginManager.getInstance().regId = "push-token"; // the token that start fetched from Firebase
        MainActivity main = launch(open().putExtra("isNotify", true)
                .putExtra("msgkey", "M1").putExtra("pushcontent", "帳單已出帳")).get();
        // A tap with isNotify set opens the message page in EmbeddedServiceActivity.
        assertEquals("AppMessage", started(main, EmbeddedServiceActivity.class).getStringExtra("ServiceName"));
        // The isNotify extra is stripped from the activity's own Intent once it has been handled.
        assertFalse(main.getIntent().hasExtra("isNotify"));

        // service=chat opens WebViewChatbotActivity instead of an embedded service page.
        MainActivity chat = launch(open().putExtra("service", "chat")).get();
        assertNotNull(started(chat, WebViewChatbotActivity.class));
    }
}
