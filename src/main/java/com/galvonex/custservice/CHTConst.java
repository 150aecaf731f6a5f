package com.galvonex.custservice;

import io.realm.x_2;

import java.util.HashMap;

import x0.a_2;
import x0.b_2;

public class CHTConst
        extends b_2  {

    public enum TrackerName{
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    public HashMap trackers = new HashMap<>();

    public final void initRealm() {
        x_2.h1(this);
    }

    /**
     * Process-wide setup. a_2.l runs before initRealm, and both run after super.onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        a_2.l(this);
        initRealm();

    }
}
