/*
 * Fullscreen host for a custom view that another component leaves in the utilitys singleton.
 * onStart calls enterFullscreen, which attaches that view in sensor landscape and hides the system
 * bars, or finishes at once if no view is waiting. onStop and back press call exitFullscreen,
 * which detaches the view, fires the stored callback, restores the bars and finishes. The activity
 * therefore never survives past its first stop.
 */
package com.galvonex.custservice;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.galvonex.custservice.utils.utilitys;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the custom view held by the utilitys singleton, fullscreen and in landscape. instance
 * keeps the latest created activity until that activity is destroyed.
 */
public class FullVideoActivity extends AppCompatActivity{
    public View customView;
    public FrameLayout container;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public static FullVideoActivity instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the content draw behind the system bars, so the container can cover the whole
        // screen once the bars are hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_full_video);

        container = findViewById(R.id.fullscreen_custom_content);
        instance = this;
    }

    public final void hideSystemUi(){
        // The insets controller can be null; the method then does nothing and the bars stay as
        // they are.
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), container);
        if (windowInsetsController == null) {
            return;
        }
        // Hide both the status bar and the navigation bar
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        // Configure the behavior of the hidden system bars
        windowInsetsController.setSystemBarsBehavior(2);
    }

    public final void showSystemUi(){
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), container);
        if (windowInsetsController == null) {
            return;
        }
        // Show both the status bar and the navigation bar
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
    }

    public final void enterFullscreen(){
        // Both fields are read fresh from the singleton on each start. The callback may be null
        // even when a view is present.
        customView = utilitys.getInstance().customView;
        customViewCallback = utilitys.getInstance().customViewCallback;

        if (customView == null) {
            finish();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // customView must not already have a parent here, or addView throws IllegalStateException.
        container.addView(customView, params);
        container.setVisibility(View.VISIBLE);
        hideSystemUi();
    }

    /**
     * Can run twice, for example on back press and then again in onStop. The first run nulls both
     * fields, so the second run skips removing the view and calling the callback, and only shows
     * the bars and finishes again.
     */
    private void exitFullscreen(){
        // Remove the custom view
        if (customView != null && container != null) {
            container.removeView(customView);
        }
        customView = null;
        // Tell the page that the custom view is hidden
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        customViewCallback = null;
        showSystemUi();
        finish();
    }

    @Override
    public void onBackPressed() {
        // exitFullscreen has already called finish, so super.onBackPressed acts on an activity
        // that is already finishing.
        exitFullscreen();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        enterFullscreen();
    }

    @Override
    public void onStop() {
        super.onStop();
        exitFullscreen();
    }

    @Override
    public void onDestroy() {
        // Clears the static only when it still points to this activity, so a newer instance set in
        // its own onCreate stays registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
