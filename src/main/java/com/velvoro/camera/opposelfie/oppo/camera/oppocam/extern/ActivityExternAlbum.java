/*
 * Serves a GET_CONTENT request from another app by opening the in-app album and returning the
 * chosen image's Uri as this activity's result. onCreate records whether the launching intent is
 * GET_CONTENT and finishes otherwise. onInitialized logs an app-open event and loads ad providers
 * into AdManager once, then reaches showUpdateDialog through the base class. showUpdateDialog asks
 * for storage permissions under request code 13, openAlbum starts ActivityAlbum for request 1000,
 * and onActivityResult copies its data Uri into this activity's result. onNewIntent repeats the
 * check and the permission step for each new intent.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdInfo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.AdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.BannerAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.DisabledAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.EmptyAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.NativeAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.NullUnitAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeRepository;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityExternAlbum extends ActivityExternBase {
    /**
     * Set only by checkGetContentIntent; openAlbum and onActivityResult act only while it is true,
     * so a non-GET_CONTENT intent never opens the album or sets a result.
     */
    private boolean isGetContentIntent = false;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_other_edit);

        checkGetContentIntent();

        CameraSettings.showGrid = !"playStore".equals("ldu");
        Logger.error("external image request start");
    }

    @Override
    protected void onInitialized() {

        try {
            // Analytics failures are swallowed so that they cannot stop ad loading or the
            // permission step below.
            EventTracker.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
        }

        // Ad data is requested only while AdManager is uninitialized; since onError never calls
        // init, a failed load leaves it uninitialized and a later onInitialized would request the
        // data again.
        if (!AdManager.getInstance().isInitialized()) {
            HomeRepository repository = new HomeRepository(this);
            repository.loadAdData(this, "place_home_ad", "place_album_line")
                    .subscribe(new Observer<Object>() {
                        // Built fresh in onSubscribe, which RxJava calls before any onNext, so
                        // addAd always has a map to fill.
                        ConcurrentHashMap<String, AdProvider> adMap;

                        @Override
                        public void onSubscribe(Disposable d) {
                            Logger.debug("getRemoteData onSubscribe");
                            adMap = new ConcurrentHashMap<>();
                        }

                        @Override
                        public void onNext(Object val) {
                            addAd((AdInfo) val);
                        }

                        // Maps the numeric ad type to a provider keyed by ad id: -1 empty, 0
                        // null-unit, 6 banner, 7 native, 8 disabled, and any other type adds
                        // nothing. For example, an AdInfo with id "place_home_ad" and type 7
                        // stores a NativeAdProvider built from that id and its name; a later item
                        // with the same id replaces it, because put overwrites.
                        public void addAd(AdInfo adInfo) {
                            Logger.debug("getRemoteData onNext : " + adInfo.getAdId() + " / " + adInfo.getAdType());
                            if (adInfo.getAdType() == -1) {
                                adMap.put(adInfo.getAdId(), new EmptyAdProvider());
                            } else if (adInfo.getAdType() == 0) {
                                adMap.put(adInfo.getAdId(), new NullUnitAdProvider(adInfo.getAdName()));
                            } else if (adInfo.getAdType() == 6) {
                                adMap.put(adInfo.getAdId(), new BannerAdProvider(adInfo.getAdName()));
                            } else if (adInfo.getAdType() == 7) {
                                adMap.put(adInfo.getAdId(), new NativeAdProvider(adInfo.getAdId(), adInfo.getAdName()));
                            } else if (adInfo.getAdType() == 8) {
                                adMap.put(adInfo.getAdId(), new DisabledAdProvider(adInfo.getAdName()));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Only logs: the partly filled map is dropped and AdManager is not
                            // initialized.
                            Logger.error("getRemoteData onError : " + e);
                        }

                        @Override
                        public void onComplete() {
                            Logger.debug("getRemoteData onComplete");
                            AdManager.getInstance().addAds(adMap).init(ActivityExternAlbum.this);
                        }
                    });
        }

        // Reaches the base onInitialized, which calls the showUpdateDialog override below.
        super.onInitialized();
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();

        // Request code 13 links this storage request to onPermissionsDenied and
        // onPermissionsGranted below; when both permissions are already granted, the album opens
        // at once.
        if (checkAndRequestPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 13) == JPActivity.PermissionResult.ALL_GRANTED) {
            openAlbum();
        }
    }

    @Override
    protected void onPermissionsDenied(final int requestCode,
            final ArrayList<String> perms, final ArrayList<String> denied, boolean showNeverAgain) {
        super.onPermissionsDenied(requestCode, perms, denied, showNeverAgain);
        switch (requestCode) {
            case 13:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPermissionsGranted(final int requestCode) {
        super.onPermissionsGranted(requestCode);
        switch (requestCode) {
            case 13:
                openAlbum();
                break;
            default:
                break;
        }
    }

    private void openAlbum() {
        // Does nothing unless the current intent was GET_CONTENT; request code 1000 is the one
        // onActivityResult waits for.
        if (isGetContentIntent) {
            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isImageGetIntent", true);
            startActivityForResult(intent, 1000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, since checkGetContentIntent reads getIntent(); otherwise the
        // flag would reflect the old intent.
        setIntent(intent);
        checkGetContentIntent();
        showUpdateDialog();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isGetContentIntent) {
            if (requestCode == 1000) {
                // RESULT_OK with data returns only the data Uri to the caller; RESULT_OK without
                // data, and any code other than RESULT_CANCELED, match neither branch and leave
                // the activity open.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Intent intent = new Intent();
                    intent.setData(data.getData());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
            }
        }
    }

    private void checkGetContentIntent() {
        String action = getIntent().getAction();
        if (action != null && Intent.ACTION_GET_CONTENT.equals(action)) {
            isGetContentIntent = true;
        } else {
            // Any other action ends the activity, and clears the flag of an earlier GET_CONTENT
            // intent.
            isGetContentIntent = false;
            finish();
        }
        Logger.error("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    @Override
    protected void onDestroy() {
        // Stops ads for the home placement before the base onDestroy releases stickers and cancels
        // queued requests.
        AdManager.getInstance().stopAds(new String[] {
                "place_home_ad"
        });
        super.onDestroy();

    }
}
