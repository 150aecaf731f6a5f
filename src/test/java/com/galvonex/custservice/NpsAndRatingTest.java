/*
 * Exercises EmbeddedServiceActivity's survey flow through web console commands. askSurvey sends
 * SHOWNPSV2 with a Bill survey payload and picks up the CHTNPSViewer the activity adds on top of
 * its content. answer then feeds the survey web view's chrome client console lines prefixed
 * _CallAppCmd_, standing in for the survey page talking back. Each answer is stored from Realm's
 * own thread, so the tests sleep and idle before checking, and a fresh loginId per test keeps
 * answers stored by other tests from counting.
 */
package com.galvonex.custservice;

import static com.galvonex.custservice.WebScreens.console;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.view.View;
import android.widget.FrameLayout;

import com.galvonex.custservice.DataModels.CHTNPS;
import com.galvonex.custservice.chtui.CHTNPSViewer;
import com.galvonex.custservice.utils.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import io.realm.Realm;

/** The NPS survey a service page asks for (SHOWNPSV2), its answer kept in Realm, and the store-rating request. */
@RunWith(AppRunner.class)
public class NpsAndRatingTest {

    /**
     * The survey request payload: page name, device number and source, nested under npsData.
     */
    private static final String NPS = "{\"npsData\":{\"name\":\"Bill\",\"deviceno\":\"0912345678\",\"source\":\"app\"}}";

    private static CHTNPSViewer askSurvey(EmbeddedServiceActivity a) {
        console(a.webView, "SHOWNPSV2", NPS);
        // The viewer is expected as the last child of the frame that holds rootLayout. When the
        // activity does not ask, some other view is last and null is returned.
        FrameLayout content = (FrameLayout) a.findViewById(R.id.rootLayout).getParent();
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof CHTNPSViewer ? (CHTNPSViewer) last : null;
    }

    private static void answer(CHTNPSViewer nps, String json) {
        WebView survey = nps.webView;
        // Calls the chrome client directly with a console message, with no JavaScript involved, so
        // the app reads it as a command from the survey page.
        shadowOf(survey).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("_CallAppCmd_ " + json, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    private static void rateWhenAsked(EmbeddedServiceActivity a) throws InterruptedException {
        CHTNPSViewer nps = askSurvey(a);
        // The survey must be showing, so each answer is a real one.
        assertTrue(nps.dialog.isShowing());
        // A score of 3 closes the survey. The first test shows the rating prompt only for scores
        // above 4.
        answer(nps, "{\"cmd\":\"QUIT\",\"value\":\"3\"}");
        Thread.sleep(300); // the answer is stored from Realm's own thread
        WebScreens.idle();
    }

    @Test
    public void surveyIsShownOnceAndItsScoreKept() throws Exception {
        Backend.ensureStarted();
        WebScreens.start(MainActivity.class); // the app's start measures the screen that the survey is sized from
        // A unique id per run, so no survey answer that another test stored in the same Realm
        // makes this survey skip.
        LoginManager.getInstance().loginId = "nps-" + System.nanoTime();
        EmbeddedServiceActivity a = WebScreens.start(EmbeddedServiceActivity.class, "ServiceName", "Bill", "ServiceTitle", "帳單");
        CHTNPSViewer nps = askSurvey(a);
        assertNotNull(nps);
        assertTrue(nps.dialog.isShowing());
        // The expected width is 96% of the screen, within one pixel. On a screen 1080 px wide that
        // is 1036.8, so a width of 1036 or 1037 passes.
        assertEquals(a.getResources().getDisplayMetrics().widthPixels * 0.96, nps.webView.getLayoutParams().width, 1);
        assertEquals("https://my.acme.example/NPS", shadowOf(nps.webView).getLastLoadedUrl());

        // LOADINGSTATUS true makes the survey web view visible.
        answer(nps, "{\"cmd\":\"LOADINGSTATUS\",\"value\":\"true\"}");
        WebScreens.idle();
        assertEquals(android.view.View.VISIBLE, nps.webView.getVisibility());
        // Score 9 closes the dialog and, being above 4, leads to the rating prompt checked below.
        answer(nps, "{\"cmd\":\"QUIT\",\"value\":\"9\"}");
        Thread.sleep(300); // the answer is stored from Realm's own thread
        WebScreens.idle();
        assertFalse(nps.dialog.isShowing());
        // a satisfied member (score above 4) is asked to rate the app
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("到Google Play評分"));

        // Clears the dialog record, so the null check below proves that asking again after an
        // answer shows no new dialog.
        ShadowDialog.reset();
        askSurvey(a);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A rating given more than a month ago asks again, and the new answer counts from today. */
    @Test
    public void aRatingOlderThanAMonthAsksAgain() throws Exception {
        Backend.ensureStarted();
        WebScreens.start(MainActivity.class);
        String uid = "nps-" + System.nanoTime();
        LoginManager.getInstance().loginId = uid;
        EmbeddedServiceActivity a = WebScreens.start(EmbeddedServiceActivity.class, "ServiceName", "Bill", "ServiceTitle", "帳單");
        rateWhenAsked(a);
        Calendar sixWeeksAgo = Calendar.getInstance();
        sixWeeksAgo.add(Calendar.DAY_OF_MONTH, -42);
        // Backdates the stored answer for this loginId by 42 days, more than a month.
        Realm.getDefaultInstance().where(CHTNPS.class).equalTo("npsID", uid).findFirst().setRatingDate(sixWeeksAgo.getTime());
        // Because the stored answer is now over a month old, the survey shows again, which
        // rateWhenAsked asserts. The new answer is stored with today's date.
        rateWhenAsked(a);

        ShadowDialog.reset();
        // A request made right after the new answer finds today's date and shows nothing.
        askSurvey(a);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storeRatingFallsBackToThePlayStorePrompt() {
        EmbeddedServiceActivity a = WebScreens.start(EmbeddedServiceActivity.class, "ServiceName", "Bill", "ServiceTitle", "帳單");
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galvonex.custservice"));
        // Registers a Play Store activity for the market intent, so the package manager resolves
        // it when the app checks.
        ResolveInfo playStore = new ResolveInfo();
        playStore.activityInfo = new ActivityInfo();
        playStore.activityInfo.packageName = "com.android.vending";
        playStore.activityInfo.name = "Store";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, playStore);
        // SHOWSTORERATING needs no payload.
        console(a.webView, "SHOWSTORERATING", null);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rate);
        assertTrue(shadowOf(rate).getTitle().toString().startsWith("到Google Play評分"));
        // The positive button starts an ACTION_VIEW with the market URI of the app's own package.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebScreens.idle();
        assertEquals("market://details?id=com.galvonex.custservice", WebScreens.nextStarted().getDataString());
    }
}
