/*
 * Adds one account of the app's account type to the system AccountManager after a three-step
 * network login, and mirrors the result into local SQLite tables. A tap on the id/password card
 * stores the typed credentials in fields and calls requestAuthToken; its Volley callback builds a
 * signed client-auth URL for requestLoginProxy, whose success stores otpw and calls
 * requestMemberInfo. On member-info success the Profile and device rows are written, then
 * removeOrAddAccount removes existing accounts of the type and adds the new one, finishing the
 * activity with an authenticator result. The other card asks for the device credential, and its
 * result decides which login card is visible. The request steps share state only through instance
 * fields such as loginId, custPw, authToken, otpw and memberType, so each step must run after the
 * one that fills the fields it reads.
 */
package com.galvonex.custservice.auth;

import app.storage.CryptoHelper;
import app.storage.ServiceDbHelper;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvonex.custservice.DataModels.modelAuthService;
import com.galvonex.custservice.DataModels.modelCHTMemberInfo;
import com.galvonex.custservice.DataModels.modelLoginProxy;
import com.galvonex.custservice.R;
import com.galvonex.custservice.chtui.CHTSwitch;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import es.dmoral.toasty.Toasty;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.StringRequest;

/**
 * The activity keeps all login state in instance fields because each network step runs in a
 * separate Volley callback and reads values set by earlier steps or by the click handler.
 */
@SuppressLint("ValidFragment")
public class AuthLogin extends AccountAuthenticatorActivity {

    private String logTag = "AuthLogin";
    private boolean layoutLoaded = false;
    private ServiceDbHelper dbHelper = null;

    /**
     * siteId and authToken come from the auth-token response, and are used to build the checksum
     * and URL for the login-proxy step.
     */
    private String siteId = "";
    private String loginId = "";
    private String custPw = "";
    /**
     * authToken is also copied into the account user data under "AuthToken".
     */
    private String authToken = "";
    /**
     * otpw is filled by readOtpwToken and then overwritten by the login-proxy response; it is sent
     * as a header in the member-info request and stored as the account's OTPWToken and returned
     * auth token.
     */
    private String otpw = "";


    /**
     * regId is written as-is into both the account user data and the Profile row.
     */
    private String regId = "";
    private String memberType = "";

    private boolean pendingFlag = false;
    private boolean loginPending = false;
    private String pendingToken = "";
    /**
     * mobileNo and smsOtp are sent as the "mobileno" and "smsotp" params of the auth-token
     * request.
     */
    private String mobileNo = "";
    private String pendingSecret = "";
    private String smsOtp = "";
    private String pendingCode = "";

    private Context context;
    private boolean initialized = false;

    /**
     * cursor and database are fields rather than locals so closeResources can release them from
     * onPause.
     */
    private Cursor cursor = null;
    private SQLiteDatabase database = null;

    /**
     * These four URLs are assembled once on the first onStart from the configured base URLs; the
     * request methods build their own URLs locally from the same sources.
     */
    private String authServiceUrl;
    private String clientAuthUrl;
    private String memberInfoUrl;
    private String profileUrl;
    private ProgressDialog progressDialog;

    private AccountManager accountManager;

    /**
     * Runs once for each account that removeOrAddAccount removes, so every completed removal leads
     * to an addAccount call.
     */
    private AccountManagerCallback removeAccountCallback = new AccountManagerCallback()
    {
        @Override
        public void run(AccountManagerFuture future) {
            addAccount();
        }
    };

    /**
     * ultimateLogin is true only after a device-credential check with request code 101 succeeds;
     * it is stored in the account as the "UltimateLogin" string.
     */
    private boolean ultimateLogin = false;
    /**
     * biometricEnabled mirrors the switch and picks which of the two login cards is shown.
     */
    private boolean biometricEnabled = false;
    private KeyguardManager keyguardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        // The layout is inflated before super.onCreate; the views are looked up later, in onStart.
        setContentView(R.layout.activity_auth_login);

        super.onCreate(savedInstanceState);

        // finish() only asks the system to close the activity, so the statements below still run
        // in this call.
        Toast.makeText(context,"請開啟APP登入",Toast.LENGTH_LONG).show();
        finish();

