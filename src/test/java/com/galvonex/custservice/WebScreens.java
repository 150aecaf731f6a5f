/*
 * Builds web-screen activities under Robolectric and feeds their WebViews page commands, idling
 * the main looper after each step so posted work has run before the test looks.
 */
package com.galvonex.custservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Test helpers for the web screens: start a screen with its extras, hand a page's console line to its WebView. */
final class WebScreens {

    private WebScreens() {
    }

    static <T extends Activity> T start(Class<T> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // extras alternate key and value; an odd count throws on extras[i + 1], and a value that
        // is neither Boolean nor Integer is cast to String, so other types throw.
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The page's console.log("_CallAppCmd_ {...}") as the WebView hands it to its chrome client. */
    static void console(WebView view, String cmd, String value) {
        // value goes in as raw JSON, so strings need quoted(); null leaves out the value member.
        // TEL with quoted("0800") gives {"cmd":"TEL","value":"0800"}.
        String json = "{\"cmd\":\"" + cmd + "\"" + (value == null ? "" : ",\"value\":" + value) + "}";
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("_CallAppCmd_ " + json, "", 1, ConsoleMessage.MessageLevel.LOG));
        idle();
    }

    static String quoted(String s) {
        // Escapes double quotes only; backslashes and control characters pass through unchanged.
        return "\"" + s.replace("\"", "\\\"") + "\"";
    }

    static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    static Intent nextStarted() {
        // Takes the next recorded start off the queue, so each call returns a later intent, or
        // null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
