/*
 * Receives Firebase Cloud Messaging pushes, filters them, stores them in the local PushInfo table,
 * and posts a system notification for each new one that falls inside its time window.
 * onMessageReceived turns either a data payload or a JSON notification body into fields. It drops
 * messages with an empty msgkey or aimed at a number absent from the device table, reports the
 * fetch to the server, and saves the row. It shows a notification only when saveMessage finds no
 * duplicate and the type is listed. Token changes from onNewToken or fetchFcmToken are stored in
 * LoginManager, then sent out through registerProfile and registerNotification, Volley POSTs whose
 * errors are only logged. The helper field is shared; saveMessage relies on its caller to open it.
 */
package com.galvonex.custservice.utils;

import app.storage.ServiceDbHelper;
import org.json.simple.JSONValue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galvonex.custservice.DataModels.modelBasic;
import com.galvonex.custservice.DataModels.modelBasic2;
import com.galvonex.custservice.MainActivity;
import com.galvonex.custservice.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * Runs as a service created by the Firebase library, which calls onMessageReceived and onNewToken
 * on a worker thread, so the blocking database calls below stay off the main thread.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Log tag used by every Log call in this class, including those inside the Volley and task
     * callbacks.
     */
    public String tag = "FCM";
    /**
     * Holds the last token delivered to fetchFcmToken's callback; it stays empty until that
     * callback succeeds, and onNewToken does not set it.
     */
    public String PUSHtoken = "";
    /**
     * Null until openDatabase runs; saveMessage uses it without opening it, while the other
     * database methods here open and close it themselves.
     */
    public ServiceDbHelper helper = null;

    /**
     * Closes the helper opened by openDatabase; while helper is still null this throws a
     * NullPointerException.
     */
    public final void closeDatabase(){
        helper.close();
    }
    /**
     * Builds a new helper on each call and drops the reference to any earlier one, so each caller
     * here pairs it with its own closeDatabase.
     */
    public final void openDatabase(){
        helper =new ServiceDbHelper(getApplicationContext());
    }

    /**
     * 向 Service Server 註冊 Notification
     */
    public final void registerNotification() {

        // Volley runs the request off this thread and calls onResponse or onErrorResponse later,
        // so this method returns before the server answers.
        RequestQueue requestQueue = utilitys.getInstance().getRequestQueue(this);

        String baseUrl = "";
        // qaMode picks the development base URL from resources; otherwise the production one is
        // used.
        if(utilitys.getInstance().qaMode)
            baseUrl = getResources().getString(R.string.baseUrlDev);
        else
            baseUrl = getResources().getString(R.string.baseUrl);


        String url = baseUrl + "service/server/notification/registration";

        Request req = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    String responseStr = response;

                    try {
                        if (!responseStr.isEmpty()) {
                            // Volley's StringRequest decodes a body as ISO-8859-1 when the
                            // response names no charset. Turning the text back into those bytes
                            // and reading them as UTF-8 recovers multi-byte text such as Chinese.
                            // If the conversion throws, the string is left as received.
                            responseStr = new String(responseStr.getBytes("ISO-8859-1"), "UTF-8");
                        }
                    }catch (Exception ex){
                    }

                    modelBasic Obj = new Gson().fromJson(responseStr,modelBasic.class);
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures are only logged; no retry or fallback is attempted.
                Log.e(tag, volleyError.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                // No extra headers are sent, unlike registerProfile and reportNotificationFetched,
                // which start from getBaseHeaders.
                Map<String, String> params = new HashMap<>();

                return params;

            }

            @Override
            public Map<String, String> getParams() {
                // Volley form-encodes these pairs into the POST body: the stored device id and the
                // FCM token held in regId.
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", LoginManager.getInstance().deviceId);
                params.put("token", LoginManager.getInstance().regId);
                return params;
            }

        };


        // Disables Volley's response cache, so each registration goes to the server instead of
        // being answered from a cached reply.
        req.setShouldCache(false);
        requestQueue.add(req);

    }

    /**
     * 向 Service Server 註冊 Profile
     */
    public final void registerProfile() {

        // Registers the device number, push token and device details with the server returned by
        // getSysInfo.
        RequestQueue requestQueue = utilitys.getInstance().getRequestQueue(this);

        String baseUrl = "";
        // Unlike registerNotification, the base URL comes from getSysInfo(SERVER_URL) rather than
        // from string resources.
        baseUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL,this);

        String url = baseUrl + "Profile/Register";

        Request req = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    String responseStr = response;

                    try {
                        if (!responseStr.isEmpty()) {
                            responseStr = new String(responseStr.getBytes("ISO-8859-1"), "UTF-8");
                        }
                    }catch (Exception ex){
                    }

                    // The body is decrypted before Gson parses it, unlike registerNotification's
                    // plain reply.
                    String JsonString = utilitys.getInstance().decryptResponse(responseStr);
                    modelBasic2 Obj = new Gson().fromJson(JsonString,modelBasic2.class);
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(tag, volleyError.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                // Starts from the shared base headers and adds the device id, default device
                // number and otpw token from LoginManager.
                Map<String, String> params = utilitys.getInstance().getBaseHeaders(MyFirebaseMessagingService.this);
                params.put("identifier",LoginManager.getInstance().deviceId);
                params.put("deviceno",LoginManager.getInstance().defaultDeviceNo);
                params.put("otpw",LoginManager.getInstance().otpwToken);

                return params;

            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String VersionName = "";
                String VersionCode = "";
                // Both version lookups share one try, so if a lookup fails, any value not yet read
                // stays empty and AppVer can end up as just a space. Example: versionName 2.1.0
                // with versionCode 35 gives AppVer "2.1.0 35".
                try{
                    VersionName =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    VersionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

                }catch (Exception ignored){

                }
                params.put("Numbers",LoginManager.getInstance().defaultDeviceNo);
                params.put("PushId",LoginManager.getInstance().regId);
                params.put("DeviceType","Android");
                params.put("DeviceVer",Build.VERSION.RELEASE);
                params.put("AppVer",VersionName + " " + VersionCode);
                // With no stored device id, the advertising ID is sent as both AdID and
                // identifier. If fetching it throws, ANDROID_ID fills both instead. This
                // identifier body field is separate from the identifier header set in getHeaders.
                if(LoginManager.getInstance().deviceId.equals("")) {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        params.put("AdID", adInfo.getId());
                        params.put("identifier",adInfo.getId());
                    }catch (Exception ex) {
                        params.remove("AdID");
                        params.put("AdID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        params.remove("identifier");
                        params.put("identifier",Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                }
                else{
                    // A stored device id takes precedence and fills both fields.
                    params.put("AdID",LoginManager.getInstance().deviceId);
                    params.put("identifier",LoginManager.getInstance().deviceId);
                }
                return params;
            }

        };


        req.setShouldCache(false);
        requestQueue.add(req);

    }

    /**
     *
     *
     * Save the message after received
     * @param msgkey Push Id
     * @param actid Push activity Id
     * @param type Push type
     * @param title Push title
     * @param content Push message content
     * @param deviceno Device number
     * @param starttime Start push time
     * @param endtime End push time
     * @param returnvalue Raw push payload
     * @return true if a message with the same device number and content already exists in local database and false otherwise
     */
    public final boolean saveMessage(String msgkey,String actid,String type,String title,String content,String deviceno,String starttime,String endtime,String returnvalue){
        boolean hasData = false;
        // helper must already be open; onMessageReceived calls openDatabase just before this.
        SQLiteDatabase db= helper.getWritableDatabase();
        // Duplicates are matched on device number and content, not on msgkey. A resent message
        // with a new msgkey but the same text for the same number is treated as already stored.
        Cursor cursor = db.query("PushInfo", new String[] {"type","MSGkey","updatetime","isread","deviceno","content"}, "DeviceNO=? and content=?",new String[] {deviceno,content} , null, null, null);
        int rowCount = cursor.getCount();
        cursor.close();
        if (rowCount > 0)
        {
            //已有資料
            hasData = true;
            // The database is closed on both paths; the caller still closes the helper itself.
            db.close();
            return hasData;
        }
        else
        {
            //不存在
            ContentValues insert = new ContentValues();
            insert.put("MSGkey",msgkey);
            insert.put("actid",actid);
            // mode and lunchtime start empty, and isread and iscancel are the text "false". That
            // text is what updateBadgeCount's filter matches, so a new row counts toward the badge
            // until those columns change.
            insert.put("mode","");
            insert.put("type",type);
            insert.put("title",title);
            insert.put("content",content);
            insert.put("DeviceNO",deviceno);
            insert.put("starttime",starttime);
            insert.put("endtime",endtime);
            insert.put("lunchtime","");
            insert.put("isread","false");
            insert.put("iscancel","false");
            insert.put("returnvalue",returnvalue);
            insert.put("updatetime",utilitys.getInstance().nowTimestamp());

            // replace is an INSERT OR REPLACE, so a row clashing with a unique constraint on
            // PushInfo overwrites the old one instead of failing.
            db.replace("PushInfo",null,insert);
            db.close();

            return hasData;
        }

    }

    /**
     * Show notification
     * @param content Content message
     * @param type Notification type code
     * @param msgkey 推播訊息Id
     * @param title 推播訊息標題
     */
    public final void showNotification(String content, String type, String msgkey, String title) {
        Log.d(tag,"SendNotification=" + content);

        // API 26 and up need a notification channel. The push type code becomes the channel id and
        // getPushTypeName supplies its visible name, so each distinct type code gets its own
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android O (API Level=26) 以上版本

            showOreoNotification(this, content, type, getPushTypeName(type),msgkey,title);

        } else {
            //android pre 8.0
            showLegacyNotification(this, content, msgkey, title);
        }
    }

    /**
     * Display notification through a notification channel (Android O and later)
     * @param context  Context where the notification is built
     * @param content Notification content
     * @param channelId Notification channel Id
     * @param channelName Notification channel name
     * @param pushKey Notification msgkey
     * @param pushTitle Notification title
     */
    public final void showOreoNotification(Context context, String content, String channelId, String channelName,String pushKey,String pushTitle) {

        // Tapping the notification starts MainActivity with isNotify, msgkey and the raw content,
        // HTML included, while the visible text is stripped.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("isNotify",true);
        notificationIntent.putExtra("msgkey",pushKey);
        notificationIntent.putExtra("pushcontent",content);

        final PendingIntent pendingIntent;
        // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added there;
        // older releases take FLAG_UPDATE_CURRENT alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras. After two pushes, a tap on the notification opens the second push's data.
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
        }
        else {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Creating a channel whose id already exists does not change its importance, so the first
        // call for a type code fixes it. IMPORTANCE_LOW posts without sound.
        NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(true);

        NotificationManager notifyOreoManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        notifyOreoManager.createNotificationChannel(channel);

        // Notification id 1 is fixed, so each new push replaces the one still shown instead of
        // stacking. This path does not call updateBadgeCount, unlike the legacy one.
        notifyOreoManager.notify(1, new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_icon))
                .setContentTitle(pushTitle.equals("") ? "範例公司推播訊息通知" : pushTitle)
                .setContentText(stripHtml(content))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        );
    }

    /**
     * Display notification using legacy Android method
     * @param context  Context where the notification is built
     * @param strContent Notification content
     * @param pushKey Notification msgkey
     * @param pushTitle Notification title
     */
    public final void showLegacyNotification(Context context, String strContent,String pushKey,String pushTitle) {
        // Runs only below API 26, where no channel is needed; the fixed default title is used when
        // pushTitle is empty.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(pushTitle.equals("") ? "範例公司" : pushTitle)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setAutoCancel(true)
                        .setContentText(stripHtml(strContent));


        Intent notifyIntent = new Intent(context, MainActivity.class);

        notifyIntent.putExtra("isNotify",true);
        notifyIntent.putExtra("msgkey",pushKey);
        notifyIntent.putExtra("pushcontent",strContent);

        // Uses the same request code 0 and notification id 1 as the channel path, with the same
        // replace-and-overwrite effect. No mutability flag is needed, since this code runs only
        // before API 31.
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(notifyPendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, mBuilder.build());

        // Recounts unread stored messages after posting, including the row saveMessage has just
        // written.
        updateBadgeCount();


    }

    /**
     * Tell the server that the notification was fetched
     * @param pushId Push Id
     * @param pushActionId Push ActionID
     */
    public final void reportNotificationFetched(final String pushId, final String pushActionId) {

        RequestQueue requestQueue = utilitys.getInstance().getRequestQueue(this);

        String baseUrl = "";
        baseUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL,this);

        // Posts the fetch receipt to the server given by getSysInfo, with the shared base headers.
        String url = baseUrl + "Pushservice/SetNotificationIsFetched";

        Request req = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    String responseStr = response;

                    try {
                        if (!responseStr.isEmpty()) {
                            responseStr = new String(responseStr.getBytes("ISO-8859-1"), "UTF-8");
                        }
                    }catch (Exception ex){
                    }

                    String JsonString = utilitys.getInstance().decryptResponse(responseStr);

                    modelBasic obj = new Gson().fromJson(JsonString,modelBasic.class);
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(tag, volleyError.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = utilitys.getInstance().getBaseHeaders(MyFirebaseMessagingService.this);

                return params;

            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // pushid carries the FCM token from LoginManager, while the method's pushId
                // argument goes out as msgkey.
                params.put("pushid", LoginManager.getInstance().regId);
                params.put("msgkey", pushId);
                params.put("actid", pushActionId);
                return params;
            }
        };


        req.setShouldCache(false);
        requestQueue.add(req);

    }

    /**
     * Report to server that the push was fetched, loading the account and the FCM token first
     * when no push id is stored
     * @param pushId Push Id
     * @param pushActionId Push ActionID
     */
    public final void reportMessageFetched(final String pushId, final String pushActionId) {
        // Any exception here is swallowed, so a failed report does not stop onMessageReceived from
        // saving and showing the message.
        try{
            // When no token is stored, the account is reloaded and a token fetch is started.
            // getToken completes later, so the report below goes out with whatever regId
            // loadAccount restored. The fresh token is registered afterwards by fetchFcmToken's
            // callback.
            if (TextUtils.isEmpty(LoginManager.getInstance().regId)) {
                LoginManager.getInstance().loadAccount(this);
                fetchFcmToken();
            }

            reportNotificationFetched(pushId, pushActionId);
        }
        catch (Exception e){

        }
    }

    /**
     * Fetch the current FCM token and, if it is not empty, save it and register it with the server
     */
    public final void fetchFcmToken() {
        // getToken is asynchronous; the listener runs once the task completes, after this method
        // has returned.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // A failed task is logged as a warning and leaves regId unchanged.
                    if (!task.isSuccessful()) {
                        Log.w(tag, task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    PUSHtoken = task.getResult();
                    // The token is persisted before registering, so both registration requests
                    // read the new regId from LoginManager.
                    if(!PUSHtoken.equals("")){
                        LoginManager.getInstance().regId = MyFirebaseMessagingService.this.PUSHtoken;
                        LoginManager.getInstance().persist();
                        registerProfile();
                        registerNotification();
                    }
                }
            });
    }


    @Override
    public void onNewToken(String s) {
        Log.d(tag, "Refreshed token: " + s);

        // No default device number in Config, or a database error, yields an empty string here;
        // the new token is then neither stored nor registered.
        String defaultDeviceNO = getDefaultDeviceNo();
        if(defaultDeviceNO.equals("")){
            return;
        }
        // A non-empty token replaces regId, is persisted, and is sent to both registration
        // endpoints.
        if(!s.equals("")){
            LoginManager.getInstance().regId = s;
            LoginManager.getInstance().persist();
            registerProfile();
            registerNotification();
        }
    }
    public final void updateBadgeCount(){

        // Counts rows that are unread, not cancelled, of a listed type, and whose start and end
        // times bracket now. The list lacks "sa", which onMessageReceived can show, so those
        // messages do not add to the badge.
        String sql = "isread='false' and iscancel=? and type in (";
        String types = "'bm','pm','ctb','cta','ctd','spum','spub','dtw','dts','dto','pa','rc','mb','cm','cinfo','sinfo','PPquota','PPRefill','PPmsg','PPcm','PPexpired'";
        sql += types + ")";

        // Both time bounds are compared as text by SQLite against the nowTimestamp() string.
        sql = sql + " and Starttime<? and endtime>?";
        openDatabase();
        SQLiteDatabase db= helper.getReadableDatabase();
        // The first argument fills iscancel=?, and the same timestamp fills both time placeholders
        // in order.
        Cursor cursor = db.query("PushInfo", new String[] {"type","MSGkey","updatetime","isread","deviceno"}, sql,new String[] {"false",utilitys.getInstance().nowTimestamp(),utilitys.getInstance().nowTimestamp()}, null, null, "starttime desc");
        int count = 0;
        cursor.moveToFirst();
        // Only the row count is used; the ordering and selected columns do not affect it.
        count = cursor.getCount();
        cursor.close();
        db.close();
        closeDatabase();
        // For example, 3 matching unread rows give a badge count of 3.
        utilitys.getInstance().updateBadge(getApplicationContext(),count);
    }

    /**
     *
     * @param type Push notification type code
     * @return Push notification type name
     */
    public final String getPushTypeName(String type) {
        // The result becomes the channel name in showNotification. Codes without a case, such as
        // cm or PPquota, fall through to the generic name below, and matching is case-sensitive.
        switch(type){
            case "bm":
                return "帳單通知";
            case "pa":
                return "公告訊息";
            case "pm":
                return "繳費通知";
            case "rc":
                return "費率推薦";
            case "sa":
                return "系統訊息";
            case "cta":
                return "加購通知";
            case "ctb":
                return "申購通知";
            case "ctd":
                return "退租通知";
            case "dtw":
            case "dts":
            case "dto":
                return "行動上網用量通知";

        }
        return "其他通知";
    }

    public final String stripHtml(String html) {
        // Removes anything from "<" to the next ">", so "<b>Hi</b> there" becomes "Hi there".
        // Entities such as &amp; stay as they are, and a null argument throws.
        return Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE).matcher(html).replaceAll("");
    }

    /**
     * Reads the DefaultDeviceNO entry from the Config table. If several rows share that key, the
     * last one read wins; no row or any exception returns an empty string.
     */
    public final String getDefaultDeviceNo(){
        String result = "";
        try {
            String DefaultDeviceNO = "";
            openDatabase();
            SQLiteDatabase db= helper.getReadableDatabase();
            Cursor cursor = db.query("Config", new String[] {"cvalue"}, "ckey=?",
                new String[] {"DefaultDeviceNO"}, null, null, null);

            if(cursor!=null && cursor.getCount()!=0)
            {
                //Start from first row
                for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
                {
                    DefaultDeviceNO = cursor.getString(0);

                }
            }


            cursor.close();
            db.close();
            closeDatabase();
            result = DefaultDeviceNO;
        }catch (Exception ex){

        }

        return result;
    }
    /**
     * Returns true when the device table holds a row whose devicenumber equals number exactly;
     * callers pass it uppercased. A database exception returns false, which makes
     * onMessageReceived drop a targeted message.
     */
    public final boolean isDeviceRegistered(String number){
        boolean result = false;
        try {

            openDatabase();

            SQLiteDatabase db= helper.getReadableDatabase();

            Cursor cursor = db.query("device", new String[] {"devicenumber"}, "devicenumber=?",new String[] {number}, null, null, "devicenumber");
            cursor.moveToFirst();
            int count = cursor.getCount();
            if(count > 0){
                result = true;
            }
            cursor.close();
            db.close();
            closeDatabase();
        }
        catch (Exception e){

        }
        return result;
    }

    /**
     * Check whether current time is within the given range of push delivery
     * @return true if current time is between starttime and endtime
     */
    public final boolean isWithinTimeRange(String starttime,String endtime) {
        // Both times use the pattern yyyy/MM/dd HH:mm:ss with the DT_DAY unit. The result is true
        // when getTimeDiff gives zero or more for the start and zero or less for the end, so a
        // zero difference at either end still counts as inside.
        int diffDateFromNow = utilitys.getInstance().getTimeDiff(starttime, "yyyy/MM/dd HH:mm:ss", utilitys.DateTimeType.DT_DAY);
        int diffDateToNow = utilitys.getInstance().getTimeDiff(endtime, "yyyy/MM/dd HH:mm:ss", utilitys.DateTimeType.DT_DAY);

        return diffDateFromNow >= 0 && diffDateToNow <= 0;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(tag, "From: " + remoteMessage.getFrom());


        // Declared here so both payload branches fill the same variables.
        String msgkey = "",actid = "";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            try{
                // An empty msgkey ends processing quietly. A missing one makes get return null,
                // and the resulting NullPointerException is logged by the catch below.
                if(remoteMessage.getData().get("msgkey").equals(""))
                    return;

                // deviceno and title are optional and default to empty; the other keys are read
                // without a presence check.
                String deviceno = "";
                if(remoteMessage.getData().containsKey("deviceno"))
                    deviceno = remoteMessage.getData().get("deviceno");

                String title = "";
                if(remoteMessage.getData().containsKey("title"))
                    title = remoteMessage.getData().get("title");

                // pushcontent is required: if it is absent, the replace call below throws and the
                // catch logs it.
                String pushcontent = remoteMessage.getData().get("pushcontent");

                // Backslashes and double quotes are escaped before the content and title are
                // embedded in the hand-built JSON below.
                pushcontent = pushcontent.replace("\\", "\\\\").replace("\"", "\\\"");
                title = title.replace("\\", "\\\\").replace("\"", "\\\"");

                // Only title and pushcontent are escaped; the other values go in unchanged, and a
                // missing key is inserted as the text null. Example: with no actId key the JSON
                // holds "actId":"null", and actid becomes the string "null".
                String myjson = "{\"msgkey\":\"" + remoteMessage.getData().get("msgkey")+ "\",\"actId\":\"" + remoteMessage.getData().get("actId")+ "\",\"deviceno\":\"" + deviceno+ "\",\"pushtypecode\":\"" + remoteMessage.getData().get("pushtypecode")+ "\",\"title\":\"" + title+ "\",\"pushcontent\":\"" + pushcontent+ "\",\"starttime\":\"" + remoteMessage.getData().get("starttime")+ "\",\"endtime\":\"" + remoteMessage.getData().get("endtime")+ "\",\"isall\":\"" + remoteMessage.getData().get("isall")+ "\"}";

                // Parsing undoes the escaping, so the fields read below hold the text as sent,
                // while myjson keeps the escaped form for the returnvalue column. If the text is
                // not valid JSON, JSONValue.parse returns null and the next line throws into the
                // catch.
                JSONObject result = (JSONObject) JSONValue.parse(myjson);

                msgkey = result.get("msgkey").toString();
                actid = result.get("actId").toString();
                // Kept as sent, so it matches the mixed-case codes in the type checks below.
                String type = result.get("pushtypecode").toString();
                title = result.get("title").toString();
                String notification = result.get("pushcontent").toString();
                deviceno = result.get("deviceno").toString();
                String starttime = result.get("starttime").toString();
                String endtime = result.get("endtime").toString();
                String isall = result.get("isall").toString();

                //如果是指定門號則需要檢查接收端是否有註冊，如果有才顯示推播訊息
                if(!deviceno.equals("")) {

                    // Targeted pushes are kept only for numbers in the device table, compared in
                    // upper case; a push with no deviceno skips this check.
                    if (!isDeviceRegistered(deviceno.toUpperCase())) {
                        //如果沒有註冊直接跳過不顯示推播訊息
                        return;
                    }
                }

                // The receipt and the analytics event go out before the duplicate check, so a
                // repeated delivery is still reported and logged.
                reportMessageFetched(msgkey,actid);

                // Type cm gets its own event label and action prefix, and every other type shares
                // the second pair. actid is embedded in the action text, so actid 42 puts _42_
                // before the fixed suffix.
                if(type.equals("cm")){
                    utilitys.getInstance().logEvent(MyFirebaseMessagingService.this,"{\"event\":\"APP推播\",\"parameters\":{\"button_label\":\"優惠好康推播\",\"buttonname_action\":\"優惠好康_" + actid + "_送達\"}}");
                }
                else{
                    utilitys.getInstance().logEvent(MyFirebaseMessagingService.this,"{\"event\":\"APP推播\",\"parameters\":{\"button_label\":\"服務通知推播\",\"buttonname_action\":\"服務通知_" + actid + "_送達\"}}");
                }

                // saveMessage uses helper and closes only the database it gets from it, so the
                // helper is opened just before and closed right after.
                openDatabase();

                boolean hasData = saveMessage(msgkey,actid,type,title,notification,deviceno,starttime,endtime,myjson);

                closeDatabase();

                Log.d(tag,"hasdata:" + String.valueOf(hasData));
                // A duplicate ends here, so content already stored for that number is not shown
                // again.
                if(hasData){
                    return;
                }
                // Only these codes reach the notification; any other type is still stored but
                // never displayed.
                if (type.equals("bm") || type.equals("pm") || type.equals("dtw") || type.equals("dts") || type.equals("dto") || type.equals("sa") || type.equals("pa") || type.equals("ctb") || type.equals("cta") || type.equals("ctd") || type.equals("spum") || type.equals("spub") || type.equals("rc") || type.equals("mb") || type.equals("cm") || type.equals("cinfo") || type.equals("sinfo") || type.equals("PPquota") || type.equals("PPRefill") || type.equals("PPmsg") || type.equals("PPcm") || type.equals("PPexpired"))
                {

                    // A message outside its time window is stored but not shown.
                    if(isWithinTimeRange(starttime,endtime)) {
                        String pushcon = notification;
                        Log.d(tag, "pushcontent:" + pushcon);
                        showNotification(pushcon, type, msgkey, title);
                    }
                }

            }
            catch (Exception ex){
                // Any runtime failure in this branch, such as a missing key or unparsable JSON,
                // ends processing with only a log entry.
                Log.e(tag,ex.toString());
            }
        }
        else if (remoteMessage.getNotification() != null) {
            Log.d(tag, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            try{
                String myjson = "";
                JSONObject result;
                String title = "";
                String starttime = "";
                String endtime = "";
                String deviceno = "";
                String isall = "";
                String type = "";
                String notification = "";

                // The body is kept unchanged as myjson and later stored as returnvalue.
                myjson = remoteMessage.getNotification().getBody();

                //檢查是否為JSON物件
                if(utilitys.getInstance().isJsonObject(myjson)) {

                    result = (JSONObject) JSONValue.parse(myjson);

                    // Unlike the data branch, the body is parsed with no escaping step. msgkey,
                    // actId, pushtypecode, pushcontent, starttime, endtime and isall must all be
                    // present, or toString on a null value throws into the catch.
                    msgkey = result.get("msgkey").toString();
                    actid = result.get("actId").toString();
                    type = result.get("pushtypecode").toString();
                    if(result.containsKey("title"))
                        title = result.get("title").toString();
                    notification = result.get("pushcontent").toString();
                    if(result.containsKey("deviceno"))
                        deviceno = result.get("deviceno").toString();
                    starttime = result.get("starttime").toString();
                    endtime = result.get("endtime").toString();
                    isall = result.get("isall").toString();
                }
                else {      //非JSON物件需要略過
                    return;
                }

                // Here the empty msgkey check runs after parsing, unlike the data branch.
                if(msgkey.equals(""))
                    return;

                //如果是指定門號則需要檢查接收端是否有註冊，如果有才顯示推播訊息
                if(!deviceno.equals("")) {

                    if (!isDeviceRegistered(deviceno.toUpperCase())) {
                        //如果沒有註冊直接跳過不顯示推播訊息
                        return;
                    }
                }

                // From here on the steps match the data branch: report, log event, save with
                // duplicate check, then type and time checks.
                reportMessageFetched(msgkey,actid);

                if(type.equals("cm")){
                    utilitys.getInstance().logEvent(MyFirebaseMessagingService.this,"{\"event\":\"APP推播\",\"parameters\":{\"button_label\":\"優惠好康推播\",\"buttonname_action\":\"優惠好康_" + actid + "_送達\"}}");
                }
                else{
                    utilitys.getInstance().logEvent(MyFirebaseMessagingService.this,"{\"event\":\"APP推播\",\"parameters\":{\"button_label\":\"服務通知推播\",\"buttonname_action\":\"服務通知_" + actid + "_送達\"}}");
                }

                openDatabase();

                boolean hasData = saveMessage(msgkey,actid,type,title,notification,deviceno,starttime,endtime,myjson);

                closeDatabase();

                Log.d(tag,"hasdata:" + String.valueOf(hasData));
                if(hasData){
                    return;
                }
                // Same list of displayable codes as the data branch.
                if (type.equals("bm") || type.equals("pm") || type.equals("dtw") || type.equals("dts") || type.equals("dto") || type.equals("sa") || type.equals("pa") || type.equals("ctb") || type.equals("cta") || type.equals("ctd") || type.equals("spum") || type.equals("spub") || type.equals("rc") || type.equals("mb") || type.equals("cm") || type.equals("cinfo") || type.equals("sinfo") || type.equals("PPquota") || type.equals("PPRefill") || type.equals("PPmsg") || type.equals("PPcm") || type.equals("PPexpired"))
                {

                    if(isWithinTimeRange(starttime,endtime)) {
                        String pushcon = notification;
                        Log.d(tag, "pushcontent:" + pushcon);
                        showNotification(pushcon, type, msgkey, title);
                    }
                }
            }
            catch (Exception ex){
                Log.e(tag,ex.toString());
            }
        }
    }
}
