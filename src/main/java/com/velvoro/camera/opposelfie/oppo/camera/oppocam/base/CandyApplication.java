/*
 * Prepares the application process. It installs MultiDex first and skips all setup in the heap
 * analysis process. It then fills static CameraSettings values from the locale and the debuggable
 * flag, runs AppInitializer and switches logging on. Each lifecycle status change is logged, sent
 * as an analytics event and posted on the event bus, where activities subscribe to it.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import com.elvaren.base.JPApplication;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.AppInitializer;
import com.squareup.leakcanary.LeakCanary;

public class CandyApplication extends JPApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed this early, before any class from a secondary dex file is
        // loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);

        // init
        initConfig();
        // Runs after initConfig, so it already sees the prefs name and the locale and debug flags.
        AppInitializer.initialize();

        // init logger
        Logger.setEnabled(CameraSettings.isDebuggable);
    }

    private void initConfig() {
        CameraSettings.prefsName = "s_lumera";

        // True only when the device locale country is KR, compared without
        // regard to case.
        if (getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("KR")) {
            CameraSettings.isKoreaLocale = true;
        } else {
            CameraSettings.isKoreaLocale = false;
        }

        try {
            // Reads FLAG_DEBUGGABLE from this package's own ApplicationInfo. If the package lookup
            // fails, debugging stays off.
            if ((getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                CameraSettings.isDebuggable = true;
            } else {
                CameraSettings.isDebuggable = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            CameraSettings.isDebuggable = false;
        }

    }

    @Override
    protected void onAppStatusChanged(JPApplication.AppStatus status, Activity activity) {
        try {
            // Logging and analytics failures are caught, so the status is still posted to the bus
            // below.
            Logger.logFabric(activity.getClass().getSimpleName() + " / AppStatus : " + status.name());
            EventTracker.getInstance(activity).logEvent("Acitivty_" + status.toString(), "Application", activity.getLocalClassName(), status.toString());
        } catch (Exception e) {
            Logger.error("sendFirebaseAnalytics error");
        }

        // AppActivity receives this while it is between onStart and onStop.
        EventBus.getInstance().post(status);
    }

    public class AppStatusEvent {
        private final JPApplication.AppStatus status;

        public AppStatusEvent(JPApplication.AppStatus status) {
            this.status = status;
        }
    }
}
