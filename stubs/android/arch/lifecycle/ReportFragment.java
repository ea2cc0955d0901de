/*
 * Stand-in for android.arch.lifecycle 1.1.1 (Google Maven only, not served here): the members that the
 * support library 28 and the app call.
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The real one adds a headless fragment that reports the activity's events to its LifecycleRegistry;
 * this one listens to the activity's own lifecycle callbacks (API 29 and later) for the same events.
 */
public class ReportFragment {

    public static void injectIfNeededIn(final Activity activity) {
        if (!(activity instanceof LifecycleOwner)) {
            return;
        }
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private void report(Activity a, Lifecycle.Event event) {
                Lifecycle lifecycle = ((LifecycleOwner) a).getLifecycle();
                if (lifecycle instanceof LifecycleRegistry) {
                    ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                report(a, Lifecycle.Event.ON_CREATE);
            }

            @Override
            public void onActivityStarted(Activity a) {
                report(a, Lifecycle.Event.ON_START);
            }

            @Override
            public void onActivityResumed(Activity a) {
                report(a, Lifecycle.Event.ON_RESUME);
            }

            @Override
            public void onActivityPaused(Activity a) {
                report(a, Lifecycle.Event.ON_PAUSE);
            }

            @Override
            public void onActivityStopped(Activity a) {
                report(a, Lifecycle.Event.ON_STOP);
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                report(a, Lifecycle.Event.ON_DESTROY);
            }
        });
    }
}
