/*
 * Start-up checks run under AppRunner, so the manifest's providers and its Application are created
 * as they would be on a device. The tests check that the Application class is the one the manifest
 * names, that the scanner screen returns a code through its result intent, and that two database
 * helpers upgrade a file built with the early table layout. storeVersion1Tables writes that file
 * directly with raw SQL and stamps it with a chosen version, so each helper opens an older schema
 * and has to run its upgrade steps.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvonex.custservice.utils.DBHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.storage.ServiceDbHelper;

@RunWith(AppRunner.class)
public class AppStartTest {

    @Test
    public void applicationComesFromTheManifest() {
        // Passes only if the runner instantiated the manifest's Application class and did not fall
        // back to a plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CHTConst);
    }

    @Test
    public void scannerHandsTheScannedCodeBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra("ScannerTitle", "Scan");
        // setup() takes the activity through create, start and resume, so the scanner is live
        // before a result is pushed into it.
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();

        // Simulates the decoder finding a QR code; the text is the only field of the Result that
        // the assertions read.
        activity.handleResult(new Result("TWQR-0042", null, null, BarcodeFormat.QR_CODE));

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("TWQR-0042", shadow.getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    /** A database the app stored at schema version 1 opens with the current app and is stepped forward. */
    @Test
    public void aVersion1DatabaseIsUpgradedWhenOpened() {
        Application app = RuntimeEnvironment.getApplication();
        // The file is stamped version 1, so ServiceDbHelper has to step it all the way to version
        // 17, the version asserted below.
        storeVersion1Tables(app, 1);

        try (SQLiteDatabase db = new ServiceDbHelper(app).getWritableDatabase();
             Cursor c = db.rawQuery("select * from PushInfo", null)) {
            assertEquals(17, db.getVersion());
            // The title column proves that an upgrade step altered PushInfo, because the version-1
            // table above has no such column.
            assertTrue(c.getColumnIndex("title") >= 0);
        }
    }

    /** DBHelper steps a version 2 database through every later step, up to the WidgetInfo table. */
    @Test
    public void dbHelperRunsEveryStepFromVersion2() {
        Application app = RuntimeEnvironment.getApplication();
        // The same tables are stamped version 2, so DBHelper starts above step 2 and ends at
        // version 5.
        storeVersion1Tables(app, 2);

        try (SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
             Cursor c = db.rawQuery("select * from WidgetInfo", null)) {
            assertEquals(5, db.getVersion());
            // WidgetInfo exists and is empty, which shows that an upgrade step created it and
            // copied no rows into it.
            assertEquals(0, c.getCount());
        }
    }

    private static void storeVersion1Tables(Application app, int version) {
        // Removes any file an earlier test left behind, so the CREATE TABLE statements below run
        // on an empty database and do not fail on tables that already exist.
        app.deleteDatabase("CHTTLcustserviceDB.db");
        File file = app.getDatabasePath("CHTTLcustserviceDB.db");
        // openOrCreateDatabase needs the databases folder to exist, and a new sandbox may not have
        // it yet.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            v1.execSQL("CREATE TABLE Config (ckey TEXT PRIMARY KEY, cvalue TEXT, isenable NUMERIC, note TEXT)");
            v1.execSQL("CREATE TABLE Profile (ID INTEGER PRIMARY KEY AUTOINCREMENT, custid TEXT, custpw TEXT DEFAULT '', "
                    + "rememberidpw NUMERIC, authtoken TEXT, authtokenupdatetime INTEGER, otpw TEXT, otpwupdatetime INTEGER, "
                    + "regid TEXT DEFAULT '', allowpush NUMERIC)");
            v1.execSQL("CREATE TABLE Device (devicenumber TEXT PRIMARY KEY, devicetype TEXT)");
            v1.execSQL("CREATE TABLE DeviceInfo (devicenumber TEXT, servicetype TEXT, devicetype TEXT, returnvalue TEXT, "
                    + "latesttime INTEGER, PRIMARY KEY(devicenumber, servicetype))");
            v1.execSQL("CREATE TABLE PushInfo (MSGkey TEXT PRIMARY KEY, mode TEXT, type TEXT, content TEXT, starttime TEXT, "
                    + "endtime TEXT, lunchtime TEXT, isread NUMERIC, iscancel NUMERIC, returnvalue TEXT, updatetime TEXT)");
            v1.execSQL("CREATE TABLE ServiceCenter (centername TEXT PRIMARY KEY, type TEXT, county TEXT, section TEXT, "
                    + "address TEXT, officetime TEXT, tel TEXT, fax TEXT, gpslat REAL, gpslong REAL, isholiday NUMERIC, "
                    + "isnight NUMERIC, isorder NUMERIC, note TEXT)");
            // Sets the user_version that an open helper compares with its own version to decide
            // whether to upgrade.
            v1.setVersion(version);
        }
    }
}
