package com.galvonex.custservice.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.karumi.dexter.Dexter;

public class PermissionRunnable implements Runnable {
    public final FakeCellDetector detector;
    public final Context context;

    public PermissionRunnable(FakeCellDetector fakeCellDetector, Context context) {
        this.detector = fakeCellDetector;
        this.context = context;
    }

    @Override
    public void run() {
        Dexter.withContext(context)
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                ).withListener(new FinePermissionListener(this))
                .check();

        // Android 14 (API 34) 以上另需前景服務通話權限
        if (Build.VERSION.SDK_INT >= 34) {
            Dexter.withContext(context)
                    .withPermissions(
                            Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL
                    ).withListener(new PhonePermissionListener(this))
                    .check();
        }

    }
}
