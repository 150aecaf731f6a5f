package com.galvonex.custservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.galvonex.custservice.utils.LoginManager;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import app.storage.ServiceDbHelper;

/** The member session of the device jobs: the account the login screen saves, logged in through the stand-in. */
final class DeviceSession {

    static final String MOBILE = "0912345678";

    private DeviceSession() {
    }

    /** Saves the member's account and device rows, then renews the session as the app does at start. */
    static void logIn(Context context) {
        // A device has its ANDROID_ID from the first boot on; Robolectric's settings start without one.
        android.provider.Settings.Secure.putString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f3c9a0d2b7e4418");
        LoginManager lm = newProcess();
        lm.loadAccount(context);
        Bundle data = new Bundle();
        data.putString("CustPW", "Blue-Harbor-42");
        data.putString("SMSLogin", "false");
        AccountManager.get(context).addAccountExplicitly(
                new Account("galvonex01", "com.galvonex.custservice.auth"), "Blue-Harbor-42", data);
        lm.loginId = "galvonex01";
        lm.custPw = "Blue-Harbor-42";
        String[] result = new String[1];
        lm.setLoginCallback((ok, msg) -> result[0] = ok + " " + msg);
        lm.renewSession();
        waitFor(() -> result[0] != null);
        if (!lm.isLoggedIn()) throw new AssertionError("login: " + result[0]);
        lm.defaultDeviceNo = MOBILE;
        ContentValues row = new ContentValues();
        row.put("devicenumber", MOBILE);
        row.put("devicetype", "行動電話");
        row.put("nickname", "我的手機");
        new ServiceDbHelper(context).getWritableDatabase().replace("device", null, row);
    }

    /** The session singleton as a new process has it (Robolectric keeps statics from test to test). */
    static LoginManager newProcess() {
        LoginManager lm = LoginManager.getInstance();
        lm.resetState();
        lm.deviceId = "";
        lm.regId = "";
        return lm;
    }

    /** Runs the main looper (Volley's answers, posted UI work) until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
