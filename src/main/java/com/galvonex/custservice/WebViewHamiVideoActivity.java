/*
 * Shows one service page in a full-window WebView, with the URL, title and toolbar options taken
 * from the launching intent, loading it through SsoAuthManager on first start and falling back to
 * the plain URL. A custom WebViewClient intercepts navigation: blocked URLs, app-scheme links,
 * intent URIs, store and payment links and the app's own telco hosts go to dialogs, other apps or
 * native screens instead of loading. Pages send commands back by logging _CallAppCmd_ JSON to the
 * console, which WebChromeHandler forwards to handleCallAppCmd. The activity also runs the sliding
 * toolbar, full-screen video through a window-manager overlay, upload results for the chooser
 * WebChromeHandler opens, and a device list read from a local database.
 */
package com.galvonex.custservice;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import android.util.Log;

import app.storage.FileUtils;
import app.storage.ServiceDbHelper;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galvonex.custservice.utils.SsoAuthManager;
import com.galvonex.custservice.utils.utilitys;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;

import es.dmoral.toasty.Toasty;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressLint({"ValidFragment"})
public class WebViewHamiVideoActivity extends AppCompatActivity implements View.OnClickListener {

    // Rebuilt on every onStart by queryDevices: one JSON object per device row with deviceNo,
    // deviceType and nickName.
    public JSONArray deviceList;
    // Created only when utilitys enables loading, so it may stay null; WebChromeHandler reads it
    // through getLoadingDialog and null-checks it each time.
    public ProgressDialog loadingDialog;

