package com.galvonex.custservice.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Turns a service URL into the member's single-sign-on URL (the server's SSO hand-off, as
 * utilitys.appendRequestParams builds it) off the main thread, and reports on the main thread. When no
 * sign-on applies (not signed in, or not a trusted host) it reports false and the raw URL.
 */
public class SsoAuthManager {

    public interface AuthCallback {
        void onResult(Boolean success, String msg, String finalUrl);
    }

    private final Context context;
    private AuthCallback listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SsoAuthManager(Context context) {
        this.context = context;
    }

    public void setListener(AuthCallback listener) {
        this.listener = listener;
    }

    public void openUrl(final String url) {
        new Thread(() -> {
            boolean ok;
            String msg;
            String finalUrl;
            try {
                finalUrl = utilitys.getInstance().appendRequestParams(url, context);
                ok = finalUrl != null && !finalUrl.equals(url);
                msg = ok ? "" : "no sign-on for this url";
                if (!ok) finalUrl = url;
            } catch (Exception e) {
                ok = false;
                msg = e.toString();
                finalUrl = url;
            }
            final boolean success = ok;
            final String message = msg;
            final String target = finalUrl;
            mainHandler.post(() -> {
                if (listener != null) listener.onResult(success, message, target);
            });
        }, "sso-auth").start();
    }
}
