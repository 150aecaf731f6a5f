/*
 * Home-screen widget provider that shows a phone number's data quota as a text summary and an
 * animated circular percentage. onReceive records the broadcast's context and action, checks
 * network and login, then routes either to onUpdate or straight to updateWidgetData.
 * updateWidgetData either replays a JSON reply cached in the local SQLite deviceinfo table or
 * fetches one with Volley, and both paths end in handleBillResponse. That method saves fresh
 * replies, works out the quota text, colour and percentage, and hands them to showBillWidget or
 * showErrorState, which push RemoteViews and start animateProgress. The fields context, action,
 * useCache, isRefreshing and updateTime are shared state set by onReceive or queryCachedBill and
 * read by the later steps, so onReceive has to run first.
 */
package com.galvonex.custservice.widget;

import app.storage.ServiceDbHelper;
import app.storage.UsageInfo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvonex.custservice.BuildConfig;
import com.galvonex.custservice.R;
import com.galvonex.custservice.chtui.CirclePercentView;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.StringRequest;

public class Widget_MobileDT extends AppWidgetProvider {
    /**
     * Hours a cached reply stays usable when the refresh comes from a connectivity change,
     * screen-on, rebind or UI-mode broadcast; other refresh paths use a zero-hour limit or skip
     * the cache.
     */
    public static int maxCacheHours = 5;
    public String tag = "WIDGET-" + this.getClass().getSimpleName();
    /**
     * Set at the start of each onReceive and used by the database, network and view helpers; it
     * stays null until onReceive runs.
     */
    public Context context;
    /**
     * Replaced with a new helper by openDbHelper; queryCustNo, queryNickname and
     * insertDeviceRecord use it without opening it themselves.
     */
    public ServiceDbHelper dbHelper = null;
    /**
     * Copied from LoginManager in onReceive and onUpdate and sent as the otpw request header.
     */
    public String otpwToken = "";
    public boolean loggedIn = false;
    /**
     * When true, updateWidgetData first shows the progress-bar loading layout; onReceive sets it
     * per action.
     */
    public boolean useCache = true;
    /**
     * Timestamp shown on the widget, in the form yyyy/MM/dd HH:mm: written by queryCachedBill from
     * the cached row's latesttime and by a successful network reply as the current time.
     */
    public String updateTime = "";
    /**
     * Broadcast action of the current onReceive call; onUpdate passes it on so updateWidgetData
     * can pick the cache policy.
     */
    public String action = "";
    /**
     * When true, showErrorState writes its message to the text views only for the no-usage-data
     * case; other error messages are then not written.
     */
    public boolean isRefreshing = false;

    public Widget_MobileDT() {
        context = null;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Writes null to the per-widget customer number stored under the key CustNO plus the
        // widget ID.
        for (int id: appWidgetIds) {
            utilitys.getInstance().setPreference(context, "CustNO" + id, null);
        }
    }

