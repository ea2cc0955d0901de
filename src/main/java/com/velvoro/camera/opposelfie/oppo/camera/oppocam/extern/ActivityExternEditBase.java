/*
 * Receives images shared or sent for editing through SEND, "SENDB" or EDIT intents and opens them
 * in a FragmentEditImage. onCreate first parses the intent with showClearStorageDialog, which
 * records the image URI and path in the shared CameraSettings statics and rejects extensions other
 * than jpg, jpeg and png. It then calls checkSavePath, which shows the two ad places once
 * AdManager is initialized. showUpdateDialog asks for storage permissions and, once they are
 * granted, showMoveToExternalDialog creates the fragment and loads CameraSettings.lastImageUri
 * into it. Subclasses only override refreshStorageStatus, whose string is passed to the fragment
 * as its "navFunction" argument. When CameraSettings.jpegQuality is 1, loadRemoteConfig also
 * fetches ad data and initializes AdManager.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdInfo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.InitTask;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.AdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.BannerAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.DisabledAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.EmptyAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.NativeAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.NullUnitAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditImage;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeRepository;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base editor activity for external image intents; subclasses change only the navigation string
 * returned by refreshStorageStatus.
 */
public class ActivityExternEditBase extends ActivityExternBase {

    /**
     * Holds the InitTask subscription made in checkSavePath; onDestroy disposes it so the handler
     * no longer runs after the activity is gone.
     */
    private CompositeDisposable adInitDisposables = new CompositeDisposable();

    /**
     * Null until showFragment creates it on its first call; the back and activity-result handlers
     * check it before use.
     */
    protected FragmentEditImage editFragment = null;
    /**
     * Set by showFragment and cleared when back handling finishes the activity;
     * unregisterMediaReceiver treats it as "editor is up" even when the fragment is not yet
     * visible.
     */
    private boolean fragmentShown = false;
    /**
     * Cleared by registerMediaReceiver for a non-jpg/jpeg/png extension; while false, a permission
     * grant does not open the editor.
     */
    private boolean imageSupported = true;

