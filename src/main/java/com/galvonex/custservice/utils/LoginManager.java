/*
 * Keeps one shared login session for the app in the public fields of an eagerly created singleton.
 * The session is loaded from, and partly written back to, the first Android account of one account
 * type, and is renewed over Volley. loadAccount must run first, because it sets the application
 * context that the request, account and logout methods use. A member renewal chains three
 * requests: an auth-token fetch, a gateway login with encrypted credentials, then a member-info
 * fetch. Only the last of these reports success, and any step's failure reports false to the
 * single registered LoginCallback, while an SMS renewal is one request. logout blanks the fields,
 * empties the local SQLite tables and removes the accounts before saving the member id again.
 */
package com.galvonex.custservice.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvonex.custservice.R;
import com.galvonex.custservice.DataModels.modelAuthService;
import com.galvonex.custservice.DataModels.modelCHTMemberInfo;
import com.galvonex.custservice.DataModels.modelCHTMemberInfoData;
import com.galvonex.custservice.DataModels.modelLoginProxy;
import com.galvonex.custservice.DataModels.modelQryAuthData;
import com.galvonex.custservice.DataModels.modelQryVIP;
import com.galvonex.custservice.DataModels.modelRenewalSMSToken;

import app.storage.CryptoHelper;
import app.storage.ServiceDbHelper;

import java.util.HashMap;
import java.util.Map;

import es.dmoral.toasty.Toasty;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.StringRequest;

public class LoginManager {

    public String logTag = "ACME-" + this.getClass().getSimpleName();
    /**
     * Created when the class loads; getInstance returns this same object, so every caller shares
     * one set of session fields.
     */
    public static LoginManager instance = new LoginManager();
    /**
     * Only one callback is held, and setLoginCallback replaces any earlier one. Each request
     * outcome below goes to whichever callback is set when the response arrives.
     */
    public LoginCallback loginCallback;
    /**
     * Set only by loadAccount, to the application context. The request methods, the account
     * writers and logout read it, so they depend on loadAccount having run first.
     */
    public Context context;

    /**
     * Receives both success and every failure path, as a flag plus a user-facing message.
     */
    public interface LoginCallback {
        void onResult(Boolean isSuccess, String message);
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Lifetimes in hours used by isTokenFresh: a member token stays fresh below 8 hours, an SMS
     * token below 2. Both are static and mutable, so changing one affects every later check.
     */
    public static int tokenValidHours = 8;
    public static int smsTokenValidHours = 2;

    public boolean loggedIn = false;
    public boolean smsLogin = false;
    public String loginId = "";
    public String memberCustId = "";
    public String custPw = "";
    public String otpwToken = "";
    /**
     * Parsed in isTokenFresh with the pattern yyyy-MM-dd HH:mm:ss, so whatever writes this value
     * must produce that format.
     */
    public String otpwTokenUpdateTime = "";
    public String authToken = "";
    public String authTokenUpdateTime = "";
    public String memberType = "";
    public boolean ultimateLogin = false;
    public String pid = "";
    public String deviceId = "";
    public String defaultDeviceNo = "";
    public String regId = "";
    public boolean deviceAuthenticated = false;

    public String siteId = "";
    /**
     * The en value from the auth-token response. requestGatewayLogin passes it to
     * CryptoHelper.encrypt and requestMemberInfo to decryptResponse, so both must use the value
     * from the same chain run.
     */
    public String encryptedCredential = "";

    public boolean isLoggedIn() {
        return loggedIn;
    };

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Created lazily by ensureDbHelper. closeDbHelper closes it but keeps the reference, so later
     * calls reuse the same helper object.
     */
    public ServiceDbHelper dbHelper = null;

