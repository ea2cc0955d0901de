/*
 * Runs the camera screen. It reads preferences into the static CameraSettings, builds the camera
 * manager and a CameraWorker, and places the UI, preview, landing, share, sticker and settings
 * fragments in their frames. Most handlers run a worker Single and republish the outcome as a
 * CameraModels event on the EventBus. A still shot goes from the shutter to the storage
 * permission, an optional countdown on the MessageHandler, then takePicture. takePicture either
 * fills one collage cell or takes a single picture, which flows through captureObserver,
 * createCapturedImage and saveImageFromData. The isCapturing and isSaving flags block new shots,
 * mode changes and back presses until a success, error or watchdog path clears them.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.joeware.camerapi.CameraApi;
import com.elvaren.android.engine.base.device.DeviceInfo;
import com.elvaren.android.engine.render.FilterRenderer;
import com.elvaren.android.engine.video.VideoFileManager;
import com.elvaren.android.engine.view.BaseCameraManager;
import com.elvaren.android.filter.FilterRepository;
import com.elvaren.android.sticker.api.StickerApi;
import com.elvaren.android.sticker.base.StickerListener;
import com.elvaren.base.JPActivity;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.AssetUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.InitTask;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting.FragmentSetting;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting.SettingCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.ShareFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker.FragmentSticker;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterSetStore;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.DrawableHolder;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.session.SessionHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyCameraManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.LocationService;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.PrepareStackNextEvent;
import com.sina.A;
import com.sina.ZAndroidSDK;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own camera, settings, mute-capture and message listener, so the camera
 * manager, the setting panel and the MessageHandler all call back into the methods below. Most
 * state sits in fields here and in CameraSettings statics, which other classes also read.
 */
