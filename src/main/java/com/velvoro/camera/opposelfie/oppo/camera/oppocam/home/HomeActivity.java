/*
 * Runs the app's home screen and routes each home action to the album, the camera, the settings
 * panel, the offerwall or an ad. onCreate loads stored preferences into CameraSettings, then
 * either inflates the home layout or opens the camera first and inflates the layout when the
 * camera returns with result 1000; loadHomeUi then adds the home UI fragment, runs the GDPR check
 * and loads ads. Each button handler first checks its runtime permissions. When a permission is
 * missing, it saves its arguments in the pending fields, sets permissionPending and requests with
 * its own code, and onPermissionResult replays the same handler with the saved values. A
 * background service is started through CameraApi on an IO thread when several preference and
 * setting checks pass, and it can be stopped in onPause.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.joeware.camerapi.CameraApi;
import com.elvaren.android.sticker.manager.StickerManager;
import com.elvaren.base.JPActivity;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.eugdpr.GdprConsent;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.InitTask;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CandyEUGDPRFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels.ResultCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting.FragmentSetting;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting.SettingCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.RequestQueueManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.offerwall.OfferwallManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.LocationService;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.PrepareStackNextEvent;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Acts as the settings panel's callback and the home fragment's event listener, so all home and
 * settings actions come back to this one activity.
 */
public class HomeActivity extends CandyActivity implements SettingCallback, HomeEventListener {
    private HomeRepository repository;
    /**
     * Created in onCreate and passed out in each PrepareStackNextEvent; this class never pushes to
     * or pops from the stack itself.
     */
    private Stack<Runnable> pendingTasks;

    /**
     * Set while a runtime permission request from a button handler is open; every handler returns
     * early while it is true, so a second tap cannot start a second request.
     */
    private boolean permissionPending;

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Saved arguments of onAdResult for the replay under request code 3.
     */
    private boolean pendingFlag;
    private int pendingFilterId;

    /**
     * Saved flag of onItemToggled for the replay under request code 17.
     */
    private boolean pendingOption;

    /**
     * Saved text for the replays under codes 3, 15, 16 and 17; it is reset to "" once a handler
     * finds its permissions granted, and onFlagChanged passes its current value on to onAdResult.
     */
    private String pendingItem;

    /**
     * True while the camera opened at launch has not yet returned, so the home layout is not
     * inflated yet.
     */
    private boolean needsContentView;
    /**
     * Loaded from "isStartAtCamera" in initSettings, which replaces this constructor default
     * before onCreate reads it.
     */
    private boolean startAtCamera;

    private PermissionDialog permissionDialog;

    /**
     * Built in the constructor so that initSettings, which runs from onCreate, can already use it.
     */
    private OfferwallManager offerwallManager;

