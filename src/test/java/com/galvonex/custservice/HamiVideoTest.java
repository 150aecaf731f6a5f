/*
 * Opens the video browser activity under Robolectric and drives it the way a page would, by
 * calling its chrome client and web client directly. The tests cover fullscreen video swapping,
 * the back key during fullscreen, the prompts shown before leaving for the video app, and console
 * commands. Every test starts with open, which starts the activity with a fixed URL and title and
 * lets queued work settle. Only after that do the assertions read the shadow WebView, the views
 * and the latest dialog or toast.
 */
package com.galvonex.custservice;

import static com.galvonex.custservice.WebScreens.console;
import static com.galvonex.custservice.WebScreens.nextStarted;
import static com.galvonex.custservice.WebScreens.quoted;
import static com.galvonex.custservice.WebViewActivityTest.intercepts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.galvonex.custservice.utils.utilitys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** The video browser as the Hami tab opens it, with its chrome client WebChromeHandler. */
@RunWith(AppRunner.class)
public class HamiVideoTest {

    /**
     * The start URL is passed as ServiceURL, checked as the first loaded URL, and passed again as
     * the page URL of the JS alert.
     */
    private static final String PAGE = "https://video.example/index.do";

    /**
     * Extras are passed as key/value pairs, so the action bar shows and the title can change with
     * the page. A real 300 ms sleep runs before WebScreens.idle, so anything that reaches the main
     * queue from other threads in that time is also run.
     */
    private WebViewHamiVideoActivity open() throws InterruptedException {
        WebViewHamiVideoActivity a = WebScreens.start(WebViewHamiVideoActivity.class,
                "ServiceURL", PAGE, "ServiceTitle", "Hami Video", "showActionBar", true, "dynamicTitle", true);
        Thread.sleep(300);
        WebScreens.idle();
        return a;
    }

    /**
     * The caller must have just caused a dialog. If none was shown, getLatestDialog gives null and
     * the next line throws instead of failing the assertion.
     */
    private static String leaveDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void videoGoesFullscreenAndBack() throws Exception {
        WebViewHamiVideoActivity a = open();
        // The activity loads exactly the ServiceURL extra and puts the ServiceTitle extra in its
        // own title view.
        assertEquals(PAGE, shadowOf(a.webView).getLastLoadedUrl());
        assertEquals("Hami Video", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        View video = new View(a);
        // Counts how often the activity calls the callback it was handed. Hiding the view must
        // call it exactly once.
        AtomicInteger hidden = new AtomicInteger();
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        WebScreens.idle();
        assertSame(video, a.customView);
        assertEquals(View.GONE, a.findViewById(R.id.webview_container).getVisibility());
        // The video view is moved into the activity's fullscreen container while the page's
        // container is hidden.
        assertSame(a.fullscreenContainer, video.getParent());

        chrome.onHideCustomView();
        WebScreens.idle();
        assertNull(a.customView);
        assertEquals(1, hidden.get());
        // Passes when the video has no parent any more, or when the parent it kept is itself
        // detached. Either way the video is no longer in the window.
        assertNull(video.getParent() == null ? null : ((View) video.getParent()).getParent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.webview_container).getVisibility());
    }

    @Test
    public void backDuringFullscreenOnlyLeavesFullscreen() throws Exception {
        WebViewHamiVideoActivity a = open();
        // The no-op callback is enough here because this test only checks what the back key does.
        shadowOf(a.webView).getWebChromeClient().onShowCustomView(new View(a), () -> { });
        WebScreens.idle();

        // In fullscreen the back key only leaves fullscreen. The activity keeps running and the
        // WebView is not asked to go back.
        a.onBackPressed();
        WebScreens.idle();
        assertNull(a.customView);
        assertFalse(a.isFinishing());
        assertEquals(0, shadowOf(a.webView).getGoBackInvocations());
    }

    @Test
    public void leavingForTheVideoAppAsksFirst() throws Exception {
        WebViewHamiVideoActivity a = open();
        // Adds the vip path to the shared blocked list, so the channel URL below is one the web
        // client intercepts.
        utilitys.getInstance().blockedUrls.add("video.example/vip/");
        assertTrue(intercepts(a.webView, "https://video.example/vip/channel.do"));
        assertEquals("您即將前往 Hami Video App 觀看影片", leaveDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // The subscribe page is intercepted without any list entry and gives the upgrade message
        // instead of the watch message.
        assertTrue(intercepts(a.webView, "https://video.example/subscribe.do"));
        assertEquals("您即將前往 Hami Video App 升級會員", leaveDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // The result's listener does nothing, so the test sees only what the chrome client shows.
        JsResult alert = new JsResult(result -> { });
        // An alert carrying the login message is claimed (true is returned) and answered with the
        // same leave dialog as a blocked video link.
        assertTrue(shadowOf(a.webView).getWebChromeClient().onJsAlert(a.webView, PAGE, "請先登入會員", alert));
        assertEquals("您即將前往 Hami Video App 觀看影片", leaveDialogMessage());

        // The custom scheme is intercepted, and with no app to handle it a toast asks for the
        // install.
        assertTrue(intercepts(a.webView, "hamivideo://play?id=1"));
        assertEquals("請先安裝Hami Video APP", ShadowToast.getTextOfLatestToast());
        // The cmd query parameter of this host is passed on as the redirCMD extra of the started
        // activity, here "Bill".
        assertTrue(intercepts(a.webView, "https://my.telco.example/?cmd=Bill"));
        assertEquals("Bill", nextStarted().getStringExtra("redirCMD"));
    }

    @Test
    public void pageCommandsToastDialAndQuit() throws Exception {
        WebViewHamiVideoActivity a = open();
        // console sends a command with a JSON value, so strings are quoted. QUIT is sent with no
        // value.
        console(a.webView, "Toast", quoted("廣告後將播放精彩影片"));
        assertEquals("廣告後將播放精彩影片", ShadowToast.getTextOfLatestToast());
        console(a.webView, "TEL", quoted("0800080123"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        console(a.webView, "QUIT", null);
        // Here one QUIT finishes the activity at once.
        assertTrue(a.isFinishing());
    }
}
