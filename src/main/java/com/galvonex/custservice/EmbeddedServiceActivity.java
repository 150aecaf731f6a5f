/*
 * Hosts one embedded service page in a ServiceWebView and carries out the commands that page sends
 * back to the app. onCreate reads the service name, title and bar options from the intent extras.
 * onStart checks the network, builds or reuses the web view, sets the title and bars, and reloads
 * the page if a settings change is pending. onMessage takes each "_CallAppCmd_" message, reads the
 * JSON cmd and value, and passes it to navigation, push-record, payment, calendar, scan,
 * file-picker or UI helpers. Shared state lives in the utilitys singleton (pending push array,
 * reload flags, file callback) and in a SQLite helper that each database method opens and closes.
 */
package com.galvonex.custservice;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;

import android.util.Log;

import app.storage.CryptoHelper;
import app.storage.ServiceDbHelper;

import org.json.simple.JSONValue;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvonex.custservice.chtui.CHTNPSViewer;
import com.galvonex.custservice.chtui.ServiceWebView;
import com.galvonex.custservice.utils.FakeCellDetector;
import com.galvonex.custservice.utils.FakeCellsiteDetectService;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.yalantis.ucrop.UCrop;

import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressLint("ValidFragment")
public class EmbeddedServiceActivity extends AppCompatActivity implements ServiceWebView.MessageListener, View.OnClickListener {

    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    public String logTag = "CHT-" + getClass().getSimpleName();

    /**
     * Set from the "ServiceName" extra in onCreate. It picks the page URL and the permissions to
     * request, and it is compared against in openService, the QUIT and REFRESH commands, and
     * onDestroy.
     */
    public String serviceName = "";
    public String serviceTitle = "";

    /**
     * Kept from onCreate. The window insets and status bar setup read the window directly.
     */
    public View decorView;
    /**
     * Shared with the web view, which gets this dialog in its constructor. showProgress replaces
     * the instance each time, so a web view built earlier keeps the dialog it was given.
     */
    public ProgressDialog progressDialog;
    /**
     * The pending auto-dismiss posted by showProgress. It is kept so a later showProgress or
     * dismissProgress can cancel it before it fires.
     */
    public Runnable dismissRunnable;
    /**
     * Tracks whether the title bar is shown, so animateBars can skip a repeat request for the
     * state the bar is already in.
     */
    public boolean barVisible = true;
    /**
     * False unless the launching intent carries a "showActionBar" extra. onStart uses it as the
     * first bar state.
     */
    public boolean showActionBar = false;
    /**
     * When true, loadWebView attaches a scroll listener that hides or shows the title bar as the
     * page scrolls.
     */
    public boolean dynamicTitle = false;
    public boolean swipeRefreshEnabled = false;

    public ServiceWebView webView;
    /**
     * Runs on the main looper, so the auto-dismiss posted by showProgress touches the dialog on
     * the UI thread.
     */
    public Handler dialogHandler = new Handler(Looper.getMainLooper());

    public String spareText = "";
    /**
     * Written on the main thread by onActivityResult and polled by the scan thread. volatile makes
     * each write visible to the polling loop without locking.
     */
    public volatile String scanResult = "";
    /**
     * Loop flag of the scan polling thread. startScan clears it first so a poll loop still running
     * from an earlier scan leaves its loop.
     */
    public volatile boolean scanWaiting = true;
    /**
     * At most one poll thread is kept here. startScan interrupts a live one before it starts the
     * next.
     */
    public Thread scanThread = null;
    /**
     * Posts the scan result back to the main thread, because the poll thread must not call into
     * the web view.
     */
    public Handler scanHandler = new Handler(Looper.getMainLooper());

    //push資料重用
    public String pushTypes = "'bm','pm','ctb','cta','ctd','spum','spub','dtw','dts','dto','pa','rc','mb','cm','cinfo','sinfo'";

    //Camera相關
    public boolean cameraPermitted = false;
    /**
     * Created in requestLocation and removed in onStop, so location updates stop when the activity
     * is no longer visible.
     */
    public android.location.LocationListener locationListener;
    public android.location.LocationManager locationManager;
    public boolean locationPermitted = false;
    public String locationProvider = null;
    /**
     * Filled by requestLocation from the location manager and used to choose a provider when the
     * best-provider lookup returns an empty name.
     */
    public Boolean gpsEnabled = Boolean.FALSE, networkEnabled = Boolean.FALSE;
    /**
     * Last known fix from the chosen provider. loadWebView passes it to getPageUrl, and it is null
     * until requestLocation has run with permission granted.
     */
    public Location lastLocation = null;

    public String spareText2 = "";

    //DB
    public ServiceDbHelper dbHelper = null;

    public String spareText3 = null;
    public String[] spareArray = null;


    /**
     * Request code for ScannerActivity, matched in onActivityResult to take the "SCAN_RESULT"
     * extra.
     */
    public final int scanRequestCode = 201;

