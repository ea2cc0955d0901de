package com.elvaren.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application base that follows the activity lifecycle to tell when the app as a whole goes to
 * the foreground or the background, and reports each change to onAppStatusChanged.
 */
public class JPApplication extends Application {

    /**
     * Whole-app status: FOREGROUND on the first start, BACKGROUND when the last visible activity
     * stops, RETURNED_TO_FOREGROUND when an activity starts again after that.
     */
    public enum AppStatus {
        FOREGROUND, BACKGROUND, RETURNED_TO_FOREGROUND
    }

    // null until the first activity starts
    private AppStatus state;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts started but not yet stopped activities. Only the change from 0 to 1 can
                // report a status.
                startedActivities++;
                // After a configuration-change restart the state is not BACKGROUND, so nothing is
                // reported.
                if (startedActivities == 1 && (state == null || state == AppStatus.BACKGROUND)) {
                    setState(state == null ? AppStatus.FOREGROUND : AppStatus.RETURNED_TO_FOREGROUND, activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Never drops below zero, even if a stop arrives without a counted start.
                if (startedActivities > 0) {
                    startedActivities--;
                }
                // A configuration change restarts the activity at once, so it is not a trip to the
                // background.
                if (startedActivities == 0 && !activity.isChangingConfigurations()) {
                    setState(AppStatus.BACKGROUND, activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The state is stored before the hook, so getAppStatus inside onAppStatusChanged already
     * returns the new status.
     */
    private void setState(AppStatus status, Activity activity) {
        state = status;
        onAppStatusChanged(status, activity);
    }

    /**
     * The current whole-app status, or null before any activity has started.
     */
    public AppStatus getAppStatus() {
        return state;
    }

    /**
     * Called on the main thread each time the app status changes, with the activity that caused it.
     */
    protected void onAppStatusChanged(AppStatus status, Activity activity) {
    }
}
