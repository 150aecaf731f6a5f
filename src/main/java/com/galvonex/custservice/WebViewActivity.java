/*
 * Shows one web page in a WebView under an animated title bar. The intent supplies the URL, title
 * and toolbar options. The first onStart shows a loading dialog and loads the URL through
 * SsoAuthManager, and every onStart reloads a device list from the local database.
 * shouldOverrideUrlLoading sends documents, store and payment links to other apps and turns links
 * on two listed hosts into native redirects through handleRedirect. Page scripts reach the
 * activity through console lines prefixed with _CallAppCmd_. The static accessors at the end let
 * ChromeClient and its tasks reach private methods and shared state.
 */
package com.galvonex.custservice;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;

import android.util.Log;

import app.storage.ServiceDbHelper;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;

import com.galvonex.custservice.utils.SsoAuthManager;
import com.galvonex.custservice.utils.utilitys;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.yalantis.ucrop.UCrop;

import org.json.simple.JSONValue;

import es.dmoral.toasty.Toasty;

import app.storage.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressLint("ValidFragment")
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
    public WebView webView;

    /**
     * Created by showLoadingDialog. ChromeClient shows it again on progress, and dismissLoading
     * hides it.
     */
    public ProgressDialog loadingDialog;
    public String tag = "CHT-"+this.getClass().getSimpleName();
    /**
     * serviceUrl decides whether back leaves the activity and whether openWebView starts a new
     * instance; it is compared with the WebView URL.
     */
    public String serviceUrl="",serviceTitle="",extraText ="";
    /**
     * showActionBar is true when the intent lacks the extra. toolbarVisible holds the toolbar's
     * current state, which animateToolbar compares against.
     */
    public boolean showActionBar =false,dynamicTitle=false,toolbarVisible =true;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending 5-second fallback that dismisses the loading dialog. It is kept so that a new dialog
     * or an early dismiss can cancel it.
     */
    public Runnable timeoutRunnable;
    public View decorView;
    /**
     * The content view's padding, captured on the first inset setup. Its top and bottom are added
     * to the inset margins each time insets change, so margins never compound.
     */
    public Rect paddingRect;
    /**
     * firstStart limits the page load to the first onStart. dialogSuppressed, set when the dialog
     * is cancelled, stops ChromeClient from re-showing it. cameraRequested limits the camera
     * prompt to one per instance.
     */
    public boolean firstStart=true,pageFinished=false,cameraGranted =false,cameraRequested =false,dialogSuppressed =false,extraFlag =false;
    /**
     * The current file chooser's callback; it must receive one value and then be cleared to null.
     */
    public ValueCallback filePathCallback = null;
    public Uri pendingUri =null;
    /**
     * cameraImagePath is set by createImageFileInternal. lastUrl is the path that UrlSyncTask
     * logged most recently.
     */
    public String cameraImagePath="",lastUrl="";
    /**
     * devices, selection and selectionArgs are filled by loadDevices.
     */
    public JSONArray devices;
    public String selection = null;
    public String[] selectionArgs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent extra = getIntent();
        // Both ServiceURL and ServiceTitle are later used with equals() without null checks, so
        // callers must supply them.
        this.serviceUrl = extra.getStringExtra("ServiceURL");
        this.serviceTitle = extra.getStringExtra("ServiceTitle");
        this.showActionBar = extra.hasExtra("showActionBar")?extra.getBooleanExtra("showActionBar",true):true;
        this.dynamicTitle = extra.getBooleanExtra("dynamicTitle",false);

        decorView = getWindow().getDecorView();
        // Status bar setup runs after setContentView, because it looks up views in the inflated
        // layout.
        applyStatusBar(true);

    }
    @Override
    public void onStart() {
        super.onStart();

        updateTitle(this.serviceTitle, "");

        // initWebView runs on every start, re-applying clients and settings to the same view. Only
        // the first start loads a page.
        initWebView();

        toolbarVisible = this.showActionBar;
        // init forces the animation even when the state is unchanged and shortens it to 1 ms, so
        // the toolbar snaps into place.
        animateToolbar(toolbarVisible, true);

        if (firstStart) {
            showLoadingDialog();

            // The callback receives a final URL from SsoAuthManager; on failure, the unmodified
            // service URL is loaded instead.
            SsoAuthManager ssoAuthManager = new SsoAuthManager(this);
            ssoAuthManager.setListener(new SsoAuthManager.AuthCallback() {
                @Override
                public void onResult(Boolean success, String msg, String finalUrl) {
                    if (success) {
                        webView.loadUrl(finalUrl);
                    } else
                        webView.loadUrl(serviceUrl);
                }
            });
            ssoAuthManager.openUrl(this.serviceUrl);

            // Cleared after the first start, so coming back from another activity does not reload
            // the page.
            firstStart = false;
        }
        //載入裝置清單
        if(this.serviceTitle.equals("儲值卡加值"))
            loadDevices("all+MOD");
        else
            loadDevices("all");

    }
    @Override
    public void onStop() {
        // Dismissing here also removes the pending timeout, so it cannot fire while the activity
        // is stopped.
        dismissLoading();
        super.onStop();
    }
    @Override
    public void onDestroy() {
        if(webView!=null) {
            // The view is detached from its parent before destroy(). The field is then nulled, so
            // later code sees no view.
            View parent = (View) webView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                vg.removeView(webView);
            }
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back leaves the activity when the page is on the starting URL or has no history;
        // otherwise it steps back through the page history.
        if(serviceUrl.equals(webView.getUrl()) || !webView.canGoBack())
            super.onBackPressed();
        else
            webView.goBack();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Crop results arrive under UCrop.REQUEST_CROP. Success delivers the single cropped URI to
        // the chooser callback; anything else completes it with null.
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                Uri result = UCrop.getOutput(resultIntent);
                Uri[] results = new Uri[]{result};
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        } else if (requestCode == 1000) {
            if (filePathCallback == null) {
                return;
            }
            Uri[] results = null;
            //Check if response is positive
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A missing data string means the camera wrote to the prepared file, so the
                    // result is built from cameraImagePath.
                    if (resultIntent == null || resultIntent.getDataString() == null) {
                        Uri imgUri = Uri.parse(cameraImagePath);
                        File imageSrc = FileUtils.resolveFileFromUri(this, imgUri);
                        // A copy goes to the cache directory, and saveUriPath records it against
                        // the original URI. The URI handed to the page still points at the
                        // original file.
                        File newFile = FileUtils.copyToDirectory(imageSrc, FileUtils.getCacheDirectory(this));
                        String newPath = null;
                        if (newFile != null) {
                            newPath = newFile.getAbsolutePath();

                            // 將拍照結果存到可顯示的路徑
                            FileUtils.saveUriPath(this,imgUri,newPath);
                        }

                        results = new Uri[]{FileProvider.getUriForFile(this,
                                "com.galvonex.custservice.fileprovider", new File(imgUri.getPath()))};

                    } else {
                        String dataString = resultIntent.getDataString();
                        Log.d(tag, dataString);
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                } catch (Exception err) {
                    // Any failure delivers null, which the WebView treats as a cancelled
                    // selection.
                    results = null;
                }
            }
            // Cancelled and failed picks also complete the callback. It is then cleared so that
            // the next chooser starts without one.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The bar's back button follows the same rule as onBackPressed.
            case R.id.title_bar_back:
                if(serviceUrl.equals(webView.getUrl()) || !webView.canGoBack())
                    onBackPressed();
                else
                    webView.goBack();
                break;

            case R.id.title_bar_close:
                // Close ignores page history and goes straight to the activity's default back
                // handling.
                super.onBackPressed();
                break;

        }
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    private void initWebView() {
        WebSettings settings;

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // setupLayout installs the inset listener before the clients are attached.
        setupLayout();
        webView.setWebChromeClient( new WebViewActivity$ChromeClient(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isFinishing() && !isDestroyed()) {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        dismissLoading();
                }

                updateTitle(view.getTitle(), view.getUrl());

                if(pageFinished ==false) {
                    pageFinished = true;
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){

                Uri redirUrl = request.getUrl();
                String redir = request.getUrl().toString();

                //-------以下繼續針對URL做重導----------------
                if (redir.startsWith("csapp://")) {
                    return true;
                }
                //---------------------其他轉址-------------------
                if (redir.endsWith(".pdf") || redir.endsWith(".doc") || redir.endsWith(".docx"))
                {
                    // The suffix test applies to the whole URL text. For example, ".../a.pdf"
                    // opens in an outside viewer, but ".../a.pdf?x=1" does not match.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(redir));
                    startActivity(intent);
                    return true;
                }

                if(redir.startsWith("https://web-pay.line.me")
                        || redir.startsWith("https://liff.line.me")
                        || redir.startsWith("market://")
                        || redir.contains("play.google.com")
                        || redir.startsWith("intent://")
                        || (redir.contains("hamivideo.hinet.net") && redir.contains("app.do"))
                ) {

                    // The WebView steps back one page before the intent is fired. A failed launch
                    // is caught and ignored, and true is still returned.
                    webView.goBack();

                    try {
                        startActivity(utilitys.getInstance().viewIntent(redir));
                    }catch(Exception e){

                    }

                    return true;
                }

                // A payment link opens only when the matching app package is installed. Otherwise
                // getPackageInfo throws NameNotFoundException, a toast is shown and the page steps
                // back.
                if(redir.startsWith("https://onlinepay.jkopay.com")
                        || redir.startsWith("https://pay.google.com/")
                        || redir.startsWith("hamipay://www.hamiwalletapp.com.tw")
                ){

                    // APP裝置對應Schema的包名
                    String appPackageName = "";
                    switch (redirUrl.getHost()){
                        case "onlinepay.jkopay.com":
                            appPackageName = "com.jkos.app";
                            break;
                        case "www.hamiwalletapp.com.tw":
                            appPackageName = "tw.com.cht.easyhami";
                            break;
                        case "pay.google.com":
                            appPackageName = "com.google.android.apps.walletnfcrel";
                            break;
                    }

                    try {
                        getPackageManager().getPackageInfo(appPackageName, 0);

                        Intent intent = new Intent(Intent.ACTION_VIEW, redirUrl);
                        startActivity(intent);
                    } catch (PackageManager.NameNotFoundException e) {
                        Toasty.info(WebViewActivity.this,"尚未安裝或啟用該項支付工具").show();
                        webView.goBack();
                    }

                    return true;
                }
                // Links on the two listed hosts never load in the WebView. Their other query
                // parameters are stored as extra JSON fields, and the link becomes a native
                // command.
                String redirHost = redirUrl.getHost();
                if(redirHost != null && (redirHost.equalsIgnoreCase("my.galvonex.com.tw") || redirHost.equalsIgnoreCase("123.galvonex.com.tw"))) {
                    utilitys.getInstance().extraParams = formatQueryParams(redirUrl);
                    // A cmd parameter takes priority. Otherwise the path with every slash removed
                    // chooses the action: "/Bill/" gives "Bill", and "/a/b" gives "ab".
                    if (redirUrl.getQueryParameterNames().contains("cmd")) {
                        handleCommand(WebViewActivity.this, redirUrl.getQueryParameter("cmd"));

                        return true;
                    } else {
                        String path = redirUrl.getPath().replace("/", "");
                        // Four dashboard names go to handleRedirect, any other non-empty path goes
                        // to launchService, and an empty path goes to Main.
                        if (path.equalsIgnoreCase("Main")
                                || path.equalsIgnoreCase("Bill")
                                || path.equalsIgnoreCase("Overview")
                                || path.equalsIgnoreCase("My")){

                            handleCommand(WebViewActivity.this, path);
                        }

                        else if (!path.equals(""))
                            launchService(path, "", "");
                        else
                            handleCommand(WebViewActivity.this, "Main");

                        return true;
                    }
                }
                // Any link that reaches this line is loaded by the WebView's default handling.
                return super.shouldOverrideUrlLoading(view, redir);
            }
        });

        // Scroll-driven toolbar hiding is installed only for pages opened with dynamicTitle.
        if(dynamicTitle)
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                // The toolbar hides within 1 pixel of the bottom, shows at the top, and hides past
                // 80 pixels. Between 1 and 79 it keeps its current state.
                if( Math.abs(webView.getContentHeight() * webView.getScale() -
                        (webView.getHeight() + webView.getScrollY())) < 1) {
                    setToolbarVisible(WebViewActivity.this, false, false);
                } else if (webView.getScrollY() == 0) {
                    setToolbarVisible(WebViewActivity.this, true, false);
                } else if (webView.getScrollY() >= 80) {
                    setToolbarVisible(WebViewActivity.this, false, false);
                }
            }
        });

        settings = webView.getSettings();
        settings.setTextZoom(100);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        webView.setInitialScale(100);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        String version = "";
        try {
            // versionCode comes from the package manager; if the lookup fails, the marker carries
            // an empty version.
            version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }catch (Exception ex){}
        String mobileRealVersion = "com.galvonex.customerservice "+ version +"version";
        String base_UA = webView.getSettings().getUserAgentString();
        // The marker is added only if the agent string lacks it, so initWebView running on each
        // onStart does not stack copies.
        if(!base_UA.contains("com.galvonex.customerservice")==true) {
            webView.getSettings().setUserAgentString(base_UA + " " + mobileRealVersion);
        }
    }

    /**
     * Each call creates a new dialog in the field. Any earlier timeout is cancelled and a fresh
     * 5-second one armed, so the dialog closes even if no page event dismisses it.
     */
    public final void showLoadingDialog() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogSuppressed =true;
            }
        });

        loadingDialog.show();
        // The custom layout is set after show(), so it replaces the content that the dialog builds
        // when first shown.
        loadingDialog.setContentView(R.layout.progress_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView reading_text = (TextView)(loadingDialog.findViewById(R.id.reading_text));
        reading_text.setText("讀取中...");

        //排一個timeout事件去除
        if(timeoutRunnable!=null)
            mainHandler.removeCallbacks(timeoutRunnable);

        timeoutRunnable = () -> dismissLoading();
        mainHandler.postDelayed(timeoutRunnable, 5000); // 5秒
    }
    /**
     * The timeout is removed before hiding, so it cannot fire later. Exceptions from dismiss are
     * swallowed.
     */
    private void dismissLoading(){
        try {
            if (timeoutRunnable != null) {
                mainHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }catch (Exception ex){ex.toString();}
    }
    /**
     * An empty title falls back to the host of the WebView's URL once webView exists. The label
     * shows the host of url, or nothing when url is "". onStart calls this before initWebView, so
     * the first call keeps the given title.
     */
    public void updateTitle(String title, String url) {
        //update webview title
        if(webView!=null && TextUtils.isEmpty(title.toString())==true) {
            title = Uri.parse(webView.getUrl()).getHost();
        }
        ((TextView) findViewById(R.id.title_bar_text)).setText(title);
        if(url.equals(""))
            ((TextView) findViewById(R.id.title_bar_label)).setText("");
        else {
            Uri uri = Uri.parse(url);
            ((TextView) findViewById(R.id.title_bar_label)).setText(uri.getHost());
        }

    }
    /**
     * Returns early when the requested state already holds, unless init is set. Both views slide
     * by the bar's layout height h. Showing moves the bar from -h to 0 and the page from 0 to h;
     * hiding reverses both. For example, with h = 120 the shown page sits 120 px lower.
     */
    private void animateToolbar(final boolean show, final boolean init) {

        if(this.toolbarVisible ==show && init==false)
            return;

        toolbarVisible = show;

        LinearLayout toolbar = findViewById(R.id.title_bar);
        FrameLayout.LayoutParams titleParm = (FrameLayout.LayoutParams)toolbar.getLayoutParams();
        FrameLayout.LayoutParams  webParm = (FrameLayout.LayoutParams)webView.getLayoutParams();

        if(show) {
            ObjectAnimator anitoolbar = ObjectAnimator.ofFloat(
                    toolbar,"translationY",
                    new float[] {titleParm.height * (-1), 0f }
            );
            anitoolbar.setDuration((init==true) ? 1 : 600);

            ObjectAnimator aniweb = ObjectAnimator.ofFloat(
                    webView, "translationY",
                    new float[] {0f,  titleParm.height}
            );
            aniweb.setDuration((init==true) ? 1 : 600);

            anitoolbar.start();
            aniweb.start();
        }
        else {
            ObjectAnimator anitoolbar = ObjectAnimator.ofFloat(
                    toolbar,"translationY",
                    new float[] {0f, titleParm.height * (-1) }
            );
            anitoolbar.setDuration((init==true) ? 1 : 600);

            ObjectAnimator aniweb = ObjectAnimator.ofFloat(
                    webView, "translationY",
                    new float[] {titleParm.height,  0f}
            );
            aniweb.setDuration((init==true) ? 1 : 600);

            anitoolbar.start();
            aniweb.start();
        }


    }
    /**
     * Dispatches on the first matching case. A nonzero dashboard position goes to MainActivity
     * with the raw command, and a service name goes to launchService. A URL type opens a new
     * WebViewActivity, a class starts that activity, and anything else becomes ACTION_VIEW on the
     * raw text. After any dispatch this activity finishes; a null, empty or unparsable command
     * returns first and leaves it open.
     */
    private void handleRedirect(String redirCMD) {
        if(redirCMD==null || redirCMD.equals(""))
            return;

        utilitys.RedirType redir = utilitys.getInstance().parseRedirType(redirCMD);
        if(redir==null) return;

        if(redir.getDashboardPosition() !=0){
            Intent service = new Intent(this, MainActivity.class);
            service.putExtra("redirCMD",redirCMD);
            startActivity(service);
        }
        else {
            if(redir.getServiceName().equals("") == false)  //開啟內部功能頁
                launchService(redir.getServiceName(), redir.getTitle(), redirCMD);
            else {
                if (redir.getURLType() != null) //開啟web page
                    openWebView(redir.getURL(), redir.getTitle(), false, true);
                else {
                    if(redir.getIntetClass() != null)
                        startActivity(new Intent(this, redir.getIntetClass()));
                    else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(redirCMD));
                        startActivity(i);
                    }
                }
            }
        }

        //最後直接finish
        finish();
    }

    /**
     * Only the exact name "Cmd_" takes Text as a suffix, so "Cmd_" with Text "X" becomes "Cmd_X".
     * Otherwise Text is not sent.
     */
    private void launchService(String ServiceName, String ServiceTitle, String Text) {

        //cmd_必須連動redirect字串
        if (ServiceName.equals("Cmd_"))
            ServiceName += Text;

        Intent service = new Intent(this, EmbeddedServiceActivity.class);

        service.putExtra("ServiceName", ServiceName);
        service.putExtra("ServiceTitle", ServiceTitle);
        startActivity(service);
    }
    /**
     * Starts nothing when URL equals this page's service URL, ignoring case.
     */
    private void openWebView(String URL, String Title, boolean actionbar, boolean dynamic) {
        if(this.serviceUrl.equalsIgnoreCase(URL)==true)
            return;

        Intent service = new Intent(this, WebViewActivity.class);
        service.putExtra("ServiceTitle", Title);
        service.putExtra("ServiceURL", URL);
        service.putExtra("showActionBar",actionbar);
        service.putExtra("dynamicTitle",dynamic);
        startActivity(service);

    }
    /**
     * ACTION_DIAL only fills in the dialer, without placing a call. If no dialer app exists, the
     * exception is ignored.
     */
    private void dialPhone(String Number) {
        try {
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + Number));
            startActivity(i);
        }catch (ActivityNotFoundException e) {

        }
    }
    /**
     * Emits one ,"name":"value" piece per query name, skipping cmd, source and identifier; both
     * name and value are JSON-escaped. For example, ?cmd=A&x=1&y=2 gives ,"x":"1","y":"2". A name
     * that repeats contributes only its first value, once, and no other parameters gives "".
     */
    public static String buildQueryParams(Uri url){
        String queryParam = "";
        for (String queryName : url.getQueryParameterNames()) {
            if(queryName.equals("cmd") == false
                    && queryName.equals("source") == false
                    && queryName.equals("identifier") == false)
                queryParam += String.format(",\"%s\":\"%s\"", JSONValue.escape(queryName), JSONValue.escape(url.getQueryParameter(queryName)));
        }
        return queryParam;
    }
    @SuppressLint("NewApi")
    public static void hideSystemUI(View v){
        v.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    /**
     * Lets the window draw behind the system bars, then keeps the content view clear of them with
     * margins. The top margin is the status-bar inset; the bottom margin is the largest of the
     * navigation, cutout and keyboard insets. Each is added to the captured padding.
     */
    public final void applyBottomInsets() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        View topContent = findViewById(R.id.content);

        // 保留原始 padding
        if (paddingRect == null) {
            paddingRect = new Rect(
                    topContent.getPaddingLeft(),
                    topContent.getPaddingTop(),
                    topContent.getPaddingRight(),
                    topContent.getPaddingBottom()
            );
        }

        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), topContent);
        controller.setAppearanceLightStatusBars(true);  // 黑色狀態列文字
        controller.setAppearanceLightNavigationBars(true);

        ViewCompat.setOnApplyWindowInsetsListener(topContent, (v, insets) ->{

            Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());


            int topPadding = status.top;
            // For example, navigation 48, cutout 0 and keyboard 800 give a bottom margin of
            // padding.bottom + 800, so content stays above an open keyboard.
            int bottomPadding = Math.max(Math.max(nav.bottom, cutout.bottom), ime.bottom);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mlp.topMargin = paddingRect.top + topPadding;
            mlp.bottomMargin = paddingRect.bottom + bottomPadding;

            // CONSUMED stops child views from receiving the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });

        // Makes the listener run now instead of waiting for the next inset change.
        ViewCompat.requestApplyInsets(topContent);
    }
    /**
     * API 35 and newer use the inset listener; older releases colour the status bar through window
     * flags.
     */
    private void applyStatusBar(boolean immersive) {
        if (Build.VERSION.SDK_INT >= 35) {
            applyImmersiveInsets(immersive);
        } else {
            applyLegacyStatusBar(immersive);
        }
    }
    /**
     * The root listener pads the overlay at the top by the system-bar height. The overlay's
     * highlight background fills that padded strip.
     */
    private void applyImmersiveInsets(boolean immersive) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, WebViewActivity::applyTopInsets);

        View overlay = findViewById(R.id.csapp_mbsf_baseview);
        if (overlay != null) {
            overlay.setBackgroundColor(ContextCompat.getColor(this, R.color.colorHighlightW));
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(true); // icon 顏色
        }
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect, and
     * LIGHT_STATUS_BAR gives dark icons on the highlight colour.
     */
    private void applyLegacyStatusBar(boolean immersive) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorHighlightW));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Uses the combined system-bar top inset as the overlay's top padding. It returns the insets
     * unconsumed, so other views still receive them.
     */
    public static WindowInsetsCompat applyTopInsets(View v, WindowInsetsCompat insets) {
        Insets status = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // 將狀態列高度套用到嵌入頁
        View overlay = v.findViewById(R.id.csapp_mbsf_baseview);
        if (overlay != null) {
            overlay.setPadding(overlay.getPaddingLeft(),
                    status.top,
                    overlay.getPaddingRight(),
                    overlay.getPaddingBottom());
        }
        return insets;
    }

    /**
     * The flag is set first, so ChromeClient prompts only once. Dexter reports the outcome
     * asynchronously, a rationale request simply continues, and only cameraGranted changes here.
     * The denial toast is posted to the UI thread.
     */
    public final void requestCameraPermissionAndOpen() {
        cameraRequested =true;
        Dexter.withContext(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        cameraGranted =true;
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toasty.info(WebViewActivity.this,"由於您的手機權限設定，拍照功能將無法使用。").show();
                            }
                        });
                        cameraGranted =false;
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Creates a uniquely named empty .jpg under the app's external Pictures directory;
     * createTempFile adds random digits after the JPEG_yyyyMMdd_HHmmss_ prefix. The absolute path
     * is recorded for onActivityResult.
     */
    public final File createImageFileInternal() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        cameraImagePath = image.getAbsolutePath();
        return image;
    }

    public void setupLayout(){ applyBottomInsets(); }
    /**
     * Only console lines that start with _CallAppCmd_ are handled. The prefix is removed wherever
     * it occurs, and the rest is parsed as a JSON object with a required cmd and an optional
     * value. Any parse failure or missing cmd is caught and ignored.
     */
    public final void handleJsCommand(String command) {
        try {
            if(!command.startsWith("_CallAppCmd_"))
                return;

            JSONObject json = (JSONObject)JSONValue.parse(command.replace("_CallAppCmd_","").trim());
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            String cmd = json.get("cmd").toString();
            String value = "";
            if(json.containsKey("value")) {
                value = json.get("value").toString();
            }
            final String cmdValue = value;

            // cmd is matched in upper case, so {"cmd":"tel","value":"123"} dials 123. Unknown
            // commands do nothing.
            switch (cmd.toUpperCase()) {
                case "TEL":
                    dialPhone(value);
                    break;

                case "WEB":    //導入外部瀏覽器
                    // WEB runs 10 ms later on the main looper; GOTO and QUIT are posted to the UI
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Uri redirUrl = Uri.parse(cmdValue);

                            // A link containing galvonex.com.tw that carries cmd is handled
                            // natively. Anything else opens in an outside app with request
                            // parameters appended.
                            if(cmdValue.contains("galvonex.com.tw") && redirUrl.getQueryParameterNames().contains("cmd")) {
                                utilitys.getInstance().appendQueryParams(redirUrl);

                                handleCommand(WebViewActivity.this, redirUrl.getQueryParameter("cmd"));
                            } else {
                                String requestUrl = utilitys.getInstance().appendRequestParams(cmdValue, WebViewActivity.this);

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse(requestUrl));
                                startActivity(i);
                            }
                        }
                    }, 10L);
                    break;

                case "GOTO":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleCommand(WebViewActivity.this, cmdValue);
                        }
                    });
                    break;

                case "QUIT":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    break;
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }
    /**
     * Picks a device-type filter, then reads devicenumber, devicetype and nickname, ordered by
     * number, into devices as JSON objects. A null nickname is stored as "". An unknown tag keeps
     * the previous filter, which starts as null and so matches every row.
     */
    private void loadDevices(String queryTag) {
        if(queryTag.equals("行動電話")){
            selection = "devicetype=?";
            selectionArgs = new String[] {
                    "行動電話"
            };
        }
        else if(queryTag.equals("all")){
            selection = "devicetype<>? and devicetype<>? and devicetype<>?";
            selectionArgs = new String[] {
                    "隨身碼",
                    "預付卡",
                    "MOD"
            };
        }
        else if(queryTag.equals("all+MOD")){
            selection = "devicetype<>? and devicetype<>?";
            selectionArgs = new String[] {
                    "隨身碼",
                    "預付卡"
            };
        }

        // devices is replaced on every call; a failed query leaves it empty.
        devices = new JSONArray();
        try {
            ServiceDbHelper dbHelper = new ServiceDbHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String orderBy = "devicenumber";
            Cursor cursor = db.query(
                    "device",
                    new String[]{"devicenumber", "devicetype", "nickname"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    orderBy
            );
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("deviceNo", cursor.getString(0));
                        json.put("deviceType", cursor.getString(1));
                        json.put("nickName", (cursor.getString(2) == null ? "" : cursor.getString(2)));
                        devices.add(json);

                        cursor.moveToNext();
                    } catch (Exception ex) {
                    }
                }
            }
            cursor.close();
            db.close();

            dbHelper.close();

        } catch (Exception ex) {
        }
    }

    // Static accessors
    public static void requestCameraPermission(WebViewActivity activity) {
        activity.requestCameraPermissionAndOpen();
    }
    public static File createImageFile(WebViewActivity activity) throws IOException {
        return activity.createImageFileInternal();
    }
    public static void dismissLoading(WebViewActivity activity) {
        activity.dismissLoading();
    }
    /**
     * handleRedirect finishes this activity after dispatching any command it can parse.
     */
    public static void handleCommand(WebViewActivity activity, String redirCMD) {
        activity.handleRedirect(redirCMD);
    }
    public static void handleConsoleCommand(WebViewActivity activity, String command) {
        activity.handleJsCommand(command);
    }
    public static void setToolbarVisible(WebViewActivity activity, boolean show, boolean init){
        activity.animateToolbar(show, init);
    }
    public static void launchService(WebViewActivity activity, String ServiceName, String ServiceTitle, String Text){
        activity.launchService(ServiceName, ServiceTitle, Text);
    }

    // Static getters
    public static WebView getWebView(WebViewActivity activity){ return activity.webView; }

    public static String getServiceUrl(WebViewActivity activity){ return activity.serviceUrl; }

    public static boolean isDialogSuppressed(WebViewActivity activity){ return activity.dialogSuppressed; }

    public static boolean isPageFinished(WebViewActivity activity){ return activity.pageFinished; }

    public static boolean isCameraRequested(WebViewActivity activity){ return activity.cameraRequested; }

    public static String getLastUrl(WebViewActivity activity){ return activity.lastUrl; }

    public static ValueCallback getFilePathCallback(WebViewActivity activity){ return activity.filePathCallback; }

    public static ProgressDialog getLoadingDialog(WebViewActivity activity){ return activity.loadingDialog; }

    // Static setters
    public static void setCameraGranted(WebViewActivity activity, boolean granted){ activity.cameraGranted =granted; }

    public static void setDialogSuppressed(WebViewActivity activity, boolean suppressed){ activity.dialogSuppressed =suppressed; }

    public static void setPageFinished(WebViewActivity activity, boolean finished){ activity.pageFinished =finished; }

    public static void setLastUrl(WebViewActivity activity, String currentUrl){ activity.lastUrl =currentUrl; }

    public static void setFilePathCallback(WebViewActivity activity, ValueCallback filePathCallback){ activity.filePathCallback = filePathCallback; }

    /**
     * shouldOverrideUrlLoading uses this wrapper to store link parameters as extra JSON fields.
     */
    public static String formatQueryParams(Uri redirUrl){
        return buildQueryParams(redirUrl);
    }
}
