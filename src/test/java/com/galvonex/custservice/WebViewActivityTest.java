/*
 * Starts WebViewActivity with the extras MainActivity passes and checks its title bar, which URLs
 * its WebViewClient takes over, the page commands sent through its chrome client's console hook,
 * and the file chooser with camera and crop results. open gives each test a fresh activity with no
 * member session.
 */
package com.galvonex.custservice;

import static com.galvonex.custservice.WebScreens.console;
import static com.galvonex.custservice.WebScreens.nextStarted;
import static com.galvonex.custservice.WebScreens.quoted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The in-app browser as MainActivity opens it (ServiceURL, ServiceTitle, showActionBar, dynamicTitle). */
@RunWith(AppRunner.class)
public class WebViewActivityTest {

    private static final String PAGE = "https://www.telco.example/home/consumer/member/order/querytype1";

    private WebViewActivity open() throws InterruptedException {
        DeviceSession.newProcess(); // no member session: the page is not signed on
        WebViewActivity a = WebScreens.start(WebViewActivity.class,
                "ServiceURL", PAGE, "ServiceTitle", "訂單查詢", "showActionBar", true, "dynamicTitle", true);
        Thread.sleep(300); // the sign-on check answers from its own thread
        WebScreens.idle();
        return a;
    }

    /**
     * Builds a main-frame GET with a user gesture and asks the activity's WebViewClient directly;
     * true means the activity handled the URL and the WebView will not load it.
     */
    static boolean intercepts(WebView view, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void loadsThePageUnderItsTitleBarAndCloses() throws Exception {
        WebViewActivity a = open();
        assertEquals(PAGE, shadowOf(a.webView).getLastLoadedUrl());
        assertEquals("訂單查詢", ((TextView) a.findViewById(R.id.title_bar_text)).getText().toString());
        // With dynamicTitle set, finishing the page is expected to put the page's host in the
        // label.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, PAGE);
        assertEquals("www.telco.example", ((TextView) a.findViewById(R.id.title_bar_label)).getText().toString());
        a.findViewById(R.id.title_bar_close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void interceptsAppLinksDocumentsAndItsOwnScheme() throws Exception {
        WebViewActivity a = open();
        // The app's own scheme is taken over without starting anything, a PDF goes out as
        // ACTION_VIEW, and an ordinary page of the same site is left to the WebView.
        assertTrue(intercepts(a.webView, "csapp://close"));
        assertNull(nextStarted());
        assertTrue(intercepts(a.webView, "https://www.telco.example/terms.pdf"));
        Intent doc = nextStarted();
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        assertEquals("https://www.telco.example/terms.pdf", doc.getDataString());
        assertFalse(intercepts(a.webView, "https://www.telco.example/next"));
        // A member-site link opens MainActivity with the path, Bill here, as redirCMD, drops the
        // query, and closes this screen.
        assertTrue(intercepts(a.webView, "https://my.galvonex.com.tw/Bill?month=11"));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Bill", main.getStringExtra("redirCMD"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageCommandsDialGoAndQuit() throws Exception {
        WebViewActivity a = open();
        // TEL starts a dial intent with a tel: URI; GOTO routes to MainActivity like a site link
        // and finishes the screen.
        console(a.webView, "TEL", quoted("0800080123"));
        assertEquals("tel:0800080123", nextStarted().getDataString());
        console(a.webView, "GOTO", quoted("My"));
        assertEquals("My", nextStarted().getStringExtra("redirCMD"));
        assertTrue(a.isFinishing());
        // a is already finishing after GOTO, so QUIT is tried on a second, fresh screen.
        WebViewActivity b = open();
        console(b.webView, "QUIT", null);
        assertTrue(b.isFinishing());
    }

    @Test
    public void fileUploadTakesAPhotoOrACroppedImage() throws Exception {
        // Granting CAMERA up front lets the chooser carry a camera intent as its first initial
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        WebViewActivity a = open();
        AtomicReference<Object> got = new AtomicReference<>();
        ValueCallback<Uri[]> callback = got::set;
        assertTrue(shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // 1000 is the chooser's request code; the camera writes to a URI under the app's
        // FileProvider authority.
        assertEquals(1000, chooser.requestCode);
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.galvonex.custservice.fileprovider", photo.getAuthority());
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null); // the camera returns no data
        Uri[] taken = (Uri[]) got.get();
        // With no result data, the callback gets the photo URI; only the last path segment is
        // compared.
        assertEquals(photo.getLastPathSegment(), taken[0].getLastPathSegment());

        // The same callback is reused: a crop result carries its output URI in UCrop's extra, and
        // that URI replaces the earlier value.
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, callback, null);
        Uri cropped = Uri.parse("file:///data/cache/cropped.jpg");
        a.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        assertEquals(cropped, ((Uri[]) got.get())[0]);
    }
}
