/*
 * Lets the user try camera filters on bundled sample images. On init it writes a scene image and a
 * selfie image from resources into app storage on an IO thread, skipping any that already exist,
 * then selects the scene image. Selecting an image decodes it off the main thread, shrinks it to
 * the GL texture limit and shows it in an EngineView. A child FilterFragment and horizontal flings
 * drive a CandyFilterManager, whose callbacks build a FilterShader, install it on the view and
 * post its state on the EventBus. While the circular progress view is visible, touches and swipes
 * are ignored. Cancel and back both report to the EditListener.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.joeware.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.animation.core.AnimationPlayer;
import com.elvaren.base.animation.core.AnimationTechnique;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterSetStore;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.circleprogress.CandyCircleProgress;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class FragmentFilterExperience extends CandyFragment {

    public final static String TAG = "FragmentFilterExperience";

    /**
     * Chooses which prepared sample setImageSource loads: SIGHT maps to sightFile and SELFIE to
     * selfieFile.
     */
    public enum ImageSource {
        SIGHT, SELFIE
    }

    private EditListener editListener;
    private File sightFile;
    private File selfieFile;
    private Uri imageUri;
    /**
     * Written by loadBitmap on an IO thread and read by showBitmap on the main thread. The
     * previous bitmap is recycled at the start of every decode.
     */
    private Bitmap editBitmap;
    /**
     * Holds the last shader built by the filter manager callbacks. While it is null, showBitmap
     * installs a plain BaseFilter shader after a one-second delay.
     */
    private FilterShader shader;
    private CandyFilterManager filterManager;
    private FilterEffect filterEffect;

    /**
     * Starts as null, so the first setImageSource call always gets past its same-source check.
     */
    private ImageSource currentSource;
    /**
     * Both names resolve inside filesDir/drawable/, and prepareImages writes each file only when
     * it is missing.
     */
    private String sightFileName = "sample_sight.png";
    private String selfieFileName = "sample_selfie.png";

    private GestureDetector gestureDetector;
    /**
     * Minimum distance, in MotionEvent pixels along the dominant axis, before onFling acts. For
     * example, a 150 px leftward fling moves to the next filter, while a 100 px one does nothing.
     */
    private int swipeThreshold = 120;
    private ScreenLayoutHelper layoutHelper;

    /**
     * Receives prepareImages' completion on the main thread; it must exist before loadImages
     * subscribes it.
     */
    private CompletableObserver imageLoadObserver;
    /**
     * Tracks the single decode in flight. Each loadUri disposes the previous one, and loadBitmap
     * polls this disposed flag between steps so that a stale decode is abandoned.
     */
    private DisposableObserver uriObserver;

    private ConstraintLayout editLayout;

    private ScaleImageView cancelButton;
    private ScaleImageView randomFxButton;
    private ConstraintLayout bottomButtonsLayout;
    private TextView sightText;
    private TextView selfieText;
    private EngineView glView;
    private CandyCircleProgress saveProgress;
    private TextView toastView;

    private LetterSpacingTextView experienceText;
    private FrameLayout filterFrame;

    public static FragmentFilterExperience newInstance() {
        FragmentFilterExperience instance = new FragmentFilterExperience();
        return instance;
    }

    /**
     * Bottom layout heights come from CameraSettings. The progress view starts visible, which
     * blocks gestures until the first image has been shown.
     */
    @Override
    protected void findViews(View rootView) {
        editLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_camera);

        final View bottomLayout = rootView.findViewById(R.id.layout_bottom);
        bottomLayout.getLayoutParams().height = CameraSettings.bottomLayoutHeight;

        bottomButtonsLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom_buttons);
        cancelButton = (ScaleImageView) rootView.findViewById(R.id.btn_edit_cancel);
        randomFxButton = (ScaleImageView) rootView.findViewById(R.id.btn_random_fx);

        sightText = (TextView) rootView.findViewById(R.id.tv_sight);
        selfieText = (TextView) rootView.findViewById(R.id.tv_selfie);

        experienceText = (LetterSpacingTextView) rootView.findViewById(R.id.tv_filter_experience);
        filterFrame = (FrameLayout) rootView.findViewById(R.id.frame_filter);

        // The experience label is optional in the layout, so it is restyled only when it is
        // present.
        if(experienceText != null) {
            experienceText.setTextColor(0xFF454545);
            experienceText.setShadowLayer(0,0,0,0);
        }

        bottomButtonsLayout.getLayoutParams().height = CameraSettings.bottomButtonsHeight;

        cancelButton.setOnClickListener(this);
        randomFxButton.setOnClickListener(this);
        sightText.setOnClickListener(this);
        selfieText.setOnClickListener(this);

        // This lookup returns the same view as editLayout. Its listener feeds every event to the
        // gesture detector. While saveProgress is visible it returns false without touching the
        // detector, so flings are dropped during loading.
        final View layoutCamera = rootView.findViewById(R.id.layout_camera);
        layoutCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                    return false;
                }

                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        // The view is held as an EngineView but cast to View wherever alpha or animations are
        // applied.
        glView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);

        saveProgress = (CandyCircleProgress) rootView.findViewById(R.id.pb_save);
        saveProgress.setVisibility(View.VISIBLE);
        toastView = (TextView) rootView.findViewById(R.id.tv_edit_toast);
    }

    /**
     * The order of steps matters. The filter callbacks call filterEffect.createRenderer, so
     * filterEffect is set up first. imageLoadObserver must exist before loadImages subscribes it.
     * filterManager must exist before showFilterFragment hands it to the FilterFragment.
     */
    @Override
    protected void init() {

        // The effect's callback only asks the GL view to render a new frame.
        filterEffect = FilterEffect.FilterEffectHolder.create(() -> {
            releaseShader();
        });
        filterEffect.init(getContext());

        gestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener());
        layoutHelper = ScreenLayoutHelper.getInstance(getContext());

        layoutHelper.applyTextSize(ContextUtil.getTextScale(getContext()), R.dimen.fragment_edit_beauty_tv_move_text_size, new TextView[]{sightText, selfieText});
        layoutHelper.applyTextSize(ContextUtil.getTextScale(getContext()), R.dimen.di_11, new TextView[]{experienceText});

        imageLoadObserver = new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable disposable) {
                Logger.debug("imageLoadObserver onSubscribe");
            }

            @Override
            public void onComplete() {
                Logger.debug("imageLoadObserver onComplete");

                // 로드가 완료되면 SIGHT 홛성화
                setImageSource(ImageSource.SIGHT);
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("imageLoadObserver onError : " + e.toString());
            }
        };

        // The first init creates the manager with -1, the same value onActivityResult passes when
        // no filterId extra is present.
        if( filterManager == null ) {
            createFilterManager(-1);
        }

        // This returns at once; the scene image is selected later from
        // imageLoadObserver.onComplete.
        loadImages();
        showFilterFragment();
    }

    /**
     * Only requests a redraw when the view exists; no shader state changes here.
     */
    private void releaseShader() {
        if(glView != null) {
            glView.requestRender();
        }
    }

    /**
     * Replaces whatever occupies filterFrame with a new FilterFragment bound to the current
     * filterManager. The commit runs synchronously and is allowed after state has been saved.
     * onDismiss shows a usage hint. onUnavailable shows a retry toast and detaches this fragment.
     */
    private void showFilterFragment() {
        getChildFragmentManager().beginTransaction().replace(filterFrame.getId(), FilterFragment.Companion.create(filterManager, new FilterFragment.FilterCallback() {
            @Override
            public void onApply() {
            }

            @Override
            public void onDismiss() {
                String message = getString(R.string.filter_favor_explain_way);
                showToast(message);
            }

            @Override
            public void onUnavailable() {
                String message = getString(R.string.problem_retry);

                showToast(true, message);
                detachFragment();
            }
        }), "frag_filter_ex").commitNowAllowingStateLoss();
    }

    public void setSightFile(File sightFile) {
        this.sightFile = sightFile;
    }

    public void setSelfieFile(File selfieFile) {
        this.selfieFile = selfieFile;
    }

    /**
     * Runs the pre-enter and post-enter hooks back to back, with no animation between them.
     */
    @Override
    protected void enterAnim(final AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    /**
     * Reports the end of the exit at once with a null Animator, so the listener must accept null.
     */
    @Override
    protected void exitAnim(final AnimatorListenerAdapter listener) {
        // 종료 애니메이션이 없으니
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    /**
     * Returns silently when the fragment has no context. Otherwise the files are prepared on the
     * IO scheduler and completion is delivered on the main thread.
     */
    private void loadImages() {

        if (getContext() == null) return;

        Completable.create(emitter -> {
            prepareImages(emitter);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(imageLoadObserver);
    }

    /**
     * Runs inside Completable.create, so any exception thrown here reaches
     * imageLoadObserver.onError instead of onComplete.
     */
    private void prepareImages(CompletableEmitter emitter) throws Exception{

        String customDirectoryName = "drawable";

        String directory = getContext().getFilesDir().getAbsolutePath() + "/" + customDirectoryName + "/";
        File folder = new File(directory);
        File fileSelfie = new File(directory + selfieFileName);
        File fileSight = new File(directory + sightFileName);

        if(!folder.exists()) {
            folder.mkdirs();
        }

        // A resource is decoded and written as PNG only when the file is absent. Later runs reuse
        // the stored copy.
        if(!fileSight.exists()) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.trial_img_scene);
            saveBitmap(fileSight, bmp, Bitmap.CompressFormat.PNG, 100);
        }

        // The file is recorded even when it already existed, so setImageSource can use it.
        setSightFile(fileSight);

        if(!fileSelfie.exists()) {
            // The locale picks the selfie variant only on the first write. After that, the stored
            // file is kept whatever the locale.
            boolean isLatin = isLatinCountry();

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), (isLatin) ? R.drawable.trial_img_selfie_b : R.drawable.trial_img_selfie_w);
            saveBitmap(fileSelfie, bmp, Bitmap.CompressFormat.PNG, 100);
        }

        setSelfieFile(fileSelfie);

        emitter.onComplete();

    }

    /**
     * Returns false and detaches the fragment for a null uri or a sample-sized image. Otherwise it
     * starts an asynchronous decode and returns true before any pixels load. Note that the uri
     * argument is only checked here; loadBitmap reads the imageUri field, so callers must set that
     * field first.
     */
    public boolean loadUri(Uri uri) {

        if (uri == null) {
            detachFragment();
            return false;
        }

        if( isSampleImage(uri.getPath()) ) {
            detachFragment();
            return false;
        }

        // Disposing the older observer makes its pending subscribe or loadBitmap see isDisposed
        // and stop.
        if (uriObserver != null && !uriObserver.isDisposed()) {
            uriObserver.dispose();
        }

        uriObserver = new DisposableObserver() {
            @Override
            public void onNext(Object o) {
                Boolean success = (Boolean) o;
                handleResult(success);
            }

            public void handleResult(Boolean success) {
                // Results arriving after the fragment is detached are dropped.
                if (isDetached()) return;

                // On failure the whole edit layout is hidden, and a red toast stays for 700 ms
                // before fading out.
                if (success == false) {
                    hideEditLayout();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showEditToast(getString(R.string.fail_load_external_picture), 700, false);
                            }
                        });
                    }
                    return;
                }
                Logger.error("");

                // Shows the editBitmap field that loadBitmap filled, because the emitted value is
                // only a flag.
                showBitmap(editBitmap);
            }

            // loadBitmap catches its own exceptions and returns false, so a failed decode normally
            // arrives in onNext.
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }
        };

        // Emits exactly one Boolean and then completes. If the observer was already disposed when
        // work starts, it emits nothing.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if(uriObserver != null) {
                    if(uriObserver.isDisposed()) {
                        return;
                    }

                    emitter.onNext(loadBitmap(uriObserver));
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(uriObserver);
        return true;
    }

    /**
     * Decodes bounds only, without allocating pixels. An image counts as a sample when either
     * dimension is exactly 512. For an unreadable file BitmapFactory reports -1 for both, so the
     * result is false.
     */
    protected boolean isSampleImage(String path) {

        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, ops);

        if( ops.outWidth == 512 || ops.outHeight == 512 ) {
            return true;
        }
        return false;
    }

    protected void hideEditLayout() {
        editLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The background is CameraSettings.colorDark on success and red on failure. The toast fades in
     * over 400 ms, stays for duration ms, fades out over 500 ms, then becomes GONE. With duration
     * 700 it is on screen for about 1600 ms. Any exception is logged, not rethrown.
     */
    public void showEditToast(String text, final int duration, boolean success) {
        try {
            toastView.setText(text);
            // Raises the toast above the GL view, which shares its parent.
            toastView.bringToFront();

            if(success) {
                toastView.setBackgroundColor(CameraSettings.colorDark);
            } else {
                toastView.setBackgroundColor(Color.parseColor("#ff4444"));
            }

            // fadein
            AnimationPlayer.forTechnique(AnimationTechnique.FadeIn).duration(400l).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    //duration and then fadeout
                    AnimationPlayer.forTechnique(AnimationTechnique.FadeOut).duration(500l).delay(duration).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toastView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(toastView);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(toastView);

        }catch(Exception ex) {
            Logger.error("error : " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Decodes in two passes: first the bounds, then the pixels with an optional sample size. It
     * checks the disposed flag after opening, after decoding and after resizing, and frees what it
     * has allocated when it stops. It returns true only when editBitmap has been replaced, so
     * after a false result the field still points at the bitmap recycled on entry.
     */
    private boolean loadBitmap(final DisposableObserver observer) {
        try {
            if (editBitmap != null && !editBitmap.isRecycled()) {
                editBitmap.recycle();
            }

            String strImgPath = imageUri.getPath();
            InputStream inStream = new FileInputStream(strImgPath);

            if(observer != null && observer.isDisposed()) {
                inStream.close();
                return false;
            }

            // The bounds pass consumes the stream, so it is closed and the file opened again for
            // the real decode.
            BitmapFactory.Options optionsView = new BitmapFactory.Options();
            optionsView.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inStream, null, optionsView);
            inStream.close();

            inStream = new FileInputStream(strImgPath);
            // Sampling

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inPreferQualityOverSpeed = true;
            // Falls back to 4000 when EngineConfig reports no texture size. With that fallback, a
            // 4032x3024 photo meets the >= test and decodes at half size, 2016x1512.
            int maxSize = EngineConfig.maxTextureSize;
            if (maxSize == 0) maxSize = 4000;
            if (optionsView.outWidth >= maxSize || optionsView.outHeight >= maxSize) {
                Logger.error("setEditImgFromUri sampling 2 : " + optionsView.outWidth + " " + optionsView.outHeight + " " + EngineConfig.maxTextureSize);
                options.inSampleSize = 2;
            }

            Bitmap temp = BitmapFactory.decodeStream(inStream, null, options);
            inStream.close();

            // A decode disposed at this point frees the fresh bitmap before giving up.
            if(observer != null && observer.isDisposed()) {
                if(temp != null && !temp.isRecycled()) {
                    temp.recycle();
                }
                return false;
            }

            // Keeps the pre-resize bitmap so it can be freed on cancellation. resizeBitmap either
            // returns it unchanged or recycles it and returns a new one.
            Bitmap decoded = temp;
            temp = resizeBitmap(temp);

            // Trims odd dimensions down to even ones, so 1001x750 becomes 1000x750. resizeBitmap
            // already evens what it scales, so this mostly affects images under the limit.
            if (temp.getWidth() % 2 != 0 || temp.getHeight() % 2 != 0) {
                Logger.error("setEditImgFromUri size % 2 is not , resizing");
                int w = temp.getWidth() - temp.getWidth() % 2;
                int h = temp.getHeight() - temp.getHeight() % 2;

                temp = Bitmap.createScaledBitmap(temp, w, h, false);
            }

            if(observer != null && observer.isDisposed()) {
                if(decoded != null && !decoded.isRecycled()) {
                    decoded.recycle();
                }
                if(temp != null && !temp.isRecycled()) {
                    temp.recycle();
                }

                ResourceRecycler.recycleAll();

                return false;
            }
            editBitmap = temp;
            return true;

        } catch (Exception e) {
            Logger.error("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();

            return false;
        }

    }

    /**
     * Detaches when the activity is gone or the bitmap is null or recycled. With no filter shader
     * yet, it waits one second, sets a BaseFilter shader and the image on the computation
     * scheduler, then fades the view in and hides the progress view on the main thread. With a
     * shader, all of this happens immediately on the calling thread.
     */
    private void showBitmap(final Bitmap bitmap) {
        if (getActivity() == null || bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }

        Logger.error("gpuimage set data imme");
        if(glView != null) {
            if(shader == null) {
                // Completable.timer emits on RxJava's computation scheduler by default, so the
                // action below runs off the main thread.
                Completable.timer(1, TimeUnit.SECONDS).subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        Completable.create(new CompletableOnSubscribe() {
                            @Override
                            public void subscribe(CompletableEmitter emitter) throws Exception {
                                if(glView != null) {
                                    glView.setShader(new FilterShader(new BaseFilter()));
                                    glView.setImage(bitmap);
                                }
                                emitter.onComplete();
                            }
                        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver(){
                            @Override
                            public void onSubscribe(Disposable disposable) {
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onComplete() {
                                if(glView != null && getActivity() != null) {
                                    ((View) glView).setAlpha(1);
                                    ((View) glView).startAnimation( AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                                }

                                if(saveProgress != null) {
                                    saveProgress.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                });
            } else {
                // Uses the filter shader already chosen, so a source switch keeps the selected
                // filter.
                glView.setImageWithShader(bitmap, null, shader, Rotation.NORMAL, false, false);
                ((View) glView).setAlpha(1);
                ((View) glView).startAnimation( AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

                if(saveProgress != null) {
                    saveProgress.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns the input untouched when both sides fit the limit, which defaults to 3000. Otherwise
     * the factor comes from the width if the width is too large, and from the height if not. The
     * result is scaled natively and each side rounded down to even. For example, a limit of 3000
     * gives a target of (int)2109.375 = 2109, and 4000x3000 scales by 0.52725 to 2109x1581, then
     * 2108x1580.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        if(bitmap == null) return null;
        int maxSize = EngineConfig.maxTextureSize;
        if (maxSize == 0) maxSize = 3000;

        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();

        if (origWidth > maxSize || origHeight > maxSize) {
            float resize;
            if (origWidth > maxSize) {
                // resize to maxSize X 0.703125
                resize = (float) ((int) (maxSize * 0.703125f)) / origWidth;
            } else {
                resize = (float) ((int) (maxSize * 0.703125f)) / origHeight;
            }
            float destWidth = origWidth * resize;
            float destHeight = origHeight * resize;

            Logger.error("GGGG checkNResizeBitmap resized bitmap before " + origWidth + " " + origHeight + " after : " + destWidth + " "+ destHeight);

            // The native object is built from the source before the source is recycled. The
            // returned bitmap comes from lib.getBitmap(), and the log line records whether it is
            // non-null.
            ImageNativeLibrary lib = new ImageNativeLibrary(bitmap);

            bitmap.recycle();
            ResourceRecycler.recycleAll();

            int resultWidth =(int)  destWidth;
            if (resultWidth % 2 == 1) resultWidth--;
            int resultHeight =(int)  destHeight;
            if (resultHeight % 2 == 1) resultHeight--;

            lib.scale(resultWidth, resultHeight, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);

            Bitmap b = lib.getBitmap();
            Logger.error("GGGG checkNResizeBitmap resized bitmap result "+(b!=null));
            return b;
        }
        return bitmap;
    }

    /**
     * Back is always consumed here and handled like the cancel button.
     */
    @Override
    public boolean onBackPressed() {

        dismissEdit();

        return true;
    }

    /**
     * super runs first; ids not listed here do nothing.
     */
    @Override
    protected void onClickView(final View v) {
        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_edit_cancel:
                dismissEdit();
                break;
            case R.id.btn_random_fx:
                if( filterManager != null ) {
                    filterManager.skipUnusableFilters();
                }
                break;
            case R.id.tv_sight:
                setImageSource(ImageSource.SIGHT);
                break;
            case R.id.tv_selfie:
                setImageSource(ImageSource.SELFIE);
                break;
        }
    }

    /**
     * Nothing happens when no listener has been set.
     */
    private void dismissEdit() {
        if (editListener != null) {
            editListener.onCancel();
        }
    }

    /**
     * Does nothing when the requested source is already current. It also does nothing while that
     * source's file is not yet prepared, and currentSource is left unchanged so a later call can
     * retry. imageUri is assigned before loadUri because loadBitmap reads the field. The chosen
     * label turns teal, the other is dimmed, and the listener is told which source was picked.
     */
    public void setImageSource(ImageSource source) {

        if( currentSource == source ) {
            return;
        }

        switch (source) {
            case SIGHT:
                if (sightFile != null) {
                    currentSource = source;
                    imageUri = Uri.fromFile(sightFile);
                    loadUri(imageUri);

                    // On the UI thread runOnUiThread runs the block at once; from any other thread
                    // it posts it.
                    if( getActivity() != null ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (sightText != null)
                                    sightText.setTextColor(Color.parseColor("#1ED8C5"));

                                if (selfieText != null)
                                    selfieText.setTextColor(Color.parseColor("#88454545"));
                            }
                        });
                    }

                    if (editListener != null) {
                        editListener.onSight();
                    }
                }
                break;
            case SELFIE:
                if (selfieFile != null) {
                    currentSource = source;
                    imageUri = Uri.fromFile(selfieFile);
                    loadUri(imageUri);

                    if( getActivity() != null ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (selfieText != null)
                                    selfieText.setTextColor(Color.parseColor("#1ED8C5"));

                                if (sightText != null)
                                    sightText.setTextColor(Color.parseColor("#88454545"));


                            }
                        });
                    }

                    if (editListener != null) {
                        editListener.onSelfie();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void setEditListener(EditListener listener) {
        editListener = listener;
    }

    /**
     * Compresses the bitmap into the file and closes the stream. An IOException is only logged, so
     * callers cannot tell a failed write from a successful one. PNG is lossless, so the quality of
     * 100 is ignored for it.
     */
    private void saveBitmap(File file, Bitmap bt, Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bt.compress(format, quality, fos);

            fos.close();
        } catch (IOException e) {
            Log.e("app", e.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Callbacks to the host: onSight and onSelfie fire after a source switch starts loading, and
     * onCancel fires from the cancel button and from back.
     */
    public interface EditListener {
        void onSight();

        void onSelfie();

        void onCancel();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_filter_experience;
    }

    /**
     * Compares the locale's country code, ignoring case, against four codes; any match selects the
     * alternate selfie drawable.
     */
    private boolean isLatinCountry() {
        String countryCode = getResources().getConfiguration().locale.getCountry();

        if( countryCode.equalsIgnoreCase("MX") || countryCode.equalsIgnoreCase("BR")
                || countryCode.equalsIgnoreCase("AR") || countryCode.equalsIgnoreCase("PE") ) {

            return true;
        }

        return false;
    }

    /**
     * Replaces any existing manager, using filterId as its starting selection, and calls
     * notifyCurrent on it right away. The selected and previewed callbacks build the same shader
     * from the filter's info. Both store it in the shader field, which showBitmap later reuses,
     * and both post a FilterState on the EventBus.
     */
    private void createFilterManager(int filterId) {
        filterManager = FilterSetStore.CandyFilterManagerFactory.create(getContext(), new CandyFilterManager.FilterListener() {
            @Override
            public void onFavoriteChanged(int filterId, boolean favored) {
            }

            @Override
            public void onFilterSelected(CandyFilter filter, int filterId) {

                FilterShader ds = new FilterShader(filterEffect.createRenderer(getContext(), filter.getInfo().getLutName(), filter.getInfo().getType(), filter.getId(), filter.getInfo().getBlendMode(), filter.getInfo().getStrength(), true));
                shader = ds;
                glView.setShader(shader);
                EventBus.getInstance().post(new CameraModels.FilterState(ds, filter, filterId, true));
            }

            @Override
            public void onFilterPreviewed(CandyFilter filter, int filterId) {
                FilterShader shader = new FilterShader(filterEffect.createRenderer(getContext(), filter.getInfo().getLutName(), filter.getInfo().getType(), filter.getId(), filter.getInfo().getBlendMode(), filter.getInfo().getStrength(), true));
                FragmentFilterExperience.this.shader = shader;
                glView.setShader(shader);

                EventBus.getInstance().post(new CameraModels.FilterState(shader, filter, filterId, true));
            }
        }, filterId);

        if( filterManager != null ) {
            filterManager.notifyCurrent();
        }
    }

    /**
     * Only request 1003 with result 2002 is handled. It rebuilds the manager from the returned
     * filterId, or -1 when the extra is absent, then replaces the FilterFragment so it binds to
     * the new manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1003:
                if( resultCode == 2002 ) {
                    int selFilterId = data.getIntExtra("filterId", -1);

                    createFilterManager(selFilterId);
                    showFilterFragment();
                }
        }
    }

    /**
     * Only onFling changes anything; the other overrides defer to the default behavior.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        public SwipeGestureListener() {

        }

        @Override
        public boolean onDown(MotionEvent e) {

            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        /**
         * Compares movement along the dominant axis with swipeThreshold. A right-to-left swipe
         * moves to the next filter and a left-to-right swipe to the previous one, both skipped
         * while the progress view is visible. Vertical swipes change no filter. Exceptions are
         * printed and the fling is still reported as handled.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // For example, dx = -200 and dy = 50 makes the fling horizontal, and e1 minus e2 =
                // 200 exceeds 120, so notifyNext runs.
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    if (e1.getX() - e2.getX() > swipeThreshold) {
                        // right to left swipe

                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        filterManager.notifyNext();

                    } else if (e2.getX() - e1.getX() > swipeThreshold) {
                        // left to right swipe

                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        filterManager.notifyPrevious();
                    }
                } else {
                    if (e1.getY() - e2.getY() > swipeThreshold) {
                        // bottom to top swipe

                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                    } else if (e2.getY() - e1.getY() > swipeThreshold) {
                        // top to bottom swipe

                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    }

}
