/*
 * Runs the app's main screen: a bottom bar of up to eight tabs, each backed by a lazily created
 * ServiceWebView that is swapped into the main_layout_first container one at a time, with commands
 * sent back from those pages dispatched through onMessage. onCreate sets up window insets, screen
 * metrics, the roaming flag and a background poll that decides whether the offline label shows,
 * then calls initMain to load devices, wire the tabs and copy launch parameters. onStart loads the
 * tab configuration from the local config table or the server, then either re-runs auto login or
 * goes straight to onLoginReady. State is shared with other screens through the utilitys and
 * LoginManager singletons, which hold per-tab enabled, preload and reload flags, titles, colors,
 * icons and the WebView references. Redirect commands from intents, notifications, page messages
 * and page URL changes all end in handleRedirect, and most timing is done by posting delayed
 * runnables on mainHandler.
 */
package com.galvonex.custservice;

import androidx.core.app.NotificationManagerCompat;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import appwidgets.PrimaryWidget;
import appwidgets.SecondaryWidget;

import androidx.activity.result.ActivityResultLauncher;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.galvonex.custservice.DataModels.modelBasic;
import com.galvonex.custservice.DataModels.modelBasic2;
import com.galvonex.custservice.DataModels.modelTabinfoList;
import com.galvonex.custservice.DataModels.modelTabinfoListList;
import com.galvonex.custservice.chtui.CHTNPSViewer;
import com.galvonex.custservice.chtui.ServiceWebView;
import com.galvonex.custservice.utils.FakeCellDetector;
import com.galvonex.custservice.utils.FakeCellsiteDetectService;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;
import com.galvonex.custservice.widget.Widget_MobileDT;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import androidx.activity.result.contract.ActivityResultContracts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import app.storage.ServiceDbHelper;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.StringRequest;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements ServiceWebView.MessageListener {
    /**
     * Assigned in confirmDeviceCredential each time it runs; it is only read there.
     */
    public KeyguardManager keyguardManager;
    /**
     * The one loading dialog; showLoading replaces it and dismissLoading hides it. Each
     * ServiceWebView is given the value this field holds when that view is constructed in showTab,
     * which may be null if no dialog was shown yet.
     */
    public ProgressDialog progressDialog;
    public TextView titleView = null;
    /**
     * Redirect command decoded from the launching intent by initMain or onNewIntent.
     * handleRedirect resets it to an empty string after acting, so a delayed redirect runs at most
     * once.
     */
    public String redirCmd = "";
    public String lastRedirCmd = "";
    public String redirCustNo = "";
    public String mdValue = "";
    public String qrCode = "";
    /**
     * density, screenWidthDp and screenHeightDp are filled by initScreenMetrics during onCreate
     * and are also handed to utilitys.setScreenInfo.
     */
    public float density;
    public float screenWidthDp;
    public float screenHeightDp;
    /**
     * Static, so its value outlives this activity instance within the process. 0 means no back
     * press recorded yet, 1 marks a first counted press, and any larger value is the time of the
     * last press plus one.
     */
    public static long backPressedTime;
    public View decorView;
    /**
     * Main-looper handler used for the staggered, delayed UI work throughout this class; onDestroy
     * drops every callback still pending on it so none runs against destroyed views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String logTag = "SVC-" + this.getClass().getSimpleName();
    /**
     * One page per tab, in tab order 1 to 8 (main, bill, eShop, overview, my, promo, media,
     * store). Each stays null until showTab first builds it, and each is mirrored in a matching
     * utilitys field.
     */
    public ServiceWebView mainView, billView, eShopView, overviewView, myView, promoView, mediaView, storeView;
    public boolean isLoading = false;
    /**
     * The thread started by PollingTask; kept so a new poll or onDestroy can interrupt it.
     */
    public Thread refreshThread = null;
    /**
     * Loop condition for the poll thread; set true in onCreate before the poll starts and false in
     * onDestroy.
     */
    public boolean running = true;
    /**
     * Written by the Volley callbacks in checkRobots and read by both the poll thread and
     * uiHandler. It starts true, so the offline label stays hidden until a check actually fails.
     */
    public boolean robotsFound = true;
    /**
     * Receives the empty message the poll thread sends after each round. It shows or hides the
     * no-internet label from robotsFound; alpha 150 of 255 makes the label background about 59
     * percent opaque. Any lookup error is ignored.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                TextView lbl = findViewById(R.id.textViewNoInternet);
                if (lbl == null) return;
                if (robotsFound) {
                    lbl.setVisibility(View.GONE);
                } else {
                    lbl.setVisibility(View.VISIBLE);
                    lbl.getBackground().setAlpha(150);
                }
            } catch (Exception ignored) {}
        }
    };
    /**
     * Receives the result of the device-credential screen launched by confirmDeviceCredential.
     */
    public ActivityResultLauncher keyguardLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new androidx.activity.result.ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    handleKeyguardResult((androidx.activity.result.ActivityResult) result);
                }

                // On RESULT_OK the device is marked authenticated. If a session is already live it
                // runs the same setup chain as a successful auto login (initMain, onLoginReady,
                // updateWidgets); otherwise renewSession starts a new one, whose outcome arrives
                // through the callback registered in autoLogin.
                public void handleKeyguardResult(androidx.activity.result.ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        LoginManager.getInstance().deviceAuthenticated = true;

                        if (LoginManager.getInstance().isLoggedIn()) {
                            initMain();
                            onLoginReady();
                            updateWidgets();
                        } else {
                            LoginManager.getInstance().renewSession();
                        }
                    } else {
                        // A cancelled or failed check clears the flag, tells the user auto login
                        // was cancelled, and opens the login screen through loginIntent. autoLogin
                        // assigns loginIntent before it reaches confirmDeviceCredential.
                        LoginManager.getInstance().deviceAuthenticated = false;

                        es.dmoral.toasty.Toasty.info(MainActivity.this, "您已取消自動登入，若需登入請重新開啟APP。", Toast.LENGTH_LONG).show();
                        startActivity(loginIntent);
                    }
                }
            }
    );
    /**
     * Makes the security-settings screen open at most once per activity instance, however often
     * confirmDeviceCredential is called.
     */
    public boolean settingsOpened = false;

    /**
     * delayHandler and dismissRunnable implement the loading dialog timeout: showLoading posts
     * dismissRunnable for 5 seconds later, and dismissLoading removes it.
     */
    public Handler delayHandler = new Handler(Looper.getMainLooper());
    public Runnable dismissRunnable;

    public boolean pendingRefresh = false;

    /**
     * The tab last passed to selectTab. Swipe refresh, login results and the tab-list colors key
     * off this value.
     */
    public int selectedTab = 1;
    /**
     * The tab last put on screen by showTab; 0 until the first showTab. Preloads call showTab
     * directly, so this can differ from selectedTab, and the back button, reload and swipe
     * commands follow this value.
     */
    public int currentTab = 0;
    /**
     * Login screen intent, built by autoLogin and started when auto login or the credential check
     * fails.
     */
    public Intent loginIntent;
    /**
     * Request code matched in onActivityResult when a page sends NEEDLOGIN.
     */
    public final int loginRequestCode = 1;
    public ActivityResultLauncher contentLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new androidx.activity.result.ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    handleUri((Uri) result);
                }

                public void handleUri(Uri uri) {
                }
            }
    );
    /**
     * Filter and arguments for the device query, set by loadDevices. A deviceType other than the
     * two handled values leaves the previous filter in place.
     */
    public String sqlWhere = null;
    public String[] sqlArgs = null;
    /**
     * Rows from the last loadDevices call as JSON objects with deviceNo, deviceType and nickName
     * keys.
     */
    public JSONArray deviceList;
    /**
     * Created on demand by ensureDbHelper and closed again by closeDbHelper at the end of each
     * config or device access, so it is normally closed between calls.
     */
    public ServiceDbHelper dbHelper = null;
    /**
     * true means the tab list must be fetched from the server; onStart sets it from
     * isConfigExpired("TabList").
     */
    public boolean hasTab6List = false;
    public boolean hasTabList = false;
    /**
     * tab6List and tabList hold the cvalue of the matching config row after loadConfig; tabList is
     * the cached JSON used when no fetch is needed.
     */
    public String tab6List = "";
    public String tabList = "";
    /**
     * The note column of the last row loadConfig read, for whatever key was asked. isConfigExpired
     * treats it as a timestamp.
     */
    public String notificationNote = "";

    /**
     * Reloads each tab whose pending-reload flag another screen set in utilitys. A reloaded page
     * is hidden while it reloads and shown again later. If the tab is on screen, the user also
     * sees a loading dialog from 200 ms to 1000 ms. Timeline for one flagged tab: 200 ms dialog,
     * 500 ms SPA view removed and page reloaded while hidden, 800 ms page shown, 1000 ms dialog
     * dismissed.
     */
    private void reloadPendingTabs() {
        // Main page, tab 1. The loading dialog appears only when this tab is the one showing.
        if (utilitys.getInstance().pendingReloadMain) {
            if (currentTab == 1) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoading("重新載入...");
                    }
                }, 200);
            }
            if (mainView != null) {
                // The page is hidden before and again after reloadPage, so the reload does not
                // show on screen; it is made visible 300 ms later, at 800 ms.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainView.removeSpaView();
                        mainView.setVisibility(false);
                        mainView.reloadPage(true);
                        mainView.setVisibility(false);
                    }
                }, 500);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainView.setVisibility(true);
                    }
                }, 800);
            }
            if (currentTab == 1) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                }, 1000);
            }
            // Cleared right away rather than when the posted work runs, so a second call in the
            // next second does not queue another round for this tab.
            utilitys.getInstance().pendingReloadMain = false;
        }
        // Same sequence for the eShop page, tab 3.
        if (utilitys.getInstance().pendingReloadEShop) {
            if (currentTab == 3) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoading("重新載入...");
                    }
                }, 200);
            }
            if (eShopView != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eShopView.removeSpaView();
                        eShopView.setVisibility(false);
                        eShopView.reloadPage(true);
                        eShopView.setVisibility(false);
                    }
                }, 500);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eShopView.setVisibility(true);
                    }
                }, 800);
            }
            if (currentTab == 3) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                }, 1000);
            }
            utilitys.getInstance().pendingReloadEShop = false;
        }
        // Same sequence for the my page, tab 5.
        if (utilitys.getInstance().pendingReloadMy) {
            if (currentTab == 5) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoading("重新載入...");
                    }
                }, 200);
            }
            if (myView != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myView.removeSpaView();
                        myView.setVisibility(false);
                        myView.reloadPage(true);
                        myView.setVisibility(false);
                    }
                }, 500);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myView.setVisibility(true);
                    }
                }, 800);
            }
            if (currentTab == 5) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                }, 1000);
            }
            utilitys.getInstance().pendingReloadMy = false;
        }
        // Same sequence for the media page, tab 7.
        if (utilitys.getInstance().pendingReloadMedia) {
            if (currentTab == 7) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoading("重新載入...");
                    }
                }, 200);
            }
            if (mediaView != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mediaView.removeSpaView();
                        mediaView.setVisibility(false);
                        mediaView.reloadPage(true);
                        mediaView.setVisibility(false);
                    }
                }, 500);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mediaView.setVisibility(true);
                    }
                }, 800);
            }
            if (currentTab == 7) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                }, 1000);
            }
            utilitys.getInstance().pendingReloadMedia = false;
        }
        // Same sequence for the store page, tab 8.
        if (utilitys.getInstance().pendingReloadStore) {
            if (currentTab == 8) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoading("重新載入...");
                    }
                }, 200);
            }
            if (storeView != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeView.removeSpaView();
                        storeView.setVisibility(false);
                        storeView.reloadPage(true);
                        storeView.setVisibility(false);
                    }
                }, 500);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeView.setVisibility(true);
                    }
                }, 800);
            }
            if (currentTab == 8) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                }, 1000);
            }
            utilitys.getInstance().pendingReloadStore = false;
        }
    }

    /**
     * Target of the 5-second timeout posted by showLoading, so a dialog that nobody dismisses
     * closes by itself.
     */
    private void onLoadingTimeout() {
        dismissLoading();
    }

    /**
     * AsyncTask used only to start the long-running poll thread; doInBackground returns as soon as
     * the thread has started.
     */
    public class PollingTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            // Stops an earlier poll thread so two loops never run at once.
            if (refreshThread != null && refreshThread.isAlive()) {
                refreshThread.interrupt();
                refreshThread = null;
            }
            refreshThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each round queues a reachability request, then tells uiHandler to
                        // refresh the label. Because the request finishes on its own, the label
                        // reflects the last completed check, not the one just queued. The round
                        // then waits 60 seconds while the server looks reachable, or 3 seconds
                        // otherwise, so recovery is noticed quickly.
                        while (running) {
                            checkRobots();
                            uiHandler.sendEmptyMessage(0);
                            if (robotsFound) {
                                Thread.sleep(60000L);
                            } else {
                                Thread.sleep(3000L);
                            }
                        }
                    } catch (InterruptedException ex) {
                        System.out.println("InterruptedException");
                    } catch (Exception ignored) {
                    }
                }
            });
            refreshThread.start();
            return null;
        }

        /**
         * Fetches robots.txt from the SERVER_URL_MY base URL with a GET (method 0 in Volley). The
         * server counts as reachable only if the body contains "User-agent". Any network error
         * marks it unreachable, and both the shared serverReachable flag and robotsFound are
         * updated.
         */
        public final void checkRobots() {
            RequestQueue queue = utilitys.getInstance().getRequestQueue(MainActivity.this);
            String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL_MY, MainActivity.this) + "robots.txt";
            Request postRequest = new StringRequest(0, url,
                    new com.android.volley.Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            handleResponse((String) response);
                        }

                        public void handleResponse(String response) {
                            try {
                                if (response.contains("User-agent")) {
                                    utilitys.getInstance().serverReachable = true;
                                } else {
                                    utilitys.getInstance().serverReachable = false;
                                }
                                if (response.contains("User-agent")) {
                                    robotsFound = true;
                                } else {
                                    robotsFound = false;
                                }
                            } catch (Exception ex) {
                                ex.toString();
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.toString();
                            utilitys.getInstance().serverReachable = false;
                            robotsFound = false;
                        }
                    }) {
            };
            // Caching is turned off so every probe really reaches the network instead of reusing
            // an old reply.
            postRequest.setShouldCache(false);
            queue.add(postRequest);
        }
    }

    /**
     * Order matters: the layout must be set before the decor view, insets listeners and tab views
     * are looked up. running is set before the poll starts so its loop does not exit at once, and
     * initMain runs last, once the window is configured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        decorView = getWindow().getDecorView();

        prepareEnvironment();
        applySystemBars();
        applyBottomInsetsListener();

        initScreenMetrics();

        checkRoaming();

        running = true;
        new PollingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        initMain();
    }

    /**
     * Pending callbacks are removed first so no delayed runnable touches a view being destroyed.
     * Every page is then torn down and cleared both here and in utilitys, so a later instance
     * builds fresh pages in showTab instead of reusing destroyed ones. Finally the poll loop is
     * stopped.
     */
    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);

        destroyWebView(mainView);
        destroyWebView(billView);
        destroyWebView(eShopView);
        destroyWebView(overviewView);
        destroyWebView(myView);
        destroyWebView(promoView);
        destroyWebView(mediaView);
        destroyWebView(storeView);
        utilitys.getInstance().mainWebView = null;
        utilitys.getInstance().billWebView = null;
        utilitys.getInstance().eShopWebView = null;
        utilitys.getInstance().overviewWebView = null;
        utilitys.getInstance().myWebView = null;
        utilitys.getInstance().promoWebView = null;
        utilitys.getInstance().mediaWebView = null;
        utilitys.getInstance().storeWebView = null;
        mainView = null;
        billView = null;
        eShopView = null;
        overviewView = null;
        myView = null;
        promoView = null;
        mediaView = null;
        storeView = null;
        running = false;
        if (refreshThread != null && refreshThread.isAlive()) {
            refreshThread.interrupt();
            refreshThread = null;
        }
        dismissLoading();
        super.onDestroy();
    }

    /**
     * Detaches the page from its parent, unhooks its clients, clears history and cache, loads a
     * blank page and then destroys it. Any exception is swallowed. A null argument returns at
     * once, so callers can pass pages that were never created.
     */
    public final void destroyWebView(ServiceWebView webView) {
        if (webView == null) return;
        try {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
        } catch (Exception ignored) {
            new StringBuilder().append("destroyWebView error: ").append(ignored.toString());
        }
    }

    /**
     * After 100 ms, a pending unread-push count is sent to the four pages that take it as a JSON
     * fragment with a leading comma, for example ,"numOfUnreadPush":"3". The flag is then cleared.
     * The tab list is loaded next, and finally either auto login (when the last refresh is more
     * than 2 hours old) or onLoginReady runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        setBlur(true);
        if (!utilitys.getInstance().isNetworkAvailable(this)) showNoInternet();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (utilitys.getInstance().unreadPushPending) {
                    String msg = String.format(",\"numOfUnreadPush\":\"%s\"", utilitys.getInstance().getUnreadPushCount(MainActivity.this));
                    if (mainView != null) mainView.sendParams(msg);
                    if (billView != null) billView.sendParams(msg);
                    if (overviewView != null) overviewView.sendParams(msg);
                    if (myView != null) myView.sendParams(msg);
                    utilitys.getInstance().unreadPushPending = false;
                }
            }
        }, 100);

        // isConfigExpired also loads the cached TabList row into tabList, which loadTabList uses
        // when no fetch is needed.
        if (isConfigExpired("TabList")) hasTabList = true;
        else hasTabList = false;

        loadTabList();

        // The refresh time is saved as soon as autoLogin is scheduled, not when login finishes, so
        // a failed attempt still delays the next one by the same gap.
        if (isRefreshDue(utilitys.getInstance().getPreference(this, "refreshTime"))) {
            autoLogin();
            utilitys.getInstance().setPreference(
                    MainActivity.this,
                    "refreshTime",
                    utilitys.getInstance().nowTimestamp()
            );
        } else {
            onLoginReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another screen can request a logout reset; it is handled here and the flag cleared so it
        // runs once.
        if (utilitys.getInstance().logoutPending) {
            resetAfterLogout(false);
            utilitys.getInstance().logoutPending = false;
        }
        applySystemBars();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * System bar appearance is reapplied because the inset and bar setup depends on the current
     * screen configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        applySystemBars();
        super.onConfigurationChanged(configuration);
    }

    /**
     * setIntent is needed because handleNotificationIntent and onLoginReady read getIntent(),
     * which would otherwise still return the launching intent. The same launch parameters as in
     * initMain are copied into utilitys, and the redirect waits one second.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        handleNotificationIntent();

        redirCmd = "" + utilitys.getInstance().decodeCmd(intent.getStringExtra("redirCMD"));
        redirCustNo = "" + utilitys.getInstance().safeString(intent.getStringExtra("redirCustNO"));
        mdValue = "" + utilitys.getInstance().safeString(intent.getStringExtra("md"));
        qrCode = utilitys.getInstance().safeString(intent.getStringExtra("qrcode"));
        utilitys.getInstance().currentRedirCmd = redirCmd;
        utilitys.getInstance().bParam = utilitys.getInstance().safeString(intent.getStringExtra("b"));
        utilitys.getInstance().fParam = utilitys.getInstance().safeString(intent.getStringExtra("f"));
        utilitys.getInstance().uParam = utilitys.getInstance().safeString(intent.getStringExtra("u"));
        utilitys.getInstance().sParam = utilitys.getInstance().safeString(intent.getStringExtra("s"));
        utilitys.getInstance().vParam = utilitys.getInstance().safeString(intent.getStringExtra("v"));
        utilitys.getInstance().country = utilitys.getInstance().safeString(intent.getStringExtra("country"));
        utilitys.getInstance().section = utilitys.getInstance().safeString(intent.getStringExtra("section"));
        utilitys.getInstance().storeId = utilitys.getInstance().safeString(intent.getStringExtra("store_id"));
        utilitys.getInstance().action = utilitys.getInstance().safeString(intent.getStringExtra("action"));
        utilitys.getInstance().tabParam = utilitys.getInstance().safeString(intent.getStringExtra("tab"));
        utilitys.getInstance().subtabParam = utilitys.getInstance().safeString(intent.getStringExtra("subtab"));

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.handleRedirect(redirCmd);
            }
        }, 1000);
    }

    /**
     * Only the login request started by the NEEDLOGIN command is handled. On success, the page of
     * selectedTab is loaded again, for tabs 1 to 5 only; tabs 6 to 8 are left as they are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case loginRequestCode:
                // login
                if (resultCode == RESULT_OK) {
                    switch (selectedTab) {
                        case 1:
                            mainView.loadPage(false);
                            break;
                        case 2:
                            billView.loadPage(false);
                            break;
                        case 3:
                            eShopView.loadPage(false);
                            break;
                        case 4:
                            overviewView.loadPage(false);
                            break;
                        case 5:
                            myView.loadPage(false);
                            break;
                    }
                }

                break;
        }
    }

    // A first press is only counted; a second press shows a hint; a press within 2 seconds of it closes the app.
    public final void confirmExit() {
        // Trace from rest: the first press finds 0, skips this block, and the increment stores 1.
        // The second press passes this test, but 1 + 2000 is far below the current clock, so the
        // hint shows, the current time is stored and then incremented. A third press within 2000
        // ms of that finishes the activity.
        if (backPressedTime > 0) {
            if (backPressedTime + 2000 > System.currentTimeMillis()) {
                finish();
            } else {
                es.dmoral.toasty.Toasty.warning(this, "再按一次返回鍵關閉APP", 0).show();
            }

            backPressedTime = System.currentTimeMillis();
        }
        backPressedTime++;
    }

    private void closeDbHelper() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Cancels the pending timeout first so a later showLoading is not closed early by an old
     * runnable. It does nothing if no dialog is showing, and errors are swallowed.
     */
    public void dismissLoading() {
        try {
            if (dismissRunnable != null) {
                delayHandler.removeCallbacks(dismissRunnable);
                dismissRunnable = null;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Uses the smallest screen side in dp. Example: 1080 x 2400 px at density 2.75 gives 392.7 x
     * 872.7 dp, so the result is false; 1600 x 2560 px at density 2.0 gives 800 x 1280 dp, so the
     * result is true.
     */
    public boolean isTablet() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;
        float dpHeight = metrics.heightPixels / metrics.density;
        float dpSmallestWidth = Math.min(dpWidth, dpHeight);

        return dpSmallestWidth >= 600;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. If no
     * app can handle it, the exception is caught and nothing happens.
     */
    private void dialPhone(String strPhoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri uri = Uri.parse("tel:" + strPhoneNumber);

            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Tab 2 steps back in its page history and reloads, and does nothing when there is no history.
     * Tabs 7 and 8 hand the key to their pages. Every other tab goes through the double-press exit
     * check, so only those tabs can close the app from here.
     */
    @Override
    public void onBackPressed() {
        switch (currentTab) {
            case 2:
                if (billView != null && billView.canGoBack()) {
                    billView.goBack();
                    billView.loadPage(true);
                }
                break;
            case 7:
                if (mediaView != null) {
                    mediaView.handleBack();
                }
                break;
            case 8:
                if (storeView != null) {
                    storeView.handleBack();
                }
                break;
            default:
                confirmExit();
                break;
        }
    }

    /**
     * Without the phone-state permission (0 is PERMISSION_GRANTED), the roaming flag is left
     * unchanged. Otherwise it is true only when an operator code is present and does not start
     * with "466"; an empty code, for example with no network, counts as not roaming.
     */
    public final void checkRoaming() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0) {
            TelephonyManager mTelefonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (!mTelefonyManager.getNetworkOperator().equals("") && !mTelefonyManager.getNetworkOperator().startsWith("466")) {
                utilitys.getInstance().overseasRoaming = true;
            } else {
                utilitys.getInstance().overseasRoaming = false;
            }
        }
    }

    public static void prepareEnvironment() {
    }

    /**
     * Both bounds use the pattern yyyy-MM-dd HH:mm:ss and are exclusive, so a time exactly equal
     * to either bound is outside the period. A null or unparsable bound makes the result false,
     * which keeps that tab hidden in applyTabList.
     */
    public final boolean isWithinPeriod(String startTime, String endTime) {
        try {
            DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.TRADITIONAL_CHINESE
            );
            Date start = dateFormat.parse(startTime);
            Date end = dateFormat.parse(endTime);
            Date now = new Date();

            return (now.after(start) && now.before(end));
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Only one dialog exists at a time: an old one is dismissed and its timeout cancelled before a
     * new one is built. The dialog is cancellable by the user.
     */
    public void showLoading(String message) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (dismissRunnable != null) {
                delayHandler.removeCallbacks(dismissRunnable);
            }

            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setCancelable(true);

            // The custom layout is set after show because the dialog builds its own default
            // content when first shown, which would otherwise replace this layout.
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dialog_chat_bubble);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView loadInfo = progressDialog.findViewById(R.id.progress_dialog_title);
            loadInfo.setText(message);

            // The 5-second timeout posted here is the only automatic dismissal; dismissLoading
            // cancels it.
            dismissRunnable = () -> onLoadingTimeout();

            delayHandler.postDelayed(dismissRunnable, 5000);
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Shows or hides the optional tabs from the enabled flags set by applyTabList, then attaches
     * one shared click handler to all eight tabs. Disabled pages that should be preloaded are
     * built in the background, the nav bar is positioned, the header controls are wired, and
     * pull-to-refresh is set up.
     */
    public final void initTabs() {
        if (utilitys.getInstance().billEnabled) {
            findViewById(R.id.tab2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tab2).setVisibility(View.GONE);
        }
        if (utilitys.getInstance().eShopEnabled) {
            findViewById(R.id.tab3).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tab3).setVisibility(View.GONE);
        }
        if (utilitys.getInstance().hamiEnabled) {
            findViewById(R.id.tab6).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tab6).setVisibility(View.GONE);
        }
        if (utilitys.getInstance().mediaEnabled) {
            findViewById(R.id.tab7).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tab7).setVisibility(View.GONE);
        }
        if (utilitys.getInstance().storeEnabled) {
            findViewById(R.id.tab8).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tab8).setVisibility(View.GONE);
        }

        // A single tap selects the tab with a refresh (isFirstClick becomes the refresh flag in
        // selectTab). A double tap sets the shared tabDoubleClicked flag and selects without a
        // refresh. The offline screen opens on a single tap only.
        com.pedromassango.doubleclick.DoubleClick clickListener = new com.pedromassango.doubleclick.DoubleClick(new com.pedromassango.doubleclick.DoubleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (!utilitys.getInstance().isNetworkAvailable(MainActivity.this)) {
                    showNoInternet();
                }
                onTabClick(view, true);
            }

            @Override
            public void onDoubleClick(View view) {
                utilitys.getInstance().tabDoubleClicked = true;
                onTabClick(view, false);
            }
        });
        findViewById(R.id.tab1).setOnClickListener(clickListener);
        findViewById(R.id.tab2).setOnClickListener(clickListener);
        findViewById(R.id.tab3).setOnClickListener(clickListener);
        findViewById(R.id.tab4).setOnClickListener(clickListener);
        findViewById(R.id.tab5).setOnClickListener(clickListener);
        findViewById(R.id.tab6).setOnClickListener(clickListener);
        findViewById(R.id.tab7).setOnClickListener(clickListener);
        findViewById(R.id.tab8).setOnClickListener(clickListener);

        // Preload the tabs that ask for it, then show the main tab.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Preloads are spaced 100 ms apart, from tab 2 through tab 8. Each one builds its
                // page and briefly puts it in the container; tab 1 is shown last, at 700 ms, so it
                // is what stays on screen.
                if (utilitys.getInstance().billEnabled && utilitys.getInstance().billPreload) {
                    showTab(2, true);
                }
            }
        }, 100);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (utilitys.getInstance().eShopEnabled && utilitys.getInstance().eShopPreload) {
                    showTab(3, true);
                }
            }
        }, 200);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (utilitys.getInstance().overviewPreload) {
                    showTab(4, true);
                }
            }
        }, 300);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (utilitys.getInstance().myPreload) {
                    showTab(5, true);
                }
            }
        }, 400);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (utilitys.getInstance().mediaEnabled && utilitys.getInstance().mediaPreload) {
                    showTab(7, true);
                }
            }
        }, 500);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (utilitys.getInstance().storeEnabled && utilitys.getInstance().storePreload) {
                    showTab(8, true);
                }
            }
        }, 600);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTab(1, true);
            }
        }, 700);

        // On normal screens the nav bar's top margin is the status bar height in dp times density,
        // for example 24 dp at density 3 is 72 px. On large screens the bar's height is fixed to
        // getNavBarHeight and the margin is 60 percent of that, 43 px in the same example.
        FrameLayout navBar = findViewById(R.id.relativeLayoutNavBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(navBar.getLayoutParams());
        float statusBarDpNum = utilitys.getInstance().getStatusBarDp(this);
        float navBarHeight = utilitys.getInstance().getNavBarHeight(this);
        float density = getResources().getDisplayMetrics().density;
        if (!utilitys.getInstance().isLargeScreen()) {
            params.setMargins(0, (int) (statusBarDpNum * density), 0, 0);
        } else {
            params.height = (int) navBarHeight;
            params.setMargins(0, (int) (statusBarDpNum * density * 0.6), 0, 0);
        }
        navBar.setLayoutParams(params);

        ((ImageView) findViewById(2131230847)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        ((ImageView) findViewById(2131230852)).setOnClickListener(new View.OnClickListener() {
            // Routes through onMessage exactly as if a page had sent a GOTO command for
            // AppMessage.
            @Override
            public void onClick(View view) {
                onMessage(eShopView, "_CallAppCmd_ {\"cmd\":\"GOTO\",\"value\":\"AppMessage\"}");
            }
        });
        ((ImageView) findViewById(R.id.imageViewNotification)).setOnClickListener(new View.OnClickListener() {
            // Logs the analytics event first, then opens hamiVideoUrl, with the standard request
            // parameters appended, in WebViewActivity with an action bar and a page-driven title.
            @Override
            public void onClick(View view) {
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_天_訂閱HamiVideo\"}}");
                String url = utilitys.getInstance().appendRequestParams(utilitys.getInstance().hamiVideoUrl, MainActivity.this);
                openWebView(url, "", true, true);
            }
        });
        ((TextView) findViewById(R.id.textViewTitle)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        ((TextView) findViewById(R.id.textViewNoInternet)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the offline label opens the system settings screen.
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);
            }
        });

        SwipeRefreshLayout refresh = findViewById(R.id.swipeRefreshLayout);
        refresh.setColorSchemeResources(2131034114);
        // Refreshes whichever tab selectTab last chose. The spinner is stopped right after the
        // refresh starts rather than when the page finishes loading.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!utilitys.getInstance().isNetworkAvailable(MainActivity.this)) {
                    showNoInternet();
                }
                setBlur(false);
                selectTab(selectedTab, true);
                setBlur(false);
                refresh.setRefreshing(false);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBlur(true);
                    }
                }, 1500);
            }
        });
    }

    /**
     * Inset values are read but not used. The top padding of main_layout_first is set to
     * statusBarDpNum used directly as pixels: plus that value on tablets and minus it on phones,
     * so 24 gives 24 or -24 px. The insets are returned unconsumed so child views still receive
     * them.
     */
    public final WindowInsetsCompat applyContentInsets(float statusBarDpNum, View v, WindowInsetsCompat insets) {
        insets.getInsets(WindowInsetsCompat.Type.systemBars());

        View view = v.findViewById(R.id.main_layout_first);
        if (null != view) {
            boolean isPad = isTablet();

            if (isPad) {
                view.setPadding(view.getPaddingLeft(), (int) (statusBarDpNum * 1), view.getPaddingRight(), view.getPaddingBottom());
            } else {
                view.setPadding(view.getPaddingLeft(), (int) (statusBarDpNum * -1), view.getPaddingRight(), view.getPaddingBottom());
            }
        }

        return insets;
    }

    /**
     * Keeps the bottom tab wrapper clear of the navigation bar: its bottom margin becomes the
     * system-bar bottom inset, for example 48 px with three-button navigation. Returning CONSUMED
     * stops the insets from reaching its children.
     */
    public static WindowInsetsCompat applyBottomInsets(View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets sbars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

        mlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mlp.bottomMargin = sbars.bottom;

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Reads the note of the NotificationAlert config row as a yyyy/MM/dd HH:mm:ss time and
     * measures the days since it. If there is no row or the note cannot be parsed, the default of
     * 14 stays, so the alert is due. Example: a note 3 days old gives 3, so not due; 20 days gives
     * 20, so due. With several rows, the last one wins.
     */
    public final boolean isNotificationAlertDue() {
        SQLiteOpenHelper helper = new ServiceDbHelper(MainActivity.this);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(
                "config",
                new String[]{"cvalue", "note"},
                "ckey=?",
                new String[]{"NotificationAlert"},
                null, null, null
        );
        c.moveToFirst();
        int dueDay = 14;
        while (!c.isAfterLast()) {
            try {
                dueDay = utilitys.getInstance().getTimeDiff(c.getString(1), "yyyy/MM/dd HH:mm:ss", utilitys.DateTimeType.DT_DAY);
            } catch (Exception ex) {
            }
            c.moveToNext();
        }
        c.close();
        db.close();
        helper.close();

        return dueDay >= 14;
    }

    /**
     * QA mode always counts as expired. Otherwise loadConfig fills notificationNote (and tabList
     * for the TabList key). An empty note keeps the 24-hour default, so the config counts as
     * expired. A note at least 1 hour old also counts as expired; 0 hours means fresh, so within
     * an hour of a save the cached value is reused.
     */
    public final boolean isConfigExpired(String cKey) {
        if (utilitys.getInstance().qaMode) return true;

        boolean ret = false;
        int hourGap = 24;
        loadConfig(cKey);
        if (!notificationNote.equals("")) {
            hourGap = utilitys.getInstance().getHoursSince(notificationNote);
        }

        if (hourGap >= 1) {
            ret = true;
        }

        return ret;
    }

    /**
     * Runs 500 ms later against the current intent. A notification tap redirects with the command
     * "4000", and a chat service extra redirects with "13000". The extras are removed after
     * handling, so a later call on the same intent does not redirect again.
     */
    public final void handleNotificationIntent() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this.getIntent().getExtras() != null && MainActivity.this.getIntent().getExtras().containsKey("isNotify")) {
                    MainActivity.this.handleRedirect("4000");
                    MainActivity.this.getIntent().removeExtra("isNotify");

                    if (MainActivity.this.getIntent().getExtras().containsKey("isFakeCellsiteNotify")) {
                        MainActivity.this.getIntent().removeExtra("isFakeCellsiteNotify");
                    }
                }

                if (MainActivity.this.getIntent().getExtras() != null && MainActivity.this.getIntent().getExtras().containsKey("service")) {
                    if (MainActivity.this.getIntent().getStringExtra("service").equals("chat")) {
                        MainActivity.this.handleRedirect("13000");
                        MainActivity.this.getIntent().removeExtra("service");
                    }
                }
            }
        }, 500);
    }

    /**
     * Called from onCreate and again after each successful auto login or credential check, so tab
     * listeners and preloads are set up again each time.
     */
    public final void initMain() {
        // Loads only the 行動電話 device type, and the first such number by devicenumber becomes the
        // default device.
        loadDevices("行動電話");

        initTabs();

        // Tab 1 is selected without a refresh before the launch parameters are read, so the main
        // page starts building at once.
        selectTab(1, false);

        LoginManager.getInstance().loadAccount(this);

        // Copies the launch parameters into utilitys, where pages and handleRedirect read them.
        Intent intent = getIntent();
        redirCmd = "" + utilitys.getInstance().decodeCmd(intent.getStringExtra("redirCMD"));
        redirCustNo = "" + utilitys.getInstance().safeString(intent.getStringExtra("redirCustNO"));
        mdValue = "" + utilitys.getInstance().safeString(intent.getStringExtra("md"));
        qrCode = utilitys.getInstance().safeString(intent.getStringExtra("qrcode"));

        utilitys.getInstance().currentRedirCmd = redirCmd;

        utilitys.getInstance().bParam = utilitys.getInstance().safeString(intent.getStringExtra("b"));
        utilitys.getInstance().fParam = utilitys.getInstance().safeString(intent.getStringExtra("f"));
        utilitys.getInstance().uParam = utilitys.getInstance().safeString(intent.getStringExtra("u"));
        utilitys.getInstance().sParam = utilitys.getInstance().safeString(intent.getStringExtra("s"));
        utilitys.getInstance().vParam = utilitys.getInstance().safeString(intent.getStringExtra("v"));
        utilitys.getInstance().country = utilitys.getInstance().safeString(intent.getStringExtra("country"));
        utilitys.getInstance().section = utilitys.getInstance().safeString(intent.getStringExtra("section"));
        utilitys.getInstance().storeId = utilitys.getInstance().safeString(intent.getStringExtra("store_id"));
        utilitys.getInstance().action = utilitys.getInstance().safeString(intent.getStringExtra("action"));
        utilitys.getInstance().tabParam = utilitys.getInstance().safeString(intent.getStringExtra("tab"));
        utilitys.getInstance().subtabParam = utilitys.getInstance().safeString(intent.getStringExtra("subtab"));

        // The one-second delay puts the redirect after the staggered preloads in initTabs, whose
        // last step, showing tab 1, runs at 700 ms; a redirect to a tab is therefore not
        // overwritten by it.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleRedirect(redirCmd);
            }
        }, 1000);
    }

    /**
     * Runs once a session is usable: resets to tab 1 if requested, reloads the account when the
     * intent carries extras, requests an auth token, registers for push, handles notification
     * extras, offers the notification settings prompt after 1.5 seconds, reloads flagged tabs and
     * restarts fake-cell detection.
     */
    public final void onLoginReady() {
        if (utilitys.getInstance().tabResetPending) {
            selectTab(1, true);
            utilitys.getInstance().tabResetPending = false;
        }
        if (getIntent().getExtras() != null) {
            LoginManager.getInstance().loadAccount(this);
        }
        LoginManager.getInstance().requestAuthToken(this);
        if (LoginManager.getInstance().isLoggedIn()) {
            // requestVipLevel is only called for a logged-in user when no notification alert has
            // been recorded in utilitys yet.
            if (utilitys.getInstance().lastNotificationAlert == null) {
                LoginManager.getInstance().requestVipLevel();
            }
        }

        registerPush();

        handleNotificationIntent();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkNotificationPermission();
            }
        }, 1500);

        reloadPendingTabs();

        FakeCellDetector.getInstance().loadConfig(this);
        if (FakeCellDetector.getInstance().enabled) {
            Intent serviceIntent = new Intent(this, FakeCellsiteDetectService.class);
            // Any running detection service is stopped first. Detection is then scheduled again
            // one second later, unless the hasShowDenyPermission preference is exactly "true".
            stopService(serviceIntent);

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String hasShow = utilitys.getInstance().getPreference(MainActivity.this, "hasShowDenyPermission");
                    if (!hasShow.equals("true")) {
                        FakeCellDetector.getInstance().scheduleDetection(MainActivity.this);
                    }
                }
            }, 1000);
        }
    }

    private void ensureDbHelper() {
        if (dbHelper == null)
            dbHelper = new ServiceDbHelper(MainActivity.this);
    }

    /**
     * Loads a page into the hidden layer WebView from a JSON command with keys url, closeType,
     * closeDelay and callbackParams. When loading finishes, the callback is sent to every page and
     * the layer is blanked after a delay: 500 ms for "onLoad", closeDelay seconds for "timer" (so
     * "3" gives 3000 ms), and immediately for anything else.
     */
    public final void openBackgroundWebView(String jsonStr) {
        final JSONObject json = (JSONObject) org.json.simple.JSONValue.parse(jsonStr);
        String webURL = "";

        if (json.containsKey("url")) webURL = json.get("url").toString();

        WebView layerView = findViewById(R.id.layerWebView);
        layerView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Defers to the older string-based overload, whose default lets the WebView load
                // the link itself.
                return super.shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String closeType = "";
                String closeDelay = "0";
                String callbackParams = "";

                if (json.containsKey("closeType")) closeType = json.get("closeType").toString();
                if (json.containsKey("closeDelay")) closeDelay = json.get("closeDelay").toString();
                if (json.containsKey("callbackParams"))
                    callbackParams = json.get("callbackParams").toString();

                sendMoreInfoCallback(callbackParams);

                int delayMs = 0;
                if (closeType.equals("onLoad")) {
                    delayMs = 500;
                } else if (closeType.equals("timer")) {
                    // A non-numeric closeDelay throws here, so the layer is not blanked by this
                    // call.
                    delayMs = Integer.valueOf(closeDelay) * 1000;
                }

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A plain client is installed before loading about:blank so the blank
                        // page's own finish event does not resend the callback or schedule another
                        // close.
                        layerView.setWebViewClient(new WebViewClient());
                        layerView.loadUrl("about:blank");
                    }
                }, delayMs);
            }
        });
        layerView.loadUrl(webURL);
    }

    /**
     * Skips the request when the device id, default device number, otpw token and push id all
     * equal the values last sent. Those values are recorded in getHeaders, when Volley builds the
     * request, so a change in any one of them triggers a new check.
     */
    public final void checkProfileStatus() {
        if (java.util.Objects.equals(utilitys.getInstance().lastIdentifier, LoginManager.getInstance().deviceId)
                && utilitys.getInstance().lastDeviceNo.equals(LoginManager.getInstance().defaultDeviceNo)
                && java.util.Objects.equals(utilitys.getInstance().lastOtpw, LoginManager.getInstance().otpwToken)
                && utilitys.getInstance().lastPushId.equals(LoginManager.getInstance().regId)) {
            return;
        }
        RequestQueue queue = utilitys.getInstance().getRequestQueue(this);
        String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this) + "Profile/ProfileStatus";

        Request postRequest = new StringRequest(0, url,
                new com.android.volley.Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String r) {
                        try {
                            if (!r.isEmpty()) {
                                // Volley decodes a body with no charset header as ISO-8859-1;
                                // turning it back into bytes and decoding them as UTF-8 recovers
                                // the Chinese text the msg comparison below depends on.
                                r = new String(r.getBytes("ISO-8859-1"), "UTF-8");
                            }
                        } catch (Exception ex) {
                        }

                        modelBasic basic = new com.google.gson.Gson().fromJson(r, modelBasic.class);

                        if (basic.isSuccess()) {
                            // A successful reply whose message is 未註冊 (not registered) triggers
                            // registerProfile.
                            if (basic.getMsg().equals("未註冊")) {
                                registerProfile();
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.toString();
                    }
                }) {
            @Override
            public Map getHeaders() {
                utilitys.getInstance().lastIdentifier = LoginManager.getInstance().deviceId;
                utilitys.getInstance().lastDeviceNo = LoginManager.getInstance().defaultDeviceNo;
                utilitys.getInstance().lastOtpw = LoginManager.getInstance().otpwToken;
                utilitys.getInstance().lastPushId = LoginManager.getInstance().regId;
                HashMap<String, String> map = utilitys.getInstance().getBaseHeaders(MainActivity.this);

                map.put("identifier", LoginManager.getInstance().deviceId);
                map.put("deviceno", LoginManager.getInstance().defaultDeviceNo);
                map.put("otpw", LoginManager.getInstance().otpwToken);
                map.put("pushId", LoginManager.getInstance().regId);

                return map;
            }
        };
        postRequest.setShouldCache(false);
        queue.add(postRequest);
    }

    /**
     * If the cache is fresh, the tabList read earlier by isConfigExpired is applied directly.
     * Otherwise the nav bar list is fetched for the AppTabQA or AppTabOL zone, saved under TabList
     * with the current time as its note, and then applied. On a network error nothing is applied,
     * and the tabs keep their current settings.
     */
    public final void loadTabList() {
        if (!hasTabList) {
            applyTabList(tabList);
        } else {
            RequestQueue queue = utilitys.getInstance().getRequestQueue(this);
            String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this) + "tabinfo/NavBar?zone=" + (utilitys.getInstance().qaMode ? "AppTabQA" : "AppTabOL");
            Request postRequest = new StringRequest(0, url,
                    new com.android.volley.Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            handleResponse((String) response);
                        }

                        public void handleResponse(String r) {
                            try {
                                if (!r.isEmpty()) {
                                    r = new String(r.getBytes("ISO-8859-1"), "UTF-8");
                                }
                            } catch (Exception ignored) {
                            }

                            // Saving before applying means the next isConfigExpired call finds a
                            // note less than an hour old and skips the fetch.
                            MainActivity.this.saveConfig("TabList", r, utilitys.getInstance().nowTimestamp());
                            MainActivity.this.applyTabList(r);
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.toString();
                        }
                    }) {
            };
            postRequest.setShouldCache(false);
            queue.add(postRequest);
        }
    }

    /**
     * Resolves a command through parseRedirType and acts on it. A dashboard position selects that
     * tab. Failing that, a service name opens EmbeddedServiceActivity, a URL opens
     * WebViewActivity, an activity class is started, and otherwise the command itself is opened as
     * a URI. A null or unknown type does nothing. Null and empty commands return before redirCmd
     * is reset.
     */
    public void handleRedirect(String cmd) {
        if (cmd == null) return;
        if (cmd.equals("")) return;

        utilitys.RedirType redirType = utilitys.getInstance().parseRedirType(cmd);
        if (redirType != null) {
            if (redirType.getDashboardPosition() != 0) {
                // The tab is refreshed when GOTOWITHPARAMS left a scrollTo parameter or the intent
                // named a tab, so the page reloads and can act on those values; otherwise it is
                // shown without a reload.
                if (utilitys.getInstance().extraParams.contains("scrollTo") || !utilitys.getInstance().tabParam.equals("")) {
                    selectTab(redirType.getDashboardPosition(), true);
                } else {
                    selectTab(redirType.getDashboardPosition(), false);
                }
            } else {
                if (!redirType.getServiceName().equals("")) {
                    openEmbeddedService(redirType.getServiceName(), redirType.getTitle(), cmd);
                } else {
                    if (redirType.getURLType() != null) {
                        openWebView(redirType.getURL(), redirType.getTitle(), false, true);
                    } else if (redirType.getIntetClass() != null) {
                        Intent intent = new Intent(MainActivity.this, redirType.getIntetClass());
                        startActivity(intent);
                    } else {
                        // NEW_TASK lets the command open in whatever outside app claims its
                        // scheme.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(cmd));
                        startActivity(intent);
                    }
                }
            }
        }
        // Cleared even when parseRedirType found nothing, so the same command is not replayed
        // later.
        redirCmd = "";
    }

    /**
     * Reads devices sorted by devicenumber into deviceList, using the filter chosen here: "行動電話"
     * selects only that type, and "all" excludes 隨身碼, 預付卡 and MOD. The first row becomes
     * LoginManager's default device number. Any database error leaves deviceList as it stood when
     * the error occurred and the default unchanged.
     */
    public final void loadDevices(String deviceType) {
        if (deviceType.equals("行動電話")) {
            sqlWhere = "devicetype=?";
            sqlArgs = new String[]{"行動電話"};
        } else if (deviceType.equals("all")) {
            sqlWhere = "devicetype<>? and devicetype<>? and devicetype<>?";
            sqlArgs = new String[]{"隨身碼", "預付卡", "MOD"};
        }

        deviceList = new JSONArray();
        try {
            SQLiteOpenHelper helper = new ServiceDbHelper(this);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.query(
                    "device",
                    new String[]{
                            "devicenumber",
                            "devicetype",
                            "nickname"
                    },
                    sqlWhere, sqlArgs,
                    null, null,
                    "devicenumber"
            );
            // An empty result skips the loop, so deviceList stays empty and the default device
            // number is not touched.
            if (c != null && c.getCount() != 0) {
                c.moveToFirst();

                while (!c.isAfterLast()) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("deviceNo", c.getString(0));
                        json.put("deviceType", c.getString(1));
                        // A null nickname is stored as an empty string so consumers always find a
                        // string.
                        json.put("nickName", c.getString(2) == null ? "" : c.getString(2));

                        deviceList.add(json);

                        c.moveToNext();
                    } catch (Exception ignored) {
                    }
                }
            }
            c.close();
            db.close();
            helper.close();

            if (deviceList.size() > 0) {
                JSONObject json = (JSONObject) (deviceList.get(0));
                LoginManager.getInstance().defaultDeviceNo = json.get("deviceNo").toString();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the plain offline screen; onStart, the tab clicks, pull-to-refresh and the NOINTERNET
     * command all use it.
     */
    public void showNoInternet() {
        Intent intent = new Intent(this, NOInternetActivity.class);
        startActivity(intent);
    }

    /**
     * The retry variant passes a countdown of 10 seconds in the countdown_seconds extra.
     */
    public void showNoInternetRetry() {
        Intent intent = new Intent(this, NOInternetRetryActivity.class);
        intent.putExtra("countdown_seconds", 10);
        startActivity(intent);
    }

    /**
     * Reloads all pages after a logout in 100 ms steps: main at 100 ms, then each enabled page
     * that exists from 200 to 800 ms. Tab 1 is selected at 200 ms. When login is true, the login
     * screen opens at 400 ms, and its fromActivity extra names this class.
     */
    public final void resetAfterLogout(boolean login) {
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        mainView.loadPage(true);
                    }
                },
                100
        );
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (utilitys.getInstance().billEnabled && billView != null) billView.reloadPage(true);
                    }
                },
                200
        );
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (utilitys.getInstance().eShopEnabled && eShopView != null) eShopView.reloadPage(true);
                    }
                },
                300
        );
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (utilitys.getInstance().overviewEnabled && overviewView != null) overviewView.reloadPage(true);
                    }
                },
                400
        );
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (utilitys.getInstance().myEnabled && myView != null) myView.reloadPage(true);
                    }
                },
                500
        );
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (utilitys.getInstance().hamiEnabled && promoView != null) promoView.reloadPage(true);
                    }
                },
                600
        );
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (utilitys.getInstance().mediaEnabled && mediaView != null) mediaView.reloadPage(true);
                    }
                },
                700
        );
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (utilitys.getInstance().storeEnabled && storeView != null) storeView.reloadPage(true);
                    }
                },
                800
        );

        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        selectTab(1, false);
                    }
                },
                200
        );

        if (login) {
            mainHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, MultiLoginActivity.class);
                            intent.putExtra("fromActivity", getClass().getSimpleName());
                            startActivity(intent);
                        }
                    },
                    400
            );
        }
    }

    /**
     * Positions the nav bar like initTabs but also fixes its height on phones, and adds dp1 to the
     * margin on phones or dp2 on large screens; tab 6 passes -20 and 20. It then hides the back
     * and notification icons and the nav bar itself and restores the default colors, which showTab
     * runs on every switch before tab 6 turns what it needs back on.
     */
    public final void resetNavBar(int dp1, int dp2) {
        FrameLayout ll = findViewById(R.id.relativeLayoutNavBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ll.getLayoutParams());
        float statusBarDpNum = utilitys.getInstance().getStatusBarDp(this);
        float navBarHeight = utilitys.getInstance().getNavBarHeight(this);
        float density = getResources().getDisplayMetrics().density;

        if (!utilitys.getInstance().isLargeScreen()) {
            params.height = (int) navBarHeight;
            // Example: a 24 dp status bar at density 3 with dp1 = -20 gives a 52 px top margin.
            params.setMargins(0, (int) (statusBarDpNum * density) + dp1, 0, 0);
        } else {
            params.height = (int) navBarHeight;
            params.setMargins(0, (int) (statusBarDpNum * density * 0.6) + dp2, 0, 0);
        }
        ll.setLayoutParams(params);

        findViewById(R.id.imageViewBack).setVisibility(View.GONE);
        findViewById(R.id.imageViewNotification).setVisibility(View.GONE);
        findViewById(R.id.relativeLayoutNavBar).setVisibility(View.GONE);
        findViewById(R.id.relativeLayoutNavBar).setBackgroundColor(Color.WHITE);
        ((TextView) findViewById(R.id.textViewTitle)).setTextColor(Color.parseColor("#333333"));
    }

    /**
     * Reads every config row for the key. tab6List or tabList is filled only for those two keys,
     * and notificationNote ends up holding the last row's note. The database and helper are closed
     * afterwards. On any error the fields keep their earlier values.
     */
    public void loadConfig(String cKey) {
        try {
            ensureDbHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query(
                    "config",
                    new String[]{"cvalue", "note"},
                    "ckey=?",
                    new String[]{cKey},
                    null, null, null
            );
            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (cKey.equals("Tab6List")) tab6List = c.getString(0);
                if (cKey.equals("TabList")) tabList = c.getString(0);
                // Updated for every key, so a later read of any key replaces what isConfigExpired
                // sees.
                notificationNote = c.getString(1);
                c.moveToNext();
            }
            c.close();
            db.close();

            closeDbHelper();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes a config row with SQLite REPLACE: the row is inserted and any existing row that
     * conflicts on a unique or primary key is deleted first. The helper is closed again
     * afterwards.
     */
    public void saveConfig(String cKey, String cValue, String note) {
        ensureDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ckey", cKey);
        values.put("cvalue", cValue);
        values.put("note", note);
        db.replace("config", null, values);
        db.close();

        closeDbHelper();
    }

    /**
     * Records when the notification prompt last ran, as the note of the NotificationAlert row;
     * cvalue is not supplied, so the replaced row has no value there.
     */
    public void saveNotificationAlertTime() {
        ensureDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ckey", "NotificationAlert");
        values.put("note", utilitys.getInstance().nowTimestamp());
        db.replace("config", null, values);
        db.close();

        closeDbHelper();
    }

    /**
     * Returns all stored device numbers, of every type and in query order, joined by commas, for
     * example "A,B,C". No rows or a database error gives an empty string.
     */
    public final String getDeviceNumbers() {
        List<String> listDevice = new ArrayList<>();

        try {
            ensureDbHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query("device", new String[]{"devicenumber"},
                    null, null, null, null, null);
            if (c != null && c.getCount() != 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    try {
                        listDevice.add(c.getString(0));
                        c.moveToNext();
                    } catch (Exception ignored) {
                    }
                }
            }
            c.close();
            db.close();

            closeDbHelper();
        } catch (Exception ignored) {
        }

        return TextUtils.join(",", listDevice);
    }

    /**
     * Pull-to-refresh is enabled when a page reaches the top and disabled once it is scrolled 10
     * px or more, so swipe gestures inside a scrolled page scroll it instead of refreshing.
     * Reaching the bottom changes nothing.
     */
    public final ServiceWebView.ScrollChangeListener createScrollListener(ServiceWebView webView) {
        SwipeRefreshLayout refresh = findViewById(R.id.swipeRefreshLayout);
        ServiceWebView.ScrollChangeListener listener = new ServiceWebView.ScrollChangeListener() {
            @Override
            public void onScrollToBottom(int l, int t, int oldl, int oldt) {
            }

            @Override
            public void onScrollToTop(int l, int t, int oldl, int oldt) {
                refresh.setEnabled(true);
            }

            @Override
            public void onScrolledMiddle(int l, int t, int oldl, int oldt) {
                if (webView.getScrollY() >= 10) {
                    refresh.setEnabled(false);
                }
            }
        };

        return listener;
    }

    /**
     * From API 35 the window is laid out edge to edge and insets are applied by hand; older
     * versions use the legacy window flags.
     */
    public final void applySystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15
            applyEdgeToEdge();
        } else {
            applyLegacySystemBars();
        }
    }

    /**
     * Lets content draw under a transparent status bar while keeping the layout stable, and asks
     * for dark status icons so they show on a light background.
     */
    public final void applyLegacySystemBars() {
        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        int uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        window.getDecorView().setSystemUiVisibility(uiVisibility);
    }

    public final void applyEdgeToEdge() {
        float density = getResources().getDisplayMetrics().density;
        float statusBarDpNum = utilitys.getInstance().getStatusBarDp(this);
        // statusBarDpNum is read before the listener is set and captured by it, so later inset
        // passes keep using this value until applyEdgeToEdge runs again.
        utilitys.getInstance().refreshScreenInfo();

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content),
                (v, insets) -> applyContentInsets(statusBarDpNum, v, insets)
        );

        View navBarBackground = findViewById(R.id.relativeLayoutNavBar);
        if (null != navBarBackground) {
            navBarBackground.setBackgroundColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.home_bg));
        }

        // Dark status icons are requested because the nav bar background is set to the light
        // home_bg color; the navigation bar is made transparent so the bottom inset handling shows
        // through.
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (wic != null) {
            wic.setAppearanceLightStatusBars(true);
        }
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * Only attached when the layout has a bottom_wrapper.
     */
    public final void applyBottomInsetsListener() {
        View v = findViewById(R.id.bottom_wrapper);
        if (v == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> applyBottomInsets(view, insets));
    }

    /**
     * Launches the system credential screen when the device has a secure lock. If it has none, or
     * no intent is available, a toast explains what to set up (isImmediateLogin only picks the
     * wording) and security settings open once per instance.
     */
    public void confirmDeviceCredential(boolean isImmediateLogin) {
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardSecure()) {
            Intent intentKeyguard = keyguardManager.createConfirmDeviceCredentialIntent("範例公司APP行動裝置驗證", "請以生物辨識或輸入手機PIN碼來驗證您的存取權");
            if (intentKeyguard != null) {
                keyguardLauncher.launch(intentKeyguard);
            } else {
                if (isImmediateLogin) {
                    Toast.makeText(this, "請先行設定手機驗證方式即可自動登入，或不使用手機驗證重新登入使用。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "未設定手機驗證方式，請進行設定，或不使用手機驗證繼續登入使用。", Toast.LENGTH_LONG).show();
                }

                if (!settingsOpened) {
                    Intent intentSetting = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    startActivity(intentSetting);

                    settingsOpened = true;
                }
            }
        } else {
            if (isImmediateLogin) {
                Toast.makeText(this, "請先行設定手機驗證方式即可自動登入，或不使用手機驗證重新登入使用。", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "未設定手機驗證方式，請進行設定，或不使用手機驗證繼續登入使用。", Toast.LENGTH_LONG).show();
            }

            if (!settingsOpened) {
                Intent intentSetting = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivity(intentSetting);

                settingsOpened = true;
            }
        }
    }

    /**
     * Asks at most once every 14 days, and not while the activity is finishing. If notifications
     * are off, a dialog offers this app's notification settings. The check time is saved whenever
     * the due test passes, even when notifications are already on, so the next check waits another
     * 14 days.
     */
    public final void checkNotificationPermission() {
        if (isFinishing()) return;

        if (!isNotificationAlertDue()) {
            return;
        }

        boolean isNotifyEnabled = NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();

        if (!isNotifyEnabled) {
            new AlertDialog.Builder(this)
                    .setTitle("啟用推播通知")
                    .setMessage("您尚未啟用推播通知功能，請在設定中開啟通知功能。")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("開啟設定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent intent = new Intent();

                            // From API 26 the package is passed through the standard extra; older
                            // versions pass package name and uid under the app_package and app_uid
                            // keys.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, MainActivity.this.getPackageName());
                            } else {
                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra("app_package", MainActivity.this.getPackageName());
                                intent.putExtra("app_uid", MainActivity.this.getApplicationInfo().uid);
                            }

                            MainActivity.this.startActivity(intent);
                        }
                    })
                    .create()
                    .show();
        }

        saveNotificationAlertTime();
    }

    /**
     * Resets all eight tab labels and icons to their normal look, highlights the chosen one, tells
     * each page whether it is visible, shows the tab through showTab, and saves the position in
     * the selectedTab preference. selectedTab is set first so later reads inside this call see the
     * new tab.
     */
    public final void selectTab(int position, boolean isRefresh) {
        setBlur(false);

        selectedTab = position;

        TextView tabText1 = findViewById(R.id.tabText1);
        TextView tabText2 = findViewById(R.id.tabText2);
        TextView tabText3 = findViewById(R.id.tabText3);
        TextView tabText4 = findViewById(R.id.tabText4);
        TextView tabText5 = findViewById(R.id.tabText5);
        TextView tabText6 = findViewById(R.id.tabText6);
        TextView tabText7 = findViewById(R.id.tabText7);
        TextView tabText8 = findViewById(R.id.tabText8);

        // Colors are hex strings from applyTabList or their defaults; Color.parseColor throws on a
        // malformed string.
        tabText1.setTextColor(Color.parseColor(utilitys.getInstance().mainColor));
        tabText2.setTextColor(Color.parseColor(utilitys.getInstance().billColor));
        tabText3.setTextColor(Color.parseColor(utilitys.getInstance().eShopColor));
        tabText4.setTextColor(Color.parseColor(utilitys.getInstance().overviewColor));
        tabText5.setTextColor(Color.parseColor(utilitys.getInstance().myColor));
        tabText6.setTextColor(Color.parseColor(utilitys.getInstance().hamiColor));
        tabText7.setTextColor(Color.parseColor(utilitys.getInstance().mediaColor));
        tabText8.setTextColor(Color.parseColor(utilitys.getInstance().storeColor));

        ImageView imageView0 = findViewById(R.id.imageView0);
        ImageView imageView1 = findViewById(R.id.imageView1);
        ImageView imageView2 = findViewById(R.id.imageView2);
        ImageView imageView3 = findViewById(R.id.imageView3);
        ImageView imageView4 = findViewById(R.id.imageView4);
        ImageView imageView5 = findViewById(R.id.imageView5);
        ImageView imageView6 = findViewById(R.id.imageView6);
        ImageView imageView7 = findViewById(R.id.imageView7);

        // SVG icons go through svgLoader. Other formats go through Glide, which is skipped once
        // the activity is destroyed because Glide refuses to start a load for a destroyed
        // activity.
        if (utilitys.getInstance().mainIcon.endsWith("svg")) {
            utilitys.getInstance().svgLoader().load(utilitys.getInstance().mainIcon).into(imageView0);
        } else {
            if (!isDestroyed())
                com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().mainIcon).placeholder(R.drawable.ic_home_off).into(imageView0);
        }
        if (utilitys.getInstance().billIcon.endsWith("svg")) {
            utilitys.getInstance().svgLoader().load(utilitys.getInstance().billIcon).into(imageView1);
        } else {
            if (!isDestroyed())
                com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().billIcon).placeholder(R.drawable.ic_home_off).into(imageView1);
        }
        if (utilitys.getInstance().eShopIcon.endsWith("svg")) {
            utilitys.getInstance().svgLoader().load(utilitys.getInstance().eShopIcon).into(imageView2);
        } else {
            if (!isDestroyed())
                com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().eShopIcon).placeholder(R.drawable.ic_home_off).into(imageView2);
        }
        if (utilitys.getInstance().overviewIcon.endsWith("svg")) {
            utilitys.getInstance().svgLoader().load(utilitys.getInstance().overviewIcon).into(imageView3);
        } else {
            if (!isDestroyed())
                com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().overviewIcon).placeholder(R.drawable.ic_home_off).into(imageView3);
        }
        if (utilitys.getInstance().myIcon.endsWith("svg")) {
            utilitys.getInstance().svgLoader().load(utilitys.getInstance().myIcon).into(imageView4);
        } else {
            if (!isDestroyed())
                com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().myIcon).placeholder(R.drawable.ic_home_off).into(imageView4);
        }
        if (utilitys.getInstance().hamiIcon.endsWith("svg")) {
            utilitys.getInstance().svgLoader().load(utilitys.getInstance().hamiIcon).into(imageView5);
        } else {
            if (!isDestroyed())
                com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().hamiIcon).placeholder(R.drawable.ic_home_off).into(imageView5);
        }
        if (utilitys.getInstance().mediaIcon.endsWith("svg")) {
            utilitys.getInstance().svgLoader().load(utilitys.getInstance().mediaIcon).into(imageView6);
        } else {
            if (!isDestroyed())
                com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().mediaIcon).placeholder(R.drawable.ic_home_off).into(imageView6);
        }
        if (utilitys.getInstance().storeIcon.endsWith("svg")) {
            utilitys.getInstance().svgLoader().load(utilitys.getInstance().storeIcon).into(imageView7);
        } else {
            if (!isDestroyed())
                com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().storeIcon).placeholder(R.drawable.ic_home_off).into(imageView7);
        }

        // Tabs 1 to 6 get the standard system bars and a white bottom bar; tabs 7 and 8 keep
        // whatever is already set.
        switch (position) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                applySystemBars();
                findViewById(R.id.bottom_wrapper).setBackgroundColor(Color.WHITE);
                break;
            default:
                break;
        }

        switch (position) {
            case 1:
                tabText1.setTextColor(Color.parseColor(utilitys.getInstance().mainColorFocus));
                // Whether the focus icon loads as SVG is decided by the normal icon's extension,
                // so both icons of a tab are expected in the same format.
                if (utilitys.getInstance().mainIcon.endsWith("svg")) {
                    utilitys.getInstance().svgLoader().load(utilitys.getInstance().mainIconFocus).into(imageView0);
                } else {
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().mainIconFocus).placeholder(R.drawable.ic_home_off).into(imageView0);
                }
                break;
            case 2:
                tabText2.setTextColor(Color.parseColor(utilitys.getInstance().billColorFocus));
                if (utilitys.getInstance().billIcon.endsWith("svg")) {
                    utilitys.getInstance().svgLoader().load(utilitys.getInstance().billIconFocus).into(imageView1);
                } else {
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().billIconFocus).placeholder(R.drawable.ic_home_off).into(imageView1);
                }
                break;
            case 3:
                tabText3.setTextColor(Color.parseColor(utilitys.getInstance().eShopColorFocus));
                if (utilitys.getInstance().eShopIcon.endsWith("svg")) {
                    utilitys.getInstance().svgLoader().load(utilitys.getInstance().eShopIconFocus).into(imageView2);
                } else {
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().eShopIconFocus).placeholder(R.drawable.ic_home_off).into(imageView2);
                }
                break;
            case 4:
                tabText4.setTextColor(Color.parseColor(utilitys.getInstance().overviewColorFocus));
                if (utilitys.getInstance().overviewIcon.endsWith("svg")) {
                    utilitys.getInstance().svgLoader().load(utilitys.getInstance().overviewIconFocus).into(imageView3);
                } else {
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().overviewIconFocus).placeholder(R.drawable.ic_home_off).into(imageView3);
                }
                break;
            case 5:
                tabText5.setTextColor(Color.parseColor(utilitys.getInstance().myColorFocus));
                if (utilitys.getInstance().myIcon.endsWith("svg")) {
                    utilitys.getInstance().svgLoader().load(utilitys.getInstance().myIconFocus).into(imageView4);
                } else {
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().myIconFocus).placeholder(R.drawable.ic_home_off).into(imageView4);
                }
                break;
            case 6:
                tabText6.setTextColor(Color.parseColor(utilitys.getInstance().hamiColorFocus));
                if (utilitys.getInstance().hamiIcon.endsWith("svg")) {
                    utilitys.getInstance().svgLoader().load(utilitys.getInstance().hamiIconFocus).into(imageView5);
                } else {
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().hamiIconFocus).placeholder(R.drawable.ic_home_off).into(imageView5);
                }
                break;
            case 7:
                tabText7.setTextColor(Color.parseColor(utilitys.getInstance().mediaColorFocus));
                if (utilitys.getInstance().mediaIcon.endsWith("svg")) {
                    utilitys.getInstance().svgLoader().load(utilitys.getInstance().mediaIconFocus).into(imageView6);
                } else {
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().mediaIconFocus).placeholder(R.drawable.ic_home_off).into(imageView6);
                }
                break;
            case 8:
                tabText8.setTextColor(Color.parseColor(utilitys.getInstance().storeColorFocus));
                if (utilitys.getInstance().storeIcon.endsWith("svg")) {
                    utilitys.getInstance().svgLoader().load(utilitys.getInstance().storeIconFocus).into(imageView7);
                } else {
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().storeIconFocus).placeholder(R.drawable.ic_home_off).into(imageView7);
                }
                break;
            default:
                break;
        }

        // Tell each page whether its tab is the visible one.
        ServiceWebView[] webViews = {
                mainView, billView, eShopView, overviewView,
                myView, promoView, mediaView, storeView
        };
        // Array index i is tab i + 1. Each page gets a document.visibilityState getter that reads
        // window._cht_visibilityState, then that value is set to visible or hidden and a
        // visibilitychange event is fired, so page scripts can pause while their tab is off screen
        // even though the WebView stays alive.
        for (int i = 0; i < webViews.length; i++) {
            if (webViews[i] == null) continue;
            int tabIdx = i + 1;
            String vs = (tabIdx == position) ? "visible" : "hidden";
            webViews[i].evaluateJavascript(
                    "if(!document.hasOwnProperty('_cht_visibilityState')){"
                            + "Object.defineProperty(document,'visibilityState',{"
                            + "get:function(){return window._cht_visibilityState||'visible';},"
                            + "configurable:true});}"
                            + "window._cht_visibilityState='" + vs + "';"
                            + "document.dispatchEvent(new Event('visibilitychange'));",
                    null
            );
        }

        // The chosen position is saved as the selectedTab preference after showTab runs.
        showTab(position, isRefresh);

        utilitys.getInstance().setPreference(MainActivity.this, "selectedTab", String.valueOf(position));

        setBlur(true);
    }

    /**
     * Shows one tab in the container. It tells the media page to stop playing when leaving tab 7,
     * marks every page hidden, resets the nav bar and empties the container. Then it either
     * reloads or resumes the existing page, or builds it on first use and stores it in utilitys
     * and the matching field. Finally it handles reselection and the progress bar.
     */
    public final void showTab(int position, boolean isRefresh) {
        LinearLayout wrapper = findViewById(R.id.main_layout_first);
        if (position != 7) {
            if (mediaView != null) {
                // Sends the shared parameter JSON with its "paramsSendTime" key text replaced by
                // ,"stopPlaying", which the media page receives through sendParams.
                mediaView.sendParams(utilitys.getInstance().getParamsJson().replace("\"paramsSendTime\"", ",\"stopPlaying\""));
            }
        }

        if (mainView != null) {
            mainView.setShow(false);
        }
        if (billView != null) {
            billView.setShow(false);
        }
        if (eShopView != null) {
            eShopView.setShow(false);
        }
        if (overviewView != null) {
            overviewView.setShow(false);
        }
        if (myView != null) {
            myView.setShow(false);
        }
        if (promoView != null) {
            promoView.setShow(false);
        }
        if (mediaView != null) {
            mediaView.setShow(false);
        }
        if (storeView != null) {
            storeView.setShow(false);
        }

        resetNavBar(0, 0);

        // Cleared before the switch, so a disabled tab that returns below leaves the container
        // empty and currentTab unchanged.
        wrapper.removeAllViews();
        switch (position) {
            case 1:
                // An existing main page reloads only when asked. Without a refresh it also gets
                // resumePage, so it picks up where it was.
                if (mainView != null) {
                    mainView.setIMGPreload(false);
                    mainView.setShow(true);
                    mainView.loadPage(isRefresh);
                    if (!isRefresh) {
                        mainView.resumePage();
                    }
                } else {
                    String htmlUrl = utilitys.getInstance().getPageUrl(this, "Main", null);
                    utilitys.getInstance().mainWebView = new ServiceWebView(this, "Main", utilitys.getInstance().mainTitle, progressDialog, htmlUrl, this, true, true);
                    utilitys.getInstance().mainWebView.setOnScrollChangeListener(createScrollListener(utilitys.getInstance().mainWebView));

                    mainView = utilitys.getInstance().mainWebView;
                }
                wrapper.addView(mainView);
                mainView.onShown();
                break;
            case 2: {
                // Bill, eShop, promo, media and store return early when their tab is disabled;
                // main, overview and my have no such check.
                if (!utilitys.getInstance().billEnabled) return;
                if (billView != null) {
                    billView.setShow(true);
                    // The redirect commands 2001002 and 2001003 force the bill page to reload.
                    if (utilitys.getInstance().currentRedirCmd.equals("2001002") || utilitys.getInstance().currentRedirCmd.equals("2001003")) {
                        isRefresh = true;
                    }
                    // billReload (set elsewhere) forces one reload and is then cleared, so it
                    // applies only to the next visit; the other tabs use their own reload flags
                    // the same way.
                    billView.loadPage(utilitys.getInstance().billReload || isRefresh);
                    billView.setIMGPreload(false);
                    utilitys.getInstance().billReload = false;
                } else {
                    String htmlUrl = utilitys.getInstance().getPageUrl(this, "Bill", null);
                    utilitys.getInstance().billWebView = new ServiceWebView(this, "Bill", utilitys.getInstance().billTitle, progressDialog, htmlUrl, this, true, false);
                    utilitys.getInstance().billWebView.setOnScrollChangeListener(createScrollListener(utilitys.getInstance().billWebView));

                    billView = utilitys.getInstance().billWebView;
                }
                wrapper.addView(billView);
                billView.onShown();
                break;
            }
            case 3:
                if (!utilitys.getInstance().eShopEnabled) return;
                if (eShopView != null) {
                    eShopView.setIMGPreload(false);
                    eShopView.setShow(true);
                    eShopView.loadPage(utilitys.getInstance().eShopReload || isRefresh);
                    utilitys.getInstance().eShopReload = false;
                } else {
                    String htmlUrl = utilitys.getInstance().getPageUrl(this, utilitys.getInstance().eShopContent, null);
                    utilitys.getInstance().eShopWebView = new ServiceWebView(this, utilitys.getInstance().eShopContent, utilitys.getInstance().eShopTitle, progressDialog, htmlUrl, this, true, false);
                    utilitys.getInstance().eShopWebView.setOnScrollChangeListener(createScrollListener(utilitys.getInstance().eShopWebView));
                    utilitys.getInstance().eShopWebView.setOnURLChangeListener(new ServiceWebView.UrlChangeListener() {
                        @Override
                        public void onUrlChanged(String url) {
                            Uri uri = Uri.parse(url);
                            // A URL change on the eShop page that points at the corporate host
                            // with a cmd query parameter becomes an in-app redirect after its
                            // query values are copied into utilitys; any other URL opens in
                            // WebViewActivity.
                            if (url.startsWith("https://my.corp.example/") && uri.getQueryParameterNames().contains("cmd")) {
                                utilitys.getInstance().appendQueryParams(uri);
                                handleRedirect(uri.getQueryParameter("cmd"));
                            } else {
                                openWebView(url, "", true, true);
                            }
                        }
                    });
                    eShopView = utilitys.getInstance().eShopWebView;
                }
                wrapper.addView(eShopView);
                eShopView.onShown();
                break;
            case 4:
                if (overviewView != null) {
                    overviewView.setShow(true);
                    overviewView.loadPage(utilitys.getInstance().overviewReload || isRefresh);
                    overviewView.setIMGPreload(false);
                    // Resumed only when nothing forced a reload, so a page reloaded here is not
                    // also resumed.
                    if (!utilitys.getInstance().overviewReload && !isRefresh) {
                        overviewView.resumePage();
                    }
                    utilitys.getInstance().overviewReload = false;
                } else {
                    String htmlUrl = utilitys.getInstance().getPageUrl(this, "Overview", null);
                    utilitys.getInstance().overviewWebView = new ServiceWebView(this, "Overview", utilitys.getInstance().overviewTitle, progressDialog, htmlUrl, this, true, false);
                    utilitys.getInstance().overviewWebView.setIMGPreload(false);
                    utilitys.getInstance().overviewWebView.setOnScrollChangeListener(createScrollListener(utilitys.getInstance().overviewWebView));

                    overviewView = utilitys.getInstance().overviewWebView;
                }
                wrapper.addView(overviewView);
                overviewView.onShown();
                break;
            case 5:
                if (myView != null) {
                    myView.setIMGPreload(false);
                    myView.setShow(true);
                    myView.loadPage(utilitys.getInstance().myReload || isRefresh);
                    if (!utilitys.getInstance().myReload && !isRefresh) {
                        myView.resumePage();
                    }
                    utilitys.getInstance().myReload = false;
                } else {
                    String htmlUrl = utilitys.getInstance().getPageUrl(this, "My", null);
                    utilitys.getInstance().myWebView = new ServiceWebView(this, "My", utilitys.getInstance().myTitle, progressDialog, htmlUrl, this, true, false);
                    utilitys.getInstance().myWebView.setOnScrollChangeListener(createScrollListener(utilitys.getInstance().myWebView));

                    myView = utilitys.getInstance().myWebView;
                }
                wrapper.addView(myView);
                myView.onShown();
                break;
            case 6:
                if (!utilitys.getInstance().hamiEnabled) return;

                // Tab 6 shows the nav bar according to the hami header and banner flags, with a
                // -20 px (phone) or +20 px (large screen) margin offset, plus its own background,
                // title and title color.
                resetNavBar(-20, 20);

                if (utilitys.getInstance().hamiHeaderVisible) {
                    findViewById(R.id.relativeLayoutNavBar).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.relativeLayoutNavBar).setVisibility(View.GONE);
                }
                if (utilitys.getInstance().hamiBannerVisible) {
                    findViewById(R.id.imageViewBack).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.imageViewBack).setVisibility(View.GONE);
                }
                findViewById(R.id.imageViewNotification).setVisibility(View.VISIBLE);
                findViewById(R.id.relativeLayoutNavBar).setBackgroundColor(Color.parseColor(utilitys.getInstance().hamiBackground));
                ((TextView) findViewById(R.id.textViewTitle)).setText(utilitys.getInstance().hamiTitle);
                ((TextView) findViewById(R.id.textViewTitle)).setTextColor(Color.parseColor(utilitys.getInstance().hamiTitleColor));

                // The promo page is addressed by hamiUrl, used as its page name, and is built with
                // an empty URL and different constructor flags from the other pages. An existing
                // page has its pageName refreshed on each visit, so a new hamiUrl takes effect.
                String htmlUrl = utilitys.getInstance().hamiUrl;
                if (promoView != null) {
                    promoView.setIMGPreload(false);
                    promoView.setShow(true);
                    promoView.pageName = htmlUrl;
                    promoView.loadPage(utilitys.getInstance().hamiReload || isRefresh);
                    utilitys.getInstance().hamiReload = false;
                } else {
                    utilitys.getInstance().promoWebView = new ServiceWebView(this, htmlUrl, utilitys.getInstance().hamiTitle, progressDialog, "", this, false, true);
                    utilitys.getInstance().promoWebView.setVisibility(View.VISIBLE);
                    utilitys.getInstance().promoWebView.setOnScrollChangeListener(createScrollListener(utilitys.getInstance().promoWebView));
                    // Every URL change on the promo page opens WebViewHamiVideoActivity instead of
                    // navigating in place.
                    utilitys.getInstance().promoWebView.setOnURLChangeListener(new ServiceWebView.UrlChangeListener() {
                        @Override
                        public void onUrlChanged(String url) {
                            openHamiVideoWebView(url, "", true, true);
                        }
                    });

                    promoView = utilitys.getInstance().promoWebView;
                }
                wrapper.addView(promoView);
                promoView.onShown();
                break;
            case 7: {
                if (!utilitys.getInstance().mediaEnabled) return;
                if (mediaView != null) {
                    mediaView.setIMGPreload(false);
                    mediaView.setShow(true);
                    mediaView.loadPage(utilitys.getInstance().mediaReload || isRefresh);
                    utilitys.getInstance().mediaReload = false;
                } else {
                    String mediaUrl = utilitys.getInstance().getPageUrl(this, utilitys.getInstance().mediaContent, null);
                    utilitys.getInstance().mediaWebView = new ServiceWebView(this, utilitys.getInstance().mediaContent, utilitys.getInstance().mediaTitle, progressDialog, mediaUrl, this, true, false);
                    utilitys.getInstance().mediaWebView.setOnScrollChangeListener(createScrollListener(utilitys.getInstance().mediaWebView));

                    mediaView = utilitys.getInstance().mediaWebView;
                }
                wrapper.addView(mediaView);
                mediaView.onShown();
                break;
            }
            case 8: {
                if (!utilitys.getInstance().storeEnabled) return;
                if (storeView != null) {
                    storeView.setIMGPreload(false);
                    storeView.setShow(true);
                    storeView.loadPage(utilitys.getInstance().storeReload || isRefresh);
                    utilitys.getInstance().storeReload = false;
                } else {
                    String storeUrl = utilitys.getInstance().getPageUrl(this, utilitys.getInstance().storeContent, null);
                    // The store page is the only one built with the nine-argument constructor,
                    // with the extra flag set to false.
                    utilitys.getInstance().storeWebView = new ServiceWebView(this, utilitys.getInstance().storeContent, utilitys.getInstance().storeTitle, progressDialog, storeUrl, this, true, false, false);
                    utilitys.getInstance().storeWebView.setIMGPreload(false);
                    utilitys.getInstance().storeWebView.setOnScrollChangeListener(createScrollListener(utilitys.getInstance().storeWebView));

                    storeView = utilitys.getInstance().storeWebView;
                }
                wrapper.addView(storeView);
                storeView.onShown();
                break;
            }
            default:
                break;
        }
        // currentTab still holds the previous tab here, so a tap on the tab already showing calls
        // onReselected.
        if (currentTab == position) {
            switch (position) {
                case 1:
                    if (mainView != null) {
                        mainView.onReselected();
                    }
                    break;
                case 2:
                    if (billView != null) {
                        billView.onReselected();
                    }
                    break;
                case 3:
                    if (eShopView != null) {
                        eShopView.onReselected();
                    }
                    break;
                case 4:
                    if (overviewView != null) {
                        overviewView.onReselected();
                    }
                    break;
                case 5:
                    if (myView != null) {
                        myView.onReselected();
                    }
                    break;
                case 6:
                    if (promoView != null) {
                        promoView.onReselected();
                    }
                    break;
                case 7:
                    if (mediaView != null) {
                        mediaView.onReselected();
                    }
                    break;
                case 8:
                    if (storeView != null) {
                        storeView.onReselected();
                    }
                    break;
                default:
                    break;
            }
        } else if (position == 3) {
            // On a tab change, the top progress bar is faded out for tab 3 and faded in for every
            // other tab; a reselection leaves it alone.
            findViewById(R.id.progressBar).animate().alpha(0.0f);
        } else {
            findViewById(R.id.progressBar).animate().alpha(1.0f);
        }
        currentTab = position;
    }

    /**
     * Example: 1080 x 2340 px at density 2.75 with a 154 px action bar gives an action bar of 56
     * dp, a width of 392.7 dp, and a height of 2340 / 2.75 - 24 - 56 = 770.9 dp. The results, with
     * the font scale, go to utilitys.setScreenInfo.
     */
    public void initScreenMetrics() {
        float fontscale = getResources().getConfiguration().fontScale;
        density = getResources().getDisplayMetrics().density;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float Pixels = displaymetrics.widthPixels;
        float realPixels = displaymetrics.heightPixels;

        int mActionBarSize = 0;
        TypedValue tv = new TypedValue();
        // If the theme defines no action bar size, mActionBarSize stays 0 and only the fixed 24 is
        // subtracted.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            mActionBarSize = (int) (TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) / density);
        }

        screenWidthDp = Pixels / density;
        screenHeightDp = realPixels / density - 24 - mActionBarSize;
        utilitys.getInstance().setScreenInfo(density, screenHeightDp, screenWidthDp, fontscale);
    }

    /**
     * Parses the tab-list JSON with Gson and applies each entry by its content name. Main,
     * Overview and My are always applied to tabs 1, 4 and 5. Bill, EShopApply, HamiStore and
     * MediaZone are applied to tabs 2, 3, 8 and 7 only when their show flag is set and the current
     * time is inside their period. Enabled and preload flags are only set to true here, never
     * cleared.
     */
    public final void applyTabList(String jsonData) {
        modelTabinfoList mtl = new com.google.gson.Gson().fromJson(jsonData, modelTabinfoList.class);
        List<modelTabinfoListList> mt = null;

        // An unsuccessful list changes nothing, so the defaults or the previously applied settings
        // stay in place.
        if (mtl.isSuccess()) {
            mt = mtl.getList();
            for (int i = 0; i < mt.size(); i++) {
                if (mt.get(i).getContent().equals("Main")) {
                    mt.get(i).getTwStartTime();
                    mt.get(i).getTwEndTime();
                    mt.get(i).isShow();
                    utilitys.getInstance().mainTitle = mt.get(i).getTitle();
                    utilitys.getInstance().mainContent = mt.get(i).getContent();
                    utilitys.getInstance().mainIcon = mt.get(i).getIcon();
                    utilitys.getInstance().mainIconFocus = mt.get(i).getIconFocus();
                    utilitys.getInstance().mainColor = mt.get(i).getColor();
                    utilitys.getInstance().mainColorFocus = mt.get(i).getColorFocus();
                    ((TextView) findViewById(R.id.tabText1)).setText(utilitys.getInstance().mainTitle);
                    ((TextView) findViewById(R.id.tabText1)).setTextColor(selectedTab == 1 ? Color.parseColor(utilitys.getInstance().mainColorFocus) : Color.parseColor(utilitys.getInstance().mainColor));
                    ImageView imageView = findViewById(R.id.imageView0);
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().mainIconFocus).placeholder(R.drawable.ic_home_off).into(imageView);
                    if (utilitys.getInstance().mainIcon.endsWith("svg")) {
                        utilitys.getInstance().svgLoader().load(selectedTab == 1 ? utilitys.getInstance().mainIconFocus : utilitys.getInstance().mainIcon).into(imageView);
                    } else {
                        if (!isDestroyed())
                            com.bumptech.glide.Glide.with(this).load(selectedTab == 1 ? utilitys.getInstance().mainIconFocus : utilitys.getInstance().mainIcon).placeholder(R.drawable.ic_home_off).into(imageView);
                    }
                    utilitys.getInstance().mainEnabled = true;
                    utilitys.getInstance().mainPreload = mt.get(i).isPreload();
                    findViewById(R.id.tab1).setVisibility(View.VISIBLE);
                }
                if (mt.get(i).getContent().equals("Bill")) {
                    String tabStartTime = mt.get(i).getTwStartTime();
                    String tabEndTime = mt.get(i).getTwEndTime();
                    boolean tabShow = mt.get(i).isShow();
                    // Outside its period, or with show off, an entry is skipped entirely, keeping
                    // any earlier title, icon and enabled state for that tab.
                    if (isWithinPeriod(tabStartTime, tabEndTime) && tabShow) {
                        utilitys.getInstance().billTitle = mt.get(i).getTitle();
                        utilitys.getInstance().billContent = mt.get(i).getContent();
                        utilitys.getInstance().billIcon = mt.get(i).getIcon();
                        utilitys.getInstance().billIconFocus = mt.get(i).getIconFocus();
                        utilitys.getInstance().billColor = mt.get(i).getColor();
                        utilitys.getInstance().billColorFocus = mt.get(i).getColorFocus();
                        ((TextView) findViewById(R.id.tabText2)).setText(utilitys.getInstance().billTitle);
                        ((TextView) findViewById(R.id.tabText2)).setTextColor(selectedTab == 2 ? Color.parseColor(utilitys.getInstance().billColorFocus) : Color.parseColor(utilitys.getInstance().billColor));
                        ImageView imageView = findViewById(R.id.imageView1);
                        if (!isDestroyed())
                            com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().billIconFocus).placeholder(R.drawable.ic_home_off).into(imageView);
                        if (utilitys.getInstance().billIcon.endsWith("svg")) {
                            utilitys.getInstance().svgLoader().load(selectedTab == 2 ? utilitys.getInstance().billIconFocus : utilitys.getInstance().billIcon).into(imageView);
                        } else {
                            if (!isDestroyed())
                                com.bumptech.glide.Glide.with(this).load(selectedTab == 2 ? utilitys.getInstance().billIconFocus : utilitys.getInstance().billIcon).placeholder(R.drawable.ic_home_off).into(imageView);
                        }
                        utilitys.getInstance().billEnabled = true;
                        utilitys.getInstance().billPreload = mt.get(i).isPreload();
                        findViewById(R.id.tab2).setVisibility(View.VISIBLE);
                    }
                }
                if (mt.get(i).getContent().equals("EShopApply")) {
                    String tabStartTime = mt.get(i).getTwStartTime();
                    String tabEndTime = mt.get(i).getTwEndTime();
                    boolean tabShow = mt.get(i).isShow();
                    if (isWithinPeriod(tabStartTime, tabEndTime) && tabShow) {
                        utilitys.getInstance().eShopTitle = mt.get(i).getTitle();
                        utilitys.getInstance().eShopContent = mt.get(i).getContent();
                        utilitys.getInstance().eShopIcon = mt.get(i).getIcon();
                        utilitys.getInstance().eShopIconFocus = mt.get(i).getIconFocus();
                        utilitys.getInstance().eShopColor = mt.get(i).getColor();
                        utilitys.getInstance().eShopColorFocus = mt.get(i).getColorFocus();
                        ((TextView) findViewById(R.id.tabText3)).setText(utilitys.getInstance().eShopTitle);
                        ((TextView) findViewById(R.id.tabText3)).setTextColor(selectedTab == 3 ? Color.parseColor(utilitys.getInstance().eShopColorFocus) : Color.parseColor(utilitys.getInstance().eShopColor));
                        ImageView imageView = findViewById(R.id.imageView2);
                        if (!isDestroyed())
                            com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().eShopIconFocus).placeholder(R.drawable.ic_home_off).into(imageView);
                        if (utilitys.getInstance().eShopIcon.endsWith("svg")) {
                            utilitys.getInstance().svgLoader().load(selectedTab == 3 ? utilitys.getInstance().eShopIconFocus : utilitys.getInstance().eShopIcon).into(imageView);
                        } else {
                            if (!isDestroyed())
                                com.bumptech.glide.Glide.with(this).load(selectedTab == 3 ? utilitys.getInstance().eShopIconFocus : utilitys.getInstance().eShopIcon).placeholder(R.drawable.ic_home_off).into(imageView);
                        }
                        utilitys.getInstance().eShopEnabled = true;
                        utilitys.getInstance().eShopPreload = mt.get(i).isPreload();
                        findViewById(R.id.tab3).setVisibility(View.VISIBLE);
                    }
                }
                if (mt.get(i).getContent().equals("Overview")) {
                    mt.get(i).getTwStartTime();
                    mt.get(i).getTwEndTime();
                    mt.get(i).isShow();
                    utilitys.getInstance().overviewTitle = mt.get(i).getTitle();
                    utilitys.getInstance().overviewContent = mt.get(i).getContent();
                    utilitys.getInstance().overviewIcon = mt.get(i).getIcon();
                    utilitys.getInstance().overviewIconFocus = mt.get(i).getIconFocus();
                    utilitys.getInstance().overviewColor = mt.get(i).getColor();
                    utilitys.getInstance().overviewColorFocus = mt.get(i).getColorFocus();
                    ((TextView) findViewById(R.id.tabText4)).setText(utilitys.getInstance().overviewTitle);
                    ((TextView) findViewById(R.id.tabText4)).setTextColor(selectedTab == 4 ? Color.parseColor(utilitys.getInstance().overviewColorFocus) : Color.parseColor(utilitys.getInstance().overviewColor));
                    ImageView imageView = findViewById(R.id.imageView3);
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().overviewIconFocus).placeholder(R.drawable.ic_home_off).into(imageView);
                    if (utilitys.getInstance().overviewIcon.endsWith("svg")) {
                        utilitys.getInstance().svgLoader().load(selectedTab == 4 ? utilitys.getInstance().overviewIconFocus : utilitys.getInstance().overviewIcon).into(imageView);
                    } else {
                        if (!isDestroyed())
                            com.bumptech.glide.Glide.with(this).load(selectedTab == 4 ? utilitys.getInstance().overviewIconFocus : utilitys.getInstance().overviewIcon).placeholder(R.drawable.ic_home_off).into(imageView);
                    }
                    utilitys.getInstance().overviewEnabled = true;
                    utilitys.getInstance().overviewPreload = mt.get(i).isPreload();
                    findViewById(R.id.tab4).setVisibility(View.VISIBLE);
                }
                if (mt.get(i).getContent().equals("My")) {
                    mt.get(i).getTwStartTime();
                    mt.get(i).getTwEndTime();
                    mt.get(i).isShow();
                    utilitys.getInstance().myTitle = mt.get(i).getTitle();
                    utilitys.getInstance().myContent = mt.get(i).getContent();
                    utilitys.getInstance().myIcon = mt.get(i).getIcon();
                    utilitys.getInstance().myIconFocus = mt.get(i).getIconFocus();
                    utilitys.getInstance().myColor = mt.get(i).getColor();
                    utilitys.getInstance().myColorFocus = mt.get(i).getColorFocus();
                    ((TextView) findViewById(R.id.tabText5)).setText(utilitys.getInstance().myTitle);
                    ((TextView) findViewById(R.id.tabText5)).setTextColor(selectedTab == 5 ? Color.parseColor(utilitys.getInstance().myColorFocus) : Color.parseColor(utilitys.getInstance().myColor));
                    ImageView imageView = findViewById(R.id.imageView4);
                    if (!isDestroyed())
                        com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().myIconFocus).placeholder(R.drawable.ic_home_off).into(imageView);
                    if (utilitys.getInstance().myIcon.endsWith("svg")) {
                        utilitys.getInstance().svgLoader().load(selectedTab == 5 ? utilitys.getInstance().myIconFocus : utilitys.getInstance().myIcon).into(imageView);
                    } else {
                        if (!isDestroyed())
                            com.bumptech.glide.Glide.with(this).load(selectedTab == 5 ? utilitys.getInstance().myIconFocus : utilitys.getInstance().myIcon).placeholder(R.drawable.ic_home_off).into(imageView);
                    }
                    utilitys.getInstance().myEnabled = true;
                    utilitys.getInstance().myPreload = mt.get(i).isPreload();
                    findViewById(R.id.tab5).setVisibility(View.VISIBLE);
                }
                // HamiStore fills the store fields and drives tab 8.
                if (mt.get(i).getContent().equals("HamiStore")) {
                    String tabStartTime = mt.get(i).getTwStartTime();
                    String tabEndTime = mt.get(i).getTwEndTime();
                    boolean tabShow = mt.get(i).isShow();
                    if (isWithinPeriod(tabStartTime, tabEndTime) && tabShow) {
                        utilitys.getInstance().storeTitle = mt.get(i).getTitle();
                        utilitys.getInstance().storeContent = mt.get(i).getContent();
                        utilitys.getInstance().storeIcon = mt.get(i).getIcon();
                        utilitys.getInstance().storeIconFocus = mt.get(i).getIconFocus();
                        utilitys.getInstance().storeColor = mt.get(i).getColor();
                        utilitys.getInstance().storeColorFocus = mt.get(i).getColorFocus();
                        ((TextView) findViewById(R.id.tabText8)).setText(utilitys.getInstance().storeTitle);
                        ((TextView) findViewById(R.id.tabText8)).setTextColor(selectedTab == 8 ? Color.parseColor(utilitys.getInstance().storeColorFocus) : Color.parseColor(utilitys.getInstance().storeColor));
                        ImageView imageView = findViewById(R.id.imageView7);
                        if (!isDestroyed())
                            com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().storeIconFocus).placeholder(R.drawable.ic_home_off).into(imageView);
                        if (utilitys.getInstance().storeIcon.endsWith("svg")) {
                            utilitys.getInstance().svgLoader().load(selectedTab == 8 ? utilitys.getInstance().storeIconFocus : utilitys.getInstance().storeIcon).into(imageView);
                        } else {
                            if (!isDestroyed())
                                com.bumptech.glide.Glide.with(this).load(selectedTab == 8 ? utilitys.getInstance().storeIconFocus : utilitys.getInstance().storeIcon).placeholder(R.drawable.ic_home_off).into(imageView);
                        }
                        utilitys.getInstance().storeEnabled = true;
                        utilitys.getInstance().storePreload = mt.get(i).isPreload();
                        findViewById(R.id.tab8).setVisibility(View.VISIBLE);
                    }
                }
                // MediaZone fills the media fields and drives tab 7.
                if (mt.get(i).getContent().equals("MediaZone")) {
                    String tabStartTime = mt.get(i).getTwStartTime();
                    String tabEndTime = mt.get(i).getTwEndTime();
                    boolean tabShow = mt.get(i).isShow();
                    if (isWithinPeriod(tabStartTime, tabEndTime) && tabShow) {
                        utilitys.getInstance().mediaTitle = mt.get(i).getTitle();
                        utilitys.getInstance().mediaContent = mt.get(i).getContent();
                        utilitys.getInstance().mediaIcon = mt.get(i).getIcon();
                        utilitys.getInstance().mediaIconFocus = mt.get(i).getIconFocus();
                        utilitys.getInstance().mediaColor = mt.get(i).getColor();
                        utilitys.getInstance().mediaColorFocus = mt.get(i).getColorFocus();
                        ((TextView) findViewById(R.id.tabText7)).setText(utilitys.getInstance().mediaTitle);
                        ((TextView) findViewById(R.id.tabText7)).setTextColor(selectedTab == 7 ? Color.parseColor(utilitys.getInstance().mediaColorFocus) : Color.parseColor(utilitys.getInstance().mediaColor));
                        ImageView imageView = findViewById(R.id.imageView6);
                        if (!isDestroyed())
                            com.bumptech.glide.Glide.with(this).load(utilitys.getInstance().mediaIconFocus).placeholder(R.drawable.ic_home_off).into(imageView);
                        if (utilitys.getInstance().mediaIcon.endsWith("svg")) {
                            utilitys.getInstance().svgLoader().load(selectedTab == 7 ? utilitys.getInstance().mediaIconFocus : utilitys.getInstance().mediaIcon).into(imageView);
                        } else {
                            if (!isDestroyed())
                                com.bumptech.glide.Glide.with(this).load(selectedTab == 7 ? utilitys.getInstance().mediaIconFocus : utilitys.getInstance().mediaIcon).placeholder(R.drawable.ic_home_off).into(imageView);
                        }
                        utilitys.getInstance().mediaEnabled = true;
                        utilitys.getInstance().mediaPreload = mt.get(i).isPreload();
                        findViewById(R.id.tab7).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Registers this device with the profile service by POST (method 1 in Volley) with form
     * parameters, after checkProfileStatus reports it unregistered. The reply is re-decoded as
     * UTF-8, decrypted and parsed, and the parsed result is not used further here.
     */
    public final void registerProfile() {
        RequestQueue queue = utilitys.getInstance().getRequestQueue(this);
        String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this) + "Profile/Register";

        Request postRequest = new StringRequest(1, url,
                new com.android.volley.Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String r) {
                        try {
                            if (!r.isEmpty()) {
                                r = new String(r.getBytes("ISO-8859-1"), "UTF-8");
                            }
                        } catch (Exception ex) {
                        }

                        r = utilitys.getInstance().decryptResponse(r);

                        modelBasic2 basic2 = new com.google.gson.Gson().fromJson(r, modelBasic2.class);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.toString();
                    }
                }) {
            // Carries the same identity headers as checkProfileStatus, except the push id, which
            // goes in the body instead.
            @Override
            public Map getHeaders() {
                HashMap<String, String> map = utilitys.getInstance().getBaseHeaders(MainActivity.this);

                map.put("identifier", LoginManager.getInstance().deviceId);
                map.put("deviceno", LoginManager.getInstance().defaultDeviceNo);
                map.put("otpw", LoginManager.getInstance().otpwToken);

                return map;
            }

            // Volley builds the body on its network thread, so the blocking advertising-id lookup
            // below stays off the UI thread.
            @Override
            public Map getParams() {
                String versionName = "";
                String appver3 = "";
                try {
                    versionName = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionName;
                    appver3 = String.valueOf(MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode);
                } catch (Exception ex) {
                    appver3 = "";
                }

                HashMap<String, String> map = new HashMap<>();
                // With no default device number, every stored device number is sent as a
                // comma-joined list instead.
                map.put("Numbers", LoginManager.getInstance().defaultDeviceNo.equals("") ? getDeviceNumbers() : LoginManager.getInstance().defaultDeviceNo);
                map.put("PushId", LoginManager.getInstance().regId);
                map.put("DeviceType", "Android");
                map.put("DeviceVer", Build.VERSION.RELEASE);
                map.put("AppVer", versionName + " " + appver3);

                // A known device id is sent as both AdID and identifier. Otherwise the advertising
                // id is used, and if that lookup throws, ANDROID_ID fills both keys.
                if (!LoginManager.getInstance().deviceId.equals("")) {
                    map.put("AdID", LoginManager.getInstance().deviceId);
                    map.put("identifier", LoginManager.getInstance().deviceId);
                } else {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this.getApplicationContext());
                        map.put("AdID", adInfo.getId());
                        map.put("identifier", adInfo.getId());
                    } catch (Exception ex) {
                        map.remove("AdID");
                        map.put("AdID", Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID));

                        map.remove("identifier");
                        map.put("identifier", Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                }

                return map;
            }
        };
        postRequest.setShouldCache(false);
        queue.add(postRequest);
    }

    /**
     * Sends the device id and push token to a registration endpoint whose base URL comes from one
     * of two string resources, chosen by qaMode, with no extra headers. The reply is parsed, and
     * the result is not used further here.
     */
    public final void registerNotification() {
        RequestQueue queue = utilitys.getInstance().getRequestQueue(this);
        Resources resources;
        int serverResId;
        if (utilitys.getInstance().qaMode) {
            resources = getResources();
            serverResId = 2131820596;
        } else {
            resources = getResources();
            serverResId = 2131820597;
        }
        String url = resources.getString(serverResId) + "service/server/notification/registration";

        Request postRequest = new StringRequest(1, url,
                new com.android.volley.Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String r) {
                        try {
                            if (!r.isEmpty()) {
                                r = new String(r.getBytes("ISO-8859-1"), "UTF-8");
                            }
                        } catch (Exception ex) {
                        }

                        modelBasic basic = new com.google.gson.Gson().fromJson(r, modelBasic.class);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.toString();
                    }
                }) {
            @Override
            public Map getHeaders() {
                return new HashMap<>();
            }

            @Override
            public Map getParams() {
                HashMap<String, String> map = new HashMap<>();
                map.put("device", LoginManager.getInstance().deviceId);
                map.put("token", LoginManager.getInstance().regId);
                return map;
            }
        };
        postRequest.setShouldCache(false);
        queue.add(postRequest);
    }

    /**
     * Asks three kinds of home-screen widgets to refresh: the standard update action for
     * Widget_MobileDT and a custom REBIND action for the primary and secondary widgets. Each
     * broadcast is sent only when at least one widget of that kind is placed.
     */
    public final void updateWidgets() {
        Intent intent = new Intent(this, Widget_MobileDT.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        int[] appWidgetIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), Widget_MobileDT.class));
        intent.putExtra("appWidgetIds", appWidgetIds);
        if (appWidgetIds.length > 0) {
            sendBroadcast(intent);
        }

        int[] primaryIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), PrimaryWidget.class));
        Intent primaryIntent = new Intent(this, PrimaryWidget.class);
        primaryIntent.setAction("com.galvonex.custservice.widget.REBIND");
        primaryIntent.putExtra("appWidgetIds", primaryIds);
        if (primaryIds.length > 0) {
            sendBroadcast(primaryIntent);
        }

        int[] secondaryIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), SecondaryWidget.class));
        Intent secondaryIntent = new Intent(this, SecondaryWidget.class);
        secondaryIntent.setAction("com.galvonex.custservice.widget.REBIND");
        secondaryIntent.putExtra("appWidgetIds", secondaryIds);
        if (secondaryIds.length > 0) {
            sendBroadcast(secondaryIntent);
        }
    }

    /**
     * The service name "Cmd_" is a placeholder that takes the full command, so "Cmd_" with cmd
     * "12345" becomes "Cmd_12345"; other names pass through unchanged.
     */
    private void openEmbeddedService(String serviceName, String title, String cmd) {
        if (serviceName.equals("Cmd_")) {
            serviceName = serviceName + cmd;
        }

        Intent intent = new Intent(this, EmbeddedServiceActivity.class);
        intent.putExtra("ServiceName", serviceName);
        intent.putExtra("ServiceTitle", title);
        startActivity(intent);
    }

    /**
     * Asks Firebase for the push token. A non-empty token is stored and persisted in LoginManager.
     * Profile check and notification registration follow only when a default device number is
     * known. A failed task ends silently.
     */
    public final void fetchPushToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            task.getException();

                            return;
                        }

                        String token = task.getResult();
                        if (!token.equals("")) {
                            LoginManager.getInstance().regId = token;
                            LoginManager.getInstance().persist();

                            if (LoginManager.getInstance().defaultDeviceNo.equals("")) return;

                            checkProfileStatus();
                            registerNotification();
                        }
                    }
                });
    }

    public final void showCustomView() {
        Intent intent = new Intent(MainActivity.this, FullVideoActivity.class);
        startActivity(intent);
    }

    /**
     * Prepares the login intent used on failure, reloads the saved account, and after 500 ms acts
     * only if both a login id and an otpw token exist. Otherwise nothing happens. The registered
     * callback receives the result of renewSession.
     */
    public final void autoLogin() {
        loginIntent = new Intent(this, MultiLoginActivity.class);

        LoginManager.getInstance().loadAccount(this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(LoginManager.getInstance().loginId) && !TextUtils.isEmpty(LoginManager.getInstance().otpwToken)) {

                    LoginManager.getInstance().setLoginCallback(new LoginManager.LoginCallback() {
                        @Override
                        public void onResult(Boolean success, String msg) {
                            if (success) {
                                es.dmoral.toasty.Toasty.success(MainActivity.this, "登入成功", 0).show();

                                initMain();
                                onLoginReady();
                                updateWidgets();
                            } else {
                                es.dmoral.toasty.Toasty.error(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);
                            }
                        }
                    });

                    // When ultimateLogin is off, a live session goes straight into setup and an
                    // expired one is renewed. When it is on, the device credential must be
                    // confirmed first and keyguardLauncher continues from there.
                    if (!LoginManager.getInstance().ultimateLogin) {
                        if (LoginManager.getInstance().isLoggedIn()) {
                            initMain();
                            onLoginReady();
                            updateWidgets();
                        } else {
                            LoginManager.getInstance().renewSession();
                        }
                    } else {
                        confirmDeviceCredential(false);
                    }
                }
            }
        }, 500);
    }

    /**
     * Without a push token, fetchPushToken gets one and continues the registration. With one, the
     * notification registration is repeated, and the profile check also runs when the user is
     * logged in and has a default device.
     */
    public void registerPush() {
        if (TextUtils.isEmpty(LoginManager.getInstance().regId)) {
            fetchPushToken();
        } else {
            registerNotification();

            if (!LoginManager.getInstance().isLoggedIn()) return;

            if (LoginManager.getInstance().defaultDeviceNo.equals("")) return;

            checkProfileStatus();
        }
    }

    /**
     * Opens a URL in WebViewActivity. show controls the action bar, and isPop goes into the
     * dynamicTitle extra.
     */
    private void openWebView(String url, String title, boolean show, boolean isPop) {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("ServiceTitle", title);
        intent.putExtra("ServiceURL", url);
        intent.putExtra("showActionBar", show);
        intent.putExtra("dynamicTitle", isPop);
        startActivity(intent);
    }

    /**
     * Same extras as openWebView, but opens WebViewHamiVideoActivity; tab 6 URL changes are routed
     * here.
     */
    public final void openHamiVideoWebView(String url, String title, boolean show, boolean isPop) {
        Intent intent = new Intent(MainActivity.this, WebViewHamiVideoActivity.class);
        intent.putExtra("ServiceTitle", title);
        intent.putExtra("ServiceURL", url);
        intent.putExtra("showActionBar", show);
        intent.putExtra("dynamicTitle", isPop);
        startActivity(intent);
    }

    /**
     * Logs a nav bar analytics event, then selects the matching tab, reloading only on a single
     * tap. Tabs 6 to 8 build the event label from their configured label or title.
     */
    public void onTabClick(View v, boolean isFirstClick) {
        switch (v.getId()) {
            case R.id.tab1:
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_首頁\"}}");
                selectTab(1, isFirstClick);
                break;
            case R.id.tab2:
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_帳單繳費\"}}");
                selectTab(2, isFirstClick);
                break;
            case R.id.tab3:
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_線上申請\"}}");
                selectTab(3, isFirstClick);
                break;
            case R.id.tab4:
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_服務總覽\"}}");
                selectTab(4, isFirstClick);
                break;
            case R.id.tab5:
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_我的\"}}");
                selectTab(5, isFirstClick);
                break;
            case R.id.tab6:
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_" + utilitys.getInstance().hamiButtonLabel + "\"}}");
                selectTab(6, isFirstClick);
                break;
            case R.id.tab7:
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_" + utilitys.getInstance().mediaTitle + "\"}}");
                selectTab(7, isFirstClick);
                break;
            case R.id.tab8:
                utilitys.getInstance().logEvent(MainActivity.this, "{\"event\":\"服務中心APP導覽列\",\"parameters\":{\"button_label\":\"導覽列\",\"buttonname_action\":\"導覽列_APP_" + utilitys.getInstance().storeTitle + "\"}}");
                selectTab(8, isFirstClick);
                break;
            default:
                break;
        }
    }

    /**
     * Page commands arrive as the text _CallAppCmd_ followed by JSON with a cmd and an optional
     * value; the cmd is matched in any letter case. Unknown commands and any exception, including
     * malformed JSON or a missing cmd, are silently ignored.
     */
    @Override
    public void onMessage(ServiceWebView me, String msg) {
        try {
            if (msg.startsWith("_CallAppCmd_")) {
                JSONObject json = (JSONObject) org.json.simple.JSONValue.parse(msg.replace("_CallAppCmd_", "").trim());
                String Cmd = json.get("cmd").toString();
                String param = "";

                if (json.containsKey("value")) param = json.get("value").toString();
                switch (Cmd.toUpperCase()) {
                    case "GOTO": {
                        String cmd = param;
                        // The redirect is moved onto the UI thread because page messages may
                        // arrive on another thread, and handleRedirect touches views.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String redirCmd = utilitys.getInstance().currentRedirCmd = cmd;
                                handleRedirect(redirCmd);
                            }
                        });
                        break;
                    }
                    case "GOTOWITHPARAMS": {
                        String cmd = param;
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Map<String, String> infoMap = new HashMap<String, String>();
                                // Flattens the value object by stripping braces and quotes, so
                                // nested objects, or commas inside values, are not supported.
                                // Example: {"cmd":"123","scrollTo":"a1"} becomes
                                // cmd:123,scrollTo:a1. The map then holds cmd=123 and scrollTo=a1,
                                // extraParams becomes ,"scrollTo":"a1", and handleRedirect("123")
                                // refreshes its tab because scrollTo is present.
                                String jsonData = cmd.replace("{", "").replace("}", "").replace("\"", "");
                                String[] params = jsonData.split(",");

                                for (int i = 0; i < params.length; i++) {
                                    String[] string = params[i].split(":", 2);
                                    infoMap.put(string[0], string.length > 1 ? string[1] : "");
                                }
                                String rParams = "";
                                for (final Map.Entry<String, String> entry : infoMap.entrySet()) {
                                    if (!entry.getKey().equals("cmd")) {
                                        rParams = rParams + String.format(",\"%s\":\"%s\"", entry.getKey(), entry.getValue());
                                    }
                                }
                                utilitys.getInstance().extraParams = rParams;
                                handleRedirect(infoMap.get("cmd"));
                            }
                        });
                        break;
                    }
                    // LOGOUT only resets the pages; LOGOUTANDGOTOLOGIN also opens the login
                    // screen.
                    case "LOGOUT":
                        LoginManager.getInstance().logout();
                        resetAfterLogout(false);
                        break;
                    case "LOGOUTANDGOTOLOGIN":
                        LoginManager.getInstance().logout();
                        resetAfterLogout(true);
                        break;
                    case "CLOSEAPP":
                        MainActivity.this.finish();
                        break;
                    // Links to the corporate host that carry a cmd query parameter stay inside the
                    // app as redirects. Any other link gets the request parameters appended and
                    // opens in an outside app.
                    case "WEB": {
                        Uri uri = Uri.parse(param);
                        if (param.contains("corp.example") && uri.getQueryParameterNames().contains("cmd")) {
                            utilitys.getInstance().appendQueryParams(uri);
                            handleRedirect(uri.getQueryParameter("cmd"));
                        } else {
                            param = utilitys.getInstance().appendRequestParams(param, this);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(param));
                            startActivity(intent);
                        }
                        break;
                    }
                    // Same corporate-host check as WEB, but any other link opens inside the app in
                    // WebViewActivity.
                    case "WEBOPENINAPP":
                    case "WEBINAPP": {
                        Uri uri = Uri.parse(param);
                        if (param.contains("corp.example") && uri.getQueryParameterNames().contains("cmd")) {
                            utilitys.getInstance().appendQueryParams(uri);
                            handleRedirect(uri.getQueryParameter("cmd"));
                        } else {
                            param = utilitys.getInstance().appendRequestParams(param, this);
                            openWebView(param, "", true, true);
                        }
                        break;
                    }
                    // Acts on the main page whichever tab sent the command.
                    case "REMOVESPAVIEW":
                        mainView.clearCache(true);
                        mainView.clearHistory();
                        mainView.removeSpaView();
                        break;
                    case "TEL":
                        dialPhone(param);
                        break;
                    // The result comes back to onActivityResult under loginRequestCode and reloads
                    // the selected page.
                    case "NEEDLOGIN":
                        startActivityForResult(new Intent(this, MultiLoginActivity.class), loginRequestCode);
                        break;
                    case "QUIT":
                        confirmExit();
                        break;
                    case "ALREADYSHOWNANNOUNCEMENT": {
                        utilitys.getInstance().saveAnnouncement(this, param);
                        break;
                    }
                    // "true" enables pull-to-refresh for the current tab's page: always on the
                    // EShopApply page, otherwise only when the page is scrolled to the top. Any
                    // other value disables it.
                    case "SWIPEREFRESH": {
                        SwipeRefreshLayout refresh = findViewById(R.id.swipeRefreshLayout);
                        if (param.equals("true")) {
                            ServiceWebView webView = null;
                            switch (currentTab) {
                                case 1:
                                    webView = mainView;
                                    break;
                                case 2:
                                    webView = billView;
                                    break;
                                case 3:
                                    webView = eShopView;
                                    break;
                                case 4:
                                    webView = overviewView;
                                    break;
                                case 5:
                                    webView = myView;
                                    break;
                                case 6:
                                    webView = promoView;
                                    break;
                                case 7:
                                    webView = mediaView;
                                    break;
                                case 8:
                                    webView = storeView;
                                    break;
                                default:
                                    break;
                            }
                            if (webView != null) {
                                if (webView.pageName.equals("EShopApply")) {
                                    refresh.setEnabled(true);
                                } else {
                                    if (webView.getScrollY() == 0) {
                                        refresh.setEnabled(true);
                                    }
                                }
                            }
                        } else {
                            refresh.setEnabled(false);
                        }
                        break;
                    }
                    case "CHANGEDEVICENO":
                        LoginManager.getInstance().defaultDeviceNo = param;
                        break;
                    case "GA": {
                        utilitys.getInstance().logEvent(this, param);
                        break;
                    }
                    case "GAECOMMERCE": {
                        utilitys.getInstance().logPurchaseEvent(this, param);
                        break;
                    }
                    case "SETBLUR": {
                        setBlur(Boolean.valueOf(param));
                        break;
                    }
                    case "SHOWSTORERATING": {
                        utilitys.getInstance().openReview2(this);
                        break;
                    }
                    case "SHOWCUSTOMVIEW": {
                        showCustomView();
                        break;
                    }
                    case "HIDECUSTOMVIEW": {
                        hideCustomView();
                        break;
                    }
                    // Boolean.valueOf is true only for "true" in any letter case, so every other
                    // value, including an empty one, dismisses the dialog.
                    case "LOADINGSTATUS": {
                        try {
                            if (Boolean.valueOf(param)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoading("讀取中...");
                                    }
                                });
                            } else {
                                if (!Boolean.valueOf(param)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                        }
                                    });
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    }
                    // value must be an object whose npsData object has name, deviceno and source;
                    // the viewer is added to the parent of npsContainer on the UI thread.
                    case "SHOWNPSV2": {
                        JSONObject listJson = (JSONObject) json.get("value");
                        final JSONObject npsJson = (JSONObject) listJson.get("npsData");
                        final String name = npsJson.get("name").toString();
                        final String deviceno = npsJson.get("deviceno").toString();
                        final String account_id = npsJson.get("source").toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CHTNPSViewer npsView = new CHTNPSViewer(MainActivity.this, name, deviceno, account_id);
                                ((FrameLayout) findViewById(R.id.npsContainer).getParent()).addView(npsView);
                            }
                        });
                        break;
                    }
                    case "NOINTERNET": {
                        showNoInternet();
                        break;
                    }
                    case "NOINTERNETRETRY": {
                        showNoInternetRetry();
                        break;
                    }
                    case "OPENHAMIVIDEOAPP": {
                        utilitys.getInstance().showLeaveAppDialog("您即將離開範例公司APP", "您即將前往 Hami Video App 觀看影片", this);
                        break;
                    }
                    case "WEBINAPPBG": {
                        openBackgroundWebView(param);
                        break;
                    }
                    case "CLOSEWEBINAPPBG": {
                        closeBackgroundWebView(param);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            new StringBuilder().append("error:").append(ex.toString());
        }
    }

    /**
     * Sends the callback parameters to every page at once, then blanks the layer WebView 500 ms
     * later, installing a plain client first as openBackgroundWebView does.
     */
    public final void closeBackgroundWebView(String jsonStr) {
        final JSONObject json = (JSONObject) org.json.simple.JSONValue.parse(jsonStr);
        String callbackParams = "";

        if (json.containsKey("callbackParams")) callbackParams = json.get("callbackParams").toString();
        sendMoreInfoCallback(callbackParams);

        final WebView layerView = findViewById(R.id.layerWebView);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layerView.setWebViewClient(new WebViewClient());
                layerView.loadUrl("about:blank");
            }
        }, 500);
    }

    /**
     * Closes the full-screen video activity through its static instance, if one is open.
     */
    public final void hideCustomView() {
        Activity videoActivity = FullVideoActivity.instance;
        if (videoActivity != null) videoActivity.finish();
    }

    /**
     * callbackParams is placed in the script as raw JavaScript arguments, not as a quoted string.
     * Example: {"a":1} becomes window.vm.EmbeddedServiceMoreInfo('APP', {"a":1}), run in every
     * page that exists. Empty parameters send nothing.
     */
    public final void sendMoreInfoCallback(String callbackParams) {
        if (!callbackParams.equals("")) {
            String param = "window.vm.EmbeddedServiceMoreInfo('APP', " + callbackParams + ")";
            ServiceWebView[] views = new ServiceWebView[]{
                mainView, billView, eShopView, overviewView,
                myView, promoView, mediaView, storeView
            };
            for (int i = 0; i < views.length; i++) {
                if (views[i] == null) continue;
                views[i].loadUrl("javascript:" + param);
            }
        }
    }

    public final void setBlur(boolean enabled) {
    }

    /**
     * Decides whether onStart re-runs auto login. No saved time counts as due. Otherwise the hours
     * since lastRunTime must exceed 2: 3 hours is due, 2 is not.
     */
    public final boolean isRefreshDue(String lastRunTime) {
        if (lastRunTime.equals("")) return true;
        int dueDay = utilitys.getInstance().getTimeDiff(lastRunTime, "yyyy-MM-dd HH:mm:ss", utilitys.DateTimeType.DT_HOUR);
        return dueDay > 2;
    }
}
