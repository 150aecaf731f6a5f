/*
 * Drives WebViewChatbotActivity through its WebView without a real page: the test calls the
 * WebView clients that Robolectric captured by hand, to fake a finished load and console messages
 * that carry app commands. open() chooses between a fresh WebView and a kept shared one. The
 * shared WebView's loadUrl override records every URL into loaded, so later JavaScript calls can
 * be checked in order. page() loads the home URL again before each command, and WebScreens.idle()
 * then runs the work that the command posts.
 */
package com.galvonex.custservice;

import static com.galvonex.custservice.WebScreens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

/** The chat bot as RedirType's voice command starts it (no extras): home page, connect, page commands, speech. */
@RunWith(AppRunner.class)
public class ChatbotTest {

    /**
     * Every URL loaded into the kept WebView, in order; the list is only filled when open is
     * called with fresh set to false.
     */
    private final List<String> loaded = new ArrayList<>();

    private WebViewChatbotActivity open(boolean fresh) {
        return open(fresh, true);
    }

    private WebViewChatbotActivity open(boolean fresh, boolean micAllowed) {
        // Granting the microphone up front skips the permission screen;
        // speechIsRecognisedAndSentAsText passes false so that it sees that screen.
        if (micAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Both utilitys fields are process-wide and survive between tests, so each test sets them
        // again instead of inheriting an earlier test's WebView.
        utilitys.getInstance().reuseWebView = fresh;
        if (!fresh) {
            // the WebView kept from an earlier visit, recording what the app loads into it
            utilitys.getInstance().sharedWebView = new WebView(RuntimeEnvironment.getApplication()) {
                @Override
                public void loadUrl(String url) {
                    loaded.add(url);
                    super.loadUrl(url);
                }
            };
            // The home URL becomes the first entry in loaded, before anything the activity loads.
            utilitys.getInstance().sharedWebView.loadUrl(home());
        }
        return WebScreens.start(WebViewChatbotActivity.class);
    }

    private static String home() {
        // The chat home page is the NotifyServer string resource with frame appended.
        return RuntimeEnvironment.getApplication().getString(R.string.NotifyServer) + "frame";
    }

    /** The page at its home sends console.log("_CallAppCmd_ ..."). */
    private static void page(WebViewChatbotActivity a, String json) {
        // The command is sent while the WebView shows homeUrl, as it would be from a page sitting
        // at its home.
        a.webView.loadUrl(a.homeUrl);
        // Calls the captured WebChromeClient directly with a log line that starts with
        // _CallAppCmd_, the form the activity reads as an app command.
        shadowOf(a.webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("_CallAppCmd_ " + json, "", 1, ConsoleMessage.MessageLevel.LOG));
        WebScreens.idle();
    }

    @Test
    public void loadsItsHomePageAndConnectsWithTheMembersData() {
        // A fixed device id, so the connect call below can be checked for it.
        LoginManager.getInstance().deviceId = "a1b2c3d4e5f60718";
        WebViewChatbotActivity a = open(true);
        assertEquals(home(), shadowOf(a.webView).getLastLoadedUrl());
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertEquals("連線中...", ((TextView) connecting.findViewById(R.id.connecting_txt_dialog_textview)).getText().toString());
        // Faking the end of the home page load is what makes the activity send the connect call
        // and dismiss the connecting dialog.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, home());
        String connect = shadowOf(a.webView).getLastLoadedUrl();
        assertTrue(connect, connect.startsWith("javascript:chatBotLib.connect('{"));
        assertTrue(connect, connect.contains("\"applicationId\":\"android\"") && connect.contains("\"deviceId\":\"a1b2c3d4e5f60718\""));
        assertTrue(!connecting.isShowing());
    }

    @Test
    public void pageCommandsKeepTheSessionDialAndLeave() {
        WebViewChatbotActivity a = open(false);
        // Opening with the kept WebView sends a connect call with session 0.
        assertTrue(loaded.get(loaded.size() - 1).contains("\"session\":0"));
        page(a, "{\"cmd\":\"SESSION\",\"value\":\"1\"}");
        // RECONNECT after SESSION 1 connects again using the stored value, which the last loaded
        // URL shows as session 1.
        page(a, "{\"cmd\":\"RECONNECT\",\"value\":\"true\"}");
        assertTrue(loaded.get(loaded.size() - 1).contains("\"session\":1"));
        page(a, "{\"cmd\":\"SESSION\",\"value\":\"0\"}");
        page(a, "{\"cmd\":\"TEL\",\"value\":\"0800080123\"}");
        assertEquals("tel:0800080123", nextStarted().getDataString());
        // The value is a JSON string whose last key has no value; only the cmd is checked here.
        page(a, "{\"cmd\":\"GOTOWITHPARAMS\",\"value\":\"{\\\"cmd\\\":\\\"Bill\\\",\\\"all\\\"}\"}");
        assertEquals("Bill", nextStarted().getStringExtra("redirCMD"));
        page(a, "{\"cmd\":\"BACK\"}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void speechIsRecognisedAndSentAsText() {
        // The microphone is not granted, so opening the screen first asks for it through Dexter.
        WebViewChatbotActivity a = open(false, false);
        // first use: the microphone permission is asked for, and the user allows it
        Intent ask = nextStarted();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        String[] mic = {android.Manifest.permission.RECORD_AUDIO};
        assertEquals(mic[0], shadowOf(dexter).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mic);
        // Reports the grant to DexterActivity as the system would, which completes Dexter's
        // pending request and lets the activity set micPermission.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, mic,
                new int[]{PackageManager.PERMISSION_GRANTED});
        WebScreens.idle();
        assertTrue(a.micPermission);
        page(a, "{\"cmd\":\"SPEECH\",\"value\":\"START\"}");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                shadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // Drives the recognition listener the activity registered: first ready, then a single list
        // of results.
        shadow.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        ArrayList<String> heard = new ArrayList<>();
        heard.add("我要 查 帳單");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        shadow.triggerOnResults(results);
        // The spaces in the heard text are removed before it is sent, setText is followed by
        // endSpeech, and speechState goes back to 0.
        assertEquals("javascript:chatBotLib.setText('我要查帳單');", loaded.get(loaded.size() - 2));
        assertEquals("javascript:chatBotLib.endSpeech();", loaded.get(loaded.size() - 1));
        assertEquals(0, a.speechState);
    }
}