        //Relax the StrictMode thread policy, e.g. network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Get AccountManager
        accountManager = AccountManager.get(this);

        // A non-empty token means some account of this type already has an OTPW token, so the
        // activity shows a message and closes instead of adding a second account.
        String token = readOtpwToken();
        if(!token.equals("")){
            Toast.makeText(this,"您已建立登入帳號，請移除目前登入帳號後再新增。",Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        closeDbHelper();
        dismissProgress();
    }

    @Override
    protected void onPause(){
        super.onPause();

        try
        {
            // Any exception while releasing the database objects is ignored so that pausing always
            // completes.
            closeResources();
        }
        catch (Exception e)
        {

        }
    }
    /**
     * The initialized flag limits view setup, URL assembly and the network and root checks to the
     * first start; later restarts skip the whole block.
     */
    protected void onStart() {
        super.onStart();
        setTitle("新增範例公司APP帳號");

        if(!initialized)
        {
            initialized = true;

            setupViews();
            authServiceUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL,this) + "app/authservice/auth";
            clientAuthUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.AUTHMEMBER_URL,this)+ "ClientAuthentication?siteid={siteid}&authtoken={authtoken}&uid={uid}&pw={pw}&type=json&chsm={chsm}";
            memberInfoUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL,this) + "CHTMember/CHTMemberInfo";
            profileUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL,this) + "app/profile/";

            LinearLayout llPb = (LinearLayout)findViewById(R.id.ll_progress_bar);
            llPb.setVisibility(View.VISIBLE);
            if(!utilitys.getInstance().isNetworkAvailable(this))
                Toast.makeText(this,"請檢查網路狀態",Toast.LENGTH_LONG).show();

            if (utilitys.getInstance().isDeviceRooted()) {
                Toast.makeText(this,"提醒您：您的裝置曾被解鎖(root)，將有安全性的風險。",Toast.LENGTH_LONG).show();
            }

            // layoutLoaded makes sure the text views under level_one are resized only once, since
            // a second pass would resize them again.
            if (!layoutLoaded)
            {
                LinearLayout lq = (LinearLayout) findViewById(R.id.level_one);
                utilitys.getInstance().resizeTextViews(lq);
                layoutLoaded = true;
            }
        }
    }


    private void setupViews(){

        // A tap anywhere on the main layout hides the soft keyboard.
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_main);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        EditText etPassword = (EditText) findViewById(R.id.et_password);
        // Pressing Done on the password field clicks R.id.btn_login, which is the altCard below,
        // so it starts the id/password login.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //鍵盤完成
                    View btnLogin = findViewById(R.id.btn_login);
                    btnLogin.performClick();

                    handled = true;
                }
                return handled;
            }
        });

        // loginCard is R.id.btn_login2 and altCard is R.id.btn_login; the names do not follow the
        // ids.
        final CardView loginCard = (CardView)findViewById(R.id.btn_login2);
        final CardView altCard = (CardView)findViewById(R.id.btn_login);
        final CHTSwitch switchView = (CHTSwitch)findViewById(R.id.chtswitch1);                  // 取得開關元件

        // Toggling the switch shows exactly one card: switch on shows loginCard, switch off shows
        // altCard.
        switchView.setOnClickListener(new View.OnClickListener()       // 設定開關監聽事件
        {
            @Override
            public void onClick(View v)
            {
                biometricEnabled = switchView.isChecked();
                loginCard.setVisibility(biometricEnabled ? View.VISIBLE : View.GONE);
                altCard.setVisibility(!biometricEnabled ? View.VISIBLE : View.GONE);
            }
        });
        // Starting state: switch on, biometricEnabled true, loginCard visible and altCard gone.
        switchView.setVisibility(View.VISIBLE);
        switchView.setChecked(true);
        biometricEnabled = true;
        loginCard.setVisibility(View.VISIBLE);
        altCard.setVisibility((biometricEnabled) ? View.GONE : View.VISIBLE);



        // While the switch is on, a first tap asks for the device credential with request code
        // 101; once that has succeeded, a tap only recalculates the visibility, which then shows
        // altCard.
        loginCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(biometricEnabled){
                    if(!ultimateLogin){
                        promptDeviceCredential(false);
                    }else{
                        updateSwitchVisibility();
                    }

                }
            }
        });

        // The id/password login checks the network and non-empty fields before it touches any
        // state, so a rejected tap changes nothing.
        altCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!utilitys.getInstance().isNetworkAvailable(context)) {
                    Toast.makeText(context, "請先連接網路或確認網路狀態", Toast.LENGTH_LONG).show();
                    return;
                }

                //Check the login id and login password
                EditText etLoginId = (EditText) findViewById(R.id.et_uid);
                EditText etPassword = (EditText) findViewById(R.id.et_password);

                if (etLoginId.getText().toString().equals("") || etPassword.getText().toString().equals("")) {
                    Toast.makeText(context, "帳號或密碼不得空白", Toast.LENGTH_LONG).show();
                    return;
                }

                // With no id in memory, the last custid is loaded from the Profile row so the
                // comparison below can spot a change of user.
                if (loginId != null && loginId.equals("")) {
                    loadProfileFromDb();
                }

                // A different id wipes the local tables first. For example, a stored "0911111111"
                // with "0922222222" typed clears Profile, Device, DeviceInfo, PushInfo and cminfo.
                if (loginId != null && !loginId.equals(etLoginId.getText().toString())) {
                    clearLocalData();
                }

                // The id and password must be stored before requestAuthToken, because its callback
                // and the later request headers and params read these fields.
                loginId = etLoginId.getText().toString();
                custPw = etPassword.getText().toString();
                requestAuthToken();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        TextView tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The cursor reference is only dropped here; the database and helper are closed if present.
     */
    public void closeResources() {
        if (cursor != null)
            cursor = null;
        if (database != null)
            database.close();
        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Exceptions are ignored, for example when the dialog's window is already gone because the
     * activity finished.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Walks every account of the type and keeps the value from the last one; it also sets the otpw
     * field as a side effect, and any exception leaves the result as "".
     */
    private String readOtpwToken() {
        String otpwToken = "";
        otpw = "";
        try {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType("com.galvonex.custservice.auth");

            if (accounts.length > 0) {
                for (int i = 0; i < accounts.length; i++) {
                    otpw = accountManager.getUserData(accounts[i], "OTPWToken");
                    otpwToken = otpw;
                }
            }
        } catch (Exception e) {

        }
        return otpwToken;
    }

    /**
     * Each call replaces dbHelper with a new helper, so every create must be paired with
     * closeDbHelper before the next create.
     */
    protected void createDbHelper() {
        dbHelper = new ServiceDbHelper(this);
    }

    protected void closeDbHelper() {
        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Returns without storing anything when the switch is off, so the activity stays open in that
     * case.
     */
    private void addAccount() {
        CHTSwitch switchView = (CHTSwitch)findViewById(R.id.chtswitch1);
        if(!switchView.isChecked()){
            return;
        }

        // The account name is the login id and the account type is the same string used for every
        // lookup in this class.
        final Account account = new Account(loginId, "com.galvonex.custservice.auth");

        // The user data holds the credentials and tokens gathered during the login chain. Both
        // update timestamps take the current time, and SMSLogin is always "false" here.
        Bundle userData = new Bundle();
        userData.putString("CustPW", custPw);
        userData.putString("OTPWToken", otpw);
        userData.putString("AuthToken", authToken);
        userData.putString("MemberType", memberType);
        userData.putString("regId", regId);

        userData.putString("otpwupdatetime",utilitys.getInstance().nowTimestamp());
        userData.putString("authtokenupdatetime",utilitys.getInstance().nowTimestamp());
        userData.putString("DefaultDeviceNO", "");
        userData.putString("UltimateLogin", String.valueOf(ultimateLogin));
        userData.putString("SMSLogin", "false");

        //新增帳號
        accountManager.addAccountExplicitly(account, custPw, userData);

        // setAccountAuthenticatorResult hands these extras to the AccountManager caller when
        // finish() runs; KEY_AUTHTOKEN carries otpw, not authToken.
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, loginId);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.galvonex.custservice.auth");
        intent.putExtra(AccountManager.KEY_PASSWORD, custPw);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, otpw);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void refreshAccounts()
    {
        removeOrAddAccount();
    }

    /**
     * Third login step: uses the otpw from the proxy step to fetch member data, then saves the
     * profile and creates the account.
     */
    private void requestMemberInfo() {
        RequestQueue rq = utilitys.getInstance().getRequestQueue(this);

        String localIsupUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL,this) + "CHTMember/CHTMemberInfo";

        StringRequest request = new StringRequest(Request.Method.GET, localIsupUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            // Volley decodes the body using the charset from the response headers,
                            // falling back to ISO-8859-1, so getting the ISO-8859-1 bytes back and
                            // decoding them as UTF-8 recovers multibyte text; on failure the
                            // original string is kept.
                            result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
                        } catch (Exception e) {

                        }

                        // This response is decrypted before Gson parses it, unlike the other two
                        // responses.
                        String decodeData = utilitys.getInstance().decryptResponse(result);
                        final modelCHTMemberInfo memberInfo = new Gson().fromJson(decodeData, modelCHTMemberInfo.class);

                        if (memberInfo.isSuccess()) {
                            memberType = memberInfo.getData().getMemberType().toString();
                            // A ten-character id starting with "09", for example "0912345678",
                            // also becomes the default device number; saveDevice applies the same
                            // test.
                            if(loginId.length() == 10 && loginId.startsWith("09")){
                                LoginManager.getInstance().defaultDeviceNo = loginId;
                            }

                            // The profile and device rows are written before refreshAccounts,
                            // because adding the account finishes the activity.
                            loginPending = false;
                            saveProfileAndRefresh();
                            refreshAccounts();

                            Toasty.success(AuthLogin.this, "登入成功", Toast.LENGTH_LONG).show();
                        } else {
                            // The server message is appended to the warning when it is present;
                            // otherwise a plain login-error warning is shown.
                            if(!memberInfo.getMsg().isEmpty()) {
                               Toasty.warning(AuthLogin.this,"登入錯誤 " + memberInfo.getMsg(),Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                               Toasty.warning(AuthLogin.this,"登入錯誤",Toast.LENGTH_LONG).show();
                            }
                        }
                        dismissProgress();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.toString();
                        Toasty.error(AuthLogin.this,"連線錯誤，請稍候再試。[3]"+ error.toString(),Toast.LENGTH_LONG).show();
                        dismissProgress();
                    }
                })
        {
            // The headers carry the device id, the otpw from the proxy step and the login id.
            @Override
            public Map getHeaders() {
                Map<String, String> headers = utilitys.getInstance().getBaseHeaders(AuthLogin.this);
                headers.put("identifier", LoginManager.getInstance().deviceId);
                headers.put("otpw", otpw);
                headers.put("loginid",loginId);
                return headers;
            }

            @Override
            public Map getParams() {
                HashMap params = new HashMap();
                params.put("ResponseEncryption","1");
                params.put("identifier",LoginManager.getInstance().deviceId);
                return params;
            }
        };
        // showProgress replaces any dialog still open from an earlier step, so a single dialog
        // stays visible through the whole chain.
        showProgress("登入中.....");
        request.setShouldCache(false);
        rq.add(request);
    }


    /**
     * Each clear method opens a writable database, deletes every row of one table and closes it;
     * exceptions are ignored, so a failing table does not stop the others.
     */
    private void clearCmInfoTable(){
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("cminfo", null, null);
            db.close();
        }catch(Exception ex){

        }
    }

    /**
     * Needs its own helper because it runs from the click handler before any other helper exists;
     * the badge count is reset to 0 after the tables are emptied.
     */
    private void clearLocalData(){
        createDbHelper();
        clearProfileTable();
        clearDeviceTable();
        clearDeviceInfoTable();
        clearPushInfoTable();
        clearCmInfoTable();
        closeDbHelper();

        utilitys.getInstance().updateBadge(this, 0);
    }

    private void clearDeviceTable(){
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("Device", null, null);
            db.close();
        } catch (Exception ex){

        }
    }

    private void clearDeviceInfoTable(){
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("DeviceInfo", null, null);
            db.close();
        }catch(Exception ex){

        }
    }

    private void clearProfileTable(){
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("Profile", null, null);
            db.close();
        }  catch (Exception ex){

        }
    }

    private void clearPushInfoTable(){
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("PushInfo", null, null);
            db.close();
        }catch(Exception ex){

        }
    }

    /**
     * saveProfileToDb needs dbHelper to exist, so it runs between create and close; saveDevice
     * manages its own helper and runs afterwards.
     */
    private void saveProfileAndRefresh(){
        createDbHelper();
        saveProfileToDb();
        closeDbHelper();

        saveDevice();
    }

    /**
     * Reads custid from the Profile row with ID 1; the finally block closes the cursor, database
     * and helper whether or not the query succeeded.
     */
    private void loadProfileFromDb() {
        try {
            createDbHelper();
            database = dbHelper.getReadableDatabase();
            cursor = database.query("Profile", new String[]{"custid"}, "ID=?", new String[]{"1"}, null, null, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // does not run and loginId stays unchanged.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                loginId = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            if(database != null && database.isOpen()){
                database.close();
            }

            closeDbHelper();
        }
    }

    /**
     * Any visible dialog is dismissed first so that only one dialog shows; setCancelable(true)
     * lets the user close it with Back.
     */
    public void showProgress(String message) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.show();
            // The custom layout is set after show() so it replaces the dialog's content, and the
            // color-0 drawable makes the window background transparent.
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            TextView tv = (TextView) progressDialog.findViewById(R.id.tv_message);
            tv.setText(message);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Precondition: dbHelper must already be created. The two branches blank every credential and
     * token column and differ only in MemberType, which is kept only while the switch is on.
     */
    private void saveProfileToDb() {
        CHTSwitch loginSwitch = (CHTSwitch) findViewById(R.id.chtswitch1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues rowValue = new ContentValues();

        if (loginSwitch.isChecked()) {
            rowValue.put("custpw", "");
            rowValue.put("authtoken", "");
            rowValue.put("authtokenupdatetime", "");
            rowValue.put("otpw", "");
            rowValue.put("otpwupdatetime", "");
            rowValue.put("MemberType", memberType);
            rowValue.put("id", "1");
            rowValue.put("custid", loginId.toString());
            rowValue.put("rememberidpw", String.valueOf(loginSwitch.isChecked()));
        } else {
            rowValue.put("custpw", "");
            rowValue.put("authtoken", "");
            rowValue.put("authtokenupdatetime", "");
            rowValue.put("otpw", "");
            rowValue.put("otpwupdatetime", "");
            rowValue.put("MemberType", "");
            rowValue.put("id", "1");
            rowValue.put("custid", loginId.toString());
            rowValue.put("rememberidpw", String.valueOf(loginSwitch.isChecked()));
        }
        rowValue.put("regId", regId);
        rowValue.put("allowpush", "true");

        // replace keyed on id "1" overwrites the single Profile row instead of adding one per
        // login.
        db.replace("Profile", null, rowValue);
        db.close();
    }


    /**
     * With existing accounts, adding waits for removeAccountCallback after each removal; with
     * none, the account is added at once.
     */
    private void removeOrAddAccount()
    {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.galvonex.custservice.auth");

        if(accounts.length > 0) {
            for(int i = 0 ; i < accounts.length ; i++) {
                accountManager.removeAccount(accounts[i], removeAccountCallback, null);
            }
        }
        else
        {
            addAccount();
        }

    }

    /**
     * Only ids that look like a mobile number (ten characters starting with "09") get a device
     * row; replace on the lowercase "device" table overwrites any matching row.
     */
    private void saveDevice() {
        if(loginId.length() == 10 && loginId.startsWith("09")){
            createDbHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues rowValue = new ContentValues();

            rowValue.put("devicenumber", loginId);
            rowValue.put("devicetype", "行動電話");
            db.replace("device", null, rowValue);
            db.close();

            closeDbHelper();
        }
    }

    /**
     * First login step: fetches a site id and auth token, then builds the signed client-auth URL
     * for the proxy step.
     */
    private void requestAuthToken() {
        RequestQueue rq = utilitys.getInstance().getRequestQueue(this);

        String localIsupUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL,this) + "CHTMember/CHTMemberAuthToken";
        StringRequest request = new StringRequest(Request.Method.GET, localIsupUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        modelAuthService authService = new Gson().fromJson(result, modelAuthService.class);
                        if (authService.isSuccess()) {
                            siteId = authService.getData().getSiteid();
                            authToken = authService.getData().getAuthtoken();
                            String clientId = loginId;
                            String clientPw = custPw;
                            // The checksum is md5Hex over the concatenation siteId + authToken +
                            // id + password + "jsonclientauth"; for example "S", "T", "U", "P"
                            // hash the string "STUPjsonclientauth".
                            String chsm = utilitys.getInstance().md5Hex(siteId + authToken + clientId + clientPw + "jsonclientauth");

                            // Only the password is Uri.encode'd before it is put in the URL; for
                            // example "a&b" becomes "a%26b", while the other values are inserted
                            // unchanged.
                            String authUrl = (utilitys.getInstance().getSysInfo(utilitys.SysInfoType.AUTHMEMBER_URL,AuthLogin.this) + "ClientAuthentication?siteid={siteid}&authtoken={authtoken}&uid={uid}&pw={pw}&type=json&chsm={chsm}")
                                    .replace("{siteid}", siteId).replace("{authtoken}", authToken).replace("{uid}", clientId)
                                    .replace("{pw}", Uri.encode(clientPw)).replace("{chsm}", chsm);

                            // The built URL is not requested here; it is encrypted and sent inside
                            // the proxy request body.
                            requestLoginProxy(authUrl);
                        } else {
                            // The progress dialog is dismissed only on failure; on success it
                            // stays up until the next step replaces it.
                            Toasty.warning(AuthLogin.this, authService.getMsg(), Toast.LENGTH_LONG).show();
                            dismissProgress();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.toString();
                        Toasty.error(AuthLogin.this,"連線錯誤，請稍候再試。[1]"+ error.toString(),Toast.LENGTH_LONG).show();
                        dismissProgress();
                    }
                })
        {
            @Override
            public Map getParams() {
                HashMap params = new HashMap();
                params.put("mobileno", mobileNo);
                params.put("smsotp",smsOtp);
                params.put("identifier", LoginManager.getInstance().deviceId);
                return params;
            }
        };
        showProgress("登入中...");
        request.setShouldCache(false);
        rq.add(request);
    }

    /**
     * Second login step: posts the encrypted client-auth URL and, on success, keeps the returned
     * otpw for the member-info request.
     */
    private void requestLoginProxy(final String clientAuthUrl){
        RequestQueue rq = utilitys.getInstance().getRequestQueue(this);

        String localIsupUrl = utilitys.getInstance().getSysInfo(utilitys.SysInfoType.SERVER_URL,this) + "CHTMember/CHTMemberLoginProxy";

        StringRequest request = new StringRequest(Request.Method.POST, localIsupUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
                        } catch (Exception e) {
                        }

                        // The body is re-decoded as UTF-8, like the member-info response, but it
                        // is parsed without decryption.
                        final modelLoginProxy proxyResult = new Gson().fromJson(result, modelLoginProxy.class);
                        if (proxyResult.isSuccess()) {
                            otpw = proxyResult.getData().getOtpw();
                            requestMemberInfo();
                        } else {
                            try {
                                // Every branch here shows the server message as a warning. If the
                                // result is not numeric, Integer.valueOf throws and the catch
                                // shows a generic error with the raw result appended.
                                if(Integer.valueOf(proxyResult.getResult())== -99 || Integer.valueOf(proxyResult.getResult())== 1028 || Integer.valueOf(proxyResult.getResult())== 1100 || Integer.valueOf(proxyResult.getResult())== 1112 || Integer.valueOf(proxyResult.getResult())== 2015 || Integer.valueOf(proxyResult.getResult())==  2105|| Integer.valueOf(proxyResult.getResult())==1032 || Integer.valueOf(proxyResult.getResult())==1033)
                                Toasty.warning(AuthLogin.this, proxyResult.getMsg(), Toast.LENGTH_LONG).show();
                                else if(Integer.valueOf(proxyResult.getResult())== -96|| Integer.valueOf(proxyResult.getResult())==-95 || Integer.valueOf(proxyResult.getResult())==-94 || Integer.valueOf(proxyResult.getResult())==-93|| Integer.valueOf(proxyResult.getResult())==-92 || Integer.valueOf(proxyResult.getResult())==-91){
                                    Toasty.warning(AuthLogin.this,proxyResult.getMsg(),Toast.LENGTH_LONG).show();
                                }
                                else {
                                    String err=proxyResult.getResult();
                                    Toasty.warning(AuthLogin.this,proxyResult.getMsg(),Toast.LENGTH_LONG).show();
                                }
                            } catch(Exception ex) {
                                Toast.makeText(AuthLogin.this,"登入錯誤，請稍候再試。"+proxyResult.getResult(),Toast.LENGTH_LONG).show();
                            }
                            // Failure paths close the progress dialog; success leaves it open for
                            // requestMemberInfo.
                            dismissProgress();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.toString();
                        Toasty.error(AuthLogin.this,"連線錯誤，請稍候再試。[2]"+ error.toString(),Toast.LENGTH_LONG).show();
                        dismissProgress();
                    }
                })
        {
            @Override
            public Map getHeaders() {
                Map<String, String> headers = utilitys.getInstance().getBaseHeaders(AuthLogin.this);
                // This step sends the ANDROID_ID as the identifier header, while the member-info
                // step sends LoginManager's deviceId.
                headers.put("identifier", Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                headers.put("loginid",loginId);

                return headers;
            }

            @Override
            public Map getParams() {
                // The prefix is derived from the package name with two replace calls; for example
                // "app.custservice" becomes "app.customerservice" and then "app.customerService".
                String SITEIDPrefix = getPackageName().replace("cust","customer").replace("ser","Ser");
                HashMap params = new HashMap();
                String androidId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The URL is encrypted with the prefix and the device's ANDROID_ID, and newlines
                // are removed so the form value is a single line.
                String chtSignature = new CryptoHelper().encrypt(clientAuthUrl, SITEIDPrefix, androidId);
                chtSignature = chtSignature.replace("\n","");
                params.put("chtmembergetotpw", chtSignature);
                return params;
            }
        };
        showProgress("登入中....");
        request.setShouldCache(false);
        rq.add(request);
    }

    /**
     * Switch on and verified shows altCard, switch on and unverified shows loginCard, and switch
     * off shows altCard.
     */
    public void updateSwitchVisibility(){
        CardView loginCard = (CardView)findViewById(R.id.btn_login2);
        CardView altCard = (CardView)findViewById(R.id.btn_login);
        if(biometricEnabled&&ultimateLogin){
            loginCard.setVisibility(View.GONE);
            altCard.setVisibility(View.VISIBLE);
        }
        else if(biometricEnabled&&!ultimateLogin){
            loginCard.setVisibility(View.VISIBLE);
            altCard.setVisibility(View.GONE);
        }
        else{
            loginCard.setVisibility(View.GONE);
            altCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Falls back to a toast when the device has no secure lock screen or when no confirmation
     * intent is returned. The flag picks request code 102 over 101, and onActivityResult acts only
     * on 101.
     */
    public void promptDeviceCredential(boolean isManualChange){
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if(keyguardManager.isKeyguardSecure()){
            Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent("範例公司APP行動裝置驗證","請以生物辨識或輸入手機PIN碼來驗證您的存取權");
            if(authIntent!=null){
                if(isManualChange){
                    startActivityForResult(authIntent,102);
                }else{
                    startActivityForResult(authIntent,101);
                }

            }else{
                Toast.makeText(AuthLogin.this,"請先設定手機驗證",Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(AuthLogin.this,"請先設定手機驗證",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful check sets ultimateLogin and any other result clears it; the visibility
        // update then shows altCard after success so the user can enter an id and password.
        if(requestCode == 101){
            if(resultCode == RESULT_OK){
                ultimateLogin = true;
            }else {
                ultimateLogin = false;
            }
            updateSwitchVisibility();
        }
    }
}
