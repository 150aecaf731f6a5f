/*
 * Shows a satisfaction survey page in a WebView dialog and, after a high score, asks the user for
 * an app review. Construction calls init, which inflates the chtnps layout and, when deviceNo is
 * non-empty, calls showIfDue. showIfDue checks the CHTNPS records stored in Realm and opens the
 * survey through showWebSurvey only when none is recent. Once the survey host's page finishes
 * loading, login and device data are injected into it. The page answers by writing console
 * messages, which handleJsCommand parses to reveal the page, save the score and close the dialog,
 * or open a link. The dialog, webView, loadingLayout and surveyUrl fields are set by showWebSurvey
 * and read by those later callbacks.
 */
package com.galvonex.custservice.chtui;

import storage.WebViewScroller;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.galvonex.custservice.DataModels.CHTNPS;
import com.galvonex.custservice.R;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;
import com.google.android.gms.tasks.Task;

import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONValue;

import org.json.simple.JSONObject;

public class CHTNPSViewer extends LinearLayout {
    public LinearLayout loadingLayout;
    /**
     * Set by showWebSurvey. The QUIT command dismisses it, and the WebView focus listener sets its
     * soft-input mode.
     */
    public AlertDialog dialog;
    public WebView webView;
    /**
     * Bound to the main looper, so the view changes posted from survey commands and the
     * page-finished callback, and the delayed dialog close, all run on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public String name = "" , deviceNo = "", logTag = "ACME-" + this.getClass().getSimpleName();
    /**
     * title becomes the survey URL's path segment, part of the SPAVERSION preference key, and the
     * path argument of the page's EmbeddedService call. source is sent inside npsInfo.
     */
    public String title = "NPS", source = "";
    public Context context;
    /**
     * Stays empty until showWebSurvey builds the URL, which keeps isSurveyOrigin false before any
     * survey page is loaded.
     */
    private String surveyUrl = "";

    /**
     * A URL passes only when its scheme is https and its host equals the survey URL's host,
     * ignoring case. An http page on the same host fails, and so does an https page on another
     * host. Both the console bridge and the page-finished injection use this check, so they do
     * nothing on other pages.
     */
    private boolean isSurveyOrigin(String url) {
        if (url == null || surveyUrl.isEmpty()) return false;
        Uri page = Uri.parse(url);
        String surveyHost = Uri.parse(surveyUrl).getHost();
        return "https".equalsIgnoreCase(page.getScheme())
                && surveyHost != null && surveyHost.equalsIgnoreCase(page.getHost());
    }

    /**
     * Queries CHTNPS for this uid and bypass flag, using "SkipDate" when bypass is true and
     * "RatingDate" otherwise, for a date after dateTrash. Returns true when any row matches.
     */
    public boolean hasRecord(String uid, boolean bypass, Date dateTrash){

        // The count is taken before the Realm is closed, because query results can't be read once
        // their Realm instance is closed.
        Realm realm = Realm.getDefaultInstance();

        RealmResults<CHTNPS> nps_sid = bypass ?
                realm.where(CHTNPS.class)
                        .greaterThan("SkipDate", dateTrash )
                        .equalTo("isBypass", bypass)
                        .equalTo("npsID",uid)
                        .findAll():
                realm.where(CHTNPS.class).greaterThan("RatingDate", dateTrash)
                        .equalTo("isBypass", bypass)
                        .equalTo("npsID",uid)
                        .findAll();

        boolean found = nps_sid.size() > 0;
        realm.close();
        return found;
    }

