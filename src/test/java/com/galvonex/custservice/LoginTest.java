/*
 * Runs the login flows end to end from a fresh MainActivity: member password login, SMS code
 * login, session renewal on start, logout, and adding an account from system settings. Each flow
 * starts from the home page's NEEDLOGIN command and then types into the login screen's fields. It
 * waits with await until the backend's answer has been handled on the main looper. Results are
 * read from the places the app stores them: the AccountManager account and its user data, the
 * device table, and the LoginManager singleton. That singleton is replaced before each test, and
 * again before a restart.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.galvonex.custservice.auth.AuthLogin;
import com.galvonex.custservice.auth.AuthenticationService;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.storage.ServiceDbHelper;

/** The login jobs as a user runs them from the app's start, against the backend stand-in. */
@RunWith(AppRunner.class)
public class LoginTest {

    /**
     * The account type the app's accounts are filed under. Every lookup of the saved login filters
     * by it.
     */
    private static final String ACCOUNT_TYPE = "com.galvonex.custservice.auth";
    private Context app;

    @Before
    public void device() throws Exception {
        Backend.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // Gives every run the same ANDROID_ID, so any value the app derives from the device ID is
        // the same each time.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        LoginManager.instance = new LoginManager(); // a new process
    }

    @Test
    public void memberLogin() throws Exception {
        // Only the code is typed. With the password empty, the login is refused before any
        // request, so no progress dialog is ever created.
        MultiLoginActivity login = openLogin(startMain());
        View page = login.pageViews.get(0);
        type(page, R.id.edtxt_code, "galvonex01");
        page.findViewById(R.id.btn_gologin).performClick();
        assertEquals("帳號或密碼不得空白", ShadowToast.getTextOfLatestToast());
        assertNull(login.progressDialog);

        type(page, R.id.edtxt_pw, "Wrong-Pass-1");
        page.findViewById(R.id.btn_gologin).performClick();
        // A wrong password does reach the backend. The wait ends when its error toast appears, and
        // by then the progress dialog has been hidden.
        await(() -> "帳號或密碼錯誤，請重新輸入。".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.progressDialog.isShowing());

        type(page, R.id.edtxt_pw, "Blue-Harbor-42");
        page.findViewById(R.id.btn_gologin).performClick();
        finishesOnMain(login);
        // A member login stores the member's three devices. Their order comes from the query in
        // devices.
        assertEquals(List.of("0227001234 市內電話 家裡電話", "0912345678 行動電話 我的手機", "HN12345678 HiNet 家用網路"),
                devices());
        // The mobile number becomes the default device, not the first row in number order.
        assertEquals("0912345678", LoginManager.getInstance().defaultDeviceNo);
        // The account is named after the login code and stores the customer ID as user data.
        assertEquals("C1000001", account("galvonex01", "MemberCustID"));
    }

