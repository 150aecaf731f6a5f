/*
 * Handles the result of the API 34 foreground-service phone-call request. A grant starts
 * detectNetwork; a denial shows a toast and sets the same hasShowDenyPermission preference that
 * the location listener uses.
 */
package com.galvonex.custservice.utils;

import android.widget.Toast;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PhonePermissionListener implements MultiplePermissionsListener{
    public final PermissionRunnable runnable;

    public PhonePermissionListener(PermissionRunnable runnable) {
        this.runnable = runnable;
    }


    @Override
    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
        if (multiplePermissionsReport.areAllPermissionsGranted()) {
            FakeCellDetector.runDetection(runnable.detector, runnable.context);
        } else {
            String toastMsg = "由於未授權「電話」權限設定，2G偽基地台偵測無法使用。";
            Toast.makeText(runnable.context, toastMsg, Toast.LENGTH_LONG).show();
            // 記錄已顯示拒絕權限提示
            utilitys.getInstance().setPreference(runnable.context, "hasShowDenyPermission", "true");
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
        // Lets Dexter go on to the system prompt without a custom rationale.
        permissionToken.continuePermissionRequest();
    }
}
