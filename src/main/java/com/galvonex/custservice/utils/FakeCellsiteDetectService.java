/*
 * Runs a foreground service that watches mobile data connections and treats a connection over
 * GPRS, EDGE or CDMA as a possible fake 2G base station. On each such connection it raises a toast
 * and a notification, writes a push-info row, starts location tracking, and logs a "deviceno"
 * record plus an "alert" marker in the sysLog table. A later non-2G connection ends the detected
 * state. If an alert marker exists, that marker is consumed and every recent "deviceno" record is
 * posted to the server, and each record is deleted once the server confirms it. Every database
 * helper method opens the database, uses it, and then closes both the database and the helper.
 */
package com.galvonex.custservice.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galvonex.custservice.DataModels.modelBasic;
import com.galvonex.custservice.MainActivity;
import com.galvonex.custservice.R;
import com.galvonex.custservice.widget.Widget_MobileDT;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import app.storage.CryptoHelper;
import app.storage.NotificationChannelHelper;
import app.storage.ServiceDbHelper;

import es.dmoral.toasty.Toasty;

public class FakeCellsiteDetectService extends Service {

    public String logTag = "ACME-" + this.getClass().getSimpleName();

    /**
     * Returned from onUnbind and defaults to false, so the system will not call onRebind unless
     * this is set elsewhere.
     */
    public boolean allowRebind;
    public String alertTitle = "2G偽基地台偵測提醒";
    public String detectingTitle = "2G偽基地台偵測中";
    public String alertMessage = "範例公司APP偵測您所在位置周遭出現2G偽基地台";
    public String leftMessage = "您已離開2G偽基地台";
    public String settingsHint = "(如需關閉偵測功能，請至<a href=\"https://my.acme.example/DetectFake2GSetting?cmd=9900106\">功能設定頁</a>設定)";
    /**
     * Set on a 2G data connection and cleared by the next non-2G connection. It gates the "left"
     * message, so that message only follows an earlier detection by this same instance.
     */
    public boolean detected = false;
    public int interval;

    public LocationManager locationManager;
    public LocationListener locationListener;
    public String provider = null;
    /**
     * Boxed Booleans, set to false in the constructor and then overwritten by
     * startLocationTracking.
     */
    public Boolean gpsEnabled, networkEnabled;
    public Location lastLocation;
    /**
     * Updated from fixes, but the upload reads coordinates from preferences rather than from these
     * fields.
     */
    public Double longitude, latitude;
    public ServiceDbHelper dbHelper = null;
    /**
     * Raw map from sysLog logid to logcontent, rebuilt by each loadPendingRecords call.
     */
    public HashMap pendingRecords;

    /**
     * Returned from onBind as is, so a bind gets null unless this is assigned.
     */
    public IBinder binder;

    public FakeCellsiteDetectService() {
        gpsEnabled = networkEnabled = false;
        lastLocation = null;
        longitude = latitude = 0.0;
        // Integer.parseInt throws NumberFormatException during construction if the stored interval
        // is not numeric.
        interval = Integer.parseInt(utilitys.getInstance().getInterval(10000));
    }