    @Test
    public void smsLogin() throws Exception {
        MultiLoginActivity login = openLogin(startMain());
        View page = requestSmsCode(login, "0955111222", "d198765438");
        // Sending the code leaves a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        String code = Backend.lastSmsCode("0955111222");
        // Types a code that surely differs from the real one: "4321" if the real code is "1234",
        // otherwise "1234".
        type(page, R.id.edtxt_code_rf, code.equals("1234") ? "4321" : "1234");
        page.findViewById(R.id.btn_reg).performClick();
        await(() -> "簡訊登入碼錯誤。".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A wrong code only gives a toast. The login screen stays open for another try.
        assertFalse(login.isFinishing());

        type(page, R.id.edtxt_code_rf, code);
        page.findViewById(R.id.btn_reg).performClick();
        finishesOnMain(login);
        // An SMS login stores only the number with its type. The nickname is null, so the row ends
        // with a blank after the type.
        assertEquals(List.of("0955111222 行動電話 "), devices());
        // The account is named after the mobile number and is marked as an SMS login.
        assertEquals("true", account("0955111222", "SMSLogin"));
    }

    @Test
    public void staleMemberSessionRenewsOnStartAndLogoutClearsIt() throws Exception {
        MultiLoginActivity login = openLogin(startMain());
        type(login.pageViews.get(0), R.id.edtxt_code, "galvonex01");
        type(login.pageViews.get(0), R.id.edtxt_pw, "Blue-Harbor-42");
        login.pageViews.get(0).findViewById(R.id.btn_gologin).performClick();
        finishesOnMain(login);
        MainActivity main = startLaterWithStaleSession();

        // Logs out through the same JS command path the home page uses, then gives the logout half
        // a second of looper time.
        main.onMessage(main.mainView, "_CallAppCmd_ {\"cmd\":\"LOGOUTANDGOTOLOGIN\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
        assertEquals(List.of(), devices());
        assertFalse(LoginManager.getInstance().isLoggedIn());
        Intent next = shadowOf(main).getNextStartedActivity();
        // Skips any other activities started on the way until the login screen is found. If it
        // never starts, next ends up null and the following line throws.
        while (next != null && !MultiLoginActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(main).getNextStartedActivity();
        // The login screen is told where it was opened from.
        assertTrue(next.hasExtra("fromActivity"));
    }

    @Test
    public void staleSmsSessionRenewsOnStart() throws Exception {
        MultiLoginActivity login = openLogin(startMain());
        View page = requestSmsCode(login, "0987654321", "B223456782");
        type(page, R.id.edtxt_code_rf, Backend.lastSmsCode("0987654321"));
        page.findViewById(R.id.btn_reg).performClick();
        finishesOnMain(login);
        // The same renewal check as for a member session, this time for a session made by SMS
        // login.
        startLaterWithStaleSession();
    }

    /** Ages the saved session past its limit and starts the app again later: it renews on start. */
    private MainActivity startLaterWithStaleSession() throws InterruptedException {
        // A fixed time far in the past, so both saved times are older than any session limit.
        String stale = "2020-01-01 00:00:00";
        AccountManager am = AccountManager.get(app);
        Account account = am.getAccountsByType(ACCOUNT_TYPE)[0];
        am.setUserData(account, "OTPWTokenUpdatetime", stale);
        // The token is kept, to prove the renewal below replaced it.
        String oldToken = am.getUserData(account, "OTPWToken");
        // The refresh time kept in preferences is aged too. Only the account's own update time is
        // not enough here.
        utilitys.getInstance().setPreference(app, "refreshTime", stale);
        // Drops the in-memory session, so the new MainActivity must build it from the saved
        // account alone.
        LoginManager.instance = new LoginManager();

        MainActivity main = startMain();
        await(() -> "登入成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(LoginManager.getInstance().isLoggedIn());
        // The renewal wrote a new token and a new update time to the same account.
        assertFalse(oldToken.equals(am.getUserData(account, "OTPWToken")));
        assertFalse(stale.equals(am.getUserData(account, "OTPWTokenUpdatetime")));
        return main;
    }

    @Test
    public void addingAnAccountFromSettingsSendsTheUserToTheApp() {
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        // Asks the authenticator for a new account the way system settings would. The reply
        // carries an intent, not an account.
        Bundle reply = service.authenticator.addAccount(null, ACCOUNT_TYPE, null, null, null);
        Intent intent = reply.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthLogin.class.getName(), intent.getComponent().getClassName());

        // The intent's screen finishes as soon as it is set up, tells the user to log in from the
        // app, and adds no account.
        AuthLogin screen = Robolectric.buildActivity(AuthLogin.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals("請開啟APP登入", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // its delayed start-up check
        return main;
    }

    /** The home page asks for a login (JS command NEEDLOGIN); the login screen opens. */
    private MultiLoginActivity openLogin(MainActivity main) {
        // The command as a page's console message carries it. The login screen is started for a
        // result.
        main.onMessage(main.mainView, "_CallAppCmd_ {\"cmd\":\"NEEDLOGIN\"}");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Builds the login screen from the very intent MainActivity started, so it sees the same
        // extras.
        return Robolectric.buildActivity(MultiLoginActivity.class, intent).setup().get();
    }

    /** SMS page: number and ID typed, the code sent; the code entry shows. */
    private View requestSmsCode(MultiLoginActivity login, String mobile, String pid) throws InterruptedException {
        // The second tab holds the SMS login page.
        login.findViewById(R.id.layout_tab_1).performClick();
        View page = login.pageViews.get(1);
        type(page, R.id.edtxt_phone, mobile);
        type(page, R.id.edtxt_pathcode, pid);
        page.findViewById(R.id.btn_gologinsms).performClick();
        // Waits until the code entry part of the page is shown, which happens once the code has
        // been sent.
        await(() -> page.findViewById(R.id.layout_looktopage).getVisibility() == View.VISIBLE);
        return page;
    }

    /**
     * Waits for the login screen to finish, then checks that the activity it started last on its
     * way out is MainActivity.
     */
    private void finishesOnMain(MultiLoginActivity login) throws InterruptedException {
        await(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void type(View page, int id, String text) {
        EditText field = page.findViewById(id);
        // The field is focused before its text is set, as a user typing into it would have it.
        field.requestFocus();
        field.setText(text);
    }

    /** Volley answers on its own threads and posts to the main looper: run what it posted until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of running the main looper and sleeping 20 ms, about 10 seconds in all.
        // The check after the loop fails the test if done never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> devices() {
        List<String> rows = new ArrayList<>();
        // Sorting on the number as text puts "0227001234" before "0912345678", and both before
        // "HN12345678", since digits sort before letters.
        try (ServiceDbHelper db = new ServiceDbHelper(app); Cursor c = db.getReadableDatabase().rawQuery(
                "select devicenumber, devicetype, nickname from device order by devicenumber", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + (c.isNull(2) ? "" : c.getString(2)));
        }
        return rows;
    }

    private String account(String name, String key) {
        AccountManager am = AccountManager.get(app);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        // Exactly one account of the app's type must exist, named as the caller expects.
        assertEquals(1, accounts.length);
        assertEquals(name, accounts[0].name);
        return am.getUserData(accounts[0], key);
    }
}