    public HomeActivity() {
        pendingItem = "";

        startAtCamera = false;

        pendingFlag = false;
        pendingFilterId = -1;

        permissionPending = false;

        pendingOption = false;

        needsContentView = false;

        offerwallManager = new OfferwallManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The startup permissions use request code 10: if all are already held,
        // onPermissionsGranted runs at once; otherwise onPermissionResult calls it under case 10.
        if (checkAndRequestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK}, 10) == JPActivity.PermissionResult.ALL_GRANTED) {
            onPermissionsGranted();
        }

        CookieSyncManager.createInstance(this);

        ScreenLayoutHelper.getInstance(this).refresh();

        pendingTasks = new Stack<>();

        repository = new HomeRepository(this);

        // Must run before the branch below, because it loads startAtCamera from preferences.
        initSettings();

        offerwallManager.onReady((Context) this);

        // When startAtCamera is set, the layout is not inflated here; needsContentView makes
        // loadHomeUi skip its work, and onFlagChanged(true) opens CameraActivity with request
        // 1000, whose result inflates activity_home and calls loadHomeUi.
        if (startAtCamera || (!startAtCamera && "playStore".equals("ldu"))) {
            needsContentView = true;
            onFlagChanged(true);
        } else {
            setContentView(R.layout.activity_home);
        }

        try {
            // Logs "camera" or "main" as the start mode; a tracking failure is only sent to
            // Crashlytics and never stops startup.
            EventTracker.getInstance(this).logTypedEvent("app_start", EventTracker.EventType.ACTION, "start_mode", startAtCamera ? "camera" : "main");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Copies stored preferences into the static CameraSettings fields that other screens read, and
     * sets up the offerwall when CameraSettings.isReady() holds.
     */
    private void initSettings() {
        CameraSettings.jpegQuality = prefs.getInt("adBoxType", 1);
        CameraSettings.maxQuality = prefs.getInt("adTypeShowRatio", 100);

        CameraSettings.defaultDirPath = prefs.getString("imageSavePath", CameraSettings.imageDirPath);
        CameraSettings.isSoundOn = prefs.getBoolean("isPreloadAdx", true);
        // previewDefault is false only when "isCameraFirst" is true and "isPreviewPicture3" is
        // false; for example true and false gives !(true && true) = false, and any other pair
        // gives true.
        boolean previewDefault = !(prefs.getBoolean("isCameraFirst", false) && !prefs.getBoolean("isPreviewPicture3", false));
        CameraSettings.showResultPage = prefs.getBoolean("isPreviewPicture2", previewDefault);

        // Storing "isPreviewPicture3" as true means that on later launches previewDefault comes
        // out true even when "isCameraFirst" is set.
        if (previewDefault) {
            prefs.edit().putBoolean("isPreviewPicture3", true).apply();
        }

        startAtCamera = prefs.getBoolean("isStartAtCamera", false);
        // The store flag that CameraSettings.isReady() reads, as CameraActivity loads it.
        CameraSettings.saveOriginal = prefs.getBoolean("isSaveOrig", false);
        offerwallManager.isEdisonDisabled(this);
        if (CameraSettings.isReady()) {
            offerwallManager.init(getApplicationContext());
            offerwallManager.onReset(getApplicationContext());
        }
    }

    private void loadHomeUi() {
        // Runs only once per fragment instance: loadRemoteConfig is overridden to call this
        // method, so the null check stops a second replace, a second GDPR check and a second ad
        // subscription.
        // While the camera opened at launch has not returned, activity_home is not inflated and
        // frame_main_ui does not exist; the 1000 result branch inflates it and calls this again.
        if (needsContentView) {
            return;
        }
        if (getHomeUiFragment() == null) {
            // Calls the parent's version directly; calling the overridden loadRemoteConfig here
            // would re-enter this method before the fragment is added and recurse.
            super.loadRemoteConfig();

            // add home UI fragment
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_main_ui, HomeUIFragment.newInstance(this), HomeUIFragment.TAG)
                    .commitNowAllowingStateLoss();

            // The GDPR fragment is placed in frame_event, over the home UI that was just
            // committed.
            checkGdprConsent();

            initAds();

            // The background service is started only when startAtCamera is off, the device passes
            // AppUtil.isNotSupportedSimilar(), the "simil" preference (default true) is on and
            // CameraSettings.showLevel is set.
            if (!startAtCamera && !AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraSettings.showLevel) {
                // subscribeOn(Schedulers.io()) makes CameraApi.start run off the main thread; the
                // emitter is never signalled.
                Completable completable = Completable.create(this::startCamera);
                completable.subscribeOn(Schedulers.io()).subscribe();
            }
            // Hands the shared pendingTasks stack to subscribers of PrepareStackNextEvent; the
            // same event is posted again after GDPR consent.
            EventBus.getInstance().post(new PrepareStackNextEvent(pendingTasks));
        }
    }

    private void startCamera(CompletableEmitter emitter) throws Exception {
        CameraApi.start(getApplicationContext());
    }

    /**
     * Sends the parent's remote-config hook into loadHomeUi, which then calls the parent's version
     * once, when it first adds the home fragment.
     */
    @Override
    protected void loadRemoteConfig() {
        loadHomeUi();
    }

    private void checkGdprConsent() {
        // The consent screen is shown only when CameraSettings.showGrid is set and GdprConsent
        // reports an EEA user and a region exemption; the btn_agree click in onViewClick removes
        // it.
        if (CameraSettings.showGrid && GdprConsent.isEea() && GdprConsent.isRegionExempt(this)) {
            toggleGdprFragment(true);
        }
    }

    private void toggleGdprFragment(boolean show) {
        if (show) {
            CandyEUGDPRFragment fragment = CandyEUGDPRFragment.newInstance(this);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_event, fragment, CandyEUGDPRFragment.TAG)
                    .commitAllowingStateLoss();
        } else {
            // Only the removal path checks for the fragment; the show path replaces whatever
            // frame_event holds.
            if (getGdprFragment() != null) {
                getGdprFragment().detachFragment();
            }
        }
    }

    /**
     * Back is handled by the top layer: the GDPR screen, then the settings panel, then the home
     * fragment if it consumes it. Only if none of these does, the exit screen is used: the first
     * press adds ExitFragment, and a press while it is showing releases the filter holder and goes
     * to the parent.
     */
    @Override
    public void onBackPressed() {
        if (getGdprFragment() != null) {
            super.onBackPressed();

        } else if (getSettingFragment() != null) {
            getSettingFragment().handleBack();

        } else if (getHomeUiFragment() != null && getHomeUiFragment().onBackPressed()) {
            // consumed by the home UI

        } else if (getExitFragment() != null) {
            if (FilterEffect.FilterEffectHolder.getInstance() != null) {
                FilterEffect.FilterEffectHolder.getInstance().release();
            }

            super.onBackPressed();

        } else {
            // ExitFragment receives finish as its callback, so the exit screen can close this
            // activity.
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.frame_exit, ExitFragment.newInstance(this::finish), ExitFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    private ExitFragment getExitFragment() {
        return (ExitFragment) getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG);
    }

    @Override
    protected void onViewClick(View v) {
        super.onViewClick(v);

        // The id belongs to the engine library's R class, matching the agree button inside the
        // GDPR fragment.
        if (v.getId() == com.elvaren.android.engine.R.id.btn_agree) {
            if (getGdprFragment() != null) {
                toggleGdprFragment(false);
            }
            GdprConsent.agree(this);

            EventTracker.getInstance(getApplicationContext()).flush();

            // Unlike loadHomeUi, this start does not check startAtCamera, so agreeing can start
            // the service even when the app opens at the camera.
            if (!AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraSettings.showLevel) {
                Completable completable = Completable.create(this::startCameraAfterAgree);
                completable.subscribeOn(Schedulers.io()).subscribe();
            }
            EventBus.getInstance().post(new PrepareStackNextEvent(pendingTasks));
        }
    }

    private void startCameraAfterAgree(CompletableEmitter emitter) throws Exception {
        CameraApi.start(getApplicationContext());
    }

    /**
     * Opens the album with request 1001 after both storage permissions are held. If they are
     * missing, it requests them under code 12, and onPermissionResult calls this method again.
     */
    @Override
    public void showUpdateDialog() {
        // Ignore while a permission request is still pending
        if (permissionPending) {
            return;
        }
        if (!hasPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            permissionPending = true;

            checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            return;
        }

        try {
            EventTracker.getInstance(this).logTypedEvent("gallery_click", EventTracker.EventType.ACTION, "click_source", "home");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        try {
            // 갤러리 버튼 누를때
            EventTracker.getInstance(this).logTypedEvent("main_item_click", EventTracker.EventType.ACTION, "item_no", "1", "item_name", "gallery");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void refreshStorageStatus() {
        // When CameraSettings.isReady() holds, this opens the offerwall; otherwise it logs an ad
        // click and passes "place_home_ad" to AdManager.pauseAd.
        if (CameraSettings.isReady()) {
            try {
                EventTracker.getInstance(this).logTypedEvent("offerwall_click", EventTracker.EventType.ACTION);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            offerwallManager.openOfferwall(this);

        } else {
            try {
                EventTracker.getInstance(this).logTypedEvent("main_item_click", EventTracker.EventType.ACTION, "item_no", "3", "item_name", "ad");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            AdManager.getInstance().pauseAd("place_home_ad");
        }
    }

    /**
     * Opens the album at the item that text maps to, after the storage permissions are held (code
     * 16 replays it with pendingItem).
     */
    @Override
    public void canWriteToPath(String text) {
        // Ignore while a permission request is still pending
        if (permissionPending) {
            return;
        }

        if (!hasPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            permissionPending = true;
            pendingItem = text;

            checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);
            return;
        } else {
            pendingItem = "";
        }

        // 112 is the default for a null text; for example a null text keeps 112 and logs
        // "body_edit", while a non-null text uses ItemCodeMapper's code.
        int mode = 112;
        if (text != null) {
            mode = ItemCodeMapper.getItemCode(text);
        }

        if (mode == 112) {
            try {
                // 바디편집 버튼 누를때
                EventTracker.getInstance(this).logTypedEvent("main_item_click", EventTracker.EventType.ACTION, "item_no", "4", "item_name", "body_edit");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            // This branch only runs with a non-null text, because a null text keeps the mode at
            // 112, so the toLowerCase call below has a value to work on.
            try {
                // 메인화면 기능 버튼 눌렀을 때
                int itemCode = -1;
                if (getHomeUiFragment() != null) {
                    itemCode = getHomeUiFragment().getItemCode(text);
                }
                // The item name is logged in lower case with spaces replaced, so "Hair Color" is
                // logged as "hair_color".
                EventTracker.getInstance(this).logTypedEvent("main_feature_click", EventTracker.EventType.ACTION, "item_no", String.valueOf(itemCode), "item_name", text.toLowerCase().replace(" ", "_"));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        intent.putExtra("navigation", mode);
        startActivityForResult(intent, 1001);
    }

    /**
     * Same permission pattern under code 15; the album opens at ItemCodeMapper's code for text, or
     * 200 when text is null, and the event is always logged as "filter_edit".
     */
    @Override
    public void onSubtitleChanged(String text) {
        // Ignore while a permission request is still pending
        if (permissionPending) {
            return;
        }
        if (!hasPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            permissionPending = true;
            pendingItem = text;
            checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
            return;
        } else {
            pendingItem = "";
        }
        try {
            // 필터편집 버튼 누를때
            EventTracker.getInstance(this).logTypedEvent("main_item_click", EventTracker.EventType.ACTION, "item_no", "2", "item_name", "filter_edit");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        int mode = 200;
        if (text != null) {
            mode = ItemCodeMapper.getItemCode(text);
        }
        intent.putExtra("navigation", mode);
        startActivityForResult(intent, 1001);
    }

    /**
     * Same permission pattern under code 17, which saves both text and flag. A true flag is logged
     * as item 0 under the text's name, mode 100 as "beauty_edit", and any other mode as a feature
     * click.
     */
    @Override
    public void onItemToggled(String text, boolean flag) {
        // Ignore while a permission request is still pending
        if (permissionPending) {
            return;
        }
        if (!hasPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            permissionPending = true;
            pendingItem = text;
            pendingOption = flag;

            checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 17);
            return;
        } else {
            pendingItem = "";
            pendingOption = false;
        }
        // A null text keeps 100 and so takes the "beauty_edit" branch when flag is false, which
        // means the feature-click branch below always has a non-null text.
        int mode = 100;
        if (text != null) {
            mode = ItemCodeMapper.getItemCode(text);
        }
        if (flag) {
            try {
                EventTracker.getInstance(this).logTypedEvent("main_item_click", EventTracker.EventType.ACTION, "item_no", "0", "item_name", text != null ? text.toLowerCase().replace(" ", "_") : "unknown");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (mode == 100) {
            try {
                EventTracker.getInstance(this).logTypedEvent("main_item_click", EventTracker.EventType.ACTION, "item_no", "5", "item_name", "beauty_edit");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            try {
                // 메인화면 기능 버튼 눌렀을 때
                int itemCode = -1;
                if (getHomeUiFragment() != null) {
                    itemCode = getHomeUiFragment().getItemCode(text);
                }
                Logger.error("Robin : " + String.valueOf(itemCode) + " / " + text.toLowerCase().replace(" ", "_"));
                EventTracker.getInstance(this).logTypedEvent("main_feature_click", EventTracker.EventType.ACTION, "item_no", String.valueOf(itemCode), "item_name", text.toLowerCase().replace(" ", "_"));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        intent.putExtra("navigation", mode);
        startActivityForResult(intent, 1001);
    }

    /**
     * Opens the camera with no manual filter (-1) and the saved pendingItem as the navigation
     * text.
     */
    @Override
    public void onFlagChanged(boolean flag) {
        onAdResult(flag, -1, pendingItem);
    }

    /**
     * Opens CameraActivity with request 1000 once camera and storage permissions are held; missing
     * ones are requested under code 3 with all three arguments saved for the replay.
     */
    @Override
    public void onAdResult(boolean result, int code, String text) {
        // Ignore while a permission request is still pending
        if (permissionPending) {
            return;
        }
        if (!hasPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            permissionPending = true;
            pendingFlag = result;
            pendingFilterId = code;
            pendingItem = text;

            checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        } else {
            pendingItem = "";
        }
        // A false result is a direct camera press: the click is logged and "place_shot_btn" is
        // passed to AdManager.pauseAd. Calls with true, such as onFlagChanged(true) at launch,
        // skip both.
        if (!result) {
            try {
                // 카메라 버튼 누를때
                EventTracker.getInstance(this).logTypedEvent("main_item_click", EventTracker.EventType.ACTION, "item_no", "6", "item_name", "camera");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            AdManager.getInstance().pauseAd("place_shot_btn");
        }
        Intent intent = new Intent(HomeActivity.this, CameraActivity.class);
        // code is the filter id from a filter pick (request 1003) or -1 from onFlagChanged.
        intent.putExtra("manualFilter", code);

        int navigation = ItemCodeMapper.getItemCode(text);

        intent.putExtra("navigation", navigation);
        startActivityForResult(intent, 1000);
    }

    /**
     * Builds the settings panel in camera mode and commits it synchronously into frame_setting, so
     * getSettingFragment can find it right after this call.
     */
    @Override
    public void checkSavePath() {
        FragmentSetting fragment = FragmentSetting.newInstance(this);
        fragment.setMode(FragmentSetting.SettingMode.CAMERA);
        // Permission requests from the panel go through requestOverlayPermission; a plain request
        // returns through onPermissionResult, where code 9 is the panel's location request.
        fragment.setPermissionCallback(this::requestOverlayPermission);
        fragment.setListener(new FragmentSetting.SettingListener() {
            @Override
            public void onQualityChanged() {
                EventBus.getInstance().post(new ResultCallback());
            }

            @Override
            public void onPanelVisibilityChanged(boolean visible) {
                // Sets personalised ads from the panel's visibility; when the panel is visible the
                // tracker is flushed and the background service may start under the same checks as
                // after consent, and when it is hidden the tracker is closed.
                AdManager.getInstance().setPersonalizedAds(visible);
                if (visible) {
                    if (!AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraSettings.showLevel) {
                        Completable completable = Completable.create(this::startCamera);
                        completable.subscribeOn(Schedulers.io()).subscribe();
                    }
                    EventTracker.getInstance(HomeActivity.this).flush();
                } else {
                    EventTracker.getInstance(HomeActivity.this).close();
                }
            }

            private void startCamera(CompletableEmitter emitter) throws Exception {
                CameraApi.start(getApplicationContext());
            }
        });

        // add setting fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_setting, fragment, FragmentSetting.class.getSimpleName())
                .commitNowAllowingStateLoss();
    }

    /**
     * SYSTEM_ALERT_WINDOW is a special Android permission that the normal runtime request cannot
     * grant, so a PermissionDialog is shown instead when it is the first permission asked for. Any
     * other permissions go to checkAndRequestPermissions with the caller's code.
     */
    private void requestOverlayPermission(String[] permissions, int requestCode) {
        if (permissions != null && permissions.length > 0 && permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            String[] permissionOverlay = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
            permissionDialog = new PermissionDialog(this, permissionOverlay, this::dismissPermissionDialog, this::closePermissionDialog);
            permissionDialog.show();
        } else {
            checkAndRequestPermissions(permissions, requestCode);
        }
    }

    /**
     * Both dialog buttons only dismiss the dialog; the field is kept for later checks.
     */
    private void dismissPermissionDialog(View v) {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }

    private void closePermissionDialog(View v) {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Results from the album (request 1001) need no handling here.
            case 1001:
                break;

            case 1003:
                // A filter pick with result 2002 reopens the camera with that filter; an id of -1
                // means no filter and is ignored.
                if (resultCode == 2002) {
                    int filterId = data.getIntExtra("filterId", -1);
                    if (filterId != -1) {
                        onAdResult(false, filterId, null);
                    }
                }

                break;

            case 1000:
                // A 2001 result carries a message that is shown as a toast.
                if (resultCode == 2001 && data != null) {
                    showToast(true, data.getStringExtra("msg"));
                }

                // Finishes the deferred startup from onCreate: inflates the home layout once,
                // clears the flag so loadHomeUi no longer returns early, and builds the home UI.
                if (needsContentView) {
                    setContentView(R.layout.activity_home);
                    needsContentView = false;
                    loadHomeUi();
                }

                break;

            case 1004:
                // The offerwall is reopened only when request 1004 returns RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    offerwallManager.openOfferwall(this);
                }

                break;

            default:
                // Any other request code is passed to the settings panel if it is attached.
                if (getSettingFragment() != null) {
                    getSettingFragment().onActivityResult(requestCode, resultCode, data);
                }

                break;
        }
    }

    @Override
    protected void onPermissionResult(int requestCode) {
        super.onPermissionResult(requestCode);

        // Cleared before the replay below, because the replayed handler would otherwise hit its
        // own permissionPending guard and return without doing anything.
        permissionPending = false;

        // Each request code maps back to the handler that asked for it: 3 camera, 9 the settings'
        // location, 10 startup, 12 gallery, 15 filter edit, 16 and 17 album item flows. The replay
        // reuses the values saved in the pending fields before the request.
        switch (requestCode) {
            case 3:
                onAdResult(pendingFlag, pendingFilterId, pendingItem);
                break;

            case 9: {
                // As on the camera screen: geotagging goes on when the network location is on;
                // otherwise the location settings are checked first.
                LocationService locationService = new LocationService(this);
                locationService.init();
                if (((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    prefsEditor.putBoolean("isGeoTag", true).apply();
                    CameraSettings.isGeoTag = true;
                } else {
                    locationService.checkLocationSettings();
                }
                // The panel may be closed by the time the result arrives, so it is only updated
                // when it is still attached.
                if (getSettingFragment() != null) {
                    getSettingFragment().pruneHintedItems();
                }
                break;
            }

            case 10:
                onPermissionsGranted();
                break;

            case 12:
                showUpdateDialog();
                break;

            case 15:
                onSubtitleChanged(pendingItem);
                break;

            case 16:
                canWriteToPath(pendingItem);
                break;

            case 17:
                onItemToggled(pendingItem, pendingOption);
                break;
        }
    }

    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> permissions, ArrayList<String> denied, boolean isShown) {
        super.onPermissionsResult(requestCode, permissions, denied, isShown);

        // Also cleared on this result path, so that a finished request never leaves the button
        // handlers blocked.
        permissionPending = false;
    }

    /**
     * The cast to BackPressHandler is inside the try, so a fragment of another type under the tag,
     * or any lookup failure, gives null.
     */
    private BackPressHandler getHomeUiFragment() {
        try {
            return (BackPressHandler) getSupportFragmentManager().findFragmentByTag(HomeUIFragment.TAG);
        } catch (Exception ex) {
            return null;
        }
    }

    private FragmentSetting getSettingFragment() {
        try {
            return (FragmentSetting) getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        } catch (Exception ex) {
            return null;
        }
    }

    private CandyEUGDPRFragment getGdprFragment() {
        try {
            return (CandyEUGDPRFragment) getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Saves CameraSettings.showResultPage through the repository and then sets the static field to
     * the value the Single emits, so the in-memory setting follows what was stored.
     */
    @Override
    public void onFinish() {
        repository.savePreviewFlag(CameraSettings.showResultPage, prefs).subscribe(new SingleObserver<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeShowResult onSubscribe");
            }

            @Override
            public void onSuccess(Boolean b) {
                Logger.debug("changeShowResult onSuccess : " + b);
                CameraSettings.showResultPage = b;
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("changeShowResult onError : " + e.toString());
            }

        });
    }

    /**
     * Stores the start-at-camera choice and updates startAtCamera, which loadHomeUi reads when it
     * decides whether to start the background service.
     */
    @Override
    public void onToggle(boolean status) {
        repository.saveStartAtCameraFlag(status, prefs).subscribe(new SingleObserver<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeStartActivity onSubscribe");
            }

            @Override
            public void onSuccess(Boolean b) {
                Logger.debug("changeStartActivity onSuccess : " + b);
                startAtCamera = b;
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("changeStartActivity onError : " + e.toString());
            }

        });
    }

    @Override
    public void showInsufficientStorageDialog() {
        try {
            // 광고 버튼 클릭 시
            EventTracker.getInstance(this).logTypedEvent("main_item_click", EventTracker.EventType.ACTION, "item_no", "0", "item_name", "advertise");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // The inquiry intent is started only if some activity can resolve it, which avoids an
        // ActivityNotFoundException when no app can handle it.
        repository.loadInquiryIntent().subscribe(new SingleObserver<Intent>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("sendAdvertisementMail onSubscribe");
            }

            @Override
            public void onSuccess(Intent i) {
                Logger.debug("sendAdvertisementMail onSuccess");
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("sendAdvertisementMail onError : " + e.toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposes the InitTask subscription from initAds, so loadAdPlacements cannot run against
        // this activity after it is destroyed.
        disposables.clear();

        AdManager.getInstance().release();
        StickerManager.release();
        RequestQueueManager.getInstance().cancelAllRequests();

        offerwallManager.signOut(this);

        super.onDestroy();
    }

    @Override
    protected void onStoragePathReset() {
        super.onStoragePathReset();

        if (getSettingFragment() != null) {
            getSettingFragment().refreshSavePath();
        }
    }

    @Override
    public void onSavePathChanged(String savePath) {
        if (getSettingFragment() != null) {
            getSettingFragment().setSavePath(savePath);
        }
    }

    /**
     * If AdManager is already initialised, the placements load at once; otherwise they load when
     * an InitTask arrives on the EventBus, and the subscription is kept in disposables.
     */
    private void initAds() {
        if (AdManager.getInstance().isInitialized()) {
            loadAdPlacements();
        } else {
            disposables.add(EventBus.getInstance().subscribe(InitTask.class, task -> onAdInitFinished(task)));
        }
    }

    private void onAdInitFinished(InitTask task) throws Exception {
        loadAdPlacements();
    }

    private void loadAdPlacements() {
        // "place_home_feed" goes through inspectAd, while the other three placements go through
        // showAd.
        AdManager.getInstance().inspectAd(this, "place_home_feed");
        AdManager.getInstance().showAd(this, "place_home_menu");
        AdManager.getInstance().showAd(this, "place_shot_btn");
        AdManager.getInstance().showAd(this, "place_home_ad");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The background service is stopped on pause only when the "similstop" preference is on
        // and CameraApi reports it running; the stop runs on an IO thread.
        if (prefs != null && prefs.getBoolean("similstop", false)) {
            if (CameraApi.isRunning(this)) {
                Completable completable = Completable.create(this::stopCamera);
                completable.subscribeOn(Schedulers.io()).subscribe();
            }
        }
    }

    private void stopCamera(CompletableEmitter emitter) throws Exception {
        CameraApi.stop(getApplicationContext());
    }

}
