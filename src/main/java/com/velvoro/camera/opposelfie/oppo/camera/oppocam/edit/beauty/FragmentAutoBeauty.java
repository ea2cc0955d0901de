/*
 * Runs the platform face detector on the edit bitmap in a background task, then drives a
 * BeautyProcessor over four seek bars for face lift, big eye, nose and smile. layoutViews copies
 * the bitmap, builds the processor and the failure dialog, and starts FaceDetectTask last. Its
 * result goes to onFaceDetectResult, which either runs applyAutoBeauty or shows the dialog. A
 * visible progress bar acts as the busy lock: clicks, slider releases and process calls are
 * ignored while it shows. The blocked flag does the same while the original button is held, and
 * that button swaps the image between the input bitmap and the processor's result.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;

import io.reactivex.Single;

public class FragmentAutoBeauty extends JPBeautyFragment implements BeautyProcessor.BeautyCallback {
    private ImageView mainImage;
    private ConstraintLayout autoBeautyBottomLayout;
    private SeekBar faceliftSeekBar;
    private SeekBar bigeyeSeekBar;
    private SeekBar noseSeekBar;
    private SeekBar smileSeekBar;
    private TextView faceliftLabel;
    private TextView bigeyeLabel;
    private TextView noseLabel;
    private TextView smileLabel;
    private ProgressBar autoBeautyProgressBar;
    /**
     * Copy of the input bitmap taken in layoutViews and handed to the processor as its source, so
     * the displayed bitmap stays untouched for comparison; recycled in releaseResources.
     */
    private Bitmap originalBitmap;
    private FaceFeatures faceFeatures;
    /**
     * Filled by detectFaces on the worker thread with keys 0 to count-1; stays null until
     * detection has run or when the task was told not to proceed.
     */
    private SparseArray faces;
    private BeautyProcessor beautyProcessor;
    private Activity hostActivity;
    private CandyDialog candyDialog;
    /**
     * The three feature flags are copied from faceFeatures in applyAutoBeauty and default to
     * false, so before that point setSeekBarsEnabled leaves those three bars alone.
     */
    private boolean hasBigeye;
    private boolean hasNose;
    private boolean hasSmile;

    public FragmentAutoBeauty() {
    }

    public static FragmentAutoBeauty newInstance() {
        FragmentAutoBeauty fragment = new FragmentAutoBeauty();
        return fragment;
    }

    @Override
    protected void init() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_autobeauty;
    }

    @Override
    protected void layoutViews(View root) {
        // Posted so the check runs after layoutViews returns; an invalid bitmap detaches the
        // fragment and reports onFailed even when the early return below already skipped setup.
        root.post(()->checkFaceOrExit());

        // Bottom layout
        autoBeautyBottomLayout = (ConstraintLayout) this.root.findViewById(R.id.layout_bottom);
        ConstraintLayout.LayoutParams blpl = (ConstraintLayout.LayoutParams) autoBeautyBottomLayout.getLayoutParams();
        blpl.height = CameraSettings.bottomBarHeight;
        autoBeautyBottomLayout.setLayoutParams(blpl);

        // Root and main image share the compare listener, which consumes their touches but only
        // changes the image for btn_original.
        root.setOnTouchListener(originalTouchListener);

        // Main image view
        mainImage = (ImageView) this.root.findViewById(R.id.iv_main);
        mainImage.setOnTouchListener(originalTouchListener);

        // Seekbars
        faceliftSeekBar = (SeekBar) this.root.findViewById(R.id.sb_facelift);
        bigeyeSeekBar = (SeekBar) this.root.findViewById(R.id.sb_bigeye);
        noseSeekBar = (SeekBar) this.root.findViewById(R.id.sb_nose);
        smileSeekBar = (SeekBar) this.root.findViewById(R.id.sb_smile);
        // All bars start disabled; only the detection result decides which ones become usable.
        faceliftSeekBar.setEnabled(false);
        bigeyeSeekBar.setEnabled(false);
        smileSeekBar.setEnabled(false);
        noseSeekBar.setEnabled(false);

        faceliftLabel = (TextView) this.root.findViewById(R.id.tv_sb_facelift);
        bigeyeLabel = (TextView) this.root.findViewById(R.id.tv_sb_bigeye);
        noseLabel = (TextView) this.root.findViewById(R.id.tv_sb_nose);
        smileLabel = (TextView) this.root.findViewById(R.id.tv_sb_smile);
        smileLabel.setText(smileLabel.getText().toString().toUpperCase());

        // Progress bar
        autoBeautyProgressBar = (ProgressBar) this.root.findViewById(R.id.pb_beauty);

        // Original button
        originalButton.setOnTouchListener(originalTouchListener);
        // Kept disabled until onFaceDetectResult, so the compare view cannot be used while
        // detection runs.
        originalButton.setEnabled(false);

        // Reset & undo buttons
        undoRedoLayout = null;
        resetButton = null;
        moveButton = null;

        // Toast layout
        layout_toast = (ConstraintLayout) this.root.findViewById(R.id.layout_toast);

        // With no usable bitmap, finished is set so back presses are no longer swallowed, and the
        // rest of setup is skipped, leaving beautyProcessor and the dialog null.
        if (bitmap == null || bitmap.isRecycled()) {
            finished = true;
            showToast(true, getString(R.string.problem_retry));
            return;
        }

        // The copy keeps the source's config and mutability.
        originalBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        mainImage.setImageBitmap(bitmap);

        hostActivity = getActivity();
        beautyProcessor = new BeautyProcessor(hostActivity);

        // Built up front but shown only when detection finds no face; its dismissal notifies a
        // hosting JPActivity.
        candyDialog = new CandyDialog(hostActivity, true);
        candyDialog.setDialogType(DialogBase.DialogType.CUSTOM);
        candyDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
        candyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getActivity() != null && getActivity() instanceof JPActivity) {
                    ((JPActivity) getActivity()).onDialogDismissed();
                }
            }
        });

        // Hint label font
        helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_auto_tv_hint_font_size, new TextView[]{faceliftLabel, bigeyeLabel, noseLabel, smileLabel});

        // Sb thumb
        int sbThumbOffset = (int) helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);

        // Sb margin and padding
        int sbMarginOutside = (int) helper.getDimension(R.dimen.fragment_edit_beauty_auto_seekbar_margin_outside);
        int sbMarginInside = (int) helper.getDimension(R.dimen.fragment_edit_beauty_auto_seekbar_margin_inside);
        int sbPadLR = (int) helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
        int tvPadLR = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);
        int tvPadBottom = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);

        faceliftSeekBar.setPadding(sbPadLR, tvPadBottom, sbPadLR, tvPadBottom);
        bigeyeSeekBar.setPadding(sbPadLR, tvPadBottom, sbPadLR, tvPadBottom);
        noseSeekBar.setPadding(sbPadLR, tvPadBottom, sbPadLR, tvPadBottom);
        smileSeekBar.setPadding(sbPadLR, tvPadBottom, sbPadLR, tvPadBottom);

        faceliftSeekBar.setThumbOffset(sbThumbOffset);
        bigeyeSeekBar.setThumbOffset(sbThumbOffset);
        noseSeekBar.setThumbOffset(sbThumbOffset);
        smileSeekBar.setThumbOffset(sbThumbOffset);

        // Margins are mirrored: facelift and bigeye take the outside margin on the left, nose and
        // smile take it on the right.
        ViewGroup.MarginLayoutParams sbmlp = (ViewGroup.MarginLayoutParams) faceliftSeekBar.getLayoutParams();
        sbmlp.leftMargin = sbMarginOutside;
        sbmlp.rightMargin = sbMarginInside;
        faceliftSeekBar.setLayoutParams(sbmlp);

        sbmlp = (ViewGroup.MarginLayoutParams) bigeyeSeekBar.getLayoutParams();
        sbmlp.leftMargin = sbMarginOutside;
        sbmlp.rightMargin = sbMarginInside;
        bigeyeSeekBar.setLayoutParams(sbmlp);

        sbmlp = (ViewGroup.MarginLayoutParams) noseSeekBar.getLayoutParams();
        sbmlp.leftMargin = sbMarginInside;
        sbmlp.rightMargin = sbMarginOutside;
        noseSeekBar.setLayoutParams(sbmlp);

        sbmlp = (ViewGroup.MarginLayoutParams) smileSeekBar.getLayoutParams();
        sbmlp.leftMargin = sbMarginInside;
        sbmlp.rightMargin = sbMarginOutside;
        smileSeekBar.setLayoutParams(sbmlp);

        faceliftLabel.setPadding(tvPadLR, tvPadBottom, tvPadLR, tvPadBottom);
        bigeyeLabel.setPadding(tvPadLR, tvPadBottom, tvPadLR, tvPadBottom);
        noseLabel.setPadding(tvPadLR, tvPadBottom, tvPadLR, tvPadBottom);
        smileLabel.setPadding(tvPadLR, tvPadBottom, tvPadLR, tvPadBottom);

        smileSeekBar.setEnabled(false);
        faceliftSeekBar.setEnabled(false);
        noseSeekBar.setEnabled(false);
        bigeyeSeekBar.setEnabled(false);

        // Started only after the views, processor and dialog exist, because onFaceDetectResult and
        // applyAutoBeauty use all of them.
        new FaceDetectTask().execute();
    }

    /**
     * Relies on the inherited isBitmapValid check; editListener may be null, in which case the
     * fragment only detaches.
     */
    private void checkFaceOrExit() {
        if (!isBitmapValid()) {
            detachFragment();
            if (editListener != null) {
                editListener.onFailed();
            }
        }
    }

    @Override
    protected void onClickView(View v) {
        // Ignores clicks while exiting, while the original button is held, or while detection or a
        // processing pass has the progress bar showing.
        if (exiting) {
            return;
        }
        if (blocked) {
            return;
        }
        if (autoBeautyProgressBar != null && autoBeautyProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        super.onClickView(v);
    }

    @Override
    protected void onAnimationStateChanged(boolean starting) {
    }

    public void detachIfBitmapInvalid() {
    }

    /**
     * Shows the processor's current result only when one exists and is not recycled, then unlocks
     * the bars. Bars whose feature was not found stay disabled, because setSeekBarsEnabled skips
     * them.
     */
    @Override
    public void onStartDrag() {
        autoHide = true;

        if (mainImage != null && beautyProcessor != null) {
            if (beautyProcessor.getResultBitmap() != null && !beautyProcessor.getResultBitmap().isRecycled()) {
                mainImage.setImageBitmap(beautyProcessor.getResultBitmap());
                mainImage.invalidate();
            }
        }

        setSeekBarsEnabled(true);

        if (autoBeautyProgressBar != null) {
            autoBeautyProgressBar.setVisibility(View.INVISIBLE);
        }

        if (originalButton != null) {
            originalButton.setEnabled(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed until finished is set by the bitmap failure path, applyAutoBeauty or
        // onFaceDetectResult, so leaving during detection is not possible.
        if (!finished) {
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Called only from onFaceDetectResult after at least one face was found. Each guard returns
     * silently, and the slider listeners are attached before the faceFeatures check.
     */
    private void applyAutoBeauty() {
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        if (faceliftSeekBar == null || noseSeekBar == null || smileSeekBar == null || bigeyeSeekBar == null) {
            return;
        }

        if (beautyProcessor == null) {
            return;
        }

        // The listener is nulled by releaseResources, so no listener is attached after release.
        if (seekBarListener != null) {
            faceliftSeekBar.setOnSeekBarChangeListener(seekBarListener);
            noseSeekBar.setOnSeekBarChangeListener(seekBarListener);
            smileSeekBar.setOnSeekBarChangeListener(seekBarListener);
            bigeyeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        }

        if (faceFeatures == null) {
            return;
        }

        // The setup call receives the maxima of the facelift, nose and smile bars only, and the
        // processor calls back into this fragment.
        beautyProcessor.setup(originalBitmap, faceliftSeekBar.getMax(), noseSeekBar.getMax(), smileSeekBar.getMax(), this);
        beautyProcessor.setFaceFeatures(faceFeatures);

        // These flags must be set here, because the final enable step in onFaceDetectResult reads
        // them right after this method returns.
        hasBigeye = faceFeatures.hasBigeye();
        hasNose = faceFeatures.hasNose();
        hasSmile = faceFeatures.hasSmile();

        // Each feature present is applied with the bar's current progress and false as second
        // argument, unlike the slider handler which passes true; applyAll follows. Missing
        // features get their bar disabled and zeroed, so a stale progress value is not shown.
        if (faces.size() != 0) {
            beautyProcessor.applyFaceLift(faceliftSeekBar.getProgress(), false);
            if (hasNose) {
                beautyProcessor.applyNose(noseSeekBar.getProgress(), false);
            } else {
                noseSeekBar.setEnabled(false);
                noseSeekBar.setProgress(0);
            }

            if (hasBigeye) {
                beautyProcessor.applyBigeye(bigeyeSeekBar.getProgress(), false);
            } else {
                bigeyeSeekBar.setEnabled(false);
                bigeyeSeekBar.setProgress(0);
            }

            if (hasSmile) {
                beautyProcessor.applySmile(smileSeekBar.getProgress(), false);
            } else {
                smileSeekBar.setEnabled(false);
                smileSeekBar.setProgress(0);
            }

            beautyProcessor.applyAll();
        }

        finished = true;
    }

    /**
     * Only a finished drag triggers work, so the processor runs once per release rather than on
     * every progress step.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (exiting) {
                return;
            }
            if (blocked) {
                return;
            }
            if (autoBeautyProgressBar == null) {
                return;
            }
            if (autoBeautyProgressBar.getVisibility() == View.VISIBLE) {
                return;
            }

            // Bars and the original button stay locked while autoBeautyProgressBar is visible; onStartDrag
            // re-enables them and hides the bar when the processor reports back.
            setSeekBarsEnabled(false);
            autoBeautyProgressBar.setVisibility(View.VISIBLE);

            if (originalButton != null) {
                originalButton.setEnabled(false);
            }

            // Dispatches on the bar's view id; an id outside the four bars still leaves the bars
            // locked and the progress bar showing.
            switch (seekBar.getId()) {
                case R.id.sb_facelift:
                    if (beautyProcessor != null) {
                        beautyProcessor.applyFaceLift(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.sb_bigeye:
                    if (beautyProcessor != null) {
                        beautyProcessor.applyBigeye(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.sb_nose:
                    if (beautyProcessor != null) {
                        beautyProcessor.applyNose(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.sb_smile:
                    if (beautyProcessor != null) {
                        beautyProcessor.applySmile(seekBar.getProgress(), true);
                    }
                    break;
            }
        }
    };

    /**
     * Press-and-hold compare: ACTION_MASK strips the pointer index bits, so multi-touch down and
     * up events map to the plain cases. While held, blocked makes clicks, slider releases and
     * process calls return early.
     */
    View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }

            if (v.getId() == R.id.btn_original) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        blocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            mainImage.setImageBitmap(bitmap);
                            mainImage.invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        blocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        if (beautyProcessor.getResultBitmap() != null && !beautyProcessor.getResultBitmap().isRecycled()) {
                            mainImage.setImageBitmap(beautyProcessor.getResultBitmap());
                            mainImage.invalidate();
                        }
                        break;
                }
            }

            // Returning true for every touch keeps the gesture stream coming, so the matching UP
            // or CANCEL reaches this listener and restores the result.
            return true;
        }
    };

    /**
     * The facelift bar always follows enable, while the other three change only when their feature
     * was found. With hasNose false, for example, the nose bar keeps the disabled state set in
     * applyAutoBeauty.
     */
    private void setSeekBarsEnabled(boolean enable) {
        if (faceliftSeekBar != null) {
            faceliftSeekBar.setEnabled(enable);
        }

        if (noseSeekBar != null && hasNose) {
            noseSeekBar.setEnabled(enable);
        }

        if (bigeyeSeekBar != null && hasBigeye) {
            bigeyeSeekBar.setEnabled(enable);
        }

        if (smileSeekBar != null && hasSmile) {
            smileSeekBar.setEnabled(enable);
        }
    }

    /**
     * Releases the processor, recycles the source copy and the bitmaps under root, and drops the
     * listeners, face list, features and dialog.
     */
    @Override
    protected void releaseResources() {
        if (beautyProcessor != null) {
            beautyProcessor.release();
            beautyProcessor = null;
        }

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        if (root != null) {
            BitmapUtil.recycleViews(root);
        }

        seekBarListener = null;
        originalTouchListener = null;

        if (faces != null) {
            faces.clear();
            faces = null;
        }

        faceFeatures = null;
        candyDialog = null;
    }

    /**
     * Returns null instead of a Single when the compare button is held, the source is unusable, or
     * a pass is already running. Otherwise it shows the progress bar, and hides it again with GONE
     * only when the processor returns no Single.
     */
    public Single<Bitmap> process(Bitmap src) {
        if (blocked) {
            return null;
        }

        if (src == null || src.isRecycled()) {
            return null;
        }

        if (autoBeautyProgressBar != null) {
            if (autoBeautyProgressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                autoBeautyProgressBar.setVisibility(View.VISIBLE);
            }
        }

        Single<Bitmap> resultObservable = beautyProcessor.process(src);
        if (resultObservable == null && autoBeautyProgressBar != null) {
            autoBeautyProgressBar.setVisibility(View.GONE);
        }

        return resultObservable;
    }

    /**
     * onPreExecute runs on the UI thread before detection. If a hosting CandyActivity refuses with
     * canProceed(false, true), proceed is cleared. detectFaces then returns at once, faces stays
     * null and the result takes the failure path.
     */
    private class FaceDetectTask extends AsyncTask<Void, Void, Void> {
        private boolean proceed = true;

        @Override
        protected Void doInBackground(Void... params) {
            return detectFaces(params);
        }

        @Override
        protected void onPreExecute() {
            if (hostActivity != null && hostActivity instanceof CandyActivity) {
                CandyActivity ca = (CandyActivity) hostActivity;

                if (!ca.canProceed(false, true)) {
                    proceed = false;
                    return;
                }
            }

            // The progress bar and the disabled original button mark detection as running;
            // onFaceDetectResult undoes both on either outcome.
            if (autoBeautyProgressBar != null) {
                autoBeautyProgressBar.setVisibility(View.VISIBLE);
            }

            if (originalButton != null) {
                originalButton.setEnabled(false);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            deliverResult(aVoid);
        }

        /**
         * Looks for faces with the platform face detector (it needs an RGB_565 bitmap of even
         * width) and fills faces and faceFeatures from the first one found.
         */
        protected Void detectFaces(Void... param) {
            if (proceed) {
                if (bitmap == null || bitmap.isRecycled()) {
                    Logger.error("FaceDetector : bitmap is null or recycled");
                    return null;
                }
            } else {
                return null;
            }

            // Clearing the lowest bit rounds the width down to even: 1081 becomes 1080, while 1080
            // stays as is. The crop drops at most one column on the right.
            int width = bitmap.getWidth() & ~1;
            // The cropped region is copied into a new immutable RGB_565 bitmap for the detector.
            Bitmap rgb = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight()).copy(Bitmap.Config.RGB_565, false);
            // At most four faces are searched for, so count is between 0 and 4 and only found[0]
            // to found[count-1] are filled.
            FaceDetector.Face[] found = new FaceDetector.Face[4];
            int count = new FaceDetector(rgb.getWidth(), rgb.getHeight(), found.length).findFaces(rgb, found);
            // The temporary detector copy is recycled right away; the Face results are kept in
            // found.
            rgb.recycle();
            SparseArray<FaceDetector.Face> result = new SparseArray<>();
            for (int i = 0; i < count; i++) {
                result.put(i, found[i]);
            }
            // Written on the worker thread and read on the UI thread after onPostExecute, which
            // AsyncTask runs once doInBackground has returned.
            faces = result;
            if (count > 0) {
                // Features come from the first face only, measured against the even-width crop so
                // their coordinates match the detector's frame.
                faceFeatures = new FaceFeatures(found[0], width, bitmap.getHeight());
            }
            return null;
        }

        /**
         * onPostExecute already runs on the main thread, so the direct branch is the normal path.
         * Off the main thread, the result is posted through the hosting Activity, and only logged
         * when the context is null or not an Activity.
         */
        protected void deliverResult(Void result) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (getContext() != null) {
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentAutoBeauty.this.onFaceDetectResult();
                            }
                        });
                    } else {
                        Logger.error("Error : Context is not activity");
                    }
                } else {
                    Logger.error("Error : Context is null");
                }
            } else {
                onFaceDetectResult();
            }
        }
    }

    /**
     * Success shows the bitmap, enables the facelift bar (the feature flags are not yet set) and
     * runs applyAutoBeauty. Failure shows the dialog. Both paths then hide the progress bar,
     * re-enable the original button and mark the fragment finished.
     */
    private void onFaceDetectResult() {
        if (faces != null && faces.size() > 0) {
            Logger.error("Success. Face size : " + faces.size());

            if (mainImage != null) {
                mainImage.setImageBitmap(bitmap);
                mainImage.invalidate();
            }
            setSeekBarsEnabled(true);
            applyAutoBeauty();
        } else {
            Logger.error("Face detect failed");
            if (mainImage != null && bitmap != null && !bitmap.isRecycled()) {
                mainImage.setImageBitmap(bitmap);
            }
            setSeekBarsEnabled(false);
            if (candyDialog != null) {
                candyDialog.show();
            }
        }

        if (autoBeautyProgressBar != null) {
            autoBeautyProgressBar.setVisibility(View.INVISIBLE);
        }

        if (originalButton != null) {
            originalButton.setEnabled(true);
        }

        // This final pass overrides the earlier enable calls. With a face found but no smile, for
        // example, the smile bar ends disabled while facelift ends enabled.
        boolean detected = faces != null && faces.size() > 0;
        smileSeekBar.setEnabled(detected && hasSmile);
        faceliftSeekBar.setEnabled(detected);
        noseSeekBar.setEnabled(detected && hasNose);
        bigeyeSeekBar.setEnabled(detected && hasBigeye);

        finished = true;
    }
}
