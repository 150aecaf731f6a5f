/*
 * Click handler for the warning dialog's OK button. It does nothing, because AlertDialog closes
 * itself after a button click.
 */
package com.galvonex.custservice.utils;

import android.content.DialogInterface;

public class OkClickListener implements DialogInterface.OnClickListener {
    public final FakeCellDialogRunnable runnable;

    public OkClickListener(FakeCellDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //dismiss dialog
    }
}
