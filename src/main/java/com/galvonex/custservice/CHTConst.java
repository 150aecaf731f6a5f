/*
 * Application class that sets up the process when it starts. It installs MultiDex, initializes
 * Realm, hands the context to the LifecycleChecker singleton and registers that singleton as an
 * observer of the whole process lifecycle. It then schedules widgetWorker to run periodically.
 */
package com.galvonex.custservice;

import io.realm.Realm;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import com.galvonex.custservice.utils.LifecycleChecker;
import androidx.multidex.MultiDexApplication;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import com.galvonex.custservice.widget.widgetWorker;

public class CHTConst
        extends MultiDexApplication  {

    public enum TrackerName{
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    public HashMap trackers = new HashMap<>();

    public final void initRealm() {
        Realm.init(this);
    }

    /**
     * Process-wide setup. MultiDex.install runs before initRealm, and both run after super.onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);
        initRealm();
        LifecycleChecker.getInstance().setContext(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(LifecycleChecker.getInstance());
        // The unique name "widgetWorker" with KEEP leaves a job already scheduled under that name
        // in place, so relaunching the app never stacks copies. The interval is WorkManager's
        // minimum periodic interval of 15 minutes.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("widgetWorker", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(widgetWorker.class, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS,
                        TimeUnit.MILLISECONDS).build());

    }
}