    public String logTag = "NEB-" + getClass().getSimpleName();
    // Start URL from the intent; back handling stops going back in WebView history once the
    // current page equals it.
    public String serviceUrl = "";
    public String serviceTitle = "";
    public String pendingTitle = "";
    // Replaced in onCreate: true unless the intent carries the extra with value false.
    public boolean showActionBar = false;
    // When true, setupWebView installs a scroll listener that hides and shows the toolbar.
    public boolean dynamicTitle = false;
    // Current toolbar state; slideToolbar animates only when the requested state differs from it
    // or skip is set.
    public boolean toolbarVisible = true;
    public WebView webView;
    // Makes the SSO load in onStart happen only on the first start, not on each return to the
    // activity.
    public boolean needsInit = true;
    public boolean pageLoaded = false;
    // True while the latest intercepted navigation went to the ad server; WebChromeHandler then
    // stops re-showing the loading dialog.
    public boolean adPlaying = false;
    public boolean cameraPermitted = false;
    // Set before the Dexter check starts, so WebChromeHandler asks for camera permission at most
    // once.
    public boolean cameraRequested = false;
    // Pending WebView file-chooser callback; set by WebChromeHandler and cleared once
    // onActivityResult delivers a value.
    public ValueCallback filePathCallback = null;
    public Uri cameraImageUri = null;
    // Absolute path of the newest temp photo file, used when the camera returns without a data
    // URI.
    public String cameraImagePath = "";
    // Overlay attached to the window manager while a video is full screen; exitFullscreen sets it
    // back to null.
    public FrameLayout fullscreenContainer;
    public FrameLayout contentContainer;
    // Set 500 ms after enterFullscreen and cleared by exitFullscreen or onDestroy; back press
    // checks it to leave full screen first.
    public View customView = null;
    public WebChromeClient.CustomViewCallback customViewCallback = null;
    public boolean loadingCancelled = false;
    public boolean screenLocked = false;
    // Gates the one-time ad toast in WebChromeHandler; the toolbar back button sets it true again.
    public boolean backNavEnabled = true;
    // Path plus query of the last page logged as a screen view, compared by WebChromeHandler
    // before logging.
    public String lastUrl = "";
    public WindowManager windowManager;
    // Container padding captured once, so inset margins are always the original padding plus the
    // current insets.
    public Rect contentPadding;
    // Selection and arguments built by queryDevices; a mode other than its three known values
    // keeps whatever was set before.
    public String deviceQuery = null;
    public String[] deviceQueryArgs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.webview_service);
        // Kept for adding and removing the full-screen overlay window.
        this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        var cmd = this.getIntent();
        this.serviceUrl = cmd.getStringExtra("ServiceURL");
        this.serviceTitle = cmd.getStringExtra("ServiceTitle");
        // Evaluates to false only when the extra is present and false; both an absent extra and a
        // true value give true.
        this.showActionBar = cmd.hasExtra("showActionBar")
                ? cmd.getBooleanExtra("showActionBar", true) : true;
        this.dynamicTitle = cmd.getBooleanExtra("dynamicTitle", false);
    }

    @Override
    public void onDestroy() {
        // The full-screen overlay lives in the window manager, not the layout, so it is removed
        // explicitly before the activity goes.
        if (this.customView != null) {
            this.windowManager.removeView(this.fullscreenContainer);
            this.customView = null;
        }
        if (this.webView != null) {
            // The WebView is detached from its parent and its loading stopped before destroy()
            // releases it.
            var parent = (View) this.webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this.webView);
            }
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.updateTitleBar(this.serviceTitle, "");
        // Runs on every start, so clients, settings and insets are set up again each time on the
        // same layout WebView.
        this.setupWebView();
        this.toolbarVisible = this.showActionBar;
        // skip=true forces the toolbar to its intended position with a 1 ms animation even if
        // toolbarVisible already matches.
        this.slideToolbar(this.toolbarVisible, true);
        if (this.needsInit) {
            this.showLoadingDialog();
            var sso = new SsoAuthManager(this);
            sso.setListener(new SsoAuthManager.AuthCallback() {
                @Override
                public void onResult(Boolean status, String token, String url) {
                    // On success the URL returned by SsoAuthManager is loaded; on failure the raw
                    // service URL.
                    if (status) {
                        WebViewHamiVideoActivity.this.webView.loadUrl(url);
                    } else {
                        WebViewHamiVideoActivity.this.webView.loadUrl(WebViewHamiVideoActivity.this.serviceUrl);
                    }
                }
            });

            sso.openUrl(this.serviceUrl);
            this.needsInit = false;
        }

        // Only this exact service title keeps MOD devices in the list; every other title uses the
        // default filter.
        if (this.serviceTitle.equals("儲值卡加值")) {
            this.queryDevices("all+MOD");
        } else {
            this.queryDevices("all");
        }
    }

    @Override
    public void onStop() {
        // Dismissed on stop so the dialog does not outlive the visible activity; progress ticks
        // can show it again later.
        if ((this.loadingDialog != null) && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        super.onStop();
    }

    public void initWindow() {
        this.setupWindowInsets();
    }

    private void setupWindowInsets() {
        // Drawing goes edge to edge; applyWindowInsets then pushes the container clear of the
        // system bars with margins.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);

        var container = this.findViewById(R.id.webview_container);

        // Captured on the first call only, because setupWebView reruns on each onStart and later
        // calls must reuse the original values.
        if (this.contentPadding == null) {
            this.contentPadding = new Rect(container.getPaddingLeft(), container.getPaddingTop(),
                    container.getPaddingRight(), container.getPaddingBottom());
        }

        var ctrl = new WindowInsetsControllerCompat(this.getWindow(), container);
        // Light bar appearance means dark icons on the status and navigation bars.
        ctrl.setAppearanceLightStatusBars(true);
        ctrl.setAppearanceLightNavigationBars(true);

        ViewCompat.setOnApplyWindowInsetsListener(container, this::applyWindowInsets);
        ViewCompat.requestApplyInsets(container);
    }

    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        var sysBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        var imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        var displayCutouts = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        var systemGestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures());

        // Top follows the status bar, while bottom takes the largest of keyboard, cutout and
        // gesture insets, e.g. keyboard 0, cutout 0 and gesture 48 give 48.
        int topPadding = sysBars.top;
        int bottomPadding = Math.max(Math.max(imeInsets.bottom, displayCutouts.bottom), systemGestures.bottom);

        var params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.height = -1;
        // Margins add the original padding to the insets, e.g. padding top 10 and status bar 63
        // give a top margin of 73.
        params.topMargin = this.contentPadding.top + topPadding;
        params.bottomMargin = this.contentPadding.bottom + bottomPadding;

        // Returning CONSUMED stops the insets from being passed on to child views.
        return WindowInsetsCompat.CONSUMED;
    }

    private void showLoadingDialog() {
        // When utilitys disables loading, no dialog is built and loadingDialog stays null.
        if (!utilitys.getInstance().loadingEnabled) return;

        this.loadingDialog = new ProgressDialog(this);
        // Not cancelable by the user, so the listener that sets loadingCancelled fires only if
        // cancel() is called in code.
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WebViewHamiVideoActivity.this.loadingCancelled = true;
            }
        });
        this.loadingDialog.show();
        // Called after show() so the custom layout replaces the content the dialog sets up when
        // first shown, and the message view exists to be filled in.
        this.loadingDialog.setContentView(R.layout.loading_dialog);
        this.loadingDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        ((TextView) this.loadingDialog.findViewById(R.id.tvLoadingMsg)).setText("讀取中...");
    }

    private void setupWebView() {
        this.webView = this.findViewById(R.id.myWebView);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.initWindow();

        // WebChromeHandler handles console commands, progress, full screen and file choosing for
        // this WebView.
        this.webView.setWebChromeClient(new WebChromeHandler(this));
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                var url = request.getUrl().toString();
                // Any URL containing one of the blocked substrings is stopped and the leave-app
                // dialog shown instead.
                var blocked = utilitys.getInstance().blockedUrls;
                for (int i = 0; i < blocked.size(); i++) {
                    if (url.contains((String) blocked.get(i))) {
                        utilitys.getInstance().showLeaveAppDialog("您即將離開星雲通訊APP", "您即將前往 Hami Video App 觀看影片", WebViewHamiVideoActivity.this);
                        return true;
                    }
                }

                // Params are rebuilt on every navigation; play pages, the ad server and subscribe
                // pages get height screen height times aspect ratio times 0.99, e.g. 2000, 0.5625
                // and 0.99 give (int) 1113.75 = 1113, while other URLs keep the current height.
                var params = new FrameLayout.LayoutParams(WebViewHamiVideoActivity.this.webView.getLayoutParams());
                if ((url.contains("video.example/video/play/") && url.contains(".do"))
                        || (url.contains("video.example/play/") && url.contains(".do"))
                        || url.startsWith("https://ad.holmesmind.com/adserver") || url.contains("subscribe.do")) {
                    params.height = (int) (utilitys.getInstance().getScreenHeight() * utilitys.getInstance().getAspectRatio() * 0.99);
                }
                WebViewHamiVideoActivity.this.webView.setLayoutParams(params);

                // adPlaying always reflects whether the latest intercepted URL is the ad server.
                if (url.startsWith("https://ad.holmesmind.com/adserver")) {
                    WebViewHamiVideoActivity.this.adPlaying = true;
                } else {
                    WebViewHamiVideoActivity.this.adPlaying = false;
                }

                if (url.contains("subscribe.do")) {
                    utilitys.getInstance().showLeaveAppDialog("您即將離開星雲通訊APP", "您即將前往 Hami Video App 升級會員", WebViewHamiVideoActivity.this);
                    return true;
                }
                // csapp links and, below, store detail links are swallowed without any action.
                if (url.startsWith("csapp://")) return true;
                // The player package is launched with the URL-decoded link as data when installed,
                // otherwise an error toast shows; in both cases the WebView steps back one page
                // and the load is cancelled.
                if (url.startsWith("hamivideo://")) {
                    if (utilitys.getInstance().isAppInstalled("com.galvonex.ottPlayer", WebViewHamiVideoActivity.this.getPackageManager())) {
                        var in = WebViewHamiVideoActivity.this.getApplicationContext()
                                .getPackageManager().getLaunchIntentForPackage("com.galvonex.ottPlayer");
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // If decoding fails the intent is started without data.
                            in.setData(Uri.parse(URLDecoder.decode(url, "UTF-8")));
                        } catch (Exception e) {
                        }
                        WebViewHamiVideoActivity.this.startActivity(in);
                        WebViewHamiVideoActivity.this.webView.goBack();
                    } else {
                        Toasty.error(WebViewHamiVideoActivity.this, "請先安裝Hami Video APP").show();
                        WebViewHamiVideoActivity.this.webView.goBack();
                    }
                    return true;
                }
                if (url.startsWith("https://play.google.com/store/apps/details?")) return true;

                // intent URIs are parsed, stripped of explicit component and selector and limited
                // to browsable activities; if nothing resolves, the store entry for the intent's
                // package is tried. The load is cancelled in every case, including a parse
                // failure.
                if (request.getUrl().getScheme().equals("intent")) {
                    try {
                        var intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(WebViewHamiVideoActivity.this.getPackageManager()) != null) {
                            WebViewHamiVideoActivity.this.startActivity(intent);
                            return true;
                        }
                        var market = new Intent("android.intent.action.VIEW")
                                .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        if (market.resolveActivity(WebViewHamiVideoActivity.this.getPackageManager()) != null) {
                            WebViewHamiVideoActivity.this.startActivity(market);
                        }
                    } catch (URISyntaxException e) {
                    }
                    return true;
                }

                // These payment links are opened with ACTION_VIEW outside the WebView after it
                // steps back one page.
                if (url.startsWith("https://web-pay.line.me") || url.startsWith("https://liff.line.me")) {
                    WebViewHamiVideoActivity.this.webView.goBack();
                    var line = new Intent("android.intent.action.VIEW");
                    line.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    line.setData(Uri.parse(url));
                    WebViewHamiVideoActivity.this.startActivity(line);
                    return true;
                }

                // Each wallet host maps to the package expected to handle it; getPackageInfo
                // throws when that package is missing, which gives an info toast and a step back
                // instead of opening the link.
                if (url.startsWith("https://onlinepay.jkopay.com") || url.startsWith("https://pay.google.com/")
                        || url.startsWith("hamipay://www.wallet.example")) {
                    var uri = Uri.parse(url);
                    var nfcApp = "";
                    switch (uri.getHost()) {
                        case "www.wallet.example":
                            nfcApp = "tw.com.cht.easyhami";
                            break;
                        case "onlinepay.jkopay.com":
                            nfcApp = "com.jkos.app";
                            break;
                        case "pay.google.com":
                            nfcApp = "com.google.android.apps.walletnfcrel";
                            break;
                    }
                    try {
                        WebViewHamiVideoActivity.this.getPackageManager().getPackageInfo(nfcApp, 0);
                        var in = new Intent("android.intent.action.VIEW", uri);
                        WebViewHamiVideoActivity.this.startActivity(in);
                    } catch (PackageManager.NameNotFoundException e) {
                        Toasty.info(WebViewHamiVideoActivity.this, "尚未安裝或啟用該項支付工具").show();
                        WebViewHamiVideoActivity.this.webView.goBack();
                    }
                    return true;
                }

                // Links to the app's own hosts become native navigation: extra query parameters
                // are saved in utilitys, a cmd parameter goes to handleRedirect, otherwise the
                // path with slashes removed picks the target, e.g. /Bill redirects as Bill,
                // /Foo/Bar opens embedded service FooBar and an empty path goes to Main.
                if ("my.telco.example".equalsIgnoreCase(request.getUrl().getHost()) || "123.telco.example".equalsIgnoreCase(request.getUrl().getHost())) {
                    var uri = Uri.parse(url);
                    utilitys.getInstance().extraParams = WebViewHamiVideoActivity.buildExtraParamsStatic(uri);
                    if (uri.getQueryParameterNames().contains("cmd")) {
                        WebViewHamiVideoActivity.this.handleRedirect(uri.getQueryParameter("cmd"));
                        return true;
                    }
                    var page = uri.getPath().replace("/", "");
                    if (page.equalsIgnoreCase("Main") || page.equalsIgnoreCase("Bill")
                            || page.equalsIgnoreCase("Overview") || page.equalsIgnoreCase("My")) {
                        WebViewHamiVideoActivity.this.handleRedirect(page);
                    } else if (!page.equals("")) {
                        WebViewHamiVideoActivity.this.startEmbeddedService(page, "", "");
                    } else {
                        WebViewHamiVideoActivity.this.handleRedirect("Main");
                    }
                    return true;
                }

                // Everything not matched above gets default handling, which lets the WebView load
                // the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Both scripts are injected 500 ms and 800 ms after each page start, and skipped
                // if the WebView was destroyed in the meantime.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (WebViewHamiVideoActivity.this.webView != null) injectPlayerStyle();
                }, 500);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (WebViewHamiVideoActivity.this.webView != null) injectClickBlocker();
                }, 800);
            }

            // Adds a style rule that makes ins elements inside #player ignore pointer events.
            private void injectPlayerStyle() {
                var js = "javascript:(function() {";
                js += " var parent = document.getElementsByTagName('head').item(0);";
                js += " var style = document.createElement('style');";
                js += " style.innerHTML = '#player ins { pointer-events: none; }';";
                js += " parent.appendChild(style)";
                js += " })()";
                WebViewHamiVideoActivity.this.webView.loadUrl(js);
            }

            // Registers a capture-phase click listener that, only on the two video origins,
            // cancels clicks landing inside #player and logs a Toast command for WebChromeHandler
            // to forward back to handleCallAppCmd.
            private void injectClickBlocker() {
                var js = "javascript:document.addEventListener('click', function(event) {";
                js += "   console.log('>>>', window.origin);";
                js += "   if ([\"https://staging.video.example\", \"https://video.example\"].includes(window.origin)) {";
                js += "     var target = event.target;";

                js += "     var playerInsElement = target.closest('#player');";
                js += "     console.log('>>>', playerInsElement);";
                js += "     if (playerInsElement !== null) {";
                js += "         event.preventDefault();";
                js += "         event.stopPropagation();";
                js += "         console.log('>>>', 'player');";
                // The Java escapes leave backslash-quote pairs in the JavaScript string, which
                // JavaScript turns into plain quotes, so the console prints the prefix followed by
                // valid JSON.
                js += "         console.log('_CallAppCmd_ {\\\"cmd\\\":\\\"Toast\\\",\\\"value\\\":\\\"廣告後將播放精彩影片\\\"}');";
                js += "     }";

                js += "   }";
                js += " }, { capture: true });";
                WebViewHamiVideoActivity.this.webView.loadUrl(js);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses the loading dialog and refreshes the title bar; pageLoaded is set on
                // the first finish and never cleared here.
                if (WebViewHamiVideoActivity.this.loadingDialog != null && WebViewHamiVideoActivity.this.loadingDialog.isShowing()) {
                    WebViewHamiVideoActivity.this.loadingDialog.dismiss();
                }
                WebViewHamiVideoActivity.this.updateTitleBar(view.getTitle(), view.getUrl());
                if (!WebViewHamiVideoActivity.this.pageLoaded) {
                    WebViewHamiVideoActivity.this.pageLoaded = true;
                }
            }
        });

        if (this.dynamicTitle) {
            this.webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The gap between the scaled content bottom and the viewport bottom, e.g.
                    // content 3000 at scale 1.0 minus (height 1800 plus scroll 1200) gives 0.
                    var absEmpty = Math.abs(WebViewHamiVideoActivity.this.webView.getContentHeight()
                            * WebViewHamiVideoActivity.this.webView.getScale()
                            - (WebViewHamiVideoActivity.this.webView.getHeight() + WebViewHamiVideoActivity.this.webView.getScrollY()));
                    // Under one pixel means scrolled to the end and hides the toolbar; at the top
                    // it shows again, past 80 px it hides, and between 1 and 79 px the state is
                    // left unchanged.
                    if (absEmpty < 1.0f) {
                        WebViewHamiVideoActivity.this.slideToolbar(false, false);
                    } else if (WebViewHamiVideoActivity.this.webView.getScrollY() == 0) {
                        WebViewHamiVideoActivity.this.slideToolbar(true, false);
                    } else if (WebViewHamiVideoActivity.this.webView.getScrollY() >= 80) {
                        WebViewHamiVideoActivity.this.slideToolbar(false, false);
                    }
                }
            });
        }

        this.webView.getSettings().setTextZoom(100);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.setInitialScale(100);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);

        // Stays empty if the package lookup fails, so the marker is then appended without a
        // number.
        String versionCode = "";
        try {
            versionCode = String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
        } catch (Exception e) {
        }

        // mobile, android, iphone and mac are removed case-insensitively anywhere, e.g. Macintosh
        // becomes intosh. The marker check stops it being added again, because setupWebView runs
        // on every start and the WebView keeps its last user agent.
        var ua = this.replaceRegex(webView.getSettings().getUserAgentString(), "mobile", "");
        ua = this.replaceRegex(ua, "android", "");
        ua = this.replaceRegex(ua, "iphone", "");
        ua = this.replaceRegex(ua, "mac", "");
        if (!ua.contains(" com.galvonex.customerservice ")) {
            ua += " com.galvonex.customerservice " + versionCode + "version";
        }
        this.webView.getSettings().setUserAgentString(ua);
        this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    public final String replaceRegex(String source, String pattern, String value) {
        // pattern is compiled as a regular expression, so metacharacters in it are not matched
        // literally.
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(source).replaceAll(value);
    }

    public void updateTitleBar(String title, String url) {
        // An empty title is replaced by the host of the WebView's current URL; the subtitle shows
        // the host of url, or is cleared when url is empty.
        if ((this.webView != null) && TextUtils.isEmpty(title.toString())) {
            title = Uri.parse(this.webView.getUrl()).getHost();
        }
        ((TextView) this.findViewById(R.id.tvTitle)).setText(title);

        if (url.equals("")) {
            ((TextView) this.findViewById(R.id.tvSubTitle)).setText("");
        } else {
            var uri = Uri.parse(url);
            ((TextView) this.findViewById(R.id.tvSubTitle)).setText(uri.getHost());
        }
    }

    private void requestCameraPermission() {
        // Marked before the asynchronous Dexter check starts, so WebChromeHandler does not ask
        // again; the outcome lands later in cameraPermitted.
        this.cameraRequested = true;
        Dexter.withContext(this)
                .withPermission("android.permission.CAMERA")
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        WebViewHamiVideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toasty.info(WebViewHamiVideoActivity.this, "由於您的手機權限設定，拍照功能將無法使用。").show();
                            }
                        });
                        WebViewHamiVideoActivity.this.cameraPermitted = false;
                    }

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        WebViewHamiVideoActivity.this.cameraPermitted = true;
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest p, PermissionToken token) {
                        // The rationale step is skipped by continuing straight to the system
                        // prompt.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private File createImageFile() throws IOException {
        // Builds a name such as JPEG_yyyyMMdd_HHmmss_; createTempFile adds a unique suffix and
        // .jpg in the app's external pictures directory.
        var timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        var imageFileName = "JPEG_" + timeStamp + "_";
        var storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Recorded for onActivityResult, which reads it when the camera returns without a data
        // URI.
        this.cameraImagePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    private void handleRedirect(String cmd) {
        // Targets are tried in order: dashboard position, embedded service name, URL type,
        // activity class, else the raw command as a browser URL. Any resolved command finishes
        // this activity afterwards, while a command utilitys cannot parse leaves it open.
        if ((cmd == null) || cmd.equals("")) return;
        utilitys.RedirType redir = utilitys.getInstance().parseRedirType(cmd);
        if (redir != null) {
            if (redir.getDashboardPosition() != 0) {
                Intent dashIntent = new Intent(this, MainActivity.class);
                dashIntent.putExtra("redirCMD", cmd);
                this.startActivity(dashIntent);
            } else if (!redir.getServiceName().equals("")) {
                this.startEmbeddedService(redir.getServiceName(), redir.getTitle(), cmd);
            } else if (redir.getURLType() != null) {
                // The new instance gets no action bar but a dynamic title.
                this.openInNewActivity(redir.getURL(), redir.getTitle(), false, true);
            } else if (redir.getIntetClass() != null) {
                Intent launch = new Intent(this, redir.getIntetClass());
                this.startActivity(launch);
            } else {
                Intent browser = new Intent("android.intent.action.VIEW");
                browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browser.setData(Uri.parse(cmd));
                this.startActivity(browser);
            }
            this.finish();
        }
    }

    private void dialPhone(String number) {
        // Opens the dialer prefilled with the number; with no dialer installed, nothing happens.
        try {
            Intent dial = new Intent("android.intent.action.DIAL");
            dial.setData(Uri.parse("tel:" + number));
            this.startActivity(dial);
        } catch (ActivityNotFoundException e) {
        }
    }

    // Commands arrive from page JavaScript as console messages prefixed with "_CallAppCmd_".
    private void handleCallAppCmd(String msg) {
        var action = "";
        var actionTxt = "";
        try {
            if (msg.startsWith("_CallAppCmd_")) {
                // Everything after the prefix must be a JSON object, e.g. _CallAppCmd_
                // {"cmd":"TEL","value":"123"} dials 123; invalid or non-object JSON or a missing
                // cmd key throws and is caught below, so the message is ignored.
                var cmdJson = (JSONObject) JSONValue.parse(
                        msg.replace("_CallAppCmd_", "").trim());
                var imm = (InputMethodManager)
                        this.getSystemService(Context.INPUT_METHOD_SERVICE);
                action = cmdJson.get("cmd").toString();
                if (cmdJson.containsKey("value")) {
                    actionTxt = cmdJson.get("value").toString();
                }
                // Names match case-insensitively, so the page's Toast reaches TOAST; unknown names
                // do nothing.
                switch (action.toUpperCase()) {
                    case "TEL":
                        this.dialPhone(actionTxt);
                        break;
                    case "WEB":
                        final String webUrl = actionTxt;
                        // Runs 10 ms later on the main thread; telco links carrying cmd become an
                        // in-app redirect, anything else gets request parameters appended by
                        // utilitys and opens outside the app.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                var uri = Uri.parse(webUrl);
                                if (webUrl.contains("telco.example") && uri.getQueryParameterNames().contains("cmd")) {
                                    utilitys.getInstance().appendQueryParams(uri);
                                    WebViewHamiVideoActivity.this.handleRedirect(uri.getQueryParameter("cmd"));
                                } else {
                                    var target = utilitys.getInstance().appendRequestParams(webUrl, WebViewHamiVideoActivity.this);
                                    var browser = new Intent("android.intent.action.VIEW");
                                    browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    browser.setData(Uri.parse(target));
                                    WebViewHamiVideoActivity.this.startActivity(browser);
                                }
                            }
                        }, 10);
                        break;
                    case "QUIT":
                        // QUIT and GOTO are posted to the UI thread before finishing or
                        // redirecting.
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                WebViewHamiVideoActivity.this.finish();
                            }
                        });
                        break;
                    case "GOTO":
                        final String gotoCmd = actionTxt;
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                WebViewHamiVideoActivity.this.handleRedirect(gotoCmd);
                            }
                        });
                        break;
                    case "TOAST":
                        // Shows the page-supplied value as a custom toast; the injected click
                        // blocker relies on this to tell the user about the ad.
                        Toasty.custom(this, actionTxt,
                                this.getResources().getDrawable(R.drawable.toast_icon1),
                                this.getResources().getColor(2131034985),
                                this.getResources().getColor(R.color.cht_bule_b50),
                                1000, true, true).show();
                        break;
                }
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    private void queryDevices(String mode) {
        // 行動電話 selects only that type, all excludes three types, and all+MOD excludes two so MOD
        // devices stay; rows are read ordered by devicenumber.
        if (mode.equals("行動電話")) {
            this.deviceQuery = "devicetype=?";
            this.deviceQueryArgs = new String[]{"行動電話"};
        }
        if (mode.equals("all")) {
            this.deviceQuery = "devicetype<>? and devicetype<>? and devicetype<>?";
            this.deviceQueryArgs = new String[]{"隨身碼", "預付卡", "MOD"};
        }
        if (mode.equals("all+MOD")) {
            this.deviceQuery = "devicetype<>? and devicetype<>?";
            this.deviceQueryArgs = new String[]{"隨身碼", "預付卡"};
        }
        // Cleared before the query, so a database error leaves the list empty or holding only the
        // rows read so far.
        this.deviceList = new JSONArray();
        try {
            var helper = new ServiceDbHelper(this);
            var db = helper.getReadableDatabase();
            var c = db.query("device",
                    new String[]{"devicenumber", "devicetype", "nickname"},
                    this.deviceQuery, this.deviceQueryArgs, null, null, "devicenumber");
            if ((c != null) && (c.getCount() != 0)) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    try {
                        var entry = new JSONObject();
                        entry.put("deviceNo", c.getString(0));
                        entry.put("deviceType", c.getString(1));
                        // A null nickname becomes an empty string, so every entry has all three
                        // keys.
                        entry.put("nickName", c.getString(2) == null ? "" : c.getString(2));
                        this.deviceList.add(entry);
                        c.moveToNext();
                    } catch (Exception e) {
                    }
                }
            }
            c.close();
            db.close();
            helper.close();
        } catch (Exception e) {
        }
    }

    private void slideToolbar(boolean visible, boolean skip) {
        // Animates toolbar and WebView together by translationY, e.g. toolbar height 56: showing
        // moves the toolbar -56 to 0 and the WebView 0 to 56, and hiding reverses both. skip
        // forces a run even with no state change and shortens it from 600 ms to 1 ms.
        if ((this.toolbarVisible != visible) || skip) {
            this.toolbarVisible = visible;
            View toolbar = (LinearLayout) this.findViewById(R.id.webservice_toolbarContainer);
            FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            FrameLayout.LayoutParams wp = (FrameLayout.LayoutParams) this.webView.getLayoutParams();
            if (visible) {
                var tb = ObjectAnimator.ofFloat(toolbar, "translationY",
                        new float[]{(float) (tp.height * -1), 0.0f});
                tb.setDuration(skip ? (long) 1 : (long) 600);
                var wb = ObjectAnimator.ofFloat(this.webView, "translationY",
                        new float[]{0.0f, (float) tp.height});
                wb.setDuration(skip ? (long) 1 : (long) 600);
                tb.start();
                wb.start();
            } else {
                var tb = ObjectAnimator.ofFloat(toolbar, "translationY",
                        new float[]{0.0f, (float) (tp.height * -1)});
                tb.setDuration(skip ? (long) 1 : (long) 600);
                var wb = ObjectAnimator.ofFloat(this.webView, "translationY",
                        new float[]{(float) tp.height, 0.0f});
                wb.setDuration(skip ? (long) 1 : (long) 600);
                tb.start();
                wb.start();
            }
        }
    }

    private void startEmbeddedService(String serviceName, String title, String cmd) {
        // The name Cmd_ gets the whole command appended, e.g. command X gives Cmd_X; other names
        // pass through unchanged.
        if (serviceName.equals("Cmd_")) {
            serviceName = serviceName + cmd;
        }
        var intent = new Intent(this, EmbeddedServiceActivity.class);
        intent.putExtra("ServiceName", serviceName);
        intent.putExtra("ServiceTitle", title);
        this.startActivity(intent);
    }

    private void openInNewActivity(final String url, final String title,
                                   final boolean showBar, final boolean dynamic) {
        // Skipped when url equals this activity's own service URL ignoring case, so the same page
        // is not opened again on top of itself.
        if (this.serviceUrl.equalsIgnoreCase(url)) return;
        var intent = new Intent(this, WebViewHamiVideoActivity.class);
        intent.putExtra("ServiceTitle", title);
        intent.putExtra("ServiceURL", url);
        intent.putExtra("showActionBar", showBar);
        intent.putExtra("dynamicTitle", dynamic);
        this.startActivity(intent);
    }

    // The static accessors below let WebChromeHandler read and change this activity's fields and
    // reach its private helpers.
    public static boolean isBackNavEnabled(WebViewHamiVideoActivity activity) {
        return activity.backNavEnabled;
    }

    public static boolean isLoadingCancelled(WebViewHamiVideoActivity activity) {
        return activity.loadingCancelled;
    }

    public static boolean isAdPlaying(WebViewHamiVideoActivity activity) {
        return activity.adPlaying;
    }

    public static boolean isCameraRequested(WebViewHamiVideoActivity activity) {
        return activity.cameraRequested;
    }

    public static String getLastUrl(WebViewHamiVideoActivity activity) {
        return activity.lastUrl;
    }

    public static ValueCallback getFilePathCallback(WebViewHamiVideoActivity activity) {
        return activity.filePathCallback;
    }

    public static ProgressDialog getLoadingDialog(WebViewHamiVideoActivity activity) {
        return activity.loadingDialog;
    }

    public static void setBackNavEnabled(WebViewHamiVideoActivity activity, boolean enabled) {
        activity.backNavEnabled = enabled;
    }

    public static void setLastUrl(WebViewHamiVideoActivity activity, String url) {
        activity.lastUrl = url;
    }

    @SuppressLint("NewApi")
    public static void hideSystemUI(View view) {
        view.setSystemUiVisibility(5380);
    }

    public static void setFilePathCallback(WebViewHamiVideoActivity activity, ValueCallback callback) {
        activity.filePathCallback = callback;
    }

    public static void requestCameraPermissionStatic(WebViewHamiVideoActivity activity) {
        activity.requestCameraPermission();
    }

    public static File createImageFileStatic(WebViewHamiVideoActivity activity) throws IOException {
        return activity.createImageFile();
    }

    public static void forwardCallAppCmd(WebViewHamiVideoActivity activity, String msg) {
        activity.handleCallAppCmd(msg);
    }

    public static String buildExtraParamsStatic(Uri uri) {
        return buildExtraParams(uri);
    }

    // Serialises the query parameters, except cmd/source/identifier, as extra JSON members.
    private static String buildExtraParams(Uri uri) {
        // Each pair gets a leading comma so the result can be spliced after existing JSON members,
        // e.g. ?a=1&cmd=x&b=2 gives ,"a":"1","b":"2"; no other parameters gives an empty string.
        String params = "";
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals("cmd") && !name.equals("source") && !name.equals("identifier")) {
                params = params + String.format(",\"%s\":\"%s\"", escapeJson(name), escapeJson(uri.getQueryParameter(name)));
            }
        }
        return params;
    }

    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public void enterFullscreen(View video, WebChromeClient.CustomViewCallback cb) {
        // Portrait switches to landscape and the toolbar slides away before the video is attached.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        this.slideToolbar(false, false);

        // While a full-screen view is already showing, the new one is reported hidden at once and
        // not shown.
        if (this.customView != null) {
            cb.onCustomViewHidden();
            return;
        }

        this.contentContainer = (FrameLayout) this.findViewById(R.id.webview_container);
        this.fullscreenContainer = new FrameLayout(this);
        this.fullscreenContainer.addView(video, new FrameLayout.LayoutParams(-1, -1));

        // After 500 ms the overlay goes into the window manager with fixed window parameters; only
        // then are the view and callback recorded and the normal container hidden.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                var params = new WindowManager.LayoutParams(
                        -1, -1, 2, 1024, -3);
                try {
                    WebViewHamiVideoActivity.this.windowManager.addView(
                            WebViewHamiVideoActivity.this.fullscreenContainer, params);
                } catch (Exception e) {
                }
                WebViewHamiVideoActivity.this.customView = video;
                WebViewHamiVideoActivity.this.customViewCallback = cb;
                WebViewHamiVideoActivity.this.contentContainer.setVisibility(8);
            }
        }, 500);
    }

    // Reverses enterFullscreen and is reached from WebChromeHandler's onHideCustomView and from
    // back press.
    public void exitFullscreen() {
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.slideToolbar(true, false);
        // After 500 ms the overlay is removed, customView cleared, WebView told the view is hidden
        // and the normal container shown again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WebViewHamiVideoActivity.this.fullscreenContainer != null) {
                    try {
                        WebViewHamiVideoActivity.this.windowManager.removeView(
                                WebViewHamiVideoActivity.this.fullscreenContainer);
                    } catch (Exception e) {
                    }
                    WebViewHamiVideoActivity.this.fullscreenContainer = null;
                }
                WebViewHamiVideoActivity.this.customView = null;
                WebViewHamiVideoActivity.this.customViewCallback.onCustomViewHidden();
                WebViewHamiVideoActivity.this.contentContainer.setVisibility(0);
            }
        }, 500);
    }

    @Override
    public void onBackPressed() {
        // Back leaves full screen first; otherwise it goes back in history unless the page is the
        // service URL itself or there is no history, in which case the activity closes normally.
        if (this.customView != null) {
            this.exitFullscreen();
            return;
        }
        if (!(this.serviceUrl.equals(this.webView.getUrl())) && this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                // Toolbar back also resets the height changed for play pages back to -1 and
                // re-enables the one-time ad toast before stepping back.
                if (!(this.serviceUrl.equals(this.webView.getUrl())) && this.webView.canGoBack()) {
                    var params = new FrameLayout.LayoutParams(this.webView.getLayoutParams());
                    params.height = -1;
                    this.webView.setLayoutParams(params);
                    this.backNavEnabled = true;
                    this.webView.goBack();
                } else {
                    this.onBackPressed();
                }
                break;
            // Close goes straight to the superclass, skipping WebView history and full-screen
            // handling.
            case R.id.btnClose:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        Uri[] results = null;
        Uri[] results2 = null;
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
            // A successful crop passes the cropped file URI to the pending chooser callback; a
            // cancelled or failed crop completes it with null.
            case com.yalantis.ucrop.UCrop.REQUEST_CROP:
                if (resCode == RESULT_OK) {
                    results2 = new Uri[]{com.yalantis.ucrop.UCrop.getOutput(data)};
                    this.filePathCallback.onReceiveValue(results2);
                    this.filePathCallback = null;
                    return;
                }
                if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(null);
                    this.filePathCallback = null;
                }
                return;
            // Code 1000 is the chooser opened by WebChromeHandler; after it the callback always
            // receives a value, null on cancel or error, and is then cleared.
            case 1000:
                if (this.filePathCallback == null) return;
                if (resCode == RESULT_OK) {
                    try {
                        // With no data string the result is the camera photo: it is copied into
                        // the cache directory through FileUtils, and the callback receives a
                        // FileProvider URI for the original file at cameraImagePath.
                        if ((data == null) || (data.getDataString() == null)) {
                            var uri = Uri.parse(this.cameraImagePath);
                            var copiedPath = FileUtils.resolveFileFromUri(this, uri);
                            var cacheDir = FileUtils.getCacheDirectory(this);
                            var destFile = FileUtils.copyToDirectory(copiedPath, cacheDir);
                            String cachePath = null;
                            if (destFile != null) {
                                cachePath = destFile.getAbsolutePath();
                                FileUtils.saveUriPath(this, uri, cachePath);
                            }
                            var fileUri = FileProvider.getUriForFile(
                                    this,
                                    "com.galvonex.custservice.fileprovider",
                                    new File(uri.getPath()));
                            results = new Uri[]{fileUri};
                        } else {
                            // Otherwise the content URI returned by the picker is passed through
                            // unchanged.
                            var dataString = data.getDataString();
                            Log.d(this.logTag, dataString);
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    } catch (Exception e) {
                        results = null;
                    }
                }
                this.filePathCallback.onReceiveValue(results);
                this.filePathCallback = null;
                return;
            default:
                return;
        }
    }

}
