/*
 * Receives browser events from the activity's WebView. Console lines are forwarded as possible app
 * commands. Progress updates re-show the loading dialog, refresh the title bar and start two
 * follow-up tasks. File-chooser requests open an image picker that may also offer camera capture.
 * The progress field is shared with DismissLoadingTask, which reads it from another thread after a
 * delay. Chooser results come back through the activity's onActivityResult under request code
 * 1000, which completes the callback stored here.
 */
package com.galvonex.custservice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class WebViewActivity$ChromeClient extends WebChromeClient {
        public final WebViewActivity activity;
        /**
         * Latest value from onProgressChanged, 0 to 100; DismissLoadingTask reads it from a
         * background thread.
         */
        public int progress = 0;
        public WebViewActivity$ChromeClient(WebViewActivity activity) {
            super();
            this.activity = activity;
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Every console line is passed on; handleJsCommand returns early unless the line
            // starts with its command prefix.
            WebViewActivity.handleConsoleCommand(activity, cm.message());
            return super.onConsoleMessage(cm);
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // An alert whose text contains QUIT is cancelled and reported as handled, so no alert
            // dialog is shown for it.
            if(message.contains("QUIT")){
                result.cancel();
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progress = newProgress;
            // Showing a dialog on a finishing or destroyed activity fails, so the show is skipped
            // then. It is also skipped once the dialog's cancel listener has set the suppression
            // flag.
            if(!activity.isFinishing() && !activity.isDestroyed()) {
                // show() runs on every progress callback while a dialog object exists. A dismissed
                // dialog therefore reappears until DismissLoadingTask or onPageFinished hides it
                // again.
                if (!WebViewActivity.isDialogSuppressed(activity) && WebViewActivity.getLoadingDialog(activity) != null)
                    WebViewActivity.getLoadingDialog(activity).show();
            }
            // Below 30 percent the title bar keeps its earlier text; from 30 on, it is rewritten
            // on each callback.
            if(newProgress>=30) {
                activity.updateTitle(view.getTitle(), view.getUrl());
            }
            // Both 99 and 100 start a thread, so one load can spawn several dismiss tasks. Each
            // task checks progress == 100 by itself.
            if(newProgress>=99) {
                Thread thread = new Thread(new WebViewActivity$ChromeClient$DismissLoadingTask(this));
                thread.start();
            }

            // The URL sync waits one second on the main looper, so the title and URL it logs are
            // read well after the load reports complete.
            if(newProgress == 100 ) {
                try {
                    //程式化一個事件，讓update URL動作延遲
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new WebViewActivity$ChromeClient$UrlSyncTask(this, view), 1000);
                }catch (Exception ex){}
            }
        }
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // 尚未要求過相機權限且未授權時先要求權限
            if (!WebViewActivity.isCameraRequested(activity) && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Permission is requested at most once per activity instance. The request
                // completes asynchronously, so this chooser may still open without the camera
                // option.
                WebViewActivity.requestCameraPermission(activity);
            }

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f = null;
            try {
                // Creating the file also stores its path in cameraImagePath. onActivityResult
                // reads that path when the result has no data string.
                f = WebViewActivity.createImageFile(activity);
            } catch (IOException e) {
            }
            // If file creation failed, the capture intent carries no output URI.
            if (f != null) takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.galvonex.custservice.fileprovider", f));
            // A callback left over from an earlier chooser is completed with null first, because
            // the WebView expects every callback to receive exactly one value.
            if(WebViewActivity.getFilePathCallback(activity) != null) {
                WebViewActivity.getFilePathCallback(activity).onReceiveValue(null);
            }
            WebViewActivity.setFilePathCallback(activity, filePathCallback);

            //設定多媒體選擇
            Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);
            pickFile.addCategory(Intent.CATEGORY_OPENABLE);
            pickFile.setType("image/*"); //選擇圖片
            Intent intro = Intent.createChooser(pickFile, "多媒體選擇");
            intro.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intro.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The camera intent is added to the chooser only if CAMERA is granted at this moment.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                intro.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
            }
            // Request code 1000 is the code onActivityResult matches for this chooser's result.
            activity.startActivityForResult(intro, 1000);

            // Returning true tells the WebView that this client owns the callback and will
            // complete it.
            return true;
        }
    }