    /**
     * True only for the three accepted actions, and only when the intent carries data or extras;
     * showMoveToExternalDialog does nothing while it is false.
     */
    private boolean isImageIntent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_edit);

        // Runs before checkSavePath so that isImageIntent and CameraSettings.lastImageUri are set before any later
        // step reads them; a non-image action finishes the activity here.
        showClearStorageDialog();

        checkSavePath();
    }

    @Override
    protected void loadRemoteConfig() {
        super.loadRemoteConfig();

        try {
            // Any failure in analytics logging is ignored, so the ad loading below still runs.
            EventTracker.getInstance(this).logEvent("APP_OPEN", "App", "Open", "edit");
        } catch (Exception e) {
        }


        // Ad data is loaded here only when CameraSettings.jpegQuality is 1 and the ad manager is not yet
        // initialized, so an earlier load is not repeated.
        if (CameraSettings.jpegQuality == 1) {
            if(!AdManager.getInstance().isInitialized()) {
                HomeRepository homeRepository = new HomeRepository(this);
                // Each emitted AdInfo becomes one provider in adMap. The map goes to AdManager
                // only in onComplete, so after onError neither addAds nor init is called.
                homeRepository.loadAdData(this, "place_home_ad", "place_edit_abs_sticker_download")
                        .subscribe(new Observer<AdInfo>() {
                            ConcurrentHashMap<String, AdProvider> adMap;

                            @Override
                            public void onSubscribe(Disposable d) {
                                Logger.debug("getRemoteData onSubscribe");

                                // A new map per subscription, keyed by ad id; a repeated id
                                // replaces the earlier provider.
                                adMap = new ConcurrentHashMap<>();
                            }

                            @Override
                            public void onNext(AdInfo adInfo) {
                                Logger.debug("getRemoteData onNext : " + adInfo.getAdId() + " / " + adInfo.getAdType());

                                // Types -1, 0, 6, 7 and 8 each map to one provider class; any
                                // other type adds nothing to the map.
                                if (adInfo.getAdType() == -1) {
                                    AdProvider provider = new EmptyAdProvider();
                                    adMap.put(adInfo.getAdId(), provider);

                                } else if (adInfo.getAdType() == 0) {
                                    AdProvider provider = new NullUnitAdProvider(adInfo.getAdName());
                                    adMap.put(adInfo.getAdId(), provider);

                                } else if (adInfo.getAdType() == 6) {
                                    AdProvider provider = new BannerAdProvider(adInfo.getAdName());
                                    adMap.put(adInfo.getAdId(), provider);

                                } else if (adInfo.getAdType() == 7) {
                                    AdProvider provider = new NativeAdProvider(adInfo.getAdId(), adInfo.getAdName());
                                    adMap.put(adInfo.getAdId(), provider);

                                } else if (adInfo.getAdType() == 8) {
                                    AdProvider provider = new DisabledAdProvider(adInfo.getAdName());
                                    adMap.put(adInfo.getAdId(), provider);

                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                Logger.error("getRemoteData onError : " + error);
                            }

                            @Override
                            public void onComplete() {
                                Logger.debug("getRemoteData onComplete");

                                // addAds returns an object on which init is chained, with this
                                // activity as the context.
                                AdManager.getInstance().addAds(adMap).init(ActivityExternEditBase.this);

                            }
                        });
            }
        }
    }




    /* Sets up the ad places now, or once the ad manager reports it is initialized */
    private void checkSavePath() {
        // If AdManager is already initialized the ads are shown at once; otherwise showing waits
        // for an InitTask event on the EventBus.
        if (AdManager.getInstance().isInitialized()) {
            showInsufficientStorageDialog();

        } else {
            // The subscription is kept in adInitDisposables; the ad places are set up when an InitTask
            // event arrives.
            adInitDisposables.add(
                    EventBus.getInstance().subscribe(InitTask.class, this::initAdsPlaces)
            );
        }
    }

    /**
     * The event itself is unused; each InitTask delivered while subscribed shows the ads again.
     */
    private void initAdsPlaces(InitTask event) throws Exception {
        showInsufficientStorageDialog();
    }


    /**
     * Shows the "place_home_ad" ad and calls inspectAd for the sticker-download place; onDestroy
     * stops both places.
     */
    private void showInsufficientStorageDialog() {
        AdManager.getInstance().showAd(this, "place_home_ad");
        AdManager.getInstance().inspectAd(this, "place_edit_abs_sticker_download");
    }


    @Override
    protected void onPermissionResult(int requestCode, ArrayList<String> permitted, ArrayList<String> denied, boolean neverAskAgain) {
        super.onPermissionResult(requestCode, permitted, denied, neverAskAgain);

        // Any result for request 13 that reaches this method finishes the activity, whatever the
        // permitted and denied lists hold.
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        // Request 13 is the storage request made in showUpdateDialog; a grant opens the editor
        // unless the extension was rejected.
        if (requestCode == 13) {
            if (imageSupported) {
                showMoveToExternalDialog();
            }
        }
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();

        /* Storage Permission check */
        if (checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13)
                == JPActivity.PermissionResult.ALL_GRANTED) {
            if (imageSupported) {
                showMoveToExternalDialog();
            }
        }
    }


    private void showMoveToExternalDialog() {

        if (isImageIntent) {
            // showFragment always creates editFragment on its first call, so it is non-null below.
            showFragment("TAG_FRAG_EDIT", false);

            editFragment.setEnabled(false);

            // On failure isImageIntent is cleared before finishing, so a later call to this method
            // does nothing.
            if (editFragment.setImage(CameraSettings.lastImageUri)) {
                Logger.error("success");
            } else {
                Logger.error("fail");
                isImageIntent = false;
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        /* Ignore an intent that carries the image already being edited */
        if (CameraSettings.lastImagePath != null) {
            // The SEND branch checks the new intent's STREAM extra before reading it.
            if (intent != null && intent.getExtras() != null && intent.getAction() != null && ("android.intent.action.SEND".equals(intent.getAction()) || "android.intent.action.SENDB".equals(intent.getAction())) && intent.hasExtra("android.intent.extra.STREAM")) {
                String path = AppUtil.getRealPathFromURI(this, (Uri) intent.getExtras().getParcelable("android.intent.extra.STREAM"));
                if (CameraSettings.lastImagePath.equals(path)) {
                    return;
                }
            }
        }

        if (CameraSettings.lastImagePath != null) {
            if (intent != null && intent.getData() != null && intent.getAction() != null && "android.intent.action.EDIT".equals(intent.getAction()) ) {
                String path = AppUtil.getRealPathFromURI(this, intent.getData());
                if (CameraSettings.lastImagePath.equals(path)) {
                    return;
                }
            }
        }

        // Replacing the intent lets getIntent in showClearStorageDialog read the new one;
        // showUpdateDialog then rechecks permissions and loads the new URI into the existing
        // fragment.
        setIntent(intent);

        showClearStorageDialog();

        showUpdateDialog();

    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showClearStorageDialog() {
        // Accepted actions set isImageIntent and parse the intent; any other action finishes the
        // activity. The log line runs in both cases.
        String action = getIntent().getAction();
        if (action != null && ("android.intent.action.SEND".equals(action) || "android.intent.action.SENDB".equals(action) || "android.intent.action.EDIT".equals(action))) {
            isImageIntent = true;
            registerMediaReceiver();

        } else {
            finish();
        }

        Logger.error("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra("android.intent.extra.STREAM"));
    }


    /**
     * Reads three boolean extras (default false) into CameraSettings flags, then takes the image
     * URI from the intent data, or from the STREAM extra when data is null.
     */
    private void registerMediaReceiver() {
        if (getIntent() == null)
            return;

        Bundle extras = getIntent().getExtras();
        if (isImageIntent) {
            // With neither extras nor data there is nothing to load, so the intent is treated as a
            // non-image intent.
            if (extras == null && getIntent().getData() == null) {
                isImageIntent = false;

            } else {
                CameraSettings.isPreviewing = getIntent().getBooleanExtra("isFromFBM", false);
                CameraSettings.isCapturing = getIntent().getBooleanExtra("isFromNoah", false);
                CameraSettings.isLocationOn = getIntent().getBooleanExtra("isFromAi", false);
                if(getIntent().getData() != null){
                    CameraSettings.lastImageUri = getIntent().getData();

                }else{
                    // extras is non-null here, because data is null and the two were not both
                    // null.
                    CameraSettings.lastImageUri = extras.getParcelable("android.intent.extra.STREAM");
                }
                Logger.error("C.mSaveUri pre : " + CameraSettings.lastImageUri);

                if (CameraSettings.lastImageUri != null && (!CameraSettings.lastImageUri.toString().contains("file://") && !CameraSettings.lastImageUri.toString().contains("file:///"))) {
                    try {
                        CameraSettings.lastImagePath = AppUtil.getRealPathFromURI(this, CameraSettings.lastImageUri);
                        CameraSettings.lastImageUri = Uri.parse("file://" + CameraSettings.lastImagePath);

                    } catch (Exception e) {
                        // If resolution throws, lastImageUri keeps the original URI, which is also
                        // copied to photoUri.
                        CameraSettings.photoUri = CameraSettings.lastImageUri;
                    }
                }

                Logger.error("C.mSaveUri post: " + CameraSettings.lastImageUri);
            }
        }

        if (CameraSettings.lastImageUri != null) {
            // The extension is the text after the last dot of the URI path, compared without case:
            // "/sdcard/a.PNG" gives "PNG" and passes, while "/sdcard/clip.mp4" gives "mp4" and is
            // rejected. A path with no dot yields the whole path.
            String ext = CameraSettings.lastImageUri.getPath();
            ext = ext.substring(ext.lastIndexOf(".") + 1);
            if (!ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("jpeg") && !ext.equalsIgnoreCase("png")) {
                imageSupported = false;
                try {
                    Toast.makeText(this, ext  + " " + getString(R.string.image_not_supported), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.error("fail - extension : " + ext);

                // The editor is already blocked through imageSupported; the activity itself
                // finishes 2000 ms later.
                new MessageHandler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        }
    }

    private void showFragment(String fragmentTag, boolean addToBackStack) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        int x = -1;

        // Only "TAG_FRAG_EDIT" maps to case 0; any other tag leaves x at -1 and nothing is shown.
        switch (fragmentTag) {
            case "TAG_FRAG_EDIT":
                x = 0;
                break;
        }

        switch (x) {
            case 0:
                // The first call creates the fragment with the subclass's navigation string and
                // replaces the ly_edit container. Later calls only re-show a hidden fragment.
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // was saved.
                if(editFragment == null) {
                    editFragment = new FragmentEditImage();
                    Bundle args = new Bundle();

                    args.putString("navFunction", refreshStorageStatus());

                    editFragment.setArguments(args);

                    ft.replace(R.id.ly_edit, editFragment, fragmentTag);
                    ft.commitAllowingStateLoss();
                }else{
                    if(editFragment.isHidden()){
                        ft.show(editFragment);
                        ft.commitAllowingStateLoss();
                    }
                }
                // Set even when no transaction was committed because the fragment was already
                // showing.
                fragmentShown = true;
                break;
        }

    }

    private boolean unregisterMediaReceiver() {
        // True when the editor exists and is either visible or marked as shown by showFragment.
        return editFragment != null && (editFragment.isVisible() || fragmentShown);
    }

    @Override
    public boolean handleBackPressed() {
        if (unregisterMediaReceiver()) {
            // The fragment handles back first. If it does not consume the event, the activity
            // finishes, so back leaves the editor rather than returning to an earlier screen.
            boolean backEvent = editFragment.onBackPressed();
            if (editFragment != null) {
                if (!backEvent) {
                    fragmentShown = false;
                    finish();
                }
            } else {
                fragmentShown = false;
                finish();
            }

            return backEvent;

        } else {
            return super.handleBackPressed();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1003 is forwarded, and only once the editor exists.
        if (requestCode == 1003) {
            if(editFragment != null) {
                editFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // The ad places are stopped and the InitTask subscription is disposed before the base
        // class tears down.
        AdManager.getInstance().stopAds("place_home_ad", "place_edit_abs_sticker_download");
        adInitDisposables.dispose();
        super.onDestroy();
    }

    /**
     * Default navigation argument; subclasses override it to open the editor on another tool.
     */
    protected String refreshStorageStatus() {
        String fragParam = "nav_default_edit";

        return fragParam;
    }
}
