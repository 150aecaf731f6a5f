/*
 * Runs the setup screen shown when a Widget_MobileDT home-screen widget is placed. onCreate first
 * sets a cancelled result, then reads the widget id and loads the saved account through
 * LoginManager. When the user is logged in, it lists the stored mobile devices from the local
 * database as clickable rows. It finishes early with a toast when the id is invalid, the user is
 * not logged in or no devices exist. Tapping a row calls configureWidget, which fills and binds
 * the widget's views, returns RESULT_OK, stores the widget-to-number binding in the WidgetInfo
 * table and broadcasts an update. The dbHelper field is shared, so openDbHelper must run before
 * each query and closeDbHelper after it.
 */
package com.galvonex.custservice.widget;

import androidx.core.graphics.Insets;

import androidx.core.content.ContextCompat;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;

import app.storage.ServiceDbHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galvonex.custservice.R;
import com.galvonex.custservice.chtui.CHTDevice;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

public class Widget_MobileDT_Config extends Activity  {

    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    public String logTag = "CHT-" + this.getClass().getSimpleName();
    /**
     * Holds the window's decor view, set in onCreate; the system-bar methods look up their own
     * local root view instead.
     */
    public View rootView;

    /**
     * Root view padding recorded on the first system-bar setup and never overwritten, so every
     * insets pass adds the status-bar height to the same baseline.
     */
    public Rect systemPadding;

    /**
     * Null until openDbHelper runs; each method here that opens it closes it again through
     * closeDbHelper.
     */
    public ServiceDbHelper dbHelper = null;

    public String otpwToken = "";
    public boolean loggedIn = false;
    /**
     * Set while loadDevices reads at least one mobile-device row; onCreate finishes the screen
     * when it stays false.
     */
    public boolean hasDevices = false;
    public String pendingCustNO = "";

    /**
     * Read from the launching intent; it keeps its default of 0, which equals
     * AppWidgetManager.INVALID_APPWIDGET_ID, when the intent has no extras.
     */
    public int appWidgetId;

    /**
     * Does nothing when no helper has been opened yet.
     */
    public final void closeDbHelper() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Insets listener body that sets the target's top margin to the status-bar height plus the
     * saved top padding, e.g. a 24 px bar and 16 px padding give a 40 px margin. It returns the
     * insets unconsumed so children still receive them. The target's layout params must be
     * MarginLayoutParams, and systemPadding must already be set, as the system-bar setup methods
     * ensure.
     */
    public final WindowInsetsCompat applyTopInset(View view, View insetTarget, WindowInsetsCompat insets) {
        Insets navBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.ime());
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

