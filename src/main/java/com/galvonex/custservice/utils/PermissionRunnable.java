/*
 * Requests fine location and phone-state permission through Dexter when run, normally from the
 * main-thread handler after the one-second delay in scheduleDetection. The result goes to
 * FinePermissionListener. On API 34 or later, a second request for the phone-call
 * foreground-service permission follows and is handled by PhonePermissionListener.
 */
package com.galvonex.custservice.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionRunnable implements Runnable {
    public final FakeCellDetector detector;
    public final Context context;

    public PermissionRunnable(FakeCellDetector fakeCellDetector, Context context) {
        this.detector = fakeCellDetector;
        this.context = context;
    }

    @Override
    public void run() {
        final MultiplePermissionsListener fineListener = new FinePermissionListener(this);
        Dexter.withContext(context)
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        fineListener.onPermissionsChecked(report);

                        // Android 14 (API 34) 以上另需前景服務通話權限
                        if (Build.VERSION.SDK_INT >= 34) {
                            // This second request is made whatever the first result was, and a
                            // grant here calls detectNetwork again. With every permission granted
                            // on API 34 or later, detection therefore runs twice, and on 2G that
                            // logs two alert rows and two device rows.
                            Dexter.withContext(context)
                                    .withPermissions(
                                            Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL
                                    ).withListener(new PhonePermissionListener(PermissionRunnable.this))
                                    .check();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        fineListener.onPermissionRationaleShouldBeShown(permissions, token);
                    }
                })
                .check();

    }
}
