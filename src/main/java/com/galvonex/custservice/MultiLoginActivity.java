/*
 * Runs a two-page login screen: page 0 signs in with a member account and password, and page 1
 * with a phone number, an ID or tax number and an SMS code. A member login chains Volley requests
 * (auth token, gateway with encrypted credentials, auth info, member info), then completeLogin
 * fetches the device list, picks a default device and stores it in SQLite. An SMS login goes
 * request code, verify code, completeLogin. Both paths end in resetSessionAndProceed, which
 * rewrites the system account, registers for push and opens the next screen. Each step reads
 * fields the previous step set on this activity or on the LoginManager singleton, so the steps
 * must run in that order.
 */
package com.galvonex.custservice;

import app.storage.CryptoHelper;
import helpers.InputValidator;
import helpers.PageAdapter;
import app.storage.ServiceDbHelper;

import com.skydoves.balloon.OnBalloonClickListener;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvonex.custservice.DataModels.modelAuthService;
import com.galvonex.custservice.DataModels.modelBasic;
import com.galvonex.custservice.DataModels.modelBasic2;
import com.galvonex.custservice.DataModels.modelCHTMemberInfo;
import com.galvonex.custservice.DataModels.modelCHTMemberInfoData;
import com.galvonex.custservice.DataModels.modelCHTVIPIndivisual;
import com.galvonex.custservice.DataModels.modelDeviceMap;
import com.galvonex.custservice.DataModels.modelDeviceMenu;
import com.galvonex.custservice.DataModels.modelLoginProxy;
import com.galvonex.custservice.DataModels.modelVerifyOTP;
import com.galvonex.custservice.chtui.CHTSwitch;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.BalloonHighlightAnimation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import es.dmoral.toasty.Toasty;

import com.android.volley.RequestQueue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.android.volley.toolbox.StringRequest;

/**
 * One onClick(View) serves the tabs, both biometric switches and every login, code and register
 * button; initTabListeners and initListeners attach it, and it tells them apart by view id.
 */
