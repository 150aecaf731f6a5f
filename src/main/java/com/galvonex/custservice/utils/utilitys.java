/*
 * Holds app-wide state and helpers shared through the one instance getInstance returns: tab and
 * page settings, lazily cached server URLs, and one-shot values that are consumed when a page
 * parameter string is built. getPageUrl joins those values into a JSON fragment and, per section,
 * adds unread push counts, the stored announcement, push messages or decrypted payment data read
 * through the SQLite helper, which each database method opens with ensureDatabase and closes with
 * closeDatabase. RedirType ties redirect codes to a title and one target, and parseRedirType
 * resolves text into it. Several helpers read the context field, which only getRequestQueue
 * assigns.
 */
package com.galvonex.custservice.utils;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import app.storage.CryptoHelper;
import app.storage.NotificationBuilders;
import app.storage.NotificationChannelHelper;
import app.storage.ServiceDbHelper;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PictureDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestBuilder;
import com.galvonex.custservice.DataModels.modelQryAuthData;
import com.galvonex.custservice.DataModels.modelQryVIP;
import com.galvonex.custservice.MainActivity;
import com.galvonex.custservice.MultiLoginActivity;
import com.galvonex.custservice.R;
import com.galvonex.custservice.WebViewChatbotActivity;
import com.galvonex.custservice.chtui.ServiceWebView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;

import org.json.simple.JSONValue;

import android.util.Log;

import com.galvonex.custservice.svg.PictureRequestListener;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

public class utilitys {
    /**
     * Created eagerly when the class loads, so getInstance never returns null; the field is public
     * and not final, so any code that reassigns it changes what every later getInstance call sees.
     */
    public static utilitys instance = new utilitys();
    public static final AtomicInteger requestSequence = new AtomicInteger(1);
    /**
     * Zero until setScreenInfo or refreshScreenInfo runs; resizeTextViews divides by it, so before
     * that a positive text size becomes Infinity, fails the 100 limit and is left unchanged.
     */
    public static float baseDensity = 0.0F;
    public static float screenWidth = 0.0F;
    public static float screenHeight = 0.0F;
    /**
     * Starts at 1 so that dividing by it is a no-op until real screen data is stored.
     */
    public static float fontScale = 1.0F;
    /**
     * RedirType constants read this while the enum is first initialized, so they keep the value it
     * held at that moment; assigning it afterwards does not change their dashboard positions.
     */
    public static int defaultDashboardPosition = 4;
    /**
     * Built once by svgLoader and reused for every later SVG load.
     */
    public RequestBuilder<PictureDrawable> pictureRequest;
    /**
     * Written only by loadPushMessages, which clears it to empty before querying, so a failed
     * query leaves it empty rather than holding older messages.
     */
    public String pushMessagesJson;
    /**
     * Set by loadPayInfo to the package name written twice and cut to 32 characters; it is the key
     * passed to the decryptor.
     */
    public String packageKey;
    public Realm realmConfig;
    public FirebaseAnalytics analytics;
    public ServiceWebView mainWebView;
    public ServiceWebView overviewWebView;
    public ServiceWebView storeWebView;
    public ServiceWebView myWebView;
    public ServiceWebView billWebView;
    public ServiceWebView eShopWebView;
    public ServiceWebView promoWebView;
    public ServiceWebView mediaWebView;
    public AlertDialog dialog;
    public RequestQueue requestQueue;
    /**
     * Assigned only in getRequestQueue; svgLoader, openPlayStore, openOttPlayer, getBaseHeaders
     * and the one-argument decryptResponse read it, so they need getRequestQueue to have run
     * first.
     */
    public Context context;
    /**
     * The URL fields below stay empty until getSysInfo first loads them from string resources; an
     * empty value is what triggers that load.
     */
    public String serverUrl = "";
    public String serverUrlDevelop = "";
    public String deviceToken = "";
    public String tokenHint = "";
    public String serverUrlMy = "";
    public String authMemberUrl = "";
    public String gcmSenderId = "";
    public String server104Url = "";
    public String deviceName = "";
    /**
     * Read and written only through getCount, setCount and hasPendingCount.
     */
    public int pendingCount = 0;
    public String domainName = "";
    /**
     * Filled on the first getBaseHeaders call that gets an advertising id; getPageUrl sends
     * whatever is stored, which is empty until then.
     */
    public String adId = "";
    public boolean isLoading = false;
    public boolean isSettingsOpen = false;
    public String pageTitle = "";
    public boolean isDisplayed = false;
    public String pageSubtitle = "";
    public String pageUrl = "";
    public String redirectUrl = "";
    public String chatbotUrl = "";
    public boolean sendEnabled = false;
    /**
     * Consumed by getPageUrl for the media and shop sections: sent once as "tab", then reset to
     * empty.
     */
    public String tabParam = "";
    public String primaryColor = "";
    public String secondaryColor = "";
    public boolean hamiHeaderVisible = true;
    public String hamiTitle = "";
    public String toolbarSubtitle = "";
    public String hamiBackground = "#FFFFFF";
    public String hamiTitleColor = "#FFFFFF";
    public JSONArray toolbarItems = new JSONArray();
    /**
     * Set by openHamiVideo to a scheme prefix plus URL-encoded JSON and opened by openOttPlayer.
     */
    public String hamiVideoUrl = "";
    public boolean mainEnabled = false;
    public boolean mainPreload = false;
    public String mainTitle = "";
    public String mainContent = "";
    public String mainIconFocus = "";
    public String mainIcon = "";
    public String mainColor = "#FFFFFF";
    public String mainColorFocus = "#FFFFFF";
    /**
     * When false, parseRedirType sends the older bill codes to the newer bill page, and getPageUrl
     * neither applies the top spacing to "Bill" nor reports it as an outer function.
     */
    public boolean billEnabled = false;
    public boolean billPreload = false;
    public String billTitle = "";
    public String billContent = "";
    public String billIconFocus = "";
    public String billIcon = "";
    public String billColor = "#FFFFFF";
    public String billColorFocus = "#FFFFFF";
    public boolean eShopEnabled = false;
    public boolean eShopPreload = false;
    public String eShopTitle = "";
    public String eShopContent = "";
    public String eShopIconFocus = "";
    public String eShopIcon = "";
    public String eShopColor = "#FFFFFF";
    public String eShopColorFocus = "#FFFFFF";
    public boolean overviewEnabled = false;
    public boolean overviewPreload = false;
    public String overviewTitle = "";
    public String overviewContent = "";
    public String overviewIconFocus = "";
    public String overviewIcon = "";
    public String overviewColor = "#FFFFFF";
    public String overviewColorFocus = "#FFFFFF";
    public boolean myEnabled = false;
    public boolean myPreload = false;
    public String myTitle = "";
    public String myContent = "";
    public String myIconFocus = "";
    public String myIcon = "";
    public String myColor = "#FFFFFF";
    public String myColorFocus = "#FFFFFF";
    public boolean mediaEnabled = false;
    public boolean mediaPreload = false;
    public String mediaTitle = "";
    public String mediaContent = "";
    public String mediaIconFocus = "";
    public String mediaIcon = "";
    public String mediaColor = "#FFFFFF";
    public String mediaColorFocus = "#FFFFFF";
    public boolean storeEnabled = false;
    public boolean storePreload = false;
    public String storeTitle = "";
    public String storeContent = "";
    public String storeIconFocus = "";
    public String storeIcon = "";
    public String storeColor = "#FFFFFF";
    public String storeColorFocus = "#FFFFFF";
    public View customView = null;
    public WebChromeClient.CustomViewCallback customViewCallback = null;
    public String webTitle = "";
    public String webUrl = "";
    public String webParams = "";
    public String webCallbackName = "";
    public String webSource = "";
    public WebView sharedWebView = null;
    public boolean openInApp = true;
    public String bannerUrl = "";
    /**
     * These four values are added by getPageUrl only for the ServiceCenter section, each only when
     * non-empty.
     */
    public String country = "";
    public String section = "";
    public String storeId = "";
    public String action = "";
    public String subtabParam = "";
    public String billUrl = "";
    public JSONArray devices = null;
    public boolean qaMode = false;
    public modelQryAuthData authInfo = null;
    public modelQryVIP memberInfo = null;
    public TelephonyManager telephonyManager = null;
    public ValueCallback fileCallback = null;
    public String openAppTime = "";
    public boolean isSecure = false;
    public boolean is2g3g = false;
    public boolean isChecking = false;
    public boolean isPaused = false;
    public boolean isReady = false;
    public boolean isPlaying = false;
    public boolean delegateIsSetup = false;
    public boolean debugDuplicate = false;
    public boolean enableToBackground = false;
    public boolean isRegistering = false;
    public boolean listeningToSigLoc = false;
    public boolean fileScanEnabled = false;
    public boolean enableRoaming = false;
    public boolean postResults = false;
    public boolean entryLimit = false;
    public boolean saveLog = false;
    public String inQueueName = "";
    public String maskedUserId = "";
    public String appKey3g = "";
    public String appKey2g = "";
    public boolean overseasRoaming = false;
    /**
     * A one-shot command: getPageUrl sends it as "cmd" and clears it, so only the next page built
     * after it is set receives it.
     */
    public String currentRedirCmd = "";
    /**
     * Built by appendQueryParams as a run of leading-comma fragments, and cleared by getPageUrl
     * once appended, so values gathered from several links pile up until the next page is built.
     */
    public String extraParams = "";
    //推播類型過濾條件
    public String pushTypeFilter = "'bm','pm','ctb','cta','ctd','spum','spub','dtw','dts','dto','pa','rc','mb','cm','cinfo','sinfo','other'";
    /**
     * Replaced only when loadPayInfo decrypts a row, so an earlier value stays when the row is
     * missing or fails to decrypt.
     */
    public String paymentInfoJson = "";
    /**
     * Created lazily by ensureDatabase from the first context passed in, then kept for the life of
     * the instance; closeDatabase closes it but leaves it set.
     */
    public ServiceDbHelper dbHelper = null;
    /**
     * Returned by isNetworkAvailable when no network is found and when checking throws, so setting
     * it true makes every such check report connected.
     */
    public boolean offlineFallback = false;
    public boolean notifyEnabled = true;
    public String identifier = "";
    public boolean promptEnabled = true;
    public String femtoLog = "";
    public boolean reuseWebView = true;
    public String bParam = "";
    public String fParam = "";
    public String uParam = "";
    public String sParam = "";
    public String vParam = "";
    public boolean serverReachable = false;
    public boolean unreadPushPending = false;
    public boolean tabResetPending = false;
    public boolean logoutPending = false;
    public boolean tabDoubleClicked = false;
    public String lastIdentifier = "";
    public String lastDeviceNo = "";
    public String lastOtpw = "";
    public String lastPushId = "";
    public Object lastNotificationAlert = null;
    public boolean pendingReloadMain = false;
    public boolean pendingReloadEShop = false;
    public boolean pendingReloadMy = false;
    public boolean pendingReloadMedia = false;
    public boolean pendingReloadStore = false;
    public boolean needsReload = false;
    public JSONArray pendingPushArray = null;
    public String businessId = "";
    public String pendingBusinessId = "";
    public String pendingFromSystemId = "";
    public String pendingFromUrl = "";
    public String pendingServiceId = "";
    public boolean loadingEnabled = true;
    public JSONArray blockedUrls = new JSONArray();
    public String appVersion = "";
    public boolean forceShowWebView = false;
    public boolean billReload = false;
    public boolean eShopReload = false;
    public boolean overviewReload = false;
    public boolean myReload = false;
    public boolean hamiReload = false;
    public boolean mediaReload = false;
    public boolean storeReload = false;
    public boolean hamiEnabled = false;
    public String hamiIcon = "";
    public String hamiIconFocus = "";
    public String hamiColor = "#666666";
    public String hamiColorFocus = "#1E6FD9";
    public String hamiUrl = "";
    public String hamiButtonLabel = "";
    public boolean hamiBannerVisible = false;

