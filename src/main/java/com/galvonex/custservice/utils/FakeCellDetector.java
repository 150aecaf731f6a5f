/*
 * Watches which radio technology the phone is using and warns when it drops to a 2G type, which it
 * treats as a possible fake cell site. Detection starts from scheduleDetection, which posts a
 * permission request to the main thread; the permission listeners then call detectNetwork. While
 * on 2G, each check shows a dialog and a notification and adds a device row and an alert row to
 * the local sysLog table. After leaving 2G, any alert rows trigger a "left" dialog and are
 * deleted, and recent device rows are uploaded; each one is deleted once the server accepts it.
 * Location fixes gathered off 2G are kept in preferences and read back when an upload is built.
 */
package com.galvonex.custservice.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvonex.custservice.DataModels.modelBasic;
import com.galvonex.custservice.MainActivity;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;

import androidx.core.content.ContextCompat;
import org.json.simple.JSONValue;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import app.storage.CryptoHelper;
import app.storage.ServiceDbHelper;

public class FakeCellDetector {

    /**
     * Eagerly created shared instance returned by getInstance; the fields below hold state between
     * detection runs.
     */
    public static FakeCellDetector instance = new FakeCellDetector();
    public String tag = "ACME-" + this.getClass().getSimpleName();

    public FakeCellDetector() {
    }

    public static FakeCellDetector getInstance() {
        return instance;
    }

    /**
     * Bound to the main looper, so anything posted here, including the permission request, runs on
     * the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set from the stored config by loadConfig, and set false when the operator code check fails
     * or the user disables detection from the dialog.
     */
    public boolean enabled = true;
    /**
     * Becomes true once loadConfig reads a config row without error; nothing here resets it to
     * false.
     */
    public boolean detectConfigReadFlag = false;

    public boolean is2G = false;

    public String fakeCellsiteAlertTitle = "2G偽基地台偵測提醒";
    public String fakeCellsiteAlertMessage = "ACME APP偵測您所在位置周遭出現2G偽基地台";
    public String fakeCellsiteLeftMessage = "您已離開2G偽基地台";
    public String fakeCellsiteSettingHint = "(如需關閉偵測功能，請至<a href=\"https://my.acme.example/DetectFake2GSetting?cmd=9900106\">功能設定頁</a>設定)";


    /**
     * Waits one second, then runs PermissionRunnable, which asks for location and phone-state
     * permission and runs detectNetwork once they are granted.
     */
    public void scheduleDetection(Context context) {
        int permitDelay = 1000;

        handler.postDelayed(new PermissionRunnable(this, context), permitDelay);
    }


    public String locationProvider = null;
    public LocationManager locationManager;
    public LocationListener locationListener;
    public Boolean gps_enabled = false;
    public Boolean network_enabled = false;
    public Location lastLocation = null;
    /**
     * Boxed coordinates stay 0.0 until a last-known location or an update arrives; every fix is
     * mirrored into the Longitude and Latitude preferences, which the upload reads instead of
     * these fields.
     */
    public Double mLongitude = 0.0, mLatitude = 0.0;