    /**
     * Entry point for every broadcast. It stores the context and action, starts the robots.txt
     * reachability probe, resolves the widget ID and customer number, and refreshes only when the
     * network is available and the saved login is valid. For standard widget broadcasts, the
     * base-class call at the end then dispatches to callbacks such as onUpdate; the early returns
     * skip that call. Any exception is logged with the file and line of its first stack frame.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            this.context = context;

            useCache = true;
            checkRobotsTxt();

            action = intent.getAction();
            // The sync-button intent from bindWidgetButtons carries "ID" and "CustNO"; without the
            // extra the ID is 0, which the update case treats as refresh every widget.
            int appWidgetId = intent.getIntExtra("ID", 0);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            String custNO = intent.getStringExtra("CustNO");

            // A missing customer number is taken from the per-widget preference; updateWidgetData
            // falls back further to the WidgetInfo table.
            if (appWidgetId != 0 && TextUtils.isEmpty(custNO)) {
                custNO = utilitys.getInstance().getPreference(context, "CustNO" + appWidgetId);
            }

            //檢查登入狀況
            LoginManager loginMgr = LoginManager.getInstance();
            loginMgr.loadAccount(this.context);
            otpwToken = loginMgr.otpwToken;
            loggedIn = loginMgr.isLoggedIn();

            // Without a network nothing is redrawn, and the base-class dispatch is skipped as
            // well.
            if (!utilitys.getInstance().isNetworkAvailable(this.context)) return;

            // A saved login ID with an expired session triggers renewSession and ends this
            // broadcast without updating; an empty login ID continues, so updateWidgetData can
            // show the not-logged-in message.
            if (!LoginManager.getInstance().loginId.equals("") && !loggedIn) {
                LoginManager.getInstance().renewSession();
                return;
            }

            // IDs of every placed instance of this provider, used by the all-widgets branches
            // below.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context.getPackageName(), Widget_MobileDT.class.getName()));

            switch (action) {
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                    // Between 00:00 and 05:59, periodic updates are skipped entirely.
                    if (isEarlyMorning()) return;
                    // Periodic updates skip the loading layout; the cache can still be used, but
                    // only under the zero-hour rule in updateWidgetData.
                    useCache = false;
                    isRefreshing = true;
                    if (appWidgetId == 0) {
                        onUpdate(context, appWidgetManager, appWidgetIds);
                    } else {
                        updateWidgetData(custNO, appWidgetId, action);
                    }
                    break;
                // Sync tap: buttons are re-bound on all widgets, then only the tapped widget is
                // refreshed. updateWidgetData ignores the cache for this action, and useCache true
                // makes it show the loading layout first.
                case "WidgetSyncButtonClick":
                    isRefreshing = false;
                    useCache = true;
                    for (int i = 0; i < appWidgetIds.length; i++) {
                        int widgetId = appWidgetIds[i];
                        bindWidgetButtons(context, appWidgetManager, widgetId);
                    }
                    updateWidgetData(custNO, appWidgetId, action);
                    break;
                case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED:
                    isRefreshing = true;
                    useCache = false;
                    onUpdate(context, appWidgetManager, appWidgetIds);
                    break;
                case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                    Bundle extras = intent.getExtras();
                    final int DEF_VALUE = 0;
                    // Only a single ID under EXTRA_APPWIDGET_ID is handled here; 0 means none was
                    // supplied.
                    int delAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, DEF_VALUE);
                    if (delAppWidgetId != DEF_VALUE) {
                        int[] delWidgetIds = new int[]{delAppWidgetId};
                        onDeleted(context, delWidgetIds);
                    }
                    break;
                // These actions refresh every widget and let updateWidgetData reuse a reply up to
                // maxCacheHours old.
                case ConnectivityManager.CONNECTIVITY_ACTION:
                case "com.galvonex.custservice.widget.REBIND":
                case "com.galvonex.custservice.widget.WidgetuiModeChanged":
                case Intent.ACTION_SCREEN_ON:
                    isRefreshing = true;
                    useCache = false;
                    onUpdate(context, appWidgetManager, appWidgetIds);
                    break;
                // Any other action refreshes every widget under the zero-hour cache rule.
                default:
                    isRefreshing = true;
                    useCache = false;
                    onUpdate(context, appWidgetManager, appWidgetIds);
            }
            //最後再呼叫超類別的 onReceive()
            super.onReceive(context, intent);
        } catch (Exception ex) {
            println("onReceive error=" + ex.toString() + ", "
                    + ex.getStackTrace()[0].getFileName() + ":"
                    + ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Reloads the login state, then for each widget ID re-binds its buttons and refreshes its
     * data, using the customer number stored in preferences and the action saved by onReceive.
     * loadAccount reads this.context, so onReceive must have set it. An exception stops the loop
     * for the remaining widgets and is only logged.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try {
            //檢查登入狀況
            LoginManager loginMgr = LoginManager.getInstance();
            loginMgr.loadAccount(this.context);
            otpwToken = loginMgr.otpwToken;
            loggedIn = loginMgr.isLoggedIn();
            isRefreshing = true;
            //---迴圈更新各Widget---
            for (int widgetId: appWidgetIds) {
                bindWidgetButtons(context, appWidgetManager, widgetId);
                String custNO = utilitys.getInstance().getPreference(context, "CustNO" + widgetId);
                updateWidgetData(custNO, widgetId, action);
            }
        } catch (Exception ex) {
            println("onUpdate error:" + ex.toString());
        }
    }

    /**
     * Chooses between a cached reply and a network request for one widget and hands the JSON text
     * to handleBillResponse. The customer number doubles as the device number for the cache
     * lookup, the request header and the database record. With no login ID or no customer number,
     * an error layout is shown and nothing is fetched.
     */
    public final void updateWidgetData(String custNo, int appWidgetId, String action) {
        if (custNo == null || custNo.equals("")) {
            // Fallback lookup in the WidgetInfo table; queryCustNo needs the helper opened around
            // it.
            openDbHelper();
            custNo = queryCustNo(appWidgetId);
            closeDbHelper();
        }

        // Effectively final copy, so the Volley callbacks and the header override can capture it.
        String deviceno = custNo;
        if (useCache) {
            showLoadingState(appWidgetId, custNo);
        }

        if (TextUtils.isEmpty(LoginManager.getInstance().loginId)) {
            showErrorState(appWidgetId, custNo, "未登入", "");
            return;
        } else if (TextUtils.isEmpty(custNo)) {
            showErrorState(appWidgetId, custNo,
                    "<small>登入帳號已異動，<br/>請重新登入<br/>或另行設定</small>",
                    "");
            return;
        }

        String respString = "";
        // Cached text is marked local, so handleBillResponse neither saves it again nor re-decodes
        // its charset.
        boolean isLocaData = true;
        // Zero-hour limit: a cached reply is reused only when getTimeDiff reports an age of 0
        // hours or less.
        int intv1 = 0;

        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
            case Intent.ACTION_SCREEN_ON:
            case "com.galvonex.custservice.widget.REBIND":
            case "com.galvonex.custservice.widget.WidgetuiModeChanged":
                //網路狀態改變、開啟螢幕時更新
                respString = queryCachedBill(custNo, maxCacheHours);
                if (respString.equals("")) {
                    respString = "";
                }
                break;
            case "WidgetSyncButtonClick":
                //重抓
                respString = "";
                break;
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
            default:
                respString = queryCachedBill(custNo, intv1);
                if (respString.equals("")) {
                    respString = "";
                }
                break;
        }


