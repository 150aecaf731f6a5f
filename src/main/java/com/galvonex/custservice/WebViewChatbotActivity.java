/*
 * Hosts a customer-service chatbot page in a WebView and serves as the native side of a two-way
 * bridge with it. The page sends commands as console messages prefixed with _CallAppCmd_.
 * onConsoleMessage passes these to handleCallAppCmd only while the WebView is on the home URL's
 * origin. The app answers by loading javascript: URLs that call chatBotLib functions through
 * callChatbotJs. On connect, buildConnectParams collects source info, login and auth data, device
 * rows from SQLite and a session flag file into one JSON string. The WebView instance is shared
 * through the utilitys singleton so it can be re-parented across starts, and speech, camera and
 * file-picker results are fed back into the page.
 */
package com.galvonex.custservice;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.simple.JSONValue;

import androidx.core.graphics.Insets;

import app.storage.FileUtils;
import app.storage.ServiceDbHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import androidx.appcompat.app.AppCompatActivity;

import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import es.dmoral.toasty.Toasty;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * 專責在 WebView 開啟 CHATBOT 客服
 */
@SuppressLint("ValidFragment")
public class WebViewChatbotActivity extends AppCompatActivity implements RecognitionListener {

    /**
     * Tag used for logging; for this class it reads "CHT-WebViewChatbotActivity".
     */
    public String logTag = "CHT-"+getClass().getSimpleName();
    /**
     * Source fields sent on connect. They keep these defaults until loadSourceInfo copies pending
     * values from the utilitys singleton into them.
     */
    public String fromUrl = "";
    public String fromSystemId = "CSAPP";
    public String serviceId = "helper";

    public WebView webView = null; //用來顯示服務網頁的 WebView
    public ProgressDialog progressDialog = null; //網頁連線動畫顯示

    /**
     * Chatbot entry page, rebuilt in onStart. openWebViewPage, onBackPressed and isHomeOrigin
     * compare against it, so before the first start they see an empty string.
     */
    public String homeUrl = "";

    /**
     * Read from the launching intent in onCreate; it is true when the extra is absent.
     */
    public boolean forceRestart = false;

    /**
     * Guards the one-time connect call in onPageFinished. It is set to true directly when an
     * already loaded shared WebView is adopted.
     */
    public boolean pageLoaded = false;

    /**
     * Padding of the WebView frame, captured once per activity instance before insets are first
     * applied and then added to the inset margins.
     */
    public Rect originalPadding;

    /**
     * Opens EmbeddedServiceActivity for a named service. Only an AppID exactly equal to "Cmd_"
     * gets params appended, so "Cmd_" with params "X" becomes "Cmd_X". Any other AppID is passed
     * unchanged and params are dropped.
     */
    private void startEmbeddedService(String AppID, String ServiceTitle, String params) {
        if(AppID.equals("Cmd_")) {
            AppID = AppID + params;
        }
        Intent popIntent = new Intent(this, EmbeddedServiceActivity.class);
        popIntent.putExtra("ServiceName", AppID);
        popIntent.putExtra("ServiceTitle", ServiceTitle);
        startActivity(popIntent);
    }

    private void openWebViewPage(String serviceURL, String ServiceTitle, boolean showActionBar, boolean dynamicTitle) {

        // A URL equal to the chatbot home, ignoring case, is not opened a second time, so the page
        // cannot spawn a copy of itself in another activity.
        if (homeUrl.equalsIgnoreCase(serviceURL)) return;

        Intent popIntent = new Intent(this, WebViewActivity.class);
        popIntent.putExtra("ServiceTitle", ServiceTitle);
        popIntent.putExtra("ServiceURL", serviceURL);
        popIntent.putExtra("showActionBar", showActionBar);
        popIntent.putExtra("dynamicTitle", dynamicTitle);
        startActivity(popIntent);
    }

    /**
     * Hands a redirect command to MainActivity as the redirCMD extra; handleRedirect uses this for
     * commands that carry a dashboard position.
     */
    public final void openMainActivity(String cmd) {
        Intent popIntent = new Intent(this, MainActivity.class);
        popIntent.putExtra("redirCMD", cmd);
        startActivity(popIntent);
    }

