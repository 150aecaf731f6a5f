/*
 * Stand-in for Realm's Java API (io.realm.Realm). Realm's database is native Android code that cannot run on
 * the JVM, so this class keeps just the members that the app calls.
 */
package io.realm;

import android.content.Context;

public class Realm {
    private static Context applicationContext;

    /** Sets up the stand-in for the process, as Realm.init does: remembers the application context. */
    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