        if (view != null) {
            // 將 View 的上方 margin 設為系統列內距加上原本的上方 padding。
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) insetTarget.getLayoutParams();
            params.topMargin = sysBars.top + systemPadding.top;
            insetTarget.setLayoutParams(params);
        }

        return insets;
    }

    /**
     * Applies the same margin rule as applyTopInset; the edge-to-edge path installs this one last,
     * replacing the listener that setupInsets registered.
     */
    public final WindowInsetsCompat applyTopInsetOrdered(View view, View insetTarget, WindowInsetsCompat insets) {
        Insets navBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.ime());
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

        int top = sysBars.top;

        if (view != null) {
            // 將 View 的上方 margin 設為系統列內距加上原本的上方 padding。
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) insetTarget.getLayoutParams();
            params.topMargin = top + systemPadding.top;
            insetTarget.setLayoutParams(params);
        }

        return insets;
    }

    /**
     * Creates a new helper on each call; callers pair it with closeDbHelper.
     */
    public final void openDbHelper() {
        dbHelper = new ServiceDbHelper(this);
    }

    /**
     * Rebuilds the device list by clearing the container and querying distinct mobile-phone rows
     * from the device table, ordered by device number. It adds one CHTDevice view per row, and
     * clicking a row configures the widget for that number. Any exception is logged and swallowed,
     * which leaves whatever rows were already added; the helper is closed in every case.
     */
    public final void loadDevices() {
        openDbHelper();

        try {
            final LinearLayout devices = findViewById(R.id.devices);
            devices.removeAllViews();
            // Reset before the query so the flag reflects only this load.
            hasDevices = false;

            SQLiteDatabase db;
            db = dbHelper.getReadableDatabase();

            // 只列出行動電話設備
            String[] deviceTypeQueryFilter = new String[] { "行動電話" };

            // The column order fixes the indexes read below: 0 is the number, 1 the type and 2 the
            // nickname.
            final Cursor cursor = db.query(true, "device",
                    new String[] { "devicenumber", "devicetype", "nickname" },
                    "devicetype=?", deviceTypeQueryFilter, null, null, "devicenumber", null);
            try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and hasDevices stays false.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                hasDevices = true;

                // The upper-cased number is handed to the row view; the click handler reads it
                // back through getCustNO.
                final String CustNO = cursor.getString(0).toUpperCase();
                String nickname;
                // A stored nickname is shown as stored. A null or empty
                // nickname falls back to the masked, upper-cased device number.
                if (cursor.getString(2) != null && !cursor.getString(2).equals(""))
                    nickname = cursor.getString(2);
                else
                    nickname = utilitys.getInstance().maskIdNumber(cursor.getString(0).toUpperCase());

                final CHTDevice device = new CHTDevice(this,
                        nickname,
                        CustNO,
                        cursor.getString(1), true
                );
                device.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        configureWidget( device.getCustNO());
                    }
                });

                devices.addView(device);

                // Advancing at the end of the body is what ends the loop once the last row has
                // been read.
                cursor.moveToNext();
            }
            } finally {
                // Closes the cursor even when building a row's view throws.
                cursor.close();
            }

            db.close();

        } catch (Exception e) {
            String errorMessage = "error: " + e.toString();
            Log.e(logTag, errorMessage, e);
        }
        finally {
            closeDbHelper();
        }
    }

    /**
     * Requires dbHelper to be open. Under SQLite's REPLACE rule, replace first deletes any
     * existing row that conflicts on a unique or primary key, so a repeated setup overwrites the
     * earlier binding wherever the table keys on widgetID.
     */
    public final void saveWidgetInfo(int widgetID, String custNO) {
        //鍵結WIDGET與CustNo
        SQLiteDatabase db;
        ContentValues values = new ContentValues();

        db = dbHelper.getWritableDatabase();
        values.put("widgetID", widgetID);
        values.put("custNO", custNO);
        db.replace("WidgetInfo",null, values);
        db.close();
    }

    /**
     * Asks for a fresh insets pass right after registering the listener, so the margin is applied
     * without waiting for the next system change.
     */
    public final void setupInsets(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (insetTarget, insets) -> applyTopInset(view, insetTarget, insets));
        ViewCompat.requestApplyInsets(view);
    }

    public final void applySystemBars(boolean edgeToEdge) {
        // API level 35 and above take the edge-to-edge path; older levels use the legacy window
        // flags.
        if (android.os.Build.VERSION.SDK_INT >= 35) {
            applySystemBarsEdgeToEdge(edgeToEdge);
        } else {
            applySystemBarsLegacy(edgeToEdge);
        }
    }

    public final void applySystemBarsLegacy(boolean edgeToEdge) {
        // Lets content draw behind the system bars; the insets listener then pushes the target
        // down by the status-bar height.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View rootView = findViewById(2131230739);

        // Only the first call records the padding, so a repeated call keeps the original baseline.
        if (systemPadding == null) {
            systemPadding = new Rect(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
        }

        Window window = getWindow();
        // Clearing translucency and enabling bar-background drawing are both needed for
        // setStatusBarColor to take effect; the light-status-bar flag requests dark status icons.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setupInsets(rootView);
    }

    public final void applySystemBarsEdgeToEdge(boolean edgeToEdge) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Here the device list container supplies the baseline padding and receives the insets
        // listener.
        View rootView = findViewById(R.id.devices);

        if (systemPadding == null) {
            systemPadding = new Rect(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
        }

        // 內距動畫進行中時，原樣傳回 insets
        ViewCompat.setWindowInsetsAnimationCallback(rootView, new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {
            @Override
            public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
                return insets;
            }
        });
        setupInsets(rootView);

        // Replaces the listener that setupInsets registered on the same view, because a view holds
        // only one insets listener.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (insetTarget, insets) -> applyTopInsetOrdered(rootView, insetTarget, insets));

        View viewFrame = findViewById(R.id.content_frame);
        // Paints the content frame, when the layout has one, in the primary colour, so the area
        // drawn under the status bar shows that colour.
        if (viewFrame != null) viewFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            // A light status-bar appearance requests dark status icons.
            insetsController.setAppearanceLightStatusBars(true);
        }
        getWindow().setNavigationBarColor( Color.TRANSPARENT);
    }


    /**
     * Order: fill the widget views, set RESULT_OK, store the binding, broadcast, finish. An
     * exception at any step sets RESULT_CANCELED, shows a toast and leaves the screen open.
     */
    public void configureWidget(String CustNO){
        try
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_mobiledt);

            // The number is masked before display; the expiry and data fields start blank, and the
            // status line prompts a sync.
            remoteViews.setTextViewText(R.id.WidgetCustNO, utilitys.getInstance().maskIdNumber(CustNO));
            remoteViews.setTextViewText(R.id.ExpiryDate, "");
            remoteViews.setTextViewText(R.id.DataQty, "");
            remoteViews.setTextViewText(R.id.Failed, "請點選更新→");

            //綁定按鈕事件
            Intent intent1 = new Intent(this,Widget_MobileDT.class);
            intent1.setAction("WidgetSyncButtonClick");
            // These extras tell the provider which widget and number a sync tap belongs to.
            intent1.putExtra("ID",appWidgetId);
            intent1.putExtra("CustNO",CustNO);

            // Using the widget id as the request code keeps a separate PendingIntent per widget.
            // With FLAG_UPDATE_CURRENT, setting up the same id again replaces the stored extras,
            // so the old number is not kept.
            PendingIntent intent = PendingIntent.getBroadcast(this,
                    appWidgetId,intent1,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.sync, intent);
            // The preference key carries the widget id, e.g. widget 42 is stored under CustNO42.
            utilitys.getInstance().setPreference(this, "CustNO" + appWidgetId, CustNO);

            appWidgetManager.updateAppWidget(appWidgetId,remoteViews);

            //回到主畫面
            Intent resultIntent = new Intent();
            // The widget host reads EXTRA_APPWIDGET_ID from this result to accept the placement.
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            resultIntent.putExtra("ID",appWidgetId);
            resultIntent.putExtra("CustNO", CustNO);
            resultIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            setResult(RESULT_OK, resultIntent);

            // saveWidgetInfo needs the helper to be opened first.
            openDbHelper();
            saveWidgetInfo(appWidgetId, CustNO);
            closeDbHelper();

            broadcastWidgetUpdate(appWidgetId, CustNO);

            finish();
        }
        catch (Exception ex)
        {
            Log.e(logTag, "configureWidget failed", ex);
            setResult(RESULT_CANCELED);
            Toast.makeText(getApplicationContext(), "小工具設定失敗，請稍後再試。", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE to the Widget_MobileDT provider. It carries the
     * ids of all placed instances, not just the new one, plus this widget's id and number as
     * extras.
     */
    public final void broadcastWidgetUpdate(int appWidgetId, String CustNO) {
        //通知Widget更新
        Intent resultIntent2 = new Intent(this, Widget_MobileDT.class);
        resultIntent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] allWidgetIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), Widget_MobileDT.class));
        resultIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        resultIntent2.putExtra("ID", appWidgetId);
        resultIntent2.putExtra("CustNO", CustNO);
        sendBroadcast(resultIntent2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //默認回傳值 widget創建失敗
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_configure);

        rootView = getWindow().getDecorView();

        // Must follow setContentView, because the bar setup looks up views in the layout.
        applySystemBars(true);

        //獲取用戶選擇的widgetId
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without extras appWidgetId stays 0, the invalid id, so the check below finishes the
        // screen.
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        //若無widgetId 關閉widget創建
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishing here keeps the RESULT_CANCELED set earlier, so the host does not add the
            // widget.
            finish();
            return;
        } else{
            // The account must be loaded before the token and login state are read from the shared
            // LoginManager instance.
            LoginManager.getInstance().loadAccount(this);
            otpwToken = LoginManager.getInstance().otpwToken;
            loggedIn = LoginManager.getInstance().isLoggedIn();
            if (loggedIn) {
                loadDevices();

                // hasDevices is known only after loadDevices; with no rows the screen closes with
                // the cancelled result.
                if (!hasDevices) {
                    Toast.makeText(getApplicationContext(), "請先開啟APP查詢行動設備，再新增小工具。", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "尚未登入，請先開啟APP並登入，再使用本功能。", Toast.LENGTH_LONG).show();
                finish();
            }
        }


    }

    @Override
    public void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
        // Closes the helper if one is still open when the screen stops.
        closeDbHelper();
    }
}
