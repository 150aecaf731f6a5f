/*
 * Tests EmbeddedServiceActivity as a web container. Each test starts it with a service name and
 * title, delivers commands from the page through WebScreens.console, and then checks the intents
 * started, the results handled and the process-wide singletons utilitys, LoginManager and
 * FakeCellDetector. Those singletons survive from test to test in the sandbox, so the tests set or
 * clear the fields they assert on before acting. Results from the activities it starts are fed
 * back through ShadowActivity.receiveResult, which delivers them to the activity as the system
 * would.
 */
package com.galvonex.custservice;

import static com.galvonex.custservice.WebScreens.console;
import static com.galvonex.custservice.WebScreens.nextStarted;
import static com.galvonex.custservice.WebScreens.quoted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.galvonex.custservice.utils.FakeCellDetector;
import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.utilitys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import app.storage.CryptoHelper;
import app.storage.ServiceDbHelper;

/** EmbeddedServiceActivity as MainActivity starts it (ServiceName, ServiceTitle), and the commands its page sends. */
@RunWith(AppRunner.class)
public class EmbeddedServiceTest {

    private EmbeddedServiceActivity start(String name, String title) {
        // The extras are passed as name/value pairs under the keys that MainActivity uses.
        return WebScreens.start(EmbeddedServiceActivity.class, "ServiceName", name, "ServiceTitle", title);
    }

    @Test
    public void showsTheServicePageWithItsTitle() {
        EmbeddedServiceActivity a = start("Bill", "帳單");
        assertEquals("帳單", ((TextView) a.findViewById(R.id.txtTitleBar)).getText().toString());
        // The WebView has to end up inside rootLayout, not merely exist, for the page to be shown
        // on this screen.
        assertEquals(a.findViewById(R.id.rootLayout), a.webView.getParent());
        String url = shadowOf(a.webView).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("http"));
    }

    @Test
    public void withoutNetworkItGoesToTheOfflineScreen() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Clearing both the active network and the mobile network makes the activity's
        // connectivity check fail before any page is loaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
        EmbeddedServiceActivity a = start("Bill", "帳單");
        // The offline screen is started and this screen finishes, instead of being left without a
        // page.
        assertEquals(NOInternetActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void scanStartRunsTheScannerAndHandsItsCodeToThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        EmbeddedServiceActivity a = start("Recharge", "儲值");
        // The camera was granted before the start, and the activity records that during creation.
        assertTrue(a.cameraPermitted);

        console(a.webView, "SCANSTART", null);
        // SCANSTART opens the scanner for a result and passes this screen's title as ScannerTitle.
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("儲值", scan.intent.getStringExtra("ScannerTitle"));
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TWQR-77"));
        // The sleep and the idle let delayed and posted work finish before the last loaded URL is
        // read.
        Thread.sleep(1500);
        WebScreens.idle();
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().contains("\"scanResult\":\"TWQR-77\""));
    }

    @Test
    public void fileChooserHandsThePickedImageToThePage() {
        EmbeddedServiceActivity a = start("Bill", "帳單");
        AtomicReference<Object> got = new AtomicReference<>();
        ValueCallback<Uri[]> callback = got::set;
        // Registers the callback the way a page's file input would; the FILECHOOSER command then
        // opens the picker for it.
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, callback, null);
        console(a.webView, "FILECHOOSER", null);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/12");
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The picked URI reaches the callback as a one-element array, and the stored fileCallback
        // is cleared afterwards.
        assertEquals(image, ((Uri[]) got.get())[0]);
        assertEquals(null, utilitys.getInstance().fileCallback);
    }

    @Test
    public void refreshMarksTheMainTabsForReload() {
        EmbeddedServiceActivity a = start("PidSetting", "設定");
        utilitys u = utilitys.getInstance();
        // Every flag starts false, so any flag found set afterwards was set by this command alone.
        u.pendingReloadMain = u.pendingReloadMy = u.pendingReloadEShop = u.needsReload = false;
        // The command names only Main and EShopApply, yet the asserts show My marked as well and
        // Media left alone, so a name can mark more than its own tab.
        console(a.webView, "REFRESH", quoted("Main,EShopApply"));
        assertTrue(u.pendingReloadMain && u.pendingReloadEShop && u.pendingReloadMy && u.needsReload);
        assertFalse(u.pendingReloadMedia);
    }

    @Test
    public void paymentInfoIsStoredEncryptedForTheBillPage() {
        utilitys.getInstance().packageKey = null; // as in a new process where the Bill tab has not been built yet
        EmbeddedServiceActivity a = start("CreditCardPay", "信用卡");
        console(a.webView, "UPDATEPAYMENTINFO", quoted("{\"cardNo\":\"4311\"}"));
        SQLiteDatabase db = new ServiceDbHelper(a).getReadableDatabase();
        Cursor c = db.query("config", new String[]{"cvalue"}, "ckey=?", new String[]{"PayInfo"}, null, null, null);
        assertTrue(c.moveToFirst());
        String stored = c.getString(0);
        c.close();
        // The card number must not appear in plain text in the stored value.
        assertFalse(stored.contains("4311"));
        utilitys.getInstance().dbHelper = null; // the singleton outlives this test's application
        // Reading the value back through loadPayInfo gives the exact JSON the page sent, so
        // storing and loading use the same key.
        utilitys.getInstance().loadPayInfo(a);
        assertEquals("{\"cardNo\":\"4311\"}", utilitys.getInstance().paymentInfoJson);
    }

    @Test
    public void fakeCellSiteSwitchTurnsDetectionOff() {
        EmbeddedServiceActivity a = start("DetectFake2GSetting", "偵測");
        FakeCellDetector d = FakeCellDetector.getInstance();
        // Switching detection off takes effect on the detector immediately.
        console(a.webView, "ISOPENDETECTFAKE2G", quoted("false"));
        assertFalse(d.enabled);
        d.enabled = true;
        d.detectConfigReadFlag = false;
        // With detectConfigReadFlag cleared, loadConfig reads the setting again; enabled stays
        // false, so the off setting was stored and not only held in memory.
        d.loadConfig(a);
        assertFalse(d.enabled);
        console(a.webView, "ISOPENDETECTFAKE2G", quoted("true"));
        assertTrue(d.enabled);
    }

    @Test
    public void quitAndLoginCommandsLeaveThePage() {
        EmbeddedServiceActivity a = start("Bill", "帳單");
        console(a.webView, "NEEDLOGIN", null);
        Intent login = nextStarted();
        assertEquals(MultiLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries the screen it came from and the service name.
        assertEquals("EmbeddedServiceActivity", login.getStringExtra("fromActivity"));
        assertEquals("Bill", login.getStringExtra("ServiceName"));
        assertTrue(a.isFinishing());

        EmbeddedServiceActivity b = start("Bill", "帳單");
        console(b.webView, "GOTOWITHPARAMS", quoted("{\"cmd\":\"Bill\",\"flag\"}")); // a parameter without a value
        assertEquals("Bill", nextStarted().getStringExtra("redirCMD"));
        // A key without a value becomes an empty string, kept with a leading comma as extraParams.
        assertEquals(",\"flag\":\"\"", utilitys.getInstance().extraParams);
        console(b.webView, "CHANGEDEVICENO", quoted("0912000111"));
        assertEquals("0912000111", LoginManager.getInstance().defaultDeviceNo);
        // QUIT finishes the second screen as well, after CHANGEDEVICENO has stored the new number
        // in LoginManager.
        console(b.webView, "QUIT", null);
        assertTrue(b.isFinishing());
    }
}
