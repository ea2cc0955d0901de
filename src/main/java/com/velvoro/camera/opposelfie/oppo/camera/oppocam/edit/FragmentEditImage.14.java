package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import com.joeware.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.type.ImageMode;
import com.elvaren.android.engine.filter.BaseShader;
import com.elvaren.android.engine.filter.FilterEngine;
import com.elvaren.android.engine.filter.FocusHandle;
import com.elvaren.android.engine.filter.ShaderGroup;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.controller.edit.EditCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// This excerpt of FragmentEditImage covers loading the edit image from a URI or an external
// source, sizing and rotating its bitmap, and the small listener and value types it uses.
// Members used here that are declared in other parts of the class:
//   private MessageHandler messageHandler
//   protected void hideContentView()
//   private void openSelectedNav()
//   private void refreshBitmapState()
//   public void detachFragment()
//   private void applyEditUri(Uri editImageUri)
//   private void loadEditImage(Uri uri)
//   private void handleMenuAction(int action)
public class FragmentEditImage extends EditFragment
	implements EditCallback, StartPointSeekBar.OnSeekBarChangeListener {
    private Uri pendingUri2;
    private boolean dataLoaded;

    private int[] cropRect = null;
    private int[] bitmapSize = null;
    private float cropScaleX;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;

    private EngineView engineView;
    private FilterEngine filterEngine;

    private FocusHandle focusEffectA;
    private FocusHandle filterShader;

    private boolean fromAlbum;
    private boolean gpuReady;

    private StartPointSeekBar startPointSeekBar;

    private boolean needsRefresh = false;
    private int navigationMode = -1;

    private View rootView;
    private View contentView;

    private boolean gpuReleased = false;

    private FragmentEditImage.ConfirmCancelListener	listener;

    private ScaleTextView	blurLabel;
    private ScaleTextView hintLabel;
    private ScaleTextView valueLabel;

    private ProgressBar progressBar;

    private DisposableObserver imageLoadTask;
    private DisposableObserver externalLoadTask;

    private boolean bitmapReady;

    private void applyShader() {
        if (null != this.engineView) {
            this.engineView.setShader((new ShaderGroup(new BaseShader())));
        }
    }

    /**
     * Reads only the header, so no pixels are allocated. The result is true when either side is
     * exactly 512, and the callers drop such images by detaching.
     */
    protected boolean isSize512(String path) {
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, localOptions);

        return (localOptions.outWidth == 512 || localOptions.outHeight == 512);
    }

    /**
     * Returns src unchanged when both sides are within the limit, which is
     * EngineConfig.maxImageSize or 3000 when that is zero. Otherwise it returns a new, smaller
     * bitmap with even sides, and src is recycled.
     */
    private Bitmap checkNResizeBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }

        final int maxWidth = (EngineConfig.maxImageSize == 0) ? 3000 : EngineConfig.maxImageSize;
        final int ow = src.getWidth();
        final int oh = src.getHeight();

        if (ow <= maxWidth && oh <= maxWidth) {
            return src;
        }

        Bitmap result = null;

        // The shrink target is 0.703125 of the limit, not the limit itself, so the output lands
        // well inside it. Example: with the 3000 fallback the long side becomes 2109 pixels.
        int targetSize = (int)(maxWidth * 0.703125f);
        float ratio;

        // The ratio comes from the width whenever the width is over the limit, even if the height
        // is larger. Example: at 3000, a 3200x4000 source scales by 2109/3200 and becomes about
        // 2109x2636, still taller than the limit.
        if (ow > maxWidth) {
            ratio = (float)targetSize / ow;
        } else {
            ratio = (float)targetSize / oh;
        }

        float tw = ow * ratio;
        float th = oh * ratio;

        Logger.error("GGGG checkNResizeBitmap resized bitmap before " + ow + " " + oh + " after : " + tw +" " + th);
        // The pixels are copied into the native wrapper first so the Java bitmap can be recycled
        // before the resize. This keeps two full-size copies from being held at once. After this
        // point src is no longer usable.
        ImageNativeLibrary b = new ImageNativeLibrary(src);
        src.recycle();
        src = null;
        ResourceRecycler.release();

        // the native resize needs even dimensions
        b.resize(
                (int) tw % 2 == 0 ? (int) tw : (int)(tw - 1),
                (int) th % 2 == 0 ? (int) th : (int)(th - 1), ImageNativeLibrary.ScaleAlgorithm.BilinearInterpolation);

        result = b.getBitmap();
        Logger.error("GGGG checkNResizeBitmap resized bitmap result " + (result != null));
        return result;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 0, 90, 180 or 270. Mirrored or missing
     * orientations give 0.
     */
    private int getExifRotation(ExifInterface exifInterface) throws IOException {

        int exifRotation = 0;

        int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                exifRotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                exifRotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                exifRotation = 270;
                break;
            default:
                break;
        }
        return exifRotation;
    }

    /**
     * Detaches instead of editing when the bitmap is missing or recycled, when there is no photo
     * URI, or when the image has a 512 side. On success the shared lastBitmap is recycled and
     * cleared.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }

        if (CameraSettings.photoUri == null) {
            detachFragment();
            return;
        }

        if (isSize512(CameraSettings.photoUri.getPath())) {
            detachFragment();
            return;
        }

        this.bitmapSize = new int[]{ bitmap.getWidth(), bitmap.getHeight() };
        this.bitmapReady = true;

        if (mIsLayoutComplete) {
            this.applyCropScale((int) cropScaleX, false);
        }

        needsRefresh = false;
        handleMenuAction(navigationMode);

        if (CameraSettings.lastBitmap != null) {
            if (!CameraSettings.lastBitmap.isRecycled()) {
                CameraSettings.lastBitmap.recycle();
            }
            CameraSettings.lastBitmap = null;
        }
    }

    private void loadExternalImage() {
        this.loadExternalImageAsync(null);
    }

    /**
     * Decodes the external image off the main thread and applies it on the main thread. It only
     * acts when fromAlbum is set, and it detaches if there is no photo URI or the layout is not
     * ready yet.
     */
    private void loadExternalImageAsync(final FragmentEditImage.PanelListener callback) {
        if (!fromAlbum) {
            return;
        }

        if (listener != null) {
            listener.onShow();
        }

        if (CameraSettings.photoUri == null || !mIsLayoutComplete) {
            detachFragment();
            return;
        }

        // Only one external load runs at a time. An unfinished earlier load is disposed so its
        // decode aborts and its result is never delivered.
        if (externalLoadTask != null && !externalLoadTask.isDisposed()) {

            Logger.error("from extern exist task cancel try : ");
            externalLoadTask.dispose();

        }

        String path = CameraSettings.photoUri.getPath();

        if (isSize512(path)) {
            detachFragment();
            return;
        }

        Logger.error("from extern");
        externalLoadTask = new DisposableObserver<Boolean>() {

            @Override
            public void onNext(Boolean value) {
                handleResult(value);
            }

            public void handleResult(Boolean b) {
                Logger.error("roakkk interval onNext " + b + " " +  (Looper.getMainLooper().getThread() == Thread.currentThread()) + " "  + (this.isDisposed()));

                // The result is delivered on the main thread and may arrive after the fragment has
                // been detached. In that case it must not touch views.
                if (isDetached()) {
                    return;
                }

                if (b == false) {
                    hideContentView();

                    if (getActivity() != null) {
                        showToast(true, getString(R.string.fail_load_external_picture));
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    if (callback != null) {
                        callback.onCancel();
                    }

                    return;
                }

                Logger.error("");
                refreshBitmapState();

                if (!fromAlbum) {
                    applyEditUri(CameraSettings.photoUri);
                } else {
                    if (gpuReady && !dataLoaded) {
                        if (CameraSettings.isMirrored == true) {
                            engineView.setImage(CameraSettings.lastBitmap, messageHandler, new ShaderGroup(new BaseShader()), ImageMode.NORMAL, false, false);
                        } else {
                            engineView.setImage(CameraSettings.lastBitmap, null, new ShaderGroup(new BaseShader()), ImageMode.NORMAL, false, false);
                        }
                    }

                    // The crop area starts as the full bitmap only if none was set before, so an
                    // existing crop is kept.
                    if (cropRect == null) {
                        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                            cropRect = new int[]{ CameraSettings.lastBitmap.getWidth(), CameraSettings.lastBitmap.getHeight() };
                        }
                    }

                    gpuReleased = true;
                }

                if (callback != null) callback.onStart2();
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {

                Logger.error("roakkk interval onComplete  " +  (Looper.getMainLooper().getThread() == Thread.currentThread()) + " "  + (this.isDisposed()));
            }
        };

        if (callback != null && !fromAlbum) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // The decode runs only while this observer is still the current, undisposed task.
                // A newer call replaces the field and disposes the old one, so stale subscriptions
                // emit nothing.
                if (externalLoadTask != null) {
                    if (externalLoadTask.isDisposed()) {
                        return;
                    }
                    e.onNext(decodeEditImage(externalLoadTask));
                    e.onComplete();
                }

            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(externalLoadTask);
    }

    /**
     * Runs on the io scheduler. It decodes the image from lastImagePath if set, otherwise from
     * photoUri, caps and evens its size, applies the EXIF rotation and stores the result in
     * CameraSettings.lastBitmap. It returns false on cancellation or any exception.
     */
    private boolean decodeEditImage(DisposableObserver task) {
        try {
            // The previous shared bitmap is recycled up front, before anything new is decoded.
            // Until the new one is assigned, CameraSettings.lastBitmap refers to a recycled
            // bitmap, and on an early false return it stays that way.
            if (CameraSettings.lastBitmap != null
                    && !CameraSettings.lastBitmap.isRecycled()) {
                CameraSettings.lastBitmap.recycle();
            }

            Logger.error("setEditImgFromUri pre : " + CameraSettings.photoUri + " " + CameraSettings.lastImagePath);


            InputStream stream0 = null;

            if (CameraSettings.lastImagePath != null) {
                stream0 = new FileInputStream(CameraSettings.lastImagePath);
            } else {
                stream0 = getActivity().getContentResolver().openInputStream(CameraSettings.photoUri);
            }

            // Cancellation is checked between the expensive steps so a disposed task stops early.
            // Each early exit closes its stream or recycles the bitmaps it made, then returns
            // false.
            if (task != null && task.isDisposed()) {

                if (stream0 != null) {
                    stream0.close();
                    stream0 = null;
                }
                return false;
            }

            // This first pass reads only the bounds, so the stream can be closed right after. A
            // second stream is opened for the real decode because the first one has already been
            // consumed.
            BitmapFactory.Options boundOptions = new BitmapFactory.Options();
            boundOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream0, null, boundOptions);

            if (stream0 != null) {
                stream0.close();
                stream0 = null;
            }

            Logger.error("setEditImgFromUri pre : " + boundOptions.outWidth + " " + boundOptions.outHeight + " " + EngineConfig.maxImageSize);

            InputStream stream1 = null;
            Bitmap original;

            if (CameraSettings.lastImagePath != null) {
                stream1 = new FileInputStream(CameraSettings.lastImagePath);
            } else {
                stream1 = getActivity().getContentResolver().openInputStream(CameraSettings.photoUri);
            }

            BitmapFactory.Options	options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inPreferQualityOverSpeed = true;

            // The limit used for sampling falls back to 4000, while checkNResizeBitmap falls back
            // to 3000. So a 3500-pixel image is decoded at full size and then shrunk natively, but
            // a 4000-pixel one is sampled by 2 first.
            int max = (EngineConfig.maxImageSize == 0) ? 4000 : EngineConfig.maxImageSize;
            if (boundOptions.outWidth >= max || boundOptions.outHeight >= max) {
                Logger.error("setEditImgFromUri sampling 2 : " + boundOptions.outWidth + " " + boundOptions.outHeight + " " + EngineConfig.maxImageSize);
                options.inSampleSize = 2;
            }

            original = BitmapFactory.decodeStream(stream1, null, options);

            if (stream1 != null) {
                stream1.close();
                stream1 = null;
            }

            if (task != null && task.isDisposed()){
                if (original != null) {
                    if (!original.isRecycled()) {
                        original.recycle();
                        original = null;
                    }
                }

                return false;
            }

            final Bitmap cloned0;

            if (original != null) {
                cloned0 = checkNResizeBitmap(original);
            } else {
                cloned0 = original;
            }

            Bitmap cloned1 = cloned0;

            // Even dimensions are forced here as well because a bitmap that was not over the limit
            // skips checkNResizeBitmap untouched. Example: 1001x750 becomes 1000x750. If
            // decodeStream returned null, cloned1 is null and getWidth throws, which the outer
            // catch turns into a false result.
            if (cloned1.getWidth() % 2 != 0 || cloned1.getHeight() % 2 != 0) {
                Logger.error("setEditImgFromUri size % 2 is not , resizing");
                cloned1 = Bitmap.createScaledBitmap(cloned1,
                        cloned1.getWidth() - (cloned1.getWidth() % 2),
                        cloned1.getHeight() - (cloned1.getHeight() % 2), false);
            }

            if (task != null && task.isDisposed()) {
                if (original != null) {
                    if (!original.isRecycled()) {
                        original.recycle();
                        original = null;
                    }
                }

                if (cloned1 != null) {
                    if (!cloned1.isRecycled()) {
                        cloned1.recycle();
                        cloned1 = null;
                    }
                }

                ResourceRecycler.release();

                return false;
            }

            try {

                Logger.error("setEditImgFromUri post : " + cloned1.getWidth() + " " + cloned1.getHeight());

                ExifInterface exifInterface = null;

                if (CameraSettings.lastImagePath != null) {
                    exifInterface = new ExifInterface(CameraSettings.lastImagePath);
                } else {
                    exifInterface = new ExifInterface(CameraSettings.photoUri.getPath());
                }


                int exifRotation = getExifRotation(exifInterface);

                if (exifRotation != 0) {
                    // The rotation runs in native memory and cloned1 is recycled, so after this
                    // branch only b.getBitmap() holds the pixels.
                    final ImageNativeLibrary b = new ImageNativeLibrary(cloned1);

                    cloned1.recycle();
                    cloned1 = null;
                    ResourceRecycler.release();

                    switch (exifRotation) {
                        case 90:
                            b.rotate90();
                            break;
                        case 180:
                            b.rotate180();
                            break;
                        case 270:
                            b.rotate270();
                            break;
                        default:
                            break;
                    }

                    CameraSettings.lastBitmap = b.getBitmap();
                } else {
                    CameraSettings.lastBitmap = cloned1;
                }
            } catch (IOException e) {
                CameraSettings.lastBitmap = cloned1;
                e.printStackTrace();
            }

            return true;

        } catch (Exception e) {

            Logger.error("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
            return false;
        }
    }

    public boolean setImage(final Uri uri) {

        if (uri == null) {
            detachFragment();
            return false;
        }

        // Before layout is complete the URI is only stored and true is returned. It is loaded once
        // layout finishes.
        if (!mIsLayoutComplete) {
            this.pendingUri2 = uri;
            return true;
        }

        if (isSize512(uri.getPath())) {
            detachFragment();
            return false;
        }

        bitmapReady = false;
        // When recording, loadEditImage is used directly instead of the asynchronous decode path.
        if (CameraSettings.isRecording) {
            Logger.error("from collage");
            loadEditImage(uri);
        } else {
            if (imageLoadTask != null && !imageLoadTask.isDisposed()) {

                Logger.error("setImage cancel try : ");
                imageLoadTask.dispose();

            }

            imageLoadTask = new DisposableObserver<Boolean>() {

                @Override
                public void onNext(Boolean value) {
                    handleResult(value);
                }

                public void handleResult(Boolean b) {
                    Logger.error("roakkk setImage onNext " + b + " " +  (Looper.getMainLooper().getThread() == Thread.currentThread()) + " "  + (this.isDisposed()));

                    if (isDetached()) {
                        return;
                    }

                    if (b == false) {
                        hideContentView();

                        if (getActivity() != null) {
                            showToast(true, getString(R.string.fail_load_external_picture));
                        }

                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        return;
                    }

                    Logger.error("");
                    refreshBitmapState();

                    if (!fromAlbum) {
                        applyEditUri(CameraSettings.photoUri);
                    } else {
                        if (gpuReady && !dataLoaded) {
                            if (CameraSettings.isMirrored == true) {
                                engineView.setImage(CameraSettings.lastBitmap, messageHandler, new ShaderGroup(new BaseShader()), ImageMode.NORMAL, false, false);
                            } else {
                                engineView.setImage(CameraSettings.lastBitmap, null, new ShaderGroup(new BaseShader()), ImageMode.NORMAL, false, false);
                            }
                        }

                        if (cropRect == null) {
                            if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                                cropRect = new int[]{ CameraSettings.lastBitmap.getWidth(), CameraSettings.lastBitmap.getHeight() };
                            }
                        }

                        gpuReleased = true;
                        openSelectedNav();
                    }

                }

                @Override
                public void onError(Throwable e) {}

                @Override
                public void onComplete() {
                    Logger.error("roakkk setImage onComplete  " +  (Looper.getMainLooper().getThread() == Thread.currentThread()) + " "  + (this.isDisposed()));
                }
            };

            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                    if (imageLoadTask != null) {
                        if (imageLoadTask.isDisposed()) {
                            return;
                        }
                        e.onNext(decodeEditImage(imageLoadTask));
                        e.onComplete();
                    }

                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(imageLoadTask);
        }

        return true;
    }

    public static class ItemInfo {
        private String label;
        private int start;
        private int end;


        public ItemInfo(String s, int s1, int e) {
            this.label = s;
            this.start = s1;
            this.end = e;
        }

        public String getLabel() {
            return this.label;
        }

        public int getEnd() {
            return this.end;
        }


        public int getStart() {
            return this.start;
        }

    }

    public static class IntPair {
        private int first;
        private int second;

        public IntPair(final int first, final int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return this.second;
        }

        public int getFirst() {
            return this.first;
        }
    }

    public static interface PanelListener {
        void onStart2();
        void onCancel();
    }

    public static interface ConfirmCancelListener {
        void onShow();
        void onHide();
    }

    public static interface AnimationEndListener {
        void onDone();
    }

    public static interface FinishListener {
        void onFinish();
    }

    public static enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }

}