    /**
     * Returns the shared instance; every caller in this class also goes through it, so all state
     * lives in one object.
     */
    public static utilitys getInstance(){
        return instance;
    }

    /**
     * Strips every single quote; null or empty input gives "", so "'5000'" becomes "5000".
     */
    public String decodeCmd(String input){
        if(TextUtils.isEmpty(input))
            return "";
        return input.replace("'", "");
    }

    /**
     * Turns null into "" and passes every other string, including "", through unchanged.
     */
    public String safeString(String input){
        if(TextUtils.isEmpty(input))
            return "";
        return input;
    }

    /**
     * Produces one key/value pair without braces, for appending after a comma in getPageUrl; the
     * time uses the yyyy/MM/dd HH:mm:ss pattern, and if formatting throws the value is sent empty.
     */
    public String getParamsJson() {
        String s = "";
        try {
            s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TRADITIONAL_CHINESE)
                    .format(new Date());
        } catch (Exception ignored) {
        }
        return String.format("\"paramsSendTime\":\"%s\"", s);
    }

    /**
     * Reads active push messages from the PushInfo table, newest first, into a JSON array string
     * stored in pushMessagesJson; getPageUrl calls it for the AppMessage section.
     */
    public final void loadPushMessages(Context context) {
        pushMessagesJson = "";
        JSONArray jsonArray = new JSONArray();

        ensureDatabase(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Times are stored and compared as text in the yyyy/MM/dd HH:mm:ss form; with zero-padded
        // fields written largest unit first, string order matches time order, so this keeps
        // messages started before now and ending after now.
        String selection = "type in ("+pushTypeFilter+") and iscancel=? and starttime<? and endtime>?";
        String[] selectionArgs = { "false",
                getInstance().nowTimestamp(),
                getInstance().nowTimestamp()};
        // The column order here fixes the indexes read below: 0 is the key, 8 is the read flag and
        // 9 is the stored return value.
        Cursor cursor = db.query("PushInfo", new String[]{"MSGkey","actid","type","title","content","deviceno","starttime","endtime","isread","returnvalue"}, selection, selectionArgs, null, null, "starttime desc");
        // On an empty result moveToFirst leaves the cursor after the last row, the loop never runs
        // and the stored result is "[]".
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JSONObject messageJson = new JSONObject();
            messageJson.put("msgKey", cursor.getString(0));
            messageJson.put("actId",cursor.getString(1));
            messageJson.put("msgType",cursor.getString(2));
            messageJson.put("title",cursor.getString(3));
            messageJson.put("content",cursor.getString(4));
            messageJson.put("deviceNo",cursor.getString(5));
            messageJson.put("startTime",cursor.getString(6));
            messageJson.put("endTime",cursor.getString(7));
            // The read flag is stored as text; only a case-insensitive "true" gives 1, and
            // anything else, null included, gives 0.
            messageJson.put("isRead",Boolean.parseBoolean(cursor.getString(8)) ? 1:0);
            // JSONValue.parse returns null for unparseable text, and in that case isAll is left
            // out; a parsed object must hold an "isall" key, since its value is converted with
            // toString.
            JSONObject returnValueJson = (JSONObject) JSONValue.parse(cursor.getString(9));
            if(returnValueJson!=null) messageJson.put("isAll",Boolean.parseBoolean(returnValueJson.get("isall").toString()) ? 1:0);
            jsonArray.add(messageJson);
            cursor.moveToNext();
        }
        // Cursor, database and helper are closed in that order before the result is published, so
        // the next database call reopens through the helper.
        cursor.close();
        db.close();
        closeDatabase();
        pushMessagesJson = jsonArray.toString();
    }

    /**
     * Maps a push type code to the Chinese label used as the notification channel name on newer
     * systems; any code not listed, including codes from the filter such as "mb", gets the generic
     * other-notice label, and a null code throws.
     */
    public final String getPushTypeTitle(String msgType) {
        switch(msgType) {
            case "ctb":
                return "申購通知";
            case "cta":
                return "加購通知";
            case "ctd":
                return "退租通知";
            case "bm":
                return "帳單通知";
            case "pm":
                return "繳費通知";
            case "rc":
                return "費率推薦";
            case "sa":
                return "系統訊息";
            case "pa":
                return "公告訊息";
            case "dtw":
            case "dts":
            case "dto":
                return "行動上網用量通知";
            default:
                return "其他通知";
        }
    }

    /**
     * Formats the current time with the caller's pattern using the Traditional Chinese locale.
     */
    public String getCurrentTime(String format) {
        return new SimpleDateFormat(format, Locale.TRADITIONAL_CHINESE).format(new Date());
    }

    /**
     * Parses with the device's default locale; if the text does not match the pattern, the
     * Calendar keeps the current time instead of signalling failure.
     */
    public Calendar parseCalendar(String time, String format) {
        DateFormat f = new SimpleDateFormat(format);
        Calendar c = Calendar.getInstance();
        try {
            Date d = f.parse(time);
            c.setTime(d);
        } catch (Exception ignored) {
        }
        return c;
    }
    /**
     * Same pattern as the start and end times stored in PushInfo, which the queries compare
     * against as text.
     */
    public String nowTimestamp() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TRADITIONAL_CHINESE).format(
                new Date());
    }


    /**
     * Returns a decimal string of a random value from 0 up to limit minus one; limit must be
     * positive or nextInt throws.
     */
    public String getInterval(int limit) {
        SecureRandom rand = new SecureRandom();
        rand.setSeed(new Date().getTime());
        return String.valueOf(rand.nextInt(limit));
    }


    /**
     * Besides returning the shared Volley queue, this records the context in the field other
     * helpers rely on; the queue is built from the first context passed and reused afterwards,
     * while the field follows the latest call.
     */
    public RequestQueue getRequestQueue(Context context) {
        this.context = context;
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    /**
     * True only for a JSON object with at least one key: "{}" gives false, text that does not
     * parse gives null and false, and an array fails the cast, which is caught, giving false.
     */
    public boolean isJsonObject(String json){
        boolean blnRtn = false;

        try {
            JSONObject jsonObject = (JSONObject) JSONValue.parse(json);
            if(jsonObject != null && !jsonObject.isEmpty()){
                blnRtn = true;
            }
        }catch (Exception e){}

        return blnRtn;
    }
    /**
     * Completion callback for the in-app rating flow; it ignores the outcome.
     */
    public static void onReviewComplete(Task task) { }

    /**
     * Non-cancelable prompt; the rate button tries the market scheme first, then the web store
     * page, and does nothing when neither resolves to an activity.
     */
    public void showRateDialog(final Context context){
        new AlertDialog.Builder(context)
            .setTitle("到Google Play評分，讓我們能提供更好的服務吧 \uD83D\uDE0A")
            .setCancelable(false)
            .setPositiveButton("評分", (dialog,which)->{
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
            })
            .setNegativeButton("取消", (dialog,which)->{
            })
            .show();
    }

    /**
     * The cast runs before any listener is attached, so the context must be an AppCompatActivity;
     * if requesting the rating flow fails or throws, the plain rate dialog is shown instead.
     */
    public void openReview2(Context activity) {
        AppCompatActivity baseActivity = (AppCompatActivity) activity;
        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(baseActivity, reviewInfo)
                            .addOnCompleteListener(taskFlow -> onReviewComplete(taskFlow));
                } else {
                    showRateDialog(activity);
                }
            } catch (Exception ex) {
                showRateDialog(activity);
            }
        });
    }


    /**
     * Uses the context field, so getRequestQueue must have run; the builder is created once with a
     * placeholder, cross-fade and listener, and the same instance is returned to every caller.
     */
    public RequestBuilder<PictureDrawable> svgLoader() {
        if (pictureRequest == null) {
            pictureRequest = ((RequestBuilder<PictureDrawable>) com.bumptech.glide.Glide.with(context)
                    .as(PictureDrawable.class)
                    .placeholder(R.drawable.banner_default))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new PictureRequestListener());
        }
        return pictureRequest;
    }

    /**
     * Reads a string from the default preferences; a missing key or any error gives "".
     */
    public String getPreference(Context context, String key) {
        String res = "";
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            res = sharedPrefs.getString(key, "");
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * On Android O and later the push type code becomes the channel id and its label from
     * getPushTypeTitle becomes the channel name; older versions build a notification without a
     * channel.
     */
    public void showNotification(Context context, String push_msg, String channel_id, String msgkey, String subject,String othertype){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String channelNameStr = getPushTypeTitle(channel_id);
            showOreoNotification(context, push_msg,channel_id,channelNameStr,msgkey,subject,othertype);

        } else{
            showCompatNotification(context, push_msg,msgkey,subject,othertype);
        }
    }
    /**
     * Posts under id 1, so each new notification replaces the previous one; subject and othertype
     * must be non-null because equals is called on them, and an empty subject gets the default
     * title.
     */
    public final void showCompatNotification(Context context, String push_msg, String msgkey, String subject,String othertype) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(subject.equals("") ? "星海電信推播訊息通知" : subject)
                .setSmallIcon(R.drawable.push_icon)
                .setAutoCancel(true)
                .setContentText(push_msg);

        // Tapping opens MainActivity with the message key and content, so that activity can tell
        // it was started from a notification.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("isNotify", true);
        resultIntent.putExtra("msgkey", msgkey);
        resultIntent.putExtra("pushcontent", push_msg);

        if(othertype.equals("isFakeCellsiteNotify")) {
            resultIntent.putExtra("isFakeCellsiteNotify", true);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent whose extras are replaced by the newest message.
        notificationBuilder.setContentIntent(PendingIntent
                .getActivity(context,
                        0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * The second string argument is the type code used as channel id; the third holds the
     * channel's display name.
     */
    public final void showOreoNotification(Context context,String push_msg, String channel_id, String CHANNEL_ID, String msgkey, String subject, String othertype){


        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("isNotify", true);
        resultIntent.putExtra("msgkey", msgkey);
        resultIntent.putExtra("pushcontent", push_msg);

        if(othertype.equals("isFakeCellsiteNotify")) {
            resultIntent.putExtra("isFakeCellsiteNotify", true);
        }

        PendingIntent resultPendingIntent;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            //S 以上須明確指定 PendingIntent 的可變性
             resultPendingIntent = PendingIntent
                    .getActivity(context,
                            0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
        }else{
             // Versions below S take FLAG_UPDATE_CURRENT alone, without a mutability flag.
             resultPendingIntent = PendingIntent
                    .getActivity(context,
                            0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }



        // A channel is created for the type code on every call; createNotificationChannel on an
        // existing id keeps it and only updates values such as its name.
        NotificationChannel notificationChannel = NotificationChannelHelper.createChannel(channel_id, CHANNEL_ID, 2);
        notificationChannel.setShowBadge(true);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);
        Notification notification = NotificationBuilders.builderFor(context, channel_id)
                .setSmallIcon(R.drawable.push_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_round))
                .setContentTitle(subject.equals("") ? "星海電信推播訊息通知" : subject)
                .setContentText(push_msg)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .build();

        // Same fixed id 1 as the compat path, so here too only the latest push stays visible.
        notificationManager.notify(1,notification);
    }

    /** An intent:// link becomes the intent it names, for browsable activities only; any other link a plain view. */
    public Intent viewIntent(String url) throws URISyntaxException {
        Intent intent;
        if (url.startsWith("intent://")) {
            // A malformed intent URI throws URISyntaxException to the caller.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector leaves only action, data and categories, so the link
            // cannot aim at a named class and resolves only to activities that match the added
            // browsable category.
            intent.setComponent(null);
            intent.setSelector(null);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // NEW_TASK lets the result be started from a non-activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts from the context field; when no app handles the market scheme it falls back to the
     * web page, and a failure there is not caught.
     */
    public void openPlayStore(String packageName) {
        try {
            Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            playStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(playStore);
        } catch (ActivityNotFoundException e) {
            Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            playStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(playStore);
        }
    }

    /**
     * True when the active network is connected or connecting, or when the mobile network is;
     * otherwise, and on any exception, the offlineFallback value is returned.
     */
    public boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            NetworkInfo mobNetInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

                return true;
            }

            if (mobNetInfo != null && (mobNetInfo.getState() == NetworkInfo.State.CONNECTED || mobNetInfo.getState() == NetworkInfo.State.CONNECTING)) {
                return true;
            }
        } catch (Exception ex) {
            return offlineFallback;
        }

        return offlineFallback;
    }

    /**
     * For URL and id types, reads the string resource once and caches it in the matching field;
     * later calls return the cache even with another context. A null type gives "".
     */
    public String getSysInfo(SysInfoType url_type, Context context) {
        if (url_type == null)
            return "";
        switch (url_type) {
            case SERVER_URL: {
                if (serverUrl.equals(""))
                    serverUrl = context.getResources().getString(R.string.server_url);
                return serverUrl;
            }
            case SERVER_URL_DEVELOPE: {
                if (serverUrlDevelop.equals(""))
                    serverUrlDevelop = context.getResources().getString(R.string.server_develop_url);
                return serverUrlDevelop;
            }
            case SERVER_URL_MY: {
                if (serverUrlMy.equals(""))
                    serverUrlMy = context.getResources().getString(R.string.server_my_url);
                return serverUrlMy;
            }
            case AUTHMEMBER_URL: {
                if (authMemberUrl.equals(""))
                    authMemberUrl = context.getResources().getString(R.string.authmember_url);
                return authMemberUrl;
            }
            case GCM_SENDER_ID: {
                if (gcmSenderId.equals(""))
                    gcmSenderId = context.getResources().getString(R.string.gcm_sender_id);
                return gcmSenderId;
            }
            case SERVER_104_URL: {
                if (server104Url.equals(""))
                    server104Url = context.getResources().getString(R.string.server104_url);
                return server104Url;
            }
            // Avoids repeating the brand: manufacturer "Acme" with model "Acme_X1" gives "Acme
            // X1", while "acme" with model "X1" gives "ACME X1"; results are cut to 20 characters.
            case DEVICE_MODEL: {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                String ret;
                if (model.toUpperCase(Locale.US).startsWith(manufacturer.toUpperCase(Locale.US))) {
                    ret = model.replace("_", " ");
                } else {
                    ret = manufacturer.toUpperCase(Locale.US) + " " + model;
                }
                if (ret.length() > 20)
                    ret = ret.substring(0, 20);
                return ret;
            }
            case SIGNATURE_HASH:
                return getSignatureHash(context);
        }
        return "";
    }
    /**
     * Each signature overwrites the previous one, so the result is the decimal hashCode of the
     * last signature listed; any failure gives "".
     */
    public final String getSignatureHash(Context context) {
        String hash = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
                hash = String.valueOf(signature.hashCode());
        } catch (Exception e) {
        }
        return hash;
    }



    /**
     * Pairs a main URL with a development URL; the two match in every constant shown, and two
     * constants hold empty strings.
     */
    public enum HybridURL {
        HB_COVERAGE("https://coverage.telco.example/coverage/tw.html", "https://coverage.telco.example/coverage/tw.html"),
        HB_ORDER("https://www.telco.example/home/consumer/member/order/querytype1", "https://www.telco.example/home/consumer/member/order/querytype1"),
        HB_LUCKYGAME("", ""),
        HB_ANNOUNCEMENT("", "");


        private String value;
        private String valueDev;


        HybridURL(String v) {
            this.value = v;
            this.valueDev = v;
        }

        HybridURL(String value, String valueD) {
            this.value = value;
            this.valueDev = valueD;
        }

        public String value() {
            return this.value;
        }

        public String valueDev() {
            return this.valueDev;
        }
    }

    /**
     * Numeric codes with gaps; fromValue scans all constants and returns null for an unused code
     * such as 4.
     */
    public enum SysInfoType {
        SERVER_URL(0),
        GCM_SENDER_ID(1),
        SERVER_URL_MY(2),
        SERVER_URL_DEVELOPE(3),
        AUTHMEMBER_URL(5),
        DEVICE_MODEL(10),
        SERVER_104_URL(11),
        SIGNATURE_HASH(20);

        private final int value;

        SysInfoType(int value) {
            this.value = value;
        }

        public static SysInfoType fromValue(int v) {
            for (SysInfoType c : SysInfoType.values())
                if (c.value == v)
                    return c;
            return null;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Selects the unit getTimeDiff converts its millisecond difference into.
     */
    public enum DateTimeType {
        DT_YEAR(0),
        DT_MONTH(1),
        DT_WEEK(2),
        DT_DAY(3),
        DT_HOUR(4),
        DT_MINUTE(5),
        DT_SECOND(6);
        private int value;

        DateTimeType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Each constant carries a raw code, a title and one target: a service page name, a dashboard
     * position, a HybridURL or an activity class. Targets a constructor does not set keep their
     * defaults of "", 0 or null, so callers can test which one is present.
     */
    public enum RedirType {

        RD_PROFILE(1000, "資費合約", "Contract"),
        RD_DASHBOARD_BILL(2000, "帳單繳費", 2),
        RD_BILLDETAIL(2001001, "待繳帳單明細", 2),
        RD_BILLNOW(2001002, "帳單繳費", 2),
        RD_BILLHISTORY(2001003, "帳單繳費", 2),
        RD_DASHBOARD_BILL_2(20009, "帳單繳費", "Bill"),
        RD_BILLDETAIL_2(20010019, "待繳帳單明細", "Bill"),
        RD_BILLNOW_2(20010029, "帳單繳費", "Bill"),
        RD_BILLHISTORY_2(20010039, "帳單繳費", "Bill"),
        RD_PUSHMSG(4000, "我的訊息", "AppMessage"),
        RD_EDESK(5000, "e櫃檯", defaultDashboardPosition),
        RD_RATIOADJUST(5001, "更改行動電話費率", "MobileRateChange"),
        RD_EBILL(5002, "電子帳單申請異動", "EBill"),
        RD_BILL3(5003, "帳單繳費",2),
        RD_TROUBLE(5004, "故障報修", "Trouble"),
        RD_ORDERQUERY(5005, "供裝查詢", defaultDashboardPosition),
        RD_ESHOP(5006, "星海電信官網-線上申辦", defaultDashboardPosition),
        RD_ADDVALUE(5007, "加值服務", defaultDashboardPosition),
        RD_SMSBILL(5009, "簡訊帳單申請異動", "SMSBill"),
        RD_BANDWIDTH(5010, "HiNet頻寬分流", "Bandwidth"),
        RD_AUTOPAYMENT(5011, "定期付款設定", "AutoPayment"),
        RD_STATICIP(5012, "HiNet非固定制固定IP申請", "HiNetStaticIp"),
        RD_ORDER(5013, "網路門市申請查詢", HybridURL.HB_ORDER),
        RD_MODRESET(5014, "MOD密碼重置", "ModReset"),
        RD_HINETRESET(5015, "HiNet密碼重置", "HiNetReset"),
        RD_RECHARGE(5016, "儲值卡加值及查詢", "Recharge"),
        RD_BILLSETTING(5017, "帳單設定", defaultDashboardPosition),
        RD_SMSBILLFORFIX(5018, "固網簡訊帳單", "SMSBillForFix"),
        RD_BILLADDR(5019, "更改帳單寄送地址", "BillAddress"),
        RD_PROCESS(5020, "固網申裝移進度查詢", "Process"),
        RD_REMINDQUERY(50201, "裝移機進度查詢-個人或公司身分辦理應備證件 (沒有上傳證件)", "RemindVerificationNotUpload"),
        RD_REMINDVERIFICATION(50202, "裝移機進度查詢-個人或公司身分辦理應備證件 (已上傳證件)", "RemindVerificationUpload"),
        RD_ERECEIPT(5021, "補寄電子單據", "EReceipt"),
        RD_CALLDETAILS(5022, "申請單次通話明細", "CallDetails"),
        RD_DIRECTCARRIERBILLING(5023, "行動帳單代收", "DirectCarrierBilling"),
        RD_VOLTEAPPLY(5024, "VoLTE(高清通話)申請", "VoLTEApply"),
        RD_MOBILESUSPENDRESUME(5025, "行動電話停復話", "MobileSuspendResume"),
        RD_ACCESS(6000, "貼心服務", defaultDashboardPosition),
        RD_ACCESSMOBILEUSAGE(6002, "行動未出帳用量 ", "MobileUsage"),
        RD_ACCESS1(6003, "常用查詢", defaultDashboardPosition),
        RD_ACCESS2(6003001, "網內外門號", "QueryInOutDevice"),
        RD_ACCESSPUK(6003002, "行動電話鎖卡解碼 (PUK)", "PUK"),
        RD_ACCESS3(6003003, "HamiPoint查詢", defaultDashboardPosition),
        RD_ACCESS4(6003004, "我的熱線", "H5"),
        RD_ACCESS5(6003005, "F2熱線", defaultDashboardPosition),
        RD_ACCESS6(6003006, "行動網路涵蓋率查詢", HybridURL.HB_COVERAGE),
        RD_ACCESS7(6003007, "Starsea WiFi", defaultDashboardPosition),
        RD_MOBILETEST(6003008, "行動上網品質量測", defaultDashboardPosition),
        RD_HAMIPOINT(6004, "點數專區", defaultDashboardPosition),
        RD_HPOINTHISTORY(6004001, "點數歷程", defaultDashboardPosition),
        RD_HPOINTEXCHANGE(6004002, "點數兌換", defaultDashboardPosition),
        RD_HPOINTSHARE(6004003, "點數轉贈", defaultDashboardPosition),
        RD_ACCESS8(6005, "費率說明", defaultDashboardPosition),
        RD_MOBILERATESUGGESTION(6005001, "行動費率推薦", "MobileRateSuggest"),
        RD_TELRATESUGGESTION(6007, "市話費率推薦", "TelRateSuggest"),
        RD_DARLING(6006, "來電答鈴", defaultDashboardPosition),
        RD_ONENUMBER(6008, "OneNumber服務申請資格查詢", "OneNumber"),
        RD_ESIM(6009, "eSIM服務申請", "eSIM"),
        RD_ADBLOCK(6010, "拒收企業簡訊", "Adblock"),
        RD_RX(7000, "國際漫遊", "Roaming"),
        RD_RXADD(7001, "國際漫遊購買方案", "Roaming"),
        RD_RXPROMO(7001001, "國際漫遊上網快閃促銷", "Roaming"),
        RD_RXADDON(7001002, "國際漫遊到量加購", "Roaming"),
        RD_SERVICECENTER(8000, "服務據點", "ServiceCenter"),
        RD_SERVICECENTER1(8001, "附近門市", "ServiceCenter"),
        RD_SERVICECENTER2(8002, "門市查詢", "ServiceCenter"),
        RD_SIGNLANGUAGE(8005, "手語客服預約", "Signlanguage"),
        RD_SERVICECENTER3(8001001, "服務據點", "ServiceCenter"),
        RD_SERVICECENTERHISTORY(8001002, "門市預約紀錄", "ServiceCenter"),
        RD_MOBILEUSAGE(9000, "上網量專區", defaultDashboardPosition),
        RD_HOTSPOTPURCHASE(901002002, "熱點分享量", "Addon"),
        RD_USAGEVOUCHER(9001003, "勁爽加量包", "CoolAddon"),
        RD_USAGEMOTIFY(9002, "行動上網量通知", "UsageNotify"),
        RD_USAGEHISTORY(9003, "行動歷史上網量", "DataUsageHistory"),
        RD_5GMGM(10001, "5G MGM推薦活動", "5G-MGM"),
        RD_FIXEDLINEMGM(10002, "HiNet客戶登記成為推薦人", "FixedlineMGM"),
        RD_PREPAIDPORTAL(11000, "預付卡專區", defaultDashboardPosition),
        RD_PREPAIDSTORE(110001, "預付卡儲值", "PrepaidTopUp"),
        RD_PREPAID45(110002, "預付卡4輸5", "Prepaid45"),
        RD_PREPAIDSUBSCRIBER(110003, "預付卡門號資訊", "PrepaidSubScriber"),
        RD_PREPAIDPURCHASE(110004, "預付卡主帳購買", "PrepaidPurchase"),
        RD_PREPAIDNOTIFY(110005, "預付卡通知設定", "PrepaidNotify"),
        RD_VOICECOMMAND(13000, "星海小幫手", WebViewChatbotActivity.class),
        RD_COUPON01(14000, "新春抽抽樂", "HappyLNY"),
        RD_COUPON02(14001, "我的幸運神射手2023", "HappyDarts"),
        RD_COUPON03(14002, "好運抽抽樂", "LuckyDraw"),
        RD_COUPON04(14003, "羽你同樂", "BadmintonSignin"),
        RD_COUPON05(14004, "羽你同樂參加紀錄", "BadmintonRecord"),
        RD_COUPON06(14005, "一擊奪金", "Taekwondo"),
        RD_COUPON07(14005001, "一擊奪金參加紀錄", "TaekwondoRecord"),
        RD_COUPON08(14006,"2024雙11點數爭霸戰", "Double112024"),
        RD_COUPON09(14006001, "2024雙11點數爭霸戰參加紀錄", "Double112024Record"),
        RD_5GPURCHASE(15000, "5G加購服務", "Addon"),
        RD_5GSHARE(16000, "5G流量轉贈", "DataTransfer"),
        RD_5GSHAREHISTORY(16000001, "5G流量轉贈紀錄", defaultDashboardPosition),
        RD_VIPMAIN(99001, "會員專區", defaultDashboardPosition),
        RD_ACCOUNT(9900100, "我的帳號", "Account"),
        RD_SETTINGEMAIL(9900101, "電子郵件設定", defaultDashboardPosition),
        RD_SETTINGPHONE(9900102, "手機號碼設定", defaultDashboardPosition),
        RD_SETTINGBIRTH(9900103, "生日設定", defaultDashboardPosition),
        RD_SETTINGAUTH(9900104, "身分認證設定", "PidSetting"),
        RD_SETTINGCLEAR(9900105, "清除已查詢資訊", defaultDashboardPosition),
        RD_SETTINGFAKE2G(9900106, "2G偽基地台偵測功能設定", "DetectFake2GSetting"),
        RD_DASHBOARD_MAIN(99002, "首頁", 1),
        RD_DASHBOARD_3(99994, "線上申請", 3),
        RD_DASHBOARD_8(99990, "兌點購物", 8),
        RD_DASHBOARD_7(99991, "樂讀影音", 7),
        RD_DASHBOARD_MY(99992, "我的", 5),
        RD_APPABOUT(99996, "關於", "AppAbout"),
        RD_MORESERVICE(99997, "更多服務", defaultDashboardPosition),
        RD_LOGIN(99998, "登入/登出", MultiLoginActivity.class),
        RD_DASHBOARD_APPLY(12301, "線上申請", 3),
        RD_DASHBOARD_OVERVIEW(12302, "服務總覽", 4),
        RD_WITHHOLDINGPAYMENT(12305, "申請轉帳代繳", "WithholdingPayment"),
        RD_SEARCH(12306, "搜尋", "Search"),
        RD_DEVICEMENUSETTING(12307, "設備號碼清單", "DeviceMenuSetting"),

        /**
         * Returned by parseRedirType for any int-sized numeric code that matches no other
         * constant.
         */
        RD_CMD(0, "", "Cmd_");

        private int value;
        private int DashboardPosition = 0;
        private Class<?> intentClass = null;

        private String ServiceName = "";
        private String ServiceTitle = "";

        private HybridURL ServiceURL = null;

        /**
         * Static form of value(); parseRedirType compares codes through it.
         */
        public static int getRawValue(RedirType type) {
            return type.value;
        }

        RedirType(int value) {
            this.value = value;

        }

        RedirType(int value, String title, String name) {
            this.value = value;
            this.ServiceTitle = title;
            this.ServiceName = name;

        }

        RedirType(int value, String title, int dashPos) {
            this.value = value;
            this.ServiceTitle = title;
            this.DashboardPosition = dashPos;
        }

        RedirType(int value, String title, HybridURL url) {
            this.value = value;
            this.ServiceTitle = title;
            this.ServiceURL = url;
        }

        RedirType(int value, String title, Class<?> cls) {
            this.value = value;
            this.ServiceTitle = title;
            this.intentClass = cls;
        }

        public int value() {
            return this.value;
        }

        public int getDashboardPosition() {
            return this.DashboardPosition;
        }

        public Class<?> getIntetClass() {
            return this.intentClass;
        }

        public String getServiceName() {
            return this.ServiceName;
        }

        public String getTitle() { return this.ServiceTitle; }

        /**
         * Only the first URL of the pair is returned, never the development one; constants without
         * a HybridURL give "".
         */
        public String getURL()
        {
            if(this.ServiceURL != null)
            return this.ServiceURL.value();
            else
                return "";
        }

        public HybridURL getURLType(){
            return this.ServiceURL;
        }
    }

    // 數字代碼或頁面名稱轉換為 RedirType
    public RedirType parseRedirType(String text) {
        // Numbers below Integer.MAX_VALUE are matched by raw code, larger numbers are checked
        // against one special value, and text that is not a number falls to the name switch in the
        // catch block; text must not be null, since the catch calls toLowerCase on it.
        try {
            if (Long.parseLong(text) < Integer.MAX_VALUE) {
                int key = Integer.parseInt(text);

                // With billing turned off, code 2000 and codes 2001001 to 2001003 are all
                // rewritten to 20010039, so for example "2001002" resolves to RD_BILLHISTORY_2
                // instead of RD_BILLNOW.
                if(!billEnabled) {
                    switch (key) {
                        case 2000:
                            key = 20010039;
                            break;
                        case 2001001:
                        case 2001002:
                        case 2001003:
                            key = 20010039;
                            break;
                    }
                }

                // Constants are scanned in declaration order and the first equal code wins; "0"
                // matches RD_CMD directly.
                for (RedirType type : RedirType.values()) {
                    if (RedirType.getRawValue(type) == key)
                        return type;
                }

                return RedirType.RD_CMD;

            } else {
                // Numbers of int size or more reach here; only "9001002002" maps, and anything
                // else, including exactly "2147483647", falls through to null.
                if (!text.isEmpty())
                    switch (text) {
                        case "9001002002":
                            return RedirType.RD_HOTSPOTPURCHASE;
                    }
            }
        } catch (Exception e) {
            // Names are matched case-insensitively, so "Bill" and "BILL" both give
            // RD_DASHBOARD_BILL; unknown names fall through to null.
            switch (text.toLowerCase()) {
                case "account":
                    return RedirType.RD_ACCOUNT;
                case "search":
                    return RedirType.RD_SEARCH;
                case "my":
                    return RedirType.RD_DASHBOARD_MY;
                case "bill":
                    return RedirType.RD_DASHBOARD_BILL;
                case "main":
                    return RedirType.RD_DASHBOARD_MAIN;
                case "appmessage":
                    return RedirType.RD_PUSHMSG;
                case "overview":
                    return RedirType.RD_DASHBOARD_OVERVIEW;
                case "devicemenusetting":
                    return RedirType.RD_DEVICEMENUSETTING;
                case "appabout":
                    return RedirType.RD_APPABOUT;
                case "withholdingpayment":
                    return RedirType.RD_WITHHOLDINGPAYMENT;
            }

        }
        return null;
    }

    /**
     * Rebuilds the query in original name order with the key's value swapped: "?a=1&b=2" with b
     * set to 9 gives "?a=1&b=9", and with c set to 9 gives "?a=1&b=2&c=9". Repeated names keep
     * only their first value.
     */
    public static Uri replaceQueryParameter(Uri uri, String key, String newValue) {
        Set<String> paramNames = uri.getQueryParameterNames();
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : paramNames) {
            builder.appendQueryParameter(name, name.equals(key) ? newValue : uri.getQueryParameter(name));
        }
        if (!paramNames.contains(key)) {
            builder.appendQueryParameter(key, newValue);
        }
        return builder.build();
    }

    // 將 Uri 的其他查詢參數附加到開啟 App 的參數字串
    public void appendQueryParams(Uri uri) {
        // Skips the cmd, source and identifier parameters and escapes the rest, so
        // "?cmd=5000&tab=x" appends ,"tab":"x".
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals("cmd") && !name.equals("source") && !name.equals("identifier")) {
                extraParams += String.format(",\"%s\":\"%s\"",
                        JSONObject.escape(name), JSONObject.escape(uri.getQueryParameter(name)));
            }
        }
    }

    // 將「X分Y秒」轉為秒數，並去除「則」字
    public String parseDurationMinutes(JSONObject json, String key, String defaultValue) {
        // Worked cases: "3分20秒" splits at 分 into 3 and 20 and gives "200"; "45秒" has no 分 and
        // gives "45"; "--" gives "0"; "12則" gives "12". A missing or null key, or digits that fail
        // to parse, give defaultValue.
        try {
            if (json.containsKey(key) && json.get(key) != null) {
                String value = json.get(key).toString();
                if (value.equals("--")) {
                    return "0";
                }
                if (value.contains("秒")) {
                    String minutes = value.indexOf("分") >= 0 ? value.substring(0, value.indexOf("分")) : "0";
                    // The seconds part is taken up to the last character, so 秒 has to be the final
                    // character.
                    String seconds = value.indexOf("分") >= 0 ? value.substring(value.indexOf("分") + 1, value.length() - 1)
                            : value.substring(0, value.length() - 1);
                    return String.valueOf(Integer.parseInt(minutes) * 60 + Integer.parseInt(seconds));
                }
                if (value.contains("則")) {
                    return value.replace("則", "");
                }
                return value;
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Builds the common request headers; the advertising id is fetched through the context field,
     * not the parameter, and a failure leaves it empty, while "page" is the simple class name of
     * the context passed in.
     */
    public HashMap getBaseHeaders(Context context) {
        HashMap map = new HashMap<>();
        String appVersion = "";
        if (adId.equals("")) {
            try {
                // This lookup is a blocking call; its result is cached in adId so later calls skip
                // it.
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context.getApplicationContext());
                getInstance().adId = advertisingIdInfo.getId();
            } catch (Exception ignored) {
            }
        }
        map.put("adid", getInstance().adId);
        map.put("page", context.getClass().getSimpleName());
        map.put("systemversion", Build.VERSION.RELEASE);
        try {
            appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception ignored) {
        }
        map.put("appversion", appVersion);
        map.put("loginid", LoginManager.getInstance().loginId);
        map.put("source", "APP");
        return map;
    }

    /**
     * Hashes the platform-default bytes of the text and writes two lowercase hex digits per byte,
     * padding single digits, for a 32-character result; "" only if MD5 is unavailable.
     */
    public String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte[] hash = digest.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(hash[i] & 0xff);
                while (hex.length() < 2)
                    hex = "0" + hex;
                buffer.append(hex);
            }
            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public float getScreenWidth() {
        return screenWidth;
    }
    public float getScreenHeight() {
        return screenHeight;
    }
    public float getFontScale(){ return fontScale; }

    public float getBaseDensity() {
        return baseDensity;
    }

    /**
     * Note the argument order, height before width; the values are stored in the static fields
     * that every instance shares.
     */
    public void setScreenInfo(float _baseDensity, float _screenHeight, float _screenWidth, float _fontScale) {
        baseDensity = _baseDensity;
        screenWidth = _screenWidth;
        screenHeight = _screenHeight;
        fontScale = _fontScale;
    }

    public int getCount() {
        return pendingCount;
    }

    public void setCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * True only for a positive count; zero and negative counts give false.
     */
    public boolean hasPendingCount() { return pendingCount > 0; }

    /**
     * Returns "" for unknown method names, for null answers from the telephony manager and when a
     * call throws, for example when a permission is missing.
     */
    public String getTelephonyInfo(Context context, String method_name){

                String ret = "";
                try {
                    TelephonyManager telemamanger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    switch (method_name) {
                        case "SubscriberId":
                            // Above API 28 no subscriber id is read: because the expression starts
                            // with the string "46", each length modulo 10 is appended as a digit
                            // rather than added, so a 12-character board and 7-character brand
                            // start "4627" and the result has 15 characters.
                            if (Build.VERSION.SDK_INT > 28)
                                return "46" +
                                        Build.BOARD.length()%10+ Build.BRAND.length()%10 +
                                        Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                                        Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                                        Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
                                        Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                                        Build.TAGS.length()%10 + Build.TYPE.length()%10 +
                                        Build.USER.length()%10;

                            else {
                                ret = telemamanger.getSubscriberId();
                                if (ret != null)
                                    return ret;
                            }
                            break;
                        case "NetworkOperator":
                            ret = telemamanger.getNetworkOperator();
                            if (ret != null)
                                return ret;
                            break;
                        case "SimCountryIso":
                            ret = telemamanger.getSimCountryIso();
                            if (ret != null)
                                return ret;
                            break;
                        case "SimOperator":
                             ret = telemamanger.getSimOperator();
                            if (ret != null)
                            return ret;
                            break;
                        case "isNetworkRoaming":
                            // Gives the text "true" or "false".
                            return "" + telemamanger.isNetworkRoaming();
                    }
                } catch (Exception ex) {
                }

        return "";
    }


    /**
     * Leaves URLs that already go to the SSO request endpoints untouched. With SMS login, URLs on
     * the one matched host that lack "identifier=" get Source and Identifier appended with ? or &;
     * otherwise trusted URLs, given a non-empty token, are wrapped into a hex-encoded SSO host
     * request on the server URL.
     */
    public String appendRequestParams(String channelURL, Context context) {
        String urll = channelURL;

        if (!channelURL.toLowerCase().contains("chtmember/appssohostrequest")
                && !channelURL.toLowerCase().contains("chtmember/appssorequest")) {
            if (LoginManager.getInstance().smsLogin) {
                if ("www.telco.example".equalsIgnoreCase(Uri.parse(channelURL).getHost()) && !channelURL.contains("identifier=")) {
                    if (channelURL.contains("?"))
                        urll += "&Source=APP&Identifier=" + LoginManager.getInstance().deviceId;
                    else
                        urll += "?Source=APP&Identifier=" + LoginManager.getInstance().deviceId;
                }
            } else if (isTrustedUrl(urll)
                    && LoginManager.getInstance().otpwToken != null && !LoginManager.getInstance().otpwToken.equals("")) {
                // The uid is the member customer id when non-empty and the login id otherwise; the
                // channel URL is encoded so its own & and = stay inside one value.
                String intention =
                        "channelurl={channelurl}&uid={uid}&otpw={token}"
                                .replace("{channelurl}", Uri.encode(urll))
                                .replace("{uid}", ((LoginManager.getInstance().memberCustId != null) && !LoginManager.getInstance().memberCustId.equals("")) == true ? LoginManager.getInstance().memberCustId : LoginManager.getInstance().loginId)
                                .replace("{token}", LoginManager.getInstance().otpwToken);
                urll =
                        (getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context) + "CHTMember/appssohostrequest?intention={HEX}")
                            .replace("{HEX}", getInstance().toHex40(intention));
            }
        }

        return urll;
    }

    /**
     * The second parameter is a code string, not a Context. "OTT" builds an item request from the
     * live id found in it, "MAIN" a fixed item request; any other type leaves the object empty, so
     * the stored URL carries "{}".
     */
    public void openHamiVideo(String type, String context) {
        JSONObject viewJson = new JSONObject();
        switch(type.toUpperCase()) {
            case "OTT":
            {
                viewJson.put("actionType", "6");
                viewJson.put("itemId", extractOttLiveId(context));
                viewJson.put("liveType", "");
                viewJson.put("categoryStyle", "");
                break;
            }

            case "MAIN": {
                viewJson.put("actionType", "4");
                viewJson.put("itemId", "977");
                viewJson.put("liveType", "");
                viewJson.put("categoryStyle", "");
                break;
            }
        }
        // Uri.encode leaves letters, digits and underscore as they are, which is why openOttPlayer
        // can still find the live id marker in the encoded URL.
        getInstance().hamiVideoUrl = "hamivideo://" + Uri.encode(viewJson.toString());
    }

    /**
     * Writes the UTF-8 bytes as one positive number in lowercase hex, padded to at least 40
     * digits: "A" gives 38 zeros then "41", and longer text gives two digits per byte.
     */
    public String toHex40(String arg) {
        return String.format("%040x", new BigInteger(1, arg.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Counts positions from the end: the 2nd and 4th from last are always starred and the 6th only
     * when the text is longer than six, so "ABCDEFGHIJ" becomes "ABCD*F*H*J". Null throws and
     * empty gives "".
     */
    public String maskIdNumber(String text) {
        String result = "";

        for (int i = 0; i < text.length(); i++) {
            int u = (text.length() - i);

            if (u == 2 || u == 4)
                result += "*";
            else
                if (u == 6 && text.length() > 6) {
                    result += "*";
                } else
                result += text.substring(i, (i + 1));
        }

        return result;
    }
    /**
     * Keeps the first four characters and stars the rest, so "ABCDEFG" gives "ABCD***"; null gives
     * "".
     */
    public String formatDeviceNo(String text) {
        String result = "";
        if(text==null) return "";
        for (int i = 0; i < text.length(); i++) {
            if (i > 3)
                result += "*";
            else
                result += text.substring(i, (i + 1));
        }

        return result;
    }
    /**
     * Takes an amount that divided by 1024 twice gives the GB figure: 2097152 gives "2" GB,
     * 1572864 gives "1.500" GB since only ".000" is removed, and 512 falls below 1 and gives
     * "0.500" MB. The color attribute holds a literal placeholder the code does not fill.
     */
    public String formatQuota(Double integer) {
        Double quota = integer / (1024 * 1024);
        if(quota >= 1024){
            quota = quota / 1024.0;
            return  "<big><font color=\"#QuotaColor\">"+String.format("%.3f", quota).replace(".000","")+"</font></big> <small>TB</small>";
        }else if(quota >= 1){
           return  "<big><font color=\"#QuotaColor\">"+String.format("%.3f", quota).replace(".000","")+"</font></big> <small>GB</small>" ;
        }else{
            quota = integer / 1024.0;
           return  "<big><font color=\"#QuotaColor\">"+String.format("%.3f", quota).replace(".000","")+"</font></big> <small>MB</small>";
        }
    }

    /**
     * Falls back to the main video view when the stored URL carries no live id, then opens it in
     * the player app if installed or its store page if not; both paths use the context field.
     */
    public void openOttPlayer() {
        if(!getInstance().hamiVideoUrl.contains("OTT_LIVE_"))
            getInstance().openHamiVideo("Main", "");

        if(getInstance().isAppInstalled("com.galvonex.ottPlayer", context.getPackageManager())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getInstance().hamiVideoUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else
            getInstance().openPlayStore("com.galvonex.ottPlayer");
    }

    /**
     * Formatting now and parsing it back truncates now to the pattern's precision, so with a
     * date-only pattern a start ten days earlier gives 10 for DT_DAY and 1 for DT_WEEK; months
     * count as 30 days and years as 365.
     */
    public int getTimeDiff(String dateStart, String format, DateTimeType menuType){
        DateFormat df = new SimpleDateFormat(format.replace("-","/"),
                Locale.TRADITIONAL_CHINESE);
        Date d1 = null;
        String today = df.format(new Date());
        int diffDay = 0;
        try {
            d1 = df.parse(today);
            // Hyphens become slashes in both pattern and input and "T" becomes a space, so hyphen
            // and slash dates parse alike; on a parse failure the error is logged and 0 returned.
            Date d2 = df.parse(dateStart.replace("-","/").replace("T"," "));
            diffDay = (int) ((d1.getTime() - d2.getTime()) / (24 * 60 * 60 * 1000));
            switch(menuType){
                case DT_YEAR: diffDay = diffDay/365; break;
                case DT_MONTH: diffDay = diffDay/30; break;
                case DT_WEEK: diffDay = diffDay/7; break;
                case DT_DAY: diffDay = diffDay/1; break;
                case DT_HOUR: diffDay = (int) ((d1.getTime() - d2.getTime()) / (1 * 60 * 60 * 1000)); break;
                case DT_MINUTE: diffDay = (int) ((d1.getTime() - d2.getTime()) / (1 * 60 * 1000)); break;
                case DT_SECOND: diffDay = (int) ((d1.getTime() - d2.getTime()) / (1 * 1000)); break;
            }

        } catch (ParseException e) {
            Log.e(getClass().getName(),e.toString());
        }
        return diffDay;
    }

    /**
     * Same idea with a fixed seconds pattern; only hyphens are rewritten, so input with a "T"
     * fails to parse and gives 0.
     */
    public int getHoursSince(String dateStart){
    dateStart = dateStart.replace("-","/");
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TRADITIONAL_CHINESE);
        Date d1 = null;
        String today = df.format(new Date());
        int diffHour = 0;
        try {
            d1 = df.parse(today);
            Date d2 = df.parse(dateStart);
            diffHour = (int) ((d1.getTime() - d2.getTime()) / (60 * 60 * 1000));
        } catch (ParseException e) {

            e.getMessage();
        }

        return diffHour;
    }

    /**
     * API 33 and later need the PackageInfoFlags overload; the package counts as installed
     * whenever lookup does not throw NameNotFoundException.
     */
    public boolean isAppInstalled(String packagename, PackageManager packageManager) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(0);
                packageManager.getPackageInfo(packagename, flags);

            }else {
                packageManager.getPackageInfo(packagename, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the first "OTT_LIVE_" followed by at least one digit, so "x OTT_LIVE_12a" gives
     * "OTT_LIVE_12"; null, no marker or a marker without digits gives "".
     */
    public final String extractOttLiveId(String code) {
        if (code == null) return "";
        if(!code.contains("OTT_LIVE_")) return "";
        Pattern pattern = Pattern.compile("OTT_LIVE_\\d+");
        Matcher matcher = pattern.matcher(code);
        if (matcher.find())
            return matcher.toMatchResult().group(0);
        return "";
    }


    /**
     * Returns the class name of the first launcher activity belonging to this package, or null
     * when none is found; updateBadge stops its broadcast on null.
     */
    public static String getLauncherActivityName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : activities) {
            if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return info.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Checks run in order and stop at the first true: build tags, known su file paths, then a
     * shell lookup.
     */
    public static boolean isDeviceRooted() {
        return checkBuildTags() || checkSuperuserApk() || checkSuBinary();
    }
    public static boolean checkBuildTags() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }
    public static boolean checkSuperuserApk() {
        String[] superuserPaths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };

        for (String path : superuserPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
    public static boolean checkSuBinary() {
        Process process = null;
        try {
            // Any output line from the lookup means su was found; any Throwable, such as a missing
            // lookup binary, counts as not found, and the process is destroyed either way.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }


    // 回應若標示為加密，解密 Data 欄位
    public String decryptResponse(String response) {
        // The response must parse to a JSON object; only when "Encrypted" reads "true" and "Data"
        // exists is the data decrypted, otherwise the input comes back unchanged.
        String result = response;
        JSONObject jsonObject = (JSONObject) JSONValue.parse(response);
        if (jsonObject.containsKey("Encrypted") && jsonObject.get("Encrypted").toString().equals("true") && jsonObject.containsKey("Data")) {
            String data = jsonObject.get("Data").toString();
            // The key is derived from the package name of the context field and cut to 32
            // characters.
            String keyStr = context.getPackageName().replace("cust", "customer").replace("ser", "Ser");

            if (keyStr.length() > 32)
                keyStr = keyStr.substring(0, 32);

            // The IV comes from the device id or, when that is empty, a doubled fingerprint; it is
            // cut to 16 characters when longer, and shorter values are doubled once and then cut.
            String ivStr = LoginManager.getInstance().deviceId;
            if (ivStr.equals(""))
                ivStr = buildDeviceFingerprint() + buildDeviceFingerprint();
            if (ivStr.length() > 16)
                ivStr = ivStr.substring(0, 16);
            if (ivStr.length() < 16) {
                ivStr += ivStr;
                ivStr = ivStr.substring(0, 16);
            }

            CryptoHelper cryptoHelper = new CryptoHelper();
            result = cryptoHelper.decrypt(data, keyStr,ivStr);
        }

        return result;
    }

    // 解密回應中 data.ChtMemberInfoEN 欄位
    public String decryptResponse(String response, String keyStr) {
        // Here the caller supplies the key; a response without "data", or whose data object lacks
        // the member info field, is returned unchanged, and "data" must be a JSON object.
        String result = response;
        JSONObject jsonObject = (JSONObject) JSONValue.parse(response);
        if (!jsonObject.containsKey("data"))
            return result;
        JSONObject dataJson = (JSONObject) jsonObject.get("data");
        if (response.contains("ChtMemberInfoEN") && dataJson.containsKey("ChtMemberInfoEN")) {
            String memberInfo = dataJson.get("ChtMemberInfoEN").toString();

            String ivStr = LoginManager.getInstance().deviceId;
            if (ivStr.equals(""))
                ivStr = buildDeviceFingerprint() + buildDeviceFingerprint();
            if (ivStr.length() > 16)
                ivStr = ivStr.substring(0, 16);
            if (ivStr.length() < 16) {
                ivStr += ivStr;
                ivStr = ivStr.substring(0, 16);
            }

            CryptoHelper cryptoHelper = new CryptoHelper();
            result = cryptoHelper.decrypt(memberInfo, keyStr, ivStr);
        }

        return result;
    }

    /**
     * Only https URLs whose host equals a listed name, ignoring case, are trusted; subdomains of a
     * listed host do not match. One host is allowed only on three case-sensitive path prefixes,
     * and an http link or a URL without a host gives false.
     */
    public final boolean isTrustedUrl(String url){
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null)
            return false;
        String path = uri.getPath() == null ? "" : uri.getPath();
        switch (host.toLowerCase(Locale.US)) {
            case "www.telco.example":
            case "eshop.telco.example":
            case "pdpn.telco.example":
            case "telco-short.example":
            case "points.telco.example":
            case "event.points.telco.example":
            case "mall.telco.example":
            case "video.isp.example":
            case "vip.telco.example":
            case "invoice.telco.example":
            case "keeper.secure.isp.example":
                return true;
            case "member.telco.example":
                return path.startsWith("/mysettings") ||
                       path.startsWith("/chtdevice") ||
                       path.startsWith("/MyAccount");
            default:
                return false;
        }
    }

    // 依字型縮放比例還原各子元件的文字大小
    public void resizeTextViews(LinearLayout parentView){
        if (parentView == null) return;

        // Children are tested by exact class, so subclasses of TextView, EditText, Button or the
        // listed containers are skipped; known containers are searched to fixed depths and recurse
        // through LinearLayout.
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View currentView = parentView.getChildAt(i);

            // A null child ends the whole walk, including the children after it.
            if (currentView == null) return;
            if (currentView.getClass() == TextView.class) {
                TextView currentTv = (TextView) currentView;
                // The pixel size is divided by density and twice by font scale, and setTextSize
                // then treats the result as sp: at density 2 and scale 1.5, 48px becomes about
                // 10.67sp, drawn at 32px. Results above 100 are left alone.
                float textSize = currentTv.getTextSize() / baseDensity / fontScale / fontScale;
                if (textSize <= 100) currentTv.setTextSize(textSize);
            }else if (currentView.getClass() == EditText.class) {
                EditText currentTv = (EditText) currentView;
                float textSize = currentTv.getTextSize() / baseDensity / fontScale / fontScale;
                if (textSize <= 100) currentTv.setTextSize(textSize);
            }else if (currentView.getClass() == Button.class) {
                Button currentTv = (Button) currentView;
                float textSize = currentTv.getTextSize() / baseDensity / fontScale / fontScale;
                if (textSize <= 100) currentTv.setTextSize(textSize);
            } else if (currentView.getClass() == LinearLayout.class) {
                resizeTextViews((LinearLayout) currentView );
            } else if (currentView.getClass() == SwipeRefreshLayout.class) {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) currentView;
                for (int ii = 0; ii < swipeRefreshLayout.getChildCount(); ii++) {
                    if(swipeRefreshLayout.getChildAt(ii).getClass() == LinearLayout.class)
                        resizeTextViews((LinearLayout) swipeRefreshLayout.getChildAt(ii) );
                    else if(swipeRefreshLayout.getChildAt(ii).getClass() == ScrollView.class) {
                        for (int ss= 0; ss <  (((ScrollView) swipeRefreshLayout.getChildAt(ii)).getChildCount()); ss++) {

                            if(((ScrollView) swipeRefreshLayout.getChildAt(ii)).getChildAt(ss).getClass() == LinearLayout.class)
                                resizeTextViews((LinearLayout) ((ScrollView) swipeRefreshLayout.getChildAt(ii)).getChildAt(ss) );
                        }
                    }else if(swipeRefreshLayout.getChildAt(ii).getClass() == FrameLayout.class) {
                        FrameLayout form = (FrameLayout) swipeRefreshLayout.getChildAt(ii);
                        for (int kk = 0; kk < (form.getChildCount()); kk++) {
                            if (form.getChildAt(kk).getClass() == LinearLayout.class)
                                resizeTextViews((LinearLayout) form.getChildAt(kk));
                            else if (form.getChildAt(kk).getClass() == ScrollView.class) {
                                for (int ss = 0; ss < (((ScrollView) form.getChildAt(kk)).getChildCount()); ss++) {
                                    if (((ScrollView) form.getChildAt(kk)).getChildAt(ss).getClass() == LinearLayout.class)
                                        resizeTextViews((LinearLayout) ((ScrollView) form.getChildAt(kk)).getChildAt(ss));
                                }
                            }
                        }
                    }
                }

                }
            else if (currentView.getClass() == FrameLayout.class) {
                FrameLayout fLayout = (FrameLayout) currentView;
                for (int j = 0; j < fLayout.getChildCount(); j++) {
                    if(fLayout.getChildAt(j).getClass() == LinearLayout.class)
                        resizeTextViews((LinearLayout) fLayout.getChildAt(j) );
                    else if(fLayout.getChildAt(j).getClass() == ScrollView.class){
                        for (int jj= 0; jj < ((ScrollView) fLayout.getChildAt(j)).getChildCount(); jj++) {
                            if(((ScrollView) fLayout.getChildAt(j)).getChildAt(jj).getClass() == LinearLayout.class)
                                resizeTextViews((LinearLayout) ((ScrollView) fLayout.getChildAt(j)).getChildAt(jj) );
                        }
                    }
                }

            }else if (currentView.getClass() == ScrollView.class) {
                ScrollView scrollView = (ScrollView) currentView;
                for (int k = 0; k < scrollView.getChildCount(); k++) {
                    if(scrollView.getChildAt(k).getClass() == LinearLayout.class)
                        resizeTextViews((LinearLayout) scrollView.getChildAt(k) );
                }

            }
        else if (currentView.getClass() == CardView.class){
            CardView cdView = (CardView) currentView;
            for (int k = 0; k < cdView.getChildCount(); k++) {
                if(cdView.getChildAt(k).getClass() == LinearLayout.class)
                    resizeTextViews((LinearLayout) cdView.getChildAt(k) );
            }
            }
        }
    }



    /**
     * Counts above 99 are capped at 99; the library call and the broadcast are tried
     * independently, and failures of either are ignored.
     */
    public void updateBadge(Context context, int badgeCount) {
        if(badgeCount > 99) badgeCount = 99;

        try {
            ShortcutBadger.applyCount(context.getApplicationContext(), badgeCount);
        } catch (Exception ex) {
            ex.getMessage();
        }

        try {
            final String launcherClassName = getLauncherActivityName(context);
            if (launcherClassName == null) {
                return;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            // The broadcast is limited to receivers holding the named permission.
            context.sendBroadcast(intent, "permission.ALLOW_INCOMING");
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * The dialog is kept in a field so the button listeners can dismiss it; confirming opens the
     * video player through openOttPlayer, which needs the context field set.
     */
    public void showLeaveAppDialog(String txtTitle,String txtMessage,Context context) {

        View customAlertDialog = LayoutInflater.from(context).inflate(
                R.layout.custom_confirmation_dialog_style, null);

        dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        TextView tvTitle = customAlertDialog.findViewById(R.id.tv_title);
        tvTitle.setText(txtTitle);

        TextView tvMessage = customAlertDialog.findViewById(R.id.tv_message);
        tvMessage.setText(txtMessage);

        CardView btnPositive = customAlertDialog.findViewById(R.id.btn_positive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                utilitys.getInstance().openOttPlayer();
            }
        });

        CardView btnNegative = customAlertDialog.findViewById(R.id.btn_negative);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setView(customAlertDialog);
        if(dialog!=null)    dialog.show();
    }

    // 以 Build 各欄位長度個位數的總和作為裝置識別值
    public String buildDeviceFingerprint() {
        return
            "" +
            ((Build.BOARD.length() % 10) +
            (Build.BRAND.length() % 10) +
            (Build.CPU_ABI.length() % 10) +
            (Build.DEVICE.length() % 10) +
            (Build.DISPLAY.length() % 10) +
            (Build.HOST.length() % 10) +
            (Build.ID.length() % 10) +
            (Build.MANUFACTURER.length() % 10) +
            (Build.MODEL.length() % 10) +
            (Build.PRODUCT.length() % 10) +
            (Build.TAGS.length() % 10) +
            (Build.TYPE.length() % 10) +
            (Build.USER.length() % 10))
                ;
    }

    /**
     * Runs once: after the first call the early return skips everything, so a user id is set only
     * if someone was logged in at that time; the id sent is the SHA-256 hex of the login id.
     */
    public final void initAnalytics(Context context) {

        if(analytics!=null){
            return;
        }
        analytics = FirebaseAnalytics.getInstance(context);

        // 使用者 ID 以 SHA-256 雜湊後設定
        if (LoginManager.getInstance().isLoggedIn()) {
            analytics.setUserId(utilitys.getInstance().sha256Hex(LoginManager.getInstance().loginId));
        }
    }

    public void logScreenView(Context context,String screenName,String screenClass){
        initAnalytics(context);
        Bundle screenViewBundle = new Bundle();
        screenViewBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        screenViewBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, screenViewBundle);
    }

    /**
     * The JSON needs an "event" name; each entry of the optional "parameters" object is sent as a
     * string via toString, so numbers arrive as text.
     */
    public void logEvent(Context context,String json){
        initAnalytics(context);
        JSONObject eventObject = (JSONObject) JSONValue.parse(json);
        String eventName = eventObject.get("event").toString();

        Bundle paramsBundle = new Bundle ();

        if(eventObject.get("parameters")!=null) {
            JSONObject parameters = (JSONObject) eventObject.get("parameters");
            for (String key : (Set<String>) parameters.keySet()) {
                paramsBundle.putString(key, parameters.get(key).toString());
            }
        }

        analytics.logEvent(eventName, paramsBundle);

    }

    /**
     * Only the first item is sent; every listed item field, "currency" and "value" must be
     * present, and price, quantity and value must be whole numbers or Integer.valueOf throws.
     */
    public void logPurchaseEvent(Context context,String json){
        initAnalytics(context);
        JSONObject params = (JSONObject) JSONValue.parse(json);
        JSONObject item = (JSONObject) ((JSONArray) params.get("items")).get(0);

        Bundle itemsBundle = new Bundle();

        itemsBundle.putString("item_id", item.get("item_id").toString());
        itemsBundle.putString("item_name", item.get("item_name").toString());
        itemsBundle.putString("item_brand", item.get("item_brand").toString());
        itemsBundle.putString("item_category", item.get("item_category").toString());
        itemsBundle.putString("item_category2", item.get("item_category2").toString());
        itemsBundle.putString("item_category3", item.get("item_category3").toString());
        itemsBundle.putString("item_variant", item.get("item_variant").toString());
        itemsBundle.putInt(FirebaseAnalytics.Param.PRICE, Integer.valueOf(item.get("price").toString()));
        itemsBundle.putInt(FirebaseAnalytics.Param.QUANTITY, Integer.valueOf(item.get("quantity").toString()));

        Bundle paramsBundle = new Bundle ();
        paramsBundle.putString(FirebaseAnalytics.Param.CURRENCY, params.get("currency").toString());
        paramsBundle.putInt(FirebaseAnalytics.Param.VALUE, Integer.valueOf(params.get("value").toString()));

        String eventName = params.get("eventName").toString();
        // Only ADD_TO_CART and PURCHASE, in any case, are logged; a purchase also needs
        // "transaction_id", and any other event name is dropped silently.
        if(eventName.toUpperCase(Locale.US).equals("ADD_TO_CART") ){
            paramsBundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{itemsBundle});
            analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, paramsBundle);
        }else if(eventName.toUpperCase(Locale.US).equals("PURCHASE")){
            paramsBundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, params.get("transaction_id").toString());
            paramsBundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{itemsBundle});
            analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, paramsBundle);
        }

    }

    /**
     * Encodes as ASCII, so characters outside it become '?' before hashing; the digest is written
     * as 64 lowercase hex digits, and "" is returned on failure.
     */
    public String sha256Hex(final String base) {
        try{
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(base.getBytes("ASCII"));
            return String.format("%064x", new BigInteger(1, hash));
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Stores the announcement JSON under one fixed key with the save time in "note"; SQLite table
     * names ignore case, so "config" here and "Config" in the readers are the same table.
     */
    public void saveAnnouncement(Context context, String jsonData){
        ensureDatabase(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ckey", "AnnouncementInfo"); //公告消息
        values.put("cvalue", jsonData);
        values.put("note", getInstance().nowTimestamp());
        values.put("isenable", "1");

        // CKey 已存在則取代，否則新增
        db.replace("config", null, values);
        db.close();
        closeDatabase();
    }

    /**
     * Same active-message filter as loadPushMessages plus unread only; the count is returned as a
     * decimal string, "0" when nothing matches.
     */
    public String getUnreadPushCount(Context context){
        ensureDatabase(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "isread='false' and iscancel='false' and type in ("+pushTypeFilter+") and starttime<? and endtime>?";
        String[] selectionArgs = {getInstance().nowTimestamp(),
                getInstance().nowTimestamp()};
        Cursor cursor = db.query("PushInfo", new String[]{"MSGkey"}, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        closeDatabase();
        return String.valueOf(count);
    }

    /**
     * The value is spliced unquoted into the page parameters, so it has to be JSON; with several
     * rows the last one read wins, and no row or any error gives "{}".
     */
    public final String loadAnnouncementJson(Context context){
        String str = "";

        try{
            ensureDatabase(context);
            SQLiteDatabase mydb  = dbHelper.getReadableDatabase();
            Cursor c  = mydb.query("Config", new String[]{"cvalue"}, "ckey=?", new String[]{"AnnouncementInfo"}, null, null, null);

            if(c != null && !(c.getCount() == 0)){
                c.moveToFirst();
                while( !c.isAfterLast() ){
                    str = c.getString( 0 );
                    c.moveToNext();
                }
            }


            c.close();
            mydb.close();

            closeDatabase();
        }catch(Exception ex){

        }

        if(str.equals(""))
            str = "{}";


        return str;
    }

    /**
     * Creates the helper from the first context passed; later contexts are ignored.
     */
    public final void ensureDatabase(Context context) {
        if (dbHelper == null)
            dbHelper = new ServiceDbHelper(context);
    }

    /**
     * Closes the helper but keeps the instance, so the next getReadableDatabase or
     * getWritableDatabase reopens it.
     */
    public final void closeDatabase() {
        SQLiteOpenHelper helper = dbHelper;
        if (helper != null)
            helper.close();
    }


    /**
     * Removing first means a null value deletes the key; apply and then commit both write the same
     * edit.
     */
    public void setPreference(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        if (value != null)
            editor.putString(key, value);
        editor.apply();
        editor.commit();

    }

    /**
     * Returns the theme's action bar height in pixels, truncated to an int, or 0 when the
     * attribute is missing.
     */
    public float getNavBarHeight(Context context) {
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize}
        );
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        return mActionBarSize;
    }

    /**
     * Converts the system status bar height from pixels to dp; a null context or a missing
     * resource gives 0.
     */
    public float getStatusBarDp(Context context) {
        if(context==null) return 0;
        int result = 0;
        Resources resources = context.getApplicationContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result / context.getResources().getDisplayMetrics().density;
    }

        public String getPageUrl(Context context, String sectionName, Location location) {
            Double spaceMultiplier = 0d;
            // Top spacing applies to the main sections, to Bill only when billing is on, and to
            // sections named by the shop, media and store content fields: screens taller than
            // twice their width use 1.9 on one brand and 1.7 on others, shorter screens 1.2, and
            // all other sections 0.
            if(sectionName.equals("Main") || (sectionName.equals("Bill") && getInstance().billEnabled) || sectionName.equals("Overview") || sectionName.equals("My") || sectionName.equals(getInstance().eShopContent) || sectionName.equals(getInstance().mediaContent) || sectionName.equals(getInstance().storeContent))
                if(screenHeight/screenWidth > 2)
                    if(Build.BRAND.toLowerCase(Locale.ROOT).contains("samsung"))
                        spaceMultiplier=1.9d;
                    else
                        spaceMultiplier=1.7d;
                else
                    spaceMultiplier = 1.2d;

            // The result starts with this pair and has no braces, so callers wrap it; a 24dp
            // status bar on a 2.1-ratio screen of another brand gives about 40.8.
            String parameters = String.format("\"topspace\":\"%s\"", getStatusBarDp(context) * spaceMultiplier);
            parameters += "," + getParamsJson();

            parameters += String.format(",\"openAppTime\":\"%s\"", getInstance().openAppTime);
            if (sectionName.equals("My"))
                parameters += String.format(",\"pushId\":\"%s\"", LoginManager.getInstance().regId);

            parameters += String.format(",\"systemversion\":\"%s\"", android.os.Build.VERSION.RELEASE);
            String appVersion = "";
            try {
                appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (Exception ignored) {
            }

            parameters += String.format(",\"appversion\":\"%s\"", appVersion);

            parameters += String.format(",\"adid\":\"%s\"", adId);

            // The command, extra parameters, tab and subtab below are one-shot: each is cleared
            // once appended, so building the same page again leaves them out.
            if (currentRedirCmd != null && !currentRedirCmd.equals("")) {
                parameters += String.format(",\"cmd\":\"%s\"", currentRedirCmd);
                currentRedirCmd = "";
            }

            if (!extraParams.equals("")) {
                parameters += extraParams;
                extraParams = "";
            }

            if (LoginManager.getInstance().smsLogin)
                parameters += String.format(",\"DeviceType\":\"%s\"", "行動電話");

            // Each call queries the database for the unread count and the announcement, so both
            // reflect the moment the page is built.
            parameters += String.format(",\"numOfUnreadPush\":\"%s\"", getUnreadPushCount(context));

            // Inserted raw as JSON; loadAnnouncementJson guarantees at least "{}".
            parameters += String.format(",\"alreadyShownAnnouncement\":%s", loadAnnouncementJson(context));
            parameters += String.format(",\"isRoaming\":%s", utilitys.getInstance().overseasRoaming);
            if (sectionName.equalsIgnoreCase("AppMessage")) {
                // The message list is inserted raw as a JSON array, and the click key is always
                // sent empty.
                loadPushMessages(context);
                if (pushMessagesJson != null && !pushMessagesJson.equals("")) {
                    parameters += String.format(",\"messages\":%s", pushMessagesJson);
                }

                parameters += String.format(",\"pushId\":\"%s\"", LoginManager.getInstance().regId);
                parameters += String.format(",\"clickMsgKey\":\"%s\"", "");
            }else if (sectionName.equalsIgnoreCase("Bill")) {
                parameters += String.format(",\"isOuterFunction\":%s", utilitys.getInstance().billEnabled);
                // paymentInfoJson keeps its previous value when nothing new decrypts, so an older
                // payment block can still be sent here.
                loadPayInfo(context);
                if (paymentInfoJson != null && !paymentInfoJson.equals("")) {
                    parameters += String.format(",\"paymentInfo\":%s", paymentInfoJson);
                }

            }
            else if (sectionName.equalsIgnoreCase("ServiceCenter")) {
                if (location != null) {
                    parameters += String.format(",\"lat\":\"%s\",\"long\":\"%s\"",
                            location.getLatitude(), location.getLongitude());
                }

                if (!country.equals("")) {
                    parameters += String.format(",\"country\":\"%s\"", country);
                }

                if (!section.equals("")) {
                    parameters += String.format(",\"section\":\"%s\"", section);
                }

                if (!storeId.equals("")) {
                    parameters += String.format(",\"store_id\":\"%s\"", storeId);
                }

                if (!action.equals("")) {
                    parameters += String.format(",\"action\":\"%s\"", action);
                }
            }
            else if (sectionName.equalsIgnoreCase("DetectFake2GSetting")) {
                parameters += String.format(",\"isOpenDetectFake2G\":\"%s\"", FakeCellDetector.getInstance().enabled);
            }
            else if(sectionName.equalsIgnoreCase("MediaZone") || sectionName.equalsIgnoreCase("EShopApply")){
                if(!tabParam.equals(""))
                {
                    parameters += String.format(",\"tab\":\"%s\"", tabParam);
                    tabParam = "";
                }
                if(!subtabParam.equals(""))
                {
                    parameters += String.format(",\"subtab\":\"%s\"", subtabParam);
                    subtabParam = "";
                }


            }
            return parameters;
        }

    /**
     * Decrypts the stored PayInfo row with the package-derived key; the package name must be at
     * least 16 characters for the 32-character cut, and with several rows the last decrypted one
     * wins.
     */
    public final void loadPayInfo(Context context) {

        CryptoHelper cryptoHelper = new CryptoHelper();

        packageKey = context.getPackageName() + context.getPackageName();
        packageKey = packageKey.substring(0, 32);

        ensureDatabase(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Config", new String[]{"cvalue"}, "ckey=?", new String[]{"PayInfo"}, null, null, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    paymentInfoJson = cryptoHelper.decrypt(cursor.getString(0), packageKey);
                } catch (Exception ex) {
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
        db.close();
        closeDatabase();

    }

    // 螢幕最短邊達 600dp 視為平板
    public boolean isLargeScreen() {
        return Math.min(screenWidth, screenHeight) >= 600;
    }

    /**
     * Refreshes only density and font scale from system resources; width and height keep their
     * last stored values.
     */
    public void refreshScreenInfo() {
        baseDensity = Resources.getSystem().getDisplayMetrics().density;
        fontScale = Resources.getSystem().getConfiguration().fontScale;
    }

    // 取出回應中第一個 { 到最後一個 } 之間的 JSON
    public String extractJson(String text) {
        // Example: "abc{\"a\":1}xyz" gives the text from the first { through the last }; text
        // without a {, or whose last } comes before the first {, is returned unchanged, and null
        // gives "".
        if (text == null) return "";
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end < start) return text;
        return text.substring(start, end + 1);
    }

    // 影片高寬比 16:9
    public float getAspectRatio() {
        // Height over width for 16:9, which is 0.5625.
        return 9f / 16f;
    }
   }
