/*
 * Observes an app lifecycle through one shared instance and, whenever the owner stops while
 * FakeCellDetector reports detection enabled, restarts FakeCellsiteDetectService. setContext must
 * be called before the first stop event, because the permission check and both service calls use
 * that stored context.
 */
package com.galvonex.custservice.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class LifecycleChecker implements DefaultLifecycleObserver {
    public Context context;
    public String tag = "CHT-" + this.getClass().getSimpleName();
    public static LifecycleChecker instance = new LifecycleChecker();

    public static LifecycleChecker getInstance() {
        return instance;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    public final void restartFakeCellsiteService(){
        try {
            // Returns without doing anything unless READ_PHONE_STATE is granted; any exception
            // from the check or the service calls is logged rather than thrown.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return;
            Intent intent = new Intent(this.context, FakeCellsiteDetectService.class);
            // Stops any running instance first, so the following call restarts the service instead
            // of only sending another start request.
            this.context.stopService(intent);
            // On API 26 and later the foreground start is used; older releases fall back to
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.context.startForegroundService(intent);
            } else {
                this.context.startService(intent);
            }
        } catch (Exception e){
            Log.e(tag, "Failed to restart FakeCellsiteDetectService", e);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        // When the app is stopped, restart the detection service if detection is enabled
        if( FakeCellDetector.getInstance().enabled )
        {
            restartFakeCellsiteService();
        }
    }
}