    /**
     * The cast requires context to be an AppCompatActivity. Completion continues in onReviewInfoReady.
     */
    public void startReview(){
        AppCompatActivity activity = (AppCompatActivity) context;
        final ReviewManager reviewManager = ReviewManagerFactory.create(context);
        // The request runs asynchronously, and the listener gets the task whether it succeeded or
        // failed.
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewInfoReady(reviewManager, activity, task));
    }

    /**
     * The survey shows only when both checks find nothing: no rating within the last month and
     * no skip within the last two months.
     */
    public void showIfDue(){
        // The logged-in member id is the same key saveScore writes records under.
        String uid = LoginManager.getInstance().loginId;

        Calendar monthAgo = Calendar.getInstance();
        // Calendar.add on MONTH keeps the day of the month, and clamps it when the earlier month
        // is shorter.
        monthAgo.add(Calendar.MONTH, -1);
        Date RatingCheck = monthAgo.getTime();
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        Date SkipCheck = twoMonthsAgo.getTime();

        // A rating counts only against the one-month cutoff and a skip only against the two-month
        // one, because hasRecord also filters on isBypass.
        if (!hasRecord(uid, false, RatingCheck) &&
                !hasRecord(uid, true, SkipCheck )){
            // show NPS dialog
            showWebSurvey();
        }

    }

   public CHTNPSViewer(Context context, String name,  String deviceNo, String source) {
        super(context, null);
        init(context, name, deviceNo, source);
    }

    public void init(Context context, String name,  String deviceNo, String source){
        this.context = context;

        // 設定此元件為水平線性展開(橫向展開)
        this.setOrientation(LinearLayout.HORIZONTAL);

        // 設定此元件的子元件對齊方式為中間對齊
        this.setGravity(Gravity.CENTER_VERTICAL);

        // 指定資源檔佈局為參數layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chtnps, this,true);

        this.name = name;
        this.deviceNo = deviceNo;
        this.source = source;
        // An empty deviceNo stops after the layout is inflated, so no survey check runs. A null
        // deviceNo throws here.
        if (deviceNo.equals("")) {
            return;
        }else{
            showIfDue();
        }
    }



    /**
     * Completion callback for the review flow. It does nothing with the result.
     */
    public static void onReviewFlowDone(@NonNull Task<Void> task){

    }
    /**
     * On success, launches the review flow with the returned ReviewInfo. A failed task, or any
     * exception thrown while launching, falls back to showRatingPrompt.
     */
    public void onReviewInfoReady(ReviewManager reviewManager, AppCompatActivity activity, @NonNull Task task){
        try {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                Task flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(aTask -> onReviewFlowDone((Task<Void>) aTask));
            } else {
                // There was some problem, log or handle the error code.
                showRatingPrompt();
            }
        }catch (Exception e){
            showRatingPrompt();
        }
    }

    /**
     * Tries the market: scheme first. When no installed app handles it, tries the web store page
     * for the same package name. When neither resolves, nothing happens.
     */
    public void openStore(DialogInterface dialog, int which){
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(marketIntent);
        }
        else {  // if didn't have google play installed
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(marketIntent);
            }
        }
    }

    /**
     * Handler for the negative button. It does nothing, and the AlertDialog dismisses itself on
     * any button press.
     */
    public static void ignoreClick(DialogInterface dialog, int which) {

    }

    /**
     * The prompt can't be cancelled, so the user must press a button. The positive one calls
     * openStore and the negative one calls ignoreClick.
     */
    public void showRatingPrompt(){
        // Create the alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("到Google Play評分，讓我們能提供更好的服務吧 \uD83D\uDE0A")
                .setCancelable(false)
                .setPositiveButton("評分", (d,w)->openStore(d,w))
                .setNegativeButton("取消", (d,w)->ignoreClick(d,w));

        builder.show();
    }

    /**
     * Only console messages starting with the _CallAppCmd_ marker are commands. The marker is
     * removed and the rest must be JSON with a cmd and an optional value. For example,
     * _CallAppCmd_{"cmd":"quit","value":"9"} saves 9, closes the dialog and starts a review. Bad
     * JSON, a missing cmd or a non-numeric QUIT value throws into the empty catch, so the command
     * is dropped.
     */
    public void handleJsCommand(String commands){
        try {
            String command = "";
            if (commands.startsWith("_CallAppCmd_")) {
                command = commands.replace("_CallAppCmd_", "").trim();
            } else {
                return;
            }
            JSONObject commandObject = (JSONObject) JSONValue.parse(command);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            String cmd = commandObject.get("cmd").toString();
            String value = "";
            if (commandObject.get("value") != null) value = commandObject.get("value").toString();
            // cmd is upper-cased before matching, so "quit" and "QUIT" behave the same. Any other
            // command is ignored.
            switch (cmd.toUpperCase()) {
                case "LOADINGSTATUS":
                    // Acts only on a value of "true" and only while the page is still hidden. It
                    // then swaps the loading view for the page on the main thread.
                    if (Boolean.parseBoolean(value) && webView != null && webView.getVisibility() != VISIBLE) { // Case=> webView is Visible
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.setVisibility(VISIBLE);
                                loadingLayout.setVisibility(GONE);
                            }
                        });
                    }

                    break;
                case "QUIT":
                    // The value is parsed before anything is saved, so a non-numeric value stops
                    // here with nothing stored. A value of -1 is stored as a skip.
                    int score = Integer.parseInt(value);
                    saveScore( score);

                    String scoreFin = value;
                    // After 100 ms on the main thread, closes the dialog and checks the score
                    // again from the captured string. A QUIT of 5, for example, starts a review,
                    // and 4 does not.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            int npsScoreFin = Integer.parseInt(scoreFin);
                            if (npsScoreFin > 4) {  // NPS value > 4, means player satisfied with service, and then invite player to rate this app.
                                startReview();
                            }
                        }
                    }, 100);
                    break;
                case "WEB":
                    // WEB opens the value in an external app after appendRequestParams adds its
                    // parameters. FLAG_ACTIVITY_NEW_TASK lets the activity start even when context
                    // is not an Activity.
                    String url = utilitys.getInstance().appendRequestParams(value, context);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    browserIntent.setData(Uri.parse(url));
                    context.startActivity(browserIntent);
                    break;
            }
        }catch (Exception e){

        }
    }

    /**
     * Runs an asynchronous Realm transaction. A score of -1 sets isBypass and SkipDate, and any
     * other score clears isBypass and sets RatingDate. Each member has a single record, so a skip
     * after a rating flips isBypass to true, and the rating check in hasRecord then no longer
     * matches that record. The success and error callbacks do nothing.
     */
    public void saveScore(int score){
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // A later answer updates the member's record; its id is the primary key.
                CHTNPS nps = realm.where(CHTNPS.class).equalTo("npsID", LoginManager.getInstance().loginId).findFirst();
                if (nps == null) nps = realm.createObject(CHTNPS.class, LoginManager.getInstance().loginId);
                nps.setServiceName(name);
                nps.setScore(score);
                nps.setUserId(deviceNo);
                nps.setBypass(score == -1);
                if (score == -1){
                    nps.setSkipDate(new java.util.Date());
                }else{
                    nps.setRatingDate(new java.util.Date());
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable iOExep) {
            }
        });
        realm.close();
    }

    /**
     * Builds the dialog from the dialogwebview layout, configures the WebView, loads the survey
     * URL and shows the dialog. loadingLayout is replaced by the page once onPageFinished or a
     * LOADINGSTATUS command reveals it.
     */
    public void showWebSurvey(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialogwebview, null);
        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(v);
        loadingLayout = v.findViewById(R.id.loadingStatus);
        webView = (WebView)v.findViewById(R.id.dialogWebView);
        // JavaScript is needed both by the survey page and by the javascript: URLs injected after
        // it loads.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebChromeClient(){
            public int progress = 0;

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output is the page-to-app channel. It is acted on only while the
                // WebView's current URL is on the survey host.
                if (webView != null && isSurveyOrigin(webView.getUrl())) {
                    handleJsCommand(consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress = newProgress;
            }
        });

        webView.setWebViewClient(new WebViewClient(){


            @Override
            public void onPageFinished(WebView view, String url) {
                // Pages that are not on the survey host get no injected data.
                if (!isSurveyOrigin(url)) {
                    return;
                }
                String sendDeviceno = deviceNo;

                String deviceInfo = "";
                // Builds the body of a JavaScript object literal: systemversion, appversion and
                // adid as quoted strings, then npsInfo as JSON holding name, deviceno and source.
                // The call below wraps it in braces.
                deviceInfo += String.format("systemversion:'%s'", Build.VERSION.RELEASE);

                String versionCode = "";
                {
                    PackageManager pkManager = context.getPackageManager();

                    try {
                        //取得包的資訊
                        PackageInfo packageInfo = pkManager.getPackageInfo(context.getPackageName(), 0);
                        // If the package lookup fails, versionCode stays empty and an empty
                        // appversion is sent.
                        versionCode = String.valueOf(packageInfo.versionCode);

                    } catch (Exception e) { }
                }

                deviceInfo += String.format(",appversion:'%s'", versionCode);
                deviceInfo += String.format(",adid:'%s'", utilitys.getInstance().adId);
                deviceInfo += String.format(",npsInfo:%s", new JSONObject(){{
                    put("name", name);
                    put("deviceno", deviceNo);
                    put("source", source);
                }} );
                // Arguments are the login type ("sms" or "chtmember" when logged in, empty
                // otherwise), the login id, the device id, otpwToken, the title prefixed with a
                // slash, the device number, and deviceInfo.
                String jsContext = String.format("window.vm.EmbeddedService(" +
                                "'APP', '%s', '%s', '%s', '%s',  '/%s', '%s', {%s}" +
                                ")",
                        LoginManager.getInstance().isLoggedIn() ? (LoginManager.getInstance().smsLogin ? "sms" : "chtmember"): "" , LoginManager.getInstance().loginId, LoginManager.getInstance().deviceId, LoginManager.getInstance().otpwToken,
                        title, sendDeviceno, deviceInfo);
                // Loading a javascript: URL runs the call inside the page that just loaded.
                webView.loadUrl("javascript:"+jsContext);
                if (webView.getVisibility() != VISIBLE){
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
                // On the main thread: shows the page, forces the app wrapper visible, makes the
                // alert background and body transparent so the transparent dialog window shows
                // through, then hides the loading view.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(VISIBLE);
                        // css fix
                        webView.loadUrl("javascript:$('#app-wrapper').css('display','block');");
                        webView.loadUrl("javascript:$('.cht-alert-bg').css('background-color','transparent');");
                        webView.loadUrl("javascript:$('body').css('background', 'transparent');");
                        webView.setBackgroundColor(Color.TRANSPARENT);

                        loadingLayout.setVisibility(GONE);
                    }
                });
            }

            // Because true is returned, the WebView never navigates to a clicked link itself.
            // Outside pages open only through the WEB command.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always return true -> stay in application,
                // return false -> let Android open with default WebView.
                return true;
            }
        });

        webView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Show the soft keyboard once the WebView has focus
                if (hasFocus) {
                    v.requestFocus();
                    InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                    // SOFT_INPUT_STATE_ALWAYS_VISIBLE keeps the keyboard up in the dialog window
                    // while the page's fields are in use.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebSettings settings = webView.getSettings();
        // Enable DOM Storage API
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Caching is off, and the in-memory cache is cleared on every open. When the stored
        // SPAVERSION-plus-title preference differs from the current appVersion, session cookies,
        // the disk cache and history are also cleared, and the new version is stored, so each app
        // update starts the page fresh.
        webView.clearCache(false);
        if (!utilitys.getInstance().appVersion.equals(utilitys.getInstance().getPreference(context, "SPAVERSION" + title)) ){

            CookieManager.getInstance().removeSessionCookie();
            webView.clearCache(true);
            webView.clearHistory();

            utilitys.getInstance().setPreference(context, "SPAVERSION" + title, utilitys.getInstance().appVersion);
        }
        String versionCode = "";

        PackageManager pkManager = context.getPackageManager();

        try {
            //取得包的資訊
            PackageInfo packageInfo = pkManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);

        } catch (Exception e) { }


        String customerUA = webView.getSettings().getUserAgentString();
        // Appends a fixed app marker and the package version code to the default user agent. For
        // example, version code 57 ends the string with "57version".
        customerUA = customerUA + " com.acme.customerservice " + versionCode + "version";
        webView.getSettings().setUserAgentString(customerUA);

        // qaMode chooses the test host over the production one. {title} is then replaced by the
        // encoded title.
        String url = utilitys.getInstance().qaMode
                ?
                "https://my-uat.acme.example/{title}" :
                "https://my.acme.example/{title}";

        url = url.replace("{title}", Uri.encode(title,"UTF-8" ));
        // Remembered so isSurveyOrigin can compare page hosts against this URL's host.
        surveyUrl = url;
        webView.loadUrl(url);

        // A transparent window background lets the transparent page body show whatever lies behind
        // the dialog.
        dialog.getWindow().setBackgroundDrawableResource(R.color.trans);
        WindowManager.LayoutParams lpWindow = dialog.getWindow().getAttributes();


        lpWindow.copyFrom(dialog.getWindow().getAttributes());
        // Width and height come from the screen's, each scaled by the base density; the WebView
        // gets 96% of each. For example, width 800, height 400 and density 2 give a 1600×800
        // window and a 1536×768 WebView.
        lpWindow.width = (int)(utilitys.getInstance().getScreenWidth() * utilitys.getInstance().getBaseDensity() * 1.0) ;
        lpWindow.height = (int)(utilitys.getInstance().getScreenHeight() * utilitys.getInstance().getBaseDensity() * 1.0);
        lpWindow.gravity = Gravity.CENTER;

        // Copies the WebView's current layout params, so settings other than width and height
        // carry over.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( webView.getLayoutParams());
        layoutParams.width = (int)(utilitys.getInstance().getScreenWidth() * utilitys.getInstance().getBaseDensity() * 0.96);
        layoutParams.height = (int)(utilitys.getInstance().getScreenHeight() * utilitys.getInstance().getBaseDensity() * 0.96);

        webView.setLayoutParams(layoutParams);


        // WebViewScroller reports scroll amounts to scrollListener, which slides the WebView by
        // those amounts.
        WebViewScroller scroller = new WebViewScroller(webView);
        scroller.attach(scrollListener);
        // Back presses and outside taps don't close the dialog. In this class only the QUIT
        // command dismisses it.
        dialog.setCancelable(false);
        if (dialog != null)
            dialog.show();

    }

    /**
     * Reads the webView field at call time, so it moves whichever WebView showWebSurvey built
     * last. onScroll animates translationY from the last offset to minus dy over 500 ms. For
     * example, dy 200 moves the view from 0 to -200 and records -200 as the start for the next
     * animation. onScrollReset returns the view from there to 0 over 300 ms.
     */
    public WebViewScroller.ScrollCallback scrollListener = new WebViewScroller.ScrollCallback() {
        public int lastOffset = 0;
        @Override
        public void onScroll(int dy) {

            ObjectAnimator aniY = ObjectAnimator.ofFloat(webView, "translationY", lastOffset, (-1)*dy);
            aniY.setDuration(500);
            aniY.start();
            lastOffset = (-1)*dy;
        }

        @Override
        public void onScrollReset() {
            ObjectAnimator aniY = ObjectAnimator.ofFloat(webView, "translationY", lastOffset, 0);
            aniY.setDuration(300);
            aniY.start();
            lastOffset = 0;
        }
    };
}
