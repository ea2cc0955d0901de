package com.velvoro.camera.opposelfie.oppo.camera.oppocam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part of a start, as Android would do it under Robolectric: the manifest's Application is
 * already created by Robolectric; this installs Google Play services, as on every phone the app targets,
 * grants the install-time (normal) permissions, launches the
 * MAIN/LAUNCHER activity, and follows each activity that the running one starts, idling the main looper.
 * A runtime permission request is answered as a user who taps "allow".
 */
public final class AppHost {
    /** Permissions that Android grants at install time (protection level normal) of those the manifest asks. */
    private static final List<String> NORMAL_PERMISSIONS = Arrays.asList(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK);

    /**
     * The activity on top; null until the first start.
     */
    private ActivityController<? extends Activity> controller;
    /** Every activity started so far, the latest last (the stack that results go back down). */
    private final List<ActivityController<? extends Activity>> started = new java.util.ArrayList<>();
    /** The permission requests answered (of every activity), so that each is answered once. */
    private final java.util.Set<ShadowActivity.PermissionsRequest> answered =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs and launches the app; returns the host with the activity on top. */
    public static AppHost launch() {
        // Providers, packages and normal permissions are set up before the launch because the
        // activity's setup may already query them.
        registerHostProviders();
        installPlayServices();
        // Runtime permissions are not granted here; follow grants each one only when the app
        // requests it.
        shadowOf(app()).grantPermissions(NORMAL_PERMISSIONS.toArray(new String[0]));
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        AppHost host = new AppHost();
        host.startActivity(launch);
        host.follow();
        return host;
    }

    /** Starts the activity that an intent names (as resolved by the package manager) and follows it. */
    public static AppHost startWith(Intent intent) {
        registerHostProviders();
        installPlayServices();
        shadowOf(app()).grantPermissions(NORMAL_PERMISSIONS.toArray(new String[0]));
        AppHost host = new AppHost();
        host.startActivity(intent);
        host.follow();
        return host;
    }

    /** The system's content providers that Robolectric lacks: MediaStore's (stubs/com/android/providers/media). */
    public static void registerHostProviders() {
        // Registers MediaProvider under MediaStore.AUTHORITY so the app's media queries resolve.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The device is a phone as the app targets: Google Play services (com.google.android.gms) is installed. */
    public static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // An implicit intent gets its component from the package manager.
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app().getPackageManager()));
        }
        try {
            // Only activity classes on the test classpath can be started.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible.
            controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** Follows started activities and answers permission requests until the app rests. */
    public AppHost follow() {
        // At most 20 rounds, so an app that keeps starting activities or asking for permissions
        // cannot hang the test; it returns then without error.
        for (int step = 0; step < 20; step++) {
            idle();
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // The identity set keeps a request that getLastRequestedPermission returns again from
            // being answered twice; only the top activity's request is looked at.
            if (request != null && answered.add(request)) {
                // Granting comes before the callback so a permission check inside it sees the
                // grant.
                shadowOf(app()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                // After an answer the looper is idled and the activity looked at again before any
                // started activity is followed.
                continue;
            }
            // Intents started by the activity are taken first, then those started through the
            // application context.
            Intent next = shadow.getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            // && binds before ||: following stops when no intent is left or one neither names nor
            // resolves to an activity, such as a system screen. That intent is already taken from
            // the queue, so any others after it are not followed.
            if (next == null || next.getComponent() == null && next.resolveActivity(app().getPackageManager()) == null) {
                return this;
            }
            startActivity(next);
        }
        return this;
    }

    /**
     * The top activity has finished: as Android does, its result goes to the activity below it that
     * started it for a result (onActivityResult), the finished one is destroyed, and the one below is
     * the top again; then follows what that one starts.
     */
    public AppHost returnResult() {
        // The finished activity is the current top; the caller is the latest started one that is
        // not finishing.
        ActivityController<? extends Activity> done = controller;
        started.remove(done);
        ActivityController<? extends Activity> caller = null;
        for (int i = started.size() - 1; i >= 0 && caller == null; i--) {
            if (!started.get(i).get().isFinishing()) {
                caller = started.get(i);
            }
        }
        ShadowActivity shadow = shadowOf(done.get());
        done.pause().stop().destroy();
        controller = caller;
        // The caller was covered (paused and stopped); it gets the result, then starts and resumes again.
        caller.pause().stop();
        // The request code is looked up from the intent the finished activity was started with.
        shadowOf(caller.get()).receiveResult(done.get().getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // A caller that finishes in onActivityResult is left paused and stopped.
        if (!caller.get().isFinishing()) {
            caller.restart().resume();
        }
        return follow();
    }

    /** The user leaves the app (the Home key): as Android does, each activity still started is paused and stopped. */
    public void leave() {
        // Nothing is removed from started and the top stays the same; no activity is resumed.
        for (ActivityController<? extends Activity> c : started) {
            c.pause().stop();
        }
        idle();
    }

    public Activity top() {
        return controller.get();
    }

    public ActivityController<? extends Activity> controller() {
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the top activity's window into a PNG file (needs NATIVE graphics). */
    public File screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero size, as happens with a window that has not been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value has no effect for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