    /**
     * Does nothing without phone-state permission. The integer network type is used directly as an
     * index into subtypeName, so array positions must match the platform constants: type 2 gives
     * EDGE and type 13 gives LTE.
     */
    public void detectNetwork(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String[] subtypeName = {"n/a", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO 0", "EVDO A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "EVDO B", "LTE", "eHRPD", "HSPA+", "", "", "", "", "NR"};

        // 直接透過TelephonyManager取得為int型態的networkType
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        // A failed prefix test turns enabled off and returns before any alert, log or location
        // work.
        if (!networkOperator.startsWith("466")) { //非台灣之相關系統(IMSI Mobile Country Code)
            enabled = false; //不再偵測
            return;
        }
        int networkType = tm.getNetworkType();
        String networkTypeName = subtypeName[networkType];

        // Only GPRS, EDGE and CDMA count as 2G. For example, type 2 (EDGE) takes this branch,
        // while 1xRTT (type 7), LTE (type 13) or an empty slot (16 to 19) takes the else branch.
        if (networkTypeName.contains("GPRS") || networkTypeName.contains("EDGE") || networkTypeName.contains("CDMA")) {
            is2G = true;
            showAlertDialog(context, "in");
            notifyFakeCellsite(context, fakeCellsiteAlertMessage);

            // The device row records the SMS login id when that login was used. Otherwise it
            // records the default device number only if it starts with 09, and an empty string if
            // not. uploadSpeedTestData later parses this JSON and needs both the deviceno and time
            // keys.
            String smsLog = "";
            if (LoginManager.getInstance().smsLogin)
                smsLog = LoginManager.getInstance().loginId;
            else
                smsLog = LoginManager.getInstance().defaultDeviceNo.startsWith("09") ? LoginManager.getInstance().defaultDeviceNo : "";
            insertSysLog(context, "deviceno", "{\"deviceno\":\"" + smsLog + "\",\"time\":\"" + utilitys.getInstance().nowTimestamp() + "\"}", "false");

            // Each 2G check adds one more alert row; hasUnsentAlert only tests that at least one
            // exists, and that is how the next non-2G check knows to announce leaving.
            insertSysLog(context, "alert", "", "false");

        } else {
            is2G = false;

            boolean hasUnsentAlert = hasUnsentAlert(context);
            if (hasUnsentAlert) { //如果之前有連續警報, 現在恢復, 發出通知
                // The out path also deletes every alert row, so the left dialog appears once after
                // each run of 2G checks. The deviceno rows are kept for the upload below.
                showAlertDialog(context, "out");
                notifyFakeCellsite(context, fakeCellsiteLeftMessage);
                sendPendingLogs(context);
            }
            // Location tracking starts only off 2G; its saved coordinates feed later uploads.
            startLocationUpdates(context);
        }
    }

