/*
 * Handles the warning dialog's disable button. It turns detection off in memory, saves that choice
 * (which also reports it to the server) and deletes all stored alert rows.
 */
package com.galvonex.custservice.utils;

import android.content.DialogInterface;

public class DisableClickListener implements DialogInterface.OnClickListener {
    public final FakeCellDialogRunnable runnable;

    public DisableClickListener(FakeCellDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        runnable.detector.enabled = false;
        runnable.detector.saveDetectConfig(runnable.context, false);
        runnable.detector.clearAlertLogs(runnable.context);
    }
}
