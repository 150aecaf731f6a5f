package com.galvonex.custservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The program's start (README): boots the app under Robolectric through its manifest and Application class,
 * starts the activity named by -Dactivity (MainActivity by default) with the string extras of -Dextras
 * ("key=value;key=value"), prints the visible text of its screen and writes a PNG of it to -Dpng.
 * The stand-in backend runs on loopback meanwhile; the screen is taken once the app's requests to it have answered.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Backend.ensureStarted();
        try {
            run();
        } finally {
            Backend.stop();
        }
    }

    private void run() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        if (name.isEmpty()) name = "MainActivity";
        if (!name.contains(".")) name = "com.galvonex.custservice." + name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);

        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }

        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The stand-in answers in real time; a screen's endless animation (the login screen's tooltip) keeps the
        // looper busy, so it runs one task at a time, a bounded number, instead of idling until it is empty.
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        settle(looper, 0);
        settle(looper, 2000);
        settle(looper, 0);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle() + " ==");
        printText(root);

        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        String png = System.getProperty("png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png + " ==");
    }

    /** Runs the main looper's tasks due within ahead ms of looper time, then those the app's requests post, until
     *  nothing comes for 1.5 s of real time (at most 20 s). */
    private static void settle(ShadowLooper looper, long ahead) throws InterruptedException {
        long end = android.os.SystemClock.uptimeMillis() + ahead;
        for (int i = 0, still = 0; still < 30 && i < 400; i++) {
            int n = 0;
            for (; n < 5000 && looper.getNextScheduledTaskTime().toMillis() != 0
                    && looper.getNextScheduledTaskTime().toMillis() <= Math.max(end, android.os.SystemClock.uptimeMillis()); n++) {
                looper.runOneTask();
            }
            still = n == 0 || n == 5000 ? still + 1 : 0;
            Thread.sleep(50);
        }
    }

    private static void printText(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}
