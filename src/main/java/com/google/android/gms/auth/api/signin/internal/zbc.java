/*
 * Loader that starts a sign-in on each GoogleApiClient in the given set and blocks its background
 * thread until those sign-ins report back or five seconds pass. loadInBackground counts the
 * clients whose maybeSignIn returned true and waits for that many semaphore permits. onComplete
 * releases one permit for each finished sign-in. onStartLoading drains leftover permits before
 * forcing a new load, so completions from an earlier run cannot satisfy the new wait. The load
 * result is always null.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.SignInConnectionListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import w0.AsyncTaskLoader;

public final class zbc extends AsyncTaskLoader implements SignInConnectionListener {
    private final Set zbb;
    private final Semaphore zba;

    public zbc(Context context, Set set) {
        super(context);
        this.zba = new Semaphore(0);
        this.zbb = set;
    }

    @Override
    public final Object loadInBackground() {
        Iterator it = this.zbb.iterator();
        int signInCount = 0;
        while (it.hasNext()) {
            if (((GoogleApiClient) it.next()).maybeSignIn(this)) {
                signInCount++;
            }
        }
        // Wait up to 5 seconds for the started sign-ins to complete.
        try {
            // A timeout is not treated as an error, since the boolean result is ignored. With zero
            // started sign-ins the acquire succeeds at once.
            this.zba.tryAcquire(signInCount, 5L, TimeUnit.SECONDS);
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public final void onComplete() {
        this.zba.release();
    }

    @Override
    public final void onStartLoading() {
        this.zba.drainPermits();
        forceLoad();
    }
}
