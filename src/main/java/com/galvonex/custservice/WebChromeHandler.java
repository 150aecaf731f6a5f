/*
 * Turns WebView browser-chrome callbacks into actions on the owning WebViewHamiVideoActivity.
 * Console messages go to the activity's command handler, and full-screen show and hide calls drive
 * its enterFullscreen and exitFullscreen. Progress ticks show and later dismiss the activity's
 * loading dialog, refresh its title bar and log one screen view per distinct path. Some alerts are
 * swallowed and protected-media permission is granted. File chooser requests become a picker
 * intent whose result returns through the activity's onActivityResult under request code 1000,
 * with state shared through the activity's static accessors.
 */
package com.galvonex.custservice;

import androidx.core.content.ContextCompat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.galvonex.custservice.utils.utilitys;

import java.io.File;
import java.io.IOException;

import es.dmoral.toasty.Toasty;

/**
 * WebChromeClient subclass handles UI-related calls
 * Note: think chrome as in decoration, not the Chrome browser
 */
public class WebChromeHandler extends WebChromeClient {

    /**
     * Owning activity; the callbacks read and change its state through that class's static
     * accessors rather than touching its private helpers directly.
     */
    public final WebViewHamiVideoActivity activity;
    /**
     * Latest value seen by onProgressChanged; the delayed dismiss thread rereads it after
     * sleeping, so it sees a tick that arrived during the wait.
     */
    public int progress = 0;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        var msg = consoleMessage.message();
        // Every console line is forwarded; handleCallAppCmd acts only on lines starting with its
        // command prefix, so ordinary page logging has no effect there.
        WebViewHamiVideoActivity.forwardCallAppCmd(this.activity, msg);

        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // The activity restores portrait orientation, slides the toolbar back and removes its
        // full-screen overlay after a delay.
        this.activity.exitFullscreen();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback cb) {
        super.onShowCustomView(view, cb);

        // The callback is passed on so the activity can report the view hidden later, or at once
        // if a full-screen view is already showing.
        this.activity.enterFullscreen(view, cb);
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        // An alert containing this fixed text is replaced by the activity's leave-app dialog;
        // cancelling the result and returning true marks the alert as handled, so no native alert
        // box appears.
        if (message.contains("請先登入")) {
            utilitys.getInstance().showLeaveAppDialog("您即將離開星雲通訊APP", "您即將前往 Hami Video App 觀看影片", this.activity);
            result.cancel();
            return true;
        }
        // Alerts containing QUIT are dismissed here without closing anything; quitting is done by
        // the QUIT console command instead.
        if (message.contains("QUIT")) {
            result.cancel();
            return true;
        }
        return super.onJsAlert(webView, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        var requestedResources = request.getResources();
        for (int r = 0; r < requestedResources.length; r++) {
            // The grant covers only the protected-media entry, so any other resource in the same
            // request is not granted; a request without that entry falls back to the default
            // WebChromeClient handling.
            if ("android.webkit.resource.PROTECTED_MEDIA_ID".equals(requestedResources[r])) {
                request.grant(new String[]{requestedResources[r]});
                return;
            }
        }
        super.onPermissionRequest(request);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Stored first so the background check below compares against the newest tick.
        this.progress = newProgress;
        // The dialog is re-shown on each tick while the activity is alive, the user has not
        // cancelled loading, the dialog exists and no ad page is loading.
        if (!this.activity.isFinishing()
                && !this.activity.isDestroyed()
                && !WebViewHamiVideoActivity.isLoadingCancelled(this.activity)
                && (WebViewHamiVideoActivity.getLoadingDialog(this.activity) != null)
                && !WebViewHamiVideoActivity.isAdPlaying(this.activity)) {
            WebViewHamiVideoActivity.getLoadingDialog(this.activity).show();
        }

        // Every tick at or above 30 refreshes the title bar, e.g. ticks 30, 55 and 100 each update
        // it, while 10 does not.
        if (newProgress >= 30) {
            this.activity.updateTitleBar(view.getTitle(), view.getUrl());
        }
        if (newProgress >= 99) {
            // From 99 up, a worker thread waits 150 ms and dismisses the dialog only if progress
            // is exactly 100 by then; a last tick of 99 leaves the dialog showing until a later
            // tick or onPageFinished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                    }
                    if ((WebChromeHandler.this.progress == 100)
                            && (WebViewHamiVideoActivity.getLoadingDialog(WebChromeHandler.this.activity) != null)
                            && WebViewHamiVideoActivity.getLoadingDialog(WebChromeHandler.this.activity).isShowing()) {
                        WebViewHamiVideoActivity.getLoadingDialog(WebChromeHandler.this.activity).dismiss();
                    }
                }
            }).start();
        }

        if (newProgress == 100) {
            try {
                // Runs one second after completion on the main looper, reading the title and URL
                // at that moment.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        var currentUrl = view.getUrl()
                                .replace("https://" + Uri.parse(view.getUrl()).getHost(), "");
                        // Logging happens only when this path differs from the last one logged, so
                        // repeated 100 ticks on the same page log once.
                        if (!WebViewHamiVideoActivity.getLastUrl(WebChromeHandler.this.activity).equals(currentUrl)) {
                            var pageTitle = view.getTitle();
                            utilitys.getInstance().logScreenView(WebChromeHandler.this.activity, pageTitle, currentUrl);
                            WebViewHamiVideoActivity.setLastUrl(WebChromeHandler.this.activity, currentUrl);
                        }
                    }
                }, 1000);

                // On a play page ending in .do the ad toast appears only while backNavEnabled is
                // true, then the flag is cleared, so the toast shows once until the activity's
                // toolbar back button sets it true again.
                if ((view.getUrl().contains("video.example/video/play/") && view.getUrl().contains(".do"))
                        || (view.getUrl().contains("video.example/play/") && view.getUrl().contains(".do"))) {
                    if (WebViewHamiVideoActivity.isBackNavEnabled(WebChromeHandler.this.activity)) {
                        Toasty.custom(this.activity, "廣告後將播放精彩影片",
                                this.activity.getResources().getDrawable(R.drawable.toast_icon1),
                                this.activity.getResources().getColor(2131034985),
                                this.activity.getResources().getColor(R.color.cht_bule_b50),
                                100, true, true)
                                .show();
                    }
                    WebViewHamiVideoActivity.setBackNavEnabled(this.activity, false);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
        // cameraRequested is set by requestCameraPermission, so the permission prompt is raised at
        // most once per activity; the check is asynchronous, so this chooser is built with the
        // permission state as it stands now.
        if (!WebViewHamiVideoActivity.isCameraRequested(this.activity)
                && (ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA")
                != PackageManager.PERMISSION_GRANTED)) {
            WebViewHamiVideoActivity.requestCameraPermissionStatic(this.activity);
        }
        var takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        File photoFile = null;
        try {
            // createImageFile also stores the file's absolute path in the activity, which
            // onActivityResult reads when the camera returns without data.
            photoFile = WebViewHamiVideoActivity.createImageFileStatic(this.activity);
        } catch (IOException e) {
        }
        // If the file could not be created the capture intent gets no output extra.
        if (photoFile != null) takePictureIntent.putExtra("output", FileProvider.getUriForFile(this.activity, "com.galvonex.custservice.fileprovider", photoFile));

        // An earlier chooser still waiting for a result is completed with null first, so its
        // callback is not left unanswered before being replaced.
        if (WebViewHamiVideoActivity.getFilePathCallback(this.activity) != null) {
            WebViewHamiVideoActivity.getFilePathCallback(this.activity).onReceiveValue(null);
        }
        WebViewHamiVideoActivity.setFilePathCallback(this.activity, filePathCallback);
        var pickIntent = new Intent("android.intent.action.GET_CONTENT");
        pickIntent.addCategory("android.intent.category.OPENABLE");
        pickIntent.setType("image/*");
        var chooser = Intent.createChooser(pickIntent, "多媒體選擇");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The camera capture entry is offered only if permission is granted at this moment.
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA")
                == PackageManager.PERMISSION_GRANTED) {
            chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Parcelable[]{takePictureIntent});
        }
        // Request code 1000 matches the branch in the activity's onActivityResult that completes
        // the stored callback.
        this.activity.startActivityForResult(chooser, 1000);

        // Returning true tells WebView the chooser is handled and the callback will be invoked
        // later.
        return true;
    }

    public WebChromeHandler(WebViewHamiVideoActivity activity) {
        this.activity = activity;
    }

}
