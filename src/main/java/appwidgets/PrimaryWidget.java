/*
 * Widget provider that gives each placed widget a view whose logo tap launches the app. Besides
 * the platform's broadcasts, onReceive handles the rebind action itself by calling onUpdate
 * directly with the ids the intent carries. That intent is never passed on to AppWidgetProvider's
 * own dispatch.
 */
package appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.galvonex.custservice.R;

/**
 * Home-screen widget that opens the app. MainActivity.updateWidgets and widgetWorker send it the action
 * "com.galvonex.custservice.widget.REBIND" with the placed widget ids, which binds the widgets again.
 */
public class PrimaryWidget extends AppWidgetProvider {
    public static final String ACTION_REBIND = "com.galvonex.custservice.widget.REBIND";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REBIND.equals(intent.getAction())) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // A rebind with no ids, or an empty array, does nothing, but it still returns before
            // the superclass sees the intent.
            if (ids != null && ids.length > 0) {
                onUpdate(context, AppWidgetManager.getInstance(context), ids);
            }
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shortcut);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // With no launch intent for the package, the widget is still updated, but tapping the
            // logo does nothing.
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The widget id is the request code, so each widget gets its own PendingIntent;
                // FLAG_UPDATE_CURRENT replaces the extras of one already held for that id.
                views.setOnClickPendingIntent(R.id.im_logo, PendingIntent.getActivity(context, appWidgetId,
                        launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