public class CameraActivity extends CandyActivity
		implements CameraCallback, SettingCallback,
		BaseCameraManager.MuteCaptureListener, MessageHandler.MessageCallback {

	private SoundPool soundPool;
	/**
	 * Created in onCreate only when geo-tagging is on, coarse location is granted and the network
	 * provider is enabled. It is also created when location permission (code 9) is granted.
	 * onDestroy destroys and nulls it.
	 */
	private LocationService mLocationService;
	/**
	 * Found by setCaptureEnabled just before the sticker panel opens and handed to each new
	 * FragmentSticker; it stays null until the panel is first opened.
	 */
	private FrameLayout stickerContainer;
	/**
	 * Preview dimensions for the current pictureRatio. Built once in initCameraComponents and
	 * resized by selectRatio and switchCamera. The sticker crops and the collage cell math read
	 * it, so it must follow every ratio change.
	 */
	private PreviewSize previewSize;
	/**
	 * Holds the one-second delay before a front-camera flash capture. onShutterPressed ignores
	 * presses while it is not disposed, so a second tap during the delay cannot start another
	 * shot.
	 */
	private Disposable flashCaptureDisposable;
	/**
	 * Three-second timer that removes the old-style result page on its own. dismissLandingOldPage
	 * disposes it, so a manual dismissal does not race the timer.
	 */
	private Disposable landingDismissDisposable;
	/**
	 * Overlay shown one second after a pause when more than one display is present, and hidden
	 * again on resume. Its touch listener returns true, so touches on it stop there.
	 */
	private TextView dualDisplayAlert;
	/**
	 * Whole-collage canvases. emitCollageCapture creates them at cell index 0 and draws each cell
	 * into them. onCollageCaptured merges them after the last cell, and onBackPressed recycles
	 * them when a collage is abandoned midway.
	 */
	private Bitmap collageBitmap;
	private Canvas collageCanvas;
	private Bitmap collageOriginBitmap;
	private Canvas collageOriginCanvas;
	private Bitmap collageStickerBitmap;
	/**
	 * Scratch canvas for the sticker layer of one collage cell; it is replaced for every cell that
	 * has stickers.
	 */
	private Canvas stickerCanvas;
	private Canvas collageStickerCanvas;
	/**
	 * Cell size of the collage being shot. The first cell sets it, and later cells pass it back to
	 * computeCollageRect so every cell matches. The last cell clears it.
	 */
	private Point collageCellSize;
	private PermissionDialog permissionDialog;
	private boolean isRequestingPermission;
	/**
	 * Set from intent extras. While either is true, the result pages, the album and closeCamera
	 * are skipped, and a saved picture ends the activity with a result instead.
	 */
	private boolean isImageCaptureIntent, isVideoCaptureIntent;
	private int captureOption;
	/**
	 * Orientation snapshot taken by captureOrientation. The capture's onSubscribe writes it back
	 * into CameraSettings.orientation, so the shot uses the orientation from when the shutter
	 * fired.
	 */
	private int savedOrientation;
	/**
	 * Created by loadBeautySettings, which runs only after the camera permissions are granted.
	 * Until then, applyFilter and the exposure and beauty sliders do nothing.
	 */
	private FilterEffect filterEffect;
	/**
	 * Read in loadPreferences; mRateInitCount is written back one higher on each launch.
	 */
	private boolean isRated;
	private int rateInitCount;
	private int alertRateCount;
	private int appRunCount;
	private boolean isFilterNew;
	private boolean supportsFullRatio;
	/**
	 * False on the very first launch. setupStartupTasks turns it true in memory only and pushes
	 * the first-run task.
	 */
	private boolean isCameraFirst;
	/**
	 * True on a first launch, else the stored is533User flag. Together with isFastFlash it picks
	 * the result-page style. When either is true, FragmentLanding opens as soon as the shot starts
	 * and is filled in later; otherwise FragmentLandingOld opens with the scaled result after
	 * decoding.
	 */
	private boolean isNewUser;
	/**
	 * Raised when a shot starts and cleared by the success, error and watchdog paths. While it is
	 * set, the shutter, the filter button, mode changes, the album and the back key are ignored,
	 * and onRotate freezes the orientation.
	 */
	private boolean isCapturing;
	/**
	 * Raised while saveImageFromData writes the file. It blocks new shots, the album, deleting
	 * from the result page and closing on back.
	 */
	private boolean isSaving;
	CandyDialog alertDialog;
	private Disposable dualDisplayDisposable;
	/**
	 * Last orientation from onRotate, updated only while no shot is in progress; the video
	 * recorder receives it as well.
	 */
	private int currentOrientation;
	private CandyFilterManager filterManager;
	private BaseCameraManager cameraView;
	private SessionHelper sessionHelper;
	private CameraWorker cameraWorker;
	private PictureRatio pictureRatio;
	/**
	 * A non-null value selects collage mode. selectRatio sets it, together with collageCount from
	 * its region count; switching to video clears it.
	 */
	private FaceDetectResult collageLayout;
	/**
	 * Renderer of the filter applied last. createCapturedImage reads its config without a null
	 * check, so applyFilter must have run before any capture result arrives.
	 */
	private FilterRenderer renderer;
	/**
	 * Filter applied last. The cykik slider rebuilds a renderer from it, which requires a filter
	 * to have been applied first.
	 */
	private CandyFilter currentFilter;
	/**
	 * Posts messages back to onMessage: 112 for countdown ticks, 113 after a save and 9991 as the
	 * capture watchdog, among others.
	 */
	private MessageHandler mMsgHandler;

	/**
	 * Holds the EventBus subscriptions made here, for ad init and the startup-task stack;
	 * onDestroy clears them.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();
	private CaptureMode captureMode = CaptureMode.PICTURE;
	/**
	 * Sticker layer burned into video, built by updateStickerPreview. It is recycled and nulled
	 * when recording is saved or its saving state changes.
	 */
	private Bitmap videoStickerBitmap = null;
	private boolean isPermissionPending = false;
	/**
	 * True while the cykik slider is above zero. It forces the mute-capture branch in takePicture
	 * and is reset on pause.
	 */
	private boolean isCykikEnabled = false;
	private boolean rearFlashSupported = false;
	private boolean cameraUsedBefore = false;
	private boolean reservedFlag = false;
	private boolean reservedOption = false;
	/**
	 * Number of regions in collageLayout; cell index collageCount - 1 is the last cell.
	 */
	private int collageCount = 0;
	/**
	 * Beauty slider value as last loaded or moved, sent with the shot analytics.
	 */
	private int beautyLevel = 0;
	/**
	 * Last cykik slider value; only changes that cross zero rebuild the renderer.
	 */
	private int cykikLevel = 0;
	/**
	 * loadPreferences replaces this default with the pref_is_fast_flash preference, whose own
	 * default is false.
	 */
	private boolean isFastFlash = true;
	/**
	 * Set in onPrepareCamera: true when the camera lists flash modes other than a lone off. A
	 * front camera with a flash mode chosen and this flag false takes the delayed-capture path
	 * with FocusCallback and ShutterCallback events.
	 */
	private boolean hasFlash = false;
	/**
	 * Vignette toggle; on matches CameraSettings.previewVignette 0, and off matches -1.
	 */
	private boolean isVignetteOn = false;
	private boolean isPaused = false;
	/**
	 * Set when the filter screen (request 1003) returns a filter id. onFragmentStarted consumes it
	 * to notify the current filter again.
	 */
	private boolean filterChanged = false;
	/**
	 * Loaded in onStorageUnavailable; an empty stored string becomes null.
	 */
	private String firstFilter = null;
	/**
	 * Startup steps, run one per PrepareStackNextEvent. While the stack holds any task, the
	 * shutter is ignored.
	 */
	Stack<Runnable> startupTasks = new Stack<Runnable>();
	/**
	 * Taken from the navigation extra. -1 makes onCreate build the startup tasks, and 300
	 * re-enables capture in applyRotation once the UI is entered.
	 */
	private int navigation = -1;
	/**
	 * A camera id to open instead of the saved one; -1 means none.
	 */
	private int forcedCameraId = -1;

	/**
	 * Receives JPEG bytes from the standard capture. With data, it cancels watchdog message 9991
	 * and hands the bytes, the ratio and any sticker snapshot to the worker. With no data or no
	 * camera it only restarts the preview, leaving isCapturing to the watchdog.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data != null && camera != null) {
				mMsgHandler.removeMessages(9991);

				if (cameraView.getCameraHelper().isFrontCamera() && CameraSettings.flashMode != FlashMode.OFF && !hasFlash) {
					EventBus.getInstance().post(new CameraModels.ShutterCallback());
				}

				Bitmap sticker = null;
				// The sticker snapshot is drawn here, on the main thread, before the worker
				// starts.
				if (getStickerFragment() != null && getStickerFragment().hasStickers()) {
					sticker = captureStickerBitmap();
				}
				// JPEG decoding and cropping run on a Schedulers.io() worker, and results come back
				// on the main thread, where captureObserver touches views and fragments.
				cameraWorker.observeDecodedBytes(data, pictureRatio, sticker)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(captureObserver);

				// loadPreferences sets autoRestartPreview to true, so the preview starts again
				// right away while the bytes are still decoding.
				if (CameraSettings.autoRestartPreview && cameraView != null) {
					cameraView.restartPreview();
				}
			} else {
				if (cameraView != null) {
					cameraView.restartPreview();
				}
			}
		}
	};

	/**
	 * Takes the decoded picture from both capture routes, standard (pictureCallback) and mute
	 * (onMuteCaptured), and passes it on to createCapturedImage.
	 */
	private SingleObserver<ModeInfo> captureObserver =
			new SingleObserver<ModeInfo>() {
				@Override public void onSubscribe(Disposable d) {
					Logger.debug("captureResultObserver onSubscribe");
					// Fast-flash and new users already got StateCallback when the capture began,
					// in capturePhoto or onMuteCaptured. This posts it for everyone else, so each
					// shot posts it once.
					if (!isFastFlash && !isNewUser) {
						EventBus.getInstance().post(new CameraModels.StateCallback());
					}
				}

				@Override public void onSuccess(ModeInfo data) {
					Logger.debug("captureResultObserver onSuccess : " + (data != null));

					EventBus.getInstance().post(new CameraModels.ModeHolder(data));
					// A false crop result goes through onError, which clears both flags and shows
					// the save error on the landing page.
					if (!cameraWorker.applyCropToCaptured(pictureRatio, data)) {
						onError(new Exception("No Data"));
					}
					// Only smile shots unlock here. Otherwise isCapturing stays set until the save
					// finishes or fails.
					if (CameraSettings.isSmile) {
						isCapturing = false;
					}

					createCapturedImage(data, false);

					// Same condition as in pictureCallback: on a front camera without flash, a
					// ShutterCallback marks the end of the delayed-flash shot.
					if (cameraView.getCameraHelper().isFrontCamera() && CameraSettings.flashMode != FlashMode.OFF && !hasFlash) {
						EventBus.getInstance().post(new CameraModels.ShutterCallback());
					}
				}

				@Override public void onError(Throwable e) {
					e.printStackTrace();
					Logger.error("captureResultObserver : " + e.toString());

					// Clears both flags so the shutter works again after a failed decode.
					isSaving = false;
					isCapturing = false;

					if (cameraView.getCameraHelper().isFrontCamera() && CameraSettings.flashMode != FlashMode.OFF && !hasFlash) {
						EventBus.getInstance().post(new CameraModels.ShutterCallback());
					}

					if (getLandingFragment() != null) {
						getLandingFragment().showSaveError();
					}

					Crashlytics.logException(e);
				}
			};

	private int reservedCount = 0;

	/**
	 * The order matters. The filter manager must exist before the UI fragment that receives it.
	 * Preferences load before initCameraComponents reads the camera id and ratio.
	 * setupStartupTasks subscribes to PrepareStackNextEvent before startCameraFlow posts one.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZAndroidSDK.init(this);
		A.f(this);

		setContentView(R.layout.activity_camera);

		// A manualFilter extra of -1, the default, means no filter is forced.
		initFilterManager(getIntent().getIntExtra("manualFilter", -1));
		// Committed at once, so getCameraUiFragment finds this fragment in initCameraComponents.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.frame_ui, CameraUIFragment.newInstance(getIntent(), filterManager, CameraActivity.this), CameraUIFragment.TAG)
				.commitNowAllowingStateLoss();

		if (getIntent() != null) {
			isImageCaptureIntent = getIntent().getBooleanExtra("isImageCaptureIntent", false);
			isVideoCaptureIntent = getIntent().getBooleanExtra("isVideoCaptureIntent", false);
			navigation = getIntent().getIntExtra("navigation", -1);
		}

		dualDisplayAlert = (TextView) findViewById(R.id.tv_dual_display_alert);
		dualDisplayAlert.setOnTouchListener((v, event) -> onDualDisplayTouch(v, event));

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(4096);
		// Portrait is locked; orientation changes reach the activity through onRotate instead.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sessionHelper = new SessionHelper();
		sessionHelper.restore(savedInstanceState);

		loadPreferences();

		initCameraComponents();

		// Only a launch without a navigation extra builds the startup tasks. Otherwise the stack
		// stays empty and there is no subscriber here for the event.
		if (navigation == -1) {
			setupStartupTasks();
		}
		// Request code 3. If anything is missing, onPermissionGranted case 3 runs the same three
		// steps as startCameraFlow once the user agrees.
		isPermissionPending = true;
		JPActivity.PermissionResult ret =
				checkAndRequestPermissions(new String[] {
						Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, 3);
		if (ret == JPActivity.PermissionResult.ALL_GRANTED) {
			startCameraFlow();
		}

		// Geo-tagging needs coarse location and the network provider. Lacking either, both the
		// preference and the static flag are turned off, for this launch and later ones.
		if (CameraSettings.isGeoTag) {
			if (hasPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION })) {
				LocationManager locationManager =
						(LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					mLocationService = new LocationService(this);
					mLocationService.init();
					mLocationService.requestLocation();
				} else {
					prefs.edit().putBoolean("isGeoTag", false).apply();
					CameraSettings.isGeoTag = false;
				}
			} else {
				prefs.edit().putBoolean("isGeoTag", false).apply();
				CameraSettings.isGeoTag = false;
			}

		}

		// Both gates start open, whatever state an earlier instance left behind.
		isCapturing = false;
		isSaving = false;

		// Ads are loaded now if the ad manager is ready. Otherwise they load on
		// InitTask (AdManager.init). The subscription is held in disposables, which onDestroy clears.
		if (AdManager.getInstance().isInitialized()) {
			registerAdEvents();
		} else {
			disposables.add(EventBus.getInstance()
					.subscribe(InitTask.class, new Consumer<Object>() {
						@Override public void accept(Object o) throws Exception {
							onAdsInitialized((InitTask) o);
						}

						public void onAdsInitialized(InitTask event) throws Exception {
							registerAdEvents();
						}
					}));
		}
	}

	/**
	 * Only the value 300 acts: it turns capture on in the UI fragment. onUiEntered passes
	 * navigation, so -1 and other values are ignored.
	 */
	private void applyRotation(int value) {
		if (value == 300 && getCameraUiFragment() != null) {
			getCameraUiFragment().setCaptureEnabled(true);
		}
	}

	/**
	 * Preloads the share and shot-landing ad placements; onDestroy stops the same two.
	 */
	private void registerAdEvents() {
		AdManager.getInstance()
				.loadAds(this, new String[] { "place_share" });
		AdManager.getInstance()
				.loadAds(this, "place_shot_landing");
	}

	/**
	 * Loads the beauty settings, pops the first startup task and starts listening for system UI
	 * changes. onPermissionGranted code 3 repeats these steps when permission arrives later.
	 */
	private void startCameraFlow() {
		loadBeautySettings();
		EventBus.getInstance().post(new PrepareStackNextEvent(startupTasks));
		registerUiVisibilityListener();
	}

	/**
	 * The filter packs load into the shared FilterRepository once per process, guarded by
	 * hasGroups, so a manager rebuilt after request 1003 reuses them. Selecting and previewing a
	 * filter differ only in whether the list position is updated.
	 */
	private void initFilterManager(int manualFilter) {
		if (!FilterRepository.instance.hasGroups()) {
			FilterRepository.instance.loadGroups(this,
					AssetUtil.readAsset(this, "filter_pack_premium.json"),
					AssetUtil.readAsset(this, "filter_pack_selfie.json"),
					AssetUtil.readAsset(this, "filter_pack_basic.json"),
					AssetUtil.readAsset(this, "filter_pack_yummy.json"),
					AssetUtil.readAsset(this, "filter_pack_bluehawaii.json"),
					AssetUtil.readAsset(this, "filter_pack_limitededition.json"),
					AssetUtil.readAsset(this, "filter_pack_newyork.json")
			);
		}

		filterManager = FilterSetStore.CandyFilterManagerFactory.create(this, new CandyFilterManager.FilterListener() {
			@Override public void onFilterSelected(CandyFilter filter, int position) {
				applyFilter(filter, position, true);
			}

			@Override public void onFilterPreviewed(CandyFilter filter, int position) {
				applyFilter(filter, position, false);
			}

			@Override public void onFavoriteChanged(int position, boolean isFavorite) {
				EventBus.getInstance().post(new CameraModels.ToggleHolder(position, isFavorite));
			}
		}, manualFilter);
	}

	/**
	 * Builds a renderer for the filter and posts it in a FilterState event. Before
	 * loadBeautySettings has created filterEffect, it returns without recording the filter, so
	 * currentFilter and renderer stay as they were.
	 */
	private void applyFilter(CandyFilter candyFilter, int position, boolean updatePosition) {
		if (filterEffect == null) return;
		FilterRenderer filterRenderer = filterEffect.createRenderer(
				this,
				candyFilter.getInfo().getLutName(),
				candyFilter.getInfo().getType(),
				candyFilter.getId(),
				candyFilter.getInfo().getBlendMode(),
				candyFilter.getInfo().getStrength(), true
		);

		currentFilter = candyFilter;
		renderer = filterRenderer;

		EventBus.getInstance().post(new CameraModels.FilterState(filterRenderer, candyFilter, position, updatePosition));
	}

	/**
	 * A saved camera id at or past the camera count falls back to 0; for example, id 1 on a
	 * one-camera device opens camera 0. This runs after loadPreferences because PreviewSize is
	 * built from pictureRatio.
	 */
	private void initCameraComponents() {
		VideoFileManager.init(getFilesDir());
		ScreenLayoutHelper.getInstance(this);
		mMsgHandler = new MessageHandler(this);
		int savedCameraId = getCameraIdPref();
		int cameraId = savedCameraId >= Camera.getNumberOfCameras() ? 0 : savedCameraId;
		cameraView = new CandyCameraManager(this, cameraId);
		// previewVignette -1, the default, is off, and 0 is on.
		CameraSettings.previewVignette = prefs.getInt("isPreviewVinnet", -1);
		isVignetteOn = CameraSettings.previewVignette == 0;
		cameraWorker = new CameraWorker(cameraView);
		// The three worker Completables are started without handlers, so nothing here waits for
		// them or reacts to their outcome.
		cameraWorker.loadCollages(this).subscribe();
		cameraWorker.prepareLogo(this).subscribe();
		cameraWorker.releaseLogo(this).subscribe();
		previewSize = new PreviewSize(pictureRatio);
		// Tries continuous-picture and falls back to auto. setFocusMode returns false when the
		// camera is not open yet, so both tries can do nothing at this point.
		if (!setFocusMode("continuous-picture")) {
			setFocusMode("auto");
		}
		// CameraFragment is only added in onUiEntered, so the second lookup normally finds nothing
		// this early.
		if (getCameraUiFragment() != null) {
			getCameraUiFragment().setPictureRatio(pictureRatio).setFrontCamera(getCameraIdPref() == 1);
		}
		if (getCameraFragment() != null) {
			getCameraFragment().setCameraView(cameraView);
		}
	}

	/**
	 * Callback for the FilterEffect built in loadBeautySettings; it posts the same ShareCallback
	 * that a beauty slider change posts.
	 */
	private static void onFilterLoaded() {
		EventBus.getInstance().post(new CameraModels.ShareCallback());
	}

	/**
	 * Each call replaces filterEffect with a new one. Beauty is stored per facing. The front reads
	 * newBeautyLevel, defaulting to the old beauty_level. The rear reads newBeautyLevelBack,
	 * defaulting to 0 while onlyFrontBeauty (default true) holds, else to beauty_level. With
	 * beauty_level 40 and nothing else stored, the front starts at 40 and the rear at 0.
	 */
	private void loadBeautySettings() {
		filterEffect = FilterEffect.FilterEffectHolder.create(() -> onFilterLoaded());

		filterEffect.init(this);
		int previousLevel = prefs.getInt("beauty_level", 0);
		int value = 0;
		boolean isOnlyFront = prefs.getBoolean("onlyFrontBeauty", true);
		if (getCameraIdPref() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
			value = prefs.getInt("newBeautyLevelBack", (isOnlyFront ? 0 : previousLevel));
		} else {
			value = prefs.getInt("newBeautyLevel", previousLevel);
		}

		beautyLevel = value;
		filterEffect.setBeauty(CameraUtils.interpolate(value, 0f, 1f));
		EventBus.getInstance().post(new CameraModels.LevelHolder(value));
		// Asks the filter manager to notify the current filter, but only once the preview fragment
		// exists.
		if (getCameraFragment() != null && filterManager != null) {
			filterManager.notifyCurrent();
		}
	}

	@Override protected void onStart() {
		super.onStart();
	}

	/**
	 * Returning before the one-second timer fires cancels the dual-display alert, and an alert
	 * already shown is hidden.
	 */
	@Override protected void onResume() {
		super.onResume();

		if (dualDisplayDisposable != null && !dualDisplayDisposable.isDisposed()) {
			dualDisplayDisposable.dispose();
		}

		setDualDisplayAlertVisible(false);

		startVideoDelayed();
		requestResumeDelay = 400L;
		isPaused = false;
	}

	/**
	 * isPaused goes up before the superclass call. The cykik state is dropped through a
	 * RatioHolder of 0.0, the same event the slider posts.
	 */
	@Override protected void onPause() {
		isPaused = true;

		stopOrientationListener();

		super.onPause();
		EventBus.getInstance().post(new CameraModels.RatioHolder(0.0));

		isCykikEnabled = false;

		// With API 20 or later and more than one display, the alert appears one second after
		// pausing unless onResume cancels it first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			if (displayManager != null) {
				Display[] displays = displayManager.getDisplays();
				if (displays != null && displays.length > 1) {
					dualDisplayDisposable =
							Completable.timer(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
									.subscribe(() -> showDualDisplayAlert());
				}
			}
		}
	}

	private void showDualDisplayAlert() throws Exception {
		setDualDisplayAlertVisible(true);
	}

	private void setDualDisplayAlertVisible(boolean visible) {
		if (dualDisplayAlert != null) {
			dualDisplayAlert.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override protected void onStop() {
		super.onStop();
	}

	/**
	 * Copies stored settings into CameraSettings and into fields. initCameraComponents and later
	 * steps depend on what it sets, so it runs first in onCreate.
	 */
	private void loadPreferences() {
		ActivityManager activityManager = (ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE
		);

		ConfigurationInfo configurationInfo =
				activityManager.getDeviceConfigurationInfo();
		CameraSettings.supportsGles3 =
				configurationInfo.reqGlEsVersion >= 0x30000; /* 0x30000 == OpenGL ES 3*/

		// On a first launch the user is marked new and is533User is stored, so later launches
		// still read the user as new. isCameraFirst itself is not written here.
		isCameraFirst = prefs.getBoolean("isCameraFirst", false);
		if (!isCameraFirst) {
			isNewUser = true;
			prefs.edit().putBoolean("is533User", true).apply();
		} else {
			isNewUser = prefs.getBoolean("is533User", false);
		}

		cameraUsedBefore = isCameraFirst;

		isFastFlash = prefs.getBoolean("pref_is_fast_flash", false);

		CameraSettings.isDefConShot = prefs.getBoolean("isDefConShot", false);

		CameraSettings.autoRestartPreview = true;

		CameraSettings.saveOriginal = prefs.getBoolean("isSaveOrig", false);

		CameraSettings.isGeoTag = prefs.getBoolean("isGeoTag", false);

		CameraSettings.brightnessVisible = prefs.getBoolean("isBrightnessVisible", false);
		// flipDefault only chooses the default used when isFlipLeft was never stored.
		if (CameraSettings.flipDefault) {
			CameraSettings.isFlipLeft = prefs.getBoolean("isFlipLeft", true);
		} else {
			CameraSettings.isFlipLeft = prefs.getBoolean("isFlipLeft", false);
		}

		// When touch-shot was never stored, it defaults to on for a saved cameraId of 1.
		if (prefs.contains("isTouchShot")) {
			CameraSettings.touchShot = prefs.getBoolean("isTouchShot", false);
		} else {
			CameraSettings.touchShot = prefs.getInt("cameraId", 0) == 1;
		}

		// Quality is stored as an enum ordinal. HIGH and MEDIUM are kept, except on low-end
		// devices, which drop to NORMAL and store NORMAL so the next launch reads it directly. Any
		// other value becomes NORMAL. For example, a stored HIGH on a low-end device yields NORMAL
		// now and later.
		int qualityLevel = prefs.getInt("isPicQuality", CameraSettings.QualityLevel.MEDIUM.ordinal());
		if (qualityLevel == CameraSettings.QualityLevel.HIGH.ordinal()) {
			if (DeviceInfo.isLowEndDevice()) {
				CameraSettings.quality = CameraSettings.QualityLevel.NORMAL;
				prefsEditor.putInt("isPicQuality", CameraSettings.QualityLevel.NORMAL.ordinal()).apply();
			} else {
				CameraSettings.quality = CameraSettings.QualityLevel.HIGH;
			}
		} else if (qualityLevel == CameraSettings.QualityLevel.MEDIUM.ordinal()) {
			if (DeviceInfo.isLowEndDevice()) {
				CameraSettings.quality = CameraSettings.QualityLevel.NORMAL;
				prefsEditor.putInt("isPicQuality", CameraSettings.QualityLevel.NORMAL.ordinal()).apply();
			} else {
				CameraSettings.quality = CameraSettings.QualityLevel.MEDIUM;
			}
		} else {
			CameraSettings.quality = CameraSettings.QualityLevel.NORMAL;
		}

		CameraSettings.previewBlur = prefs.getInt("isPreviewBlur", -1);

		CameraSettings.gridType = prefs.getInt("mGridType", -1);

		CameraSettings.timer = prefs.getInt("timer", 0);

		isRated = prefs.getBoolean("mIsRate", false);
		rateInitCount = prefs.getInt("mRateInitCount", 1);
		alertRateCount = prefs.getInt("mAlertRateCount", 3);
		// The init counter is stored one higher at every launch.
		prefsEditor.putInt("mRateInitCount", rateInitCount + 1).apply();

		appRunCount = prefs.getInt("AppRunCount", 1);
		// The run counter stops growing at 1000: a stored 999 becomes 1000 and then stays there.
		if (appRunCount < 1000) {
			prefsEditor.putInt("AppRunCount", appRunCount + 1);
			prefsEditor.apply();
		}

		Logger.logTagged("Sam", "App run Count : " + appRunCount);

		isFilterNew = prefs.getBoolean("isFilterNew180918", true);

		// The ratio is stored per facing as an ordinal of PictureRatio, so reordering that enum
		// changes what stored values mean. The front defaults to 4:3 and the rear to full.
		if (getCameraIdPref() == 1) {
			pictureRatio = PictureRatio.values()[prefs.getInt("frontPicMode", PictureRatio.PIC_4X3.ordinal())];
		} else {
			pictureRatio = PictureRatio.values()[prefs.getInt("rearPicMode", PictureRatio.PIC_FULL.ordinal())];
		}

		// A full ratio on a device that cannot show it falls back to 4:3 for this session only;
		// the stored ratio is left alone.
		if (!CameraUtils.supportsFullRatio(this)
				&& pictureRatio == PictureRatio.PIC_FULL) {
			supportsFullRatio = false;
			pictureRatio = PictureRatio.PIC_4X3;
		}

	}

	/**
	 * Each fragment lookup returns null when the fragment is not added. A failed lookup or cast is
	 * swallowed and also yields null, so callers null-check every result.
	 */
	private CameraFragment getCameraFragment() {
		CameraFragment cameraFragment = null;
		try {
			cameraFragment = (CameraFragment) getSupportFragmentManager()
					.findFragmentByTag(CameraFragment.TAG);
		} catch (Exception ignored) {
		}
		return cameraFragment;
	}

	final FragmentSetting getSettingFragment() {
		FragmentSetting settingFragment = null;
		try {
			settingFragment =
					(FragmentSetting) getSupportFragmentManager()
							.findFragmentByTag(FragmentSetting.TAG);
		} catch (Exception ignored) {
		}
		return settingFragment;
	}

	private FragmentLanding getLandingFragment() {
		FragmentLanding fragment = null;
		try {
			fragment = (FragmentLanding) getSupportFragmentManager()
					.findFragmentByTag(FragmentLanding.TAG);
		} catch (Exception ignored) {
		}
		return fragment;
	}

	private FragmentLandingOld getLandingOldFragment() {
		FragmentLandingOld fragment = null;
		try {
			fragment = (FragmentLandingOld) getSupportFragmentManager()
					.findFragmentByTag(FragmentLandingOld.TAG);
		} catch (Exception ignored) {
		}
		return fragment;
	}

	private CameraUIFragment getCameraUiFragment() {
		CameraUIFragment fragment = null;
		try {
			fragment =
					(CameraUIFragment) getSupportFragmentManager()
							.findFragmentByTag(CameraUIFragment.TAG);
		} catch (Exception ignored) {
		}
		return fragment;
	}

	private ShareFragment getShareFragment() {
		ShareFragment fragment = null;
		try {
			fragment =
					(ShareFragment) getSupportFragmentManager()
							.findFragmentByTag(ShareFragment.TAG);
		} catch (Exception ignored) {
		}
		return fragment;
	}

	/**
	 * Back is handled in a fixed order: settings, result page (ignored while it processes), old
	 * result page, share sheet, sticker panel, UI fragment, an unfinished collage, a running
	 * countdown, then video mode. The activity closes only when none of these applies and no shot
	 * is being taken or saved.
	 */
	@Override public void onBackPressed() {
		if (getSettingFragment() != null) {
			getSettingFragment().handleBack();
			return;
		}

		if (getLandingFragment() != null) {
			if (getLandingFragment().isProcessing()) return;
			dismissLandingPage();
			return;
		}

		if (getLandingOldFragment() != null) {
			dismissLandingOldPage();
			return;
		}

		if (getShareFragment() != null) {
			getShareFragment().remove();
			return;
		}

		if (getStickerFragment() != null && getStickerFragment().isBadgeShown()) {
			if (!getStickerFragment().handleBack()) {
				showStickerFragment(false, false);
			}
			return;
		}

		if (getCameraUiFragment() != null && getCameraUiFragment().onBackPressed()) {
			return;
		}


		// Abandoning a collage after its first cell resets the counters and recycles the three
		// collage bitmaps. Listeners are told through a RESET request with index 0 and count 0.
		if (collageLayout != null && CameraSettings.collageIndex > 0) {
			CameraSettings.collageIndex = 0;
			CameraSettings.collageShotCount = 0;
			isCapturing = false;
			if (collageBitmap != null) {
				if (!collageBitmap.isRecycled()) {
					collageBitmap.recycle();
				}
				collageBitmap = null;
				collageCanvas = null;
			}
			if (collageOriginBitmap != null) {
				if (!collageOriginBitmap.isRecycled()) {
					collageOriginBitmap.recycle();
				}
				collageOriginBitmap = null;
				collageOriginCanvas = null;
			}

			if (collageStickerBitmap != null) {
				if (!collageStickerBitmap.isRecycled()) {
					collageStickerBitmap.recycle();
				}
				collageStickerBitmap = null;
				collageStickerCanvas = null;
			}

			EventBus.getInstance()
					.post(new CameraModels.ShotRequest(ShotPhase.RESET, CameraSettings.collageIndex, CameraSettings.collageShotCount));
			return;
		}

		// A pending countdown message means the timer is running. Removing it cancels the shot,
		// and the timer value is reposted.
		if (mMsgHandler.hasMessages(112)) {
			mMsgHandler.removeMessages(112);
			isCapturing = false;
			EventBus.getInstance().post(new CameraModels.IdHolder(CameraSettings.timer));
			return;
		}

		// Back from video first returns to picture mode instead of closing.
		if (captureMode.isVideo()) {
			changeCaptureMode(CaptureMode.PICTURE, false);
			return;
		}

		if (isSaving || isCapturing) return;

		super.onBackPressed();
	}

	/**
	 * The worker resolves the size for the ratio or collage. A collage sets collageCount from its
	 * regions and is not stored. A plain ratio is stored under the key for the current facing.
	 */
	@Override
	public void selectRatio(PictureRatio ratio, FaceDetectResult collage, boolean synchronous) {
		cameraWorker.observePictureSize(ratio, collage)
				.subscribe(new SingleObserver<CameraModels.ShotRatioInfo>() {
					@Override
					public void onSubscribe(Disposable disposable) {
					}

					@Override
					public void onSuccess(CameraModels.ShotRatioInfo data) {
						pictureRatio = data.getRatio();
						collageLayout = data.getInfo();

						previewSize.updateSize(pictureRatio);

						if (collageLayout != null) {
							collageCount = data.getInfo().regions.size();
						} else {
							if (prefs != null && cameraView != null) {
								prefs.edit().putInt(cameraView.getCameraHelper().isFrontCamera()
												? "frontPicMode"
												: "rearPicMode",
										pictureRatio.ordinal()
								).apply();
							}
						}

						EventBus.getInstance().post(new CameraModels.ShotRatioInfo(pictureRatio, collageLayout));
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("error : " + e.toString());
					}
				});
	}

	/**
	 * Records that the full ratio is unsupported and drops to 4:3.
	 */
	@Override public void onUnsupportedRatio() {
		prefs.edit().putBoolean("pref_support_full_ratio", false).apply();
		selectRatio(PictureRatio.PIC_4X3, null, true);
	}

	/**
	 * Ignored while a shot is busy or when the mode is unchanged.
	 */
	@Override public void changeCaptureMode(CaptureMode mode, boolean isOnOrientation) {
		if (isCapturing || isSaving) return;
		if (mode == captureMode) {
			return;
		}

		cameraWorker.observeMode(mode)
				.subscribe(new SingleObserver<CaptureMode>() {
					final boolean a = isOnOrientation;

					@Override
					public void onSubscribe(Disposable disposable) {
					}

					@Override
					public void onSuccess(CaptureMode newMode) {
						// Entering video leaves collage mode and resets a timer above 5 seconds to
						// 0; for example, 10 becomes 0 and is reposted. Returning to pictures
						// restores continuous focus, or auto.
						captureMode = newMode;
						if (newMode.isVideo()) {
							collageLayout = null;
							if (CameraSettings.timer > 5) {
								CameraSettings.timer = 0;
								EventBus.getInstance().post(new CameraModels.IdHolder(CameraSettings.timer));
							}
						} else {
							if (!setFocusMode("continuous-picture")) {
								setFocusMode("auto");
							}
						}
						EventBus.getInstance().post(new CameraModels.ModeEntry(captureMode, a));
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("error : " + e.toString());
						// Only an error whose message contains "arm" shows the video-not-supported
						// toast; other errors are just logged.
						if (e.getMessage() != null && e.getMessage().contains("arm")) {
							setBottomToast(true, getString(R.string.video_not_supported));
						}
					}
				});
	}

	public void notifyCameraFacing() {
		EventBus.getInstance().post(new CameraModels.CameraFacingEvent(cameraView.getCameraHelper().isFrontCamera()));
	}

	@Override
	public void onSeekBarChanged(int type, int value, CameraEvent event) {
		switch (type) {
			case R.id.sb_exposure: {
				if (filterEffect != null) {
					filterEffect.setExposure(value);
				}
				break;
			}
			// STOP stores the value under the key for the current facing, falling back to the
			// front key if the facing cannot be read. CHANGE applies the value live.
			case R.id.sb_beauty: {
				if (event == CameraEvent.STOP) {
					try {
						if (cameraView.getCameraHelper().isFrontCamera()) {
							prefsEditor.putInt("newBeautyLevel", value).apply();
						} else {
							prefsEditor.putInt("newBeautyLevelBack", value).apply();
						}
					} catch (Exception e) {
						prefsEditor.putInt("newBeautyLevel", value).apply();
					}
				} else if (event == CameraEvent.CHANGE) {
					if (filterEffect != null) {
						beautyLevel = value;
						filterEffect.setBeauty(CameraUtils.interpolate(value, 0f, 1f));
						EventBus.getInstance().post(new CameraModels.ShareCallback());
					}
				}
				break;
			}
			// The renderer is rebuilt only when the value crosses zero: 0 to 5 and 8 to 0 rebuild
			// it, 5 to 8 does not. This uses filterEffect and currentFilter unchecked, so a filter
			// must already be applied.
			case R.id.sb_cykik: {
				if (event == CameraEvent.CHANGE) {
					EventBus.getInstance().post(new CameraModels.RatioHolder(value));

					isCykikEnabled = value > 0;

					if (value == 0 && cykikLevel > 0
							|| value > 0 && cykikLevel == 0) {
						EventBus.getInstance().post(new CameraModels.RendererHolder(
								filterEffect.createRenderer(
										this,
										currentFilter.getInfo().getLutName(),
										currentFilter.getInfo().getType(),
										currentFilter.getId(),
										currentFilter.getInfo().getBlendMode(),
										currentFilter.getInfo().getStrength(),
										true
								)
						));
					}
					cykikLevel = value;
				}
				break;
			}
		}
	}

	@Override
	public void onFilterButtonClicked() {
		// The filter list stays shut while a shot is in progress.
		if (isCapturing) return;

		if (filterManager != null) {
			filterManager.toggleFilterList();
		}
	}

	@Override public void onTouchShotClicked() {
		CameraSettings.touchShot = !CameraSettings.touchShot;

		if (prefs != null) {
			prefs.edit().putBoolean("isTouchShot", CameraSettings.touchShot).apply();
		}
		EventBus.getInstance().post(new CameraModels.TouchShotEvent(CameraSettings.touchShot));
	}

	/**
	 * Stored under isPreviewVinnet as 0 (on) or -1 (off), the same key initCameraComponents reads
	 * back.
	 */
	@Override public void onVignetteClicked() {
		isVignetteOn = !isVignetteOn;

		if (filterEffect != null) {
			filterEffect.setVignette(isVignetteOn ? 0 : -1);
		}
		if (filterManager != null) {
			filterManager.notifyCurrent();
		}

		CameraSettings.previewVignette = isVignetteOn ? 0 : -1;
		if (prefsEditor != null) {
			prefsEditor.putInt("isPreviewVinnet", CameraSettings.previewVignette).apply();
		}

		EventBus.getInstance().post(new CameraModels.ReadyHolder(isVignetteOn));
	}

	/**
	 * The worker computes the next grid type from the current one and prefs; the result goes into
	 * CameraSettings and is broadcast.
	 */
	@Override public void onGridClicked() {
		cameraWorker.observeGridType(CameraSettings.gridType, prefs)
				.subscribe(new SingleObserver<Integer>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("changeGrid onSubscribe");
					}

					@Override
					public void onSuccess(Integer state) {
						Logger.debug("changeGrid onSuccess : " + state);

						CameraSettings.gridType = state;
						// the grid overlay (CameraFragment) and the grid icon (CameraUIFragment) take it as ZoomLevel
						EventBus.getInstance().post(new CameraModels.ZoomLevel(CameraSettings.gridType));
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("changeGrid onError : " + e.toString());
					}
				});
	}

	/**
	 * The front flag is true for a front camera that reports no flash modes or fewer than two, for
	 * example only "off".
	 */
	@Override public void onFlashClicked() {
		cameraWorker.observeFlashMode(CameraSettings.flashMode, prefs)
				.subscribe(new SingleObserver<FlashMode>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("changeFlash onSubscribe");
					}

					@Override
					public void onSuccess(FlashMode state) {
						Logger.debug("changeFlash onSuccess : " + state);

						CameraSettings.flashMode = state;
						boolean front = false;
						if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isFrontCamera()) {
							if (cameraView.getCameraHelper().getSupportedFlashModes() == null || cameraView.getCameraHelper().getSupportedFlashModes().size() < 2) {
								front = true;
							}
						}
						EventBus.getInstance().post(new CameraModels.FlashRequest(CameraSettings.flashMode, front));
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("changeFlash onError : " + e.toString());
					}
				});
	}

	@Override public void onBrightnessClicked() {
		cameraWorker.observeBrightnessVisible(CameraSettings.brightnessVisible, prefs)
				.subscribe(new SingleObserver<Boolean>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("changeBright onSubscribe");
					}

					@Override
					public void onSuccess(Boolean state) {
						Logger.debug("changeBright onSuccess : " + state);

						CameraSettings.brightnessVisible = state;
						EventBus.getInstance().post(new CameraModels.BooleanValue(CameraSettings.brightnessVisible));
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("changeBright onError : " + e.toString());
					}
				});
	}

	/**
	 * The worker computes the next timer value from the current one, the capture mode and prefs.
	 */
	@Override public void onTimerClicked() {
		cameraWorker.observeTimer(CameraSettings.timer, captureMode.isVideo(), prefs)
				.subscribe(new SingleObserver<Integer>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("changeTimer onSubscribe");
					}

					@Override
					public void onSuccess(Integer state) {
						Logger.debug("changeTimer onSuccess : " + state);

						CameraSettings.timer = state;
						EventBus.getInstance().post(new CameraModels.IdHolder(CameraSettings.timer));
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("changeTimer onError : " + e.toString());
					}
				});
	}

	@Override public void onShowResultClicked() {
		onFinish();
	}

	/**
	 * Each check ends the press: a shot already running, the settings panel open, startup tasks
	 * pending, a front-flash delay pending, or a result page shown, which this press removes
	 * instead of shooting. Storage permission uses code 11, whose grant handler does nothing, so
	 * after granting the user presses again.
	 */
	@Override public void onShutterPressed() {
		if (isCapturing) return;

		if (getSettingFragment() != null) return;

		if (startupTasks != null && !startupTasks.isEmpty()) {
			return;
		}

		if (flashCaptureDisposable != null && !flashCaptureDisposable.isDisposed()) {
			return;
		}

		if (getLandingFragment() != null) {
			getLandingFragment().remove();
			return;
		}

		if (getLandingOldFragment() != null) {
			getLandingOldFragment().remove();
			return;
		}

		JPActivity.PermissionResult ret = checkAndRequestPermissions(new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, 11);

		if (ret == JPActivity.PermissionResult.ALL_GRANTED) {
			startDelayedCapture();
		}
	}

	/**
	 * With timer 0 the picture is taken at once. Otherwise message 112 starts the countdown with
	 * arg1 set to the seconds, and hasMessages stops a second countdown from starting. onMessage
	 * reschedules 112 every second with arg1 one lower and shoots at 0, so timer 3 shoots about
	 * three seconds later.
	 */
	private void startDelayedCapture() {
		if (isCapturing || isSaving) return;

		if (CameraSettings.timer == 0) {
			takePicture();
		} else {
			if (mMsgHandler != null && !mMsgHandler.hasMessages(112)) {
				Message msg = Message.obtain();
				msg.what = 112;
				msg.arg1 = CameraSettings.timer;
				mMsgHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Same countdown as startDelayedCapture; when it reaches 0, onMessage checks the mode and
	 * starts recording instead.
	 */
	private void startDelayedVideo() {
		if (isCapturing || isSaving) return;

		if (CameraSettings.timer == 0) {
			startVideoRecording();
		} else {
			if (mMsgHandler != null && !mMsgHandler.hasMessages(112)) {
				Message msg = Message.obtain();
				msg.what = 112;
				msg.arg1 = CameraSettings.timer;
				mMsgHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Two routes: a collage cell by mute capture, or a single picture whose route the worker
	 * approves first.
	 */
	private void takePicture() {
		if (collageLayout != null) {
			// A collage shot needs an open camera; otherwise the press does nothing and
			// isCapturing is left untouched.
			if (cameraView == null
					|| cameraView.getCameraHelper() == null
					|| cameraView.getCameraHelper().getCamera() == null) return;

			isCapturing = true;
			boolean isFlip = false;
			int rotation = 90;

			// Flip applies only to camera id 1 with flip-left on. Rotation is 90 for the rear
			// camera and 270 for the front. If a lookup fails, the defaults are kept.
			try {
				if (cameraView.getCameraHelper().getCameraId() == 1) {
					isFlip = CameraSettings.isFlipLeft;
				}
			} catch (Exception ignored) {
			}

			try {
				if (cameraView.getCameraHelper().isFrontCamera()) {
					rotation = 270;
				}
			} catch (Exception ignored) {
			}

			EventBus.getInstance().post(new CameraModels.StateCallback());

			// A front camera with any flash mode other than OFF posts FocusCallback and waits 1000
			// ms before capturing the cell.
			if (cameraView != null && cameraView.getCameraHelper() != null
					&& cameraView.getCameraHelper().isFrontCamera()
					&& CameraSettings.flashMode != FlashMode.OFF) {
				EventBus.getInstance().post(new CameraModels.FocusCallback());
				final int captureRotation = rotation;
				final boolean captureFlip = isFlip;
				flashCaptureDisposable =
						Completable.timer(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
								.subscribe(() -> captureWithMute(captureRotation, captureFlip));
			} else {
				cameraView.captureMuteModeColl(this, rotation, isFlip, CameraSettings.saveOriginal);
			}

		} else {
			// The orientation is snapshotted before the worker is asked, then written back at
			// subscription.
			captureOrientation();

			// The worker's Boolean picks the branch in capturePhoto: true uses mute capture, and
			// false uses the standard capture with pictureCallback.
			cameraWorker.observeCaptureAllowed(this, captureMode, captureOption)
					.subscribe(new SingleObserver<Boolean>() {

						@Override
						public void onSubscribe(Disposable disposable) {
							// isCapturing goes up at subscription, before the worker decides, so a
							// second press in between is ignored.
							isCapturing = true;
							if (CameraSettings.orientation != savedOrientation) {
								CameraSettings.orientation = savedOrientation;
							}
							Logger.error(" !! pic go" + pictureRatio + " " + (collageLayout != null));
							ResourceRecycler.recycleAll();

							if (mMsgHandler != null) {
								mMsgHandler.removeMessages(5861);
								mMsgHandler.removeMessages(5862);
							}

							try {
								// Analytics failures are reported to Crashlytics and never stop
								// the shot.
								EventTracker.getInstance(CameraActivity.this).logTypedEvent("picture_shot",
										EventTracker.EventType.ACTION,
										"filter_name",
										cameraView != null
												? (cameraView.getCameraHelper().isFrontCamera() ? "front" : "rear")
												: "unknown",
										"beauty_level",
										String.valueOf(beautyLevel),
										"pic_quality",
										CameraSettings.quality == null
												? "unknown"
												: CameraSettings.quality == CameraSettings.QualityLevel.HIGH
												? "high"
												: CameraSettings.quality == CameraSettings.QualityLevel.MEDIUM
												? "medium"
												: "row",
										"is_flip",
										CameraSettings.isFlipLeft ? "true" : "false",
										"is_sticker",
										getStickerFragment() != null && getStickerFragment().hasStickers()
												? "true"
												: "false",
										"cykik_level", String.valueOf(cykikLevel),
										"shot_size", pictureRatio != null ? pictureRatio.getLabel() : "unknown"
								);
							} catch (Exception e) {
								Crashlytics.logException(e);
							}
						}

						@Override
						public void onSuccess(Boolean state) {
							boolean withFocus = state;
							// An active cykik level always forces the mute-capture branch.
							if (isCykikEnabled) {
								withFocus = true;
							}

							if (cameraView != null
									&& cameraView.getCameraHelper() != null
									&& cameraView.getCameraHelper().isFrontCamera()) {

								// On a front camera without a usable flash, FocusCallback goes out
								// and the capture waits one second. Its disposable blocks repeated
								// shutter presses meanwhile.
								if (CameraSettings.flashMode != FlashMode.OFF && !hasFlash) {
									EventBus.getInstance().post(new CameraModels.FocusCallback());

									boolean flag = withFocus;
									flashCaptureDisposable =
											Completable.timer(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
													.subscribe(new Action() {
														@Override public void run() throws Exception {
															capturePhoto(flag);
														}
													});
								} else {
									capturePhoto(withFocus);
								}

							} else {
								capturePhoto(withFocus);
							}
						}

						@Override
						public void onError(Throwable e) {
							// A failed prepare tells the UI the shot was not saved (index 3000)
							// and unlocks capture.
							EventBus.getInstance().post(new CameraModels.IndexHolder(3000));
							e.printStackTrace();

							isCapturing = false;
						}
					});

		}
	}

	/**
	 * Timer target for the delayed collage capture; it reads saveOriginal when it fires, not when
	 * it was scheduled.
	 */
	private void captureWithMute(int rotation, boolean isFlip) throws Exception {
		cameraView.captureMuteModeColl(this, rotation, isFlip, CameraSettings.saveOriginal);
	}

	/**
	 * Runs the chosen capture on an io worker and returns to the main thread.
	 */
	private void capturePhoto(boolean withFocus) {
		if (withFocus) {
			// Mute capture: onSuccess ignores the ModeInfo here. A failure reports
			// IndexHolder(3000), unlocks the shutter and logs to Crashlytics.
			cameraWorker.observeCaptureMute(this, CameraSettings.captureOrientation)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SingleObserver<ModeInfo>() {
						@Override
						public void onSubscribe(Disposable disposable) {
						}

						@Override
						public void onSuccess(ModeInfo modeInfo) {
						}

						@Override
						public void onError(Throwable e) {
							EventBus.getInstance().post(new CameraModels.IndexHolder(3000));
							isCapturing = false;
							Crashlytics.logException(e);
						}
					});
		} else {
			cameraWorker.observeCapture(this, pictureCallback)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<Object>() {
						// Fast-flash and new users see StateCallback and the result page as soon
						// as the shot starts. Others get them later from captureObserver and
						// createCapturedImage.
						@Override
						public void onSubscribe(Disposable d) {
							if (isFastFlash || isNewUser) {
								EventBus.getInstance().post(new CameraModels.StateCallback());

								if (CameraSettings.showResultPage && !isImageCaptureIntent && !isVideoCaptureIntent) {
									showLandingPage();
								}
							}

							// This is the watchdog. If no picture data arrives within 3000 ms,
							// message 9991 clears isCapturing and posts IndexHolder(3000), so the
							// shutter is not stuck. onPictureTaken removes this message when data
							// arrives.
							mMsgHandler.sendEmptyMessageDelayed(9991, 3000L);
						}

						@Override
						public void onNext(Object o) {
						}

						@Override
						public void onError(Throwable e) {
							// Errors are only logged. onSubscribe has already queued message 9991,
							// so the watchdog still unlocks the shutter three seconds later.
							Crashlytics.logException(e);
						}

						@Override
						public void onComplete() {
						}
					});
		}
	}

	/**
	 * Request code 4 covers storage and audio. If anything is missing it returns, and
	 * onPermissionGranted case 4 calls this method again after the grant.
	 */
	private void startVideoRecording() {
		isPermissionPending = true;
		JPActivity.PermissionResult ret = checkAndRequestPermissions(new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO
		}, 4);

		if (ret != JPActivity.PermissionResult.ALL_GRANTED) {
			return;
		}
		isPermissionPending = false;

		PictureCallback recorder = getCameraFragment();
		if (recorder != null) {
			// The sticker layer is rendered into videoStickerBitmap, and then the panel's stickers
			// are cleared, so the recorder receives the layer as one bitmap.
			if (getStickerFragment() != null) {
				updateStickerPreview();
				if (getStickerFragment().hasStickers()) {
					getStickerFragment().clearStickers();
				}
			}

			// Video prefers continuous-video focus and falls back to auto.
			if (!setFocusMode("continuous-video")) {
				setFocusMode("auto");
			}
			recorder.onImageReady(videoStickerBitmap, currentOrientation);
		}
	}

	/**
	 * Draws the sticker panel on a bitmap the size of the display, then crops it to the preview
	 * area. For 1:1 the crop starts at topMargin: a 1080x2160 display with topMargin 200 and a
	 * 1080x1080 preview keeps rows 200 to 1279. Other ratios crop from the top. When the preview
	 * does not fit, the uncropped display-sized bitmap is returned; outside 1:1 the mismatch is
	 * also logged.
	 */
	private Bitmap captureStickerBitmap() {
		Bitmap result = null;
		if (getStickerFragment() == null) return result;

		DisplayHelper.getInstance(this).apply();
		result =
				Bitmap.createBitmap(CameraSettings.displaySize.x, CameraSettings.displaySize.y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		getStickerFragment().drawTo(canvas);

		if (pictureRatio == PictureRatio.PIC_1X1) {
			if ((int) CameraSettings.topMargin + previewSize.getHeight() <= result.getHeight()) {
				result =
						Bitmap.createBitmap(result, 0, (int) CameraSettings.topMargin, previewSize.getWidth(), previewSize.getHeight());
			}
		} else {
			if (result.getHeight() >= previewSize.getHeight()) {
				result = Bitmap.createBitmap(result, 0, 0, previewSize.getWidth(), previewSize.getHeight());
			} else {
				try {
					if (result == null) {
						Crashlytics.logException(new Throwable("sticker bitmap is null"));
					} else if (previewSize == null) {
						Crashlytics.logException(new Throwable("previewSize is null"));
					} else {
						Crashlytics.logException(
								new Throwable("y + height must be <= bitmap.height() : " + result.getHeight()
										+ " / " + previewSize.getHeight()));
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}

		return result;
	}

	/**
	 * isSaved is true only for a merged collage. startTime is taken when this observer is built
	 * and is passed to the result page and the save.
	 */
	private void createCapturedImage(ModeInfo modeInfo, boolean isSaved) {
		cameraWorker.observeCreatedImage(isSaved, modeInfo, renderer.getConfig())
				.subscribe(new SingleObserver<Bitmap>() {
					final long startTime = System.currentTimeMillis();
					final boolean b = isSaved;

					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("createCapturedImage onSubscribe");
					}

					@Override
					public void onSuccess(Bitmap bitmap) {
						// A null or recycled bitmap is only logged; the event and the save still
						// go ahead.
						if (bitmap == null || bitmap.isRecycled()) {
							Crashlytics.log("createCapturedImage2 Bitmap is "
									+ (bitmap == null ? "null" : "recycled"));
						}

						Logger.debug("createCapturedImage onSuccess");
						EventBus.getInstance().post(new CameraModels.BitmapHolder(bitmap));

						// Fast-flash and new users already have FragmentLanding open from the
						// shutter, and it is only filled in here. Other users get the scaled
						// old-style page now.
						if (CameraSettings.showResultPage && !isImageCaptureIntent && !isVideoCaptureIntent) {
							if (isFastFlash || isNewUser) {
								if (getLandingFragment() != null) {
									getLandingFragment().showResult(bitmap, startTime);
								}
							} else {
								showResultLanding(bitmap, startTime);
							}
						}

						// The save starts after the result page has its bitmap.
						saveImageFromData(modeInfo, startTime, b);
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("!! createCapturedImage error : " + e.toString());
						Crashlytics.logException(e);

						if (getLandingFragment() != null) {
							getLandingFragment().showSaveError();
						}
					}
				});
	}

	/**
	 * Writes the picture on an io worker. isSaving goes up at subscription and comes down on
	 * either outcome.
	 */
	private void saveImageFromData(ModeInfo modeInfo, final long startTime, final boolean b) {
		cameraWorker.observeSaveImage(this, mMsgHandler, startTime, modeInfo.origin, modeInfo.bitmap, b, CameraSettings.lastLocation, previewSize, modeInfo.fromMuteCapture, isImageCaptureIntent)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SingleObserver<CameraModels.ImageUris>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("saveImageFromData onSubscribe");
						isSaving = true;
					}

					@Override
					public void onSuccess(CameraModels.ImageUris imageUris) {
						if (sessionHelper != null) {
							try {
								sessionHelper.onPictureSaved(CameraActivity.this);
							} catch (Exception ignored) {
							}
						}

						// An external capture request ends here. It returns RESULT_OK alone when
						// imageUris reports saved, otherwise RESULT_OK with the Uri under output,
						// and then the activity finishes.
						if (isImageCaptureIntent) {
							if (imageUris.isSaved()) {
								setResult(RESULT_OK);
							} else {
								Intent data = new Intent();
								data.putExtra("output", imageUris.getUri());
								setResult(RESULT_OK, data);
							}
							isCapturing = false;
							isSaving = false;
							ResourceRecycler.recycleAll();
							finish();
						} else {
							// In normal use this posts the Uris, queues message 113 to finish the
							// capture cycle and clears both flags. A collage also gets a RESET
							// request so it starts over.
							EventBus.getInstance().post(imageUris);
							if (mMsgHandler != null) {
								mMsgHandler.sendEmptyMessage(113);
							}
							isCapturing = false;
							isSaving = false;
							if (collageLayout != null) {
								EventBus.getInstance()
										.post(new CameraModels.ShotRequest(ShotPhase.RESET, CameraSettings.collageIndex, CameraSettings.collageShotCount));
							}
						}
						if (getLandingFragment() != null) {
							getLandingFragment().showSaveSuccess();
						}
					}

					// Errors clear both flags, then show the error on the result page or, if there
					// is none, post a NamedFlag with the save-error text.
					@Override
					public void onError(Throwable e) {
						isCapturing = false;
						isSaving = false;
						if (getLandingFragment() != null) {
							getLandingFragment().showSaveError();
						} else {
							EventBus.getInstance().post(new CameraModels.NamedFlag(getString(R.string.error_camera_save), true));
						}
						Logger.error("!! saveImageFromData error : " + e.toString());
						Crashlytics.logException(e);
					}
				});
	}

	/**
	 * The new-style page opens empty at shutter time and is filled by createCapturedImage. Back
	 * dismisses it; share dismisses it and opens the share sheet for the saved file.
	 */
	private void showLandingPage() {
		FragmentLanding fragment = FragmentLanding.newInstance();
		fragment.setCallback((id, path, label) -> {
			switch (id) {
				case R.id.btn_back: {
					dismissLandingPage();
					break;
				}

				case R.id.btn_share: {
					dismissLandingPage();
					showShareFragment(Uri.fromFile(new File(path)));
					break;
				}
			}
		});

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.frame_landing, fragment, FragmentLanding.TAG)
				.commitNowAllowingStateLoss();
	}

	/**
	 * The old-style page gets a copy scaled to 90% of the display width for collages, or 66.66%
	 * otherwise, keeping the aspect. A 3000x4000 shot on a 1080-wide display becomes 719 wide and
	 * 4000 * 719 / 3000 = 958 high.
	 */
	private void showResultLanding(Bitmap bitmap, long startTime) {
		if (bitmap == null || bitmap.isRecycled()) {
			Crashlytics.logException(new Throwable("result bitmap is "
					+ (bitmap == null ? "null" : "recycled")));
			return;
		}

		int width;
		if (collageLayout != null) {
			width = (int) (CameraSettings.displaySize.x * 0.9);
		} else {
			width = (int) (CameraSettings.displaySize.x * 0.6666);
		}

		int height = (int) ((float) (bitmap.getHeight() * width) / bitmap.getWidth());
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

		FragmentLandingOld fragment = FragmentLandingOld.newInstance(startTime);
		fragment.showResult(bitmap);
		// Tapping the image opens the album on the newest item. Delete is ignored while saving;
		// otherwise it removes the files and posts ImageDeleted.
		fragment.setCallback((id, path, label) -> {
			switch (id) {
				case R.id.tev_image:
					dismissLandingPage();
					onAlbumClicked(true);
					break;

				case R.id.btn_ad:
					dismissLandingPage();
					AdManager.getInstance()
							.showAd(this, "place_home_ad");
					break;

				case R.id.btn_share:
					dismissLandingPage();
					showShareFragment(Uri.fromFile(new File(path)));
					break;

				case R.id.btn_delete:
					Logger.error("click delete");
					if (isSaving) return;

					dismissLandingPage();
					cameraWorker.deleteImageFiles(this, path, label)
							.subscribe(new CompletableObserver() {
								@Override
								public void onSubscribe(Disposable d) {
									Logger.debug("deleteImage onSubscribe");
								}

								@Override
								public void onComplete() {
									Logger.debug("deleteImage onComplete");
									EventBus.getInstance().post(new CameraModels.ImageDeleted());
								}

								@Override
								public void onError(Throwable e) {
									Logger.debug("deleteImage onError : " + e.toString());
								}
							});
					break;
			}
		});

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.frame_landing, fragment, FragmentLandingOld.TAG)
				.commitNowAllowingStateLoss();

		// The page closes itself after three seconds unless the user has dismissed it first.
		landingDismissDisposable = Completable.timer(3L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
				.subscribe(() -> dismissLandingOldPageTask());
	}

	private void dismissLandingOldPageTask() throws Exception {
		dismissLandingOldPage();
	}

	/**
	 * Uses the same isFastFlash or isNewUser test as the show side, so it removes the page style
	 * that was actually opened.
	 */
	private void dismissLandingPage() {
		if (isFastFlash || isNewUser) {
			FragmentLanding fragment = getLandingFragment();
			if (fragment != null) {
				fragment.remove();
				EventBus.getInstance().post(new CameraModels.ActivityResult());
			}
		} else {
			dismissLandingOldPage();
		}
	}

	private void dismissLandingOldPage() {
		if (landingDismissDisposable != null && !landingDismissDisposable.isDisposed()) {
			landingDismissDisposable.dispose();
		}

		FragmentLandingOld fragment = getLandingOldFragment();
		if (fragment != null) {
			fragment.remove();
			EventBus.getInstance().post(new CameraModels.ActivityResult());
		}
	}

	/**
	 * replace swaps out any earlier share sheet, so only one is shown at a time.
	 */
	private void showShareFragment(final Uri uri) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(
						R.id.frame_share, ShareFragment.newInstance(
								new ShareFragment.ShareListener() {
									@Override
									public void onAppSelected(final DrawableHolder target) {
										try {
											EventTracker.getInstance(CameraActivity.this).logEvent("Share_Clcik", "Share", "Click", "Camera");
										} catch (Exception e) {
											Logger.error("sendFirebaseAnalytics error");
										}
										sendImageTo(target.getPackageName(), uri);
									}
								}
						),
						ShareFragment.TAG
				)
				.commitNowAllowingStateLoss();
	}

	/**
	 * A package of "..." leaves the target open. File Uris are turned into shareable ones by
	 * CameraUtils, while content Uris pass unchanged. If no app takes the intent, a store details
	 * page for the package opens instead.
	 */
	private void sendImageTo(String packageName, final Uri uri) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		if (!packageName.equals("...")) {
			share.setPackage(packageName);
		}

		Uri bmpUri = uri;
		if (!uri.toString().contains("content://")) {
			bmpUri = CameraUtils.convertUriForSharing(this, uri);
		}
		share.putExtra(Intent.EXTRA_STREAM, bmpUri);

		try {
			startActivity(share);
		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			startActivity(intent);

			e.printStackTrace();
		}
	}

	@Override public void onVideoShutterClicked() {
		startDelayedVideo();
	}

	/**
	 * External capture requests never open the album. A busy shot blocks it, and an open result
	 * page is removed instead of opening the album. Permission code 12's grant handler calls back
	 * with isFirstOne false.
	 */
	@Override public void onAlbumClicked(boolean isFirstOne) {
		if (isImageCaptureIntent || isVideoCaptureIntent) {
			return;
		}

		if (isSaving || isCapturing) return;

		if (getLandingFragment() != null) {
			getLandingFragment().remove();
			return;
		}

		if (getLandingOldFragment() != null) {
			getLandingOldFragment().remove();
			return;
		}
		isRequestingPermission = true;
		JPActivity.PermissionResult ret = checkAndRequestPermissions(new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, 12);
		if (ret != JPActivity.PermissionResult.ALL_GRANTED) {
			return;
		}
		isPermissionPending = false;

		EventBus.getInstance().post(new CameraModels.OrientationCallback());
		try {
			EventTracker.getInstance(this).logTypedEvent("gallery_click",
					EventTracker.EventType.ACTION,
					"click_source",
					"camera");
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		Intent intent = new Intent(CameraActivity.this, ActivityAlbum.class);
		intent.putExtra("showFirstOne", isFirstOne);
		intent.putExtra(captureMode.isVideo() ? "fromVideo" : "isFromCamera", true);
		// Request 56; its result restores the filter manager.
		startActivityForResult(intent, 56);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Back from the album, the filter manager restores its state and resources are recycled;
		// result code 2000 closes the camera as well.
		if (requestCode == 56) {
			if (filterManager != null) {
				filterManager.restore();
			}

			ResourceRecycler.recycleAll();

			if (resultCode == 2000) {
				finish();
			}
		} else if (requestCode == 9) {
			switch (resultCode) {
				case RESULT_OK:
					if (mLocationService != null) {
						mLocationService.requestLocation();
					}
					prefsEditor.putBoolean("isGeoTag", true).apply();
					CameraSettings.isGeoTag = true;
					break;
				case RESULT_CANCELED:
					prefsEditor.putBoolean("isGeoTag", false).apply();
					CameraSettings.isGeoTag = false;
					break;
				default:
					break;
			}
		} else if (requestCode == 1003) {
			if (resultCode == 2002) {
				int manualFilterId = data.getIntExtra("filterId", -1);
				initFilterManager(manualFilterId);
				if (manualFilterId != -1) {
					filterChanged = true;
				}

				if (getCameraUiFragment() != null) {
					getCameraUiFragment().setFilterManager(filterManager);
				}
			}
		} else {
			// Any other request goes to the settings panel if it is open, and is broadcast as
			// ActivityResult.
			if (getSettingFragment() != null) {
				getSettingFragment().onActivityResult(requestCode, resultCode, data);
			}

			EventBus.getInstance().post(new CameraModels.ActivityResult(resultCode, requestCode, data));
		}
	}

	/**
	 * Opens the settings panel in picture or video mode; other modes keep the panel's default.
	 */
	@Override public void onSettingClicked() {
		FragmentSetting fragment = FragmentSetting.newInstance(this);
		if (captureMode == CaptureMode.PICTURE) {
			fragment.setMode(FragmentSetting.SettingMode.CAMERA);
		} else if (captureMode == CaptureMode.VIDEO) {
			fragment.setMode(FragmentSetting.SettingMode.VIDEO);
		}

		if (isImageCaptureIntent || isVideoCaptureIntent) {
			fragment.setAutoSaveAllowed(true);
		}
		fragment.setPermissionCallback((permissions, requestCode) -> requestPermissionsWithDialog(permissions, requestCode));
		fragment.setListener(new FragmentSetting.SettingListener() {
			@Override public void onQualityChanged() {
				EventBus.getInstance().post(new CameraModels.ResultCallback());
			}

			// The panel's open state is passed to setPersonalizedAds. Opening may start CameraApi
			// on an io worker when the simil preference and flag allow it, and flushes the
			// EventTracker; closing closes the tracker.
			@Override public void onPanelVisibilityChanged(boolean open) {
				AdManager.getInstance().setPersonalizedAds(open);

				if (open) {
					if (prefs.getBoolean("simil", true) && CameraSettings.similEnabled
							&& !AppUtil.isNotSupportedSimilar()
							&& prefs.getBoolean("simil", true) && CameraSettings.similEnabled) {
						Completable.create(new CompletableOnSubscribe() {
							@Override public void subscribe(CompletableEmitter emitter) throws Exception {
								CameraApi.start(CameraActivity.this.getApplicationContext());
							}
						}).subscribeOn(Schedulers.io()).subscribe();
					}

					EventTracker.getInstance(CameraActivity.this).flush();

				} else {
					EventTracker.getInstance(CameraActivity.this).close();
				}
			}
		});

		// Unlike the other fragments, this one is committed asynchronously, so getSettingFragment
		// can return null until the transaction runs.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.frame_setting, fragment, FragmentSetting.class.getSimpleName())
				.commitAllowingStateLoss();
	}

	/**
	 * SYSTEM_ALERT_WINDOW is a special permission that the normal request flow cannot grant, so it
	 * gets a PermissionDialog whose two buttons both just dismiss it. Everything else goes to
	 * checkAndRequestPermissions with the given code.
	 */
	private void requestPermissionsWithDialog(String[] permissions, int code) {
		if (permissions != null && permissions.length > 0
				&& permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
			String[] alertPermissions = { "android.permission.SYSTEM_ALERT_WINDOW" };
			permissionDialog = new PermissionDialog(this, alertPermissions, view -> dismissPermissionDialog(view), view -> closePermissionDialog(view));
			permissionDialog.show();
		} else {
			checkAndRequestPermissions(permissions, code);
		}
	}

	private void dismissPermissionDialog(View view) {
		if (permissionDialog != null) {
			permissionDialog.dismiss();
		}
	}

	private void closePermissionDialog(View view) {
		if (permissionDialog != null) {
			permissionDialog.dismiss();
		}
	}

	public boolean isRearFlashSupported() {
		return rearFlashSupported;
	}

	@Override public void setZoom(int level) {
		if (cameraView != null) {
			cameraView.getCameraHelper().setZoom(level);
		}
	}

	/**
	 * Tap-to-focus is ignored while the recorder is running; otherwise it switches to auto focus
	 * and posts the point.
	 */
	@Override public void onFocusTouch(int x, int y) {
		PictureCallback recorder = getCameraFragment();
		if (recorder != null && recorder.isRunning()) {
			return;
		}
		setFocusMode("auto");

		EventBus.getInstance().post(new CameraModels.PreviewSize(301, x, y));
	}

	/**
	 * The preview fragment is added only here, after the UI is up. loadBeautySettings then builds
	 * a fresh FilterEffect, and the current filter is notified again.
	 */
	@Override public void onUiEntered() {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.frame_camera, CameraFragment.newInstance(cameraView, mMsgHandler, this).setPictureRatio(pictureRatio), CameraFragment.TAG)
				.commitNowAllowingStateLoss();

		loadBeautySettings();

		applyRotation(navigation);

		if (filterManager != null) {
			filterManager.notifyCurrent();
		}
	}

	/**
	 * Logs a sticker click, then finds the sticker container and opens the sticker panel, passing
	 * isOnCamera through.
	 */
	@Override public void setCaptureEnabled(boolean isOnCamera) {
		try {
			EventTracker.getInstance(CameraActivity.this).logTypedEvent("sticker_click", EventTracker.EventType.ACTION,
					"click_source", "camera");
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		stickerContainer = (FrameLayout) findViewById(R.id.sticker_view);
		showStickerFragment(true, isOnCamera);
	}

	@Override public void pauseVideoRecording() {
		PictureCallback recorder = getCameraFragment();
		if (recorder != null) {
			recorder.enable();
		}
	}

	@Override public void resumeVideoRecording() {
		PictureCallback recorder = getCameraFragment();
		if (recorder != null) {
			recorder.disable();
		}
	}

	/**
	 * Drops the video sticker layer and the panel's stickers before stopping the recorder.
	 */
	@Override public void onVideoSaveClicked() {
		PictureCallback recorder = getCameraFragment();
		if (recorder != null) {
			if (videoStickerBitmap != null && !videoStickerBitmap.isRecycled()) {
				videoStickerBitmap.recycle();
			}
			videoStickerBitmap = null;
			if (getStickerFragment() != null
					&& getStickerFragment().hasStickers()) {
				getStickerFragment().releaseStickers();
			}
			recorder.stop();
		}
	}

	@Override public void onOkClicked() {
		PictureCallback recorder = getCameraFragment();
		if (recorder != null) {
			recorder.stop();
		}
	}

	/**
	 * Besides the ResultCallback event, starts CameraApi on an io worker when the start-at-camera
	 * and simil settings allow it.
	 */
	@Override protected void onStoragePathReset() {
		super.onStoragePathReset();

		EventBus.getInstance().post(new CameraModels.ResultCallback());
		if (prefs != null
				&& prefs.getBoolean("isStartAtCamera", false)
				&& !AppUtil.isNotSupportedSimilar()
				&& prefs.getBoolean("simil", true)
				&& CameraSettings.similEnabled) {
			Completable.create(new CompletableOnSubscribe() {
				@Override public void subscribe(CompletableEmitter emitter) throws Exception {
					CameraApi.start(getApplicationContext());
				}
			}).subscribeOn(Schedulers.io()).subscribe();
		}
	}

	/**
	 * Codes: 11 is storage for the shutter (nothing resumes, so the user presses again), 12 the
	 * album, 3 the startup camera permissions, 4 video and 9 location. Any other code is broadcast
	 * as SizeHolder.
	 */
	@Override protected void onPermissionGranted(int permissionCode) {
		super.onPermissionGranted(permissionCode);

		isRequestingPermission = false;

		switch (permissionCode) {
			case 11: {
				break;
			}

			case 12: {
				onAlbumClicked(false);
				break;
			}

			case 3: {
				loadBeautySettings();
				EventBus.getInstance().post(new PrepareStackNextEvent(startupTasks));
				registerUiVisibilityListener();
				break;
			}

			case 4: {
				EventBus.getInstance().post(new CameraModels.SizeHolder(4));
				startVideoRecording();
				break;
			}

			// Location: the service is created if needed. With the network provider on,
			// geo-tagging is enabled at once; otherwise the location settings are checked.
			case 9: {
				LocationManager locationManager =
						(LocationManager) getSystemService(Context.LOCATION_SERVICE);

				if (mLocationService == null) {
					mLocationService = new LocationService(this);
					mLocationService.init();
				}
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					prefsEditor.putBoolean("isGeoTag", true).apply();
					CameraSettings.isGeoTag = true;
				} else {
					mLocationService.checkLocationSettings();
				}
				if (getSettingFragment() != null) {
					getSettingFragment().pruneHintedItems();
				}
				break;
			}

			default:
				EventBus.getInstance().post(new CameraModels.SizeHolder(permissionCode));
				break;
		}
	}

	/**
	 * Denials are broadcast as ShotList, with both permission lists, for the fragments to handle.
	 */
	@Override protected void onPermissionDenied(int requestCode, ArrayList<String> granted, ArrayList<String> denied, boolean unknownGranted) {
		super.onPermissionDenied(requestCode, granted, denied, unknownGranted);

		isRequestingPermission = false;

		if (requestCode == 11) {
			Logger.error("mori permission FILE cancel");
		}
		EventBus.getInstance().post(new CameraModels.ShotList(requestCode, granted, denied, unknownGranted));
	}

	/**
	 * Every message, handled or not, is reposted afterwards as a MessageHolder, so listeners also
	 * see the countdown ticks.
	 */
	@Override public void onMessage(Message msg) {
		switch (msg.what) {
			// 581 starts a capture through the same countdown logic as the shutter.
			case 581:
				startDelayedCapture();
				break;

			case 9991:
				EventBus.getInstance().post(new CameraModels.IndexHolder(3000));
				isCapturing = false;
				break;

			// Countdown tick: at 0 it shoots or records by mode; otherwise it reschedules itself
			// one second later with arg1 one lower.
			case 112:
				if (msg.arg1 == 0) {
					try {
						if (captureMode.isVideo()) {
							startVideoRecording();
						} else {
							takePicture();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					Message countMsg = Message.obtain();
					countMsg.what = 112;
					countMsg.arg1 = msg.arg1 - 1;
					mMsgHandler.sendMessageDelayed(countMsg, 1000L);
				}
				break;

			// Sent after a save. While EditController still has pending saves, nothing changes.
			// Once none remain, isCapturing drops and, with the result page off, resetCaptureState
			// runs.
			case 113:
				if (EditController.getInstance() != null
						&& EditController.getInstance().getPendingCount() > 0) {
					Logger.error("saveTOCONSHOT CAPTUREDPICTURE : saving is not completed "
							+ EditController.getInstance().getPendingCount());
					break;
				}
				Logger.error("saveTOCONSHOT CAPTUREDPICTURE " + isCapturing);
				isCapturing = false;
				if (!CameraSettings.showResultPage) {
					resetCaptureState();
				}
				break;

			default:
				break;
		}

		EventBus.getInstance().post(new CameraModels.MessageHolder(msg));
	}

	/**
	 * A forcedCameraId of 0 or more wins over the stored cameraId; without preferences the answer
	 * is 0.
	 */
	private int getCameraIdPref() {
		if (forcedCameraId >= 0) {
			return forcedCameraId;
		}
		if (prefs != null) {
			return prefs.getInt("cameraId", 0);
		}
		return 0;
	}

	/**
	 * Mute-capture result. Fast-flash and new users get StateCallback and the result page here,
	 * because the mute branch of capturePhoto shows neither. The bitmaps are packaged on an io
	 * worker and delivered to captureObserver.
	 */
	@Override public boolean onMuteCaptured(Bitmap bitmap, Bitmap original) {
		Logger.error("zed capture mute - get bitmap data ");
		if (isFastFlash || isNewUser) {
			EventBus.getInstance().post(new CameraModels.StateCallback());
			if (CameraSettings.showResultPage && !isImageCaptureIntent && !isVideoCaptureIntent) {
				showLandingPage();
			}
		}
		Single.create((SingleEmitter<ModeInfo> emitter) -> emitMuteCapture(bitmap, original, emitter))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(captureObserver);
		return true;
	}

	/**
	 * Runs on the io worker. A bitmap pair the worker rejects emits null. RxJava 2 turns a null
	 * onSuccess into a NullPointerException error, so captureObserver.onError handles it.
	 */
	private void emitMuteCapture(Bitmap bitmap, Bitmap original, SingleEmitter<ModeInfo> emitter) throws Exception {
		Bitmap sticker;
		if (getStickerFragment() != null && getStickerFragment().hasStickers()) {
			sticker = captureStickerBitmap();
		} else {
			sticker = null;
		}
		if (cameraWorker.checkBitmapPair(original, bitmap)) {
			ModeInfo modeInfo = new ModeInfo(original, bitmap, sticker);
			modeInfo.fromMuteCapture = true;
			emitter.onSuccess(cameraWorker.cropToAspect(pictureRatio, modeInfo, sticker));
		} else {
			emitter.onSuccess(null);
		}
	}

	/**
	 * One collage cell: the cell is drawn on an io worker, then the main thread tells listeners
	 * the phase and either moves to the next cell or finishes the collage.
	 */
	@Override public boolean onCollageCaptured(Bitmap bitmap, Bitmap original) {
		Single.create((SingleEmitter<ModeInfo> emitter) -> emitCollageCapture(bitmap, original, emitter))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SingleObserver<ModeInfo>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("onImageCaptureColl onSubscribe");
						// The shot count rises at subscription, before the cell is drawn.
						CameraSettings.collageShotCount++;
						int index = CameraSettings.collageIndex;
						int total = collageCount;
					}

					@Override
					public void onSuccess(ModeInfo modeInfo) {
						if (cameraView.getCameraHelper().isFrontCamera()
								&& CameraSettings.flashMode != FlashMode.OFF
								&& !hasFlash) {
							EventBus.getInstance().post(new CameraModels.ShutterCallback());
						}
						Logger.debug("onImageCaptureColl onSuccess : " + (modeInfo != null));
						// The phase follows the cell index. For four cells, 0 is FIRST, 1 and 2
						// are BETWEEN, and 3 is LAST. A one-cell collage reports FIRST but still
						// finishes below.
						CameraModels.ShotRequest request = CameraSettings.collageIndex == 0
								? new CameraModels.ShotRequest(ShotPhase.FIRST, CameraSettings.collageIndex, CameraSettings.collageShotCount)
								: CameraSettings.collageIndex == collageCount - 1
								? new CameraModels.ShotRequest(ShotPhase.LAST, CameraSettings.collageIndex, CameraSettings.collageShotCount)
								: new CameraModels.ShotRequest(ShotPhase.BETWEEN, CameraSettings.collageIndex, CameraSettings.collageShotCount);
						EventBus.getInstance().post(request);
						// The cell's own bitmaps are already drawn into the collage canvases, so
						// they are recycled at once.
						if (modeInfo.bitmap != null && !modeInfo.bitmap.isRecycled()) {
							modeInfo.bitmap.recycle();
							modeInfo.bitmap = null;
						}
						if (modeInfo.origin != null && !modeInfo.origin.isRecycled()) {
							modeInfo.origin.recycle();
							modeInfo.origin = null;
						}
						// After the last cell, the three layers are merged and saved with isSaved
						// true, and the collage counters and cell size reset. Otherwise the index
						// advances. The shutter unlocks after every cell.
						if (CameraSettings.collageIndex == collageCount - 1) {
							if ((isFastFlash || isNewUser)
									&& CameraSettings.showResultPage && !isImageCaptureIntent
									&& !isVideoCaptureIntent) {
								showLandingPage();
							}
							ModeInfo result = cameraWorker.mergeCollageBitmaps(collageOriginBitmap, collageBitmap, collageStickerBitmap);
							createCapturedImage(result, true);
							CameraSettings.collageIndex = 0;
							CameraSettings.collageShotCount = 0;
							collageCellSize = null;
						} else {
							CameraSettings.collageIndex++;
						}
						isCapturing = false;
					}

					// A failed cell leaves collageIndex as it was, so the next press retakes the
					// same cell.
					@Override
					public void onError(Throwable e) {
						if (cameraView.getCameraHelper().isFrontCamera()
								&& CameraSettings.flashMode != FlashMode.OFF
								&& !hasFlash) {
							EventBus.getInstance().post(new CameraModels.ShutterCallback());
						}
						if (getLandingFragment() != null) {
							getLandingFragment().showSaveError();
						}
						Logger.error("owen error : " + e.toString());
						isSaving = false;
						isCapturing = false;
						ResourceRecycler.recycleAll();
					}
				});
		return true;
	}

	/**
	 * Runs on the io worker. The cell rectangle comes from the layout, the preview size and the
	 * fixed cell size. The first cell also snapshots the orientation and makes new collage,
	 * original (only with saveOriginal) and sticker bitmaps of cell.getSize(); the first two are
	 * filled with one solid color.
	 */
	private void emitCollageCapture(Bitmap bitmap, Bitmap original, SingleEmitter<ModeInfo> emitter) throws Exception {
		Logger.debug("onImageCaptureColl");
		if (cameraWorker.checkBitmapPair(original, bitmap)) {
			ModeInfo modeInfo = new ModeInfo(original, bitmap, null);
			modeInfo.fromMuteCapture = true;
			CollageRect cell = cameraWorker.computeCollageRect(collageLayout, previewSize, collageCellSize,
					modeInfo.bitmap.getWidth(), modeInfo.bitmap.getHeight());
			if (collageCellSize == null) {
				collageCellSize = cell.getSize();
			}
			if (CameraSettings.collageIndex == 0) {
				captureOrientation();
				collageBitmap = Bitmap.createBitmap(cell.getSize().x, cell.getSize().y, Bitmap.Config.ARGB_8888);
				collageCanvas = new Canvas(collageBitmap);
				collageCanvas.drawColor(-7829368);
				if (CameraSettings.saveOriginal) {
					Logger.error("zed collagueorigin create checkMaxCollSize drawSize" + cell.getSize().x
							+ " x " + cell.getSize().y);
					collageOriginBitmap = Bitmap.createBitmap(cell.getSize().x, cell.getSize().y, Bitmap.Config.ARGB_8888);
					collageOriginCanvas = new Canvas(collageOriginBitmap);
					collageOriginCanvas.drawColor(-7829368);
				}
				if (collageStickerBitmap != null) {
					collageStickerBitmap.recycle();
					collageStickerBitmap = null;
				}
				collageStickerBitmap = Bitmap.createBitmap(cell.getSize().x, cell.getSize().y, Bitmap.Config.ARGB_8888);
				collageStickerCanvas = new Canvas(collageStickerBitmap);
			}
			cameraWorker.drawCollage(modeInfo, cell, collageCanvas, collageOriginCanvas);
			// Stickers are drawn at the captured bitmap's size and placed into this cell of the
			// sticker layer with drawMirroredBitmap.
			if (getStickerFragment() != null && getStickerFragment().hasStickers()) {
				Bitmap stickerBitmap = Bitmap.createBitmap(modeInfo.bitmap.getWidth(), modeInfo.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				stickerCanvas = new Canvas(stickerBitmap);
				getStickerFragment().drawTo(stickerCanvas);
				cameraWorker.drawMirroredBitmap(collageStickerCanvas, stickerBitmap, cell);
			}
			emitter.onSuccess(modeInfo);
		} else {
			emitter.onSuccess(null);
		}
	}

	/**
	 * Runs when the camera opens. Rear-flash support, the max zoom and the flash state are derived
	 * from the opened camera.
	 */
	@Override public void onPrepareCamera() {
		if (cameraView != null) {
			boolean isFront = cameraView.getCameraHelper().isFrontCamera();
			boolean flashSupported = cameraView.getCameraHelper().hasFlash();
			rearFlashSupported = flashSupported && !isFront;
			EventBus.getInstance().post(new CameraModels.DelayHolder(cameraView.getCameraHelper().getMaxZoom()));
			int cameraId = cameraView.getCameraHelper().getCameraId();
			try {
				List<String> flashModes = cameraView.getCameraHelper().getSupportedFlashModes();
				// When flash_save (default true) allows, the flash mode is restored per camera as
				// an ordinal under "flash_" plus the id, for example flash_1. Otherwise it starts
				// OFF.
				if (prefs.getBoolean("flash_save", true)) {
					CameraSettings.flashMode = FlashMode.values()[prefs.getInt("flash_" + cameraId, FlashMode.OFF.ordinal())];
				} else {
					CameraSettings.flashMode = FlashMode.OFF;
				}
				// A camera counts as having a flash unless it lists no modes or only "off". The
				// restored mode is set on the camera only if the camera lists it.
				if (flashModes != null && (flashModes.size() != 1 || !flashModes.get(0).equals("off"))) {
					if (flashModes.contains(CameraSettings.flashMode.getValue())) {
						cameraView.getCameraHelper().setFlashMode(CameraSettings.flashMode.getValue());
					}
					hasFlash = true;
					cameraWorker.setFlashMode(CameraSettings.flashMode);
				} else {
					hasFlash = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// frontWithoutFlash means a front camera that reports no flash modes at all.
			boolean frontWithoutFlash = cameraView != null && cameraView.getCameraHelper() != null
					&& cameraView.getCameraHelper().isFrontCamera()
					&& cameraView.getCameraHelper().getSupportedFlashModes() == null;
			EventBus.getInstance().post(new CameraModels.FlashState(CameraSettings.flashMode, hasFlash, frontWithoutFlash));
		}
	}

	/**
	 * Starts a countdown shot or a recording, depending on the capture mode.
	 */
	@Override public void onCaptureRequested() {
		if (captureMode.isVideo()) {
			startDelayedVideo();
		} else {
			startDelayedCapture();
		}
	}

	@Override public void onRecordRequested() {
		EventBus.getInstance().post(new CameraModels.RecordResultCallback());
	}

	/**
	 * Same sticker handling as startVideoRecording: render the layer, then clear the panel.
	 */
	@Override public void onRecordStart() {
		if (getStickerFragment() != null) {
			updateStickerPreview();
			if (getStickerFragment().hasStickers()) {
				getStickerFragment().clearStickers();
			}
		}
		EventBus.getInstance().post(new CameraModels.RecordCallback());
	}

	@Override public void onVideoStarted() {
		try {
			EventTracker.getInstance(this).logTypedEvent("video_shot",
					EventTracker.EventType.ACTION,
					"filter_name",
					"cam_mode",
					cameraView != null
							? (cameraView.getCameraHelper().isFrontCamera() ? "front" : "rear")
							: "unknown",
					"beauty_level",
					"" + beautyLevel,
					"pic_quality",
					CameraSettings.quality == null
							? "unknown"
							: CameraSettings.quality == CameraSettings.QualityLevel.HIGH
							? "high"
							: CameraSettings.quality == CameraSettings.QualityLevel.MEDIUM
							? "medium"
							: "row",
					"is_flip",
					CameraSettings.isFlipLeft ? "true" : "false",
					"is_sticker",
					getStickerFragment() != null && getStickerFragment().hasStickers() ? "true" : "false",
					"cykik_level", String.valueOf(cykikLevel)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.getInstance().post(new CameraModels.VideoShotEvent());
	}

	@Override public void onRecordStop() {
		EventBus.getInstance().post(new CameraModels.SaveCallback());
	}

	/**
	 * Frees the video sticker layer and the stickers whatever the outcome, then posts the saved
	 * flag.
	 */
	@Override public void onSavingChanged(boolean saved) {
		if (videoStickerBitmap != null && !videoStickerBitmap.isRecycled()) {
			videoStickerBitmap.recycle();
		}
		videoStickerBitmap = null;
		if (getStickerFragment() != null && getStickerFragment().hasStickers()) {
			getStickerFragment().releaseStickers();
		}
		EventBus.getInstance().post(new CameraModels.RecordingFlag(saved));
	}

	/**
	 * Moves to the next camera id, wrapping around: with two cameras, 1 goes to 0. The ratio for
	 * the target facing comes from prefs (front default 4:3, rear default full), or is 4:3 in a
	 * collage. The new id is stored and, outside a collage, so is the ratio under the target
	 * facing's key.
	 */
	@Override public void switchCamera() {
		if (cameraView != null && cameraView.getCameraHelper().getCameraCount() > 1) {
			int cameraCount = cameraView.getCameraHelper().getCameraCount();
			if (cameraCount > 0) {
				int nextCameraId = (cameraView.getCameraHelper().getCameraId() + 1) % cameraCount;
				boolean wasFront = cameraView.getCameraHelper().isFrontCamera();
				if (wasFront) {
					pictureRatio = collageLayout != null ? PictureRatio.PIC_4X3
							: PictureRatio.values()[prefs.getInt("rearPicMode", PictureRatio.PIC_FULL.ordinal())];
				} else {
					pictureRatio = collageLayout != null ? PictureRatio.PIC_4X3
							: PictureRatio.values()[prefs.getInt("frontPicMode", PictureRatio.PIC_4X3.ordinal())];
				}
				previewSize.updateSize(pictureRatio);
				if (prefs != null) {
					prefs.edit().putInt("cameraId", nextCameraId).apply();
					if (collageLayout == null) {
						prefs.edit().putInt(!wasFront ? "frontPicMode" : "rearPicMode", pictureRatio.ordinal()).apply();
					}
				}
				EventBus.getInstance().post(new CameraModels.CaptureSettings(nextCameraId, wasFront, pictureRatio));
			}
		}
	}

	/**
	 * Ends with result code 2001 and the restart-camera message under msg.
	 */
	@Override public void onCameraFailed(String message) {
		setResult(2001, new Intent().putExtra("msg", getString(R.string.error_camera_restart)));
		finish();
	}

	/**
	 * Notifies the current filter again, once, after the filter screen has chosen one.
	 */
	@Override public void onFragmentStarted() {
		if (filterChanged) {
			filterChanged = false;
			if (filterManager != null) {
				filterManager.notifyCurrent();
			}
		}
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	private FragmentSticker getStickerFragment() {
		FragmentSticker fragment = null;
		try {
			fragment = (FragmentSticker) getSupportFragmentManager()
					.findFragmentByTag(FragmentSticker.TAG);
		} catch (Exception ignored) {
		}
		return fragment;
	}

	/**
	 * A hidden existing fragment is reused. Its ratio option is on unless the ratio is full.
	 * Called with visible false while it has stickers, it shows just those stickers; otherwise it
	 * shows its panel. With no fragment, or one that is not hidden, a new fragment replaces it.
	 * onHide hides it and onClose detaches it, and both post visibility false.
	 */
	private void showStickerFragment(boolean visible, boolean isOnCamera) {
		EventBus.getInstance().post(new CameraModels.StickerVisibilityEvent(visible));
		FragmentSticker sticker = getStickerFragment();
		if (sticker != null && getStickerFragment().isHidden()) {
			getStickerFragment().setRatioEnabled(pictureRatio != PictureRatio.PIC_FULL);
			if (getStickerFragment().hasStickers() && !visible) {
				getStickerFragment().showWithStickers();
			} else {
				getStickerFragment().showPanel();
			}
		} else {
			FragmentSticker fragment = FragmentSticker.newInstance(pictureRatio != PictureRatio.PIC_FULL, isOnCamera);
			fragment.setContainer(stickerContainer);
			fragment.setListener(new StickerListener() {
				@Override
				public void onHide() {
					super.onHide();
					EventBus.getInstance().post(new CameraModels.StickerVisibilityEvent(false));
					if (getStickerFragment() != null) {
						getStickerFragment().hideFragment();
					}
				}

				@Override
				public void onClose() {
					super.onClose();
					EventBus.getInstance().post(new CameraModels.StickerVisibilityEvent(false));
					if (getStickerFragment() != null) {
						getStickerFragment().detachFragment();
					}
				}
			});
			fragment.setSize(CameraSettings.displaySize.x, CameraSettings.displaySize.y);
			// the panel's switch-camera button turns the camera as the camera screen's own does
			fragment.setSwitchCamListener(() -> switchCamera());
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frame_sticker, fragment, FragmentSticker.TAG)
					.commitNowAllowingStateLoss();
		}
	}

	/**
	 * The old layer is recycled before a new one is drawn; without stickers, the layer is left as
	 * it is.
	 */
	private void updateStickerPreview() {
		if (getStickerFragment() != null && getStickerFragment().hasStickers()) {
			if (videoStickerBitmap != null && !videoStickerBitmap.isRecycled()) {
				videoStickerBitmap.recycle();
			}
			videoStickerBitmap = createStickerOverlay();
		}
	}

	/**
	 * Draws the stickers at preview width on a screen-shaped bitmap whose height ratio includes
	 * the navigation bar. A 1080x2160 display with a 120 navigation bar gives 2280 / 1080 = 2.111,
	 * so a 720x960 4:3 preview draws on 720x1520 and keeps the top 720x960. 1:1 scales by
	 * getPictureRatioScale and crops from topMargin times 720 / 1080. The full ratio keeps the
	 * whole bitmap.
	 */
	private Bitmap createStickerOverlay() {
		if (getStickerFragment() == null) {
			return null;
		}
		float heightRatio = (float) (CameraSettings.displaySize.y + CameraSettings.navigationHeight)
				/ CameraSettings.displaySize.x;
		float scale = (float) previewSize.getWidth() / CameraSettings.displaySize.x;
		Bitmap result;
		if (pictureRatio == PictureRatio.PIC_1X1) {
			Bitmap full = Bitmap.createBitmap((int) (previewSize.getWidth() * CameraUtils.getPictureRatioScale(pictureRatio)),
					(int) (previewSize.getWidth() * heightRatio * CameraUtils.getPictureRatioScale(pictureRatio)),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(full);
			getStickerFragment().drawTo(canvas);
			result = Bitmap.createBitmap(full, 0, (int) (CameraSettings.topMargin * scale),
					previewSize.getWidth(), previewSize.getHeight());
		} else if (pictureRatio == PictureRatio.PIC_4X3) {
			Bitmap full = Bitmap.createBitmap(previewSize.getWidth(), (int) (previewSize.getWidth() * heightRatio),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(full);
			getStickerFragment().drawTo(canvas);
			result = Bitmap.createBitmap(full, 0, 0, previewSize.getWidth(),
					previewSize.getHeight() > full.getHeight() ? full.getHeight() : previewSize.getHeight());
		} else {
			result = Bitmap.createBitmap(previewSize.getWidth(), (int) (previewSize.getWidth() * heightRatio),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			getStickerFragment().drawTo(canvas);
		}
		return result;
	}

	@Override protected void onStorageReady() {
		super.onStorageReady();
		if (getSettingFragment() != null) {
			getSettingFragment().refreshSavePath();
		}
	}

	// The save folder changed (CandyActivity's folder picker): the settings panel shows the new path.
	@Override public void onSavePathChanged(String savePath) {
		if (getSettingFragment() != null) {
			getSettingFragment().setSavePath(savePath);
		}
	}

	/**
	 * Menu and zoom keys are always consumed. They are posted as CounterHolder, except while a
	 * preview exists but is not running.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				if (cameraView != null && !cameraView.isPreviewing()) {
					return true;
				}
				EventBus.getInstance().post(new CameraModels.CounterHolder(keyCode));
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Camera and volume keys are consumed and posted as CounterHolder. The focus key is consumed
	 * but not posted while a shot runs. Other keys go to the superclass.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				EventBus.getInstance().post(new CameraModels.CounterHolder(keyCode));
				return true;
			case KeyEvent.KEYCODE_FOCUS:
				if (isCapturing) {
					return true;
				}
				EventBus.getInstance().post(new CameraModels.CounterHolder(keyCode));
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns true only when the camera is open, lists the mode and accepts it. Any failure is
	 * logged and gives false, which callers use to fall back to auto.
	 */
	protected boolean setFocusMode(String mode) {
		boolean applied = false;
		Logger.logTagged("Sam", "SET FOCUS MODE : " + mode);
		if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isOpened()) {
			try {
				List<String> focusModes = cameraView.getCameraHelper().getSupportedFocusModes();
				if (focusModes != null && focusModes.contains(mode)) {
					cameraView.getCameraHelper().setFocusMode(mode);
					applied = true;
				}
			} catch (Exception e) {
				Logger.logTagged("Sam", "Can't set focus mode : " + mode + " cause by " + e.toString());
			}
		}
		return applied;
	}

	/**
	 * Negative answer to the flip-left prompt: flip-left is turned off in the static setting, the
	 * preference and the settings panel, then the dialog closes and the next startup task runs.
	 */
	final void disableFlipLeft() {
		CameraSettings.isFlipLeft = false;
		if (prefsEditor != null) {
			prefsEditor.putBoolean("isFlipLeft", CameraSettings.isFlipLeft).apply();
		}
		if (getSettingFragment() != null) {
			getSettingFragment().refreshFlipItem(false);
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		EventBus.getInstance().post(new PrepareStackNextEvent(startupTasks));
	}

	/**
	 * Loads the first-filter string, with an empty value becoming null, and the sticker server
	 * address into StickerApi.
	 */
	@Override protected void onStorageUnavailable() {
		super.onStorageUnavailable();
		if (prefs != null) {
			firstFilter = prefs.getString("firstFilter", "");
			if (firstFilter == null || firstFilter.equals("")) {
				firstFilter = null;
			}
			StickerApi.serverUrl = prefs.getString("stickerServer", "");
		}
	}

	/**
	 * The stack is last in, first out. On a first launch with the alert flag unset, both tasks are
	 * pushed. The first event therefore runs markFirstAlertShown, whose own event then runs
	 * onStartupTask.
	 */
	private void setupStartupTasks() {
		if (!isCameraFirst) {
			isCameraFirst = true;

			Runnable task = () -> onStartupTask();
			startupTasks.push(task);
		}

		if (!prefs.getBoolean("isFristAlertSetting3", false)) {
			Runnable task = () -> markFirstAlertShown();
			startupTasks.push(task);
		}

		// Every PrepareStackNextEvent posted from here on pops at most one task. Posting the event
		// with an empty stack does nothing. This is the stack's one subscriber, dropped in onDestroy.
		disposables.add(EventBus.getInstance().subscribe(PrepareStackNextEvent.class, event -> runNextStartupTask(event)));
	}

	private static void onStartupTask() {
		// posted once the start step in progress is over, so the camera UI (subscribed in its onStart) hears it
		AndroidSchedulers.mainThread().scheduleDirect(() -> EventBus.getInstance().post(new CameraModels.ShotModes()));
	}

	/**
	 * Stores the flag so that later launches skip this task.
	 */
	private void markFirstAlertShown() {
		prefs.edit().putBoolean("isFristAlertSetting3", true).apply();
		noOpAlertHook();
		// The next startup task runs only when this one posts the event again.
		EventBus.getInstance().post(new PrepareStackNextEvent(startupTasks));
	}

	/**
	 * Pops from the stack carried by the event; every poster in this class passes startupTasks.
	 */
	private static void runNextStartupTask(PrepareStackNextEvent event) throws Exception {
		Stack<Runnable> stack = event.getStack();
		if (stack.size() > 0) {
			Runnable task = stack.pop();
			task.run();
		}
	}

	@Override public void onCameraReady() {
		// a tap focused the preview with touch-shot on: it shoots as the shutter does
		onShutterPressed();
		if (firstFilter != null) {
			String[] params = firstFilter.split("/");
			if (params != null && params.length >= 1) {
				try {
					Integer.valueOf(params[0]).intValue();
					String url = params[1];
				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override public boolean canZoom() {
		return cameraView != null && cameraView.getCameraHelper().isZoomSupported();
	}

	/**
	 * The random-filter button: previews a random usable filter, as the filter experience screen
	 * picks one.
	 */
	@Override public void onRandomClicked() {
		if (filterManager != null) {
			filterManager.skipUnusableFilters();
		}
	}

	/**
	 * The collage cells were reset for a new shot; nothing more to do here.
	 */
	@Override public void onCollageReady() {
	}

	/**
	 * The first-run guide ended; nothing more to do here.
	 */
	@Override public void onGuideFinished() {
	}

	/**
	 * Answers the flip-left prompt. Yes turns flip-left on in three places: the static setting,
	 * the stored preference "isFlipLeft", and the settings fragment if present; no turns it off.
	 */
	final DialogBase.DialogResultListener flipLeftListener = new DialogBase.DialogResultListener() {
		@Override
		public void onResultPositive(DialogBase dialog) {
			CameraSettings.isFlipLeft = true;
			if (prefsEditor != null) {
				prefsEditor.putBoolean("isFlipLeft", CameraSettings.isFlipLeft).apply();
			}

			if (getSettingFragment() != null) {
				getSettingFragment().refreshFlipItem(true);
			}

			// Closes the dialog that answered, or alertDialog when none is given. It then advances
			// the startup stack, as the negative answer does.
			if (dialog != null) {
				dialog.dismiss();
			} else if (alertDialog != null) {
				alertDialog.dismiss();
			}

			EventBus.getInstance().post(new PrepareStackNextEvent(startupTasks));
		}

		@Override
		public void onResultNegative(DialogBase dialog) {
			disableFlipLeft();
		}
	};

	@Override public void onUiEvent() {
		resetCaptureState();
	}

	/**
	 * Flushes analytics, refreshes the privacy item in the settings panel, and starts CameraApi on
	 * an io worker when the simil settings allow it.
	 */
	@Override public void onCameraAction() {
		EventTracker.getInstance(getApplicationContext()).flush();

		if (getSettingFragment() != null) {
			getSettingFragment().refreshItemByKey("privacy");
		}

		if (!AppUtil.isNotSupportedSimilar()
				&& prefs.getBoolean("simil", true)
				&& CameraSettings.similEnabled) {
			Completable.create(new CompletableOnSubscribe() {
				@Override public void subscribe(CompletableEmitter emitter) throws Exception {
					CameraApi.start(getApplicationContext());
				}
			}).subscribeOn(Schedulers.io()).subscribe();
		}
	}

	/**
	 * External capture requests keep the activity open; otherwise it finishes.
	 */
	@Override public void closeCamera() {
		if (isImageCaptureIntent || isVideoCaptureIntent) {
			return;
		} else {
			finish();
		}
	}

	/**
	 * Returns to the preview after a shot. Captured bitmaps in EditController are freed over two
	 * calls: an entry marked false is marked true, and an entry already true is removed and
	 * recycled. A bitmap saved before the first reset therefore survives it and is recycled at the
	 * next. ConcurrentHashMap allows removal while its key set is being iterated.
	 */
	public void resetCaptureState() {
		isSaving = false;
		CameraSettings.collageIndex = 0;

		if (EditController.getInstance() != null) {
			ConcurrentHashMap<Bitmap, Boolean> capturedBitmaps = EditController.getInstance().getCapturedBitmaps();
			if (capturedBitmaps != null && capturedBitmaps.size() > 0) {
				Logger.error("saveTOCONSHOT backToPreviewFromCaptured() manager recycle true setting "
						+ capturedBitmaps.size());
				for (Iterator<Bitmap> iterator = capturedBitmaps.keySet().iterator(); iterator.hasNext(); ) {
					Bitmap key = iterator.next();
					Logger.error("saveTOCONSHOT key : " + key + ", value : " + capturedBitmaps.get(key).booleanValue());
					if (capturedBitmaps.get(key)) {
						capturedBitmaps.remove(key);
						if (key != null && !key.isRecycled()) {
							key.recycle();
							Logger.error(
									"saveTOCONSHOT backToPreviewFromCaptured() manager recycled "
											+ capturedBitmaps.size());
						}
					} else {
						capturedBitmaps.put(key, true);
					}
				}
			}
		}

		ResourceRecycler.recycleAll();

		EventBus.getInstance().post(new CameraModels.CaptureCallback());
	}

	/**
	 * While a shot runs the orientation is frozen, so it keeps its capture-time value; the
	 * RangeHolder event goes out every time.
	 */
	@Override protected void onRotate(int oldDegree, int orientation, int snapRotation, float finalDegree, boolean animatable) {
		super.onRotate(oldDegree, orientation, snapRotation, finalDegree, animatable);

		if (!isCapturing) {
			currentOrientation = orientation;
			CameraSettings.orientation = currentOrientation;
		}
		EventBus.getInstance().post(new CameraModels.RangeHolder(orientation, snapRotation));
	}

	/**
	 * Snapshots both the local orientation and the value the capture code reads.
	 */
	private void captureOrientation() {
		savedOrientation = currentOrientation;
		CameraSettings.captureOrientation = CameraSettings.orientation;
	}

	private void registerUiVisibilityListener() {
		findViewById(android.R.id.content)
				.setOnSystemUiVisibilityChangeListener(
						visibility -> onSystemUiChanged(visibility)
				);
	}

	/**
	 * Navigation counts as hidden only when the visibility equals SYSTEM_UI_FLAG_HIDE_NAVIGATION
	 * exactly. The layout and display metrics are then recomputed and the value is broadcast.
	 */
	private void onSystemUiChanged(int visibility) {
		ScreenLayoutHelper.getInstance(CameraActivity.this).setNavigationHidden(visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		DisplayHelper.getInstance(this).apply();
		EventBus.getInstance().post(new CameraModels.SystemUiChanged(visibility));
	}

	private static boolean onDualDisplayTouch(View v, MotionEvent event) {
		// consumes the touch so it does not reach the views below
		return true;
	}

	/**
	 * Toggles whether a result page follows each shot. The worker stores the new value, and it is
	 * broadcast as PauseState.
	 */
	@Override public void onFinish() {
		cameraWorker.observePreviewPicture(CameraSettings.showResultPage, prefs)
				.subscribe(new SingleObserver<Boolean>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("changeShowResult onSubscribe");
					}

					@Override
					public void onSuccess(Boolean state) {
						Logger.debug("changeShowResult onSuccess : " + state);

						CameraSettings.showResultPage = state;
						EventBus.getInstance()
								.post(new CameraModels.PauseState(CameraSettings.showResultPage));
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("changeShowResult onError : " + e.toString());
					}
				});
	}

	/**
	 * Stores the start-at-camera choice through the worker; the result is only logged.
	 */
	@Override public void onToggle(boolean state) {
		cameraWorker.observeStartAtCamera(state, prefs)
				.subscribe(new SingleObserver<Boolean>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.debug("changeStartActivity onSubscribe");
					}

					@Override
					public void onSuccess(Boolean result) {
						Logger.debug("changeStartActivity onSuccess : " + result);
					}

					@Override
					public void onError(Throwable e) {
						Logger.error("changeStartActivity onError : " + e.toString());
					}
				});
	}

	/**
	 * Releases the filter manager, sound pool, camera and location service. It drops the EventBus
	 * subscriptions held in disposables and stops the two ad placements preloaded by
	 * registerAdEvents.
	 */
	@Override protected void onDestroy() {

		if (filterManager != null) {
			filterManager.release();
			filterManager = null;
		}
		if (soundPool != null) {
			soundPool.release();
		}
		if (cameraView != null) {
			cameraView.release();
		}
		if (mLocationService != null) {
			mLocationService.destory();
			mLocationService = null;
		}
		disposables.clear();
		AdManager.getInstance()
				.stopAds("place_share", "place_shot_landing");
		super.onDestroy();
	}

	/**
	 * Empty; markFirstAlertShown calls it between storing the flag and advancing the stack.
	 */
	private void noOpAlertHook() {
	}

}
