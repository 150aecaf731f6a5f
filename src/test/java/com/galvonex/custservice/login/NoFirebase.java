package com.galvonex.custservice.login;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;

/**
 * Firebase can't be had here (no project config, no Google servers): crash reports are dropped and a push token
 * is never delivered, as on a device without the push service; the app must go on without one.
 */
public final class NoFirebase {

    private NoFirebase() {
    }

    @Implements(FirebaseCrashlytics.class)
    public static class Crashlytics {
        @Implementation
        protected static FirebaseCrashlytics getInstance() {
            return Shadow.newInstanceOf(FirebaseCrashlytics.class);
        }

        @Implementation
        protected void setUserId(String id) {
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class Messaging {
        @Implementation
        protected static FirebaseMessaging getInstance() {
            return Shadow.newInstanceOf(FirebaseMessaging.class);
        }

        @Implementation
        protected Task<String> getToken() {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
    }
}