public class MultiLoginActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    /**
     * Cached in onCreate before applyStatusBarStyle runs, because that method sets system UI flags
     * through it.
     */
    public View decorView;
    /**
     * Assigned in onStart before initListeners and onClick read isKeyguardSecure();
     * authenticateDevice fetches it again before using it.
     */
    public KeyguardManager keyguardManager;
    /**
     * The tip bubble most recently built by showBiometricTip; that method dismisses a showing one
     * before replacing this reference, so at most one built bubble is tracked at a time.
     */
    public com.skydoves.balloon.Balloon balloon;
    /**
     * Holds the last custom dialog (security notice or biometric tips); each show replaces the
     * reference, and the dialog's own buttons and onDestroy dismiss whatever it points to.
     */
    public AlertDialog alertDialog;
    public ViewPager viewPager;
    /**
     * Created on first use by showProgress and reused for every later step, so one spinner stays
     * up across a whole request chain while its text changes.
     */
    public ProgressDialog progressDialog;
    /**
     * Device entries parsed from the decrypted device menu; it stays null if that text does not
     * parse as a JSON array.
     */
    public JSONArray devices;
    /**
     * The simple class name with a fixed prefix, for example "DEMO-MultiLoginActivity".
     */
    public String logTag = "DEMO-" + getClass().getSimpleName();
    /**
     * Makes resizeTextViews run once per activity instance even if the onStart setup block is
     * reached again.
     */
    public boolean layoutInitialized = false;
    public String siteId = "";
    /**
     * Read from the account field by the login button and sent encrypted to the gateway; after an
     * SMS login verifyOtp replaces it with the mobile number the server returns.
     */
    public String loginId = "";
    /**
     * Typed password; loginGateway encrypts it, and saveAccount also stores it as the system
     * account's password and in its extras.
     */
    public String password = "";
    /**
     * Customer id handed to LoginManager: the Account value from the auth-info step for a member
     * login, or the verified mobile number for an SMS login.
     */
    public String memberCustId = "";
    /**
     * Auth token from the first member-login step; it is sent as a parameter to the gateway and
     * member-info requests.
     */
    public String authToken = "";
    /**
     * The "en" value from the auth-token response; it is the encryption key for the credentials in
     * loginGateway and the decryption key for the member-info data.
     */
    public String encryptedKey = "";
    /**
     * One-time session token: the gateway's otpw for a member login or the verify response's
     * client token for an SMS login; later requests send it as the otpw header.
     */
    public String otpwToken = "";
    /**
     * Member type from member info, or the fixed "99" that verifyOtp assigns to SMS logins.
     */
    public String memberType = "";
    /**
     * Upper-cased ID or tax number from the SMS page; completeLogin copies it into
     * LoginManager.pid.
     */
    public String idNumber = "";
    public String mobileNo = "";
    /**
     * Same upper-cased value as idNumber, sent as the pid parameter of the SMS code request.
     */
    public String pid = "";
    /**
     * Code typed on the SMS page, read by verifyOtp's parameters.
     */
    public String smsOtp = "";
    /**
     * onStart runs each time the activity returns to the foreground; this flag keeps its view
     * setup to the first call.
     */
    public boolean initialized = false;
    public boolean pendingFlag = false;
    /**
     * Intent extras read in onCreate, each set to "" when missing; navigateToNextScreen picks its
     * target from fromActivity and forwards the two service values.
     */
    public String fromActivity = "";
    public String serviceName = "";
    public String serviceTitle = "";
    /**
     * Page that restoreCurrentPage shows and styles; it starts at 0, the account page.
     */
    public int currentPage = 0;
    /**
     * Mirrors the two biometric switches; when true and the device credential has not been
     * confirmed, the biometric buttons replace the plain login buttons.
     */
    public boolean biometricEnabled = false;
    /**
     * Set after the security settings screen has been opened once, so authenticateDevice opens it
     * at most once per activity instance.
     */
    public boolean securitySettingsOpened = false;
    /**
     * Index 0 is the account page and index 1 the phone page; initPager fills the list, and most
     * methods index it directly, so they need initPager to have run first.
     */
    public List<View> pageViews = new ArrayList<>();
    public HashMap deviceMap = null;
    public HashMap cachedMap = null;
    /**
     * Runs when an account removal started by removeAccounts(true) finishes, then saves the new
     * account; saving only after removal matters because adding an account fails while one with
     * the same name still exists.
     */
    public AccountManagerCallback removeCallback = new AccountManagerCallback() {
        @Override
        public void run(AccountManagerFuture future) {
            runSaveAccount(MultiLoginActivity.this);
        }
    };
    /**
     * Created on demand by ensureDbHelper; closeDbHelper closes it after each operation but keeps
     * the reference, and SQLiteOpenHelper opens its database again on the next getReadable or
     * getWritableDatabase call.
     */
    public ServiceDbHelper dbHelper = null;

    /**
     * Sends the device profile (stored device numbers, push id, OS and app versions, advertising
     * or device identifier) to Profile/Register; fetchProfileStatus calls it when the server
     * reports the profile as not registered.
     */
    private void registerProfile()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        // The server base URL from utilitys gets the endpoint path appended; every server call in
        // this class builds its URL the same way.
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"Profile/Register";

        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            protected void handleResponse(String responseBody) {
                try {

                    // Volley's StringRequest decodes a body as ISO-8859-1 when the response names
                    // no charset; encoding it back to ISO-8859-1 restores the raw bytes, which are
                    // then read as UTF-8 so Chinese text comes out intact. The same steps appear
                    // in most listeners below.
                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch (Exception ex) {

                }

                Gson gson = new Gson();
                // Unlike the login steps, this response is decrypted with utilitys' one-argument
                // decryptResponse before Gson parses it.
                String result = utilitys.getInstance().decryptResponse(responseBody);
                modelBasic2 basic = gson.fromJson(result, modelBasic2.class);
            }

            @Override
            public void onResponse(String s)
            {
                handleResponse(s);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                getLogTag(MultiLoginActivity.this);
                error.toString();
            }
        };

        Request request = new StringRequest(Request.Method.POST,URL,responseListener,errorListener)
        {
            @Override
            public Map<String, String> getHeaders() {
                // Identifier, default device and otpw come from LoginManager, so they carry the
                // values that completeLogin and the device-menu step stored.
                Map<String, String> params =  utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                params.put("identifier",LoginManager.getInstance().deviceId);
                params.put("deviceno",LoginManager.getInstance().defaultDeviceNo);
                params.put("otpw",LoginManager.getInstance().otpwToken);

                return params;
            }

            @Override
            public Map<String,String> getParams()
            {
                Map<String,String> params = new HashMap<String,String>();

                String version = "";
                String build = "";

                try {
                    // Package version name and code form AppVer; for example name "2.3" and code
                    // 45 give "2.3 45", and if the lookup throws both stay "" and AppVer is a
                    // single space.
                    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    build = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                }
                catch(Exception ex)
                {

                }

                // Comma-joined device numbers from the local device table, such as
                // "0911111111,HN123", or "" when the table has no rows.
                params.put("Numbers",getDeviceNumbers(MultiLoginActivity.this));
                params.put("PushId", LoginManager.getInstance().regId);
                params.put("DeviceType","Android");
                params.put("DeviceVer", Build.VERSION.RELEASE);
                params.put("AppVer",version+" "+build);

                // Without a stored device id the advertising id is used for both AdID and
                // identifier; otherwise both carry LoginManager.deviceId.
                if(LoginManager.getInstance().deviceId.equals(""))
                {
                    try {
                        // getAdvertisingIdInfo blocks and must not run on the main thread; Volley
                        // calls getParams while building the body on its network dispatcher
                        // thread, so the call is made there.
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        String adID = adInfo.getId();
                        params.put("AdID",adID);
                        params.put("identifier",adID);

                    } catch (Exception e)
                    {
                        // Any failure to get the advertising id, such as Play services being
                        // unavailable, falls back to ANDROID_ID for both keys.
                        params.remove("AdID");
                        params.put("AdID", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                        params.remove("identifier");
                        params.put("identifier",Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                    }
                }
                else
                {
                    params.put("AdID", LoginManager.getInstance().deviceId);
                    params.put("identifier", LoginManager.getInstance().deviceId);
                }
                return params;
            }
        };

        // Caching is turned off so every call reaches the server; each request in this class does
        // the same.
        request.setShouldCache(false);
        Queue.add(request);
    }

    /**
     * Asks Firebase Cloud Messaging for the push token and, once it arrives, runs the same
     * registration steps ensureRegistered runs when a token is already known.
     */
    private void fetchPushToken()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete (Task task) {
                // On failure regId stays empty, so a later ensureRegistered call asks for the
                // token again.
                if (!task.isSuccessful()) {
                    task.getException();
                    return;
                }

                String token = (String) task.getResult();
                // An empty token is ignored; a non-empty one is stored and persisted before
                // registerNotification reads it from LoginManager.
                if(!token.equals(""))
                {
                    LoginManager.getInstance().regId = token;
                    LoginManager.getInstance().persist();
                    runRegisterNotification(MultiLoginActivity.this);

                    // Profile status is queried per default device, so without one (for example a
                    // member with no listed devices) the chain stops after push registration.
                    if(LoginManager.getInstance().defaultDeviceNo.equals(""))
                    {
                        return;
                    }
                    runFetchProfileStatus(MultiLoginActivity.this);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode's thread checks for the main thread, where this activity's SQLite reads
        // and writes run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.layout_multi_login);

        decorView = getWindow().getDecorView();

        applyStatusBarStyle(false);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so each value is normalised to "" and
        // later equals() checks need no null test.
        fromActivity = intent.getStringExtra("fromActivity") == null ? "" : intent.getStringExtra("fromActivity");
        serviceName = intent.getStringExtra("ServiceName") == null ? "" : intent.getStringExtra("ServiceName");
        serviceTitle = intent.getStringExtra("ServiceTitle") == null ? "" : intent.getStringExtra("ServiceTitle");

        // FLAG_SECURE blocks screenshots and screen recording of this window and hides its content
        // in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Colors the status bar and sets its icon style; with fullScreen false (the only value used
     * here) it gives a solid bar with dark icons and removes the translucent flag.
     */
    private void applyStatusBarStyle(boolean fullScreen)
    {
        // From API 28 the bar uses color_statusbar; older releases use colorPrimaryDark.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_statusbar));
        } else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        if (fullScreen) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // setSystemUiVisibility replaces the whole flag set, so this call clears any earlier
            // fullscreen layout flag while asking for dark status-bar icons.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The static getters, setters and run* wrappers that follow take the activity explicitly; the
     * anonymous Volley and UI listeners use them to read this instance's fields and start the next
     * step of a chain.
     */
    public static String getAuthToken(MultiLoginActivity act) {
        return act.authToken;
    }

    public static String getLoginId(MultiLoginActivity act) {
        return act.loginId;
    }

    /**
     * The helper is created only on demand, so the null check covers paths where the database was
     * never touched.
     */
    private void closeDbHelper()
    {
        if(dbHelper != null)
            dbHelper.close();
    }

    @Override
    public void onDestroy()
    {
        // Showing dialogs are dismissed before the window goes away, otherwise Android reports a
        // leaked window when the activity is destroyed.
        closeDbHelper();
        dismissProgress();
        if(alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }

        super.onDestroy();
    }

    public static String getMobileNo(MultiLoginActivity act) {
        return act.mobileNo;
    }

    @Override
    public void onBackPressed()
    {
        // Back simply closes the login screen without choosing a next activity.
        finish();
    }

    public static String getPassword(MultiLoginActivity act) {
        return act.password;
    }

    public static String getEncryptedKey(MultiLoginActivity act) {
        return act.encryptedKey;
    }

    public static String getOtpwToken(MultiLoginActivity act) {
        return act.otpwToken;
    }

    /**
     * Reads every devicenumber in the local device table and joins them with commas; for rows
     * "0911111111" and "HN123" the result is "0911111111,HN123", and an empty table or a failed
     * read gives what was collected, usually "".
     */
    private String loadDeviceNumbers()
    {
        List<String> devices = new ArrayList<String>();

        try
        {
            // The helper must exist before getReadableDatabase can be called on it.
            ensureDbHelper();

            SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
            // Queries all rows with no selection or ordering, so the numbers come back in whatever
            // order SQLite returns them.
            Cursor cs = sqLiteDatabase.query("device", new String[]{"devicenumber"},null,null,null,null,null);
            if(cs != null && cs.getCount() != 0)
            {
                cs.moveToFirst();
                while(!cs.isAfterLast())
                {
                    try {
                        devices.add(cs.getString(0));
                        cs.moveToNext();
                    }
                    catch(Exception ex)
                    {
                        continue;
                    }
                }
            }
            // Cursor, database and helper are closed after every read, matching the write methods,
            // so no connection stays open between steps.
            cs.close();
            sqLiteDatabase.close();
            closeDbHelper();
        }
        catch(Exception ex)
        {

        }

        // TextUtils.join of an empty list returns "", which registerProfile sends as the Numbers
        // value.
        String deviceList = TextUtils.join(",", devices);
        return deviceList;
    }

    public static String getPid(MultiLoginActivity act) {
        return act.pid;
    }

    public static String getSmsOtp(MultiLoginActivity act) {
        return act.smsOtp;
    }

    public static String getServiceName(MultiLoginActivity act)
    {
        return act.serviceName;
    }

    public static String getServiceTitle(MultiLoginActivity act) { return act.serviceTitle; }

    public static String getLogTag(MultiLoginActivity act)
    {
        return act.logTag;
    }

    public static JSONArray getDevices(MultiLoginActivity act)
    {
        return act.devices;
    }

    public static String getFromActivity(MultiLoginActivity act)
    {
        return act.fromActivity;
    }

    /**
     * Creates the helper only once; closeDbHelper keeps the instance, so later calls reuse it.
     */
    private void ensureDbHelper()
    {
        if(dbHelper == null)
        {
            dbHelper = new ServiceDbHelper(this);
        }
    }


    /**
     * Returns the live list, not a copy, so callers see the views initPager inflated.
     */
    public static List<View> getPages(MultiLoginActivity act)
    {
        return act.pageViews;
    }

    public static boolean isBiometricEnabled(MultiLoginActivity act)
    {
        return act.biometricEnabled;
    }

    public static void setAuthToken(MultiLoginActivity act, String val)
    {
        act.authToken = val;
    }

    public static void setLoginId(MultiLoginActivity act, String val)
    {
        act.loginId = val;
    }

    public static void setEncryptedKey(MultiLoginActivity act, String val)
    {
        act.encryptedKey = val;
    }

    public static void setMemberType(MultiLoginActivity act, String val) {
        act.memberType = val;
    }

    public static void setOtpwToken(MultiLoginActivity act, String val)
    {
        act.otpwToken = val;
    }

    public static void setSiteId(MultiLoginActivity act, String val)
    {
        act.siteId = val;
    }

    public static void setDevices(MultiLoginActivity act, JSONArray val) {
        act.devices = val;
    }

    public static void setDeviceMap(MultiLoginActivity act, HashMap val)
    {
        act.deviceMap = val;
    }

    /**
     * Called from the auth-token listener to start the gateway step with the token and key that
     * step just stored.
     */
    public static void callLoginGateway(MultiLoginActivity act, String token, String key){ act.loginGateway(token, key); }

    public static void runFetchMemberInfo(MultiLoginActivity act) { act.fetchMemberInfo(); }

    public static void runFetchAuthInfo(MultiLoginActivity act) { act.fetchAuthInfo(); }

    /**
     * Entry point for the final shared login step; callers must set LoginManager.smsLogin first
     * because completeLogin branches on it.
     */
    public static void runCompleteLogin(MultiLoginActivity act) { act.completeLogin(); }

    public static void runRegisterProfile(MultiLoginActivity act){ act.registerProfile(); }

    public static void runShowLoginErrorDialog(MultiLoginActivity act){act.showLoginErrorDialog(); }

    public static void runResetSession(MultiLoginActivity act){act.resetSessionAndProceed(); }

    /**
     * Invoked by removeCallback after each account removal completes, so the new account is
     * written only once the old one is gone.
     */
    public static void runSaveAccount(MultiLoginActivity act)
    {
        act.saveAccount();
    }

    public static void runClearDeviceTable(MultiLoginActivity act)
    {
        act.clearDeviceTable();
    }

    public static String getDeviceNumbers(MultiLoginActivity act)
    {
        return act.loadDeviceNumbers();
    }

    public static void runSelectPage(MultiLoginActivity act, int index)
    {
        act.selectTab(index);
    }

    public static void runFetchProfileStatus(MultiLoginActivity act)
    {
        act.fetchProfileStatus();
    }

    public static void runRegisterNotification(MultiLoginActivity act)
    {
        act.registerNotification();
    }

    public static void runShowSecurityNotice( MultiLoginActivity act){
        act.showSecurityNotice();
    }

    public static void runSaveDeviceRecord(MultiLoginActivity act, String DeviceNO, String DeviceType, String AliasOfCustom)
    {
        act.saveDeviceRecord(DeviceNO,DeviceType,AliasOfCustom);
    }

    public static void clearPasswordField(EditText editText, View view) {
        editText.setText("");
    }

    public static void clearPhoneField(EditText editText, View view) {
        editText.setText("");
    }

    public static void clearIdField(EditText editText, View view) {
        editText.setText("");
    }

    /**
     * First step of a member login: a GET to the auth-token endpoint that returns a site id, an
     * auth token and an encryption key, all of which the later steps need.
     */
    public final void requestAuthToken()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"CHTMember/CHTMemberAuthTokenEN";

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Volley hands the body to the listener on the main thread, so the handler can
                // update fields and the UI directly.
                handleResponse(s);
            }

            protected void handleResponse(String responseBody)
            {
                try {
                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }
                } catch (Exception ex) {
                }

                Gson gson = new Gson();
                // The body is plain JSON here; its data block holds siteid, authtoken and en.
                modelAuthService md = gson.fromJson(responseBody, modelAuthService.class);
                if (md.isSuccess())
                {
                    // The three fields are stored before callLoginGateway because the call reads
                    // the token and key back through the getters.
                    setSiteId(MultiLoginActivity.this, md.getData().getSiteid());
                    setAuthToken(MultiLoginActivity.this, md.getData().getAuthtoken());
                    setEncryptedKey(MultiLoginActivity.this, md.getData().getEn());
                    callLoginGateway(MultiLoginActivity.this, getAuthToken(MultiLoginActivity.this), getEncryptedKey(MultiLoginActivity.this));
                }
                else
                {
                    // Analytics event for a failed member-account login with empty user id and
                    // level; every failure branch of the member chain logs this same payload.
                    String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"會員帳號_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                    Toasty.warning(MultiLoginActivity.this, md.getMsg(), Toast.LENGTH_LONG).show();
                    // Dismissing the spinner here ends the chain; the user can tap login again to
                    // restart from this step.
                    dismissProgress();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"會員帳號_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                getLogTag(MultiLoginActivity.this);
                error.toString();

                // The bracketed number tells which step lost its connection: 1 for the auth token,
                // 2 for the gateway, 3 for member info.
                Toasty.error(MultiLoginActivity.this, "連線錯誤，請稍候再試。[1]" + error.toString(), Toast.LENGTH_LONG).show();

                dismissProgress();
            }
        };

        Request request = new StringRequest(Request.Method.GET, URL, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> params = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                // This step sends ANDROID_ID directly as the identifier, while fetchAuthInfo and
                // fetchMemberInfo send LoginManager.deviceId.
                params.put("identifier", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("loginid", getLoginId(MultiLoginActivity.this));

                return params;
            }

            @Override
            public Map<String,String> getParams()
            {
                // Volley adds getParams as a body only for POST, PUT and PATCH, so this GET sends
                // nothing from here.
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };

        // The spinner is shown before queueing and stays up through the later steps; success
        // navigation or a failure branch dismisses it.
        showProgress("登入中...");

        request.setShouldCache(false);
        Queue.add(request);
    }

    /**
     * Second member-login step: posts the auth token and the credentials encrypted with the key
     * from the first step; a non-empty otpw in the reply moves on to fetchAuthInfo, anything else
     * is mapped to a message for the user.
     */
    public final void loginGateway(String token, String key)
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"CHTMember/CHTMemberLoginGatewayEN";

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                handleResponse(s);
            }

            protected void handleResponse(String responseBody)
            {
                try {

                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch (Exception ex) {

                }

                Gson gson = new Gson();
                modelLoginProxy md = gson.fromJson(responseBody, modelLoginProxy.class);
                // A success flag with an empty otpw is treated as a failure, because every later
                // request needs that token.
                if (md.isSuccess() && !TextUtils.isEmpty(md.getData().getOtpw())) {
                    setOtpwToken(MultiLoginActivity.this,md.getData().getOtpw());
                    runFetchAuthInfo(MultiLoginActivity.this);
                } else {

                    String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"會員帳號_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                    int code;
                    // The data result must parse as an integer; a non-numeric or missing value
                    // shows a generic toast with the top-level result and ends the chain without
                    // the code table below.
                    try {
                        code = Integer.valueOf(md.getData().getResult()).intValue();
                    }catch (Exception ex)
                    {
                        Toast.makeText(MultiLoginActivity.this, "登入錯誤，請稍候再試。" + md.getResult(),
                                Toast.LENGTH_LONG).show();
                        dismissProgress();

                        return;
                    }
                    // Every branch of the switch below assigns its own message, so this initial
                    // text is always replaced.
                    String str = "因連續登入錯誤多次，已暫時被鎖定，等待一段時間可再登入。";
                    // Positive codes are matched first; for example 1032 or 1033 give the lock-out
                    // message, and 1028 tells the user the mobile account must be upgraded to
                    // membership first.
                    switch (code) {
                        case 1112:
                            str = "其他錯誤。(1112) 請來電0800-000-000，由專人為您服務。";
                            break;
                        case 1100:
                            str = "其他錯誤。(1100) 請來電0800-000-000，由專人為您服務。";
                            break;
                        case 1032:
                        case 1033:
                            str = "因連續登入錯誤多次，已暫時被鎖定，等待一段時間可再登入。";
                            break;
                        case 1028:
                            str = "行動用戶尚未成為示範通訊會員，請至會員中心升級。";
                            break;
                        case 2015:
                            str = "其他錯誤。(2015) 請來電0800-000-000，由專人為您服務。";
                            break;
                        case 2105:
                            str = "其他錯誤。(2105) 請來電0800-000-000，由專人為您服務。";
                            break;
                        default:
                            // Codes not listed above fall to a second switch for the negative
                            // codes; for example -93 reports a wrong account or password.
                            switch(code)
                            {
                                case -91:
                                    str = "資料輸入錯誤。";
                                    break;
                                case -92:
                                    str = "驗證失敗，請稍候再試。";
                                    break;
                                case -93:
                                    str = "帳號或密碼錯誤，請重新輸入。";
                                    break;
                                case -94:
                                case -95:
                                case -96:
                                    str = "驗證錯誤，請稍候再試。";
                                    break;
                                case -99:
                                    str = "其他錯誤。請來電0800-000-000，由專人為您服務。";
                                    break;
                                default:
                                    // Any other code is shown as is; a result of "7" gives
                                    // "登入錯誤。(7)".
                                    str = "登入錯誤。(" + md.getData().getResult() + ")";
                            }
                    }

                    // Code 2105 opens the dialog that offers the password-reset page instead of a
                    // toast.
                    if(code == 2105)
                    {
                        runShowLoginErrorDialog(MultiLoginActivity.this);
                    }
                    else
                    {
                        Toasty.warning(MultiLoginActivity.this, str, Toast.LENGTH_LONG).show();
                    }

                    // The spinner is dismissed for every failure outcome except the non-numeric
                    // one, which already dismissed it before returning.
                    dismissProgress();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"會員帳號_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                getLogTag(MultiLoginActivity.this);
                error.toString();

                Toasty.error(MultiLoginActivity.this, "連線錯誤，請稍候再試。[2]" + error.toString(), Toast.LENGTH_LONG).show();

                dismissProgress();
            }
        };

        Request request = new StringRequest(Request.Method.POST, URL, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> params = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                params.put("identifier", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("loginid", getLoginId(MultiLoginActivity.this));

                return params;
            }

            @Override
            public Map<String,String> getParams()
            {
                // The key from the auth-token step and the device's ANDROID_ID are both fed to
                // CryptoHelper, the same ANDROID_ID the identifier header carries.
                String device_member = key;

                String androiID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                CryptoHelper crypto = new CryptoHelper();
                // This local loginId shadows the field; only the encrypted copy goes into the
                // body, and the field keeps the typed value.
                String loginId = crypto.encrypt(getLoginId(MultiLoginActivity.this), device_member, androiID);
                String pw = crypto.encrypt(getPassword(MultiLoginActivity.this), device_member, androiID);

                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", token);
                params.put("uid", loginId);
                params.put("pw", pw);
                return params;
            }
        };

        showProgress("登入中....");
        // Each attempt times out after 8 seconds and one retry is allowed; Volley multiplies the
        // timeout by the backoff on retry, so with 1.0 the second attempt gets 16 seconds.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(8000,1,1.0f));

        request.setShouldCache(false);
        Queue.add(request);
    }

    /**
     * Last server step of a member login: posts the auth token with the otpw header, decrypts the
     * member data with the key from the first step, records the member type and hands over to
     * completeLogin.
     */
    public final void fetchMemberInfo()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"CHTMember/CHTMemberInfoEN";


        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                handleResponse(s);
            }

            protected void handleResponse(String responseBody)
            {
                try {

                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch (Exception ex) {

                }

                Gson gson = new Gson();
                // The outer envelope is parsed only to read its success flag and message; the
                // member data itself is encrypted.
                modelCHTMemberInfo md = gson.fromJson(responseBody,modelCHTMemberInfo.class);
                if (md.isSuccess())
                {
                    String aes_ww = getEncryptedKey(MultiLoginActivity.this);
                    // Decrypts the same body with encryptedKey, so the key stored by
                    // requestAuthToken in this attempt must still be in the field.
                    String data_info = utilitys.getInstance().decryptResponse(responseBody,aes_ww);
                    modelCHTMemberInfoData mdinfo = gson.fromJson(data_info,modelCHTMemberInfoData.class);

                    setMemberType(MultiLoginActivity.this, mdinfo.getMemberType().toString());

                    // smsLogin is cleared before completeLogin because that method chooses the
                    // member-login path (device menu) from it.
                    LoginManager.getInstance().smsLogin = false;
                    runCompleteLogin(MultiLoginActivity.this);

                    // completeLogin has only queued the device-menu request at this point, so this
                    // toast appears while the spinner still shows the device lookup.
                    Toasty.success(MultiLoginActivity.this, "會員登入成功", Toast.LENGTH_LONG).show();

                    // 取得VIP會員等級
                    fetchVipLevel(mdinfo.getSn());

                } else {


                    String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"會員帳號_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                    // The server message is appended when present; an empty message gives the bare
                    // "登入錯誤".
                    String msg = md.getMsg();
                    if(!msg.isEmpty()) {
                        Toasty.warning(MultiLoginActivity.this, "登入錯誤 " + msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toasty.warning(MultiLoginActivity.this, "登入錯誤", Toast.LENGTH_LONG).show();
                    }
                    dismissProgress();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"會員帳號_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                getLogTag(MultiLoginActivity.this);
                error.toString();
                Toasty.error(MultiLoginActivity.this,  "連線錯誤，請稍候再試。[3]" + error.toString(),Toast.LENGTH_LONG).show();
                dismissProgress();
            }
        };

        Request request = new StringRequest(Request.Method.POST, URL, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> params = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                // The otpw from the gateway step goes in the headers and the auth token from the
                // first step in the body.
                params.put("identifier", LoginManager.getInstance().deviceId);
                params.put("otpw", getOtpwToken(MultiLoginActivity.this));
                params.put("loginid", getLoginId(MultiLoginActivity.this));
                return params;
            }

            @Override
            public Map<String,String> getParams()
            {
                Map<String,String> params = new HashMap<String,String>();
                params.put("authtoken", getAuthToken(MultiLoginActivity.this));

                return params;
            }
        };

        // showProgress reuses the same dialog and only swaps its text; the number of dots tells
        // the steps apart.
        showProgress("登入中.....");

        request.setShouldCache(false);
        Queue.add(request);
    }

    /**
     * Third member-login step, between gateway and member info: reads the account number from the
     * auth-info endpoint into memberCustId and always continues to fetchMemberInfo.
     */
    public final void fetchAuthInfo()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"CHTMember/CHTMemberAuthInfo";


        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            protected void handleResponse(String responseBody)
            {
                try {

                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch(Exception ex) {

                }

                // Parsed with json-simple rather than Gson; the fields are checked one level at a
                // time with containsKey.
                JSONObject jsonObject = (JSONObject) JSONValue.parse(responseBody);
                if (jsonObject.containsKey("result"))
                {
                    String result = jsonObject.get("result").toString();
                    // The result is compared through toString, so a numeric 1 (parsed as a Long)
                    // and a string "1" both match.
                    if (result.equals("1"))
                    {
                        if (jsonObject.containsKey("data"))
                        {
                            JSONObject data = (JSONObject) jsonObject.get("data");
                            if (data.containsKey("Account"))
                            {
                                // memberCustId is set only when result is "1" and data holds
                                // Account; otherwise it keeps its earlier value.
                                memberCustId = data.get("Account").toString();
                            }
                        }
                    }
                }

                // The next step is queued whatever the auth-info reply said, so a failure here
                // only leaves memberCustId unset.
                runFetchMemberInfo(MultiLoginActivity.this);
            }

            @Override
            public void onResponse(String response)
            {
                this.handleResponse(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                getLogTag(MultiLoginActivity.this);
                error.toString();
                // Unlike the other steps, a failure here logs no analytics event.
                Toasty.error(MultiLoginActivity.this, "連線錯誤，請稍候再試。", Toast.LENGTH_LONG).show();
                dismissProgress();
            }
        };

        Request request = new StringRequest(Request.Method.GET,URL,responseListener,errorListener)
        {
            @Override
            public Map<String,String> getHeaders()
            {
                Map<String, String> params = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                params.put("otpw", getOtpwToken(MultiLoginActivity.this));
                params.put("identifier",LoginManager.getInstance().deviceId);
                params.put("loginid", getLoginId(MultiLoginActivity.this));

                return params;
            }
        };

        request.setShouldCache(false);

        Queue.add(request);
    }

    // 登入完成，將共用變數都設定好，並且開始執行設備確認的程序
    public final void completeLogin()
    {
        // Tags Crashlytics reports from now on with the login id.
        FirebaseCrashlytics.getInstance().setUserId(getLoginId(this));

        // Marks the session logged in before the device step; requestDeviceMenu turns this back
        // off if it fails.
        LoginManager.getInstance().setLoggedIn(true);
        LoginManager.getInstance().loginId = getLoginId(MultiLoginActivity.this);
        LoginManager.getInstance().memberCustId = memberCustId;
        LoginManager.getInstance().otpwToken = getOtpwToken(MultiLoginActivity.this);
        // otpw and its timestamp are refreshed for both login kinds; the auth-token timestamp just
        // below only for member logins.
        LoginManager.getInstance().otpwTokenUpdateTime = utilitys.getInstance().nowTimestamp();

        LoginManager.getInstance().authToken = getAuthToken(MultiLoginActivity.this);
        if(!LoginManager.getInstance().smsLogin) {
            LoginManager.getInstance().authTokenUpdateTime = utilitys.getInstance().nowTimestamp();
        }

        LoginManager.getInstance().memberType = memberType;
        // ultimateLogin records whether the device credential was confirmed on this screen before
        // login finished.
        LoginManager.getInstance().ultimateLogin = LoginManager.getInstance().deviceAuthenticated;

        // idNumber is set only by the SMS send button, so for a member login this is whatever that
        // button last stored, or "".
        LoginManager.getInstance().pid = idNumber.toUpperCase();
        // deviceId is replaced by ANDROID_ID only now, after the earlier steps in this chain
        // already sent the previous LoginManager value.
        LoginManager.getInstance().deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if(!LoginManager.getInstance().smsLogin)
        {
            // 若是會員登入，去抓設備清單
            showProgress("查詢設備資訊...");
            // Member logins continue with the device menu, which picks the default device and then
            // calls resetSessionAndProceed.
            requestDeviceMenu();
            // The last login id is saved right after queueing, so it is kept even if the device
            // step fails.
            LoginManager.getInstance().saveLastLoginId(this, getLoginId(MultiLoginActivity.this));
        }
        else
        {
            // 簡訊登入
            saveDeviceRecord(getLoginId(MultiLoginActivity.this), "行動電話", "");
            // For an SMS login the verified mobile number is both the only device row written and
            // the default device, and the device menu is skipped.
            LoginManager.getInstance().defaultDeviceNo = getLoginId(MultiLoginActivity.this);

            resetSessionAndProceed();
        }
    }

    /**
     * First SMS-login step: posts the ID or tax number and the mobile number so the server sends a
     * code; on success it tells the user and switches the phone page to its code-entry layout.
     */
    public final void requestOtp()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"SMSAuth/GetOTP";


        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String responseBody)
            {
                try {

                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch (Exception ex) {

                }

                Gson gson = new Gson();
                modelBasic md = gson.fromJson(responseBody,modelBasic.class);
                if (md.isSuccess()) {

                    // The dialog says the 4-digit code must be entered within 2 minutes; its OK
                    // button does nothing beyond closing it.
                    new AlertDialog.Builder(MultiLoginActivity.this)
                            .setTitle("簡訊登入碼已發送")
                            .setMessage("請於2分鐘內輸入4位數字簡訊登入碼。")
                            .setCancelable(true)
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .show();

                    ((LinearLayout)getPages(MultiLoginActivity.this).get(1).findViewById(R.id.layout_gotop)).setVisibility(View.GONE);
                    ((LinearLayout)getPages(MultiLoginActivity.this).get(1).findViewById(R.id.layout_looktopage)).setVisibility(View.VISIBLE);
                }
                else
                {
                    // Same failure event as the member chain but with the SMS-code login method.
                    String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"簡訊認證碼_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                    Toasty.warning(MultiLoginActivity.this, md.getMsg(), Toast.LENGTH_LONG).show();
                }

                // The spinner is dismissed on both outcomes, since the user must type the code
                // before anything else happens.
                dismissProgress();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"簡訊認證碼_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                getLogTag(MultiLoginActivity.this);
                error.toString();
                Toasty.error(MultiLoginActivity.this, "連線錯誤，請稍候再試。",Toast.LENGTH_LONG).show();
                dismissProgress();
            }
        };

        Request request = new StringRequest(Request.Method.POST,URL,responseListener,errorListener)
        {
            @Override
            public Map<String,String> getHeaders()
            {
                Map<String, String> params = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                // The mobile number goes both in the deviceno header and in the mobileno body
                // parameter.
                params.put("deviceno",getMobileNo(MultiLoginActivity.this));

                return params;
            }

            @Override
            public Map<String,String> getParams()
            {
                Map<String,String> params = new HashMap<String,String>();
                params.put("pid",getPid(MultiLoginActivity.this));
                params.put("mobileno",getMobileNo(MultiLoginActivity.this));
                params.put("identifier", LoginManager.getInstance().deviceId);

                return params;
            }
        };

        showProgress("登入中...");
        request.setShouldCache(false);
        Queue.add(request);
    }

    /**
     * Second SMS-login step: posts the mobile number and the typed code; on success the server's
     * mobile number and client token become the login id and otpw and completeLogin finishes the
     * login.
     */
    public final void verifyOtp()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"SMSAuth/VerifyOTP";


        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String responseBody)
            {
                try {

                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch (Exception ex) {

                }

                Gson gson = new Gson();
                modelVerifyOTP md = gson.fromJson(responseBody,modelVerifyOTP.class);
                if (md.isSuccess())
                {
                    // The login id comes from the verify response, not from the phone field.
                    setLoginId(MultiLoginActivity.this,md.getMobileno());
                    memberCustId = md.getMobileno();
                    setOtpwToken(MultiLoginActivity.this,md.getClienttoken());
                    setMemberType(MultiLoginActivity.this,"99");

                    // smsLogin must be true before completeLogin so it skips the device menu and
                    // uses the mobile number as the default device.
                    LoginManager.getInstance().smsLogin = true;
                    // completeLogin reaches navigateToNextScreen synchronously for SMS logins, so
                    // the toast, the success event and the dismiss below run after the next
                    // activity has been started.
                    runCompleteLogin(MultiLoginActivity.this);

                    Toasty.success(MultiLoginActivity.this, "簡訊登入成功", Toast.LENGTH_LONG).show();

                    String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"簡訊認證碼_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"True\"}}";
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);

                }
                else
                {
                    String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"簡訊認證碼_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                    Toasty.warning(MultiLoginActivity.this, md.getMsg(), Toast.LENGTH_LONG).show();
                }

                dismissProgress();

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"簡訊認證碼_APP\",\"userid\":\"\",\"level\":\"\",\"login_status\":\"False\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                getLogTag(MultiLoginActivity.this);
                error.toString();
                Toasty.error(MultiLoginActivity.this, "連線錯誤，請稍候再試。",Toast.LENGTH_LONG).show();
                dismissProgress();
            }
        };

        Request request = new StringRequest(Request.Method.POST,URL,responseListener,errorListener)
        {
            @Override
            public Map<String,String> getHeaders()
            {
                Map<String, String> params = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                params.put("deviceno",getMobileNo(MultiLoginActivity.this));

                return params;
            }

            @Override
            public Map<String,String> getParams()
            {
                Map<String,String> params = new HashMap<String,String>();
                params.put("mobileno",getMobileNo(MultiLoginActivity.this));
                params.put("smsotp",getSmsOtp(MultiLoginActivity.this));
                params.put("identifier", LoginManager.getInstance().deviceId);

                return params;
            }
        };

        showProgress("登入中....");
        request.setShouldCache(false);
        Queue.add(request);
    }

    /**
     * Wires the views of both pages: keyboard hiding, the biometric switches, login buttons, clear
     * and eye icons, editor Done actions and the forgot-password link. It needs initPager and
     * keyguardManager set first.
     */
    public final void initListeners()
    {
        List<LinearLayout> mlst = new ArrayList<>();

        // Tapping the blank user area of either page hides the soft keyboard.
        mlst.add((LinearLayout)pageViews.get(0).findViewById(R.id.layout_user_0));
        mlst.add((LinearLayout)pageViews.get(1).findViewById(R.id.layout_user_0));
        for(LinearLayout layout : mlst)
        {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            });
        }

        CardView btngfp_0 = pageViews.get(0).findViewById(R.id.btn_gologin_fp);
        CardView btn_0 = pageViews.get(0).findViewById(R.id.btn_gologin);
        CardView btngfp_1 = pageViews.get(1).findViewById(R.id.btn_gologinsms_fp);
        CardView btn_1 = pageViews.get(1).findViewById(R.id.btn_gologinsms);
        CardView btnForm = pageViews.get(1).findViewById(R.id.btn_reg);
        FrameLayout frm_pin_0 = pageViews.get(0).findViewById(R.id.layout_fpbutton);
        FrameLayout frm_pin_1 = pageViews.get(1).findViewById(R.id.layout_fpbutton1);
        LinearLayout layout_header_0 = pageViews.get(0).findViewById(R.id.layout_header);
        LinearLayout layout_header_1 = pageViews.get(1).findViewById(R.id.layout_header);
        CHTSwitch switch_0 = pageViews.get(0).findViewById(R.id.chtswitch_single);
        CHTSwitch switch_1 = pageViews.get(1).findViewById(R.id.chtswitch_multi);

        // The switches and login buttons all go to this activity's onClick(View).
        switch_0.setOnClickListener(this);
        switch_1.setOnClickListener(this);


        btngfp_0.setOnClickListener(this);
        btn_0.setOnClickListener(this);
        btngfp_1.setOnClickListener(this);
        btn_1.setOnClickListener(this);
        btnForm.setOnClickListener(this);
        ((CardView) pageViews.get(0).findViewById(R.id.btn_gologinR)).setOnClickListener(this);

        // Both branches leave biometricEnabled false and both switches off; without a secure lock
        // screen the plain login buttons are also forced visible here.
        if(keyguardManager.isKeyguardSecure())
        {
            frm_pin_0.setVisibility(View.VISIBLE);
            switch_0.setChecked(false);
            frm_pin_1.setVisibility(View.VISIBLE);
            switch_1.setChecked(false);
            biometricEnabled = false;
        }
        else
        {
            frm_pin_0.setVisibility(View.VISIBLE);
            switch_0.setChecked(false);
            frm_pin_1.setVisibility(View.VISIBLE);
            switch_1.setChecked(false);
            biometricEnabled = false;

            btngfp_0.setVisibility(View.GONE);
            btn_0.setVisibility(View.VISIBLE);
            btngfp_1.setVisibility(View.GONE);
            btn_1.setVisibility(View.VISIBLE);
        }

        // With biometricEnabled false at this point, these lines and the else branch below show
        // the plain buttons and hide the biometric ones.
        btngfp_0.setVisibility(biometricEnabled ? View.VISIBLE : View.GONE);
        btn_0.setVisibility(biometricEnabled ? View.GONE : View.VISIBLE);
        btngfp_1.setVisibility(biometricEnabled ? View.VISIBLE : View.GONE);
        btn_1.setVisibility(biometricEnabled ? View.GONE : View.VISIBLE);

        // Same rule as updateBiometricVisibility: the biometric buttons show only while the switch
        // is on and the device credential has not yet been confirmed.
        if(biometricEnabled)
        {
            if(LoginManager.getInstance().deviceAuthenticated)
            {
                btngfp_0.setVisibility(View.GONE);
                btn_0.setVisibility(View.VISIBLE);
                btngfp_1.setVisibility(View.GONE);
                btn_1.setVisibility(View.VISIBLE);
            }
            else
            {
                btngfp_0.setVisibility(View.VISIBLE);
                btn_0.setVisibility(View.GONE);
                btngfp_1.setVisibility(View.VISIBLE);
                btn_1.setVisibility(View.GONE);
            }
        }
        else
        {
            btngfp_0.setVisibility(View.GONE);
            btn_0.setVisibility(View.VISIBLE);
            btngfp_1.setVisibility(View.GONE);
            btn_1.setVisibility(View.VISIBLE);
        }

        // Tapping either page header opens the security notice dialog.
        layout_header_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                runShowSecurityNotice(MultiLoginActivity.this);
            }
        });

        layout_header_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                runShowSecurityNotice(MultiLoginActivity.this);
            }
        });

        // Shared by the password, SMS-code and ID fields: the keyboard's Done key presses the
        // button the user would see for that field.
        TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only Done is handled and then always consumed by returning true; other actions
                // return false so the default editor handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    switch (v.getId())
                    {
                        case R.id.edtxt_pw:
                    {
                            // With biometrics on and the device not yet confirmed, Done presses
                            // the biometric button, which starts the credential check; otherwise
                            // it presses login.
                            if(isBiometricEnabled(MultiLoginActivity.this))
                            {
                                if(LoginManager.getInstance().deviceAuthenticated)
                                {
                                    btn_0.performClick();
                                }
                                else
                                {
                                    btngfp_0.performClick();
                                }

                            }
                            else
                            {
                                btn_0.performClick();

                            }
                    }
                    break;
                    case R.id.edtxt_code_rf:
                    {
                        // Done on the code field presses the verify button, which checks the
                        // code's length.
                        CardView btn_reg = getPages(MultiLoginActivity.this).get(1).findViewById(R.id.btn_reg);
                        btn_reg.performClick();
                    }
                    break;
                    case R.id.edtxt_pathcode:
                        {
                            // Done on the phone page's ID field presses the send-SMS button, or
                            // the biometric button while confirmation is still pending.
                            CardView btnOTP = getPages(MultiLoginActivity.this).get(1).findViewById(R.id.btn_gologinsms);
                            if(isBiometricEnabled(MultiLoginActivity.this))
                            {
                                if(LoginManager.getInstance().deviceAuthenticated)
                                {
                                    btnOTP.performClick();
                                }
                                else
                                {
                                    btngfp_1.performClick();
                                }
                            }
                            else
                            {
                                btnOTP.performClick();
                            }
                        }
                        break;
                    default:
                        break;
                    }

                    return true;
                }
                return false;
            }
        };

        // The account id lives in two fields: edtxt_code is the visible, masked one and
        // edtxt_code_0 holds the raw text; the clear icon empties both so they stay in step.
        final EditText edtxtID_mask = pageViews.get(0).findViewById(R.id.edtxt_code);
        final EditText edtxtID = pageViews.get(0).findViewById(R.id.edtxt_code_0);
        ImageView clsID = pageViews.get(0).findViewById(R.id.cls_layout_0);
        clsID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                edtxtID.setText("");
                edtxtID_mask.setText("");
            }
        });

        final EditText edtxtPW = pageViews.get(0).findViewById(R.id.edtxt_pw);
        // The password starts hidden; the eye icons below switch between hidden and shown text.
        edtxtPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtxtPW.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edtxtPW.setOnEditorActionListener(onEditorAction);
        ImageView clsPW = pageViews.get(0).findViewById(R.id.cls_layout_1);
        clsPW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                clearPasswordField(edtxtPW, v);
            }
        });
        final ImageView eyePW = pageViews.get(0).findViewById(R.id.eye_layout_0);
        final ImageView eyePWOpen = pageViews.get(0).findViewById(R.id.eye_layout_1);
        // Tapping the closed eye shows the password and swaps to the open eye; tapping the open
        // eye hides it again.
        eyePW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtxtPW.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                eyePW.setVisibility(View.GONE);
                eyePWOpen.setVisibility(View.VISIBLE);
            }
        });
        eyePWOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtxtPW.setTransformationMethod(PasswordTransformationMethod.getInstance());
                eyePW.setVisibility(View.VISIBLE);
                eyePWOpen.setVisibility(View.GONE);
            }
        });

        edtxtID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon follows the raw id field, which the focus handler in onStart
                // fills from the masked field.
                clsID.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtxtPW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty password hides the clear icon and both eye icons; typing shows the
                // clear icon and the closed eye.
                clsPW.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                eyePW.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if(s.length() == 0) {
                    eyePWOpen.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        final EditText edtxtPhone = pageViews.get(1).findViewById(R.id.edtxt_phone);
        ImageView clsPhone = pageViews.get(1).findViewById(R.id.cls_layout_0);
        clsPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                clearPhoneField(edtxtPhone, v);
            }
        });
        final EditText edtxtPSMS = pageViews.get(1).findViewById(R.id.edtxt_pathcode);
        // The visible-password variation keeps the ID text readable while stopping most keyboards
        // from offering suggestions.
        edtxtPSMS.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        edtxtPSMS.setOnEditorActionListener(onEditorAction);
        ImageView clsPSMS = pageViews.get(1).findViewById(R.id.cls_layout_1);
        clsPSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The clear icon on the phone page's second field empties the ID field.
                clearIdField(edtxtPSMS, v);
            }
        });

        edtxtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clsPhone.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtxtPSMS.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clsPSMS.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The code field shares the Done handling, which presses the verify button.
        final EditText edtxtReg = pageViews.get(1).findViewById(R.id.edtxt_code_rf);
        edtxtReg.setOnEditorActionListener(onEditorAction);

        TextView linkText_0 = pageViews.get(0).findViewById(R.id.textview_hint);
        // LinkMovementMethod makes links in the hint texts clickable.
        linkText_0.setMovementMethod(LinkMovementMethod.getInstance());

        TextView linkText_1 = pageViews.get(1).findViewById(R.id.textview_hint1);
        linkText_1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tv_forgetpw = pageViews.get(0).findViewById(R.id.tv_forgetpw);
        tv_forgetpw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logs the forgot-password tap, then opens the member site's password page in the
                // browser.
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"會員登入_APP_忘記密碼\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);

                Intent it = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the browser start as its own task outside this activity's back
                // stack.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String site_url = "http://member.example/Users/m_forgot_password.jsp";
                it.setData(Uri.parse(site_url));
                startActivity(it);
            }
        });
    }

    /**
     * Makes both tab headers call onClick(View); the touch listener returns false so it consumes
     * nothing and the click still fires.
     */
    public final void initTabListeners()
    {
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent event){
                return false;
            }
        };
        LinearLayout layout_tab_0 = findViewById(R.id.layout_tab_0);
        layout_tab_0.setOnClickListener(this);
        layout_tab_0.setOnTouchListener(onTouchListener);
        LinearLayout layout_tab_1 = findViewById(R.id.layout_tab_1);
        layout_tab_1.setOnClickListener(this);
        layout_tab_1.setOnTouchListener(onTouchListener);
    }

    /**
     * Sets up the ViewPager with the account page at index 0 and the phone page at index 1, and
     * keeps the tab styling in step with swipes.
     */
    public final void initPager()
    {
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        // Pages are inflated only when the list is empty, so a repeated call reuses the same views
        // and their listeners.
        if(pageViews.isEmpty())
        {
            LayoutInflater inflater = getLayoutInflater();
            pageViews.add(inflater.inflate(R.layout.layout_multi_uid,null));
            pageViews.add(inflater.inflate(R.layout.layout_multi_phone,null));
        }

        viewPager.setCurrentItem(0);
        // PageAdapter is built over the list itself, so the pages it shows are the same objects
        // the rest of this class looks up.
        PageAdapter adapter = new PageAdapter(pageViews);
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int positionOffsetPixels)
            {
                new StringBuilder().append("onPageScrolled - ").append(i);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
                new StringBuilder().append("onPageScrollStateChanged - ").append(i);
            }

            @Override
            public void onPageSelected(int i)
            {
                new StringBuilder().append("onPageSelected - ").append(i);
                // A swipe to another page restyles the tabs through selectTab, the same method a
                // tab tap calls.
                runSelectPage(MultiLoginActivity.this, i);
            }
        });
    }

    /**
     * Needs initPager to have set viewPager; moves to currentPage and styles its tab.
     */
    public final void restoreCurrentPage()
    {
        viewPager.setCurrentItem(currentPage);
        selectTab(currentPage);
    }

    /**
     * Styles the tab header for page 0 or 1 (icon, text color, underline) and shows the biometric
     * tip for that page; other indexes change nothing.
     */
    public final void selectTab(int index)
    {
        TextView tv_self = (TextView)findViewById(R.id.tv_uid_text);
        TextView tv_sms = (TextView)findViewById(R.id.tv_phone_text);

        ImageView iv_self = (ImageView)findViewById(R.id.iv_uid);
        ImageView iv_sms = (ImageView)findViewById(R.id.iv_phone);

        final LinearLayout ll_tab_0 = (LinearLayout)findViewById(R.id.layout_tab_line_0);
        final LinearLayout ll_tab_1 = (LinearLayout)findViewById(R.id.layout_tab_line_1);

        switch (index) {
            case 0: {
                iv_self.setImageResource(R.drawable.selfcheck_active);
                iv_sms.setImageResource(R.drawable.codecheck_unactive);

                tv_self.setTextColor(getResources().getColor(R.color.color_494AB6));
                tv_sms.setTextColor(getResources().getColor(R.color.color_939393));

                ll_tab_0.setBackgroundColor(getResources().getColor(R.color.color_494AB6));
                ll_tab_1.setBackgroundColor(getResources().getColor(R.color.color_white));
                showBiometricTip(0);
            }
            break;
            case 1: {
                iv_self.setImageResource(R.drawable.selfcheck_unactive);
                iv_sms.setImageResource(R.drawable.codecheck_active);

                tv_self.setTextColor(getResources().getColor(R.color.color_939393));
                tv_sms.setTextColor(getResources().getColor(R.color.color_494AB6));

                ll_tab_0.setBackgroundColor(getResources().getColor(R.color.color_white));
                ll_tab_1.setBackgroundColor(getResources().getColor(R.color.color_494AB6));
                showBiometricTip(1);
            }
            break;
        }
    }

    /**
     * Fills the hint text of each page from string resources; together with LinkMovementMethod in
     * initListeners any links in them become tappable.
     */
    public final void setHintTexts()
    {
        TextView tv = (TextView)pageViews.get(0).findViewById(R.id.textview_hint);
        tv.setText(R.string.hint_content);

        TextView tv1 = (TextView)pageViews.get(1).findViewById(R.id.textview_hint1);
        tv1.setText(R.string.hint_content_1);
    }

    /**
     * Builds a tip bubble suggesting biometric login and shows it under the biometric switch of
     * the given page, after hiding the keyboard.
     */
    public final void showBiometricTip(int page)
    {
        FrameLayout frm_pin_0 = pageViews.get(0).findViewById(R.id.layout_fpbutton);
        // The tip is shown only while the account page's biometric frame is visible, which
        // initListeners sets.
        if(frm_pin_0.getVisibility() != View.VISIBLE)
        {
            return;
        }

        // A showing bubble is dismissed before the field is replaced, so an older bubble is not
        // left on screen.
        if(balloon != null && balloon.isShowing())
            balloon.dismiss();

        balloon = new com.skydoves.balloon.Balloon.Builder(this)
                .setArrowSize(10)
                .setMarginRight(10)
                .setMarginLeft(50)
                .setPadding(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setHeight(100)
                .setTextSize(16f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setText("啟用生物識別輔助認證，用指紋驗證或臉部辨識，使用更安全！")
                .setTextColor(ContextCompat.getColor(this, R.color.color_white))
                .setOnBalloonClickListener(new OnBalloonClickListener(){
                    @Override
                    public void onBalloonClick(final View view){

                        // Tapping the bubble closes it.
                        if(balloon != null && balloon.isShowing())
                            balloon.dismiss();
                    }
                })
                .setTextIsHtml(true)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.color_D9D9D9))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setBalloonHighlightAnimation(BalloonHighlightAnimation.BREATH)
                .build();

        CHTSwitch sw_0 = pageViews.get(0).findViewById(R.id.chtswitch_single);
        CHTSwitch sw_1 = pageViews.get(1).findViewById(R.id.chtswitch_multi);
        // The anchor is the onOff image inside the page's switch: index 0 uses the account page's
        // switch and any other value the phone page's.
        ImageView iv_sign = (ImageView)(page == 0 ? sw_0.findViewById(R.id.onOff) : sw_1.findViewById(R.id.onOff));
        Handler handler = new Handler(Looper.getMainLooper());
        // The keyboard is hidden after 300 ms and the bubble shown after 500 ms, so the keyboard
        // is dismissed before the bubble anchors to the switch.
        handler.postDelayed(
                new Runnable(){
                    @Override
                    public void run(){
                        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(findViewById(R.id.layout_root_multilogin).getWindowToken(),0);

                    }
                }, 300);

        Handler handler1 = new Handler(Looper.getMainLooper());
        handler1.postDelayed(
                new Runnable(){
                    @Override
                    public void run(){
                        // The runnable reads the balloon field when it runs, so it shows whichever
                        // bubble is stored there at that moment.
                        balloon.showAlignBottom(iv_sign);
                    }
                }, 500);
    }

    /**
     * Shown for gateway result 2105: explains the error, and its positive button opens the member
     * site in the browser.
     */
    public final void showLoginErrorDialog(){

        new AlertDialog.Builder(this)
                .setTitle("登入錯誤")
                .setMessage("登入錯誤。(2105)，請至會員中心重設密碼。")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("前往設定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is cancelled before the browser starts so it does not linger
                        // over this activity.
                        dialog.cancel();
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String site_url = "https://vip.example/my/login";
                        it.setData(Uri.parse(site_url));
                        startActivity(it);
                    }
                })
                .create()
                .show();
    }

    /**
     * Final step shared by both login kinds: stores the default device, starts push registration,
     * replaces the system account, resets cached request values, reloads LoginManager and leaves
     * the screen.
     */
    public final void resetSessionAndProceed(){
        // The default device chosen by the device step (or the mobile number for SMS) is written
        // to the config table before the push and profile requests read it from LoginManager.
        saveDefaultDevice(LoginManager.getInstance().defaultDeviceNo);

        // Push registration and profile checks run asynchronously and are not awaited before
        // navigation.
        ensureRegistered();
        // Old accounts of this type are removed and the new one is saved from the removal
        // callback, or immediately when none exist.
        removeAllAccounts();

        // Clears the otpw and identifier values utilitys keeps between requests.
        utilitys.getInstance().lastOtpw = null;
        utilitys.getInstance().lastIdentifier = null;

        // LoginManager reloads from the account and notifies listeners about the login before the
        // next screen starts.
        LoginManager.getInstance().loadAccount(MultiLoginActivity.this);
        LoginManager.getInstance().notifyLogin();

        navigateToNextScreen();
    }

    /**
     * Opens the screen that sent the user here (chatbot or embedded service, with its name and
     * title) or the main screen otherwise, then finishes this activity so Back does not return to
     * the login form.
     */
    public final void navigateToNextScreen(){
        dismissProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent nextIntent;
                if(getFromActivity(MultiLoginActivity.this).equals("WebViewChatbotActivity"))
                {
                    nextIntent = new Intent(MultiLoginActivity.this, WebViewChatbotActivity.class);
                }
                else if(getFromActivity(MultiLoginActivity.this).equals("EmbeddedServiceActivity"))
                {
                    nextIntent = new Intent(MultiLoginActivity.this, EmbeddedServiceActivity.class);
                    nextIntent.putExtra("ServiceName", getServiceName(MultiLoginActivity.this));
                    nextIntent.putExtra("ServiceTitle", getServiceTitle(MultiLoginActivity.this));
                }
                else
                {
                    nextIntent = new Intent(MultiLoginActivity.this, MainActivity.class);
                    // Only the main-screen path sets tabResetPending in utilitys.
                    utilitys.getInstance().tabResetPending = true;
                }
                startActivity(nextIntent);
                finish();
            }
        });
    }



    /**
     * Registers for push now if a token is known, then checks profile status when a default device
     * exists; without a token fetchPushToken fetches one and repeats these steps in its callback.
     */
    public void ensureRegistered()
    {
        if(TextUtils.isEmpty(LoginManager.getInstance().regId)) {
            fetchPushToken();
        }
        else
        {
            registerNotification();
            if(LoginManager.getInstance().defaultDeviceNo.equals(""))
            {
                return;
            }
            fetchProfileStatus();
        }
    }

    /**
     * Safe to call at any time: it dismisses only a showing dialog and ignores any exception from
     * dismissing.
     */
    public void dismissProgress(){
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Creates the system account named by the login id with the password, storing the session
     * values as string extras; boolean flags become "true" or "false".
     */
    public final void saveAccount()
    {
        try {
            AccountManager mgr = AccountManager.get(MultiLoginActivity.this);
            Account act = new Account(loginId, "com.galvonex.custservice.auth");
            Bundle extras = new Bundle();
            extras.putString("MemberCustID", memberCustId);
            extras.putString("CustPW", password);
            extras.putString("SMSLogin", String.valueOf(LoginManager.getInstance().smsLogin));
            extras.putString("OTPWToken", LoginManager.getInstance().otpwToken);
            extras.putString("OTPWTokenUpdatetime", LoginManager.getInstance().otpwTokenUpdateTime);
            extras.putString("AuthToken", LoginManager.getInstance().authToken);
            extras.putString("AuthTokenUpdatetime", LoginManager.getInstance().authTokenUpdateTime);
            extras.putString("MemberType", LoginManager.getInstance().memberType);
            extras.putString("UltimateLogin", String.valueOf(LoginManager.getInstance().ultimateLogin));
            extras.putString("PID", LoginManager.getInstance().pid);
            extras.putString("identifier", LoginManager.getInstance().deviceId);
            extras.putString("DefaultDeviceNO", LoginManager.getInstance().defaultDeviceNo);
            extras.putString("regId", LoginManager.getInstance().regId);
            // addAccountExplicitly fails while an account with the same name exists, which is why
            // removeAccounts saves only after removals complete; any exception is ignored.
            mgr.addAccountExplicitly(act, password, extras);
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Deletes every row of the device table; SQLite table names are case-insensitive, so "Device"
     * is the same table saveDeviceRecord writes as "device".
     */
    public final void clearDeviceTable()
    {
        ensureDbHelper();
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        sqLiteDatabase.delete("Device", null, null);
        sqLiteDatabase.close();
        closeDbHelper();
    }

    /**
     * Shows the shared spinner with the given text, creating it on first use; it can be cancelled
     * by Back or an outside tap.
     */
    public void showProgress(String msg){
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(true);
            }

            // show() comes first because ProgressDialog sets its own content while being created
            // on the first show; the custom layout is set afterwards to replace it, and its
            // message view is looked up in that layout.
            progressDialog.show();
            progressDialog.setContentView(R.layout.layout_progress);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView txt = (TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg);
            txt.setText(msg);
        }
        catch(Exception ex)
        {
            ex.toString();
        }
    }

    /**
     * Fetches the member's device list, decrypts it with a key built from the current time, saves
     * it, picks LoginManager's default device and finishes with resetSessionAndProceed; a failure
     * marks the session logged out.
     */
    public final void requestDeviceMenu()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"CHTMember/DeviceMenu";

        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String responseBody)
            {
                // This body is parsed as received, without the ISO-8859-1 to UTF-8 step the other
                // listeners apply.
                modelDeviceMenu md = new Gson().fromJson(responseBody, modelDeviceMenu.class);
                if(md.isSuccess())
                {
                    // 以目前時間區段產生解密用的金鑰
                    double td = Math.floor(new Date().getTime() / 1000);
                    // The epoch seconds are cut into 100-second buckets and the key is the
                    // previous and next bucket numbers joined; for 1700000050 s, td is 17000000.5,
                    // floor gives 17000000, and the key is "1699999917000001".
                    td = td / 100;
                    BigDecimal dStartValue = new BigDecimal(Math.floor(td) - 1);
                    BigDecimal dEndValue = new BigDecimal(Math.floor(td) + 1);
                    // BigDecimal built from a whole-number double prints without a decimal point,
                    // so each half of the key is plain digits.
                    String key = dStartValue.toString()+dEndValue.toString();

                    CryptoHelper crypto = new CryptoHelper();
                    // The list is decrypted with the key from the response together with the
                    // time-based key.
                    String data = crypto.decrypt(md.getData().getList(), md.getData().getKey(), key);
                    // The decrypted JSON is saved to the config table before any of the checks
                    // below.
                    saveDeviceMenu(data);

                    // 清掉舊的DeviceNO
                    LoginManager.getInstance().defaultDeviceNo = "";

                    // An exact "[]" means no devices: the default device stays "" and the login
                    // finishes directly.
                    if(data.equals("[]"))
                    {
                        // 空白的直接略過
                        runResetSession(MultiLoginActivity.this);
                        return;
                    }

                    setDeviceMap(MultiLoginActivity.this, new HashMap());
                    // json-simple returns null when the text does not parse, which the check below
                    // treats as no devices.
                    JSONArray deviceArray = (JSONArray) JSONValue.parse(data);
                    setDevices(MultiLoginActivity.this, deviceArray);

                    if(getDevices(MultiLoginActivity.this) == null) {

                        runResetSession(MultiLoginActivity.this);
                        return;
                    }
                    if(getDevices(MultiLoginActivity.this).size() > 0) {

                        // Old device rows are cleared so the table holds only this list before the
                        // rows are written.
                        runClearDeviceTable(MultiLoginActivity.this);

                        Gson gson = new Gson();
                        modelDeviceMap[] lst = gson.fromJson(data, modelDeviceMap[].class);
                        String mobile_device = "";
                        String hn_device = "";
                        String tel_device = "";

                        String default_device = "";

                        // Keeps the first mobile, first HN and first fixed-line number;
                        // default_device ends as the last number starting with "HN".
                        for(int i = 0; i < lst.length; i++)
                        {
                            modelDeviceMap dm = lst[i];
                            if(dm.hasDevice())
                            {
                                if(mobile_device.equals("") && dm.isMobile())
                                {
                                    mobile_device = dm.getDeviceNo();
                                }
                                if(hn_device.equals("") && dm.isHN())
                                {
                                    hn_device = dm.getDeviceNo();
                                }
                                if(tel_device.equals("") && dm.isFixed())
                                {
                                    tel_device = dm.getDeviceNo();
                                }
                                if(dm.getDeviceNo().startsWith("HN"))
                                {
                                    default_device = dm.getDeviceNo();
                                }
                                // Only entries that report a device are written to the device
                                // table.
                                runSaveDeviceRecord(MultiLoginActivity.this, dm.getDeviceNo(), dm.getDeviceType(), dm.getAliasOfCustom());
                            }
                        }

                        // 預設的DeviceNO依序取第一個行動、HN、市話號碼
                        LoginManager.getInstance().defaultDeviceNo = mobile_device.equals("") ? (hn_device.equals("") ? tel_device : hn_device) : mobile_device;

                        // An HN-style login id uses the last "HN" number instead, which is "" when
                        // the list has none.
                        if(InputValidator.isHnAccount(getLoginId(MultiLoginActivity.this), true))
                        {
                            LoginManager.getInstance().defaultDeviceNo = default_device;
                        }

                        // 開始檢查使用者輸入的帳號，是不是清單中的號碼
                        boolean isSub = false;
                        // Checks whether the login id itself appears among the listed device
                        // numbers.
                        for(int i = 0; i < lst.length; i++)
                        {
                            modelDeviceMap dm = lst[i];
                            if(dm.hasDevice())
                            {
                                if(getLoginId(MultiLoginActivity.this).equals(dm.getDeviceNo()))
                                {
                                    isSub = true;
                                    break;
                                }
                            }
                        }

                        // A login id that is a device number in the list overrides both choices;
                        // for a list of a mobile A, a fixed line B and HN1, logging in as B makes
                        // B the default instead of A.
                        if(InputValidator.isDeviceNumber(getLoginId(MultiLoginActivity.this), true) && isSub)
                        {
                            LoginManager.getInstance().defaultDeviceNo = getLoginId(MultiLoginActivity.this);
                        }

                        runResetSession(MultiLoginActivity.this);
                    }
                }
                else {
                    // completeLogin already marked the session logged in, so both failure paths
                    // undo that before showing the error.
                    LoginManager.getInstance().setLoggedIn(false);
                    Toasty.warning(MultiLoginActivity.this, md.getMsg(), Toast.LENGTH_LONG).show();
                    dismissProgress();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                getLogTag(MultiLoginActivity.this);
                new StringBuilder().append("DeviceSearch failed: ").append(error.toString());
                LoginManager.getInstance().setLoggedIn(false);
                Toasty.error(MultiLoginActivity.this, "連線錯誤，請稍候再試。", Toast.LENGTH_LONG).show();
                dismissProgress();
            }
        };

        Request request = new StringRequest(Request.Method.POST, URL, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String,String> params = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                // The otpw from the login chain authenticates this call; deviceno is added only
                // when LoginManager says the login was by SMS.
                params.put("otpw",LoginManager.getInstance().otpwToken);

                if(LoginManager.getInstance().smsLogin) {
                    params.put("deviceno", getLoginId(MultiLoginActivity.this));
                }
                return params;
            }

            @Override
            public Map<String,String> getParams()
            {
                return new HashMap<String,String>();
            }
        };

        request.setShouldCache(false);
        Queue.add(request);
    }
    
    /**
     * Stores the decrypted device list JSON in the config table under the key DeviceMenu.
     */
    public void saveDeviceMenu(String json)
    {
        ensureDbHelper();
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ckey", "DeviceMenu");
        values.put("cvalue",json);
        // replace() is SQLite's INSERT OR REPLACE, so a row that conflicts with the new one on a
        // unique key is dropped before the insert.
        sqLiteDatabase.replace("Config", null, values);
        sqLiteDatabase.close();
        closeDbHelper();
    }

    /**
     * Applies the login-button rule: biometric buttons only while biometrics are on and the device
     * credential is not yet confirmed; plain buttons in every other case.
     */
    public void updateBiometricVisibility()
    {
        CardView btngfp_0 = pageViews.get(0).findViewById(R.id.btn_gologin_fp);
        CardView btn_0 = pageViews.get(0).findViewById(R.id.btn_gologin);
        CardView btngfp_1 = pageViews.get(1).findViewById(R.id.btn_gologinsms_fp);
        CardView btn_1 = pageViews.get(1).findViewById(R.id.btn_gologinsms);
        if(biometricEnabled)
        {
            if(LoginManager.getInstance().deviceAuthenticated)
            {
                btngfp_0.setVisibility(View.GONE);
                btn_0.setVisibility(View.VISIBLE);
                btngfp_1.setVisibility(View.GONE);
                btn_1.setVisibility(View.VISIBLE);
            }
            else
            {
                btngfp_0.setVisibility(View.VISIBLE);
                btn_0.setVisibility(View.GONE);
                btngfp_1.setVisibility(View.VISIBLE);
                btn_1.setVisibility(View.GONE);
            }
        }
        else
        {
            btngfp_0.setVisibility(View.GONE);
            btn_0.setVisibility(View.VISIBLE);
            btngfp_1.setVisibility(View.GONE);
            btn_1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the default device number in the config table under DefaultDeviceNO; "config" and
     * "Config" name the same table because SQLite table names are case-insensitive.
     */
    public final void saveDefaultDevice(String defaultDevice)
    {
        ensureDbHelper();
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ckey", "DefaultDeviceNO");
        values.put("cvalue", defaultDevice);
        sqLiteDatabase.replace("config", null, values);
        sqLiteDatabase.close();
        closeDbHelper();
    }

    /**
     * Removes every account of this app's type; with saveToRemove each removal's callback saves
     * the new account, and with no accounts present it saves right away. Exceptions are ignored.
     */
    public final void removeAccounts(boolean saveToRemove)
    {
        try {
            AccountManager mgr = AccountManager.get(this);
            Account[] accounts = mgr.getAccountsByType("com.galvonex.custservice.auth");
            if (accounts.length > 0) {
                for (int i = 0; i < accounts.length; i++) {
                    Account act = accounts[i];
                    if (saveToRemove) {
                        // Each removed account triggers its own callback, so with several accounts
                        // saveAccount runs once per removal.
                        mgr.removeAccount(act, removeCallback, null);
                    } else {
                        mgr.removeAccount(act, null, null);
                    }
                }
            } else {
                if (saveToRemove) {
                    saveAccount();
                }
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Asks the server whether this device's profile is registered and, if the reply's message is
     * "未註冊" (not registered), registers it with registerProfile.
     */
    private void fetchProfileStatus()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String URL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this) + "Profile/ProfileStatus";

        Response.Listener<String> listener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String responseBody)
            {
                try {

                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch (Exception ex) {

                }

                Gson gson = new Gson();
                modelBasic md = gson.fromJson(responseBody, modelBasic.class);
                // Only a successful reply with exactly that message starts registration; any other
                // reply or an error does nothing further.
                if (md.isSuccess() && md.getMsg().equals("未註冊"))
                {
                    runRegisterProfile(MultiLoginActivity.this);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                getLogTag(MultiLoginActivity.this);
                error.toString();
            }
        };

        Request request = new StringRequest(Request.Method.GET, URL, listener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String,String> params = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                params.put("identifier", LoginManager.getInstance().deviceId);
                params.put("deviceno", LoginManager.getInstance().defaultDeviceNo);
                params.put("otpw", LoginManager.getInstance().otpwToken);
                // The push id goes in the headers, so LoginManager.regId must be set before this
                // runs.
                params.put("pushId", LoginManager.getInstance().regId);

                return params;
            }
        };

        request.setShouldCache(false);
        Queue.add(request);
    }

    /**
     * Posts the device id and push token to the notification server.
     */
    private void registerNotification()
    {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        // qaMode in utilitys chooses between the production and test notification server
        // resources.
        String URL = (!utilitys.getInstance().qaMode ? getResources().getString(R.string.NotifyServer) : getResources().getString(R.string.NotifyTestServer)) + "service/server/notification/registration";

        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            protected void handleResponse(String responseBody)
            {
                try {

                    if(!responseBody.isEmpty()) {
                        responseBody = new String(responseBody.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch (Exception ex) {

                }

                Gson gson = new Gson();
                modelBasic md = gson.fromJson(responseBody,modelBasic.class);
            }

            @Override
            public void onResponse(String s)
            {
                handleResponse(s);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                getLogTag(MultiLoginActivity.this);
                error.toString();
            }
        };

        Request request = new StringRequest(Request.Method.POST,URL,responseListener,errorListener)
        {
            @Override
            public Map<String, String> getParams()
            {
                Map<String ,String> params = new HashMap<String ,String>();
                // Both values come from LoginManager, so the device id is the ANDROID_ID
                // completeLogin stored and the token is regId.
                params.put("device",LoginManager.getInstance().deviceId);
                params.put("token",LoginManager.getInstance().regId);
                return params;
            }
        };

        request.setShouldCache(false);
        Queue.add(request);
    }


    @Override
    public void onStart() {
        super.onStart();
        // A finishing activity skips setup.
        if(isFinishing())
        {
            return;
        }
        // onStart also runs on every return to the foreground; the flag keeps this setup to the
        // first time.
        if(!initialized)
        {
            initialized = true;

            // Order matters: keyguardManager is read by initListeners, and initPager must fill
            // pageViews and viewPager before restoreCurrentPage, setHintTexts and initListeners
            // use them.
            keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            initTabListeners();
            initPager();
            restoreCurrentPage();
            setHintTexts();
            initListeners();

            // Without a network the no-internet screen opens, but setup continues so the form is
            // ready when the user returns.
            if(!utilitys.getInstance().isNetworkAvailable(this)) {
                Intent it = new Intent(this,NOInternetActivity.class);
                startActivity(it);
            }

            utilitys.getInstance();
            // A rooted device gets a warning toast only; login stays available.
            if(utilitys.isDeviceRooted())
            {
                Toast.makeText(this,"提醒您：您的裝置曾被解鎖(root)，將有安全性的風險。",Toast.LENGTH_LONG).show();
            }

            if(!layoutInitialized) {
                // Text views under the root layout are resized once per instance.
                LinearLayout layout = findViewById(R.id.layout_multilogin);
                utilitys.getInstance().resizeTextViews(layout);
                layoutInitialized = true;
            }

            // restoreCurrentPage has already requested a tip, and this call replaces the stored
            // bubble with a new one.
            showBiometricTip(0);

            // 0.將上次登入的帳號回填
            String lastID = LoginManager.getInstance().getLastLoginId(this);
            // The last login id is restored from LoginManager: the raw field gets it as is and the
            // visible field a masked copy.
            EditText edtxtID_mask = (EditText) pageViews.get(0).findViewById(R.id.edtxt_code);
            EditText edtxtID = (EditText) pageViews.get(0).findViewById(R.id.edtxt_code_0);

            edtxtID.setText(lastID);
            edtxtID_mask.setText(utilitys.getInstance().maskIdNumber(lastID));
            // The visible-password variation keeps the masked id readable while stopping most
            // keyboards from offering suggestions.
            edtxtID_mask.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            // On focus the visible field shows the raw id for editing; on losing focus its text is
            // copied into the raw field and replaced by the masked form, so the raw field always
            // holds what the user typed.
            edtxtID_mask.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus)
                    {
                        edtxtID_mask.setText(edtxtID.getText().toString());
                    }
                    else
                    {
                        edtxtID.setText(edtxtID_mask.getText().toString());

                        String mask_id = utilitys.getInstance().maskIdNumber(edtxtID_mask.getText().toString());
                        edtxtID_mask.setText(mask_id);
                    }
                }
            });
        }
    }

    /**
     * After a member login, fetches the member's VIP level and logs the successful-login analytics
     * event with the user id and that level.
     */
    public void fetchVipLevel(String user_id) {
        RequestQueue Queue = utilitys.getInstance().getRequestQueue(this);
        String Url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, this)+"chtmember/CHTVIP_Indivisual";
        Response.Listener<String> listner = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    if(!response.isEmpty()) {
                        response = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                    }

                } catch (Exception ex) {

                }

                Gson gson = new Gson();
                modelCHTVIPIndivisual md = gson.fromJson(response, modelCHTVIPIndivisual.class);
                // Only result 1 logs the event; any other result or a network error logs nothing.
                if (md.getResult() == 1)
                {
                    // Unlike the failure events, this payload carries the user id passed in and
                    // the VIP level from the reply.
                    String user_dimension = "{\"event\":\"login\",\"parameters\":{\"method\":\"會員帳號_APP\",\"userid\":\"" + user_id + "\",\"level\":\"" +md.getData().getVipLevel()+ "\",\"login_status\":\"True\"}}";
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                }
            }
        };

        Response.ErrorListener errListner = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getLogTag(MultiLoginActivity.this);
                error.toString();
            }
        };

        Request frompostmemreq = new StringRequest(Request.Method.GET, Url, listner, errListner) {
            @Override
            public Map<String,String> getHeaders() {
                Map<String,String> request_auth = utilitys.getInstance().getBaseHeaders(MultiLoginActivity.this);
                request_auth.put("otpw", getOtpwToken(MultiLoginActivity.this));

                return request_auth;
            }
        };

        frompostmemreq.setShouldCache(false);
        Queue.add(frompostmemreq);
    }


    /**
     * Handles the device-credential screen started by authenticateDevice: success marks the device
     * confirmed, and anything else clears the flag and offers the biometric tips dialog, after
     * which the login buttons are updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 is the one authenticateDevice uses; 102 is handled the same way.
        if(requestCode == 101)
        {
            if (resultCode == RESULT_OK)
            {
                // 用戶已經進行設備認證
                LoginManager.getInstance().deviceAuthenticated = true;
            } else
            {
                LoginManager.getInstance().deviceAuthenticated = false;
                // A cancelled or failed check opens the tips dialog, whose button calls
                // authenticateDevice again.
                showBiometricDialog();
            }
            // The buttons are refreshed in both cases, so a confirmed device swaps the biometric
            // buttons for the plain login buttons.
            updateBiometricVisibility();
        }
        else if(requestCode == 102)
        {
            if (resultCode == RESULT_OK)
            {
                // 用戶已經進行設備認證
                LoginManager.getInstance().deviceAuthenticated = true;
            } else {
                // 用戶取消了認證或認證失敗
                LoginManager.getInstance().deviceAuthenticated = false;
                showBiometricDialog();
            }
            updateBiometricVisibility();
        }
    }

    /**
     * Shows the security notice layout in a dialog; its close button dismisses it and the
     * reference is kept in alertDialog for onDestroy.
     */
    public final void showSecurityNotice()
    {
        LayoutInflater factory = LayoutInflater.from(MultiLoginActivity.this);
        final View securityNotice_view = factory.inflate(R.layout.dialog_security_notice,null);

        alertDialog = new AlertDialog.Builder(MultiLoginActivity.this).create();

        CardView btn_close = securityNotice_view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(alertDialog != null && alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.setView(securityNotice_view);
        alertDialog.show();
    }

    /**
     * Shows the biometric tips dialog; its first button restarts the device-credential check and
     * the second only closes the dialog.
     */
    public final void showBiometricDialog()
    {
        LayoutInflater factory = LayoutInflater.from(MultiLoginActivity.this);
        final View bioDialog_view = factory.inflate(R.layout.dialog_biometric_tips,null);

        alertDialog = new AlertDialog.Builder(MultiLoginActivity.this).create();

        CardView btn_edit = bioDialog_view.findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is started before the dialog is dismissed; the result returns through
                // onActivityResult.
                authenticateDevice();
                if(alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
            }
        });

        CardView btn_cancel = bioDialog_view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
            }
        });

        alertDialog.setView(bioDialog_view);
        alertDialog.setCancelable(true);
        if(alertDialog != null)
            alertDialog.show();
    }

    /**
     * Starts the system confirm-credential screen with request code 101; without a secure lock
     * screen it tells the user and opens the security settings, at most once per activity
     * instance.
     */
    public void authenticateDevice() {
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardSecure()) {
            // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set,
            // so the same fallback as the outer else runs.
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("示範通訊APP行動裝置驗證", "請以生物辨識或輸入手機PIN碼來驗證您的存取權");
            if (intent != null) {
                startActivityForResult(intent, 101);
            } else {
                Toast.makeText(this, "未設定手機驗證方式，請進行設定，或不使用手機驗證繼續登入使用。",
                        Toast.LENGTH_LONG).show();
                if (!securitySettingsOpened) {
                    Intent securityIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    startActivity(securityIntent);
                    securitySettingsOpened = true;
                }
            }
        } else {
            Toast.makeText(this, "未設定手機驗證方式，請進行設定，或不使用手機驗證繼續登入使用。",
                    Toast.LENGTH_LONG).show();
            if (!securitySettingsOpened) {
                Intent securityIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivity(securityIntent);
                securitySettingsOpened = true;
            }
        }
    }

    /**
     * Calls removeAccounts(true), so the new account is saved once the old ones are removed.
     */
    public final void removeAllAccounts()
    {
        removeAccounts(true);
    }

    /**
     * Writes one device row (number, type, nickname) with INSERT OR REPLACE, so a row that
     * conflicts on a unique key is replaced.
     */
    public final void saveDeviceRecord(String deviceNo, String deviceType, String nickname)
    {
        ensureDbHelper();
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("devicenumber", deviceNo);
        values.put("devicetype", deviceType);
        values.put("nickname", nickname);
        sqLiteDatabase.replace("device", null, values);
        sqLiteDatabase.close();
        closeDbHelper();
    }

    /**
     * Handles every click attached through this listener, telling views apart by id; the switches
     * and login buttons are looked up on each click because several cases need them.
     */
    @Override
    public void onClick(View v)
    {
        CHTSwitch sw_device_single = (CHTSwitch) getPages(MultiLoginActivity.this).get(0).findViewById(R.id.chtswitch_single);
        CHTSwitch sw_device_multi = (CHTSwitch) getPages(MultiLoginActivity.this).get(1).findViewById(R.id.chtswitch_multi);
        CardView btngfp_0 = pageViews.get(0).findViewById(R.id.btn_gologin_fp);
        CardView btn_0 = pageViews.get(0).findViewById(R.id.btn_gologin);
        CardView btngfp_1 = pageViews.get(1).findViewById(R.id.btn_gologinsms_fp);
        CardView btn_1 = pageViews.get(1).findViewById(R.id.btn_gologinsms);

        switch (v.getId()) {
            // A tab tap logs an analytics event, then moves the pager and restyles the tabs the
            // same way a swipe does.
            case R.id.layout_tab_0:
            {
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"會員登入_APP\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);

                viewPager.setCurrentItem(0);
                selectTab(0);
            }
            break;
            case R.id.layout_tab_1:
            {
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"簡訊登入_APP\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);

                viewPager.setCurrentItem(1);
                selectTab(1);
            }
            break;
            // The account page's biometric switch: it logs an event only when switched on, copies
            // its state to the phone page's switch, and turns both off with a toast when there is
            // no secure lock screen.
            case R.id.chtswitch_single:
            {
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"會員登入_APP_啟用臉部/指紋辨識登入\"}}";
                if(sw_device_single.isChecked()) {
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                }

                // The two switches are kept in step, so biometricEnabled always reflects both
                // pages.
                if(sw_device_single.isChecked() != sw_device_multi.isChecked()) {
                    sw_device_multi.setChecked(sw_device_single.isChecked());
                }

                biometricEnabled = sw_device_single.isChecked();

                if(biometricEnabled) {
                    if (!keyguardManager.isKeyguardSecure()) {
                        Toast.makeText(this,
                                "未設定手機驗證方式，請進行設定，或不使用手機驗證繼續登入使用",
                                Toast.LENGTH_SHORT).show();
                        sw_device_single.setChecked(false);
                        sw_device_multi.setChecked(false);
                        biometricEnabled = false;
                    }
                }

                // Changing the switch shows the biometric buttons when on and the plain buttons
                // when off.
                btngfp_0.setVisibility(biometricEnabled ? View.VISIBLE : View.GONE);
                btn_0.setVisibility(biometricEnabled ? View.GONE : View.VISIBLE);
                btngfp_1.setVisibility(biometricEnabled ? View.VISIBLE : View.GONE);
                btn_1.setVisibility(biometricEnabled ? View.GONE : View.VISIBLE);
            }
            break;
            // Mirror of the case above for the phone page's switch, copying its state to the
            // account page's switch.
            case R.id.chtswitch_multi:
            {
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"簡訊登入_APP_啟用臉部/指紋辨識登入\"}}";
                if(sw_device_multi.isChecked()) {
                    utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);
                }

                if(sw_device_single.isChecked() != sw_device_multi.isChecked()) {
                    sw_device_single.setChecked(sw_device_multi.isChecked());
                }

                biometricEnabled = sw_device_multi.isChecked();

                if(biometricEnabled) {
                    if (!keyguardManager.isKeyguardSecure()) {
                        Toast.makeText(this,
                                "未設定手機驗證方式，請進行設定，或不使用手機驗證繼續登入使用",
                                Toast.LENGTH_SHORT).show();
                        sw_device_single.setChecked(false);
                        sw_device_multi.setChecked(false);
                        biometricEnabled = false;
                    }
                }

                btngfp_0.setVisibility(biometricEnabled ? View.VISIBLE : View.GONE);
                btn_0.setVisibility(biometricEnabled ? View.GONE : View.VISIBLE);
                btngfp_1.setVisibility(biometricEnabled ? View.VISIBLE : View.GONE);
                btn_1.setVisibility(biometricEnabled ? View.GONE : View.VISIBLE);
            }
            break;
            // A biometric button starts the credential check while the device is unconfirmed; once
            // confirmed it only refreshes the buttons so the plain login button appears.
            case R.id.btn_gologinsms_fp:
            case R.id.btn_gologin_fp:
            {
                if(biometricEnabled)
                {
                    if(!LoginManager.getInstance().deviceAuthenticated)
                    {
                        authenticateDevice();
                    }
                    else
                    {
                        updateBiometricVisibility();
                    }
                }
            }
            break;
            // Member login button: it validates the input, then starts the chain with
            // requestAuthToken.
            case R.id.btn_gologin:
            {
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"會員登入_APP_登入\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);

                EditText editText = getPages(MultiLoginActivity.this).get(0).findViewById(R.id.edtxt_code);
                // Clearing focus fires the masked field's focus handler, which copies the typed id
                // into the raw field before it is read below.
                editText.clearFocus();

                // Without a network nothing is sent and the user is asked to connect.
                if(!utilitys.getInstance().isNetworkAvailable(this)) {
                    Toast.makeText(this,"請先連接網路或確認網路狀態",Toast.LENGTH_LONG).show();
                    return;
                }

                EditText edtxtID = getPages(MultiLoginActivity.this).get(0).findViewById(R.id.edtxt_code_0);
                EditText edtxtPW = getPages(MultiLoginActivity.this).get(0).findViewById(R.id.edtxt_pw);
                // Id and password must both be non-empty.
                if(edtxtID.getText().toString().equals("") ||
                        edtxtPW.getText().toString().equals(""))
                {
                    Toast.makeText(this,"帳號或密碼不得空白",Toast.LENGTH_LONG).show();
                    return;
                }

                // The id must pass the member-account check and be at most 254 characters;
                // setError(null) clears any field error so only the toast reports the problem.
                if(!InputValidator.isMemberAccount(edtxtID,true) || edtxtID.length() > 254) {
                    edtxtID.setError(null);
                    Toast.makeText(this,"會員帳號格式錯誤",Toast.LENGTH_LONG).show();
                    return;
                }
                // Passwords longer than 50 characters are rejected.
                if(edtxtPW.length() > 50) {
                    edtxtPW.setError(null);
                    Toast.makeText(this,"會員密碼格式錯誤",Toast.LENGTH_LONG).show();
                    return;
                }

                // The fields are read into loginId and password, which the request getters use
                // when Volley builds the requests.
                loginId = edtxtID.getText().toString();
                password = edtxtPW.getText().toString();

                // 如果是身分證，轉為大寫
                if(InputValidator.isIdFormat(loginId,true))
                {
                    // An id in national-ID form is upper-cased before sending.
                    loginId = loginId.toUpperCase();
                }

                requestAuthToken();

                // 收鍵盤
                final InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden after the request is queued.
                mgr.hideSoftInputFromWindow(v.getWindowToken(),0);
            }
            break;
            // The code verify button: any code of 4 or more characters is accepted, so "123" is
            // rejected and "1234" goes to verifyOtp.
            case R.id.btn_reg:
            {
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"簡訊登入_APP_登入\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);

                EditText editText = (EditText) findViewById(R.id.edtxt_code_rf);

                if(!editText.getText().toString().equals("") && editText.length() >= 4)
                {
                    smsOtp = editText.getText().toString();
                    verifyOtp();
                }
                else
                {
                    Toast.makeText(this, "登入碼格式錯誤", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            break;
            // The SMS send button checks the phone number, then requires a valid ID number or tax
            // id before requesting a code.
            case R.id.btn_gologinsms:
            {
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"簡訊登入_APP_傳送簡訊\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);

                EditText edtxtPhone = getPages(MultiLoginActivity.this).get(1).findViewById(R.id.edtxt_phone);
                EditText edtxtID = getPages(MultiLoginActivity.this).get(1).findViewById(R.id.edtxt_pathcode);
                if(!InputValidator.isPhoneNumber(edtxtPhone,true)) {
                    edtxtPhone.setError(null);
                    Toast.makeText(this, "電話號碼格式錯誤", Toast.LENGTH_LONG).show();
                    return;
                }

                if(!InputValidator.isIdNumber(edtxtID, true) && !InputValidator.isTaxId(edtxtID, true))
                {
                    edtxtID.setError(null);
                    Toast.makeText(this, "身分證號/統編格式錯誤", Toast.LENGTH_LONG).show();
                    return;
                }

                // The ID is upper-cased into both idNumber and pid; pid is sent with the code
                // request and idNumber later goes to LoginManager.pid.
                mobileNo = edtxtPhone.getText().toString();
                idNumber = edtxtID.getText().toString().toUpperCase();
                pid = edtxtID.getText().toString().toUpperCase();
                requestOtp();
            }
            break;
            // The register button logs an event and opens the member registration page in the
            // browser as a new task.
            case R.id.btn_gologinR:
            {
                String user_dimension = "{\"event\":\"服務中心APP登入\",\"parameters\":{\"button_label\":\"服務中心APP登入\",\"buttonname_action\":\"會員登入_APP_加入會員\"}}";
                utilitys.getInstance().logEvent(MultiLoginActivity.this, user_dimension);

                // 註冊
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String site_url = "https://member.example/MBRUpgrade/mobile/mobile_reg.jsp?siteid=153";
                it.setData(Uri.parse(site_url));
                startActivity(it);
            }
            break;
            default:
                break;
        }
    }


}