    /**
     * Shows a transparent connecting dialog that the back key cannot cancel. It is dismissed by
     * onPageFinished or onStop, and the field is replaced on each call.
     */
    private void showConnectingDialog() {
        progressDialog = new ProgressDialog(WebViewChatbotActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.connecting_txt_dialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView txtConnecting = (TextView) progressDialog.findViewById(R.id.connecting_txt_dialog_textview);
        txtConnecting.setText("連線中...");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_chatbot);

        this.forceRestart = getIntent().getBooleanExtra("ForceRestart", true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // homeUrl is recomputed on every start from one of two string resources, chosen by
        // qaMode, with "frame" appended.
        homeUrl = (utilitys.getInstance().qaMode ? getResources().getString(2131820596) : getResources().getString(2131820597)) + "frame";

        // setupWebView must run before the branch below, because both paths use webView, which it
        // assigns from the layout or from the shared instance.
        setupWebView();

        // A set reuseWebView flag means the layout's fresh WebView is in use: it loads homeUrl,
        // and connect follows from onPageFinished. The flag is then cleared, so later starts take
        // the else path, adopt the shared instance already showing the page and connect at once.
        if(utilitys.getInstance().reuseWebView) {
            if(progressDialog == null || !progressDialog.isShowing()) {
                showConnectingDialog();
            }
            webView.loadUrl(homeUrl);
            utilitys.getInstance().reuseWebView = false;
        } else {
            callChatbot("connect");
        }

        // Runs on every start; a grant recreates the speech recognizer through
        // initSpeechRecognizer.
        requestRecordAudioPermission();
    }

    @Override
    public void onDestroy() {

        // Releases the recognizer. The WebView is only detached from its parent here, so the
        // shared instance held by utilitys can be added to another container later, which addView
        // refuses for a view that still has a parent.
        if(speechRecognizer != null) {
            speechRecognizer.destroy();
        }

        if(webView != null) {
            if(webView.getParent()!=null) {
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Without a WebView, back presses are ignored entirely.
        if(webView == null) return;

        // Steps back through page history unless the page is exactly homeUrl or has no history; in
        // those cases the default handling finishes the activity.
        if(!homeUrl.equals(webView.getUrl()) && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets businessId from the default device's type, then applies any pending source request.
     * Clearing pendingFromSystemId consumes the pending values once, so later calls skip the copy
     * while this activity keeps the copied values in its fields. A non-empty pendingBusinessId
     * overrides the type-derived businessId because it is written after updateDeviceType.
     */
    public final void loadSourceInfo() {

        updateDeviceType(LoginManager.getInstance().defaultDeviceNo);

        if(!utilitys.getInstance().pendingFromSystemId.equals("")) {
            fromUrl = utilitys.getInstance().pendingFromUrl;
            fromSystemId = utilitys.getInstance().pendingFromSystemId;
            serviceId = utilitys.getInstance().pendingServiceId;
            if(!utilitys.getInstance().pendingBusinessId.equals("")) {
                utilitys.getInstance().businessId = utilitys.getInstance().pendingBusinessId;
            }
            utilitys.getInstance().pendingFromSystemId="";
        }
    }

    /**
     * Builds the JSON passed to chatBotLib.connect. Each call first refreshes source info, the
     * session flag and the device menu, so the object reflects current storage. Shape: fromUrl,
     * fromSystemId, serviceId, applicationId "android", businessId, and options holding deviceId,
     * history 1, otpw, deviceNo, vip, session, devices, plus auth and deviceList when available.
     */
    public final String buildConnectParams() {
        JSONObject jConnectParams = new JSONObject();

        // Must come before the businessId put below, because loadSourceInfo rewrites businessId.
        loadSourceInfo();
        jConnectParams.put("fromUrl", fromUrl);
        jConnectParams.put("fromSystemId", fromSystemId);
        jConnectParams.put("serviceId", serviceId);
        jConnectParams.put("applicationId", "android");
        jConnectParams.put("businessId", utilitys.getInstance().businessId);

        JSONObject jOptionParams = new JSONObject();
        jOptionParams.put("deviceId",LoginManager.getInstance().deviceId);
        jOptionParams.put("history",1);
        jOptionParams.put("otpw", LoginManager.getInstance().otpwToken);
        jOptionParams.put("deviceNo", LoginManager.getInstance().defaultDeviceNo);

        // vip falls back to 0 when member info has not been loaded.
        jOptionParams.put("vip", (utilitys.getInstance().memberInfo!=null ? utilitys.getInstance().memberInfo.getVIPFlag_ForChatService() : 0));

        loadSessionFlag();
        // session is 1 only when the chat flag file holds exactly "1".
        jOptionParams.put("session", (sessionActive ? 1 : 0));

        // Logged-out users get an empty devices array even if device rows exist.
        if (LoginManager.getInstance().isLoggedIn()) {
            final JSONArray deviceArray = getDeviceNumbers();
            jOptionParams.put("devices", deviceArray);
        } else {
            jOptionParams.put("devices", new JSONArray());
        }

        // auth is left out when there is no auth info. With auth info but no user, user is sent as
        // an empty object.
        if(utilitys.getInstance().authInfo!=null) {
            JSONObject jAuth = new JSONObject();
            jAuth.put("token", utilitys.getInstance().authInfo.getToken());
            jAuth.put("refreshToken", utilitys.getInstance().authInfo.getRefreshToken());
            JSONObject jUser = new JSONObject();
            if(utilitys.getInstance().authInfo.getUser()!=null) {
                jUser.put("email", utilitys.getInstance().authInfo.getUser().getEmail());
                jUser.put("id", utilitys.getInstance().authInfo.getUser().getId());
                jUser.put("phone", utilitys.getInstance().authInfo.getUser().getPhone());
                jUser.put("name", utilitys.getInstance().authInfo.getUser().getName());
            }
            jAuth.put("user", jUser);
            jOptionParams.put("auth", jAuth);
        }

        // deviceList is a field, so when loadDeviceList finds no DeviceMenu row the value from an
        // earlier load is still sent. It is included only for logged-in users.
        loadDeviceList();
        if (LoginManager.getInstance().isLoggedIn()) {
            if(deviceList!=null) {
                jOptionParams.put("deviceList", deviceList);
            }
        }

        jConnectParams.put("options", jOptionParams);

        return jConnectParams.toJSONString();
    }

    /* 語音轉文字 ------------------------------------------------------- */
    public SpeechRecognizer speechRecognizer = null; // 聲音辨識物件
    /**
     * Set by the RECORD_AUDIO permission callbacks and checked by initSpeechRecognizer and the
     * speech start commands.
     */
    public boolean micPermission = false; // 是否授權?
    public int speechState = 0; //辨識狀態 0:閒置 2:開始 3:準備收音 4:開始說話 5:說話結束
    /**
     * Creates the recognizer with this activity as listener, but only after microphone permission
     * is granted. An existing recognizer is destroyed first, so repeated starts do not leave
     * several instances bound.
     */
    public final void initSpeechRecognizer() {

        if(!micPermission) return;

        if(speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
    }

    //開始語音辨識
    public final void startSpeech() {

        startRecognizer();
        // State 2 means listening was requested but the recognizer has not yet reported readiness;
        // the SPEECH END command uses this to choose cancel over stop.
        speechState = 2;
    }

    /**
     * Asks the recognizer to stop and deliver what it heard, then tells the page speech has ended.
     * Both this method and cancelSpeech require speechRecognizer to have been created by
     * initSpeechRecognizer.
     */
    public final void stopSpeech() {

        speechRecognizer.stopListening();

        callChatbot("endSpeech");
    }

    public final void cancelSpeech() {
        // cancel discards the pending audio, so no onResults follows.
        speechRecognizer.cancel();

        //通知chatbot停止收音
        callChatbot("endSpeech");
    }

    /**
     * Starts free-form recognition in Traditional Chinese (Locale.TRADITIONAL_CHINESE renders as
     * zh_TW), with partial results and at most 3 candidates.
     */
    public final void startRecognizer() {
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.TRADITIONAL_CHINESE.toString());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "語音辨識中");

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

        speechRecognizer.startListening(recognizerIntent);
    }

    /**
     * The callbacks below move speechState through 3, 4 and 5 as the recognizer reports progress;
     * any error resets it to 0 whatever the code.
     */
    @Override
    public void onReadyForSpeech(Bundle bundle) {
        speechState = 3;
    }

    @Override
    public void onBeginningOfSpeech() {
        speechState = 4;
    }

    @Override
    public void onRmsChanged(float v) {
    }

    @Override
    public void onBufferReceived(byte[] bytes) {

    }

    @Override
    public void onEndOfSpeech() {
        speechState = 5;
    }

    @Override
    public void onError(int i) {
        speechState = 0;
    }

    /**
     * 是否接受到辨識結果，有的話會通知到此方法。
     * @param results 辨識結果
     */
    @Override
    public void onResults(Bundle results) {

        // 取得識別結果
        dumpBundle(results);

        // Only the top candidate is used, with every space removed, so "查 帳單" becomes "查帳單" before
        // setText pushes it into the page's input.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null && matches.size()>0) {
            callChatbotJs("setText", matches.get(0).replace(" ",""));
        }

        // stopSpeech also sends endSpeech to the page, so the page leaves its listening state even
        // when no match arrived.
        stopSpeech();
        speechState = 0;
    }

    public final void dumpBundle(Bundle bnd){
        if (bnd != null){
            for (String key:bnd.keySet()){
                Object value = bnd.get(key);
                String.format("%s %s (%s)", key,
                        value.toString(),
                        value.getClass().getName());
            }
        }
    }

    /**
     * 因為網路頻寬等因素，部分識別結果還未出來此事件會通知到此方法。
     * @param partialResults 辨識部分結果
     */
    @Override
    public void onPartialResults(Bundle partialResults) {
        dumpBundle(partialResults);

        ArrayList<String> unstableData = partialResults.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
        if (unstableData!=null && unstableData.size() > 0) {

        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        dumpBundle(params);
    }

    /**
     * Maps SpeechRecognizer error codes to English text; any code not listed falls to "Unknown
     * error.".
     */
    public static String getRecognitionErrorMessage(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO: //3
                return "Audio recording error.";
            case SpeechRecognizer.ERROR_CLIENT: //5
                return "Other client side errors.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: //9
                return "Insufficient permissions.";
            case SpeechRecognizer.ERROR_NETWORK: //2
                return "Other network related errors.";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: //1
                return "Network operation timed out.";
            case SpeechRecognizer.ERROR_NO_MATCH: //7
                return "No recognition result matched.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: //8
                return "RecognitionService busy.";
            case SpeechRecognizer.ERROR_SERVER: //4
                return "Server sends error status.";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: //6
                return "No speech input.";
            default:
                return "Unknown error.";
        }
    }

    /**
     * Requests RECORD_AUDIO through Dexter. A grant creates the recognizer. A denial shows a
     * notice and leaves micPermission false, so speech commands answer with a notice instead of
     * starting.
     */
    private void requestRecordAudioPermission() {
        //requesting permission for API level 23 and up
        Dexter.withContext(this)
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        micPermission = true;
                        initSpeechRecognizer();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toasty.info(WebViewChatbotActivity.this, "由於您的手機權限設定，語音輸入功能將無法使用。").show();

                        micPermission = false;
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the request simply continues to the system
                        // dialog.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * 設定 webview 功能
     */
    private void setupWebView() {

        // There are two paths. With reuseWebView set, the layout's own WebView becomes the shared
        // instance. Otherwise the shared instance replaces the layout's WebView inside
        // webview_frame.
        if(utilitys.getInstance().reuseWebView) {

            webView = findViewById(R.id.webview);
            utilitys.getInstance().sharedWebView = webView;

        } else {

            webView = utilitys.getInstance().sharedWebView;
            LinearLayout webViewContainer = findViewById(R.id.webview_frame);

            // The layout's WebView is removed first, and the shared one is detached from any
            // earlier parent, because addView rejects a child that already has a parent.
            View webViewTemp = findViewById(R.id.webview);
            if(webViewTemp!=null) {
                if(webViewTemp.getParent()!=null) {
                    ((ViewGroup)webViewTemp.getParent()).removeView(webViewTemp);
                }
            }

            if(webView!=null) {
                if(webView.getParent()!=null) {
                    ((ViewGroup)webView.getParent()).removeView(webView);
                }
            }

            webViewContainer.addView(webView);

            //假如重用，表示已載入過主畫面
            pageLoaded = true;
        }

        // Settings and clients are applied on both paths, so an adopted WebView gets clients that
        // refer to this activity rather than to the one that created it.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        applyInsets();

        webView.setWebChromeClient(new WebChromeClient() {
            public int currentProgress = 0;

            @Override
            public void onProgressChanged(WebView view, int progress) {
                currentProgress = progress;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output is the page-to-app channel. Messages are handled only while the
                // current URL shares scheme, host and port with homeUrl, so pages navigated away
                // to cannot issue commands. The super result is still returned, so normal logging
                // goes on.
                if (isHomeOrigin(WebViewChatbotActivity.this.webView.getUrl())) {
                    handleCallAppCmd(consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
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
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                // Leaving the page is confirmed automatically, so navigation never waits on an
                // unload prompt.
                result.confirm();
                return true;
            }

            // Handles a page file input by opening an image chooser. A camera capture option is
            // added only when camera permission is already granted.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCb, FileChooserParams fileChooserParams) {

                //開啟照相機
                if(!cameraRequested && ContextCompat.checkSelfPermission(WebViewChatbotActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    //提示需要權限
                    requestCameraPermission();
                }

                // The permission request above is asynchronous. A grant given in response does not
                // change the chooser built below, which checks permission at that moment.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Create the File where the photo should go
                File videoFile = null;
                try {
                    // createPhotoFile also sets photoPath, which onActivityResult reads when the
                    // camera returns no data. If creation fails, photoURI stays null.
                    videoFile = createPhotoFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // The authority must match the FileProvider the app declares; the camera writes
                // the full-size photo to this content URI.
                Uri photoURI = videoFile == null ? null : FileProvider.getUriForFile(WebViewChatbotActivity.this, "com.galvonex.custservice.fileprovider", videoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // A chooser request that is still waiting is answered with null before being
                // replaced, so the page's earlier request is closed out.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }

                filePathCallback = filePathCb;

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                // The gallery picker is the chooser's main option, and the camera intent becomes
                // an extra initial choice only under the permission check below.
                Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "多媒體選擇");

                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooserIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (ContextCompat.checkSelfPermission(WebViewChatbotActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
                }

                // Returning true tells the WebView the app owns this request, so filePathCallback
                // must then be answered in onActivityResult.
                startActivityForResult(chooserIntent, REQUEST_FILE_PICKER);

                return true;
            }

        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // connect is sent only after the first finished load, once the page that defines
                // chatBotLib is in place. Later loads, such as in-page navigations, do not
                // reconnect.
                if(!pageLoaded) {
                    callChatbot("connect");
                    pageLoaded = true;
                }

                if(progressDialog != null) {
                    if(progressDialog.isShowing()) progressDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("market://")
                        || url.contains("play.google.com")
                        || url.startsWith("intent://")
                        || (url.contains("hamivideo.hinet.net") && url.contains("app.do")) ) {
                    try {
                        WebViewChatbotActivity.this.startActivity(utilitys.getInstance().viewIntent(url));
                    } catch (ActivityNotFoundException | URISyntaxException e) {
                    }
                    return true;
                }
                return false;
            }

        });


        // Text zoom is pinned at 100 so system font scaling does not resize the page, and caching
        // is off so each load fetches the page again.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(100);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true); //local storage
        webView.getSettings().setAllowFileAccess(false);

        //網頁UA
        String versionCode = "";
        // If the package lookup fails, versionCode stays empty and the marker ends in " version".
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
        }
        catch (Exception e) {}

        String userAgentString = webView.getSettings().getUserAgentString();
        // The shared WebView keeps its settings across activities, so the marker is only appended
        // once. Version code 123 yields "... com.galvonex.customerservice 123version".
        if(!userAgentString.contains("com.galvonex.customerservice")) {
            webView.getSettings().setUserAgentString(userAgentString + " com.galvonex.customerservice " + versionCode + "version");
        }
    }

    public void applyInsets() {
        setupInsets();
    }

    /**
     * Lets content draw edge to edge, then keeps the WebView frame clear of the bars and keyboard
     * by turning insets into margins through applyWindowInsets.
     */
    private void setupInsets() {
        Window window = getWindow();

        // 完全沉浸式體驗
        WindowCompat.setDecorFitsSystemWindows(window, false);

        View rootView = findViewById(R.id.webview_frame);

        // 1. 在有改變 margin 前記錄原始 padding
        if (originalPadding == null) {
            originalPadding = new Rect(
                    rootView.getPaddingLeft(),
                    rootView.getPaddingTop(),
                    rootView.getPaddingRight(),
                    rootView.getPaddingBottom()
            );
        }

        // 2. 支援深色圖示
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, rootView);
        controller.setAppearanceLightStatusBars(true); // 狀態列深色圖示
        controller.setAppearanceLightNavigationBars(true); // NAVI 深色圖示

        // 3. 設定 Inset 監聽
        ViewCompat.setOnApplyWindowInsetsListener(rootView, this::applyWindowInsets);

        // 4. 強制觸發一次套用
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Device menu parsed from the Config table and kept between calls; it stays null until a
     * DeviceMenu row is found.
     */
    public JSONArray deviceList = null;

    /**
     * Returns each devicenumber in the device table, in cursor order. No rows, an unreadable
     * database or any other exception yields an empty or partly filled array rather than an error.
     * Opens and closes its own helper and database.
     */
    public final JSONArray getDeviceNumbers() {
        JSONArray deviceArray = new JSONArray();

        try {
            ServiceDbHelper dbHelper = new ServiceDbHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cr= db.query("device",new String[] { "devicenumber", "devicetype" },null,null,null,null,null);
            if ( (cr != null ) && (cr.getCount() != 0) ) {

                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    try {
                        deviceArray.add(cr.getString(0));
                        cr.moveToNext();
                    }catch (Exception e) {
                    }
                }
            }
            cr.close();
            db.close();
            dbHelper.close();
        }catch (Exception e) {
        }

        return deviceArray;
    }

    /**
     * Derives businessId from the type of the given device number. If several rows match, the last
     * one read wins; no row leaves the type empty.
     */
    public final void updateDeviceType(String deviceNumber) {

        String deviceType = "";

        try {
            ServiceDbHelper dbHelper = new ServiceDbHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cr= db.query("device",new String[] { "devicetype" },"devicenumber=?",new String[] {deviceNumber},null,null,null);
            if ( (cr != null ) && (cr.getCount() != 0) ) {

                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    try {
                        deviceType = cr.getString(0);

                        cr.moveToNext();
                    }catch (Exception e) {
                    }
                }
            }
            cr.close();
            db.close();
            dbHelper.close();
        }catch (Exception e) {
        }

        // The two mobile labels map to Mobile, and the three line-service labels and the landline
        // label map to FixedLine. Any other or empty type falls back to Mobile.
        if(deviceType.equals("行動電話") || deviceType.equals("預付卡")) {
            utilitys.getInstance().businessId = "Mobile";
        } else if(deviceType.equals("HiNet") || deviceType.equals("FTTB專線") || deviceType.equals("MOD")) {
            utilitys.getInstance().businessId = "FixedLine";
        } else if(deviceType.equals("市內電話")) {
            utilitys.getInstance().businessId = "FixedLine";
        } else {
            utilitys.getInstance().businessId = "Mobile";
        }
    }

    /**
     * Whether a chat session is marked open; loadSessionFlag fills it from the flag file.
     */
    public boolean sessionActive = false;
    /**
     * Reads the file chat under the external cache directory. Lines are joined without separators,
     * and only content of exactly "1" makes the session active: writeChatFile("1") writes "1" plus
     * a newline, which readLine strips back to "1". A missing directory or file sets false, and an
     * exception leaves the previous value.
     */
    public final void loadSessionFlag() {

        BufferedReader br = null;

        try {

            File dir = new File(getExternalCacheDir()+"/com.galvonex.custservice");

            if (!dir.exists()) {
                sessionActive = false;
                return;
            }

            File file = new File(dir, "chat");

            if (!file.exists()) {
                sessionActive = false;
                return;
            }

            String msg = "";
            br = new BufferedReader(new FileReader(file));
            String tmp=null;
            while((tmp=br.readLine()) != null){
                msg += tmp;
            }

            sessionActive = msg.equals("1");
        }catch (Exception e) {
            e.getMessage();
        }
        finally {
            if (br != null) {
                closeQuietly(br);
            }
        }
    }

    /**
     * Closes the reader and swallows any IOException; null is ignored.
     */
    public static void closeQuietly(BufferedReader stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ioe) {
            ioe.toString();
        }
    }

    /**
     * Overwrites the flag file with the given value and a newline, creating the directory and file
     * if needed; I/O failures are swallowed. The page sets this value through the SESSION command.
     */
    public void writeChatFile(String serviceName){
        try {
            File dir = new File(getExternalCacheDir()+"/com.galvonex.custservice");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, "chat");
            if(!file.exists()){
                try {
                    file.createNewFile();
                }catch(Exception e) {
                    e.toString();
                }
            }
            FileWriter fileWriter = new FileWriter(file,false);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(serviceName);
            bufferedWriter.newLine();
            bufferedWriter.close();
        }
        catch(IOException e) {
            e.getMessage();
        }
    }

    /*
        SQLite ------------------------------------------------------*/
    public ServiceDbHelper dbHelper = null;
    /**
     * Lazily creates one helper per activity. closeDbHelper closes it but keeps the reference, so
     * the next loadDeviceList reopens the database through the same helper.
     */
    private void initDbHelper() {
        if(dbHelper==null) {
            dbHelper = new ServiceDbHelper(this);
        }
    }
    private void closeDbHelper() {
        if(dbHelper != null) dbHelper.close();
    }
    /**
     * Reads the DeviceMenu value from the Config table and parses it as a JSON array into
     * deviceList; when several rows match, the last one wins. With no row, deviceList keeps
     * whatever it held before.
     */
    public final void loadDeviceList() {

        String json = "";

        initDbHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //判斷 Table 是否有資料?
        Cursor cr = db.query("Config", new String[] { "cvalue" }, "ckey=?", new String[] { "DeviceMenu" }, null, null, null );
        if (cr != null && cr.getCount()!=0) {

            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                json = cr.getString(0);
                cr.moveToNext();
            }
        }
        cr.close();
        db.close();

        closeDbHelper();

        if(!json.equals("")) {
            deviceList = (JSONArray) JSONValue.parse(json);
        }
    }

    /* 框線側邊距調整 ------------------------------------------------------- */

    //套用Insets 資料
    public final WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        // The top margin is the status bar plus the original top padding. The bottom margin is the
        // largest of the keyboard, caption bar and navigation bar insets plus the original bottom
        // padding. With status 24, navigation 48, no keyboard and zero padding, the margins are 24
        // and 48. With a 300-pixel keyboard open, the bottom becomes 300, so the page stays above
        // the keyboard.
        Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        Insets captionInsets = windowInsets.getInsets(WindowInsetsCompat.Type.captionBar());
        Insets navigationInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

        int statusBarHeight = systemInsets.top;
        int navBarHeight = Math.max(Math.max(imeInsets.bottom, captionInsets.bottom),navigationInsets.bottom);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Depends on originalPadding, which setupInsets fills before registering this listener.
        mlp.topMargin = statusBarHeight + originalPadding.top;
        mlp.bottomMargin = navBarHeight + originalPadding.bottom;
        v.setLayoutParams(mlp);

        // Consuming the insets stops them from reaching the WebView as well, so they are not
        // applied twice.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so "0800" becomes "tel:0800"
     * and the user still places the call. If no dialer app exists, the request is ignored.
     */
    private void dialPhone(String mobileNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            String phoneNumber = "";
            phoneNumber = "tel:" + mobileNumber;

            intent.setData(Uri.parse(phoneNumber));
            startActivity(intent);
        } catch (ActivityNotFoundException activityException) {
        }
    }