    /**
     * An empty or null update time counts as stale. Otherwise the elapsed time from getTimeDiff,
     * in hours, must be strictly below the limit for the login kind. For a member login, 7 hours
     * old is fresh and 8 is not; for an SMS login, 1 is fresh and 2 is not.
     */
    public boolean isTokenFresh() {
        if (TextUtils.isEmpty(otpwTokenUpdateTime)) {
            return false;
        }
        // SMS logins expire sooner than member logins
        if (!smsLogin) {
            long td = utilitys.getInstance().getTimeDiff(otpwTokenUpdateTime, "yyyy-MM-dd HH:mm:ss", utilitys.DateTimeType.DT_HOUR);
            return td < tokenValidHours;
        }
        else {
            long td = utilitys.getInstance().getTimeDiff(otpwTokenUpdateTime, "yyyy-MM-dd HH:mm:ss", utilitys.DateTimeType.DT_HOUR);
            return td < smsTokenValidHours;
        }
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    /**
     * Reports a login finished elsewhere (the login screen) to the registered callback, as the
     * renewal chain reports its own success.
     */
    public void notifyLogin() {
        if (loginCallback != null) {
            loginCallback.onResult(true, smsLogin ? "簡訊登入成功" : "會員登入成功");
        }
    }

    /**
     * Returns at once while the in-memory session is logged in with a non-empty, fresh token, so
     * repeated calls don't reread the account. Otherwise it clears loggedIn and reloads the fields
     * from the first account of the type, and loggedIn becomes true again only if the stored token
     * is still fresh.
     */
    public void loadAccount(Context context) {
        // Keeping the application context rather than the caller's means the singleton holds no
        // reference to an activity.
        this.context = context.getApplicationContext();
        if (loggedIn && !TextUtils.isEmpty(otpwToken) && isTokenFresh()) {
            return;
        }
        loggedIn = false;
        try {
            AccountManager am = AccountManager.get(this.context);
            // Only the first account is read and any others are ignored, though removeAccounts
            // deletes them all.
            Account[] accounts = am.getAccountsByType("com.galvonex.custservice.auth");
            if (accounts.length > 0) {
                loginId = accounts[0].name;
                memberCustId = am.getUserData(accounts[0], "MemberCustID");
                custPw = am.getUserData(accounts[0], "CustPW");
                // A missing SMSLogin entry reads as false; Boolean.valueOf also gives false for
                // any text other than true, ignoring case.
                smsLogin = Boolean.valueOf(am.getUserData(accounts[0], "SMSLogin") == null ? "false" : am.getUserData(accounts[0], "SMSLogin"));
                otpwToken = am.getUserData(accounts[0], "OTPWToken");
                otpwTokenUpdateTime = am.getUserData(accounts[0], "OTPWTokenUpdatetime");
                authToken = am.getUserData(accounts[0], "AuthToken");
                authTokenUpdateTime = am.getUserData(accounts[0], "AuthTokenUpdatetime");
                memberType = am.getUserData(accounts[0], "MemberType");
                ultimateLogin = (am.getUserData(accounts[0], "UltimateLogin") != null ? am.getUserData(accounts[0], "UltimateLogin").equals("true") : false);
                // A null PID first falls back to the empty string, then the value is upper-cased.
                pid = (am.getUserData(accounts[0], "PID") == null ? "" : am.getUserData(accounts[0], "PID")).toUpperCase();
                deviceId = am.getUserData(accounts[0], "identifier") == null ? "" : am.getUserData(accounts[0], "identifier");
                defaultDeviceNo = am.getUserData(accounts[0], "DefaultDeviceNO") == null ? "" : am.getUserData(accounts[0], "DefaultDeviceNO");
                regId = am.getUserData(accounts[0], "regId");
                if (isTokenFresh()) loggedIn = true;
                // An empty stored token clears the whole state. A missing OTPWToken entry leaves
                // otpwToken null, so this call throws and the catch below resets the state
                // instead, skipping the deviceId fallback.
                if (otpwToken.equals("")) resetState();
            }
            // Runs even when no account exists, so deviceId falls back to the ANDROID_ID when
            // nothing was loaded. resetState never clears deviceId, so a value read earlier
            // persists.
            if (deviceId.equals("")) deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex) {
            // Any failure while reading leaves a logged-out, blanked state. deviceId, regId and
            // ultimateLogin are untouched by resetState and keep whatever was read before the
            // failure.
            resetState();
        }
    }

    public void logout() {
        // loginId and smsLogin are copied before resetState blanks the fields, because the last
        // step still needs them.
        final String otpw = getInstance().otpwToken;
        final String defaultDeviceNo = getInstance().defaultDeviceNo;
        final String loginId = getInstance().loginId;
        final boolean smsLogin = getInstance().smsLogin;
        resetState();
        // Clearing the tables also empties Config, which holds LastCustId, so saveLastLoginId has
        // to come after this call or the saved id would be deleted.
        clearAllTables(this.context);
        removeAccounts();
        utilitys.getInstance().authInfo = null;
        utilitys.getInstance().memberInfo = null;
        // Runs after resetState and after authInfo is nulled, so the request carries an empty otpw
        // and deviceNo and its header builder finds no Bearer token. The reply becomes the new
        // authInfo.
        requestAuthToken(this.context);
        utilitys.getInstance().updateBadge(this.context, 0);
        // Remember the last member id for the next login screen
        if (!smsLogin) saveLastLoginId(this.context, loginId);
    }

    /**
     * Blanks the session fields in memory only; account data and tables stay until removeAccounts
     * or clearAllTables run. deviceId, regId, ultimateLogin, siteId and encryptedCredential keep
     * their values.
     */
    public final void resetState() {
        loggedIn = false;
        smsLogin = false;
        loginId = "";
        memberCustId = "";
        custPw = "";
        otpwToken = "";
        otpwTokenUpdateTime = "";
        authToken = "";
        authTokenUpdateTime = "";
        memberType = "";
        pid = "";
        defaultDeviceNo = "";
        deviceAuthenticated = false;
    }

    /**
     * Removes every account of the type, not just the first. The calls pass no callback and ignore
     * the returned futures, so this method doesn't wait for the removals.
     */
    public final void removeAccounts() {
        AccountManager am = AccountManager.get(this.context);
        Account[] accounts = am.getAccountsByType("com.galvonex.custservice.auth");
        if (accounts.length > 0) {
            for(int i=0; i<accounts.length; i++) {
                am.removeAccount(accounts[i], null, null);
            }
        }
    }

    /**
     * Writes only the two tokens and their times, and only into the first account. With no
     * account, new tokens live only in memory and a later loadAccount can't restore them; fields
     * such as memberType are never written here.
     */
    public final void saveTokensToAccount() {
        AccountManager am = AccountManager.get(this.context);
        Account[] accounts = am.getAccountsByType("com.galvonex.custservice.auth");
        if (accounts.length > 0) {
            am.setUserData(accounts[0], "OTPWToken", otpwToken);
            am.setUserData(accounts[0], "OTPWTokenUpdatetime", otpwTokenUpdateTime);
            am.setUserData(accounts[0], "AuthToken", authToken);
            am.setUserData(accounts[0], "AuthTokenUpdatetime", authTokenUpdateTime);
        }
    }

    /**
     * Stores regId into the first account. It does nothing when regId is empty or before
     * loadAccount has set the context.
     */
    public void persist() {
        if(TextUtils.isEmpty(regId)) {
            return;
        }
        if(context == null) {
            return;
        }
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.galvonex.custservice.auth");
        if (accounts.length > 0) {
            am.setUserData(accounts[0], "regId", regId);
        }
    }

    public final void closeDbHelper() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Picks the renewal path from smsLogin: a single SMS token renewal, or the three-step member
     * chain starting at requestMemberAuthToken. Both report through loginCallback once their
     * responses arrive.
     */
    public void renewSession() {
        if (smsLogin) {
            requestSmsRenewal();
        }
        else {
            requestMemberAuthToken();
        }
    }

    /**
     * First step of the member chain: a GET with the ANDROID_ID and loginId as headers. On success
     * it stores siteId, authToken with the current time and the en value, then hands authToken and
     * en to requestGatewayLogin. A refusal reports the server message, and a connection error
     * reports the text tagged [1].
     */
    public final void requestMemberAuthToken() {
        RequestQueue queue = utilitys.getInstance().getRequestQueue(context);
        String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context) + "CHTMember/CHTMemberAuthTokenEN";
        Request r = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }
            private void parseResponse(String response) {
                // Re-decode the response body as UTF-8
                try {
                    if (!response.isEmpty()) {
                        // StringRequest decodes the body as ISO-8859-1 when the response names no
                        // charset, which maps each byte to one character. Taking the bytes back
                        // and decoding them as UTF-8 restores the text, so the two bytes of a
                        // UTF-8 é arrive as Ã© and come back as é. If this throws, the body is
                        // parsed as received.
                        response = new String ((response).getBytes("ISO-8859-1"), "UTF-8");
                    }
                } catch (Exception ex) {}
                modelAuthService r = new com.google.gson.Gson().fromJson(response, modelAuthService.class);
                if (r.isSuccess()) {
                    siteId = r.getData().getSiteid();
                    authToken = r.getData().getAuthtoken();
                    // This time is saved to the account only later, when saveTokensToAccount runs
                    // after a successful gateway login.
                    authTokenUpdateTime = utilitys.getInstance().nowTimestamp();
                    encryptedCredential = r.getData().getEn();
                    requestGatewayLogin(authToken, encryptedCredential);
                }
                else {
                    if (loginCallback != null) {
                        loginCallback.onResult(false, r.getMsg());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.toString();
                if (loginCallback != null) {
                    loginCallback.onResult(false, "連線錯誤，請稍候再試。[1]");
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                HashMap headers = utilitys.getInstance().getBaseHeaders(LoginManager.this.context);
                // The identifier header is read from ANDROID_ID on each call, not from the
                // deviceId field, which may hold a value loaded from the account.
                headers.put("identifier", Settings.Secure.getString(LoginManager.this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                headers.put("loginid", loginId);
                return headers;
            }

            @Override
            public Map getParams() {
                Map params = new HashMap();
                return params;
            }
        };
        // Caching is off so each renewal reaches the server.
        r.setShouldCache(false);
        queue.add(r);
    }

    /**
     * Second step: posts the auth token plus the login id and password, each passed through
     * CryptoHelper.encrypt with en and the device's ANDROID_ID. On success the returned otpw
     * becomes the session token, the session is marked logged in and saved to the account, and
     * requestMemberInfo finishes the chain.
     */
    public final void requestGatewayLogin(final String authToken, final String en) {
        RequestQueue queue = utilitys.getInstance().getRequestQueue(context);
        String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context) + "CHTMember/CHTMemberLoginGatewayEN";
        Request r = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }
            private void parseResponse(String response) {
                // Re-decode the response body as UTF-8
                try {
                    if (!response.isEmpty()) {
                        response = new String ((response).getBytes("ISO-8859-1"), "UTF-8");
                    }
                } catch (Exception ex) {}
                modelLoginProxy r = new com.google.gson.Gson().fromJson(response, modelLoginProxy.class);
                if (r.isSuccess()) {
                    otpwToken = r.getData().getOtpw();
                    otpwTokenUpdateTime = utilitys.getInstance().nowTimestamp();
                    // loggedIn turns true here, before requestMemberInfo answers, so a later
                    // member-info failure still leaves a logged-in session with a saved token.
                    loggedIn = true;
                    saveTokensToAccount();
                    requestMemberInfo();
                }
                else {
                    String msg = "";
                    try {
                        // A result that isn't an integer throws here and ends in the generic
                        // message below. -96, -95 and -94 share one message, 1032 and 1033 share
                        // the lock-out message, and an unlisted code such as 1500 gives a message
                        // with that code in parentheses.
                        int rc = Integer.valueOf(r.getData().getResult());
                        switch (rc) {
                            case -99:
                                msg = "其他錯誤。請來電0800-000-000，由專人為您服務。";
                                break;
                            case -96:
                            case -95:
                            case -94:
                                msg = "驗證錯誤，請稍候再試。";
                                break;
                            case -93:
                                msg = "帳號或密碼錯誤，請重新輸入。";
                                break;
                            case -92:
                                msg = "驗證失敗，請稍候再試。";
                                break;
                            case -91:
                                msg = "資料輸入錯誤。";
                                break;
                            case 2105:
                                msg = "其他錯誤。(2105) 請來電0800-000-000，由專人為您服務。";
                                break;
                            case 2015:
                                msg = "其他錯誤。(2015) 請來電0800-000-000，由專人為您服務。";
                                break;
                            case 1112:
                                msg = "其他錯誤。(1112) 請來電0800-000-000，由專人為您服務。";
                                break;
                            case 1100:
                                msg = "其他錯誤。(1100) 請來電0800-000-000，由專人為您服務。";
                                break;
                            case 1032:
                            case 1033:
                                msg = "因連續登入錯誤多次，已暫時被鎖定，等待一段時間可再登入。";
                                break;
                            case 1028:
                                msg = "行動用戶尚未成為Acme會員，請至會員中心升級。";
                                break;
                            default:
                                msg = "登入錯誤。(" + r.getData().getResult() + ")";
                                break;
                        }
                        // Only 2105 also shows a warning toast, on top of the callback.
                        if (rc == 2105) Toasty.warning(context, msg, Toast.LENGTH_LONG).show();
                        if (loginCallback != null) {
                            loginCallback.onResult(false, msg);
                        }
                    }
                    catch (Exception ee) {
                        msg = "登入錯誤，請稍候再試。";
                        if (loginCallback != null) {
                            loginCallback.onResult(false, msg);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.toString();
                if (loginCallback != null) {
                    loginCallback.onResult(false, "連線錯誤，請稍候再試。[2]");
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                HashMap headers = utilitys.getInstance().getBaseHeaders(LoginManager.this.context);
                headers.put("identifier", Settings.Secure.getString(LoginManager.this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                headers.put("loginid", loginId);
                return headers;
            }

            @Override
            public Map getParams() {
                // authToken here is the method parameter, which shadows the field of the same
                // name, so the value passed from the first step is the one sent.
                String authtoken_ = authToken;
                String en_ = en;
                // Credentials are encrypted with the server key and the device id
                String id_ = Settings.Secure.getString(LoginManager.this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // uid and pw are encrypted with the same en and device id. getParams runs when
                // Volley builds the body, so it reads loginId and custPw at send time.
                CryptoHelper ch = new CryptoHelper();
                String tid_ = ch.encrypt(loginId, en_, id_);
                String tpw_ = ch.encrypt(custPw, en_, id_);
                Map params = new HashMap();
                params.put("authtoken", authtoken_);
                params.put("uid", tid_);
                params.put("pw", tpw_);
                return params;
            }
        };
        // An 8000 ms timeout with one retry and backoff 1.0. Volley adds timeout times backoff on
        // each retry, so the retry waits 16000 ms and resends the same params.
        r.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
        r.setShouldCache(false);
        queue.add(r);
    }

    /**
     * Last step of the member chain. It sends otpwToken and authToken from the earlier steps and
     * decrypts with encryptedCredential, so calling it before them sends empty or stale values.
     */
    public final void requestMemberInfo() {
        RequestQueue queue = utilitys.getInstance().getRequestQueue(context);
        String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context) + "CHTMember/CHTMemberInfoEN";
        Request r = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }
            private void parseResponse(String response) {
                // Re-decode the response body as UTF-8
                try {
                    if (!response.isEmpty()) {
                        response = new String ((response).getBytes("ISO-8859-1"), "UTF-8");
                    }
                } catch (Exception ex) {}
                modelCHTMemberInfo r = new com.google.gson.Gson().fromJson(response, modelCHTMemberInfo.class);
                if (r.isSuccess()) {
                    // The success flag comes from the plain JSON; the member data is then
                    // decrypted from the whole response with the en value and parsed a second
                    // time.
                    String decToken = utilitys.getInstance().decryptResponse(response, encryptedCredential);
                    modelCHTMemberInfoData m = new com.google.gson.Gson().fromJson(decToken, modelCHTMemberInfoData.class);
                    memberType = m.getMemberType().toString();
                    // A completed member login clears smsLogin, so the next renewSession takes the
                    // member chain.
                    smsLogin = false;
                    if (loginCallback != null) {
                        loginCallback.onResult(true, "會員登入成功");
                    }
                }
                else {
                    // The failure message includes the server text when there is any.
                    if (!r.getMsg().isEmpty()) {
                        if (loginCallback != null) {
                            loginCallback.onResult(false, "登入錯誤 " + r.getMsg());
                        }
                    }
                    else {
                        if (loginCallback != null) {
                            loginCallback.onResult(false, "登入錯誤");
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.toString();
                if (loginCallback != null) {
                    loginCallback.onResult(false, "連線錯誤，請稍候再試。[3]");
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                HashMap headers = utilitys.getInstance().getBaseHeaders(LoginManager.this.context);
                // Unlike the two earlier steps, the identifier header here is the deviceId field.
                headers.put("identifier", deviceId);
                headers.put("otpw", otpwToken);
                headers.put("loginid", loginId);
                return headers;
            }

            @Override
            public Map getParams() {
                String authtoken_ = authToken;
                Map params = new HashMap();
                params.put("authtoken", authtoken_);
                return params;
            }
        };
        r.setShouldCache(false);
        queue.add(r);
    }

    /**
     * Renews an SMS session in one POST, sending loginId as mobileno plus pid and deviceId, with
     * only the base headers. Success stores the client token with the current time, marks the
     * session logged in, saves it to the account and reports success, leaving authToken unchanged.
     * A connection failure reports a text without a numbered tag.
     */
    public final void requestSmsRenewal() {
        RequestQueue queue = utilitys.getInstance().getRequestQueue(context);
        String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context) + "SMSAuth/RenewalToken";
        Request r = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }
            private void parseResponse(String response) {
                // Re-decode the response body as UTF-8
                try {
                    if (!response.isEmpty()) {
                        response = new String ((response).getBytes("ISO-8859-1"), "UTF-8");
                    }
                } catch (Exception ex) {}
                modelRenewalSMSToken r = new com.google.gson.Gson().fromJson(response, modelRenewalSMSToken.class);
                if (r.isSuccess()) {
                    otpwToken = r.getClienttoken();
                    otpwTokenUpdateTime = utilitys.getInstance().nowTimestamp();
                    loggedIn = true;
                    saveTokensToAccount();
                    if (loginCallback != null) {
                        loginCallback.onResult(true, "簡訊登入成功");
                    }
                }
                else {
                    if (loginCallback != null) {
                        loginCallback.onResult(false, "簡訊登入失敗，請重新登入。");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.toString();
                if (loginCallback != null) {
                    loginCallback.onResult(false, "連線錯誤，請稍候再試。");
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                HashMap headers = utilitys.getInstance().getBaseHeaders(LoginManager.this.context);
                return headers;
            }

            @Override
            public Map getParams() {
                Map params = new HashMap();
                params.put("mobileno", loginId);
                params.put("pid", pid);
                params.put("identifier", deviceId);
                return params;
            }
        };
        r.setShouldCache(false);
        queue.add(r);
    }

    /**
     * Fetches the shared authInfo; the base URL depends on qaMode. Errors are ignored and
     * leave authInfo as it was, which is null right after logout.
     */
    public void requestAuthToken(final Context mContext) {
        // Uses the passed context and a server base from resources rather than getSysInfo,
        // choosing the test base when qaMode is set.
        RequestQueue queue = utilitys.getInstance().getRequestQueue(mContext);
        String url1 = mContext.getResources().getString(R.string.servsys_test);
        String url2 = mContext.getResources().getString(R.string.servsys);
        String url = utilitys.getInstance().qaMode ? url1 : url2;
        url += "service/server/auth/token";
        Request r = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }
            private void parseResponse(String response) {
                // Re-decode the response body as UTF-8
                try {
                    if (!response.isEmpty()) {
                        response = new String ((response).getBytes("ISO-8859-1"), "UTF-8");
                    }
                } catch (Exception ex) {}
                // The parsed reply becomes authInfo without any success check.
                modelQryAuthData r = new com.google.gson.Gson().fromJson(response, modelQryAuthData.class);
                utilitys.getInstance().authInfo = r;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.toString();
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                // The Authorization header is sent only when an earlier authInfo holds a token;
                // otherwise no headers are sent.
                HashMap params = new HashMap();
                if (utilitys.getInstance().authInfo != null) {
                    if (!TextUtils.isEmpty(utilitys.getInstance().authInfo.getToken())) {
                        params = new HashMap();
                        params.put("Authorization", "Bearer " + utilitys.getInstance().authInfo.getToken());
                    }
                }
                return params;
            }

            @Override
            public Map getParams() {
                // These fields are read at send time; right after logout they hold the blanked
                // values.
                Map params = new HashMap();
                params.put("otpw", otpwToken);
                params.put("deviceNo", defaultDeviceNo);
                params.put("deviceId", deviceId);
                return params;
            }
        };

        r.setShouldCache(false);
        queue.add(r);
    }

    /**
     * Stores the result in memberInfo; a failed request leaves the previous value.
     */
    public void requestVipLevel() {
        // Its headers add defaultDeviceNo and otpwToken, so it needs a session that already has a
        // token to send.
        RequestQueue queue = utilitys.getInstance().getRequestQueue(context);
        String url = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL, context) + "CHTMember/CHTVipLevel";
        Request r = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }
            private void parseResponse(String response) {
                // Re-decode the response body as UTF-8
                try {
                    if (!response.isEmpty()) {
                        response = new String ((response).getBytes("ISO-8859-1"), "UTF-8");
                    }
                } catch (Exception ex) {}
                modelQryVIP r = new com.google.gson.Gson().fromJson(response, modelQryVIP.class);
                utilitys.getInstance().memberInfo = r;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.toString();
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                HashMap headers = utilitys.getInstance().getBaseHeaders(LoginManager.this.context);
                headers.put("deviceno", defaultDeviceNo);
                headers.put("otpw", otpwToken);
                return headers;
            }
        };
        r.setShouldCache(false);
        queue.add(r);
    }

    /**
     * Creates the helper once; a later call with another context keeps the first helper.
     */
    public final void ensureDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new ServiceDbHelper(context);
        }
    }

    /**
     * db.replace inserts the LastCustId row, or replaces a row that conflicts on a unique
     * constraint. The database and the helper are closed before returning.
     */
    public void saveLastLoginId(Context context, String custId) {
        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ckey", "LastCustId");
        values.put("cvalue", custId);
        db.replace("config", null, values);
        db.close();
        closeDbHelper();
    }

    /**
     * The query names Config while the save names config; SQLite table names ignore case, so both
     * reach the same table. If several rows match, the last one read wins, and no match returns
     * the empty string.
     */
    public String getLastLoginId(Context context) {
        ensureDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor res = db.query("Config", new String[] { "cvalue" },
                "ckey=?",
                new String[] { "LastCustId" },
                null, null, null);
        String lastCustId = "";
        if (res != null && res.getCount() != 0) {
            res.moveToFirst();
            while(!res.isAfterLast()) {
                lastCustId = res.getString(0);
                res.moveToNext();
            }
        }
        res.close();
        db.close();
        closeDbHelper();
        return lastCustId;
    }

    /**
     * dbHelper must already exist. clearAllTables ensures that, but a direct call with a null
     * helper throws inside the try and silently deletes nothing.
     */
    public final void clearConfigTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("Config", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Each table method below follows this pattern: delete all rows, close the database and
     * swallow any error, so one failing table doesn't stop the others in clearAllTables.
     */
    public final void clearDeviceTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("Device", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearDeviceInfoTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("DeviceInfo", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearNewsTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("News", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearNewsPushTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("NewsPush", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearNewsV2Table() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("NewsV2", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearProfileTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("Profile", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearPushInfoTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("PushInfo", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearServiceCenterTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("ServiceCenter", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearWidgetInfoTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("WidgetInfo", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearAllLogTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("allLog", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearCminfoTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("cminfo", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    public final void clearSysLogTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("sysLog", null, null);
            db.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Creates the helper if needed, empties thirteen tables in a fixed order, each in its own try,
     * then closes the helper. Config is among them, so values stored there, such as LastCustId,
     * are deleted too.
     */
    public final void clearAllTables(Context context) {
        ensureDbHelper(context);
        clearConfigTable();
        clearDeviceTable();
        clearDeviceInfoTable();
        clearNewsTable();
        clearNewsPushTable();
        clearNewsV2Table();
        clearProfileTable();
        clearPushInfoTable();
        clearServiceCenterTable();
        clearWidgetInfoTable();
        clearAllLogTable();
        clearCminfoTable();
        clearSysLogTable();
        closeDbHelper();
    }


}
