/*
 * Checks MainActivity's answer to each JS command a page can send. send builds the console message
 * as a page's console.log would and hands it to the main tab's chrome client. It then runs a
 * second of looper time, so the command's effect is in place before the assertions. Effects are
 * read from the selected tab, the started activities, the shared singletons, the database,
 * dialogs, toasts, and the shadow WebViews' last loaded URLs. The setup starts the backend, a
 * fresh LoginManager and the activity, then drains the activities started by start-up, so every
 * test sees only what its own commands start.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvonex.custservice.chtui.CHTNPSViewer;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.storage.ServiceDbHelper;

/** MainActivity's JS commands: each console message handed to the main tab's own console handler. */
@RunWith(AppRunner.class)
public class MainCommandsTest {

    /**
     * A new activity for each test, set up in start.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Backend.ensureStarted();
        LoginManager.instance = new LoginManager(); // a new process: no member session yet
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let start-up work finish before the queue of started
        // activities is drained.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** Sends the message as a page's console.log would reach ServiceWebView's chrome client. */
    static void send(MainActivity activity, String cmd, String value) {
        // value is pasted in as raw JSON. Strings must therefore carry their own quotes, and
        // objects are passed bare. For example, TEL with "\"0800000000\"" gives _CallAppCmd_
        // {"cmd":"TEL","value":"0800000000"}.
        String msg = "_CallAppCmd_ {\"cmd\":\"" + cmd + "\",\"value\":" + value + "}";
        shadowOf(activity.mainView).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage(msg, "", 0, ConsoleMessage.MessageLevel.LOG));
        // Posted work, including work delayed by up to a second, has run before the caller
        // asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void send(String cmd, String value) {
        send(activity, cmd, value);
    }

    /** The last activity started with the given class (pages that never load start the retry screen too). */
    static Intent started(MainActivity activity, Class<?> type) {
        // Drains the whole queue and keeps the last match. A later call therefore sees only
        // activities started after this one. If no activity of the type was started, the result is
        // null.
        Intent found = null, i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found = i;
        }
        return found;
    }

    private Intent started(Class<?> type) {
        return started(activity, type);
    }

    @Test
    public void gotoFollowsTheRedirectTable() {
        // Tab codes select a tab: "99992" selects tab 5 and "bill" selects tab 2.
        send("GOTO", "\"99992\"");
        assertEquals(5, activity.selectedTab);
        send("GOTO", "\"bill\"");
        assertEquals(2, activity.selectedTab);

        // Known service codes start the embedded service with a name and title from the table. An
        // unknown code such as 12345 still starts it, named "Cmd_" plus the code.
        send("GOTO", "\"5001\"");
        Intent service = started(EmbeddedServiceActivity.class);
        assertEquals("MobileRateChange", service.getStringExtra("ServiceName"));
        assertEquals("更改行動電話費率", service.getStringExtra("ServiceTitle"));
        send("GOTO", "\"12345\"");
        assertEquals("Cmd_12345", started(EmbeddedServiceActivity.class).getStringExtra("ServiceName"));

        // Some codes map to a web page, opened in the in-app browser with its own title.
        send("GOTO", "\"6003006\"");
        Intent web = started(WebViewActivity.class);
        assertEquals("https://coverage.telco.example/coverage/tw.html", web.getStringExtra("ServiceURL"));
        assertEquals("行動網路涵蓋率查詢", web.getStringExtra("ServiceTitle"));

        // Other codes open the chatbot or the login screen.
        send("GOTO", "\"13000\"");
        assertNotNull(started(WebViewChatbotActivity.class));
        send("GOTO", "\"99998\"");
        assertNotNull(started(MultiLoginActivity.class));
    }

    @Test
    public void gotoWithParamsHandsTheOtherParamsToTheService() {
        // The value is a JSON string that holds a JSON object. Its cmd picks the service as GOTO
        // would.
        send("GOTOWITHPARAMS", "\"{\\\"cmd\\\":\\\"5002\\\",\\\"from\\\":\\\"bill\\\"}\"");
        assertEquals("EBill", started(EmbeddedServiceActivity.class).getStringExtra("ServiceName"));
        // The remaining parameters are kept in the singleton as object members with a leading
        // comma. For the example that is ,"from":"bill".
        assertEquals(",\"from\":\"bill\"", utilitys.getInstance().extraParams);
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToTheMainTab() {
        // A device row is written straight into the database, so the logout below has something to
        // clear.
        SQLiteDatabase db = new ServiceDbHelper(activity).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("devicenumber", "0912345678");
        row.put("devicetype", "行動電話");
        db.insert("Device", null, row);
        // Moving to tab 5 first means the return to tab 1 after the logout can be seen.
        send("GOTO", "\"99992\"");

        // LOGOUT empties the Device table and returns to the first tab without opening the login
        // screen.
        send("LOGOUT", "\"\"");
        assertEquals(1, activity.selectedTab);
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(
                new ServiceDbHelper(activity).getReadableDatabase(), "Device"));
        assertNull(started(MultiLoginActivity.class));

        // LOGOUTANDGOTOLOGIN also opens the login screen, telling it where it came from.
        send("LOGOUTANDGOTOLOGIN", "\"\"");
        assertNotNull(started(MultiLoginActivity.class).getStringExtra("fromActivity"));
    }

    @Test
    public void closeAppFinishes() {
        send("CLOSEAPP", "\"\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitAsksForASecondPress() {
        MainActivity.backPressedTime = 0; // as a new process has it (the field is static)
        // After two QUIT commands the activity is still running and shows the press-again toast.
        // The third QUIT finishes it.
        send("QUIT", "\"\"");
        send("QUIT", "\"\"");
        assertEquals("再按一次返回鍵關閉APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        send("QUIT", "\"\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telOpensTheDialer() {
        // The number opens the dialer through ACTION_DIAL with a tel: URI. It is never called
        // directly.
        send("TEL", "\"0800000000\"");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800000000", dial.getDataString());
    }

    @Test
    public void webLinksOpenInTheBrowserInTheAppOrAsCommands() {
        // WEB hands the URL to an outside app through ACTION_VIEW. Only the start of the URL is
        // checked.
        send("WEB", "\"https://www.example.org/x\"");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://www.example.org/x"));

        // WEBINAPP opens the URL in the app's own browser screen.
        send("WEBINAPP", "\"https://www.example.org/y\"");
        assertTrue(started(WebViewActivity.class).getStringExtra("ServiceURL").startsWith("https://www.example.org/y"));

        LoginManager.getInstance().loginId = "A123456789";      // a member session: trusted hosts go through SSO
        LoginManager.getInstance().otpwToken = "otpw-1";
        send("WEBINAPP", "\"https://www.telco.example/bill\"");
        // The session is reset right after the send. The intent was already recorded, and later
        // sends must see no member session.
        LoginManager.getInstance().resetState();
        // With a session, a URL on a trusted host is opened through the backend's SSO endpoint and
        // not directly.
        assertTrue(started(WebViewActivity.class).getStringExtra("ServiceURL")
                .startsWith(Backend.url("api/CHTMember/appssohostrequest?intention=")));

        // A URL that carries a cmd parameter is handled as a command. The service is picked by
        // cmd, and the other parameters are kept as GOTOWITHPARAMS keeps them.
        send("WEBOPENINAPP", "\"https://my.corp.example/p?cmd=5002&from=bill\"");
        assertEquals("EBill", started(EmbeddedServiceActivity.class).getStringExtra("ServiceName"));
        assertEquals(",\"from\":\"bill\"", utilitys.getInstance().extraParams);
    }

    /** A link tapped on the online-application tab, as its WebView asks the app whether to follow it. */
    @Test
    public void eShopTabLinksAreCommandsOrInAppPages() {
        send("GOTO", "\"99994\"");
        // Tab code "99994" selects tab 3, the tab whose WebView is eShopView.
        assertEquals(3, activity.selectedTab);
        // A link with a cmd parameter runs the command, just as WEBOPENINAPP does.
        tap(activity.eShopView, "https://my.corp.example/apply?cmd=5002&plan=5G");
        assertEquals("EBill", started(EmbeddedServiceActivity.class).getStringExtra("ServiceName"));
        // Any other link opens in the in-app browser with the URL left as it is.
        tap(activity.eShopView, "https://shop.example.org/item/1");
        assertEquals("https://shop.example.org/item/1", started(WebViewActivity.class).getStringExtra("ServiceURL"));
    }

    private static void tap(WebView view, String url) {
        // A main-frame GET with a user gesture. The client must claim the load by returning true,
        // so the tab itself never loads the link.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        }));
    }

    @Test
    public void backgroundPageLoadsCallsTheTabsBackAndCloses() {
        // The background page loads in this layer WebView, not in a new screen.
        WebView layer = activity.findViewById(R.id.layerWebView);
        // Two rounds, to show the layer can be used again after it is closed.
        for (int round = 0; round < 2; round++) {
            // closeType onLoad closes the page once it has loaded and passes callbackParams back
            // to the main page.
            send("WEBINAPPBG", "{\"url\":\"https://www.example.org/bg\",\"closeType\":\"onLoad\",\"callbackParams\":\"{done:1}\"}");
            assertEquals("https://www.example.org/bg", shadowOf(layer).getLastLoadedUrl());
            // Finishing the load calls the main page's script with callbackParams as they were
            // sent.
            shadowOf(layer).getWebViewClient().onPageFinished(layer, "https://www.example.org/bg");
            assertEquals("javascript:window.vm.EmbeddedServiceMoreInfo('APP', {done:1})",
                    shadowOf(activity.mainView).getLastLoadedUrl());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // After the delay the layer is blanked but not destroyed, so the next round can load
            // into it.
            assertEquals("about:blank", shadowOf(layer).getLastLoadedUrl());
            assertFalse(shadowOf(layer).wasDestroyCalled());
        }

        // A page with a timer close of 60 is closed at once by CLOSEWEBINAPPBG. The callback uses
        // that command's own params.
        send("WEBINAPPBG", "{\"url\":\"https://www.example.org/bg2\",\"closeType\":\"timer\",\"closeDelay\":\"60\"}");
        send("CLOSEWEBINAPPBG", "{\"callbackParams\":\"{closed:1}\"}");
        assertEquals("javascript:window.vm.EmbeddedServiceMoreInfo('APP', {closed:1})",
                shadowOf(activity.mainView).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(layer).getLastLoadedUrl());
    }

    @Test
    public void removeSpaViewClearsTheMainPagesStorage() {
        // The main page's local storage is cleared by loading a javascript: URL into it.
        send("REMOVESPAVIEW", "\"\"");
        assertEquals("javascript:localStorage.clear()", shadowOf(activity.mainView).getLastLoadedUrl());
    }

    @Test
    public void needLoginOpensTheLoginScreenForAResult() {
        // The login screen is started for a result with request code 1.
        send("NEEDLOGIN", "\"\"");
        org.robolectric.shadows.ShadowActivity.IntentForResult login =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MultiLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
    }

    @Test
    public void pageStateIsKept() {
        // The value is a JSON string, so the stored announcement list is the unquoted JSON array.
        send("ALREADYSHOWNANNOUNCEMENT", "\"[\\\"A1\\\"]\"");
        assertEquals("[\"A1\"]", utilitys.getInstance().loadAnnouncementJson(activity));

        send("CHANGEDEVICENO", "\"0912000111\"");
        assertEquals("0912000111", LoginManager.getInstance().defaultDeviceNo);

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // The value is the string "false" or "true", and it turns pull-to-refresh off or on.
        send("SWIPEREFRESH", "\"false\"");
        assertFalse(refresh.isEnabled());
        send("SWIPEREFRESH", "\"true\"");
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void customViewStartsAndEndsTheFullScreenVideo() {
        // SHOWCUSTOMVIEW starts the full-screen video screen. The test builds that screen from the
        // started intent and expects HIDECUSTOMVIEW to finish it.
        send("SHOWCUSTOMVIEW", "\"\"");
        Intent video = started(FullVideoActivity.class);
        FullVideoActivity full = Robolectric.buildActivity(FullVideoActivity.class, video).setup().get();
        send("HIDECUSTOMVIEW", "\"\"");
        assertTrue(full.isFinishing());
    }

    @Test
    public void loadingStatusShowsAndHidesTheBubble() {
        // LOADINGSTATUS "true" shows the loading dialog with its title, and "false" hides that
        // same dialog.
        send("LOADINGSTATUS", "\"true\"");
        Dialog bubble = ShadowDialog.getLatestDialog();
        assertTrue(bubble.isShowing());
        assertEquals("讀取中...", ((TextView) bubble.findViewById(R.id.progress_dialog_title)).getText().toString());
        send("LOADINGSTATUS", "\"false\"");
        assertFalse(bubble.isShowing());
    }

    @Test
    public void npsSurveyIsAddedOverTheTabs() {
        send("SHOWNPSV2", "{\"npsData\":{\"name\":\"Main\",\"deviceno\":\"0912000111\",\"source\":\"APP\"}}");
        // The survey view is added to npsContainer's parent as its last child, which places it
        // over the tabs.
        ViewGroup host = (ViewGroup) activity.findViewById(R.id.npsContainer).getParent();
        View last = host.getChildAt(host.getChildCount() - 1);
        assertTrue(last instanceof CHTNPSViewer);
    }

    @Test
    public void noInternetScreens() {
        // NOINTERNETRETRY starts the retry screen with a 10 second countdown.
        send("NOINTERNET", "\"\"");
        assertNotNull(started(NOInternetActivity.class));
        send("NOINTERNETRETRY", "\"\"");
        assertEquals(10, started(NOInternetRetryActivity.class).getIntExtra("countdown_seconds", 0));
    }

    @Test
    public void storeRatingAndHamiVideoAskFirst() {
        send("SHOWSTORERATING", "\"\"");   // the Play review flow is not had here: the app's own rating dialog
        android.app.AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertTrue(shadowOf(rate).getTitle().toString().contains("Google Play"));

        // The leave dialog is shown first. Only its positive button opens the store page, and that
        // start is read from the application's shadow.
        send("OPENHAMIVIDEOAPP", "\"\"");
        Dialog leave = ShadowDialog.getLatestDialog();
        assertTrue(leave.isShowing());
        assertEquals("您即將離開範例公司APP", ((TextView) leave.findViewById(R.id.tv_title)).getText().toString());
        leave.findViewById(R.id.btn_positive).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.galvonex.ottPlayer", store.getDataString());
    }

    /** The analytics commands' values as pages send them reach Firebase Analytics (the catch in onMessage hides faults). */
    @Test
    public void analyticsEventsAreBuiltFromThePagesJson() {
        // These calls go to utilitys directly. The test only checks that the calls return without
        // throwing and that the analytics instance then exists.
        utilitys.getInstance().logEvent(activity, "{\"event\":\"tap\",\"parameters\":{\"button\":\"bill\"}}");
        utilitys.getInstance().logPurchaseEvent(activity, "{\"eventName\":\"purchase\",\"currency\":\"TWD\","
                + "\"value\":\"100\",\"transaction_id\":\"T1\",\"items\":[{\"item_id\":\"1\",\"item_name\":\"n\","
                + "\"item_brand\":\"b\",\"item_category\":\"c\",\"item_category2\":\"c2\",\"item_category3\":\"c3\","
                + "\"item_variant\":\"v\",\"price\":\"100\",\"quantity\":\"1\"}]}");
        assertNotNull(utilitys.getInstance().analytics);
    }

    @Test
    public void malformedCommandsLeaveTheAppRunning() {
        // The object's member without a value still leaves the command applied, so tab 5 is
        // selected.
        send("GOTOWITHPARAMS", "\"{\\\"cmd\\\":\\\"99992\\\",\\\"flag\\\"}\"");
        assertEquals(5, activity.selectedTab);
        // Non-JSON values, commands with nothing to act on, an empty survey object and an unknown
        // command are each sent in turn.
        send("GOTOWITHPARAMS", "\"nothing\"");
        send("WEBINAPPBG", "\"not json\"");
        send("CLOSEWEBINAPPBG", "\"\"");
        send("SHOWNPSV2", "{}");
        send("GA", "\"\"");
        // A message cut off inside its JSON is handed to the chrome client directly, since send
        // would always complete it.
        shadowOf(activity.mainView).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage("_CallAppCmd_ {\"cmd\":", "", 0, ConsoleMessage.MessageLevel.LOG));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        // After the bad commands, a valid one is still handled: "99002" selects tab 1.
        send("GOTO", "\"99002\"");
        assertEquals(1, activity.selectedTab);
    }
}
