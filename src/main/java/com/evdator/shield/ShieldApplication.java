/*
 * Runs the startup check as soon as a base context is attached, then in onCreate starts activity
 * lifecycle tracking and the periodic scan.
 */
package com.evdator.shield;

import android.app.Application;
import android.content.Context;

public class ShieldApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ShieldGuard.checkAtStartup(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ShieldGuard.registerLifecycleTracking(this);
        ShieldGuard.startPeriodicScan(this);
    }
}
