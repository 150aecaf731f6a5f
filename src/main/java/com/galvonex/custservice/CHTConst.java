package com.galvonex.custservice;

import io.realm.Realm;

import java.util.HashMap;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import com.galvonex.custservice.utils.LifecycleChecker;
import androidx.multidex.MultiDexApplication;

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

    }
}
