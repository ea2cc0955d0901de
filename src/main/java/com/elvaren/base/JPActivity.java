package com.elvaren.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaren.base.util.ContextUtil;

import java.util.ArrayList;

/**
 * Base activity of the app's screens: runtime permissions through PermissionDialog, one-time
 * start hooks (loadRemoteConfig, onInitialized), click throttling, back-press hooks, rotation
 * callbacks and a bottom toast / loading overlay.
 */
public class JPActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Outcome of checkAndRequestPermissions: everything already granted, or a request was started
     * and its result comes later through the permission hooks.
     */
    public enum PermissionResult {
        ALL_GRANTED, REQUESTED
    }

    private static final long CLICK_INTERVAL = 300L;
    private static final long BOTTOM_TOAST_DURATION = 2000L;

    /**
     * Clicks are refused for this long after onResume; subclasses set it.
     */
    protected long requestResumeDelay = 0L;
    /**
     * Angle, in degrees, the views are currently turned to so they stay upright (the finalDegree
     * of the last onRotate); screens opened from here start at the same angle.
     */
    protected float defaultScale = 0f;

    @LayoutRes
    private int permissionDialogLayout = 0;
    @LayoutRes
    private int permissionDialogItemLayout = 0;
    private PermissionDialog permissionDialog;

    private boolean isCreated = false;
    private boolean isInitialized = false;
    private boolean isRemoteConfigRequested = false;

    private long resumeTime = 0L;
    private long lastClickTime = 0L;

    private OrientationEventListener orientationListener;
    private int currentDegree = 0;

    private TextView bottomToast;
    private ProgressBar bottomLoading;
    private final Runnable hideBottomToast = new Runnable() {
        @Override
        public void run() {
            if (bottomToast != null) {
                bottomToast.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is only enabled between onResume and onPause, and only when the sensor can
        // report orientation.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Snaps to the nearest quarter turn; the views counter-rotate by that amount.
                int degree = ((orientation + 45) / 90 * 90) % 360;
                // For example, 350 gives (395 / 90) * 90 = 360, then 0, and 44 also gives 0. Only
                // a change of quarter reaches onRotate.
                if (degree != currentDegree) {
                    int oldDegree = currentDegree;
                    currentDegree = degree;
                    // The views turn against the device, the short way round: 90 -> -90, 270 -> 90.
                    float finalDegree = degree <= 180 ? -degree : 360f - degree;
                    defaultScale = finalDegree;
                    // getRotation() is a Surface.ROTATION_* value from 0 to 3, so multiplying by
                    // 90 gives the display's angle in degrees.
                    onRotate(oldDegree, degree, getWindowManager().getDefaultDisplay().getRotation() * 90, finalDegree, true);
                }
            }
        };
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // isCreated is set before the hooks run. A call to onPermissionsGranted made during
        // onCreate returns early, so the load happens here instead.
        isCreated = true;
        // The subclass's onCreate has finished, so its layout is in place for the start hooks.
        requestRemoteConfig();
        // Keeps onInitialized to one call for each activity instance.
        if (!isInitialized) {
            isInitialized = true;
            onInitialized();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the window in which clicks are refused for requestResumeDelay.
        resumeTime = SystemClock.elapsedRealtime();
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        // Disabled before super so onRotate is never called while the screen is paused.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onPause();
    }

    /**
     * Starts the click delay of a resume again from now: clicks are refused for
     * requestResumeDelay (as onResume does).
     */
    protected void startVideoDelayed() {
        resumeTime = SystemClock.elapsedRealtime();
    }

    /**
     * Stops listening to the device orientation until the next onResume (as onPause does).
     */
    protected void stopOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        permissionDialog = null;
        if (bottomToast != null) {
            // A pending hide must not run on a screen that is gone.
            bottomToast.removeCallbacks(hideBottomToast);
        }
        super.onDestroy();
    }

    // ---- start hooks ----

    /**
     * Called once, after onCreate, to load remote settings (ads and the like).
     */
    protected void loadRemoteConfig() {
    }

    /**
     * Called once, after onCreate and loadRemoteConfig.
     */
    protected void onInitialized() {
    }

    /**
     * The screen's base permissions are held: the remote config is loaded now, or right after
     * onCreate when called from it. It is loaded once per activity.
     */
    protected void onPermissionsGranted() {
        // This is a different method from onPermissionsGranted(int), which
        // dispatchPermissionGranted calls.
        requestRemoteConfig();
    }

    private void requestRemoteConfig() {
        // A screen that finishes right away (a launcher passing on to the next one) loads nothing.
        if (!isCreated || isRemoteConfigRequested || isFinishing()) {
            return;
        }
        // The flag is set before loadRemoteConfig so that a call made from inside it cannot load
        // the config a second time.
        isRemoteConfigRequested = true;
        loadRemoteConfig();
    }

    /**
     * True once the activity has run its start hooks.
     */
    public boolean isReady() {
        // Returns false while finishing, even after the hooks have run.
        return isInitialized && !isFinishing();
    }

    // ---- window ----

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public float getTextScale() {
        return ContextUtil.getTextScale(this);
    }

    /**
     * Tablets are screens whose smallest width is 600 dp or more.
     */
    public boolean isTabletMode() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Called with the device turned to a new quarter: degrees of the old and new position, the
     * display rotation, and the angle views should turn to so they stay upright.
     */
    protected void onRotate(int oldDegree, int newDegree, int rotatedScreen, float finalDegree, boolean animatable) {
    }

    /**
     * Whether a long task may start now: with checkClick, only outside the click throttle; with
     * checkAlive, only while the screen is not finishing.
     */
    public boolean canProceed(boolean checkClick, boolean checkAlive) {
        // The alive check comes first, so a dead screen never records a click in the throttle.
        if (checkAlive && (isFinishing() || isDestroyed())) {
            return false;
        }
        // With checkClick set, a true result counts as the last allowed click.
        return !checkClick || isClickAllowed();
    }

    // ---- editor hooks (the photo editor fragment reports to its host) ----

    /**
     * The editor's cancel button: handled like a back press.
     */
    public void cancelEdit() {
        onBackPressed();
    }

    /**
     * The editor confirmed its result.
     */
    public void onEditConfirmed() {
    }

    /**
     * The editor left its tool mode.
     */
    public void finishEditing() {
    }

    /**
     * A tap or swipe on the editor that no open tool used.
     */
    public void onScreenGesture() {
    }

    /**
     * An editor could not load its image.
     */
    public void onLoadFailed() {
    }

    /**
     * A dialog shown by a fragment was dismissed.
     */
    public void onDialogDismissed() {
    }

    // ---- clicks ----

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    /**
     * Clicks on views that use this activity as their OnClickListener.
     */
    protected void onViewClick(View v) {
    }

    /**
     * Refuses clicks during requestResumeDelay after onResume and clicks closer than 300 ms to
     * the last allowed one.
     */
    public boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes. A
        // requestResumeDelay of 0 refuses nothing.
        if (now - resumeTime < requestResumeDelay) {
            return false;
        }
        if (now - lastClickTime < CLICK_INTERVAL) {
            return false;
        }
        // Only allowed clicks move the timer, so refused ones do not extend it. Taps at 0, 200 and
        // 350 ms: 0 and 350 pass.
        lastClickTime = now;
        return true;
    }

    // ---- back ----

    @Override
    public void onBackPressed() {
        // The first hook that returns true stops the remaining hooks and the default back action.
        if (handleBackPressed() || handleBack() || handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Back-press hooks: return true when the back press was used by the screen.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public boolean handleBack() {
        return false;
    }

    public boolean handleBackPress() {
        return false;
    }

    // ---- bottom toast and loading ----

    /**
     * Shows a message at the bottom of the screen for two seconds; errors on a red background.
     */
    public void setBottomToast(boolean isError, String message) {
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // The view is created once, added to the content frame at the bottom, and reused by later
        // calls.
        if (bottomToast == null) {
            bottomToast = new TextView(this);
            // 12 dp in pixels: at density 2.0 this is 24 px.
            int padding = Math.round(12 * getResources().getDisplayMetrics().density);
            bottomToast.setPadding(padding, padding, padding, padding);
            bottomToast.setGravity(Gravity.CENTER);
            bottomToast.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            content.addView(bottomToast, params);
        }
        // Cancels the earlier hide so each new message gets the full two seconds.
        bottomToast.removeCallbacks(hideBottomToast);
        // ARGB colours with alpha 0xe6, about 90% opaque.
        bottomToast.setBackgroundColor(isError ? 0xe6d9534f : 0xe6333333);
        bottomToast.setText(message);
        bottomToast.setVisibility(View.VISIBLE);
        // Keeps the toast above views added to the content frame after it.
        bottomToast.bringToFront();
        bottomToast.postDelayed(hideBottomToast, BOTTOM_TOAST_DURATION);
    }

    /**
     * Shows or hides a progress spinner over the screen.
     */
    public void setBottomLoading(boolean isLoading) {
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        if (bottomLoading == null) {
            // Hiding before anything was ever shown adds no view.
            if (!isLoading) {
                return;
            }
            bottomLoading = new ProgressBar(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            content.addView(bottomLoading, params);
        }
        bottomLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (isLoading) {
            bottomLoading.bringToFront();
        }
    }

    // ---- Google Play services update ----

    /**
     * Asks the user to update Google Play services; subclasses show the dialog.
     */
    protected void showGoogleUpdateDialog(boolean isGoogleFuncRequired) {
    }

    /**
     * Opens Google Play services in the store.
     */
    protected void startGoogleUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        // Tries the store app first and falls back to the web page when nothing handles the market
        // scheme.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
        }
    }

    protected void onGoogleUpdateLater() {
    }

    protected void onGoogleUpdateCanceled() {
    }

    // ---- permissions ----

    /**
     * Layouts of the permission dialog and of one permission row in it.
     */
    public void setPermissionDialogLayout(@LayoutRes int layout, @LayoutRes int itemLayout) {
        permissionDialogLayout = layout;
        permissionDialogItemLayout = itemLayout;
    }

    @LayoutRes
    int getPermissionDialogLayout() {
        return permissionDialogLayout;
    }

    @LayoutRes
    int getPermissionDialogItemLayout() {
        return permissionDialogItemLayout;
    }

    public boolean hasPermissions(String[] permissions) {
        // A null list counts as held.
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns ALL_GRANTED when every permission is held. Otherwise shows the permission dialog for
     * the missing ones (when a layout is set) and then asks the system; the answer arrives through
     * onPermissionGranted or onPermissionDenied with the same request code.
     */
    public PermissionResult checkAndRequestPermissions(String[] permissions, final int requestCode) {
        // granted is kept so the close button can report it with the denial.
        final ArrayList<String> granted = new ArrayList<>();
        final ArrayList<String> missing = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                } else {
                    missing.add(permission);
                }
            }
        }
        // A null or empty list also returns ALL_GRANTED, and no hook is called.
        if (missing.isEmpty()) {
            return PermissionResult.ALL_GRANTED;
        }

        final String[] toRequest = missing.toArray(new String[0]);
        // With no dialog layout set, or with the screen finishing, the system is asked directly.
        if (permissionDialogLayout != 0 && !isFinishing()) {
            // The earlier dialog is replaced without reporting anything for its request code.
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            permissionDialog = new PermissionDialog(this, toRequest, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog goes away before the system prompt appears.
                    dismissPermissionDialog();
                    ActivityCompat.requestPermissions(JPActivity.this, toRequest, requestCode);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPermissionDialog();
                    // Close asks the system nothing and reports every missing permission as
                    // denied, with neverAskAgain false.
                    dispatchPermissionDenied(requestCode, granted, missing, false);
                }
            });
            permissionDialog.show();
        } else {
            ActivityCompat.requestPermissions(this, toRequest, requestCode);
        }
        return PermissionResult.REQUESTED;
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        boolean neverAskAgain = false;
        for (int i = 0; i < permissions.length; i++) {
            // A missing grant result counts as a denial.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
                // No rationale after a denial means "don't ask again" was ticked.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    neverAskAgain = true;
                }
            }
        }
        // An empty answer means the request was interrupted; it counts as denied.
        if (permissions.length == 0 || !denied.isEmpty()) {
            dispatchPermissionDenied(requestCode, granted, denied, neverAskAgain);
        } else {
            dispatchPermissionGranted(requestCode);
        }
    }

    // The screens override the grant and denial hooks under different names; each one is called.
    private void dispatchPermissionGranted(int requestCode) {
        onPermissionGranted(requestCode);
        onPermissionsGranted(requestCode);
        onPermissionResult(requestCode);
    }

    private void dispatchPermissionDenied(int requestCode, ArrayList<String> granted, ArrayList<String> denied, boolean neverAskAgain) {
        // Hooks run in this order with the same lists. A screen that overrides several of them is
        // called once per override.
        onPermissionDenied(requestCode, granted, denied, neverAskAgain);
        onPermissionsDenied(requestCode, granted, denied, neverAskAgain);
        onPermissionResult(requestCode, granted, denied, neverAskAgain);
        onPermissionsResult(requestCode, granted, denied, neverAskAgain);
    }

    /**
     * Every permission of the request was granted.
     */
    protected void onPermissionGranted(int requestCode) {
    }

    /**
     * Called right after onPermissionGranted for the same request.
     */
    protected void onPermissionsGranted(int requestCode) {
    }

    protected void onPermissionResult(int requestCode) {
    }

    /**
     * Some permission of the request was refused: the granted and the denied ones, and whether
     * "don't ask again" was ticked for a denied one.
     */
    protected void onPermissionDenied(int requestCode, ArrayList<String> granted, ArrayList<String> denied, boolean neverAskAgain) {
    }

    protected void onPermissionsDenied(int requestCode, ArrayList<String> granted, ArrayList<String> denied, boolean neverAskAgain) {
    }

    protected void onPermissionResult(int requestCode, ArrayList<String> granted, ArrayList<String> denied, boolean neverAskAgain) {
    }

    protected void onPermissionsResult(int requestCode, ArrayList<String> granted, ArrayList<String> denied, boolean neverAskAgain) {
    }
}