    /**
     * Requires context to be a MainActivity, because it is cast to call runOnUiThread. On the UI
     * thread it reloads the last three days of deviceno rows and queues one upload per row, keyed
     * by logid so that a successful upload can delete its own row.
     */
    public void sendPendingLogs(Context context) {
        MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadLogEntries(context);
                if (!getLogEntries(FakeCellDetector.this).isEmpty()) {
                    for (Map.Entry<String, String> entry : getLogEntries(FakeCellDetector.this).entrySet()) {
                        sendSpeedTestData(FakeCellDetector.this, context, entry.getKey(), entry.getValue());
                    }
                }
            }
        });
    }

    /**
     * Maps logid to logcontent. It is rebuilt on each loadLogEntries call and is null before the
     * first call.
     */
    public HashMap<String, String> logEntries;

    /**
     * The logdatetime filter compares text, so rows are picked correctly only when stored
     * timestamps use the same zero-padded yyyy/MM/dd HH:mm:ss layout as the cutoff built here.
     */
    public void loadLogEntries(Context context) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TRADITIONAL_CHINESE);
        Date now = new Date();
        Calendar calRemove = Calendar.getInstance();
        calRemove.setTime(now);
        // The cutoff is now minus three days. Older rows are neither loaded nor uploaded, but they
        // stay in the table.
        calRemove.add(Calendar.DAY_OF_MONTH, -3);
        Date threeDaysAgo = calRemove.getTime();

        String[] logValues = new String[2];
        logValues[0] = "deviceno";
        logValues[1] = dateFormat.format(threeDaysAgo);
        logEntries = new HashMap<>();

        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("sysLog",
                new String[]{"logid", "logcontent"},
                "logtitle=? and logdatetime>?",
                logValues,
                null,
                null,
                "logdatetime");
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    // A read error on one row is swallowed so the remaining rows are still
                    // collected.
                    logEntries.put(cursor.getString(0), cursor.getString(1));
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();

        // closeDbHelper leaves dbHelper set, so the next ensureDbHelper call reuses the same
        // helper, and its getReadableDatabase or getWritableDatabase reopens the database on
        // demand.
        closeDbHelper();
    }

    /**
     * Deletes every alert row, so hasUnsentAlert returns false until the next 2G check adds one;
     * deviceno rows are left in place.
     */
    public void clearAlertLogs(Context context) {
        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("sysLog", "logtitle=?", new String[]{"alert"});
        db.close();
        closeDbHelper();
    }

    /**
     * Removes one sysLog row by its logid; the upload response handler calls this once the server
     * accepts that row.
     */
    public void deleteLogById(Context context, String logid) {
        String methodname = "[clearDBsysLogDevice]logid ";
        methodname += logid;

        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("sysLog", "logid=?", new String[]{logid});
        db.close();
        closeDbHelper();
    }

    /**
     * Sends one stored deviceno row to UploadSpeedTestData under the SERVER_URL base. The row is
     * deleted only when the decrypted reply has result 1. Any other result or a network error
     * leaves it for the next sendPendingLogs call, provided it is still within three days.
     */
    public void uploadSpeedTestData(Context context, String key, String logcontent) {
        RequestQueue requestQueue = utilitys.getInstance().getRequestQueue(context);
        String servcerUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context);
        String url = servcerUrl + "Mobile/UploadSpeedTestData";

        StringRequest fromPostRequest = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }

            public void parseResponse(String response) {
                try {
                    if (!response.isEmpty()) {
                        // Volley decodes the body as ISO-8859-1 when the response names no
                        // charset; reading those bytes again as UTF-8 restores multibyte text
                        // before decryption.
                        response = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                    }
                } catch (Exception ex) {
                }
                String serverResponse = utilitys.getInstance().decryptResponse(response);
                Gson gson = new Gson();
                modelBasic fakeBaseStationResponse = gson.fromJson(serverResponse, modelBasic.class);
                // Only the exact string 1 counts as accepted.
                if (fakeBaseStationResponse.getResult().equals("1")) {
                    deleteLogById(context, key);
                }
            }
        }, new Response.ErrorListener() {
            // A failure only builds local strings; the row stays in sysLog to be retried later.
            @Override
            public void onErrorResponse(VolleyError error) {
                String tag = getTag(FakeCellDetector.this);
                String errorMessage = error.toString();
            }
        }) {
            @Override
            public Map getParams() {
                String longitude = utilitys.getInstance().getPreference(context, "Longitude");
                String latitude = utilitys.getInstance().getPreference(context, "Latitude");

                // logcontent must be JSON with deviceno and time keys, as detectNetwork writes it.
                // A missing key makes get return null, and toString then throws.
                JSONObject jsonObject = (JSONObject) JSONValue.parse(logcontent);
                String deviceNO = jsonObject.get("deviceno").toString();
                String time = jsonObject.get("time").toString();

                SimpleDateFormat dateFormat;
                dateFormat = new SimpleDateFormat("yyyyMMdd");
                Date today = new Date();
                String iv = dateFormat.format(today);

                String imsi = utilitys.getInstance().getTelephonyInfo(context, "SubscriberId");
                CryptoHelper serverCrypto = new CryptoHelper();
                // The key is the eight-character yyyyMMdd string repeated four times, giving 32
                // characters, so it changes with each calendar day of the device clock.
                String key = iv + iv + iv + iv;
                imsi = serverCrypto.encrypt(imsi, key);

                String androidVersion = Build.VERSION.RELEASE;

                // The record is positional comma-separated text, and the empty slots fix where
                // each value lands: imsi is field 1, time field 2, longitude 3, latitude 4, device
                // number 9 and the Android release 18.
                String speedTestData = imsi +
                        "," + time + "," + longitude + "," + latitude +
                        ",,,,," + deviceNO + ",,,,1,,,1,," + androidVersion +
                        ",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,";

                Map parm = new HashMap<String, String>();
                parm.put("speedTestData", speedTestData);

                return parm;
            }
        };
        // Caching is turned off so that each POST is sent to the server.
        fromPostRequest.setShouldCache(false);
        requestQueue.add(fromPostRequest);
    }

    /**
     * Reports the on/off state to FakeBaseLog as a JSON body whose status is the text true or
     * false. A put failure is only printed, and the request is still sent with whatever fields
     * were set. The reply and any error are ignored, so nothing is retried.
     */
    public void postFakeBaseLog(Context context, boolean isEnable) {
        org.json.JSONObject fakeBaseLogParams = new org.json.JSONObject();
        try {
            fakeBaseLogParams.put("status", isEnable + "");
            fakeBaseLogParams.put("identifier", LoginManager.getInstance().deviceId);
            fakeBaseLogParams.put("loginId", LoginManager.getInstance().loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = utilitys.getInstance().getRequestQueue(context);
        String servcerUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context);
        String url = servcerUrl + "Mobile/FakeBaseLog";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, fakeBaseLogParams, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleResponse((org.json.JSONObject) o);
            }

            public void handleResponse(org.json.JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String tag = getTag(FakeCellDetector.this);
                String errorMessage = error.toString();
            }
        });

        requestQueue.add(jsonObjectRequest);
    }

    public void closeDbHelper() {
        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Shows a system notification and stores a matching PushInfo row that expires three days
     * later. Both use the key FakeCellsiteNotify plus the current time to the second, so two calls
     * in the same second share a key. Only the stored content also carries the settings hint.
     */
    public void notifyFakeCellsite(Context context, String alertMessage) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TRADITIONAL_CHINESE);
        Date now = new Date();
        String nowTimestamp = dateFormat.format(now);

        Date today = new Date();
        Calendar calRemove = Calendar.getInstance();
        calRemove.setTime(today);
        calRemove.add(Calendar.DAY_OF_MONTH, +3);
        Date threeDayLater = calRemove.getTime();
        String threeDayLaterTimestamp = dateFormat.format(threeDayLater);

        utilitys.getInstance().showNotification(context, alertMessage + context.getResources().getString(2131820625), "other",
                "FakeCellsiteNotify" + nowTimestamp, fakeCellsiteAlertTitle, "isFakeCellsiteNotify");
        insertPushInfo(context, "FakeCellsiteNotify" + nowTimestamp, "", "other",
                fakeCellsiteAlertTitle, alertMessage + context.getResources().getString(2131820625) + fakeCellsiteSettingHint, "", nowTimestamp, threeDayLaterTimestamp, "");
    }

    /**
     * Needs fine location permission. A listener from an earlier call is unregistered before the
     * new one replaces it, so repeated detections do not keep adding listeners.
     */
    public void startLocationUpdates(final Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {

                if (location != null) {
                    mLongitude = location.getLongitude();
                    mLatitude = location.getLatitude();

                    // Each update overwrites the saved preferences, which the next upload reads.
                    utilitys.getInstance().setPreference(context, "Longitude", String.valueOf(mLongitude));
                    utilitys.getInstance().setPreference(context, "Latitude", String.valueOf(mLatitude));
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            public void onProviderEnabled(String provider) {

            }

            public void onProviderDisabled(String provider) {

            }
        };

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //use best provider
        Criteria criteria = new Criteria();

        // With enabledOnly true, getBestProvider returns an enabled provider's name or null; null
        // ends the method without registering for updates.
        locationProvider = locationManager.getBestProvider(criteria, true);

        // getting GPS status
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (locationProvider == null) {
            return;
        }

        // Only an empty provider name takes this fallback. Network is tried first, then GPS
        // overrides it, and when both have a last fix the smaller accuracy radius wins: GPS at 5 m
        // against network at 30 m picks GPS.
        if (locationProvider.isEmpty()) {
            Location net_loc = null;
            Location gps_loc = null;
            if (network_enabled != null)
                if (network_enabled) {
                    net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                }
            if (gps_enabled != null) {
                if (gps_enabled) {
                    gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    locationProvider = LocationManager.GPS_PROVIDER;
                }
                if (gps_loc != null && net_loc != null) {
                    if (gps_loc.getAccuracy() <= net_loc.getAccuracy()) {
                        locationProvider = LocationManager.GPS_PROVIDER;
                    } else {
                        locationProvider = LocationManager.NETWORK_PROVIDER;
                    }
                }
            }
        }

        if (locationProvider == null) {
            return;
        }

        // Seeds the coordinates and preferences from the provider's last fix, if there is one, so
        // an upload made before the first update still has a position.
        lastLocation = locationManager.getLastKnownLocation(locationProvider);
        if (lastLocation != null) {
            mLongitude = lastLocation.getLongitude();
            mLatitude = lastLocation.getLatitude();

            utilitys.getInstance().setPreference(context, "Longitude", String.valueOf(mLongitude));
            utilitys.getInstance().setPreference(context, "Latitude", String.valueOf(mLatitude));
        }

        locationManager.removeUpdates(locationListener);
        // minimum interval 30 seconds, minimum distance 200 meters
        locationManager.requestLocationUpdates(locationProvider, 0x00007530, 200, locationListener);
    }

    /**
     * Status in shows the warning dialog through FakeCellDialogRunnable. Status out shows the left
     * dialog and deletes the alert rows. Any other value does nothing. Both paths cast context to
     * MainActivity.
     */
    public void showAlertDialog(Context context, String status) {
        if (status.equals("in")) {
            //render on UI thread
            MainActivity activity = (MainActivity) context;
            activity.runOnUiThread(new FakeCellDialogRunnable(this, context));
        } else if (status.equals("out")) {
            //render on UI thread
            MainActivity activity = (MainActivity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context)
                            .setTitle(getAlertTitle(FakeCellDetector.this))
                            .setMessage(getLeftAlertMessage(FakeCellDetector.this) + context.getResources().getString(2131820625))
                            .setCancelable(true)
                            .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .setNegativeButton("撥打165專線", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // ACTION_DIAL only opens the dialer with the number filled in;
                                    // the user still has to place the call.
                                    String callPhone = "165";
                                    Intent intent = new Intent("android.intent.action.DIAL");
                                    intent.setData(Uri.parse("tel:" + callPhone));
                                    ((MainActivity) context).startActivity(intent);
                                }
                            })
                            .setNeutralButton("偵測功能設定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ((MainActivity) context).handleRedirect("9900106");
                                }
                            })
                            .show();
                }
            });

            // Runs on the calling thread right after the dialog is queued, not when the dialog is
            // dismissed.
            clearAlertLogs(context);
        }
    }

    /**
     * Reads the DetectFakeCellsite row; enabled becomes true only when its note reads back as 1.
     * If there is no row, or its note cannot be read, the flag stays false and detection is saved
     * as on, which also reports that setting to the server.
     */
    public void loadConfig(Context context) {
        ensureDbHelper(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("config", new String[]{"cvalue", "note"}, "ckey=?",
                new String[]{"DetectFakeCellsite"}, null, null, null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                if (c.getString(1).equals("1"))
                    enabled = true;
                else
                    enabled = false;
                detectConfigReadFlag = true;
            } catch (Exception e) {
            }

            c.moveToNext();
        }

        c.close();
        db.close();
        closeDbHelper();

        if (detectConfigReadFlag == false) { //for new install
            saveDetectConfig(context, true);
        }
    }

    /**
     * Stores one PushInfo row using replace, so a row that conflicts on a unique key is
     * overwritten rather than rejected; isread and iscancel start as false.
     */
    public void insertPushInfo(Context context, String msgkey, String actionid, String type, String title, String content, String metadata, String nowTimestamp, String expireTimestamp, String returnValue) {
        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values;
        values = new ContentValues();
        values.put("MSGkey", msgkey);
        values.put("actid", actionid);
        values.put("mode", "");
        values.put("type", type);
        values.put("title", title);
        values.put("content", content);
        values.put("DeviceNO", metadata);
        values.put("starttime", nowTimestamp);
        values.put("endtime", expireTimestamp);
        values.put("lunchtime", "");
        values.put("isread", "false");
        values.put("iscancel", "false");
        values.put("returnvalue", returnValue);
        values.put("updatetime", utilitys.getInstance().nowTimestamp());

        db.replace("PushInfo", null, values);
        db.close();

        closeDbHelper();
    }

    /**
     * Writes the setting with replace and then always posts it through postFakeBaseLog, so every
     * save, including the first-install default, makes a network call.
     */
    public void saveDetectConfig(Context context, Boolean isDetect) {
        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ckey", "DetectFakeCellsite");
        // SQLite binds the Boolean as 1 or 0, and loadConfig compares that value with 1.
        values.put("note", isDetect);
        db.replace("config", null, values);
        db.close();
        closeDbHelper();

        postFakeBaseLog(context, isDetect);
    }

    /**
     * Created lazily by ensureDbHelper from the first Context passed in, then kept and reused by
     * every later database method.
     */
    public ServiceDbHelper dbHelper = null;

    /**
     * Appends one sysLog row tagged FakeCellsite, with issend false and the current timestamp that
     * loadLogEntries filters on.
     */
    public void insertSysLog(Context context, String logTitle, String logContent, String isSend) {
        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values;
        values = new ContentValues();
        values.put("logtitle", logTitle);
        values.put("logcontent", logContent);
        values.put("logType", "FakeCellsite");
        values.put("issend", isSend);
        values.put("logdatetime", utilitys.getInstance().nowTimestamp());

        db.insert("sysLog", null, values);
        db.close();

        closeDbHelper();
    }

    /**
     * Returns true when any alert row exists. The issend column is fetched but not examined, so
     * sent and unsent rows count the same.
     */
    public boolean hasUnsentAlert(Context context) {
        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("sysLog", new String[]{"issend"}, "logtitle=?", new String[]{"alert"}, null, null, null);
        if (c == null || c.getCount() <= 0) {
            c.close();
            db.close();

            closeDbHelper();
            return false;
        } else {
            c.close();
            db.close();

            closeDbHelper();
            return true;
        }
    }

    public void ensureDbHelper(Context context) {
        if (dbHelper == null)
            dbHelper = new ServiceDbHelper(context);
    }

    /**
     * Static pass-throughs to instance fields and methods, used by the dialog, listener and
     * runnable classes; they add no logic of their own.
     */
    public static Double getLatitude(FakeCellDetector fakeCellDetector) {
        return fakeCellDetector.mLatitude;
    }

    public static Double getLongitude(FakeCellDetector fakeCellDetector) {
        return fakeCellDetector.mLongitude;
    }

    public static String getTag(FakeCellDetector fakeCellDetector) {
        return fakeCellDetector.tag;
    }

    public static HashMap<String, String> getLogEntries(FakeCellDetector fakeCellDetector) {
        return fakeCellDetector.logEntries;
    }

    public static String getAlertMessage(FakeCellDetector fakeCellDetector) {
        return fakeCellDetector.fakeCellsiteAlertMessage;
    }

    public static String getLeftAlertMessage(FakeCellDetector fakeCellDetector) {
        return fakeCellDetector.fakeCellsiteLeftMessage;
    }

    public static String getAlertTitle(FakeCellDetector fakeCellDetector) {
        return fakeCellDetector.fakeCellsiteAlertTitle;
    }

    public static void setLatitude(FakeCellDetector fakeCellDetector, Double latitude) {
        fakeCellDetector.mLatitude = latitude;
    }

    public static void setLongitude(FakeCellDetector fakeCellDetector, Double longitude) {
        fakeCellDetector.mLongitude = longitude;
    }

    public static void runDetection(FakeCellDetector fakeCellDetector, Context context) {
        fakeCellDetector.detectNetwork(context);
    }

    public static void deleteLogEntry(FakeCellDetector fakeCellDetector, Context context, String key) {
        fakeCellDetector.deleteLogById(context, key);
    }

    public static void readLogEntries(FakeCellDetector fakeCellDetector, Context context) {
        fakeCellDetector.loadLogEntries(context);
    }

    public static void sendSpeedTestData(FakeCellDetector fakeCellDetector, Context context, String key, String logContent) {
        fakeCellDetector.uploadSpeedTestData(context, key, logContent);
    }
}
