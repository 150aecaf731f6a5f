/*
 * Builds and shows the warning dialog with the detector's alert title and message; it must run on
 * the UI thread, which showAlertDialog ensures through runOnUiThread. The OK button only closes
 * the dialog, and the neutral button turns detection off through DisableClickListener.
 */
package com.galvonex.custservice.utils;

import android.app.AlertDialog;
import android.content.Context;

public class FakeCellDialogRunnable implements Runnable{
    public final FakeCellDetector detector;
    public final Context context;

    public FakeCellDialogRunnable(FakeCellDetector fakeCellsiteDetector, Context context) {
        this.detector = fakeCellsiteDetector;
        this.context = context;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(context)
                .setTitle(FakeCellDetector.getAlertTitle(detector))
                .setMessage(FakeCellDetector.getAlertMessage(detector) + context.getResources().getString(2131820625))
                .setCancelable(true)
                .setPositiveButton("我知道了", new OkClickListener(this))
                .setNeutralButton("關閉偵測功能", new DisableClickListener(this))
                .show();
    }
}