    /**
     * The cutoff is now minus three days, formatted as yyyy/MM/dd HH:mm:ss. SQLite compares it
     * with logdatetime as text, and results come in logdatetime order.
     */
    public final void loadPendingRecords() {
        String logTitle = "deviceno";
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TRADITIONAL_CHINESE);
        Date today = new Date(); // 当前日期
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.DATE, -3);
        String beforeDays = df.format(cal.getTime());

        // A fresh map means records deleted since the last load are not uploaded again.
        pendingRecords = new HashMap();
        ensureDbHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("sysLog", new String[]{"logid", "logcontent"},
                "logtitle=? and logdatetime>?", new String[]{logTitle, beforeDays},
                null, null, "logdatetime");
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                try {
                    // An exception on a single row is swallowed, so the remaining rows are still
                    // read.
                    pendingRecords.put(c.getString(0), c.getString(1));
                } catch (Exception ex) {
                }
                c.moveToNext();
            }

        }
        c.close();
        db.close();
        // Only the helper instance is kept, so the next call reopens the database through
        // ensureDbHelper.
        closeDatabase();
    }

    /**
     * Every row written here gets logType "FakeCellsite" and the current timestamp. The issend
     * value is stored as text, for example "false".
     */
    public final void insertLog(String title, String content, String issend) {
        ensureDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("logtitle", title);
        values.put("logcontent", content);
        values.put("logType", "FakeCellsite");
        values.put("issend", issend);
        values.put("logdatetime", utilitys.getInstance().nowTimestamp());
        db.insert("sysLog", null, values);
        db.close();
        closeDatabase();
    }

    /**
     * Consumes the alert marker. If any "alert" row exists, the method deletes all of them and
     * returns true. A second call then returns false until a new alert is logged, which is why it
     * needs a writable database.
     */
    public final boolean hasUnsentAlert() {
        ensureDbHelper();
        boolean retVal = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("sysLog", new String[]{"issend"},
                "logtitle=?", new String[]{"alert"},
                null, null, null);
        if (c != null && c.getCount() > 0) {
            retVal = true;
            db.delete("sysLog", "logtitle=?", new String[]{"alert"});
        }
        c.close();
        db.close();
        closeDatabase();
        return retVal;
    }

    /**
     * The Mode argument goes into the "type" column, while "mode" is always written as an empty
     * string.
     */
    public final void insertPushInfo(String MSGKey, String actID, String Mode, String Title,
                                String Content, String DeviceNO, String startTime, String endTime, String ReturnValue) {
        ensureDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("MSGkey", MSGKey);
        values.put("actid", actID);
        values.put("mode", "");
        values.put("type", Mode);
        values.put("title", Title);
        values.put("content", Content);
        values.put("DeviceNO", DeviceNO);
        values.put("starttime", startTime);
        values.put("endtime", endTime);
        values.put("lunchtime", "");
        // Booleans are stored as the strings "true" or "false".
        values.put("isread", Boolean.toString(false));
        values.put("iscancel", Boolean.toString(false));
        values.put("returnvalue", ReturnValue);
        values.put("updatetime", utilitys.getInstance().nowTimestamp());
        // replace inserts the row, or removes a conflicting row first if the schema has a matching
        // unique constraint.
        db.replace("PushInfo", null, values);
        db.close();
        closeDatabase();
    }

    /**
     * The message key has one-second resolution, so two alerts within the same second share a key.
     * The stored row expires three days after now. Only the stored content carries the settings
     * hint; the shown notification does not.
     */
    public final void showFakeCellsiteAlert(String message) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TRADITIONAL_CHINESE);
        String dateStamp = dateFormat.format(new Date());
        Date date2 = new Date(); // 当前日期
        Calendar cal = Calendar.getInstance();
        cal.setTime(date2);
        cal.add(Calendar.DATE, 3);
        String expDate = dateFormat.format(cal.getTime());
        utilitys.getInstance().showNotification(getApplicationContext(), message + getResources().getString(R.string.datacutlimit), "other", "FakeCellsiteNotify" + dateStamp, alertTitle, "isFakeCellsiteNotify");
        insertPushInfo("FakeCellsiteNotify" + dateStamp, "", "other", alertTitle,
                message + getResources().getString(R.string.datacutlimit) + settingsHint, "",
                dateStamp, expDate, "");
    }

    public final void startLocationTracking() {
        // Without fine-location permission the method returns quietly and the coordinates stay at
        // their last values.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Removes any earlier listener so that repeated detections do not stack duplicate update
        // subscriptions.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            // Saves each fix to the Longitude and Latitude preferences as strings, which is where
            // uploadSpeedTestData reads them from.
            public void onLocationChanged(Location location) {
                if (location != null) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    utilitys.getInstance().setPreference(getApplicationContext(), "Longitude", String.valueOf(longitude));
                    utilitys.getInstance().setPreference(getApplicationContext(), "Latitude", String.valueOf(latitude));
                }
            }

            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            public void onProviderEnabled(String s) {
            }

            public void onProviderDisabled(String s) {
            }
        };

        // Get the location manager
        locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        // Define the criteria how to select the locatioin provider -> use
        // default
        Criteria criteria = new Criteria();

        // With enabledOnly set to true, this returns null when no provider is enabled, and the
        // method stops below.
        provider = locationManager.getBestProvider(criteria, true);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (provider == null) return;

        // In this fallback GPS overrides network whenever both are enabled. If both have a cached
        // fix, the one with the smaller accuracy radius wins. For example, GPS at 20 m and network
        // at 50 m selects GPS.
        if (provider.isEmpty()) {
            Location gpsLocation = null;
            Location networkLocation = null;
            if (networkEnabled != null && networkEnabled) {
                //網路定位
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                provider = LocationManager.NETWORK_PROVIDER;
            }
            if (gpsEnabled != null && gpsEnabled) {
                //GPS定位
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                provider = LocationManager.GPS_PROVIDER;
            }

            if (gpsLocation != null && networkLocation != null) {
                if (gpsLocation.getAccuracy() <= networkLocation.getAccuracy()) {
                    provider = LocationManager.GPS_PROVIDER;
                } else {
                    provider = LocationManager.NETWORK_PROVIDER;
                }
            }

        }
        if (provider == null) return;
        // Initialize the location fields
        lastLocation = locationManager.getLastKnownLocation(provider);
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
            latitude = lastLocation.getLatitude();
        }
        locationManager.removeUpdates(locationListener);

        // Asks for updates no more than every 30 seconds and only after a move of at least 200
        // metres.
        locationManager.requestLocationUpdates(provider,1000 * 30, 200, locationListener);

    }

    public final void showToast(String message) {

        // Toasts must be shown on the main thread, so the call is posted to the main looper no
        // matter which thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toasty.normal(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public final void registerPhoneStateListener() {
        new StringBuilder().append("RD=").append(interval);
        if (ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The TelephonyManager is held in a shared singleton field and registration only happens
        // while that field is null. onDestroy clears it so a later onCreate can register again.
        if (utilitys.getInstance().telephonyManager == null) {
            utilitys.getInstance().telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkOperator returns MCC+MNC, so the listener is attached only when that code
            // starts with 466. Otherwise the manager is still stored and no retry happens until
            // onDestroy clears it.
            if (utilitys.getInstance().telephonyManager.getNetworkOperator().startsWith("466")) {
                utilitys.getInstance().telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            }
        }
    }

    public final void deleteLog(String id) {
        ensureDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("sysLog", "logid=?", new String[]{id});
        db.close();
        closeDatabase();
    }

    /**
     * Sends one request per pending record. A record is deleted only when its own request
     * succeeds, so failed ones are retried on the next upload while they are still inside the
     * three-day window.
     */
    public final void uploadPendingRecords() {
        loadPendingRecords();
        if (!pendingRecords.isEmpty()) {
            Iterator entries = pendingRecords.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                uploadSpeedTestData((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    public final void uploadSpeedTestData(String id, String content) {
        RequestQueue queue = utilitys.getInstance().getRequestQueue(FakeCellsiteDetectService.this);
        String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, getApplicationContext()) + "Mobile/UploadSpeedTestData";
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Volley decodes a body as ISO-8859-1 when no charset is given.
                            // Re-encoding to those bytes and decoding them as UTF-8 recovers the
                            // original UTF-8 text.
                            if (!response.isEmpty())
                                response = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                        } catch (Exception ex) {
                        }
                        String decString = utilitys.getInstance().decryptResponse(response);
                        Gson gson = new Gson();
                        modelBasic dataMoel = gson.fromJson(decString, modelBasic.class);
                        // Only a result of "1" deletes the log row. Any other result leaves it in
                        // place for a later upload.
                        if (dataMoel.getResult().equals("1")) {
                            deleteLog(id);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Errors are discarded, so the record simply stays in sysLog.
                        error.toString();
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // If no fix has ever been saved, these preference values may be null and would be
                // concatenated as "null".
                String long_from_pref = utilitys.getInstance().getPreference(getApplicationContext(),"Longitude");
                String lat_from_pref = utilitys.getInstance().getPreference(getApplicationContext(),"Latitude");

                // content is the JSON written by the listener, holding the "deviceno" and "time"
                // keys.
                JSONObject obj = (JSONObject) JSONValue.parse(content);
                String devNo = obj.get("deviceno").toString();
                String testDatetime = obj.get("time").toString();

                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
                String dateStamp = sdfDate.format(new Date());
                // The encryption key is the current date in yyyyMMdd format repeated four times,
                // 32 characters in all, so it changes every day.
                String raw = dateStamp + dateStamp + dateStamp + dateStamp;
                CryptoHelper crypto = new CryptoHelper();
                String sub = crypto.encrypt(utilitys.getInstance().getTelephonyInfo(getApplicationContext(), "SubscriberId"), raw);
                // Builds a fixed-position comma-separated record: encrypted subscriber ID, test
                // time, longitude, latitude, empty fields, device number, then constant flags and
                // the Android release, each followed by runs of empty fields.
                String Str = sub + "," + testDatetime + "," + long_from_pref + "," + lat_from_pref + ",,,,," + devNo + ",,,,";
                Str += "1,,,";
                Str += "1,,";
                Str += Build.VERSION.RELEASE + ",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,";
                params.put("speedTestData", Str);
                return params;
            }
        };
        // Caching is turned off so that every upload is a new POST.
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);
    }

    /**
     * Broadcasts the REBIND action with every current Widget_MobileDT id, so each of those widgets
     * can refresh.
     */
    public final void refreshWidgets
            () {
        Intent intent = new Intent(this, Widget_MobileDT.class);
        intent.setAction("com.galvonex.custservice.widget.REBIND");
        int ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget_MobileDT.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    public PhoneStateListener dataStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            new StringBuilder().append("RD=").append(interval);
            // The index is the networkType value. For example, type 2 maps to "EDGE", which counts
            // as 2G below. Types 16 to 19 map to empty names, so they count as non-2G.
            String[] data = {"n/a", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO 0", "EVDO A",
                    "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "EVDO B", "LTE",
                    "eHRPD", "HSPA+", "", "", "", "", "NR"};
            super.onDataConnectionStateChanged(state, networkType);
            String name = data[networkType];
            // Only connect events act; disconnects and other states are ignored.
            if (state == TelephonyManager.DATA_CONNECTED) {
                // A data connection over a 2G network type is treated as a fake base station
                if (name.contains("GPRS") || name.contains("EDGE") || name.contains("CDMA")) {
                    detected = true;
                    startLocationTracking();
                    showToast(alertMessage);
                    showFakeCellsiteAlert(alertMessage);
                    // Uses the SMS login ID when there is one, otherwise the default device number
                    // only if it starts with "09", and otherwise an empty string.
                    String deviceNo = "";
                    if (LoginManager.getInstance().smsLogin) {
                        deviceNo = LoginManager.getInstance().loginId;
                    } else if (LoginManager.getInstance().defaultDeviceNo.startsWith("09")) {
                        deviceNo = LoginManager.getInstance().defaultDeviceNo;
                    }
                    // Logs the record that uploadPendingRecords sends later, followed by the
                    // "alert" marker that hasUnsentAlert consumes.
                    insertLog("deviceno", "{\"deviceno\":\"" + deviceNo + "\",\"time\":\"" + utilitys.getInstance().nowTimestamp() + "\"}", "false");
                    insertLog("alert", "", "false");
                } else {
                    if (detected) {
                        detected = false;
                        showToast(leftMessage);
                        showFakeCellsiteAlert(leftMessage);
                        // The upload runs only when an alert marker was still present, so a single
                        // connected event triggers at most one upload round.
                        if (hasUnsentAlert()) {
                            uploadPendingRecords();
                        }
                    }
                }
                // Widgets are refreshed on every connected event, whether it was 2G or not.
                refreshWidgets();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean onUnbind(Intent intent) {
        return allowRebind;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onCreate() {
        // The service is promoted to the foreground with its own notification before it starts
        // listening for connection changes.
        startForeground(2, createNotification());
        registerPhoneStateListener();
    }


    @Override
    public void onDestroy() {
        // Unregistering and clearing the shared manager lets a later instance register again.
        if (utilitys.getInstance().telephonyManager != null) {
            utilitys.getInstance().telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_NONE);
            utilitys.getInstance().telephonyManager = null;
        }
        // Stops location updates that may have been started by a detection.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }

    @Override
    public boolean stopService(Intent name) {
        // Removes the foreground notification before handing off to the normal stop logic.
        stopForeground(STOP_FOREGROUND_REMOVE);
        return super.stopService(name);
    }

    public final void closeDatabase() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * On Android O and later this first creates a low-importance channel with badges turned off.
     * Tapping the notification opens MainActivity through an immutable PendingIntent.
     */
    public final Notification createNotification() {
        String NOTIFICATION_CHANNEL_ID = "119";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "2G偽基地台偵測已啟動";
            NotificationChannel chan = NotificationChannelHelper.createChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            chan.setShowBadge(false);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(chan);
        }
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.cht_logo)
                .setContentTitle(detectingTitle)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        return notification;
    }

    /**
     * The helper is created lazily and only once per instance; closeDatabase closes it but does
     * not discard it.
     */
    public final void ensureDbHelper() {
        if (dbHelper == null) {
            dbHelper = new ServiceDbHelper(this);
        }
    }
}