    // Registered for a content pick result; the result itself is not used
    public ActivityResultLauncher pickContentLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback() {
        // The contract hands back a nullable Uri as a raw Object, so it is cast before it is
        // passed on.
        @Override
        public void onActivityResult(Object result) {
            onContentPicked((Uri) result);
        }

        public void onContentPicked(Uri uri) {
        }
    });

    /**
     * Sets immersive sticky full-screen flags: the status bar stays hidden, a swipe shows it for a
     * moment, and the layout stays stable behind it.
     */
    @SuppressLint("NewApi")
    public static void hideSystemUI(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

    }

    /**
     * Routes a redirect command string by the fields utilitys parses from it. A null or empty
     * string, or one that does not parse, does nothing.
     */
    private void handleRedirect(String text) {
        if (text != null && !text.equals("")) {
            utilitys.RedirType setting = utilitys.getInstance().parseRedirType(text);
            if (setting != null) {
                // A non-zero dashboard position means the target is a tab of MainActivity, so the
                // raw command goes there as "redirCMD" and MainActivity resolves it.
                if (setting.getDashboardPosition() != 0) {
                    Intent it = new Intent(this, MainActivity.class);
                    it.putExtra("redirCMD", text);
                    startActivity(it);
                } else {
                    // The checks run in order: a service name opens another embedded service, then
                    // a URL type opens the in-app web view, then an intent class starts that
                    // activity. If none of these is set, the raw text is opened as a URI by any
                    // app that can view it.
                    if (!setting.getServiceName().equals("")) {
                        openService(setting.getServiceName(), setting.getTitle(), text);
                    } else if (setting.getURLType() != null) {
                        openWebView(setting.getURL(), setting.getTitle(), false, true);
                    } else if (setting.getIntetClass() != null) {
                        startActivity(new Intent(this, setting.getIntetClass()));
                    } else {
                        Intent it;
                        it = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the external viewer start in its own task, apart from this
                        // activity's stack.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.setData(Uri.parse(text));
                        startActivity(it);
                    }
                }
            }
        }
    }

    /**
     * Returns the same insets object, so the insets are not consumed and still reach the child
     * views.
     */
    public static WindowInsetsCompat applyInsets(View topInsetView, View bottomInsetView, WindowInsetsCompat insets) {

        insets.getInsets(WindowInsetsCompat.Type.systemBars());
        insets.getInsets(WindowInsetsCompat.Type.statusBars());

        insets.getInsets(WindowInsetsCompat.Type.ime());

        insets.getInsets(WindowInsetsCompat.Type.displayCutout());


        if (topInsetView != null) {
            ViewGroup.LayoutParams params = bottomInsetView.getLayoutParams();
            bottomInsetView.setLayoutParams(params);
        }

        return insets;
    }

    /**
     * Requests an inset pass right after registering, so the listener runs at once and does not
     * wait for the next layout change.
     */
    public final void applyInsetsListener(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> applyInsets(root, v, insets));
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Sets the isread column to the string "true" on the PushInfo row whose MSGkey matches. A key
     * with no row updates nothing.
     */
    public void markMessageRead(String key) {
        // ensureDb keeps one helper object. After closeDb, getWritableDatabase opens the file
        // again, so calling this repeatedly in a loop works.
        ensureDb();
        ServiceDbHelper f_dbHelper = dbHelper;
        SQLiteDatabase db = f_dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isread", "true");
        db.update("PushInfo", values,
                "MSGkey=?", new String[]{key});
        // Closes both the handle and the helper, so no connection stays open between commands.
        db.close();
        closeDb();
    }

    /**
     * Posted to the UI thread because window attributes may only be changed there, and onMessage
     * can arrive on another thread.
     */
    public final void setScreenBrightness(String isOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float brightness;


                // Boolean.valueOf matches "true" in any case. Any other text, such as "yes", takes
                // the else branch.
                if (Boolean.valueOf(isOn.toLowerCase())) {
                    // A value of 1 forces full brightness. BRIGHTNESS_OVERRIDE_NONE hands control
                    // back to the user's system setting.
                    brightness = 1;
                } else {
                    brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                }

                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = brightness;
                getWindow().setAttributes(layout);
            }
        });

    }

    /**
     * From API 35 the app draws edge to edge and pads for the bars through insets. Below that, the
     * older window flags color the status bar.
     */
    public final void applyStatusBarStyle(boolean isDarkTheme) {
        if (Build.VERSION.SDK_INT >= 35) {
            applyEdgeToEdge(isDarkTheme);
        } else {
            applyLegacyStatusBar(isDarkTheme);
        }
    }

    public final void applyLegacyStatusBar(boolean isDarkTheme) {
        Window window = getWindow();

        // 清除透明狀態列，改為可控顏色
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Needed for setStatusBarColor to take effect. The window must draw the system bar
        // backgrounds itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // LIGHT_STATUS_BAR in the flags below gives dark status icons, so the themed bar color has
        // to be light enough for them.
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAppTheme));

        // 設定狀態列圖標顏色（深/淺）
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // 如果有 topInsetView，可以使用 insets listener 處理上下膚 padding
        View topInsetView = findViewById(R.id.rootLayout);
        // findViewById is used here, so this must run after setContentView, as onCreate does.
        applyInsetsListener(topInsetView);
    }

    public final void applyEdgeToEdge(boolean isDarkTheme) {
        // Content now lays out behind the status and navigation bars, and the inset listener below
        // must supply the padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        View topInsetView = findViewById(R.id.rootLayout);
        // Mode 0 is DISPATCH_MODE_STOP, so inset animation progress is not passed further down the
        // root's subtree.
        ViewCompat.setWindowInsetsAnimationCallback(topInsetView, new WindowInsetsAnimationCompat.Callback(0) {
            @Override
            public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List runningAnimations) {
                // 這裡如果需要可使用 insets 處理
                return insets;
            }
        });

        // 套用系統列內嵌邊距
        applyInsetsListener(topInsetView);

        // The placeholder takes the theme color so the strip behind the now transparent navigation
        // bar matches the app.
        View bottomInsetView = findViewById(R.id.bottomPlaceholder);
        if (bottomInsetView != null) {
            bottomInsetView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.colorAppTheme)
            );
        }


        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        if (controller != null) {
            // Light status bar appearance means dark status icons on the themed background.
            controller.setAppearanceLightStatusBars(true);
        }

        // 直接設定 navigation bar 顏色為透明以支援 edge-to-edge
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }


    /**
     * Opens another embedded service in a new instance of this activity. A request for the service
     * already shown is ignored, so a page cannot stack copies of itself.
     */
    public final void openService(String method, String title, String cmd) {
        if (method.equals(serviceName)) return;

        // The bare "Cmd_" method takes the command as a suffix. For example, method "Cmd_" with
        // cmd "42" launches service "Cmd_42".
        String finalMethod = method.equals("Cmd_") ? method + cmd : method;

        Intent it = new Intent(this, EmbeddedServiceActivity.class);
        it.putExtra("ServiceName", finalMethod);
        it.putExtra("ServiceTitle", title);
        startActivity(it);
    }

    /**
     * Opens a URL in WebViewActivity. isShow and isDynamic become its "showActionBar" and
     * "dynamicTitle" extras.
     */
    public final void openWebView(String url, String title, boolean isShow, boolean isDynamic) {
        Intent it = new Intent(this, WebViewActivity.class);
        it.putExtra("ServiceTitle", title);
        it.putExtra("ServiceURL", url);
        it.putExtra("showActionBar", isShow);
        it.putExtra("dynamicTitle", isDynamic);
        startActivity(it);
    }

    /**
     * Page-to-app bridge. Only messages that start with "_CallAppCmd_" are handled, and the rest
     * of the message must be a JSON object with a "cmd" and an optional "value". Any exception,
     * from bad JSON to a missing key, is caught at the end and the message is dropped quietly.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onMessage(ServiceWebView view, String m) {
        try {
            if (m.startsWith("_CallAppCmd_")) {

                // JSONValue.parse returns null for text that is not JSON. The jobj.get call that
                // follows then throws, and the catch below drops the message.
                JSONObject jobj = (JSONObject) JSONValue.parse((m.replace("_CallAppCmd_", "").trim()));
                String cmd = jobj.get("cmd").toString();
                // A missing "value" becomes "". An object value is turned into its JSON text here,
                // and SHOWNPSV2 reads it again from jobj as an object.
                final String value = (jobj.containsKey("value")) ? jobj.get("value").toString() : "";

                // The command name is upper-cased, so "web", "Web" and "WEB" all match the same
                // case.
                switch (cmd.toUpperCase()) {
                    case "WEB":
                        Uri uri = Uri.parse(value);
                        // A link that contains the checked host string and carries a "cmd" query
                        // parameter is handled inside the app as a redirect, and no browser opens.
                        // Any other link gets the request parameters appended and goes to an
                        // external viewer.
                        if (value.contains("galvonex.com.tw")) {
                            if (uri.getQueryParameterNames().contains("cmd")) {
                                utilitys.getInstance().appendQueryParams(uri);
                                handleRedirect(uri.getQueryParameter("cmd"));
                                break;
                            }
                        }

                        String appended = utilitys.getInstance().appendRequestParams(value, EmbeddedServiceActivity.this);

                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.setData(Uri.parse(appended));
                        startActivity(it);
                        break;
                    // Closes this page. For the AppMessage service it first marks every pending
                    // push message as read. Unless the service name is the one checked below, it
                    // detaches and destroys the web view before finish.
                    case "QUIT":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // pendingPushArray is filled by UPDATEPUSHINFO2. Each entry needs
                                // a "msgKey", and after the loop the badge is counted again and
                                // notification id 1 is cleared.
                                if (serviceName.equals("AppMessage")) {
                                    utilitys.getInstance().unreadPushPending = true;
                                    if (utilitys.getInstance().pendingPushArray != null) {
                                        JSONArray pendingPush = utilitys.getInstance().pendingPushArray;
                                        for (int i = 0; i < pendingPush.size(); i++) {
                                            JSONObject obj = (JSONObject) pendingPush.get(i);
                                            markMessageRead(obj.get("msgKey").toString());
                                        }
                                        countPendingPush();
                                        NotificationManager notificationManager =
                                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancel(1);

                                        utilitys.getInstance().pendingPushArray = null;

                                    }
                                }
                                // For the one service name checked here, the web view is left
                                // attached, and onDestroy makes the same exception.
                                if (!serviceName.equals("Cmd_999911")) {
                                    if (webView != null) {
                                        LinearLayout body = (LinearLayout) findViewById(R.id.rootLayout);
                                        body.removeView(webView);
                                        webView.destroy();
                                        webView = null;
                                    }
                                }
                                finish();
                            }
                        });
                        break;
                    // Clears the view's pending show request before redirecting, so the page does
                    // not show itself again while the app navigates away.
                    case "GOTO":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.markShowRequested(false);
                                handleRedirect(value);
                            }
                        });
                        break;
                    // Pulls a flat JSON object apart by hand, passes every key except "cmd" to the
                    // next page through utilitys.extraParams, and redirects to the "cmd" value.
                    case "GOTOWITHPARAMS":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> keyValues = new HashMap<String, String>();
                                String[] tmpArray = null;
                                // For example, {"cmd":"X","a":"1"} becomes cmd:X,a:1 and then the
                                // pairs cmd:X and a:1. A comma inside a value would split it into
                                // a separate pair.
                                tmpArray = value.replace("{", "").replace("}", "").replace("\"", "").split(",");
                                for (int i = 0; i < tmpArray.length; i++) {
                                    // The split stops at the first colon, so a value with colons,
                                    // such as a time, stays whole. A pair with no colon maps to
                                    // "".
                                    String[] _tmp = tmpArray[i].split(":", 2);
                                    keyValues.put(_tmp[0], _tmp.length > 1 ? _tmp[1] : "");
                                }
                                String paramStr = "";
                                for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                                    if (!entry.getKey().equals("cmd")) {
                                        // For the example above, paramStr becomes ,"a":"1".
                                        // Entries come out in HashMap order, not in the page's
                                        // order.
                                        paramStr += String.format(",\"%s\":\"%s\"", entry.getKey(), entry.getValue());
                                    }
                                }
                                utilitys.getInstance().extraParams = paramStr;
                                view.markShowRequested(false);
                                handleRedirect(keyValues.get("cmd"));
                            }
                        });
                        break;
                    // Sends the user to login with this service's name and title as extras, then
                    // closes this page.
                    case "NEEDLOGIN":
                        Intent itLogin = new Intent(EmbeddedServiceActivity.this, MultiLoginActivity.class);
                        itLogin.putExtra("fromActivity", EmbeddedServiceActivity.this.getClass().getSimpleName());
                        itLogin.putExtra("ServiceName", serviceName);
                        itLogin.putExtra("ServiceTitle", serviceTitle);
                        startActivity(itLogin);

                        // This page is closed, so after login it opens as a new copy and does not
                        // come back to this one.
                        finish();
                        break;
                    case "GA": {
                        utilitys.getInstance().logEvent(EmbeddedServiceActivity.this, value);
                    }
                    break;
                    case "GAECOMMERCE": {
                        utilitys.getInstance().logPurchaseEvent(EmbeddedServiceActivity.this, value);
                    }
                    break;
                    // goToNoInternet also finishes this activity.
                    case "NOINTERNET":
                        goToNoInternet();
                        break;
                    // Clears the cache and history before removing the single-page view, so the
                    // next load does not reuse old content.
                    case "REMOVESPAVIEW":
                        webView.clearCache(true);
                        webView.clearHistory();
                        webView.removeSpaView();

                        break;
                    // Each substring check is separate, so one value can set several flags. For
                    // example, "Main,My" sets both pendingReloadMain and pendingReloadMy.
                    case "REFRESH":
                        if (value.contains("Main")) {
                            utilitys.getInstance().pendingReloadMain = true;
                        }
                        if (value.contains("EShopApply")) {
                            utilitys.getInstance().pendingReloadEShop = true;
                        }
                        if (value.contains("My")) {
                            utilitys.getInstance().pendingReloadMy = true;
                        }
                        if (value.contains("MediaZone")) {
                            utilitys.getInstance().pendingReloadMedia = true;
                        }
                        if (value.contains("HamiStore")) {
                            utilitys.getInstance().pendingReloadStore = true;
                        }
                        // Some services raise a reload flag whatever the value says. PidSetting
                        // also sets needsReload, which reloadAfterSettingsChange acts on.
                        if (serviceName.equals("DeviceMenuSetting")) {
                            utilitys.getInstance().pendingReloadMain = true;
                        }
                        if (serviceName.equals("PidSetting")) {
                            utilitys.getInstance().pendingReloadMy = true;
                            utilitys.getInstance().needsReload = true;
                        }
                        // The return here leaves onMessage completely, which has the same effect
                        // as the break, since no code follows the switch.
                        if (serviceName.equals("xxxxx")) {
                            if (webView == null) return;
                            webView.removeSpaView();
                            webView.loadPage(true);
                        }

                        break;
                    // The value is read as a boolean string by setScreenBrightness.
                    case "INCREASEBRIGHTNESS":
                        setScreenBrightness(value);
                        break;
                    // Saves the payment string encrypted in the config table. savePayInfo runs on
                    // the UI thread.
                    case "UPDATEPAYMENTINFO":
                        final String payInfo = value;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                savePayInfo(payInfo);
                            }
                        });
                        break;
                    // Opens a map place search for the "address" field, URL-encoded with
                    // Uri.encode. A value with no address does nothing.
                    case "OPENMAP":
                        JSONObject moreInfo = (JSONObject) JSONValue.parse(value);
                        if (moreInfo.containsKey("address")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com.tw/maps/place/" + Uri.encode(moreInfo.get("address").toString())));
                            startActivity(intent);
                        }
                        break;

                    //2G防偽基站判斷
                    case "ISOPENDETECTFAKE2G":
                        // The flag is set on the detector and saved. Turning it off also stops the
                        // detect service and clears its alert logs.
                        FakeCellDetector.getInstance().enabled = Boolean.valueOf(value);
                        FakeCellDetector.getInstance().saveDetectConfig(this, Boolean.valueOf(value));
                        if (!Boolean.valueOf(value)) {
                            Intent cellServiceIntent = new Intent(this, FakeCellsiteDetectService.class);
                            this.stopService(cellServiceIntent);
                            FakeCellDetector.getInstance().clearAlertLogs(this);
                        }
                        break;

                    // Handles only the one-message case: it marks that message read, counts the
                    // badge again and cancels notification id 1. Arrays of any other size are
                    // ignored.
                    case "UPDATEPUSHINFO":
                        final String pushInfoValue = value;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray pushInfoJson = (JSONArray) JSONValue.parse(pushInfoValue);
                                if (pushInfoJson.size() == 1) {
                                    JSONObject jobj = (JSONObject) pushInfoJson.get(0);
                                    markMessageRead(jobj.get("msgKey").toString());
                                    countPendingPush();
                                    NotificationManager notificationManager =
                                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancel(1);
                                }
                            }
                        });
                        break;
                    // Only keeps the array for QUIT to mark read later. A value that is not a JSON
                    // array fails the cast and leaves the earlier array in place.
                    case "UPDATEPUSHINFO2":
                        try {
                            utilitys.getInstance().pendingPushArray = (JSONArray) JSONValue.parse(value);
                        } catch (Exception e) {
                        }
                        break;
                    // Opens the calendar insert screen for a one-hour booking built from the
                    // store, date, hour and address fields.
                    case "ADDTOCALENDAR":
                        //value: 門市, 日期, 時間
                        final String eventValue = value;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject moreJson = (JSONObject) JSONValue.parse(eventValue);
                                // The time field is a whole hour. For example, a time of "14" on
                                // date D gives a start of "D 14:00:00".
                                String startTimeStr = moreJson.get("預約日期").toString() + " " + moreJson.get("預約時間").toString() + ":00:00";
                                // The end is one hour after the start, so "14" gives "D 15:00:00".
                                // A time that is not a number makes parseInt throw, and the catch
                                // in onMessage does not cover code inside this Runnable.
                                String endTimeStr = moreJson.get("預約日期").toString() + " " + (Integer.parseInt(moreJson.get("預約時間").toString()) + 1) + ":00:00";
                                Calendar startTime = utilitys.getInstance().parseCalendar(startTimeStr, "yyyy/MM/dd HH:mm:ss");
                                Calendar endTime = utilitys.getInstance().parseCalendar(endTimeStr, "yyyy/MM/dd HH:mm:ss");

                                Intent intent1 = new Intent(Intent.ACTION_EDIT);
                                intent1.setType("vnd.android.cursor.item/event");
                                intent1.putExtra("title", moreJson.get("門市").toString());
                                intent1.putExtra("beginTime", startTime.getTimeInMillis());
                                intent1.putExtra("endTime", endTime.getTimeInMillis());
                                intent1.putExtra("allDay", false);
                                intent1.putExtra("eventLocation", moreJson.get("地址").toString());
                                intent1.putExtra("description", "已預約[" + moreJson.get("門市").toString() + "]服務");
                                startActivity(intent1);
                            }
                        });
                        break;
                    // Opens the system share sheet with the value as plain text.
                    case "SHARE":
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, value);
                        intent.setType("text/plain");
                        startActivity(intent);
                        break;
                    // startScan returns at once if camera permission was not granted, so the page
                    // gets no scan result in that case.
                    case "SCANSTART":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startScan();
                            }
                        });
                        break;
                    // The NPS data is read from the parsed jobj and not from the value string,
                    // because it is a nested object.
                    case "SHOWNPSV2":
                        final JSONObject npsData = (JSONObject) ((JSONObject) jobj.get("value")).get("npsData");
                        final String name = npsData.get("name").toString();
                        final String deviceno = npsData.get("deviceno").toString();
                        final String source = npsData.get("source").toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The viewer is added to the FrameLayout that holds rootLayout, so
                                // it lies over the page and does not push it down.
                                CHTNPSViewer npsViewer = new CHTNPSViewer(EmbeddedServiceActivity.this, name, deviceno, source);
                                LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
                                FrameLayout content = (FrameLayout) rootLayout.getParent();
                                content.addView(npsViewer);
                            }
                        });
                        break;
                    case "SHOWSTORERATING":
                        utilitys.getInstance().openReview2(this);
                        break;
                    case "ALREADYSHOWNANNOUNCEMENT":
                        utilitys.getInstance().saveAnnouncement(EmbeddedServiceActivity.this, value);
                        break;
                    // "true" in any case shows the web view and the progress dialog. Any other
                    // text dismisses the dialog.
                    case "LOADINGSTATUS":
                        if (Boolean.valueOf(value)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.setVisibility(View.VISIBLE);
                                    showProgress("讀取中...");
                                }
                            });
                        } else if (!Boolean.valueOf(value)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                        }
                        break;
                    // Same host and "cmd" routing as WEB, but other links open in WebViewActivity
                    // inside the app and not in an external viewer.
                    case "WEBOPENINAPP":
                    case "WEBINAPP":
                        Uri webInAppUri = Uri.parse(value);
                        if (value.contains("galvonex.com.tw")) {
                            if (webInAppUri.getQueryParameterNames().contains("cmd")) {
                                utilitys.getInstance().appendQueryParams(webInAppUri);
                                handleRedirect(webInAppUri.getQueryParameter("cmd"));
                                break;
                            }
                        }

                        // Uses the activity's webView and not the view the message came from, and
                        // it throws if that field is null.
                        webView.markShowRequested(false);
                        openWebView(utilitys.getInstance().appendRequestParams(value, EmbeddedServiceActivity.this), "", true, true);
                        break;
                    // dialPhone only fills the dialer. The user still has to start the call.
                    case "TEL":
                        dialPhone(value);
                        break;
                    // The picked image reaches the page through utilitys.fileCallback in
                    // onActivityResult, request code 1000.
                    case "FILECHOOSER":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openImagePicker();
                            }
                        });
                        break;
                    // Changes the default device number held by the LoginManager singleton for
                    // later use.
                    case "CHANGEDEVICENO":
                        LoginManager.getInstance().defaultDeviceNo = value;
                        break;
                }
            }
        } catch (Exception ex) {

        }
    }


    /**
     * Returns without doing anything if fine location is not granted. Otherwise it starts updates
     * that post each fix to the given view as a lat/long parameter string.
     */
    public final void requestLocation(ServiceWebView view) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        locationListener = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // For example, latitude 1.5 and longitude 2.5 give ,"lat":"1.5","long":"2.5".
                    // The leading comma lets sendParams join it to other fields.
                    String moreInfo = String.format(",\"lat\":\"%s\",\"long\":\"%s\"", location.getLatitude(), location.getLongitude());
                    if (view != null) {
                        view.sendParams(moreInfo);
                    }
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };


        // getBestProvider with enabledOnly true considers enabled providers only and returns null
        // when none is enabled. That null ends the method at the check below.
        locationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        locationProvider = locationManager.getBestProvider(criteria, true);

        gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

        if (locationProvider == null) {
            return;
        }
        // On an empty provider name, network is tried first and GPS second, so GPS wins when both
        // are enabled. If both have a last fix, the one with the smaller accuracy radius is used.
        if (locationProvider.isEmpty()) {
            Location net_loc = null, gps_loc = null;
            if (networkEnabled != null && networkEnabled) {
                net_loc = locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);
                locationProvider = locationManager.NETWORK_PROVIDER;
            }
            if (gpsEnabled != null && gpsEnabled) {
                gps_loc = locationManager.getLastKnownLocation(locationManager.GPS_PROVIDER);
                locationProvider = locationManager.GPS_PROVIDER;
            }
            // Accuracy is a radius in meters, so the smaller value is the more precise fix.
            if (gps_loc != null && net_loc != null) {
                //smaller is better
                if (gps_loc.getAccuracy() <= net_loc.getAccuracy())
                    locationProvider = locationManager.GPS_PROVIDER;
                else
                    locationProvider = locationManager.NETWORK_PROVIDER;
            }
        }

        if (locationProvider == null) {
            return;
        }
        lastLocation = locationManager.getLastKnownLocation(locationProvider);
        // Removes any earlier registration of this listener before adding it again, so repeated
        // calls do not stack listeners.
        locationManager.removeUpdates(locationListener);
        // Updates come at most every 30000 ms and only after a move of 200 meters or more.
        locationManager.requestLocationUpdates(locationProvider, 30000, 200, locationListener);
    }

    /**
     * Called from each onStart. The web view is built once, and later calls only reload it, with
     * no cache clear.
     */
    public final void loadWebView() {


        // ServiceCenter asks for location first. When it is granted, requestLocation sends fixes
        // to the page as they arrive.
        if (serviceName.equalsIgnoreCase("ServiceCenter")) {
            requestLocationPermission(webView);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // Only these two services ask for the camera, which startScan needs.
        if (serviceName.equalsIgnoreCase("CoolAddon") || serviceName.equalsIgnoreCase("Recharge")) {
            requestCameraPermission();
        }


        // lastLocation is read now. On a first start the location request above may not have
        // filled it yet, and then getPageUrl gets null.
        final String url = utilitys.getInstance().getPageUrl(EmbeddedServiceActivity.this, serviceName, lastLocation);

        if (webView == null) {
            showProgress("讀取中...");
            // The shared progressDialog goes to the view, which was just set up by showProgress on
            // the line before.
            webView = new ServiceWebView(this, serviceName, serviceTitle, progressDialog, url, EmbeddedServiceActivity.this, false, true);
            webView.setIMGPreload(false);
            webView.setShow(false);
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
            rootLayout.addView(webView);
            // The view is added to rootLayout before this call, which sets its height inside that
            // layout.
            webView.setWebviewHeight(false);
        }
        webView.loadPage(false);
        webView.setShow(true);
        webView.setIMGPreload(false);

        // The listener is added on every onStart. Each call replaces the earlier listener, so only
        // one stays attached.
        if (dynamicTitle) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {

                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    // The page is at the bottom when the rendered content height, times the scale,
                    // is within 1 pixel of the visible height plus the scroll offset. The bar is
                    // hidden there.
                    if (Math.abs((webView.getContentHeight() * webView.getScale()) - (webView.getHeight() + webView.getScrollY())) < 1) { // WebView is at bottom

                        animateBars(false, false);
                    } else if (webView.getScrollY() == 0) {      // WebView is at top
                        animateBars(true, false);
                    } else if (webView.getScrollY() >= 80) {
                        animateBars(false, false);
                    }
                }
            });
        }


        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        if (swipeRefreshEnabled) {
            refreshLayout.setEnabled(true);
            refreshLayout.setColorSchemeResources(R.color.colorSwipeRefresh);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {       //下拉就更新
                @Override
                public void onRefresh() {
                    // Forces a reload, then stops the spinner after a fixed 500 ms, whether or not
                    // loading has finished.
                    webView.loadPage(true);
                    Handler ha = new Handler(Looper.getMainLooper());
                    ha.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);          //取消轉圈
                        }
                    }, 500);
                }
            });
        } else {
            refreshLayout.setEnabled(false);
        }

    }

    /**
     * Sets cameraPermitted from the result. The rationale case continues the request without extra
     * UI.
     */
    public final void requestCameraPermission() {
        Dexter.withContext(EmbeddedServiceActivity.this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // The user only sees a warning for CoolAddon. For Recharge a denial only
                        // clears the flag.
                        if (serviceName.equalsIgnoreCase("CoolAddon")) {
                            Toast.makeText(EmbeddedServiceActivity.this, "由於您的手機權限設定，掃描條碼功能將無法使用。", Toast.LENGTH_LONG).show();
                        }
                        cameraPermitted = false;

                    }

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        cameraPermitted = true;
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * On grant it goes straight to requestLocation with the same view, so updates start without
     * another call.
     */
    public final void requestLocationPermission(ServiceWebView view) {
        Dexter.withContext(EmbeddedServiceActivity.this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        locationPermitted = false;
                        Toast.makeText(EmbeddedServiceActivity.this, "由於您的手機權限設定，部分服務據點功能將無法使用。", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        locationPermitted = true;

                        requestLocation(view);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Runs on each onStart. It only does work when a PidSetting REFRESH set needsReload, and it
     * clears the flag so the reload happens once.
     */
    public final void reloadAfterSettingsChange() {
        if (utilitys.getInstance().needsReload) {

            showProgress("重新載入...");
            webView.removeSpaView();
            // The page stays hidden while it reloads and is shown again after a fixed 1000 ms,
            // together with the progress dismissal.
            webView.setVisibility(false);
            webView.reloadPage(true);
            webView.setVisibility(false);
            Handler ha = new Handler(Looper.getMainLooper());
            ha.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(true);
                    dismissProgress();
                }
            }, 1000);
            utilitys.getInstance().needsReload = false;
        }
    }

    /**
     * Closes the helper but keeps the object, so ensureDb reuses it and the next
     * getWritableDatabase opens it again.
     */
    public final void closeDb() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Cancels the pending auto-dismiss first, so it cannot fire later against a dialog shown after
     * this one.
     */
    public void dismissProgress() {
        try {
            if (dismissRunnable != null) {
                dialogHandler.removeCallbacks(dismissRunnable);
                dismissRunnable = null;
            }
            // Checks isShowing so that dismissing a dialog that is already closed does nothing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * ActivityNotFoundException is caught, so a device with no dialer leaves the request without a
     * reaction.
     */
    public final void dialPhone(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Opens a chooser for any openable image. The result comes back under request code 1000.
     */
    public final void openImagePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent = Intent.createChooser(intent, "多媒體選擇");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 1000);
    }

    /**
     * Handles three request codes: 201 from the scanner, UCrop's crop code, and 1000 from
     * openImagePicker. Every other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri[] results = null;

        switch (requestCode) {
            case scanRequestCode:
                if (resultCode != RESULT_OK) {
                    return;
                }
                // Setting scanResult here is what the scan poll thread waits for. It then pushes
                // the value to the page.
                scanResult = data.getStringExtra("SCAN_RESULT");
                break;
            // A cancelled or failed crop passes null to the pending file callback. A successful
            // crop passes the cropped image URI, and this path expects fileCallback to be set.
            case UCrop.REQUEST_CROP:
                if (resultCode != RESULT_OK) {
                    results = null;
                    if (utilitys.getInstance().fileCallback != null) {
                        utilitys.getInstance().fileCallback.onReceiveValue(results);
                        utilitys.getInstance().fileCallback = null;
                    }
                } else {
                    Uri imageUri = UCrop.getOutput(data);
                    results = new Uri[]{imageUri};
                    utilitys.getInstance().fileCallback.onReceiveValue(results);
                    utilitys.getInstance().fileCallback = null;
                }
                break;
            case 1000:
                // Without a pending callback there is no one to give the file to, so nothing is
                // done.
                if (utilitys.getInstance().fileCallback == null) return;
                try {
                    String dataString = "";
                    if (resultCode == RESULT_OK) {
                        if (data != null && data.getDataString() != null) {
                            dataString = data.getDataString();

                            Log.d(logTag, dataString);

                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                } catch (Exception e) {
                    results = null;
                }
                // Every path past the check delivers exactly once and then clears the callback, so
                // the page's file input is not left waiting. A cancel or failure delivers null.
                utilitys.getInstance().fileCallback.onReceiveValue(results);
                utilitys.getInstance().fileCallback = null;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Both header buttons go back through the platform back handling.
        switch (v.getId()) {
            case R.id.btnHome:
                super.onBackPressed();
                break;
            case R.id.btnBack:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before applyStatusBarStyle, which looks up views by id.
        setContentView(R.layout.embedded_service_activity);

        decorView = getWindow().getDecorView();

        applyStatusBarStyle(true);

        Intent it = getIntent();
        serviceName = it.getStringExtra("ServiceName");
        serviceTitle = it.getStringExtra("ServiceTitle");

        // The action bar is hidden unless the intent sets the extra. If the extra is present, its
        // value is used.
        showActionBar = (it.hasExtra("showActionBar")) ? it.getBooleanExtra("showActionBar", true) : false;
        dynamicTitle = it.getBooleanExtra("dynamicTitle", false);

        // Pull-to-refresh is off unless the launching intent turns it on.
        swipeRefreshEnabled = it.getBooleanExtra("enableSwipeRefresh", false);
    }

    @Override
    public void onDestroy() {
        // The checked service keeps its web view, matching the same exception in QUIT.
        if (!serviceName.equals("Cmd_999911")) {
            if (webView != null) {
                ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
                // Stops loading, detaches from the parent and destroys, in that order, so the view
                // is not destroyed while it still has a parent.
                webView.stopLoading();
                webView.destroy();
                webView = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // goToNoInternet finishes this activity, but this method still goes on to load the page
        // below.
        if (!utilitys.getInstance().isNetworkAvailable(EmbeddedServiceActivity.this)) {
            goToNoInternet();
        }

        loadWebView();

        setupTitle(serviceTitle);

        // The first bar state comes from the intent. The isInit flag makes animateBars apply it
        // even when it matches barVisible, with a near-instant duration.
        barVisible = showActionBar;
        animateBars(barVisible, true);

        reloadAfterSettingsChange();
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissProgress();
        // Stops location updates while the activity is not visible. requestLocation registers
        // again on the next ServiceCenter start.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }


    /**
     * Replaces any visible dialog with a new one that shows message. It is cancelable by the user
     * and closes itself after 5000 ms if no one dismisses it first.
     */
    public void showProgress(String message) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (dismissRunnable != null) {
                dialogHandler.removeCallbacks(dismissRunnable);
            }

            // A new dialog is made each time, so the one passed earlier to the web view is no
            // longer this field.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.show();
            // setContentView is called after show, when the dialog's window exists, and the window
            // background is made transparent so only the custom layout shows.
            progressDialog.setContentView(R.layout.progress_dialog_layout);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView txtView = (TextView) progressDialog.findViewById(R.id.txtMessage);
            txtView.setText(message);

            // Goes through dismissProgressDelayed, which also clears dismissRunnable when it
            // fires.
            dismissRunnable = () -> dismissProgressDelayed();

            dialogHandler.postDelayed(dismissRunnable, 5_000); // 5秒後自動關閉
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Sets the title both in the custom title bar text view and as the activity title.
     */
    public final void setupTitle(String text) {
        TextView titleView = (TextView) findViewById(R.id.txtTitleBar);
        titleView.setText(text);

        setTitle(text);
        LinearLayout header = (LinearLayout) findViewById(R.id.titleBar);
    }

    /**
     * Target of the 5 second auto-dismiss posted in showProgress.
     */
    public final void dismissProgressDelayed() {
        dismissProgress();
    }

    /**
     * Creates the helper on first use only. Each database method calls this before it opens the
     * database.
     */
    public final void ensureDb() {
        if (dbHelper == null) {
            dbHelper = new ServiceDbHelper(this);
        }
    }

    /**
     * Opens the no-internet screen and closes this page, so going back does not return here.
     */
    public void goToNoInternet() {
        Intent it = new Intent(EmbeddedServiceActivity.this, NOInternetActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * Writes the payment string, encrypted, to the config table under "PayInfo". replace
     * overwrites an existing PayInfo row and does not add a second one.
     */
    public final void savePayInfo(String queryStr) {
        CryptoHelper crypto = new CryptoHelper();
        ensureDb();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ckey", "PayInfo");
        // The key string is the package name written twice and cut to 32 characters. If the
        // doubled name is under 32 characters, substring throws.
        values.put("cvalue", crypto.encrypt(queryStr, (getPackageName() + getPackageName()).substring(0, 32)));
        values.put("isenable", "1");

        db.replace("config", null, values);
        db.close();
        closeDb();
    }

    /**
     * Starts the scanner and a background thread that checks scanResult once a second. When a
     * result appears, the thread posts it to the page and ends.
     */
    public final void startScan() {
        // Clearing the flag first makes any poll loop from an earlier scan leave its loop.
        scanWaiting = false;
        try {
            // With no camera permission it returns after clearing the flag, so no scanner and no
            // poll thread are started.
            if (!cameraPermitted) return;

            scanResult = "";

            Intent it = new Intent(EmbeddedServiceActivity.this, ScannerActivity.class);
            it.putExtra("ScannerTitle", serviceTitle);
            startActivityForResult(it, scanRequestCode);

            // Interrupting wakes a thread that is sleeping between checks, and the
            // InterruptedException catch below ends it.
            if (scanThread != null && scanThread.isAlive()) {
                scanThread.interrupt();
                scanThread = null;
            }

            scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Set inside the new thread, so the loop runs until a result is seen or a
                        // later startScan clears the flag.
                        scanWaiting = true;
                        while (scanWaiting) {
                            if (!TextUtils.isEmpty(scanResult)) {
                                // The result is read again when the post runs, 500 ms later on the
                                // main thread. For example, a result stored 2.3 s after the start
                                // is seen at the next check, near 3 s, and sent near 3.5 s.
                                scanHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pushScanResult(scanResult);
                                    }
                                }, 500);
                                scanWaiting = false;
                                return;
                            }

                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException ex) {

                    } catch (Exception ex) {

                    }
                }
            });
            scanThread.start();

        } catch (Exception ex) {

        }
    }

    /**
     * Sends the scanned text to the page as one more JSON field. It does nothing when the web view
     * is gone.
     */
    public final void pushScanResult(String text) {
        // JSONValue.escape keeps quotes and backslashes from breaking the field. For example, text
        // a"b becomes ,"scanResult":"a\"b".
        String moreInfo = String.format(",\"scanResult\":\"%s\"", JSONValue.escape(text));
        if (webView != null) {
            webView.sendParams(moreInfo);
        }
    }

    /**
     * Slides the title bar and the web view together. When shown, the bar moves from above the
     * screen down to 0 and the page moves down by the bar's height. When hidden, both move back.
     */
    public final void animateBars(boolean show, boolean isInit) {
        // A request for the state already shown is ignored, except on the first setup call from
        // onStart.
        if (barVisible == show && !isInit) return;

        barVisible = show;

        LinearLayout header = (LinearLayout) findViewById(R.id.titleBar);

        FrameLayout.LayoutParams headerLayoutParams = (FrameLayout.LayoutParams) header.getLayoutParams();

        // The web view must already be in rootLayout, which loadWebView does before onStart calls
        // this.
        LinearLayout.LayoutParams webLayoutParams = (LinearLayout.LayoutParams) webView.getLayoutParams();

        if (show) {
            ObjectAnimator showNavBar = ObjectAnimator.ofFloat(
                    header, "translationY", headerLayoutParams.height * -1, 0);
            // The initial setup uses 1 ms, so the first state appears without visible motion.
            // Later changes take 600 ms.
            showNavBar.setDuration((isInit) ? 1 : 600);

            ObjectAnimator slideDown = ObjectAnimator.ofFloat(
                    webView, "translationY", 0, headerLayoutParams.height);
            slideDown.setDuration((isInit) ? 1 : 600);

            showNavBar.start();
            slideDown.start();
        } else {
            ObjectAnimator hideNavBar = ObjectAnimator.ofFloat(
                    header, "translationY", 0, headerLayoutParams.height * -1);
            hideNavBar.setDuration((isInit) ? 1 : 600);

            ObjectAnimator slideUp = ObjectAnimator.ofFloat(
                    webView, "translationY", headerLayoutParams.height, 0);
            slideUp.setDuration((isInit) ? 1 : 600);

            hideNavBar.start();
            slideUp.start();
        }
    }

    /**
     * Counts active unread push messages and updates the launcher badge with the total.
     */
    public final void countPendingPush() {
        ensureDb();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // A row counts when it is unread, not cancelled, of a type in pushTypes, and the current
        // timestamp lies strictly between starttime and endtime. pushTypes is placed straight into
        // the SQL IN list, so it must stay a comma-separated list of quoted literals.
        String whereCS = "isread='false' and iscancel='false' and type in (" + pushTypes + ") and starttime<? and endtime>?";

        Cursor cursor = db.query("PushInfo", new String[]{"MSGkey"}, whereCS,
                new String[]{utilitys.getInstance().nowTimestamp(), utilitys.getInstance().nowTimestamp()}, null, null, null);
        // Only the row count is used, so the cursor position does not matter.
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();

        db.close();
        closeDb();

        // The badge is updated after the database is closed, using the count taken before closing.
        utilitys.getInstance().updateBadge(this, count);
    }
}
