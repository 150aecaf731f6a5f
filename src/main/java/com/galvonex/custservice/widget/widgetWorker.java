/*
 * Background WorkManager job that asks each of the app's three widget providers to rebind their
 * placed instances. doWork calls rebindWidgets and reports success, or failure if any exception
 * escapes. rebindWidgets handles Widget_MobileDT, PrimaryWidget and SecondaryWidget in turn. For
 * each provider it looks up the ids of its placed instances and sends it an explicit broadcast
 * with a custom REBIND action and those ids.
 */
package com.galvonex.custservice.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import appwidgets.PrimaryWidget;
import appwidgets.SecondaryWidget;

import com.galvonex.custservice.utils.utilitys;

public class widgetWorker  extends Worker {

    public String logTag = "CHT-" + this.getClass().getSimpleName();

    public widgetWorker(Context context,
                        WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @Override
    public Result doWork() {

        String timeStr = utilitys.getInstance().nowTimestamp();

        try {
            rebindWidgets();
            // Result.failure marks the work as failed without scheduling another attempt; only
            // Result.retry would make WorkManager try again.
            return Result.success();
        } catch (Exception e) {
            return Result.failure();
        }
    }

    public final void rebindWidgets() {
        {
            Context context = getApplicationContext();
            //透過Broadcast通知Wedget更新
            Intent intent = new Intent(context, Widget_MobileDT.class);
            // All three providers receive this same custom action string rather than the standard
            // update action.
            intent.setAction("com.galvonex.custservice.widget.REBIND");
            int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                    .getAppWidgetIds(new ComponentName(context, Widget_MobileDT.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // No broadcast is sent when the provider has no placed instances, i.e. when the id
            // array is empty.
            if (ids.length > 0) {
                context.sendBroadcast(intent);
            }
        }
        {
            // Each block queries its own provider's ids, so one provider's instances are never
            // sent to another.
            int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                    .getAppWidgetIds(new ComponentName(getApplicationContext(), PrimaryWidget.class));
            Context context = getApplicationContext();
            Intent pushLinkIntent = new Intent(context, PrimaryWidget.class);
            pushLinkIntent.setAction("com.galvonex.custservice.widget.REBIND");
            pushLinkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            if (ids.length > 0) {
                context.sendBroadcast(pushLinkIntent);
            }
        }
        {
            int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                    .getAppWidgetIds(new ComponentName(getApplicationContext(), SecondaryWidget.class));
            Context context = getApplicationContext();
            Intent pushLinkIntent = new Intent(context, SecondaryWidget.class);
            pushLinkIntent.setAction("com.galvonex.custservice.widget.REBIND");
            pushLinkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            if (ids.length > 0) {
                context.sendBroadcast(pushLinkIntent);
            }
        }
    }
}
