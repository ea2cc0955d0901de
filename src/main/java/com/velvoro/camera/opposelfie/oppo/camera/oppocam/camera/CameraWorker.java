/*
 * Connects the camera screen to a CameraView: it steps capture settings through fixed cycles,
 * checks whether a shot may be taken, and turns captured pictures into saved image files, all
 * exposed as RxJava Singles, Observables and Completables. The setting toggles compute the next
 * value, write it to SharedPreferences and emit it; most of them run on the io scheduler and
 * deliver on the main thread. The image methods work as stages over a ModeInfo that holds the
 * processed bitmap, an optional copy of the original and an optional overlay: decoding with square
 * cropping, collage placement and merging, full-screen cropping, rotation with overlay
 * compositing, and saving. Shared state lives in static fields of CameraSettings and
 * EngineSettings, most importantly captureOrientation, which observeCaptureAllowed records and the
 * later rotation steps read. Many stages recycle the bitmaps they replace or receive, so ownership
 * passes to the stage and a caller must not reuse a bitmap after handing it over.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import com.crashlytics.android.Crashlytics;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.config.EngineSettings;
import com.elvaren.android.engine.data.RenderParams;
import com.elvaren.android.engine.view.CameraView;
import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.util.AssetUtil;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.joeware.android.jni.ImageNativeLibrary;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.directory.SAFFileWriter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraWorker
{
	/**
	 * Every camera query and capture call goes through this view's camera helper. Apart from the
	 * flash and capture-check methods, the methods dereference it and its helper without checking,
	 * so they need a non-null view with a live helper.
	 */
	private CameraView cameraManager;

	public CameraWorker(CameraView cameraManager)
	{
		this.cameraManager = cameraManager;
	}

	/**
	 * Builds the ShotRatioInfo on the io scheduler and delivers it on the main thread, so whatever
	 * work its constructor does stays off the UI thread.
	 */
	public Single<CameraModels.ShotRatioInfo> observePictureSize(final PictureRatio pictureRatio, final FaceDetectResult detectInfo)
	{
		return Single.<CameraModels.ShotRatioInfo>create(emitter -> {
			CameraModels.ShotRatioInfo ratioInfo = new CameraModels.ShotRatioInfo(pictureRatio, detectInfo);
			emitter.onSuccess(ratioInfo);
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Video mode is allowed only when the device's primary CPU ABI is an ARM one; every other mode
	 * passes through unchanged.
	 */
	public Single<CaptureMode> observeMode(final CaptureMode mode)
	{
		return Single.<CaptureMode>create(emitter -> {

			if(mode == CaptureMode.VIDEO) {
				// If the ABI lookup below throws, cpuAbi keeps this initial value, which does not
				// contain "arm", so video is refused.
				String cpuAbi = "";

				try {
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
						cpuAbi = Build.CPU_ABI;
					} else {
						String[] abis = Build.SUPPORTED_ABIS;
						// The first SUPPORTED_ABIS entry is the device's preferred ABI: for
						// example "arm64-v8a" or "armeabi-v7a" passes the check below, while
						// "x86_64" fails it.
						cpuAbi = abis[0];
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				if (!cpuAbi.contains("arm")) {
					// The message "arm" is how subscribers can tell this rejection apart from
					// other errors.
					emitter.onError(new Throwable("arm"));
				} else {
					emitter.onSuccess(mode);
				}
			} else {
				emitter.onSuccess(mode);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}


	public Single<Boolean> observePreviewPicture(final boolean visible, final SharedPreferences prefs)
	{
		return Single.<Boolean>create(emitter -> {
			// The emitted and stored value is the inverse of the value passed in, so callers pass
			// the current state and receive the new one.
			boolean isVisible = !visible;
			if (prefs != null)
			{
				prefs.edit().putBoolean("isPreviewPicture2", isVisible).apply();
			}

			emitter.onSuccess(isVisible);
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Single<FlashMode> observeFlashMode(final FlashMode flashMode, final SharedPreferences prefs)
	{
		return Single.<FlashMode>create(emitter -> {

			// The next flash mode depends on the lens. The front lens toggles OFF and TORCH, the
			// back lens cycles OFF to AUTO to TORCH and back to OFF, and any other input mode is
			// kept as it is.
			FlashMode newMode = flashMode;
			if(cameraManager != null) {
				if (cameraManager.getCameraHelper().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					if (newMode == FlashMode.OFF) {
						newMode = FlashMode.TORCH;
					} else if (newMode == FlashMode.TORCH) {
						newMode = FlashMode.OFF;
					}

				} else {
					if (newMode == FlashMode.OFF) {
						newMode = FlashMode.AUTO;
					} else if (newMode == FlashMode.AUTO) {
						newMode = FlashMode.TORCH;
					} else if (newMode == FlashMode.TORCH) {
						newMode = FlashMode.OFF;
					}
				}

				// Saving is on unless "flash_save" was stored as false. The key depends on the
				// lens (for example "flash_1" for the front lens, whose facing constant is 1), and
				// the value is the enum ordinal, so reordering FlashMode changes what stored
				// values mean.
				if( prefs != null && prefs.getBoolean("flash_save", true)) {
					prefs.edit()
							.putInt("flash_" + cameraManager.getCameraHelper().getCameraFacing(), newMode.ordinal())
							.apply();
				}

				// The cycled mode is emitted whether or not setFlashMode found it in the supported
				// list.
				setFlashMode(newMode);
				emitter.onSuccess(newMode);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Applies the mode only when the camera reports it among its supported flash strings. It
	 * returns false, changing nothing, when the view, the helper or the supported list is missing
	 * or lacks the mode.
	 */
	public boolean setFlashMode(FlashMode flashMode)
	{
		if(cameraManager != null && cameraManager.getCameraHelper() != null && cameraManager.getCameraHelper().getSupportedFlashModes() != null && cameraManager.getCameraHelper().getSupportedFlashModes().contains( flashMode.getValue() ))
		{
			cameraManager.getCameraHelper().setFlashMode(flashMode.getValue());
			return true;
		}
		else
		{
			return false;
		}
	}

	public Single<Integer> observeGridType(final int gridType, final SharedPreferences prefs)
	{
		return Single.<Integer>create(emitter -> {

			// Values outside -1, 0 and 1 are not cycled; they pass through unchanged and are still
			// saved.
			int newGridType = gridType;

			// cycle -1 -> 0 -> 1 -> -1
			switch (gridType) {
				case -1:
					newGridType = 0;
					break;
				case 0:
					newGridType = 1;
					break;
				case 1:
					newGridType = -1;
					break;
			}

			if (prefs != null) {
				prefs.edit().putInt("mGridType", newGridType).apply();
			}

			emitter.onSuccess(newGridType);
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Single<Integer> observeTimer(final int timer, final boolean object360, final SharedPreferences prefs)
	{
		return Single.<Integer>create(emitter -> {

			// The timer cycles 0, 3, 5, 10, 15 and back to 0 seconds. From 10 it returns to 0 in
			// 360 mode; any value outside the cycle is emitted and saved unchanged.
			int newTimer = timer;
			switch (timer)
			{
				case 0:
					newTimer = 3;
					break;
				case 3:
					newTimer = 5;
					break;
				case 5:
					newTimer = 10;
					break;
				case 10:
					// 360일때는 타이머 15초 안되게
					if( object360 )
					{
						newTimer = 0;
					}
					else
					{
						newTimer = 15;
					}
					break;
				case 15:
					newTimer = 0;
					break;
			}

			if (prefs != null) {
				prefs.edit().putInt("timer", newTimer).apply();
			}

			emitter.onSuccess(newTimer);
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Single<Boolean> observeBrightnessVisible(final boolean visible, final SharedPreferences prefs)
	{
		return Single.<Boolean>create(emitter -> {
			// The same invert-store-emit pattern as observePreviewPicture, under the key
			// "isBrightnessVisible".
			boolean isVisible = !visible;
			if (prefs != null)
			{
				prefs.edit().putBoolean("isBrightnessVisible", isVisible).apply();
			}

			emitter.onSuccess(isVisible);
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Decides whether a capture may start. Missing camera objects are reported as errors, and for
	 * a zero timer the decision is emitted as a boolean together with a snapshot of the current
	 * orientation.
	 */
	public Single<Boolean> observeCaptureAllowed(Context context, final CaptureMode captureMode, final int timer)
	{
		return Single.<Boolean>create(emitter -> {

			if(cameraManager == null || cameraManager.getCameraHelper() == null || cameraManager.getCameraHelper().getCamera() == null)
			{
				// These checks only choose the error text, naming whichever part of the chain
				// (view, helper or camera) was found null first.
				if (cameraManager != null)
				{
					if (cameraManager.getCameraHelper() != null)
					{
						emitter.onError(new Exception("camera is null"));
					}
					else
					{
						emitter.onError(new Exception("camera helper is null"));
					}
				}
				else
				{
					emitter.onError(new Exception("cameraManager is null"));
				}
				return;
			}

			// Only non-video captures reset state through clearState before the checks below.
			if (!captureMode.isVideo())
			{
				clearState();
			}

			// A result is emitted only on this path; for a non-zero timer the Single completes
			// neither way from here.
			if (timer == 0)
			{
				boolean allowTake = false;
				// A shot is allowed when throttling is enabled, when throttleCount has passed
				// throttleLimit, or when quality is NORMAL; the front-lens device check below can
				// also allow it, and any exception from that check is ignored.
				if(  CameraSettings.throttleEnabled || CameraSettings.throttleCount > CameraSettings.throttleLimit )
				{
					allowTake = true;
				}
				else if ( CameraSettings.quality == CameraSettings.QualityLevel.NORMAL )
				{
					allowTake = true;
				}

				// front camera on Sol Prime devices
				try
				{
					if (cameraManager.getCameraHelper().isFrontFacing() && AppUtil.isSolPrimeDevice())
					{
						allowTake = true;
					}
				}
				catch (Exception e) {}

				// The orientation recorded here is what mergeCollageBitmaps, applyCropToCaptured
				// and observeCreatedImage later use to rotate the picture and its overlay, so it
				// must be set before those stages run.
				CameraSettings.captureOrientation = CameraSettings.orientation;

				emitter.onSuccess(allowTake);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Starts a mute capture through the view, passing whether to keep the original, the timer, the
	 * lens and the mirror flag. This Single has no scheduler of its own, so the call runs on the
	 * subscribing thread.
	 */
	public Single<ModeInfo> observeCaptureMute(CameraView.CaptureCallback callback, int timer)
	{
		// Take picture
		return Single.<ModeInfo>create(emitter -> {
			// Mirroring applies only to the front lens and follows CameraSettings.frontMirror; if
			// the facing check throws, the flag stays false.
			boolean isMirrored = false;
			try {
				if (cameraManager.getCameraHelper().isFrontFacing()) {
					isMirrored = CameraSettings.frontMirror;
				}
			} catch (Exception e) {

			}

			cameraManager.captureMuteMode(callback, CameraSettings.saveOriginal, timer, cameraManager.getCameraHelper().isFrontFacing(), isMirrored);
		});
	}


	private void captureWithCallback(CameraView.CaptureCallback callback, Camera.PictureCallback pictureCallback, ObservableEmitter<Object> emitter) throws Exception {
		cameraManager.capture(callback, pictureCallback);
	}

	/**
	 * Subscribing triggers cameraManager.capture with both callbacks; the emitter is not used to
	 * report a result.
	 */
	public Observable<Object> observeCapture(CameraView.CaptureCallback callback, Camera.PictureCallback pictureCallback)
	{
		return Observable.create((ObservableOnSubscribe<Object>) emitter -> CameraWorker.this.captureWithCallback(callback, pictureCallback, emitter));
	}

	/**
	 * Decodes JPEG bytes into a mutable bitmap, keeps an ARGB_8888 copy when originals are saved,
	 * and squares both when the ratio asks for it. This Single sets no scheduler, so decoding runs
	 * on the subscribing thread, which the log line reports.
	 */
	public Single<ModeInfo> observeDecodedBytes(final byte[] data, final PictureRatio ratio, final Bitmap overlay)
	{
		return Single.<ModeInfo>create(emitter -> {

			Logger.error("mika 유음 create "+(Looper.getMainLooper().getThread()==Thread.currentThread()));

			Bitmap origin = null;
			ModeInfo modeInfo = null;
			// Null or empty data ends in an error before any decoding starts.
			if(data==null || data.length==0){
				emitter.onError(new NullPointerException("No Data"));
			}
			else {
				Logger.error("mika 유음 change bytes -> bitmap "+(Looper.getMainLooper().getThread()==Thread.currentThread()));
				try {
					ByteArrayInputStream is = new ByteArrayInputStream(data);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The decoded bitmap must be mutable because later stages draw overlays onto
					// it through a Canvas.
					options.inMutable = true;
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

					if (CameraSettings.saveOriginal) {
						// The copy is taken before any resize or crop, so origin starts with the
						// same dimensions as bitmap. cropToAspect relies on this when it reuses
						// one crop offset for both.
						origin = bitmap.copy(Bitmap.Config.ARGB_8888, true); //copy
					}

					// Check memory
					AppUtil.checkBitmapFitsInMemory(bitmap.getWidth(), bitmap.getHeight(), 4);    // In bitmap always ARGB 8888


					// If decoding returned null the dereferences above already throw; every
					// exception raised in this block is routed to onError instead of onSuccess.
					if (checkBitmapPair(origin, bitmap)) {

						modeInfo = new ModeInfo(origin, bitmap, overlay);
						modeInfo.collage = false;

						// The decoded picture is never a collage here, and cropToAspect receives
						// it resized and, for PIC_1X1, squared.
						modeInfo = cropToAspect(ratio, modeInfo, overlay);
					} else {
						Crashlytics.logException(new Throwable("checkPreConditionBitmap false"));
						throw new NullPointerException();
					}
				} catch (Exception e) {
					emitter.onError(e);
					return;
				}
				emitter.onSuccess(modeInfo);
			}
		});
	}

	/**
	 * Reports whether the processed bitmap exists. When it does not, it recycles the still-live
	 * origin so the orphaned copy does not hold memory.
	 */
	public boolean checkBitmapPair(Bitmap origin, Bitmap bitmap)
	{

		// check both bitmap
		if (bitmap == null) {
			if (origin != null && !origin.isRecycled())
			{
				origin.recycle();
			}
			return false;
		}
		return true;
	}

	/**
	 * Resizes origin and bitmap down to the engine limit, then for PIC_1X1 center-crops both to a
	 * square; other ratios pass through uncropped. Replaced bitmaps are recycled, so the ModeInfo
	 * passed in must not be used afterwards.
	 */
	public ModeInfo cropToAspect(PictureRatio ratio, ModeInfo modeInfo, Bitmap overlay)
	{
		Bitmap origin = modeInfo.origin;
		Bitmap bitmap = modeInfo.bitmap;

		// Resize both bitmaps down to the engine limit first
		origin = resizeToMax(origin);
		bitmap = resizeToMax(bitmap);

		// When the resize left no usable bitmap, the input ModeInfo is returned as it is.
		if(bitmap == null || bitmap.isRecycled() == true)
		{
			return modeInfo;
		}

		// crop picture to ratio needed
		if(ratio == PictureRatio.PIC_1X1)
		{
			// In landscape the sides are trimmed: a 1440x1080 bitmap gives blankWidth
			// (1440-1080)/2 = 180, so the source rect is x 180 to 1260 and the result is
			// 1080x1080.
			if(bitmap.getWidth() > bitmap.getHeight())
			{
				int blankWidth = (int)((float)(bitmap.getWidth() - bitmap.getHeight()) / 2f);

				// blankWidth was computed from bitmap and is reused for origin, which works
				// because both went through the same resize from equal sizes.
				if(origin != null && !origin.isRecycled() == true)
				{
					Bitmap tempOrigin = Bitmap.createBitmap(origin.getHeight(), origin.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tempOrigin);
					canvas.drawBitmap(origin, new Rect(blankWidth, 0, origin.getWidth() - blankWidth, origin.getHeight()), new Rect(0, 0, tempOrigin.getWidth(), tempOrigin.getHeight()), null);
					// The uncropped original is recycled as soon as its square copy exists, to
					// keep peak memory down.
					origin.recycle();
					origin = tempOrigin;
				}

				Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tempBitmap);
				canvas.drawBitmap(bitmap, new Rect(blankWidth, 0, bitmap.getWidth() - blankWidth, bitmap.getHeight()), new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight()), null);
				bitmap.recycle();
				bitmap = tempBitmap;
			}
			else
			{
				// In portrait or square the top and bottom are trimmed: 1080x1440 gives
				// blankHeight 180 and keeps rows 180 to 1260. A square bitmap gives 0 and is
				// simply copied.
				int blankHeight = (int)((float)(bitmap.getHeight() - bitmap.getWidth()) / 2f);

				if(origin != null && !origin.isRecycled() == true)
				{
					Bitmap tempOrigin = Bitmap.createBitmap(origin.getWidth(), origin.getWidth(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tempOrigin);
					canvas.drawBitmap(origin, new Rect(0, blankHeight, origin.getWidth(), origin.getHeight() - blankHeight), new Rect(0, 0, tempOrigin.getWidth(), tempOrigin.getHeight()), null);
					origin.recycle();
					origin = tempOrigin;
				}

				Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tempBitmap);
				canvas.drawBitmap(bitmap, new Rect(0, blankHeight, bitmap.getWidth(), bitmap.getHeight() - blankHeight), new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight()), null);
				bitmap.recycle();
				bitmap = tempBitmap;
			}
		}

		// A fresh ModeInfo carries the new bitmaps but keeps the collage flag of the input.
		ModeInfo returnInfo = new ModeInfo(origin, bitmap, overlay);
		returnInfo.collage = modeInfo.collage;

		return returnInfo;
	}

	/**
	 * Compute source and destination rects for the selected collage cell
	 *
	 */
	public CollageRect computeCollageRect(FaceDetectResult info, PreviewSize previewSize, Point targetScreenSize, int w, int h)
	{
		CollageRect info_ = null;

		if(info != null) {
            try {
                ArrayList<RectF> rects = info.regions;
                // The cell is selected by CameraSettings.collageIndex. The method returns null
                // when info or its regions are missing, when the index is out of range, or when
                // anything below throws.
                if (rects != null && CameraSettings.collageIndex < rects.size()) {
                    float previewRatio = (float) previewSize.getWidth()/ (float) previewSize.getHeight();
                    RectF rect = rects.get(CameraSettings.collageIndex);

                    // The multiplications by 100 cancel out, so this is cell width times
                    // targetRatio over cell height. For example, a cell of 0.5 by 1.0 with a
                    // targetRatio of 1.333 gives 0.667.
                    float faceRatio = rect.width() * (info.targetRatio * 100f) / (rect.height() * 100f);

                    int leftMargin = 0;
                    int topMargin = 0;

                    int widthOfPreview = previewSize.getWidth();
                    int heightOfPreview = previewSize.getHeight();

                    // The 0.001 tolerance treats near-equal ratios as equal, leaving both margins
                    // at 0. With a 1280x960 preview (1.333) and a faceRatio of 0.667, leftMargin
                    // becomes 1280 - 960*0.667 = 640 and the usable width becomes 640.
                    if (faceRatio > previewRatio + 0.001f) {
                        // calculate margin and remove margin
                        topMargin = (int) (previewSize.getHeight() - previewSize.getWidth() / faceRatio);
                        heightOfPreview = previewSize.getHeight() - topMargin;
                    } else if (faceRatio < previewRatio - 0.001f) {
                        leftMargin = (int) (previewSize.getWidth() - previewSize.getHeight() * faceRatio);
                        widthOfPreview = previewSize.getWidth() - leftMargin;
                    }

                    // If no point create one
                    if (targetScreenSize == null) {
                        // Without a caller-given size, the output canvas is scaled so that the
                        // cell covers its fraction of it. In the example, 640/0.5 = 1280 and
                        // 960/1.0 = 960, before limitPictureSize is applied.
                        int width = (int) (widthOfPreview / rect.width());
                        int height = (int) (heightOfPreview / rect.height());

                        targetScreenSize = new Point(width, height);

                        // Limit it
                        CameraUtils.limitPictureSize(targetScreenSize);
                    }
                    // The cut is split evenly on both sides, so the example keeps a 320-pixel
                    // inset left and right. These preview-based insets are taken off w and h in
                    // the source rect.
                    leftMargin = leftMargin / 2;
                    topMargin = topMargin / 2;

                    Rect srcRect = new Rect();
                    Rect dstRect = new Rect();

                    // Front camera: mirror the cell horizontally
                    if (cameraManager.getCameraHelper().isFrontFacing()) {
                        // For the front lens the destination is flipped horizontally: left becomes
                        // 1 - right. The example cell 0 to 0.5 on a 1280-wide target lands at x
                        // 640 to 1280 instead of 0 to 640.
                        srcRect.set(leftMargin, topMargin, w - leftMargin, h - topMargin);
                        dstRect.set((int) (targetScreenSize.x * (1.0f - rect.right)), (int) (targetScreenSize.y * rect.top), (int) (targetScreenSize.x * (1.0f - rect.left)), (int) (targetScreenSize.y * rect.bottom));
                    } else {
                        srcRect.set(leftMargin, topMargin, w - leftMargin, h - topMargin);
                        dstRect.set((int) (targetScreenSize.x * rect.left), (int) (targetScreenSize.y * rect.top), (int) (targetScreenSize.x * rect.right), (int) (targetScreenSize.y * rect.bottom));
                    }

                    Logger.debug("toma targetX : " + (int) (targetScreenSize.x * rect.left) + " / " + rect.left + " / " + targetScreenSize.x);

                    // Return back
                    info_ = new CollageRect(rect, srcRect, dstRect, targetScreenSize, leftMargin, topMargin);
                }
            }catch (Exception e) {
                Logger.error("collague error : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
		}

		// Return
		return info_;
	}

	/**
	 * Draws one collage cell from the captured frame into the collage canvas, and the same cell of
	 * the original into canvasO only when originals are saved and origin is still alive. Filtering
	 * smooths the scaling between the source and destination rects.
	 */
	public void drawCollage(ModeInfo modeInfo, CollageRect rectInfo, Canvas canvas, Canvas canvasO)
	{
		// Make paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(false);

		// Draw it
		canvas.drawBitmap(modeInfo.bitmap, rectInfo.getSourceRect(), rectInfo.getDestRect(), paint);

		if(CameraSettings.saveOriginal) {
			if (modeInfo.origin != null && !modeInfo.origin.isRecycled())
			{
				canvasO.drawBitmap(modeInfo.origin, rectInfo.getSourceRect(), rectInfo.getDestRect(), paint);
			}
		}
	}

	/**
	 * Draws origin into the cell on canvasO, flipped horizontally first for the front lens. origin
	 * is recycled at the end, so the caller hands over ownership.
	 */
	public void drawMirroredBitmap(Canvas canvasO, Bitmap origin, CollageRect rectInfo)
	{
		if(cameraManager.getCameraHelper().isFrontFacing())
		{
			// Front face
			Matrix matrix = new Matrix();
			matrix.postRotate(0);
			Bitmap rotatedBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
			Logger.error("toma 0");
			// Mirror
			Matrix flipHorizontalMatrix = new android.graphics.Matrix();
			Bitmap mirroredBitmap = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasTemp = new Canvas(mirroredBitmap);
			Paint paintTemp = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Scaling by -1 around the horizontal center mirrors the image inside its own bounds,
			// so the mirrored copy keeps the same size and position.
			flipHorizontalMatrix.setScale(-1F, 1F, mirroredBitmap.getWidth() / 2, mirroredBitmap.getHeight() / 2);
			canvasTemp.drawBitmap(rotatedBitmap, flipHorizontalMatrix, paintTemp);

			canvasO.drawBitmap(mirroredBitmap, rectInfo.getSourceRect(), rectInfo.getDestRect(), null);

			if (rotatedBitmap != null && !rotatedBitmap.isRecycled())
			{
				rotatedBitmap.recycle();
			}
			rotatedBitmap = null;
			if (mirroredBitmap != null && !mirroredBitmap.isRecycled())
			{
				mirroredBitmap.recycle();
			}
			mirroredBitmap = null;
		}
		else
		{
			canvasO.drawBitmap(origin, rectInfo.getSourceRect(), rectInfo.getDestRect(), null);
		}

		if (origin != null && !origin.isRecycled())
		{
			origin.recycle();
			origin = null;
		}
	}

	/**
	 * Copies the finished collage, the overlay and, when originals are saved, the original into
	 * native buffers, rotates them to the recorded orientation, and paints the overlay on top.
	 * Each Java bitmap is recycled once copied, so the caller must not use pictureData, overlay or
	 * origin afterwards.
	 */
	public ModeInfo mergeCollageBitmaps(Bitmap origin, final Bitmap pictureData, Bitmap overlay)
	{
		try
		{
			ImageNativeLibrary inlColagge = new ImageNativeLibrary(pictureData);
			Logger.error("COLLAGUE drawBitmap 1111");
			if (pictureData != null && !pictureData.isRecycled())
			{
				pictureData.recycle();
			}
			ImageNativeLibrary inlOverlay = null;
			if (overlay != null && !overlay.isRecycled())
			{
				inlOverlay = new ImageNativeLibrary(overlay);
				overlay.recycle();
			}
			ImageNativeLibrary inlOrigin = null;
			Logger.error("collagueorigin post " + (origin != null) + " " + (origin != null && !origin.isRecycled()));
			if (CameraSettings.saveOriginal) {
				if (origin != null && !origin.isRecycled()) {
					inlOrigin = new ImageNativeLibrary(origin);
					origin.recycle();
				}
			}
			Logger.error("COLLAGUE drawBitmap 2222");

			// The Java bitmaps were released above, before the rotations allocate their results,
			// so less memory is in use at the peak.
			ResourceRecycler.recycleAll();
			Logger.error("COLLAGUE drawBitmap 3333");
			// The front lens uses 90 for 90 and 270 for 270, while the back lens swaps them; 180
			// is the same on both, and 0 or any other value leaves the images unrotated.
			if (cameraManager.getCameraHelper().isFrontFacing())
			{
				if (CameraSettings.captureOrientation == 0) {

				} else if (CameraSettings.captureOrientation == 90) {
					inlColagge.rotate90();
					if (inlOrigin != null) {
						inlOrigin.rotate90();
					}
					if (inlOverlay != null) {
						inlOverlay.rotate90();
					}
				} else if (CameraSettings.captureOrientation == 180) {
					inlColagge.rotate180();
					if (inlOrigin != null) {
						inlOrigin.rotate180();
					}
					if (inlOverlay != null) {
						inlOverlay.rotate180();
					}
				} else if (CameraSettings.captureOrientation == 270) {
					inlColagge.rotate270();
					if (inlOrigin != null) {
						inlOrigin.rotate270();
					}
					if (inlOverlay != null) {
						inlOverlay.rotate270();
					}
				}

				// Mirroring applies only to the front lens and is done after rotation, so the flip
				// follows the final orientation.
				if (CameraSettings.frontMirror) {
					inlColagge.flipHorizontal();
					if (inlOrigin != null) {
						inlOrigin.flipHorizontal();
					}
					if (inlOverlay != null) {
						inlOverlay.flipHorizontal();
					}
				}
			}
			else
			{
				if (CameraSettings.captureOrientation == 0) {

				} else if (CameraSettings.captureOrientation == 90) {
					inlColagge.rotate270();
					if (inlOrigin != null) {
						inlOrigin.rotate270();
					}
					if (inlOverlay != null) {
						inlOverlay.rotate270();
					}
				} else if (CameraSettings.captureOrientation == 180) {
					inlColagge.rotate180();
					if (inlOrigin != null) {
						inlOrigin.rotate180();
					}
					if (inlOverlay != null) {
						inlOverlay.rotate180();
					}
				} else if (CameraSettings.captureOrientation == 270) {
					inlColagge.rotate90();
					if (inlOrigin != null) {
						inlOrigin.rotate90();
					}
					if (inlOverlay != null) {
						inlOverlay.rotate90();
					}
				}
			}
			Logger.error("COLLAGUE drawBitmap 4444");

			Bitmap mergedCollage = inlColagge.getBitmap();

			if (inlOrigin != null) {
				origin = inlOrigin.getBitmap();
			}

			if (inlOverlay != null) {
				overlay = inlOverlay.getBitmap();

				if (overlay != null) {
					Canvas c = new Canvas(mergedCollage);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// A null source rect draws the whole overlay stretched over the full collage,
					// which assumes the overlay was captured at the same aspect.
					c.drawBitmap(overlay, null, new Rect(0, 0, mergedCollage.getWidth(), mergedCollage.getHeight()), paint);

					if (overlay != null && !overlay.isRecycled()) {
						overlay.recycle();
					}

					overlay = null;
				}
			}

			// The overlay is already painted in, so the result carries none; the returned collage
			// flag is whatever ModeInfo defaults to.
			return new ModeInfo(origin, mergedCollage, null);
		}
		catch(Exception e)
		{
			Logger.error("mika collague post error : "+e.getLocalizedMessage());
			e.printStackTrace();
			// Any failure logs and returns null, so callers must handle a missing ModeInfo, and
			// inputs that were already recycled stay recycled.
			return null;
		}
	}


	// private function, shared in CameraWorker

	private Bitmap resizeToMax(Bitmap bitmap) {

		if (bitmap == null) {
			return null;
		}

		Logger.error("GGGG checkNResizeBitmap resized bitmap before " + bitmap.getWidth() + " " + bitmap.getHeight() + " MAX PIC SIZE " + EngineConfig.MAX_PIC_SIZE + " MAX_RESIZE_SIZE " + EngineConfig.RESIZE_SIZE);

		int maxSize = EngineConfig.RESIZE_SIZE;

		float scale = 1.0f;
		int widthOrigin = bitmap.getWidth();
		int heightOrigin = bitmap.getHeight();

		// The size check looks at both sides, but the scale comes from the width when the width is
		// over the limit and otherwise from the height. For example, with a limit of 2048 the
		// target is 1440, and a 3000x2000 bitmap gets scale 0.48 and becomes 1440x960.
		if (widthOrigin > maxSize || heightOrigin > maxSize) {
			// target size is a fixed fraction of the resize limit
			int maxSizeResize = (int) (maxSize * 0.703125f);
			if (widthOrigin > maxSize) {

				scale = (float) maxSizeResize / (float) widthOrigin;
			} else {
				scale = (float) maxSizeResize / (float) heightOrigin;
			}
			float width = (float) widthOrigin * scale;
			float height = (float) heightOrigin * scale;
			Logger.error("GGGG checkNResizeBitmap resized bitmap before " + widthOrigin + " " + heightOrigin + " after : " + width + " " + height);

			// Resize it
			ImageNativeLibrary inlTemp = new ImageNativeLibrary(bitmap);
			// The input is recycled once copied into the native buffer, so callers must replace
			// their reference with the returned bitmap.
			bitmap.recycle();
			ResourceRecycler.recycleAll();
			inlTemp.scale((int) width, (int) height, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
			Bitmap resizedBitmap = inlTemp.getBitmap();
			Logger.error("GGGG checkNResizeBitmap resized bitmap result " + (resizedBitmap != null));
			return resizedBitmap;
		} else {
			// When no side is over the limit the same instance is returned, and nothing is
			// recycled.
			return bitmap;
		}
	}

	/**
	 * Returns a center crop of at most w by h. When the bitmap is smaller in both dimensions it
	 * returns the same instance, which lets applyCropToCaptured use an identity check to decide
	 * what to recycle.
	 */
	private Bitmap centerCrop(Bitmap bitmap, int w, int h)
	{
		if (bitmap == null) {
			return null;
		}

		// Get width & height
		int widthOrigin = bitmap.getWidth();
		int heightOrigin = bitmap.getHeight();

		if (widthOrigin < w && heightOrigin < h) {
			return bitmap;
		}

		int x = 0;
		int y = 0;
		int width = w;
		int height = h;

		if (widthOrigin > w) {
			x = (widthOrigin - w) / 2;
		}

		if (heightOrigin > h) {
			y = (heightOrigin - h) / 2;
		}

		if (w > widthOrigin) {
			width = widthOrigin;
		}

		// When the target is taller than the bitmap, the full height is kept and the width shrinks
		// by the same ratio. For example, 2000x1000 with w 1500 and h 1200 gives x 250, height
		// 1000 and width 2000/1.2 = 1666.
		if (h > heightOrigin) {
			height = heightOrigin;
			float ratio = (float) h / (float) heightOrigin;
			width = (int) ((float) widthOrigin / ratio);
		}

		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}

	/**
	 * Uses the same centering offsets as centerCrop but yields a Rect, which applyCropToCaptured
	 * uses as the overlay's destination. For a bitmap smaller in both dimensions it returns the
	 * full bounds; in the taller-target case the width is multiplied by the ratio rather than
	 * divided.
	 */
	private Rect computeCropRect(Bitmap bitmap, int w, int h) {

		if (bitmap == null) {
			return null;
		}

		// Get width & height
		int widthOrigin = bitmap.getWidth();
		int heightOrigin = bitmap.getHeight();

		if (widthOrigin < w && heightOrigin < h) {
			return new Rect(0, 0, widthOrigin, heightOrigin);
		}

		int x = 0;
		int y = 0;
		int width = w;
		int height = h;

		if (widthOrigin > w) {
			x = (widthOrigin - w) / 2;
		}

		if (heightOrigin > h) {
			y = (heightOrigin - h) / 2;
		}

		if (w > widthOrigin) {
			width = widthOrigin;
		}

		if (h > heightOrigin) {
			height = heightOrigin;
			float ratio = (float) h / (float) heightOrigin;
			width = (int) ((float) widthOrigin * ratio);
		}

		Logger.error("Pavel : " + x + " / " + y + " / " + width + " / " + height + " / " + widthOrigin + " / " + heightOrigin);
		return new Rect(x, y, width, height);
	}

	/**
	 * Returns a new bitmap rotated by rotate degrees, mirrored as well when isMirrored is set and
	 * the engine does not mirror the front lens itself. It returns null for a null or recycled
	 * input; the input itself is not recycled here.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int rotate, boolean isMirrored) {
		if (bitmap == null || bitmap.isRecycled() == true) {
			return null;
		}

		// Do horizontal flip if needed
		if (isMirrored && !EngineSettings.frontMirror) {

			// Front face
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// Mirror
			Matrix flipHorizontalMatrix = new android.graphics.Matrix();
			Bitmap mirroredBitmap = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mirroredBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			flipHorizontalMatrix.setScale(-1F, 1F, mirroredBitmap.getWidth() / 2, mirroredBitmap.getHeight() / 2);
			canvas.drawBitmap(rotatedBitmap, flipHorizontalMatrix, paint);

			if (rotatedBitmap != null && !rotatedBitmap.isRecycled())
			{
				rotatedBitmap.recycle();
				rotatedBitmap = null;
			}

			// The rotated intermediate was recycled above; only the mirrored copy survives and is
			// owned by the caller.
			return mirroredBitmap;
		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
	}

	/**
	 * Only PIC_FULL changes anything: the bitmap and then the original are center-cropped to the
	 * screen aspect, and collages also get their overlay painted in. The result is true whenever
	 * modeInfo is non-null.
	 */
	public boolean applyCropToCaptured(final PictureRatio ratio, ModeInfo modeInfo)
	{
		if(modeInfo == null)
		{
			return false;
		}

		if(ratio == PictureRatio.PIC_FULL)
		{
			int w = CameraSettings.screenSize.x;
			// The ratio compares the screen height plus offset to a 16:9 height at the screen
			// width. For example, a 1080-wide screen that is 2160 high has a 16:9 height of 1920,
			// giving 2160/1920 = 1.125.
			float ratio_ = (float)(CameraSettings.screenSize.y+CameraSettings.screenHeightOffset)/(int)(w*1.77777777777778);

			if (modeInfo.bitmap != null && !modeInfo.bitmap.isRecycled()) {

				int w2 = 0;
				int h2 = 0;

				// A collage is cropped to the screen size, with width and height swapped when the
				// bitmap is landscape, so it matches the bitmap's orientation.
				if (modeInfo.collage) {
					if (modeInfo.bitmap.getHeight() > modeInfo.bitmap.getWidth()) {
						w2 = CameraSettings.screenSize.x;
						h2 = CameraSettings.screenSize.y;
					} else {
						w2 = CameraSettings.screenSize.y;
						h2 = CameraSettings.screenSize.x;
					}
				} else {
					// A normal shot of 1440x1920 with ratio 1.125 gets a target of 1620x1706.
					// centerCrop then keeps the full width 1440 and 1706 rows starting at y 107.
					w2 = (int) (modeInfo.bitmap.getWidth() * ratio_);
					h2 = (int) (modeInfo.bitmap.getHeight() / ratio_);
				}

				// crop to ratio needed
				Bitmap cropped = centerCrop(modeInfo.bitmap, w2, h2);
				// Only collages get their overlay here, rotated to the recorded orientation and
				// drawn into the crop rect; the overlay is then recycled and cleared so
				// observeCreatedImage does not draw it again.
				if (modeInfo.collage && modeInfo.overlay != null && !modeInfo.overlay.isRecycled() && cropped != null && !cropped.isRecycled()) {
					Canvas c = new Canvas(cropped);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

					modeInfo.overlay = rotateBitmap(modeInfo.overlay, CameraSettings.captureOrientation, cameraManager.getCameraHelper().isFrontFacing());

					Rect rect = computeCropRect(cropped, w2, h2);
					c.drawBitmap(modeInfo.overlay, null, rect, paint);

					modeInfo.overlay.recycle();
					modeInfo.overlay = null;
				}

				// The old bitmap is recycled only when centerCrop produced a new one; if it
				// returned the same instance, recycling would destroy the result.
				if (cropped != modeInfo.bitmap) {
					modeInfo.bitmap.recycle();
					modeInfo.bitmap = cropped;
				}
			}

			// The original is cropped with the same target rules but gets no overlay.
			if (modeInfo.origin != null && !modeInfo.origin.isRecycled()) {

				int w2 = 0;
				int h2 = 0;

				if (modeInfo.collage) {
					if (modeInfo.origin.getHeight() > modeInfo.origin.getWidth()) {
						w2 = CameraSettings.screenSize.x;
						h2 = CameraSettings.screenSize.y;
					} else {
						w2 = CameraSettings.screenSize.y;
						h2 = CameraSettings.screenSize.x;
					}
				} else {
					w2 = (int) (modeInfo.origin.getWidth() * ratio_);
					h2 = (int) (modeInfo.origin.getHeight() / ratio_);
				}

				// crop to ratio needed
				Bitmap cropped = centerCrop(modeInfo.origin, w2, h2);
				if (cropped != modeInfo.origin) {
					modeInfo.origin.recycle();
					modeInfo.origin = cropped;
				}
			}
		}

		return true;
	}

	/**
	 * Turns the processed bitmap into the final image. Normal shots are rotated, and possibly
	 * mirrored, from the engine's rotation degree; then any overlay is painted over the whole
	 * frame. Mute one-shots and collages skip the rotation because earlier stages already oriented
	 * them.
	 */
	public Single<Bitmap> observeCreatedImage(final boolean isOneShotMute, final ModeInfo modeInfo, final RenderParams platformParam)
	{
		return Single.<Bitmap>create(emitter -> {
			int rotateDegree = EngineSettings.rotationDegree;
			boolean mirror = CameraSettings.frontMirror;
			Logger.logFabric("trace crash createCapturedImage0");

			boolean isFront;
			isFront = cameraManager.getCameraHelper().isFrontFacing();

			boolean collage = modeInfo.collage;

			// On front-lens devices that pass AppUtil's device check, the picture is treated as a
			// collage so that the rotation below is skipped; an exception from the check leaves
			// the flag as it was.
			if(isFront) {
				try {
					boolean flip = AppUtil.isSolPrimeDevice();
					if (flip) {
						collage = true;
					}
				} catch (Exception e) {
				}
			}

			// The engine degree is converted to an output rotation: +270 for the front lens and
			// +90 for the back, modulo 360. For example, the front lens maps 90 to 0 and the back
			// lens maps 90 to 180; values other than the four right angles are kept.
			if(isOneShotMute == false && collage == false){

				// Collect rotate information
				switch (rotateDegree)
				{
					case 0:
						if (isFront)
						{
							rotateDegree = 270;
						}
						else
						{
							rotateDegree = 90;
						}
						break;
					case 90:
						if (isFront)
						{
							rotateDegree = 0;
						}
						else
						{
							rotateDegree = 180;
						}
						break;
					case 180:
						if (isFront)
						{
							rotateDegree = 90;
						}
						else
						{
							rotateDegree = 270;
						}
						break;
					case 270:
						if (isFront)
						{
							rotateDegree = 180;
						}
						else
						{
							rotateDegree = 0;
						}
						break;
					default:
						break;
				}

				// Mirror
				if (isFront)
				{
					// For the front lens, mirroring is switched on when either CameraSettings or
					// EngineSettings asks for it.
					if (EngineSettings.frontMirror)
					{
						mirror = true;
					}
				}

				// models with a flipped camera sensor
				if (isFront && AppUtil.isFrontCameraFlipModel())
				{
					// Models whose sensor is mounted upside down get an extra half turn. For
					// example, a back-lens 90 that became 180 above ends at 0.
					rotateDegree = (rotateDegree + 180) % 360;
				}
				else if (!isFront && AppUtil.isBackCameraFlipModel())
				{
					rotateDegree = (rotateDegree + 180) % 360;
				}
			}

			Logger.logFabric("trace crash createCapturedImage1 : "+collage+" / "+isOneShotMute);

			Bitmap renderedBitmap;
			// The rotated bitmap replaces modeInfo.bitmap, so the ModeInfo and the emitted value
			// point to the same final image.
			if(!collage && !isOneShotMute) {
				renderedBitmap = CameraUtils.rotateBitmap(modeInfo.bitmap, rotateDegree, isFront, mirror, platformParam);
				modeInfo.bitmap = renderedBitmap;
			}
			else
			{
				Logger.error("SaveTaskConshot isOneShotMute or collague ");
				renderedBitmap = modeInfo.bitmap;
			}

			Logger.logFabric("trace crash createCapturedImage2 : "+(modeInfo.overlay == null));
			if(modeInfo.overlay != null)
			{
				Bitmap tempOverlay;
				// A mute one-shot overlay is used as is; otherwise it is rotated to the
				// orientation recorded when the capture was allowed.
				if(isOneShotMute) {
					tempOverlay = modeInfo.overlay;
				} else {
					tempOverlay = CameraUtils.rotateBitmap(modeInfo.overlay, CameraSettings.captureOrientation, isFront);
				}

				Canvas c = new Canvas(renderedBitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				c.drawBitmap(tempOverlay, null, new Rect(0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight()), paint);

				if (!tempOverlay.isRecycled()) {
					tempOverlay.recycle();
				}
				// In the one-shot case tempOverlay is modeInfo.overlay itself, so this isRecycled
				// guard prevents recycling the same bitmap twice.
				if(!modeInfo.overlay.isRecycled()) {
					modeInfo.overlay.recycle();
				}
			}

			Logger.logFabric("trace crash createCapturedImage3");
			emitter.onSuccess(renderedBitmap);
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}


	/**
	 * Writes the finished bitmap as a JPEG and returns its media uri together with the uri of the
	 * saved original, if any. Without a scheduler, the work runs on the subscribing thread. The
	 * bitmap is recycled after emitting, so subscribers must not keep it.
	 */
	public Single<CameraModels.ImageUris> observeSaveImage(Context context, MessageHandler messageHandler, final long dateAdded, final Bitmap origin, final Bitmap bitmap
			, final boolean collage, final Location location, final PreviewSize previewSize, final boolean isOneShotMute, final boolean isExternalSdCardUri)
	{
		return Single.<CameraModels.ImageUris>create(emitter -> {
			OutputStream outputSream = null;

			// EditController does the actual encoding, EXIF writing, stamping and MediaStore work
			// for every save path below.
			EditController editController = EditController.create(context, messageHandler);

			LogoDateManager.LogoSaveInfo myLogoSaveInfo = null;

			TextDrawableFactory.TextDrawable date = null;
			try {
				LogoDateManager logoDateManager = LogoDateManager.getInstance(context);
				myLogoSaveInfo = logoDateManager.getSaveInfo();

				// A date stamp is attached only when a stamp index is chosen and the flag is on,
				// and only if that index exists in the manager's list. Any exception here is
				// logged and the save goes on with whatever stamp info was read.
				if (CameraSettings.lastIndex >-1 && CameraSettings.isFlashEnabled==true){
					if(logoDateManager!=null && logoDateManager.getDateDrawables()!=null && logoDateManager.getDateDrawables().size()>CameraSettings.lastIndex){
						date = (TextDrawableFactory.TextDrawable) logoDateManager.getDateDrawables().get(CameraSettings.lastIndex);
					}

					if(date != null) {
						myLogoSaveInfo.setDate(date);
						myLogoSaveInfo.setTagged(true);
					}
				}
				else
				{
					myLogoSaveInfo.setDate(null);
					myLogoSaveInfo.setTagged(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}

			if( myLogoSaveInfo != null ) {
				date = myLogoSaveInfo.getDate();
			}

			boolean isFront = cameraManager.getCameraHelper().isFrontFacing();

			int cameraID = cameraManager.getCameraHelper().getCameraId();

			// The file name comes from the capture time; with an external uri the name stays empty
			// because savePath is the full target.
			String mFileName = CameraUtils.createImageFileName(dateAdded);
			String tempFileName = mFileName + ".jpg";

			Uri newUri = null;
			// the save folder chosen in settings: a plain path or a SAF folder uri
			String savePath = CameraSettings.defaultDirPath;
			if(isExternalSdCardUri){
				savePath = CameraSettings.lastImageUri.toString();
				tempFileName = "";
			}


			// The permission state is recorded here only so that later failure messages can say
			// whether storage access was granted.
			boolean isGrantedStorage = false;
			int hasWriteExternalStorage = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED)
			{
				isGrantedStorage = true;
			}

			if(!isExternalSdCardUri)
			{
				try
				{
					// The original is saved first through the content resolver. The composed-image
					// path takes origin only for mute one-shots and collages; otherwise the
					// original, or the final bitmap when there is none, goes through
					// saveWithResolver with the lens and camera details.
					if(CameraSettings.saveOriginal)
					{
						Logger.error("SaveTaskConshot saveOrigImage start "+isFront+" " + ( (isOneShotMute || collage) && origin != null) );

						if( ( isOneShotMute || collage) && origin != null )
						{
							final ContentResolver resolver1 = context.getContentResolver();
							newUri = editController.saveToResolver(dateAdded, origin, resolver1, savePath, location);
						}
						else
						{
							final ContentResolver resolver = context.getContentResolver();
							newUri = editController.saveWithResolver(dateAdded, origin!=null ? origin : bitmap, resolver, isFront, isOneShotMute, collage, cameraID, savePath, location);
						}

						Logger.error("SaveTaskConshot saveOrigImage end - origin - "+(origin != null && !origin.isRecycled()));

						//오리지널 사진은 저장 실패해도 계속 하자
					}
				}
				catch(Exception e)
				{
					Logger.logFabric("SaveTaskConshot saveOrigImage error : "+e.getLocalizedMessage());
				}
			}

			final float scaleBy;
			Point finalRatio;
			// The date stamp is scaled by how the bitmap relates to the preview width, falling
			// back to 1 when there is no preview size or AppUtil cannot compute a scaling.
			if( previewSize != null && bitmap != null && !bitmap.isRecycled()
					&& (finalRatio = AppUtil.adjustImageScaling(previewSize.getWidth(), previewSize.getHeight(), bitmap.getWidth(), bitmap.getHeight())) != null )
			{
				scaleBy = (float) finalRatio.x / previewSize.getWidth();
			}
			else
			{
				scaleBy = 1;
			}

			boolean isDateAdded = false;
			if( date != null ) {
				isDateAdded = editController.applyMarker(bitmap, date, scaleBy, true);
			}

			// This check comes after stamping, so a stamping failure that leaves the bitmap
			// recycled is reported as SaveResultFailedException rather than as a write error.
			if (bitmap == null || bitmap.isRecycled()) {
				Logger.logFabric("bitmap result is null");
				emitter.onError(new SaveResultFailedException("bitmap result is null"));
				return;
			}

			Logger.error("SaveTaskConshot Uri On mFileName : " + tempFileName);

			if (!isExternalSdCardUri)
			{
				// customPath is the plain-file path; it is later used for EXIF, stamp bookkeeping
				// and the MediaStore record, so it must follow whichever folder actually receives
				// the file.
				String customPath = savePath + "/" + tempFileName;
				boolean isDocumentPath = false;
				boolean useDocumentFile = false;
				OutputStream fileStream = null;
				Uri url = null;
				Exception pathError = null;

				// plain folder or document (SAF) folder
				try {
					// isDocumentPath starts true and is cleared once a plain file stream opens or
					// the check fails. It stays true only when a SAF document was used, and then
					// the plain-file EXIF and MediaStore steps below are skipped.
					isDocumentPath = true;
					Logger.error("SaveTaskConshot kk " + savePath + " / " + DocumentFile.isDocumentUri(context, Uri.parse(savePath)));
					if (!DocumentFile.isDocumentUri(context, Uri.parse(savePath))) {
						File file = new File(savePath);
						if (!file.exists() && !file.mkdirs()) {
							Logger.logFabric("saveImage custom mkdir failed : " + file.getPath());
							throw new SaveMkdirFailedException("mkdir failed");
						}
						File targetFile = new File(savePath, tempFileName);
						Logger.error("SaveTaskConshot Uri On normal path : " + targetFile.getAbsolutePath());
						fileStream = new FileOutputStream(targetFile);
						url = null;
						isDocumentPath = false;
					} else {
						useDocumentFile = true;
					}
				} catch (Exception e) {
					pathError = e;
					fileStream = null;
					isDocumentPath = false;
				}

				if (useDocumentFile) {
					Exception documentError = null;
					try {
						// A SAF folder gets a new JPEG document, and its media uri becomes the
						// result. If any step fails, documentError triggers a plain-file fallback
						// in the same folder.
						DocumentFile appDirectory = SAFFileWriter.getInstance(context).getAppDirectory(savePath);
						Logger.error("SaveTaskConshot Uri On custom path1 : ");
						DocumentFile documentFile = SAFFileWriter.getInstance(context).createFile(appDirectory, tempFileName, "image/jpeg");
						Logger.error("SaveTaskConshot Uri On custom path : " + documentFile.getUri());
						fileStream = context.getContentResolver().openOutputStream(documentFile.getUri());
						try {
							url = EditController.getMediaUri(context, documentFile.getUri());
						} catch (Exception e) {
							documentError = e;
						}
					} catch (Exception e) {
						documentError = e;
						isDocumentPath = false;
					}

					if (documentError != null) {
						// fall back to a plain file in the same folder
						try {
							File file = new File(savePath);
							if (!file.exists() && !file.mkdirs()) {
								Logger.logFabric("saveImage custom mkdir failed : " + file.getPath());
								throw new SaveMkdirFailedException("mkdir failed");
							}
							File targetFile = new File(savePath, tempFileName);
							Logger.logFabric("SaveTaskConshot Uri custom path error On normal path : " + targetFile.getAbsolutePath() + " " + documentError.getLocalizedMessage());
							fileStream = new FileOutputStream(targetFile);
							url = null;
						} catch (Exception e) {
							pathError = e;
						}
					}
				}

				// If the chosen folder could not be used at all, the file goes to the default save
				// folder. When even that folder cannot be created, the first path error is
				// reported.
				if (pathError != null) {
					// try default
					try {
						File file = new File(CameraSettings.defaultSavePath);
						if (!file.exists() && !file.mkdirs()) {
							Logger.logFabric("saveImage default mkdir finally failed : " + file.getPath() + ". isPermission ? " + isGrantedStorage);
							emitter.onError(pathError);
							if (fileStream != null) {
								fileStream.close();
							}
							if (bitmap != null && !bitmap.isRecycled()) {
								bitmap.recycle();
							}
							return;
						}

						Logger.error("SaveTaskConshot Uri error On all, try default : " + pathError.getLocalizedMessage());
						fileStream = new FileOutputStream(new File(CameraSettings.defaultSavePath, tempFileName));
						// customPath is moved to the default folder so that the
						// contains(defaultSavePath) branch below still writes EXIF and inserts the
						// MediaStore record.
						customPath = CameraSettings.defaultSavePath + "/" + tempFileName;
						Logger.logFabric("SaveTaskConshot Uri On default path : " + customPath + " / errorMsg :  " + pathError.getLocalizedMessage());
						url = null;
					}
					catch(Exception e) {

						// check permission write
						boolean currentWriteCheck = false;
						// Permission is checked again, and both the earlier and the current state
						// go into the exception message.
						if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
						{
							currentWriteCheck = true;
						}

						SaveOutputstreamFailedException ex = new SaveOutputstreamFailedException("saveImage default mkdir finally failed. permission ? "+isGrantedStorage+" / "+currentWriteCheck);
						ex.setStackTrace(e.getStackTrace());
						emitter.onError(ex);

						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
						return;
					}
				}

				// No error was recorded but no stream opened either, which ends the save as
				// SaveOutputstreamFailedException.
				if (fileStream == null) {
					Logger.logFabric("!!saveImage outputStream is null!!");
					emitter.onError(new SaveOutputstreamFailedException("outputStream is null"));
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
					return;
				}

				Exception saveError = null;
				try {
					editController.writeBitmap(bitmap, fileStream);
					fileStream.close();
				} catch (Exception e) {
					saveError = e;
					// The stream is kept so the failure path below can close it.
					outputSream = fileStream;
				}

				// update read database
				if (saveError == null) {
					try {
						// The percent-encoded colon, slash and question mark mark a
						// content-uri-like savePath. Those paths, and SAF documents, get no EXIF
						// or MediaStore record here unless the file ended up in the default
						// folder.
						if (!isDocumentPath && !savePath.contains("%3A") && !savePath.contains("%2F") && !savePath.contains("%3F")) {
							final File currentFile = new File(customPath);
							long size = currentFile.length();

							editController.writeExif(currentFile, EditController.formatShotDate(dateAdded), 0, location);

							// logo
							editController.updateSavedImage(customPath, myLogoSaveInfo, isDateAdded);

							ContentResolver resolver = context.getContentResolver();
							// Create database record
							url = editController.insertMediaRecord(resolver, mFileName, tempFileName, dateAdded, 0, customPath, size, location);
						} else if (customPath.contains(CameraSettings.defaultSavePath)) {
							final File currentFile = new File(customPath);
							long size = currentFile.length();
							editController.writeExif(currentFile, EditController.formatShotDate(dateAdded), 0, location);

							// handle logo
							editController.updateSavedImage(customPath, myLogoSaveInfo, isDateAdded);

							ContentResolver resolver = context.getContentResolver();
							url = editController.insertMediaRecord(resolver, mFileName, tempFileName, dateAdded, 0, customPath, size, location);
						}
					} catch (Exception e) {
						saveError = e;
					}
				}

				// A write failure and a record failure both surface as SavingFailedException,
				// carrying the cause's stack trace and the recorded permission state.
				if (saveError != null) {
					SavingFailedException ex = new SavingFailedException("saving failed. isPermission? "+isGrantedStorage);
					ex.setStackTrace(saveError.getStackTrace());
					emitter.onError(ex);

					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
					if (outputSream != null) {
						outputSream.close();
					}
					return;
				}

				emitter.onSuccess(new CameraModels.ImageUris(url, newUri));
			}
			else
			{
				// An external caller's target: the bitmap is written to the file at url_, and
				// usedCustomPath tells the result whether the caller's own target was used.
				boolean usedCustomPath = false;
				String url_;
				// When the caller gave no output uri (savePath is empty), the picture goes to the save
				// folder under its base name, and its uri is returned as the result.
				if (savePath.equals("")) {
					url_ = CameraSettings.defaultDirPath + "/" + mFileName + ".jpg";
					new File(CameraSettings.defaultDirPath).mkdirs();
				} else {
					url_ = savePath;
					usedCustomPath = true;
				}

				Logger.error("SaveTaskConshot Uri On filePath : "+savePath+" "+url_);

				File targetFile = new File(url_);
				try {
					outputSream = new FileOutputStream(targetFile);

					editController.writeBitmap(bitmap, outputSream);

					outputSream.close();
					editController.updateSavedImage(url_, myLogoSaveInfo, isDateAdded);
				}
				catch(Exception e)
				{
					Logger.logFabric("SaveTaskConshot other app save image error : "+e.getLocalizedMessage());

					Logger.logFabric("Save failed. Use content resolver");
					try {
						// If writing the plain file fails, savePath is opened as a content uri
						// through the resolver instead.
						Uri writePath = Uri.parse(savePath);

						outputSream = context.getContentResolver().openOutputStream(writePath);

						editController.writeBitmap(bitmap, outputSream);
						outputSream.close();
					}
					catch(Exception ee)
					{
						Logger.logFabric("Save externCamera failed : "+ee.getLocalizedMessage());

						// When both attempts fail, the first, file-based error is reported.
						emitter.onError(e);
						return;
					}
				}

				emitter.onSuccess(new CameraModels.ImageUris(Uri.fromFile(targetFile), usedCustomPath));
			}

			// These cleanup steps run after onSuccess, so the bitmap is recycled only once
			// subscribers have been notified.
			if (outputSream != null) {
				outputSream.close();
			}

			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}

			ResourceRecycler.recycleAll();
		});
	}

	/**
	 * Parses collages.json only once; later calls reuse CameraSettings.recentImages. Each rect is a
	 * "left,top,right,bottom" string of fractions.
	 */
	public Completable loadCollages(final Context context)
	{
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter subscriber) throws Exception {

				if(CameraSettings.recentImages == null)
				{
					CameraSettings.recentImages = new ArrayList<>();
					String js = AssetUtil.readAsset(context, "collages.json");
					JSONArray ja = new JSONArray(js);

					// Each entry becomes a FaceDetectResult whose type, subtype, target ratio
					// ("tratio") and list of cell regions are later read by computeCollageRect.
					for (int i = 0; i < ja.length(); i++)
					{
						JSONObject jo = (JSONObject) ja.get(i);

						FaceDetectResult currentCR = new FaceDetectResult();
						currentCR.type = jo.getInt("type");
						currentCR.subtype = jo.getInt("subtype");
						currentCR.targetRatio = (float) jo.getDouble("tratio");
						currentCR.regions = new ArrayList<>();

						JSONArray ja2 = jo.getJSONArray("rects");
						for (int j = 0; j < ja2.length(); j++)
						{
							JSONObject jo2 = (JSONObject) ja2.get(j);

							String rect = jo2.getString("rect");
							// For example "0,0,0.5,1" becomes RectF(0, 0, 0.5, 1), the left half
							// of the frame; fewer than four parts throws, which fails the
							// Completable.
							String[] rects = rect.split(",");

							float left = Float.parseFloat(rects[0]);
							float top = Float.parseFloat(rects[1]);
							float right = Float.parseFloat(rects[2]);
							float bottom = Float.parseFloat(rects[3]);

							currentCR.regions.add(new RectF(left, top, right, bottom));
						}

						CameraSettings.recentImages.add(currentCR);
					}
				}

				subscriber.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Refreshes all date stamps on the io scheduler and then completes on the main thread.
	 */
	public Completable releaseLogo(final Context context)
	{
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) throws Exception {
				LogoDateManager.getInstance(context).refreshAllDates();
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Completable prepareLogo(final Context context)
	{
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) throws Exception {
				// nothing to prepare
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Deletes the original and collage files and, for each file actually deleted, removes the
	 * MediaStore row whose DATA column holds that path. A missing file is skipped silently.
	 */
	public Completable deleteImageFiles(Context context, final String originPath, final String collagePath)
	{
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) throws Exception {

				File f = new File(originPath);
				if (f != null && f.exists()) {
					if (f.delete()) {
						if (context != null && context.getContentResolver() != null) {
							context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{originPath});
						}
					}
				}

				f = new File(collagePath);
				if (f != null && f.exists()) {
					if (f.delete()) {
						if (context != null && context.getContentResolver() != null) {
							context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{collagePath});
						}
					}
				}

				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	private void clearState()
	{

	}

	// -------------------- Exceptions ---------------------

	public static class SavingFailedException extends Exception
	{
		/**
		 * Raised by observeSaveImage when writing the bitmap, or recording it afterwards, fails;
		 * it carries the cause's stack trace.
		 */
		public SavingFailedException(String message)
		{
			super(message);
		}
	}

	public static class SaveOutputstreamFailedException extends Exception
	{
		/**
		 * Raised when no output stream could be opened for any save location.
		 */
		public SaveOutputstreamFailedException(String message)
		{
			super(message);
		}
	}

	public static class SaveMkdirFailedException extends Exception
	{
		/**
		 * Thrown when a target folder is missing and cannot be created; observeSaveImage catches
		 * it and tries the next location.
		 */
		public SaveMkdirFailedException(String message)
		{
			super(message);
		}
	}

	public static class SaveResultFailedException extends Exception
	{
		/**
		 * Reported when the bitmap to save is null or already recycled.
		 */
		public SaveResultFailedException(String message)
		{
			super(message);
		}
	}

	/**
	 * Unlike the other toggles, this stores and emits the value it is given rather than its
	 * inverse.
	 */
	public Single<Boolean> observeStartAtCamera(final boolean visible, final SharedPreferences prefs)
	{
		return Single.<Boolean>create(emitter -> {
			if (prefs != null)
			{
				prefs.edit().putBoolean("isStartAtCamera", visible).apply();
			}

			emitter.onSuccess(visible);
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

}
