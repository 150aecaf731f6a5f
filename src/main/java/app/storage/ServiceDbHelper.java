/*
 * Creates and migrates the app's local SQLite database, which is opened at schema version 17. On a
 * fresh install onCreate builds every table with its current columns, seeds a Config row with the
 * app version and seeds one blank Profile row. On an existing install onUpgrade runs one switch
 * case per version step, each in its own transaction, until it reaches the new version. The static
 * appVersion is shared by all instances and is overwritten whenever onCreate reads the installed
 * package's version name.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ServiceDbHelper extends SQLiteOpenHelper {
   /**
    * Fallback version text written to Config when the package lookup in onCreate throws; being
    * static, a successful lookup replaces it for every instance.
    */
   public static String appVersion = "4.0.1";
   /**
    * Kept only so onCreate can look up the package name and version after SQLiteOpenHelper calls
    * it.
    */
   public Context context;

   public ServiceDbHelper(Context context) {
      // The version number 17 decides the path: a database with no version goes through onCreate,
      // and one at 1 to 16 goes through onUpgrade one step at a time.
      super(context, "CHTTLcustserviceDB.db", (SQLiteDatabase.CursorFactory)null, 17);
      this.context = context;
   }

   /**
    * Runs only for a database that has no schema yet, so every table here already has the columns
    * that the upgrade steps add to older databases.
    */
   @Override
   public void onCreate(SQLiteDatabase db) {
      try {
         // Any failure is swallowed, leaving appVersion at its previous value, so the Config
         // insert below still gets a version string.
         appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
      } catch (Exception e) {
      }

      db.execSQL("CREATE TABLE IF NOT EXISTS Config (ckey TEXT PRIMARY KEY, cvalue TEXT, isenable NUMERIC, note TEXT)");
      // The version is built into the SQL text, and ckey is the primary key, so running this a
      // second time on the same table fails on the duplicate sysver key.
      db.execSQL("INSERT INTO Config(ckey,cvalue,isenable) Values('sysver','" + appVersion + "','1');");
      db.execSQL("CREATE TABLE IF NOT EXISTS Profile (ID INTEGER PRIMARY KEY AUTOINCREMENT, custid TEXT, custpw TEXT DEFAULT '', rememberidpw NUMERIC, authtoken TEXT, authtokenupdatetime INTEGER, otpw TEXT, otpwupdatetime INTEGER, regid TEXT DEFAULT '', allowpush NUMERIC,MemberType TEXT)");
      // Adds exactly one Profile row in which custpw and regid are empty strings and every other
      // column is null, so later code has a row to update.
      db.execSQL("INSERT INTO Profile DEFAULT VALUES");
      db.execSQL("CREATE TABLE IF NOT EXISTS Device (devicenumber TEXT PRIMARY KEY, nickname TEXT DEFAULT '', devicetype TEXT)");
      // Keyed on the pair of device number and service type, so each device keeps at most one
      // cached result per service.
      db.execSQL("CREATE TABLE IF NOT EXISTS DeviceInfo (devicenumber TEXT, servicetype TEXT, devicetype TEXT,returnvalue TEXT, latesttime INTEGER, PRIMARY KEY(devicenumber, servicetype))");
      db.execSQL("CREATE TABLE IF NOT EXISTS News (ID INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, url TEXT, pubdate TEXT, updatetime TEXT)");
      db.execSQL("CREATE TABLE IF NOT EXISTS NewsPush (ID INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, content TEXT, url TEXT, pubdate TEXT, updatetime TEXT)");
      db.execSQL("CREATE TABLE IF NOT EXISTS PushInfo (MSGkey TEXT PRIMARY KEY, actid TEXT,mode TEXT, type TEXT, title TEXT, content TEXT, deviceno TEXT,starttime TEXT, endtime TEXT, lunchtime TEXT, isread NUMERIC, iscancel NUMERIC, returnvalue TEXT, updatetime TEXT)");
      db.execSQL("CREATE TABLE IF NOT EXISTS ServiceCenter ( centerno TEXT, centername TEXT PRIMARY KEY,  type TEXT,  county TEXT,  section TEXT,  address TEXT,  officetime TEXT, tel TEXT,  fax TEXT,  gpslat REAL,  gpslong REAL,  isholiday NUMERIC, isnight NUMERIC, isorder NUMERIC,note TEXT)");
      db.execSQL("CREATE TABLE IF NOT EXISTS WidgetInfo ( ID INTEGER PRIMARY KEY AUTOINCREMENT, widgetID TEXT,  custNO TEXT )");
      db.execSQL("CREATE TABLE IF NOT EXISTS cminfo (cmid TEXT PRIMARY KEY ,cmtype TEXT,cmtitle TEXT,cmsummary TEXT,cmcontent TEXT,cmimg TEXT,cmurl TEXT,cmorder INTEGER,starttime INTEGER,endtime INTEGER,iscancel NUMERIC DEFAULT (0) ,isimgdelete NUMERIC DEFAULT (0) )");
      db.execSQL("CREATE TABLE IF NOT EXISTS sysLog (logid INTEGER PRIMARY KEY AUTOINCREMENT ,logType TEXT,logtitle TEXT,logcontent TEXT,logdatetime INTEGER,iscancel NUMERIC DEFAULT (0) ,issend NUMERIC DEFAULT (1) )");
      db.execSQL("CREATE TABLE IF NOT EXISTS allLog (logid INTEGER PRIMARY KEY AUTOINCREMENT ,logType TEXT,logScreen TEXT,logFuncName TEXT,logFuncValues TEXT,logObjID TEXT,logObjIndex TEXT,logEvent TEXT,logDatetime INTEGER,isCancel NUMERIC DEFAULT (0) ,isSent NUMERIC DEFAULT (0) )");
      db.execSQL("CREATE TABLE IF NOT EXISTS NewsV2 (ID INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, url TEXT, text TEXT, tag1 TEXT, tag2 TEXT, starttime TEXT, endtime TEXT, updatetime TEXT)");
   }

   @Override
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   /**
    * Each step from oldVersion up to newVersion gets its own transaction. For example, from 15 to
    * 17, case 15 creates NewsV2, then case 16 adds PushInfo.title, and both commit.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      StringBuilder startMessage = new StringBuilder();
      startMessage.append("onUpgrade: ");
      startMessage.append(String.valueOf(oldVersion));
      if (newVersion > oldVersion) {
         // One schema step per iteration; an unknown version is not advanced and its transaction is not marked successful.
         int version = oldVersion;

         for (int step = oldVersion; step < newVersion; ++step) {
            db.beginTransaction();
            boolean upgraded = true;
            // Switches on version rather than step, so once a step hits default, version stops
            // advancing and every later iteration hits default again.
            switch(version) {
            case 1:
               try {
                  db.execSQL("ALTER TABLE mytable ADD COLUMN newcol integer DEFAULT 0");
               } catch (Exception e) {
               }
               break;
            case 2:
               db.execSQL("ALTER TABLE PushInfo ADD COLUMN DeviceNO TEXT DEFAULT ''");
               break;
            case 3:
               // Cases 3 and 4 run the same statement; IF NOT EXISTS makes the second run do
               // nothing when both steps apply.
               db.execSQL("CREATE TABLE IF NOT EXISTS WidgetInfo ( ID INTEGER PRIMARY KEY AUTOINCREMENT, widgetID TEXT,  custNO TEXT )");
               break;
            case 4:
               db.execSQL("CREATE TABLE IF NOT EXISTS WidgetInfo ( ID INTEGER PRIMARY KEY AUTOINCREMENT, widgetID TEXT,  custNO TEXT )");
               break;
            case 5:
               db.execSQL("ALTER TABLE Device ADD COLUMN nickname TEXT DEFAULT ''");
               break;
            case 6:
               db.execSQL("CREATE TABLE IF NOT EXISTS cminfo (cmid TEXT PRIMARY KEY ,cmtype TEXT,cmtitle TEXT,cmsummary TEXT,cmcontent TEXT,cmimg TEXT,cmurl TEXT,cmorder INTEGER,starttime INTEGER,endtime INTEGER,iscancel NUMERIC DEFAULT (0) ,isimgdelete NUMERIC DEFAULT (0) )");
               break;
            case 7:
               db.execSQL("CREATE TABLE IF NOT EXISTS cminfo (cmid TEXT PRIMARY KEY ,cmtype TEXT,cmtitle TEXT,cmsummary TEXT,cmcontent TEXT,cmimg TEXT,cmurl TEXT,cmorder INTEGER,starttime INTEGER,endtime INTEGER,iscancel NUMERIC DEFAULT (0) ,isimgdelete NUMERIC DEFAULT (0) )");
               break;
            case 8:
               // Case 5 may already have added nickname, and SQLite rejects adding a column that
               // exists, so the error is swallowed to let the cminfo step still run.
               try {
                  db.execSQL("ALTER TABLE Device ADD COLUMN nickname TEXT DEFAULT ''");
               } catch (Exception e) {
               }

               db.execSQL("CREATE TABLE IF NOT EXISTS cminfo (cmid TEXT PRIMARY KEY ,cmtype TEXT,cmtitle TEXT,cmsummary TEXT,cmcontent TEXT,cmimg TEXT,cmurl TEXT,cmorder INTEGER,starttime INTEGER,endtime INTEGER,iscancel NUMERIC DEFAULT (0) ,isimgdelete NUMERIC DEFAULT (0) )");
               break;
            case 9:
               db.execSQL("ALTER TABLE ServiceCenter ADD COLUMN centerno TEXT DEFAULT ''");
               // Removes the stored servicecenterver entry from Config in the same transaction
               // that adds the centerno column.
               db.delete("Config", "ckey=?", new String[]{"servicecenterver"});
               break;
            case 10:
               // SQLite matches table and column names without regard to case, so this adds the
               // same MemberType column that onCreate declares.
               db.execSQL("ALTER TABLE PROFILE ADD COLUMN MEMBERTYPE TEXT DEFAULT ''");
               break;
            case 11:
               // Clears cached DeviceInfo rows for the DataTrafficUnBill service type; the
               // lower-case table name still matches DeviceInfo.
               db.delete("deviceinfo", "servicetype=?", new String[]{"DataTrafficUnBill"});
               break;
            case 12:
               db.execSQL("CREATE TABLE IF NOT EXISTS sysLog (logid INTEGER PRIMARY KEY AUTOINCREMENT ,logType TEXT,logtitle TEXT,logcontent TEXT,logdatetime INTEGER,iscancel NUMERIC DEFAULT (0) ,issend NUMERIC DEFAULT (1) )");
               break;
            case 13:
               db.execSQL("ALTER TABLE PushInfo ADD COLUMN actid TEXT DEFAULT ''");
               break;
            case 14:
               db.execSQL("CREATE TABLE IF NOT EXISTS allLog (logid INTEGER PRIMARY KEY AUTOINCREMENT ,logType TEXT,logScreen TEXT,logFuncName TEXT,logFuncValues TEXT,logObjID TEXT,logObjIndex TEXT,logEvent TEXT,logDatetime INTEGER,isCancel NUMERIC DEFAULT (0) ,isSent NUMERIC DEFAULT (0) )");
               break;
            case 15:
               db.execSQL("CREATE TABLE IF NOT EXISTS NewsV2 (ID INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, url TEXT, text TEXT, tag1 TEXT, tag2 TEXT, starttime TEXT, endtime TEXT, updatetime TEXT)");
               break;
            case 16:
               db.execSQL("ALTER TABLE PushInfo ADD COLUMN title TEXT DEFAULT ''");
               break;
            default:
               // Any version outside 1 to 16, including 0, reaches this branch and applies no
               // change.
               upgraded = false;
            }

            // endTransaction commits only when setTransactionSuccessful was called, so a default
            // step is rolled back and leaves version where it was.
            if (upgraded) {
               ++version;
               db.setTransactionSuccessful();
            }

            db.endTransaction();
            StringBuilder doneMessage = new StringBuilder();
            doneMessage.append("upgrade success. ");
            doneMessage.append(String.valueOf(version));
         }
      } else {
         this.onCreate(db);
      }

   }
}