    /**
     * 關閉動畫載入
     */
    @Override
    public void onStop() {

        // Dismissing here keeps the dialog from outliving the visible activity; onStart shows it
        // again when a fresh load begins.
        if(progressDialog != null) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        super.onStop();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches answer filePathCallback and then clear it, which lets the WebView accept
        // the next file request.
        switch (requestCode) {
            case REQUEST_IMAGE_RESULT:
                if(resultCode == RESULT_OK) {
                    Uri[] singleFile = new Uri[1];
                    // Crop result: the page receives the output URI that UCrop wrote.
                    singleFile[0] = UCrop.getOutput(data);

                    // 使用者選取 reqestFile 物件後，執行 onReceiveValue 指定所選取的檔案
                    filePathCallback.onReceiveValue(singleFile);

                    filePathCallback = null;
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                break;

            case REQUEST_FILE_PICKER:
                // Without a pending callback there is no page request to answer.
                if (filePathCallback == null) {
                    return;
                }
                Uri[] results = null;

                // Check that the response is a good one
                if (resultCode == RESULT_OK) {

                    try {
                        // A missing data string means the camera path was taken. The photo at
                        // photoPath is copied into the app cache and the copy's path is recorded
                        // against the original URI. The page then gets a FileProvider content URI
                        // for the original file; Uri.parse on a plain path yields a URI whose
                        // getPath returns that same path.
                        if (data == null || data.getDataString() == null) {
                            // If there is not data, then we may have taken a photo

                            Uri photoURI = Uri.parse(photoPath);
                            File file = FileUtils.resolveFileFromUri(this, photoURI);
                            File cache = FileUtils.copyToDirectory(file, FileUtils.getCacheDirectory(this));

                            String cachePath = null;
                            if (cache != null) {
                                cachePath = cache.getAbsolutePath();
                                FileUtils.saveUriPath(this, photoURI, cachePath);
                            }

                            photoURI = FileProvider.getUriForFile(this, "com.galvonex.custservice.fileprovider", new File(photoURI.getPath()));
                            results = new Uri[]{photoURI};

                        } else {
                            // Otherwise the picked content URI is returned as is.
                            String dataString = data.getDataString();

                            Log.d(logTag, dataString);

                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    } catch (Exception ignored) {
                        // Any failure answers the page with null, the same as a cancel.
                        results = null;
                    }
                }

                filePathCallback.onReceiveValue(results);
                filePathCallback = null;

                break;
        }

    }

    /**
     * Set on the first chooser request, so camera permission is asked for at most once per
     * activity instance. photoPath holds the absolute path of the last file made by
     * createPhotoFile.
     */
    public boolean cameraRequested = false;
    public boolean cameraPermission = false;
    public String photoPath = "";

    public final void requestCameraPermission() {

        cameraRequested = true;

        //requesting permission for API level 23 and up
        Dexter.withContext(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        cameraPermission = true;
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        WebViewChatbotActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toasty.info(WebViewChatbotActivity.this, "由於您的手機權限設定，拍照功能將無法使用。").show();
                            }
                        });

                        cameraPermission = false;
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Creates a uniquely named JPEG in the app's external Pictures directory. The prefix is
     * "JPEG_" plus a yyyyMMdd_HHmmss stamp and "_", and createTempFile adds a unique part and
     * ".jpg". The path is kept in photoPath for onActivityResult.
     */
    private File createPhotoFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File imageFile = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg",        /* suffix */
                storageDir     /* directory */
        );

        photoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    // 檔案選取元件
    private static final int REQUEST_IMAGE_RESULT = 69;
    private static final int REQUEST_FILE_PICKER = 1000;
    /**
     * Pending answer for the page's file input. A new chooser request answers any older one with
     * null first, and each result path sets it back to null.
     */
    public ValueCallback<Uri[]> filePathCallback = null;

    /**
     * Runs a redirect command parsed by utilitys, checked in a fixed priority. A dashboard
     * position goes to MainActivity, then a service name to an embedded service, then a URL type
     * to an in-app page, then an activity class. Otherwise the raw command is opened as a URI with
     * ACTION_VIEW. Null, empty or unparseable commands do nothing.
     */
    private void handleRedirect(String cmd) {
        if (cmd != null && !cmd.equals("")) {
            utilitys.RedirType redirType = utilitys.getInstance().parseRedirType(cmd);
            if (redirType != null) {
                if (redirType.getDashboardPosition() != 0) {
                    openMainActivity(cmd);
                } else if (!redirType.getServiceName().equals("")) {
                    startEmbeddedService(redirType.getServiceName(), redirType.getTitle(), cmd);
                } else if (redirType.getURLType() != null) {
                    openWebViewPage(redirType.getURL(), redirType.getTitle(), true, true);
                } else if (redirType.getIntetClass() != null) {
                    startActivity(new Intent(this, redirType.getIntetClass()));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(cmd));
                    startActivity(intent);
                }
            }
        }
    }

    /*
    * Web API ----------------------------------------------------------------------------------------------- */
    private void handleCallAppCmd(String commandMsg) {

        // Messages take the form _CallAppCmd_ followed by JSON, so
        // _CallAppCmd_{"cmd":"tel","value":"0800"} dials 0800. cmd matches in any case and value
        // defaults to an empty string. Any exception thrown here, including from malformed JSON or
        // a missing cmd, is swallowed.
        try {

            if(!commandMsg.startsWith("_CallAppCmd_")) return;

            // replace removes every occurrence of the prefix, not just the leading one, before
            // parsing.
            String message = commandMsg.replace("_CallAppCmd_", "").trim();

            JSONObject jObject = (JSONObject) JSONValue.parse(message);
            String strCmd = jObject.get("cmd").toString();

            String strValue = "";
            if (jObject.containsKey("value")) {
                strValue = jObject.get("value").toString();
            }

            switch (strCmd.toUpperCase()) {

                case "PERMISSION":
                    if(strValue.toUpperCase(Locale.ROOT).equals("MICROPHONE")) {
                        // Starts listening directly and tells the page that speech has begun,
                        // unlike SPEECH START, which does not notify the page.
                        if(micPermission) {
                            startRecognizer();
                            speechState = 2;
                            callChatbot("startSpeech");
                        } else
                        {
                            Toast.makeText(this, "由於您的手機權限設定，語音輸入功能將無法使用。", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case "LOGIN":
                    // When already logged in, the cached auth and member info are cleared and
                    // requested again after one second, and connect is re-sent after four seconds.
                    // The second delay is fixed, so the reconnect carries new tokens only if the
                    // refresh has finished by then.
                    if(LoginManager.getInstance().isLoggedIn()) {
                        //提示已經登入過了
                        Toast.makeText(this, "您已登入。", Toast.LENGTH_LONG).show();

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //清空快取，重新取得 token
                                utilitys.getInstance().authInfo = null;
                                utilitys.getInstance().memberInfo = null;

                                LoginManager.getInstance().requestAuthToken(WebViewChatbotActivity.this);
                                LoginManager.getInstance().requestVipLevel();
                            }
                        }, 1000);

                        //記得要 reconnection
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callChatbot("connect");
                            }
                        }, 4000);
                    } else {
                        // When not logged in, opens the login screen, passes this activity's
                        // simple class name so it knows where the request came from, and closes
                        // this activity.
                        Intent intent = new Intent(this, MultiLoginActivity.class);
                        intent.putExtra("fromActivity", this.getClass().getSimpleName());
                        startActivity(intent);
                        finish();
                    }
                    break;

                case "TEL":
                    //撥打電話
                    dialPhone(strValue);
                    break;

                case "BACK":
                    // Closes this activity outright, without walking the WebView history the way
                    // the back key does.
                    finish();
                    break;

                case "CLOSE":
                    //關閉socket
                    callChatbot("socket");
                    break;

                case "SESSION":
                    //寫出session flag
                    writeChatFile(strValue);
                    break;

                case "RECONNECT":
                    // Boolean.parseBoolean accepts "true" in any case; anything else, including an
                    // empty value, does nothing.
                    boolean bValue = Boolean.parseBoolean(strValue);
                    if(bValue) {
                        callChatbot("Connect");
                    }
                    break;

                case "SPEECH":
                    switch (strValue.toUpperCase(Locale.ROOT)) {
                        case "START":

                            if(micPermission) {
                                startSpeech();
                            } else {
                                Toasty.info(this, "由於您的手機權限設定，語音輸入功能將無法使用。").show();
                            }

                            break;

                        case "END":
                            // State 2 means listening has not yet become ready, so the session is
                            // cancelled rather than stopped. From state 3 on, stopSpeech lets the
                            // recognizer deliver a result. Either way the page receives endSpeech.
                            if(speechState == 2) {
                                cancelSpeech();
                            } else {
                                stopSpeech();
                            }
                            speechState = 0; //endSpeech

                            break;

                          default:
                              break;
                    }
                    break;

                case "GOTO": //非同步執行
                    String finalValue = strValue;

                    // runOnUiThread runs the redirect at once when already on the main thread, and
                    // otherwise posts it there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleRedirect(finalValue);
                        }
                    });

                    break;

                case "GOTOWITHPARAMS": //非同步執行

                    String finalValue1 = strValue;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The value is flattened rather than parsed. Braces and quotes are
                            // stripped, the rest is split on commas, and each piece is split on
                            // its first colon. The sample below becomes cmd=Eca_ServicePlan and
                            // params=CurrentServicePlanTab:E, so nested keys stay inside their
                            // parent's value and any comma inside a value splits it.
                            Map<String, String> myMap = new HashMap<String, String>();

                            //{"cmd":"Eca_ServicePlan","params":{"CurrentServicePlanTab":"E"}}
                            String[] pairs = finalValue1.replace("{", "").replace("}", "").replace("\"", "").split(",");
                            for (int i = 0; i < pairs.length; i++) {
                                String pair = pairs[i];
                                String[] keyValue = pair.split(":", 2);
                                myMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                            }

                            // Rebuilds the pairs as ,"key":"value" fragments in HashMap order,
                            // stores them in utilitys extraParams, then redirects on the cmd
                            // entry; with no cmd entry the redirect does nothing.
                            String strParams = "";
                            for (Map.Entry<String, String> entry : myMap.entrySet()) {
                                strParams += String.format(",\"%s\":\"%s\"", entry.getKey(), entry.getValue());
                            }

                            utilitys.getInstance().extraParams = strParams;

                            handleRedirect(myMap.get("cmd"));
                        }
                    });

                    break;

                case "WEB":
                    // 使用外部瀏覽器開啟指定網頁
                    Uri uri = Uri.parse(strValue);

                    //回進入點下個指令
                    if((strValue.contains("galvonex.com.tw") || strValue.contains("emome.net")) && uri.getQueryParameterNames().contains("cmd")) {
                        // URLs on either listed domain that carry a cmd query stay in the app:
                        // their query goes to appendQueryParams and cmd runs as a redirect.
                        utilitys.getInstance().appendQueryParams(uri);
                        handleRedirect(uri.getQueryParameter("cmd"));
                        return;
                    } else
                    {
                        String finalValue2 = strValue;
                        // Any other URL opens in an external browser after a 10 ms post to the
                        // main looper, with request parameters appended by utilitys.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                //加入參數資訊
                                String webUrl = utilitys.getInstance().appendRequestParams(finalValue2, WebViewChatbotActivity.this);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse(webUrl));
                                startActivity(intent);
                            }
                        }, 10);
                    }

                    break;

                case "WEBINAPP":
                case "WEBOPENINAPP":
                    // 使用 WebView 開啟指定網頁

                    uri = Uri.parse(strValue);

                    // Links ending in .pdf, .doc or .docx go to an external viewer. The check is
                    // on the full string, so a query after the extension skips this branch.
                    if( strValue.endsWith(".pdf")
                            ||  strValue.endsWith(".doc")
                            || strValue.endsWith(".docx")) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(strValue));
                        startActivity(intent);
                        return;
                    }

                    if (strValue.startsWith("market://")
                            || strValue.contains("play.google.com")
                            || strValue.startsWith("intent://")
                            || (strValue.contains("hamivideo.hinet.net") && strValue.contains("app.do")) ) {
                        // Store and intent links go to viewIntent; a resolve or parse failure here
                        // reaches the outer catch and is dropped.
                        startActivity(utilitys.getInstance().viewIntent(strValue));

                        return;
                    }

                    //外部程序回進入點下個指令
                    if((strValue.contains("galvonex.com.tw")) && uri.getQueryParameterNames().contains("cmd")) {

                        utilitys.getInstance().appendQueryParams(uri);
                        handleRedirect(uri.getQueryParameter("cmd"));

                        return;
                    }

                    // For the two account-site hosts, the path becomes a command with every slash
                    // removed, so /Bill gives Bill and /a/b gives ab. Main, Bill, Overview and My
                    // run as redirects, any other name opens as an embedded service, and an empty
                    // path returns to Main. The host test is a substring match on the whole URL.
                    if(strValue.contains("my.galvonex.com.tw") || strValue.contains("123.galvonex.com.tw")) {

                        String cmd = uri.getPath().replace("/","");

                        if(cmd.equalsIgnoreCase("Main") || cmd.equalsIgnoreCase("Bill") || cmd.equalsIgnoreCase("Overview") || cmd.equalsIgnoreCase("My")) {
                            handleRedirect(cmd);
                            return;
                        }

                        if(!cmd.equals("")) {
                            startEmbeddedService(cmd, "", "");
                        } else {
                            //回首頁
                            handleRedirect("Main");
                        }

                        return;
                    }

                    //加入參數資訊後改為內建瀏覽器
                    openWebViewPage(utilitys.getInstance().appendRequestParams(strValue, this), "", true, true);

                    break;

                default:
                    break;
            }
        }catch (Exception e) {
            e.toString();
        }
    }

    /*
     * 客服呼叫 (Chatbot LIB)
     * */
    public final void callChatbot(String action) {
        // Shorthand for actions that carry no text.
        callChatbotJs(action, "");
    }

    private boolean isHomeOrigin(String url) {
        if (url == null || homeUrl == null || homeUrl.equals("")) return false;
        Uri home = Uri.parse(homeUrl);
        Uri current = Uri.parse(url);
        return home.getScheme() != null && home.getScheme().equalsIgnoreCase(current.getScheme())
                && home.getHost() != null && home.getHost().equalsIgnoreCase(current.getHost())
                && home.getPort() == current.getPort();
    }

    public final void callChatbotJs(String action, String param1) {

        String jsCommand = "";
        // Actions match in any case, so "Connect" and "connect" both reach CONNECT; unknown
        // actions do nothing. Each case runs script in the current page by loading a javascript:
        // URL.
        switch (action.toUpperCase()) {
            case "CONNECT":
                //傳送 client 資訊進入客服
                if (!isHomeOrigin(webView.getUrl())) break;
                // Reached only on the home origin, so client data goes only to the chatbot page.
                // Backslashes are escaped before quotes so the added escapes are not doubled;
                // O'Neil becomes O\'Neil inside the single-quoted argument.
                jsCommand = "javascript:chatBotLib.connect('" + buildConnectParams().replace("\\", "\\\\").replace("'", "\\'") + "');";
                webView.loadUrl(jsCommand);
                break;

            case "CALLAGENT":
                //接入真人客服
                jsCommand = "javascript:chatBotLib.callAgent();";
                webView.loadUrl(jsCommand);
                break;

            case "STARTSPEECH":
                //強制開始語音
                jsCommand = "javascript:chatBotLib.startSpeech();";
                webView.loadUrl(jsCommand);
                break;

            case "ENDSPEECH":
                //結束語音，進行語音辨識並回傳
                jsCommand = "javascript:chatBotLib.endSpeech();";
                webView.loadUrl(jsCommand);
                break;

            case "SEND":
                //強制結束語音，回傳結果文字
                jsCommand = "javascript:chatBotLib.send();";
                webView.loadUrl(jsCommand);
                break;

            case "SETTEXT":
                //回傳結果文字
                param1 = param1.replace("\\", "\\\\").replace("'","\\'");
                // The recognized text gets the same escaping as connect before it goes into
                // setText's single-quoted argument.
                jsCommand = "javascript:chatBotLib.setText('" + param1 + "');";
                webView.loadUrl(jsCommand);
                break;

            case "SOCKET":
                //中斷通知
                jsCommand = "javascript:chatBotLib.socket();";
                webView.loadUrl(jsCommand);
                break;

            default:
                break;
        }
    }

}