        // Non-empty text came from the cache; otherwise a fresh GET goes to the server's
        // Bill/BillQuotaForWidget endpoint.
        if (!respString.equals("")) {
            handleBillResponse(deviceno, appWidgetId, respString, isLocaData);
        } else {
            final Context context = this.context;
            final RequestQueue queue = utilitys.getInstance().getRequestQueue(context);

            String strURL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context) + "Bill/BillQuotaForWidget";

            Request<String> request = new StringRequest(Request.Method.GET, strURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The display time becomes the moment the reply arrived, before the reply is
                    // parsed.
                    updateTime = utilitys.getInstance().getCurrentTime("yyyy/MM/dd HH:mm");
                    String respString = response;
                    // fromLocal is false, so a valid reply is saved to the cache and re-decoded
                    // from ISO-8859-1 to UTF-8.
                    handleBillResponse(deviceno, appWidgetId, respString, false);
                }
            }, new Response.ErrorListener() {
                    @Override
                public void onErrorResponse (VolleyError error){
                        // On failure the server is marked unreachable and the widget shows the
                        // network error message.
                        println(error.toString());
                        utilitys.getInstance().serverReachable = false;
                        showErrorState(appWidgetId, deviceno, "網路連線錯誤", updateTime);
                    }
                }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> mapParams = new HashMap<>();
                    // Sends the login OTP token from LoginManager as otpw and the device number as
                    // deviceno.
                    mapParams.put("otpw", Widget_MobileDT.this.otpwToken);
                    mapParams.put("deviceno", deviceno);
                    // The device identifier from LoginManager is sent as the third header.
                    mapParams.put("identifier", LoginManager.getInstance().deviceId);
                    return mapParams;
                }

            };
            //----------------------------------
            request.setShouldCache(false);
            // Volley's HTTP cache is turned off just above, so freshness depends only on the
            // deviceinfo table; the request runs asynchronously and this method returns at once.
            queue.add(request);
        }
    }

    /**
     * Writes one reply to the deviceinfo table under the upper-cased device number and service
     * type DataTrafficUnBill, stamped with the current minute. SQLite replace deletes any row that
     * conflicts on the table's unique constraints before inserting. dbHelper must already be open;
     * saveDeviceRecord wraps this call.
     */
    public final void insertDeviceRecord(String deviceno, String type, JSONObject ret){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        deviceno = deviceno.toUpperCase();
        ContentValues values = new ContentValues();
        values.put("devicenumber", deviceno);
        values.put("servicetype", "DataTrafficUnBill");
        values.put("devicetype", type);
        values.put("returnvalue", ret.toString());
        values.put("latesttime", utilitys.getInstance().getCurrentTime("yyyy/MM/dd HH:mm"));
        //---insert/update a row---
        db.replace("deviceinfo", null, values);
        db.close();
    }

    /**
     * Closes the helper but keeps the reference; the next openDbHelper replaces it.
     */
    public final void closeDbHelper() {
        if (dbHelper != null){
            dbHelper.close();
        }
    }
    //----------------------------------------------------------------------------------------------
    public final String queryCustNo(int appWidgetId) {
        String custNo = "";
        try {
            String[] widgetInfo = new String[]{"widgetID", "custNO"};
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query("WidgetInfo", widgetInfo, "widgetID=?",
                    new String[]{String.valueOf(appWidgetId)}, null, null,
                    "widgetID");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                custNo = c.getString(1);
                c.moveToNext();
            }
            c.close();
            db.close();
        } catch (Exception exx) {
        }
        return custNo;
    }
    //----------------------------------------------------------------------------------------------
    public final String queryCachedBill(String deviceno, int intMaxHours){
        openDbHelper();
        String result = "";
        String returnValue="";
        try {
            String[] devicInfo = new String[]{"returnvalue", "latesttime"};
            String selection = "devicenumber=? and servicetype=?";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query("deviceinfo", devicInfo, selection,
                    new String[]{deviceno, "DataTrafficUnBill"}, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                try {
                    returnValue = c.getString(0);
                    updateTime = c.getString(1);
                    // A 19-character timestamp, which carries seconds, is cut to its first 16
                    // characters to match the yyyy/MM/dd HH:mm pattern used for the age check.
                    if (updateTime.length() == 19){
                        updateTime = updateTime.substring(0, 16);
                    }
                } catch (Exception exx) {
                }
                c.moveToNext();
            }
            c.close();
            db.close();
        } catch (Exception exx) {
        }
        closeDbHelper();

        // With no row, updateTime keeps its earlier value, but returnValue is then empty, so the
        // result stays empty either way.
        if (!updateTime.equals("")) {
            int ageHours = utilitys.getInstance().getTimeDiff(updateTime, "yyyy/MM/dd HH:mm", utilitys.DateTimeType.DT_HOUR);
            if (ageHours <= intMaxHours){
                result = returnValue;
            }
        }
        return result;
    }
    //----------------------------------------------------------------------------------------------
    public final String queryNickname(String deviceno){
        String result="";

        try {
            String[] deviceInfo = new String[]{"devicenumber", "nickname"};
            String selection = "devicenumber=?";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query("device", deviceInfo, selection,
                    new String[]{deviceno}, null, null, "devicenumber");
            result = utilitys.getInstance().formatDeviceNo(deviceno);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (c.getString(1).equals(c.getString(0))) {
                    result = utilitys.getInstance().formatDeviceNo(deviceno);
                } else if (!c.getString(1).equals("")) {
                    result = c.getString(1);
                }
                c.moveToNext();
            }
            c.close();
            db.close();
        } catch (Exception exx) {
        }
        return result;
    }

    /**
     * Fires an asynchronous GET for robots.txt on the SERVER_URL_MY host and sets the shared
     * serverReachable flag. The flag is true only when the body contains User-agent, and false for
     * any other body or on error. The result is not awaited, so the refresh started in the same
     * onReceive runs without it.
     */
    public final void checkRobotsTxt(){
        final RequestQueue queue = utilitys.getInstance().getRequestQueue(context);
        String strURL = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL_MY, context) + "robots.txt";
        Request<String> request = new StringRequest(Request.Method.GET, strURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.contains("User-agent")){
                    utilitys.getInstance().serverReachable = true;
                } else {
                    utilitys.getInstance().serverReachable = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error){
                println(error.toString());
                utilitys.getInstance().serverReachable = false;
            }
        });
        request.setShouldCache(false);
        queue.add(request);
    }

    //現在是否為清晨
    public final boolean isEarlyMorning() {
        //清晨不提供服務
        try {
            // Current hour on a 24-hour clock; hours 0 to 5 count as early morning, and an
            // unparsable value returns false.
            int intHour = Integer.parseInt(utilitys.getInstance().getCurrentTime("HH"));
            return intHour < 6;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Logs only in debug builds.
     */
    private void println(String omitString) {
        if (BuildConfig.DEBUG) Log.d(tag, omitString);
    }
    /**
     * Opens a fresh helper, stores the record and closes the helper. Any failure is swallowed
     * without logging, and closeDbHelper is then skipped.
     */
    public void saveDeviceRecord(final String deviceNo, final String type, final JSONObject obj){
        //---儲存到sqlite---
        try{
            openDbHelper();
            //---insert a row---
            insertDeviceRecord(deviceNo, type, obj);
            closeDbHelper();
        }catch(Exception e){
        }
    }
    /**
     * 開啟資料庫物件
     */
    public final void openDbHelper() {
        // Creates a new helper on each call; a previously opened helper is not closed here.
        dbHelper = new ServiceDbHelper(context);
    }

    /**
     * Turns reply JSON, fresh or cached, into widget content. Invalid JSON or a reply without
     * result gives the network error layout; result 1 with usage data gives the quota view; any
     * other result shows the server's msg. Only fresh replies (fromLocal false) are written back
     * to the deviceinfo table, so replaying a cached reply never refreshes its timestamp.
     * Exceptions, such as a missing msg, are swallowed and leave the widget as it was.
     */
    public final void handleBillResponse(String deviceNo, int appWidgetId, String respString, boolean fromLocal) {
        try {
            if (!utilitys.getInstance().isJsonObject(respString)) {
                if (!fromLocal) {
                    // A bad fresh reply is cached as a synthetic error record, so a later cache
                    // hit replays the same error.
                    reportNetworkError(deviceNo, null);
                }
                showErrorState(appWidgetId, deviceNo, "網路連線錯誤", updateTime);
                return;
            }
            try {
                // Re-decode ISO-8859-1 bytes as UTF-8
                if (!fromLocal && !respString.isEmpty() && !respString.contains("通訊類型")) {
                    respString = new String(respString.getBytes("ISO-8859-1"), "UTF-8");
                }
            } catch (Exception ignored) {
            }

            // extractJson isolates the JSON part before parsing; a null or non-object result
            // throws, and the outer catch swallows it.
            JSONObject parse = (JSONObject)org.json.simple.JSONValue.parse(utilitys.getInstance().extractJson(respString));
            if (parse.containsKey("result")){
                // The result value is compared as text, so a numeric 1 and a string "1" both count
                // as success.
                if (parse.get("result").toString().equals("1")) {
                    if (!fromLocal) {
                        saveDeviceRecord(deviceNo, "行動電話", parse);
                    }
                    UsageInfo dtUsage = new UsageInfo(parse);
                    if (dtUsage.hasGeneralUsage) {
                        final String defColor = "8BB701";
                        String quotaText = "";
                        Double CurrentRate = 0.0;
                        String numberText = "<big>　</big>";
                        boolean isVisiable = false;
                        // Limited plan: shows the remaining quota and a usage percentage.
                        // Unlimited plans show consumption only, with no percentage and an empty
                        // circle.
                        if (!dtUsage.unlimitedData) {
                            //可用量
                            quotaText = utilitys.getInstance().formatQuota(dtUsage.getAvailableGeneralQuota());
                            // Share of the quota still available. Example: 2 GB left of 10 GB
                            // gives 0.2, so 80% is used, giving colour F8AD73, text 20.000 % and a
                            // 20-step circle. A zero total with quota left gives infinity, which
                            // is capped to 9.99999, so the circle fills to 100.
                            CurrentRate = (double) dtUsage.getAvailableGeneralQuota() * 1.0 / (double) dtUsage.getTotalGeneralLimit() * 1.0;
                            if (CurrentRate > 9.99999) CurrentRate = 9.99999;
                            String color;
                            // Colour follows the used share: over 90% uses FB2273, over 70% uses
                            // F8AD73, otherwise the default. formatQuota's output carries a
                            // QuotaColor placeholder, which is replaced below.
                            if (1 - CurrentRate > 0.90) color = "FB2273";
                            else if (1 - CurrentRate > 0.70) color = "F8AD73";
                            else color = defColor;
                            //使用率
                            quotaText = quotaText.replace("QuotaColor", color);
                            numberText = "<big>" + String.format("%.3f", CurrentRate * 100) + "</big>"
                                    + "<small> %</small>";
                            isVisiable = true;
                        } else {
                            //已消耗量
                            quotaText = utilitys.getInstance().formatQuota(dtUsage.basicGeneralUsage);
                        }
                        //---進度百分比處理---
                        final int percent;
                        // Percent is capped at 100; below that it is truncated, so 0.456 gives 45.
                        if (CurrentRate >= 1){
                            percent = 100;
                        }else{
                            percent = (int)(CurrentRate * 100);
                        }
                        // Copies into final locals so the delayed Runnable can capture them;
                        // updateTime is snapshotted now, before another call can change the field.
                        final boolean visiable = isVisiable;
                        final String quotaTextCopy = quotaText;
                        final String numberTextCopy = numberText;
                        final String updateTimeCopy = updateTime;
                        final int widgetID = appWidgetId;
                        final String sDevNO = deviceNo;
                        // The bill view is drawn 200 ms later on the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showBillWidget(widgetID, sDevNO, quotaTextCopy, numberTextCopy, updateTimeCopy, percent, visiable);
                            }
                        }, 200);
                    } else {
                        //視窗無資料
                        showErrorState(appWidgetId, deviceNo, "尚無用量資料", updateTime);
                    }
                }else{
                    //回傳錯誤
                    if (!fromLocal) {
                        // The server's error reply itself is cached, so a cache hit within the
                        // allowed age shows the same message without a request.
                        reportNetworkError(deviceNo, parse);
                    }
                    String messageText = parse.get("msg").toString();
                    // Two specific server messages are replaced by a text asking the user to log
                    // in again, similar to the one shown for a missing customer number.
                    if (messageText.equals("尚未將此門號設定為常用門號。")
                            || messageText.equals("認證失敗。")) {
                        messageText = "<small>登入帳號已異動, <br/>請重新登入<br/>或另行設定</small>";
                    }
                    showErrorState(appWidgetId, deviceNo, messageText, updateTime);
                }
            }else{
                if (!fromLocal) {
                    reportNetworkError(deviceNo, null);
                }
                showErrorState(appWidgetId, deviceNo, "網路連線錯誤", updateTime);
            }
        }catch(Exception e){
        }
    }

    //將錯誤結果存入資料庫
    public final void reportNetworkError(final String deviceNo, JSONObject passNull){
        JSONObject ret = passNull;
        if (ret == null){
            ret = (JSONObject)org.json.simple.JSONValue.parse("{\"result\":-1, \"msg\":\"網路連線錯誤\"}");
        }
        saveDeviceRecord(deviceNo, "行動電話", ret);
    }

    /**
     * Animates the circle from 0 to requestProgress on a background thread. It sends one uiHandler
     * message per step with all texts, so each step also rewrites the widget text. The pause per
     * step is 16 − 15·sin(counter·π/90) ms: 16 ms at step 0, 1 ms at 45, 16 ms again at 90 and
     * about 21 ms at 100, so the sweep speeds up mid-way. A requestProgress of 0 sends a single
     * step.
     */
    public void animateProgress(int widgetId, int requestProgress, boolean hasPercentText, String nickName, String VolumeText, String percentText, String date) {
        //進度動畫在 Thread 裡逐步更新
        final int APPWIDGETID = widgetId;
        final int PERCENT = requestProgress;
        final boolean HASPERCENTTEXT = hasPercentText;
        final String nic = nickName;
        final String vol = VolumeText;
        final String per = percentText;
        final String dat = date;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int counter = 0; counter <= PERCENT; counter++) {
                    try {
                        double theta = (counter / 90.0 * Math.PI);
                        double wait_time = (16 - (Math.sin(theta) * 15));
                        Thread.sleep((int)wait_time);
                    } catch (Exception ignored) {
                    }
                    int percent = counter;
                    // Steps from 100 on jump to the requested value and end the loop; both callers
                    // pass at most 100.
                    if (percent >= 100){
                        percent = PERCENT;
                        counter = PERCENT;
                    }
                    Message msg = uiHandler.obtainMessage();
                    msg.getData().putInt("appWidgetId", APPWIDGETID);
                    msg.getData().putInt("step", percent);
                    msg.getData().putBoolean("notGOLD", HASPERCENTTEXT);
                    msg.getData().putString("nickName", nic);
                    msg.getData().putString("tvDTinfo1", vol);
                    msg.getData().putString("tvDTinfo2", per);
                    msg.getData().putString("tvDTdate", dat);
                    uiHandler.sendMessage(msg);
                }
            }
        });
        t.start();
    }

    /**
     * Runs on the main thread and applies one animation step. It draws a CirclePercentView bitmap
     * at the step value and sets the name, the two HTML info texts and the date.
     * partiallyUpdateAppWidget merges these into the widget's current views instead of replacing
     * them. notGOLD controls whether the second info text is visible and is also passed to
     * CirclePercentView.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_main);
            int widgetId = msg.getData().getInt("appWidgetId", 0);
            int stepValues = msg.getData().getInt("step", 0);
            boolean notGold = msg.getData().getBoolean("notGOLD");
            String nickName = msg.getData().getString("nickName");
            String tvDTinfo1 = msg.getData().getString("tvDTinfo1");
            String tvDTinfo2 = msg.getData().getString("tvDTinfo2");
            String tvDTdate = msg.getData().getString("tvDTdate");
            CirclePercentView ivAdjust = new CirclePercentView(context, true, false, notGold);
            ivAdjust.setProgressBar(stepValues);
            views.setImageViewBitmap(R.id.iv_circlepercent, ivAdjust.getBitmap());
            views.setViewVisibility(R.id.iv_circlepercent, View.VISIBLE);
            views.setTextViewText(R.id.tv_deviceno, nickName);
            views.setTextViewText(R.id.tv_DTinfo1, Html.fromHtml(tvDTinfo1));
            views.setTextViewText(R.id.tv_DTinfo2, Html.fromHtml(tvDTinfo2));
            views.setTextViewText(R.id.tv_DTdate, tvDTdate);
            int visibility;
            if (notGold){
                visibility = View.VISIBLE;
            }else{
                visibility = View.GONE;
            }
            views.setViewVisibility(R.id.tv_DTinfo2, visibility);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
        }
    };

    /**
     * Replaces the widget's views with a fresh layout in which the progress bar is visible and the
     * data area hidden; exceptions are ignored.
     */
    public void showLoadingState(int appWidgetId, String deviceNo) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_main);
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            String nickName;
            if (queryNickname(deviceNo).equals("")) {
                nickName = utilitys.getInstance().formatDeviceNo(deviceNo);
            }else{
                nickName = queryNickname(deviceNo);
            }
            views.setViewVisibility(R.id.widget_progressBar, View.VISIBLE);
            views.setViewVisibility(R.id.DTLayout, View.GONE);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception ex) {}
    }

    /**
     * Shows the data area with the device label. Unless a refresh is running, it also writes the
     * message as HTML plus the date; the no-usage-data message is written even during a refresh.
     * In those cases a zero-percent animation starts at once, while the full layout replacement is
     * posted 500 ms later on the main thread. Exceptions are ignored.
     */
    public void showErrorState(int appWidgetId, String deviceNo, String sMsg, String updateDate) {
        final AppWidgetManager appWidgetManager;
        final RemoteViews views;
        final int widgetId = appWidgetId;
        try{
        appWidgetManager = AppWidgetManager.getInstance(context);
        views = new RemoteViews(context.getPackageName(),
                R.layout.widget_main);
        String nickName;
        // The label is the nickname, or the formatted number when the lookup returns an empty
        // string.
        if (queryNickname(deviceNo).equals("")) {
            nickName = utilitys.getInstance().formatDeviceNo(deviceNo);
        } else {
            nickName = queryNickname(deviceNo);
        }
        views.setViewVisibility(R.id.widget_progressBar, View.GONE);
        views.setViewVisibility(R.id.DTLayout, View.VISIBLE);
        views.setTextViewText(R.id.tv_deviceno, nickName);
        //更新中時只顯示無用量資料訊息
        if (!isRefreshing || sMsg.equals("尚無用量資料")) {
            //---無資料動畫---
            views.setTextViewText(R.id.tv_DTinfo1, Html.fromHtml(sMsg));
            views.setTextViewText(R.id.tv_DTinfo2, "");
            views.setTextViewText(R.id.tv_DTdate, updateDate);
            views.setViewVisibility(R.id.tv_DTinfo2, View.GONE);
            animateProgress(widgetId, 0, false, nickName, sMsg, "", updateDate);
        }
        //---畫面轉換延遲0.5秒---
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        }, 500);
    } catch (Exception ex) {}
    }

    /**
     * Replaces the widget with the quota view: label, remaining-quota HTML, optional percentage
     * text and date, then starts the circle animation capped at 100. An empty quota text returns
     * without drawing. This runs on the main thread, so the full update is applied before the
     * animation's queued partial updates.
     */
    public void showBillWidget(int appWidgetId, String deviceNo, String sMsg, String DTinfo2, String updateDate, int percentValue, boolean hasPercentText) {
        try {
            println("setWidget_done " + String.valueOf(appWidgetId) + " done");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_main);
            if (sMsg.equals("")) return;
            String nickName;
            if (queryNickname(deviceNo).equals("")) {
                nickName = utilitys.getInstance().formatDeviceNo(deviceNo);
            }else{
                nickName = queryNickname(deviceNo);
            }
            views.setViewVisibility(R.id.widget_progressBar, View.GONE);
            views.setViewVisibility(R.id.DTLayout, View.VISIBLE);
            views.setTextViewText(R.id.tv_deviceno, nickName);
            //---百分比Visibility---
            int visibility;
            if (!hasPercentText){
                visibility = View.GONE;
            }else{
                visibility = View.VISIBLE;
            }
            //---百分比動畫---
            views.setTextViewText(R.id.tv_DTinfo1, Html.fromHtml(sMsg));
            views.setTextViewText(R.id.tv_DTinfo2, Html.fromHtml(DTinfo2));
            views.setViewVisibility(R.id.tv_DTinfo2, visibility);
            animateProgress(appWidgetId, percentValue >= 100 ? 100 : percentValue, hasPercentText, nickName, sMsg, DTinfo2, updateDate);
            views.setViewVisibility(R.id.iv_circlepercent, View.VISIBLE);
            views.setTextViewText(R.id.tv_DTdate, updateDate);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception ex) {
            println("setWidget_done err: " + ex.toString());
        }
    }

    /**
     * Attaches two tap actions to a widget. The data area sends a WidgetSyncButtonClick broadcast
     * back to this provider, carrying the widget ID and the stored customer number, and the logo
     * opens the app's launch activity. Each PendingIntent uses the widget ID as its request code,
     * so widgets do not share one, and FLAG_UPDATE_CURRENT refreshes its extras. The views are
     * pushed 500 ms later on the main thread.
     */
    public final void bindWidgetButtons(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_main);
            String custNO = utilitys.getInstance().getPreference(context, "CustNO" + appWidgetId);

            //同步按鍵：自行發送Action, 再傳給下一步驟
            Intent updateIntent = new Intent(context, Widget_MobileDT.class);
            updateIntent.setAction("WidgetSyncButtonClick");
            updateIntent.putExtra("ID", appWidgetId);
            updateIntent.putExtra("CustNO", custNO);
            PendingIntent pendingUpdate;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                pendingUpdate = PendingIntent.getBroadcast(context, appWidgetId,
                        updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // From Android S on, a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT.
                pendingUpdate = PendingIntent.getBroadcast(context, appWidgetId,
                        updateIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            views.setOnClickPendingIntent(R.id.DTLayout, pendingUpdate);

            //Logo按鍵：開啟程式
            Intent Launchintent = new Intent(Intent.ACTION_MAIN);
            // Replaces the intent built just above. If the package has no launch intent, this is
            // null, and the resulting exception is swallowed, leaving the widget unbound.
            Launchintent = context.getPackageManager().getLaunchIntentForPackage("com.galvonex.custservice");
            Launchintent.addCategory(Intent.CATEGORY_LAUNCHER);
            Launchintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Launchintent.setAction("WidgetAppButtonClick");
            Launchintent.putExtra("ID", appWidgetId);
            PendingIntent LaunchpendingUpdate =
                    PendingIntent.getActivity(context, appWidgetId, Launchintent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.im_logo, LaunchpendingUpdate);

            final AppWidgetManager theManager = appWidgetManager;
            final RemoteViews theViews = views;
            final int widgetId = appWidgetId;
            // Instruct the widget manager to update the widget
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    theManager.updateAppWidget(widgetId, theViews);
                }
            }, 500);
        } catch (Exception ex) {
        }
    }
}
