/*
 * A WebView subclass that hosts one embedded customer-service page, chosen by pageName, inside the
 * app. The constructor calls initialize, which configures the view, builds the page URL (a direct
 * link, an event-site init URL, or a portal URL with a hex-encoded login payload), loads it and
 * installs the chrome and view clients. Page progress drives three things: a 5-second no-internet
 * retry timer, a progress dialog that also hides the view, and the showRequested flag that setShow
 * checks before making the view visible. Commands for the host travel as strings through
 * MessageListener, and window insets are turned into top and bottom margins.
 */
package com.galvonex.custservice.chtui;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.storage.ServiceDbHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.custservice.NOInternetRetryActivity;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ServiceWebView extends WebView {
    public String logTag = "SVC-" + getClass().getSimpleName();
    public String pageName = "";
    /**
     * True while the host has this page selected. closeProgress only restores visibility when it
     * is set, and SETBLUR console messages are only forwarded while it is set.
     */
    public boolean shown = false;
    /**
     * Set once onPageFinished has seen progress of at least 80; setShow needs it (or the shared
     * force flag) before making the view visible. loadPage and reloadPage clear it so the next
     * finished load sets it again.
     */
    public boolean showRequested = false;
    public String pageParameters = "";
    /**
     * Login state at the last load; loadPage and reloadPage compare it with the current state to
     * decide whether a reload is needed.
     */
    public boolean lastLoggedIn = false;
    public String url = "";
    /**
     * Latest WebChromeClient progress (0 to 100), read by the retry timer and by onPageFinished.
     */
    public int progress = 0;
    public boolean preloadEnabled = false;
    public boolean forceReload;
    public boolean keepVisible = false;
    public boolean showLoading = true;
    public String appTitle = "";
    public String currentPath = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Runnable retryTask;
    /**
     * Stops one timeout from firing the retry command twice; scheduleRetryTimeout resets it for
     * each new load.
     */
    public boolean retryScheduled = false;

    public final void cancelRetryTask() {
        if (retryTask != null) {
            mainHandler.removeCallbacks(retryTask);
            retryTask = null;
        }
    }

    /**
     * Arms a single 5-second watchdog after a load starts. If progress is still below 30 when it
     * fires, the host receives a NoInternetRetry command. onProgressChanged cancels the watchdog
     * once progress reaches 30, so a page that starts quickly never triggers it.
     */
    public final void scheduleRetryTimeout() {
        // Cancelling first keeps at most one watchdog pending when loads are started back to back.
        cancelRetryTask();
        retryScheduled = false;
        retryTask = new Runnable() {
            @Override
            public void run() {
                if (progress < 30 && !retryScheduled) {
                    retryScheduled = true;
                    if (messageListener != null) {
                        messageListener.onMessage(ServiceWebView.this, "_CallAppCmd_ {\"cmd\":\"NoInternetRetry\"}");
                    }
                }
            }
        };
        mainHandler.postDelayed(retryTask, 5000);
    }

    public MessageListener messageListener;

    /**
     * Context passed to initialize; it stays null if initialize returned early on an empty
     * pageName, and updateMoreInfoTopSpace checks for that.
     */
    public Context context;
    /**
     * Padding captured by applyWindowInsets, used as the base for the margins; it must be set
     * before computeInsets runs.
     */
    public Rect paddingRect;

    /**
     * Turns the current insets into layout margins. Bottom space is the largest of the keyboard,
     * display-cutout and system-gesture bottoms; for example 0, 0 and 48 give 48. Top space is the
     * status-bar height. With show true both are zero, so the view spans the full window.
     */
    public final WindowInsetsCompat computeInsets(boolean show, View v, WindowInsetsCompat insets) {
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        Insets tappable = insets.getInsets(WindowInsetsCompat.Type.systemGestures());

        int bottomSafe = Math.max(Math.max(ime.bottom, nav.bottom), tappable.bottom);
        int topSafe = statusBars.top;

        if (show) {
            topSafe = 0;          // 全螢幕：上半不留白
            bottomSafe = 0;       // 全螢幕：下半不留白
        }

        // The cast needs MarginLayoutParams; the LinearLayout.LayoutParams set in initialize
        // satisfies it.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.topMargin = paddingRect.top + topSafe;
        lp.bottomMargin = paddingRect.bottom + bottomSafe;

        // Returning CONSUMED stops these insets from reaching child views, so they are not applied
        // a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Posts to the main thread and reloads only when forced or when the login state changed since
     * the last load. For example, logging out flips isLoggedIn, so a later loadPage(false)
     * rebuilds the URL with the new account data.
     */
    public void loadPage(boolean forcetoClearData) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                forceReload = forcetoClearData;
                if (forceReload == true || lastLoggedIn != LoginManager.getInstance().isLoggedIn()) {
                    // Recording the new state here makes a repeat call with no change a no-op.
                    lastLoggedIn = LoginManager.getInstance().isLoggedIn();
                    // Clearing the flag lets onPageFinished run its injection again and gates
                    // visibility until the new page is far enough along.
                    showRequested = false;
                    showProgress("載入中..");
                    buildPageUrl();
                    loadUrl(url);
                    scheduleRetryTimeout();
                }
            }
        });
    }

    /**
     * Same reload test as loadPage, but it shows no progress dialog and arms no retry watchdog, so
     * it suits silent refreshes.
     */
    public void reloadPage(boolean forcetoClearData) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                forceReload = forcetoClearData;
                if (forceReload == true || lastLoggedIn != LoginManager.getInstance().isLoggedIn()) {
                    lastLoggedIn = LoginManager.getInstance().isLoggedIn();
                    showRequested = false;
                    buildPageUrl();
                    loadUrl(url);
                }
            }
        });
    }

    /**
     * Progress dialog shared with the host; initialize replaces it with the dialog the caller
     * passed in.
     */
    public ProgressDialog pDialog;
    /**
     * Separate main-thread handler used only for the dialog's auto-dismiss task.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable progressTask;

    public final void dismissProgress() {
        this.closeProgress();
    }

    /**
     * Cancels the pending auto-dismiss, closes the dialog and shows the view again only if the
     * page is currently selected; a hidden page stays invisible.
     */
    public void closeProgress() {
        try {
            if (progressTask != null) {
                handler.removeCallbacks(progressTask);
                progressTask = null;
            }
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();

            }
            if (shown) setVisibility(View.VISIBLE);
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing when a dialog is already showing, including a caller-supplied one. Otherwise it
     * hides the view, shows a new transparent dialog carrying the given text, and schedules
     * dismissProgress after 5 seconds so a stalled page cannot leave the dialog up.
     */
    public void showProgress(String Message) {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                return;
            }
            if (progressTask != null) {
                handler.removeCallbacks(progressTask);
            }
            // The view stays invisible until closeProgress runs with shown set.
            setVisibility(View.INVISIBLE);
            pDialog = new ProgressDialog(this.getContext());
            pDialog.setCancelable(true);
            pDialog.show();
            pDialog.setContentView(com.galvonex.custservice.R.layout.dialog_message);
            pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            TextView TVMessage = (TextView) pDialog.findViewById(com.galvonex.custservice.R.id.tvDialogTitle);
            TVMessage.setText(Message);

            progressTask = () -> this.dismissProgress();
            handler.postDelayed(progressTask, 5000);     // auto-dismiss after 5s
        } catch (Exception ex) {
            String error = ex.toString();
        }
    }

    /**
     * Variant that also sets preloadEnabled; the other constructor leaves it false.
     */
    public ServiceWebView(Context context, String pageName, String title, ProgressDialog progress, String pageParameters, MessageListener listener, boolean preloadIntends, boolean vis, boolean showProgress) {
        super(context);
        preloadEnabled = preloadIntends;
        keepVisible = vis;
        showLoading = showProgress;
        initialize(context, pageName, title, progress, pageParameters, listener);
    }

    public ServiceWebView(Context context, String pageName, String title, ProgressDialog progress, String pageParameters, MessageListener listener, boolean vis, boolean showProgress) {
        super(context);
        keepVisible = vis;
        showLoading = showProgress;
        initialize(context, pageName, title, progress, pageParameters, listener);
    }

    /**
     * Configures and loads the page; an empty pageName returns at once and leaves the view
     * unconfigured and unloaded. Fields are stored before showProgress and URL building, because
     * both read them.
     */
    public void initialize(Context context, String pageName, String title, ProgressDialog progress, String pageParameters, MessageListener listener) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        this.context = context;
        this.pageName = pageName;
        this.pDialog = progress;
        this.pageParameters = pageParameters;
        this.lastLoggedIn = LoginManager.getInstance().isLoggedIn();
        this.messageListener = listener;
        this.shown = false;
        this.appTitle = title;
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        setIMGPreload(true);
        getSettings().setTextZoom(100);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setUseWideViewPort(true);
        setInitialScale(100);
        // Only this page is loaded with caching disabled; every other page follows the server's
        // cache headers.
        if (pageName.equalsIgnoreCase("BadmintonSignin")) {
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不許軟體開啟Cache
        } else {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 依Header決定是否Cache
        }
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        clearCache(false);
        // A per-page preference holds the app version the page last ran under. When it differs,
        // session cookies, the disk cache and history are cleared and the new version is stored,
        // so this happens once per page per app version.
        if (!utilitys.getInstance().appVersion.equals(utilitys.getInstance().getPreference(context, "SPAVERSION" + pageName))) {
            CookieManager.getInstance().removeSessionCookie();
            clearCache(true);
            clearHistory();
            utilitys.getInstance().setPreference(context, "SPAVERSION" + pageName, utilitys.getInstance().appVersion);
        }
        // Fills deviceList with the rows whose type matches this filter string.
        loadDeviceList("行動電話");
        if (showLoading) showProgress("載入中...");
        String subversion = "";
        try {
            // If the package lookup fails, subversion stays empty and the user agent ends in just
            // "version".
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            subversion = String.valueOf(versionCode);
        } catch (Exception e) {

        }
        String defaultUserAgent = getSettings().getUserAgentString();
        // Adds an app marker plus the version code to the default agent; version code 57 yields
        // "... 57version".
        String customUserAgent = defaultUserAgent + " com.galvonex.customerservice " + subversion + "version";
        getSettings().setUserAgentString(customUserAgent);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // A pageName that is already a URL is loaded as is.
        if (pageName.startsWith("http")) {
            url = pageName;
        } else if (pageName.equalsIgnoreCase("HappyLNY") || pageName.equalsIgnoreCase("LuckyDraw") || pageName.equalsIgnoreCase("HappyDarts") || pageName.equalsIgnoreCase("Taekwondo") || pageName.equalsIgnoreCase("TaekwondoRecord")) {
            logTag = "SVC-" + getClass().getSimpleName() + "-" + pageName;
            url = utilitys.getInstance().qaMode ?
                    "https://events-staging.example/" :
                    "https://events.example/";
            // Event pages get an init URL carrying the token, default device number, device
            // identifier and the page name as path.
            String query = String.format(url + "init?inapp=true&access_token=%s&deviceno=%s&identifier=%s&path=%s"
                    , LoginManager.getInstance().otpwToken
                    , LoginManager.getInstance().defaultDeviceNo
                    , LoginManager.getInstance().deviceId
                    , pageName);
            url = query;
        } else {
            logTag = "SVC-" + getClass().getSimpleName() + "-" + pageName;
            // These five pages load the bare portal URL; onPageFinished then tells the page which
            // view to open by injecting JavaScript.
            if (pageName.equals("AppMessage") || pageName.equals("CoolAddon") || pageName.equals("MobileRateSuggest") || pageName.equals("TelRateSuggest") || pageName.equals("ModReset")) {
                url = utilitys.getInstance().qaMode ?
                        "https://portal-staging.example/EmbeddedService" :
                        "https://portal.example/EmbeddedService";
            } else {
                // The login payload is built by plain string concatenation. account is
                // memberCustId, or loginId when memberCustId is null or empty, and accountType is
                // "sms", "chtmember", or empty when not logged in.
                String payload = "{\"identifier\": \"" + LoginManager.getInstance().deviceId + "\"" +
                        ",\"source\": \"APP\"" +
                        ",\"token\": \"" + LoginManager.getInstance().otpwToken + "\"" +
                        ", \"page\": \"" + pageName + "\"" +
                        ",\"account\": \"" + (LoginManager.getInstance().memberCustId == null || LoginManager.getInstance().memberCustId.equals("") ? LoginManager.getInstance().loginId : LoginManager.getInstance().memberCustId) + "\"" +
                        ",\"parameters\": {" + this.pageParameters + "}, \"deviceNo\": \"" + LoginManager.getInstance().defaultDeviceNo + "\"" +
                        ",\"accountType\": \"" + (LoginManager.getInstance().isLoggedIn() ? (LoginManager.getInstance().smsLogin ? "sms" : "chtmember") : "") + "\"}";
                url = utilitys.getInstance().qaMode ? "https://portal-staging.example/EmbeddedService?InApp={HEX}" : "https://portal.example/EmbeddedService?InApp={HEX}";
                // The payload is passed through toHex40 and put in the InApp query parameter.
                url = url.replace("{HEX}", utilitys.getInstance().toHex40(payload));
            }
        }

        loadUrl(url);
        // The watchdog starts right after loadUrl, so it measures how long this first load takes
        // to reach 30 percent.
        scheduleRetryTimeout();
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Any alert containing QUIT is cancelled and reported as handled, so no dialog
                // appears.
                if (message.contains("QUIT")) {
                    result.cancel();
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Messages containing SETBLUR, in any case, reach the host only while the page is
                // shown; every other console message is always forwarded.
                if (consoleMessage.message().toUpperCase().contains("SETBLUR")) {
                    if (shown && messageListener != null) {
                        messageListener.onMessage(ServiceWebView.this, consoleMessage.message());
                    }
                } else {
                    if (messageListener != null) {
                        messageListener.onMessage(ServiceWebView.this, consoleMessage.message());
                    }
                }
                return super.onConsoleMessage(consoleMessage);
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
            public void onHideCustomView() {
                super.onHideCustomView();
                messageListener.onMessage(ServiceWebView.this, "_CallAppCmd_ {\"cmd\":\"hideCustomView\",\"value\":\"\"}");
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // The fullscreen view and its callback are kept in the shared utilitys instance so
                // the host can show and later close them.
                utilitys.getInstance().customView = view;
                utilitys.getInstance().customViewCallback = callback;
                messageListener.onMessage(ServiceWebView.this, "_CallAppCmd_ {\"cmd\":\"showCustomView\",\"value\":\"\"}");
            }

            @Override
            public void onProgressChanged(WebView sender, int progress) {
                ServiceWebView.this.progress = progress;
                // Progress of 30 counts as proof of connectivity and cancels the retry watchdog.
                if (progress >= 30) {
                    cancelRetryTask();
                }
                if (progress >= 70) {
                    // At 70 percent any no-internet retry screen still showing is closed.
                    if (NOInternetRetryActivity.isShowing()) {
                        NOInternetRetryActivity.finishIfShowing();
                    }
                }
                if (progress == 100) {
                    try {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() { // This method will be executed once the timer is over
                                if (sender.getUrl() != null) {
                                    String path = sender.getUrl().replace("https://" + Uri.parse(sender.getUrl()).getHost(), "");
                                    if (!currentPath.equals(path)) {
                                        String tag = sender.getTitle();
                                        // Pages with this particular title are logged with
                                        // appTitle in front to tell them apart.
                                        if (tag.equals("線上客服中心")) {
                                            tag = appTitle + " | " + tag;
                                        }
                                        utilitys.getInstance().logScreenView(context, tag, path);
                                        currentPath = path;
                                    }
                                }
                            }
                        }, 1000);
                    } catch (Exception et) {

                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (utilitys.getInstance().fileCallback != null) {
                    // A pending earlier request is answered with null so it finishes before the
                    // new callback replaces it.
                    utilitys.getInstance().fileCallback.onReceiveValue(null);
                }
                utilitys.getInstance().fileCallback = filePathCallback;

                // Returning true keeps the request open until the stored fileCallback is answered.
                return true;
            }

        });
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs once per load, after progress reaches 80. The JavaScript call passes the
                // same login values as the URL payload plus the page path; it is only run for the
                // five bare-URL pages. Setting showRequested here is what lets setShow reveal the
                // view.
                if (showRequested == false && ServiceWebView.this.progress >= 80) {
                    String app = "javascript:window.vm.EmbeddedService('APP'," +
                            " '" + (LoginManager.getInstance().isLoggedIn() ? (LoginManager.getInstance().smsLogin ? "sms" : "chtmember") : "") + "'," +
                            " '" + (LoginManager.getInstance().memberCustId == null || LoginManager.getInstance().memberCustId.equals("") ? LoginManager.getInstance().loginId : LoginManager.getInstance().memberCustId) + "'," +
                            " '" + LoginManager.getInstance().deviceId + "'," +
                            " '" + LoginManager.getInstance().otpwToken + "'," +
                            " '/" + pageName + "', " +
                            "'" + LoginManager.getInstance().defaultDeviceNo + "'" +
                            ", {" + pageParameters + "}" +
                            ")";
                    if (pageName.equals("AppMessage") || pageName.equals("CoolAddon") || pageName.equals("MobileRateSuggest") || pageName.equals("TelRateSuggest") || pageName.equals("ModReset")) {
                        ServiceWebView.this.loadUrl(app);
                    }
                    forceReload = false;
                    showRequested = true;
                }
                // For these four tab pages the dialog closes only when the finished URL is the
                // embedded-service page, so intermediate pages keep it up. Other pages close it
                // 500 ms after any finish, unless the 5-second auto-dismiss has already done so.
                if (pageName.equals("Main") || pageName.equals("Bill") || pageName.equals("Overview") || pageName.equals("My")) {
                    if (url.contains("EmbeddedService")) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() { // This method will be executed once the timer is over
                                closeProgress();
                            }
                        }, 500);
                    }
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() { // This method will be executed once the timer is over
                            closeProgress();
                        }
                    }, 500);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any main-frame load error is reported to the host as NoInternet.
                messageListener.onMessage(ServiceWebView.this, "_CallAppCmd_ {\"cmd\":\"NoInternet\"}");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String hamiitem = request.getUrl().toString();
                utilitys.getInstance().openHamiVideo("OTT", hamiitem);
                JSONArray hamiUrls = utilitys.getInstance().blockedUrls;
                for (int i = 0; i < hamiUrls.size(); i++) {
                    if (hamiitem.contains((String) hamiUrls.get(i))) {
                        messageListener.onMessage(ServiceWebView.this, "_CallAppCmd_ {\"cmd\":\"openHamivideoApp\",\"value\":\"\"}");
                        return true;
                    }
                }
                if (request.getUrl().toString().startsWith("http")) {
                    if (urlChangeListener != null) {
                        urlChangeListener.onUrlChanged(request.getUrl().toString());
                    } else {
                        view.loadUrl(request.getUrl().toString());
                    }
                }
                return true;
            }
        });
    }

    public JSONArray deviceList;
    public String deviceQuery = null;
    public String[] deviceQueryArgs = null;

    /**
     * Picks a query for the filter: the mobile filter matches one device type and "all" excludes
     * three types. Any other filter keeps the previous query, or null, which matches every row.
     * Rows come back ordered by device number, and a null nickname becomes an empty string.
     */
    public final void loadDeviceList(String filter) {
        if (filter.equals("行動電話")) {
            deviceQuery = "devicetype=?";
            deviceQueryArgs = new String[]{"行動電話"};
        } else if (filter.equals("all")) {
            deviceQuery = "devicetype<>? and devicetype<>? and devicetype<>?";
            deviceQueryArgs = new String[]{"隨身碼", "預付卡", "MOD"};
        }
        // The list is replaced on every call, so a failed query leaves it empty rather than stale.
        deviceList = new JSONArray();

        try {
            ServiceDbHelper dbHelper = new ServiceDbHelper(this.getContext());
            android.database.sqlite.SQLiteDatabase sqlDB = dbHelper.getReadableDatabase();
            android.database.Cursor cs = sqlDB.query("device", new String[]{
                            "devicenumber", "devicetype", "nickname"
                    }, deviceQuery, deviceQueryArgs, null, null,
                    "devicenumber");
            if (cs != null && cs.getCount() != 0) {
                cs.moveToFirst();
                while (!cs.isAfterLast()) {
                    try {
                        JSONObject deviceItem = new JSONObject();
                        deviceItem.put("deviceNo", cs.getString(0));
                        deviceItem.put("deviceType", cs.getString(1));
                        deviceItem.put("nickName", cs.getString(2) == null ? "" : cs.getString(2));
                        deviceList.add(deviceItem);
                        cs.moveToNext();
                    } catch (Exception eee) {
                    }
                }

            }
            cs.close();
            sqlDB.close();
            dbHelper.close();
        } catch (Exception e) {
        }

    }

    /**
     * Rebuilds url for loadPage and reloadPage. Unlike initialize it has no event-page branch, so
     * event pages get the hex payload URL here, and the parameters come from getPageUrl instead of
     * pageParameters.
     */
    public final void buildPageUrl() {
        String params = utilitys.getInstance().getPageUrl(context, pageName, null);
        if (pageName.startsWith("http")) {
            url = pageName;
        } else {
            logTag = "SVC-" + getClass().getSimpleName() + "-" + pageName;
            if (pageName.equals("AppMessage") || pageName.equals("CoolAddon") || pageName.equals("MobileRateSuggest") || pageName.equals("TelRateSuggest") || pageName.equals("ModReset")) {
                url = utilitys.getInstance().qaMode ?
                        "https://portal-staging.example/EmbeddedService" :
                        "https://portal.example/EmbeddedService";
            } else {
                String payload = "{\"identifier\": \"" + LoginManager.getInstance().deviceId + "\"" +
                        ",\"source\": \"APP\"" +
                        ",\"token\": \"" + LoginManager.getInstance().otpwToken + "\"" +
                        ", \"page\": \"" + pageName + "\"" +
                        ",\"account\": \"" + (LoginManager.getInstance().memberCustId == null || LoginManager.getInstance().memberCustId.equals("") ? LoginManager.getInstance().loginId : LoginManager.getInstance().memberCustId) + "\"" +
                        ",\"parameters\": {" + params + "}, \"deviceNo\": \"" + LoginManager.getInstance().defaultDeviceNo + "\"" +
                        ",\"accountType\": \"" + (LoginManager.getInstance().isLoggedIn() ? (LoginManager.getInstance().smsLogin ? "sms" : "chtmember") : "") + "\"}";
                url = utilitys.getInstance().qaMode ? "https://portal-staging.example/EmbeddedService?InApp={HEX}" : "https://portal.example/EmbeddedService?InApp={HEX}";
                url = url.replace("{HEX}", utilitys.getInstance().toHex40(payload));
            }
        }
    }

    /**
     * Tells the page how much top space to reserve: the status-bar height in dp times a ratio. The
     * listed pages get 1.2, or 1.7 on screens more than twice as tall as wide (1.9 for one brand).
     * A 1080x2400 screen has ratio 2.22, so with a 24 dp status bar it gets about 40.8. All other
     * pages get ratio 0 and send "0.0".
     */
    public void updateMoreInfoTopSpace() {
        if (this.context == null) return;

        double ratio = 0;
        if (this.pageName.equals("Main") || (this.pageName.equals("Bill") && utilitys.getInstance().billEnabled) || this.pageName.equals("Overview") || this.pageName.equals("My") || this.pageName.equals(utilitys.getInstance().eShopContent) || this.pageName.equals(utilitys.getInstance().mediaContent) || this.pageName.equals(utilitys.getInstance().storeContent)) {
            float screenWidth = utilitys.getInstance().getScreenWidth();
            float screenHeight = utilitys.getInstance().getScreenHeight();
            float aspectRatio = screenHeight / screenWidth;
            // The width check keeps an unknown screen size of zero out of the tall-screen branch.
            if (screenWidth > 0 && aspectRatio > 2) {
                String manufacturer = android.os.Build.BRAND;
                // 检查厂商是否为三星
                if (manufacturer.toLowerCase(java.util.Locale.ROOT).contains("samsung")) {
                    ratio = 1.9; // 三星长屏幕的比例
                } else {
                    ratio = 1.7; // 其他厂商长屏幕的基本比例
                }
            } else {
                ratio = 1.2; // 默认比例
            }
        }
        float spaceHeight = utilitys.getInstance().getStatusBarDp(this.context) * (float) ratio;
        String script = "window.vm.EmbeddedServiceMoreInfo" + "('APP'" +
                ", {" +
                "\"topspace\":\"" + spaceHeight + "\"" +
                "})";
        loadUrl("javascript:" + script);
    }

    public void markShowRequested(boolean value) {
        showRequested = value;
    }

    public void removeSpaView() {
        // Clears the page's localStorage through a javascript: URL.
        String script = "javascript:" + "localStorage.clear()";
        loadUrl(script);
    }

    public void sendParams(String moreInfo) {
        // moreInfo is appended right after getParamsJson's text inside the same braces, so
        // together they must form valid object members.
        String script = "window.vm.EmbeddedServiceMoreInfo" + "('APP'" +
                ", {" +
                utilitys.getInstance().getParamsJson() +
                moreInfo +
                "})";
        loadUrl("javascript:" + script);
    }

    public void resumePage() {
        String strTimestamps = "";
        try {
            // Sends the resume time as backPage; if formatting throws, an empty string is sent.
            java.text.DateFormat sdf = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.TRADITIONAL_CHINESE);
            Date now = new Date();
            strTimestamps = sdf.format(now);
        } catch (Exception eee) {
        }
        String script = "window.vm.EmbeddedServiceMoreInfo" + "('APP'" +
                ", {" +
                "\"backPage\":\"" + strTimestamps + "\"" +
                "})";
        loadUrl("javascript:" + script);
    }

    public void onShown() {
        setWebviewHeight(true);
    }

    /**
     * Takes the current padding as the base, sets light status-bar and navigation-bar appearance,
     * installs the listener that runs computeInsets with this show value, and asks for a fresh
     * inset pass. The Activity cast requires the view's context to be an Activity.
     */
    public final void applyWindowInsets(boolean show) {
        // 保留初始 padding
        paddingRect = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(((Activity) getContext()).getWindow(), ServiceWebView.this);
        wic.setAppearanceLightStatusBars(true);
        wic.setAppearanceLightNavigationBars(true);

        // 套用 WindowInsets：只在非全螢幕時補上 margins
        ViewCompat.setOnApplyWindowInsetsListener(ServiceWebView.this, (v, insets) -> computeInsets(show, v, insets));

        ViewCompat.requestApplyInsets(ServiceWebView.this);
    }

    public void setWebviewHeight(boolean show) {
        // 若還沒 attach，等到附著後再套用
        if (!ServiceWebView.this.isAttachedToWindow()) {
            // Insets and the window are only available once the view is attached, so the work
            // waits for attachment. The listener removes itself so it runs once.
            ServiceWebView.this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    ServiceWebView.this.removeOnAttachStateChangeListener(this);
                    applyWindowInsets(show);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        } else {
            applyWindowInsets(show);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for insets again after each attach so the installed listener recomputes the
        // margins.
        ViewCompat.requestApplyInsets(ServiceWebView.this);
    }

    public void setIMGPreload(boolean isPreload) {

    }

    public interface MessageListener {

        public abstract void onMessage(ServiceWebView wv, String msg);

    }

    public interface ScrollChangeListener {
        void onScrollToTop(int l, int t, int oldl, int oldt);

        void onScrollToBottom(int l, int t, int oldl, int oldt);

        void onScrolledMiddle(int l, int t, int oldl, int oldt);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollChangeListener == null) return;

        float webPageHeight = getContentHeight() * getScale();
        float screenHeight = getHeight() + getScrollY();

        if (Math.abs(webPageHeight - screenHeight) < 1) { // 判斷是否滑到底部
            scrollChangeListener.onScrollToBottom(l, t, oldl, oldt);
        } else if (getScrollY() == 0) {
            scrollChangeListener.onScrollToTop(l, t, oldl, oldt);
        } else {
            scrollChangeListener.onScrolledMiddle(l, t, oldl, oldt);
        }
    }

    public ScrollChangeListener scrollChangeListener;

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    public interface UrlChangeListener {
        void onUrlChanged(String url);
    }

    public UrlChangeListener urlChangeListener;

    public void setOnURLChangeListener(UrlChangeListener urlChangeListener) {
        this.urlChangeListener = urlChangeListener;
    }

    /**
     * Showing sets shown but makes the view visible only if its page has signalled readiness or
     * the shared force flag is set; the force flag is consumed here. Hiding uses GONE, so the view
     * takes no layout space.
     */
    public void setShow(boolean isShown) {
        if (isShown) {
            shown = true;
            if (showRequested || utilitys.getInstance().forceShowWebView) {
                setVisibility(View.VISIBLE);
                utilitys.getInstance().forceShowWebView = false;
            }
        } else {
            shown = false;
            setVisibility(View.GONE);
            setIMGPreload(true);
        }

    }

    public void onReselected() {
        // Scrolls the page smoothly back to the top, used when the already-selected tab is tapped
        // again.
        String javascript = "javascript:window.scrollTo({ top: 0, behavior: 'smooth' });";
        loadUrl(javascript);
    }

    // 返回網頁上一頁
    public void handleBack() {
        if (canGoBack()) {
            goBack();
        }
    }

    /**
     * false maps to INVISIBLE, which keeps the layout space, unlike setShow(false), which uses
     * GONE.
     */
    public void setVisibility(boolean visible) {
        if (visible)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.INVISIBLE);
    }
}
