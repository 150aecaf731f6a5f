/*
 * Builds and migrates the app's SQLite database through SQLiteOpenHelper callbacks. On a fresh
 * file, onCreate creates every table and seeds one Config row holding the installed version name,
 * plus one default Profile row. On an older file, onUpgrade runs fall-through steps from the
 * stored version up to _DBVersion within one transaction.
 */
package com.galvonex.custservice.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Existing files below this version go through onUpgrade, whose switch handles stored versions
	 * 1 to 4.
	 */
	private static final int _DBVersion = 5;
	private static final String _DBName = "CHTTLcustserviceDB.db";
	/**
	 * Written to Config when the package lookup in onCreate throws; being static, a successful
	 * lookup overwrites it for every instance.
	 */
	private static String SysVersion = "2.1";

	private Context mcontext = null;

	public DBHelper(Context context) {
		super(context, _DBName, null, _DBVersion);
		mcontext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DBHelper", "onCreate");
		String SQL = null;

		try {
			SysVersion = mcontext.getPackageManager().getPackageInfo(
					mcontext.getPackageName(), 0).versionName;
		} catch (Exception e) {

		}


		SQL = "CREATE TABLE IF NOT EXISTS Config (ckey TEXT PRIMARY KEY, cvalue TEXT, isenable NUMERIC, note TEXT)";
		db.execSQL(SQL);

		SQL = "INSERT INTO Config(ckey,cvalue,isenable) Values('sysver','"+SysVersion+"','1');";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS Profile (ID INTEGER PRIMARY KEY AUTOINCREMENT, custid TEXT, custpw TEXT DEFAULT '', rememberidpw NUMERIC, authtoken TEXT, authtokenupdatetime INTEGER, otpw TEXT, otpwupdatetime INTEGER, regid TEXT DEFAULT '', allowpush NUMERIC)";
		db.execSQL(SQL);

		// Seeds one Profile row whose columns are null or at their declared defaults, such as the
		// empty custpw and regid.
		SQL = "INSERT INTO Profile DEFAULT VALUES";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS Device (devicenumber TEXT PRIMARY KEY, devicetype TEXT)";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS DeviceInfo (devicenumber TEXT, servicetype TEXT, devicetype TEXT,returnvalue TEXT, latesttime INTEGER, PRIMARY KEY(devicenumber, servicetype))";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS News (ID INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, url TEXT, pubdate TEXT, updatetime TEXT)";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS NewsPush (ID INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, content TEXT, url TEXT, pubdate TEXT, updatetime TEXT)";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS PushInfo (MSGkey TEXT PRIMARY KEY, mode TEXT, type TEXT, content TEXT, deviceno TEXT,starttime TEXT, endtime TEXT, lunchtime TEXT, isread NUMERIC, iscancel NUMERIC, returnvalue TEXT, updatetime TEXT)";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS ServiceCenter ( centername TEXT PRIMARY KEY,  type TEXT,  county TEXT,  section TEXT,  address TEXT,  officetime TEXT, tel TEXT,  fax TEXT,  gpslat REAL,  gpslong REAL,  isholiday NUMERIC, isnight NUMERIC, isorder NUMERIC,note TEXT)";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS WidgetInfo ( ID INTEGER PRIMARY KEY AUTOINCREMENT, widgetID TEXT,  custNO TEXT )";
		db.execSQL(SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.d("DBHelper", "onUpgrade: " + String.valueOf(oldVer));
		String SQL = null;
		boolean success = false;

		// From the case that matches oldVer, each later step runs too, inside this transaction.
		if (newVer > oldVer) {

			db.beginTransaction();
			// Example: going from oldVer 2 to newVer 5 enters case 2 and adds the PushInfo column,
			// then falls into cases 3 and 4, which create WidgetInfo only if it is missing; this
			// leaves oldVer at 5 and the transaction commits.
			switch (oldVer) {
			case 1:
				// A failure in this step is swallowed, so the later steps still run and the
				// transaction can still commit.
				try {
					db.execSQL("ALTER TABLE mytable ADD COLUMN newcol integer DEFAULT 0");
				} catch (Exception e) {
				}
				oldVer++;
				success = true;
			case 2:
				

				db.execSQL("ALTER TABLE PushInfo ADD COLUMN DeviceNO TEXT DEFAULT ''");
				oldVer++;
				success = true;
			case 3:
				SQL = "CREATE TABLE IF NOT EXISTS WidgetInfo ( ID INTEGER PRIMARY KEY AUTOINCREMENT, widgetID TEXT,  custNO TEXT )";
				db.execSQL(SQL);
				oldVer++;
				success = true;
			case 4:
				SQL = "CREATE TABLE IF NOT EXISTS WidgetInfo ( ID INTEGER PRIMARY KEY AUTOINCREMENT, widgetID TEXT,  custNO TEXT )";
				db.execSQL(SQL);
				oldVer++;

				success = true;
				break;

			// An oldVer outside 1 to 4 runs nothing, leaves success false and ends the transaction
			// without committing.
			default:
				break;
			}

			if (success) db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			// Every CREATE in onCreate uses IF NOT EXISTS, so rerunning it leaves existing tables
			// untouched.
			onCreate(db);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The framework default throws for a downgrade, so opening a file stamped with a higher
		// version than _DBVersion fails.
		super.onDowngrade(db, oldVersion, newVersion);
	}

}
