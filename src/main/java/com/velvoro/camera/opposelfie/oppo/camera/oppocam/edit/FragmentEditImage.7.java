package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.ObjectAnimator;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;

public class FragmentEditImage extends EditFragment
        implements EditController.EditCallback, StartPointSeekBar.OnSeekListener {

    private ImageView guideButton, decorationIcon;
    private ObjectAnimator fadeOutAnimator, fadeInAnimator;
    private ScaleTextView cropButton, ratioLabel, beautyButton, bodyButton;

    private ConstraintLayout sidePanel, whiteningPanel, bottomPanel;
    private ImageFilter adSettings, effectSlot3;
    private ProgressBar progressBar;

    private StartPointSeekBar startPointSeekBar;
    private ScaleTextView captionView;
    private View shadowView;
    private View rootView;
    private EngineView engineView;
    private ScaleImageView okButton, cancelButton, optionButton, menuButton;

    private CustomHorizontalScrollView beautyScroll, bodyScroll;
    private EditListener editListener2;

    private SaveState saveState = SaveState.SAVED;
    private int baseValue = 120;
    private boolean hasChanges2;
    private boolean fromAlbum, canDetach, fromEdit;

    private ConstraintLayout cropPanel;
    private StartPointSeekBar cropSeekbar;
    private ScaleTextView defaultTab, decorationTab, backLabel, cropLabel, femaleAbsButton,
            armLabel, legLabel, confirmButton, blurLabel, blemishLabel;
    private TextView titleText, descriptionText, filterLabelSubText;
    private ConstraintLayout beautyTitleLayout, beautyView, bodyView;
    private boolean hasActiveTool;
    // true opens the face-lift tool as liquify
    private boolean faceLiftPending;
    private TextView beautyTitleText;

    private void showEditPanel() {
        // A visible shadow view blocks this entry point, so taps made while an overlay is up are
        // ignored.
        if (shadowView != null && shadowView.getVisibility() == View.VISIBLE){
            return;
        }

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("edit_click", EventTracker.EventType.ACTION);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // A tap on the open side panel closes it instead of reloading, so the edit button toggles
        // the panel.
        if (sidePanel.isShown()) {
            animateEditPanel(false);
            return;
        }

        // The spinner is shown before the bitmap check so it covers the async load. Every path
        // below hides it again: the else branch, onStart2 and onCancel.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // A null or recycled shared bitmap means the image must be reloaded before the panel can
        // open. The panel animates and the spinner hides only in onStart2 once loading succeeds;
        // onCancel only hides the spinner.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            // The error toast appears only when unsaved edits were pending, because those edits
            // are lost with the recycled bitmap.
            if (saveState == SaveState.NEED_SAVE) {
                showToast(true, getString(R.string.error_edit_bitmap_recycle));
            }
            loadExternalImageAsync(new PanelListener() {
                @Override
                public void onStart2() {
                    animateEditPanel(true);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // The bitmap is still valid, so the GPU preview is shown synchronously and no load is
            // needed.
            showGpuImage();
            animateEditPanel(true);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void onStickerClick() {
        if(engineView == null){
            return;
        }

        if (shadowView != null && shadowView.getVisibility() == View.VISIBLE){
            return;
        }

        // Returns if a sticker screen is already showing, so it is not opened twice.
        if (isStickerShowing()) {
            return;
        }

        try {
            EventTracker.getInstance(getActivity()).logTypedEvent("sticker_click", EventTracker.EventType.ACTION, "click_source", "edit");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Reload path for stickers. The title layout is set only in the synchronous branch, so
        // after an async reload the title is not updated.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            loadExternalImageAsync(new PanelListener() {
                @Override
                public void onStart2() {
                    setSaveButtonShown(true);
                    showFragment("frag_sticker", false);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            showGpuImage();
            // The save button is shown before the sticker fragment opens so that placed stickers
            // can be saved.
            setSaveButtonShown(true);
            if (beautyTitleLayout != null) {
                beautyTitleText.setText(R.string.sticker);
                guideButton.setVisibility(View.GONE);
                beautyTitleLayout.setVisibility(View.VISIBLE);
            }
            showFragment("frag_sticker", false);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void onFilterClick() {
        if(engineView == null){
            return;
        }

        if (shadowView != null && shadowView.getVisibility() == View.VISIBLE){
            return;
        }

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("filter_click", EventTracker.EventType.ACTION, "click_source", "edit");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The filter screen uses the same reload-or-show pattern as stickers, without touching the
        // save button.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            loadExternalImageAsync(new PanelListener() {
                @Override
                public void onStart2() {
                    showFragment("frag_filter", false);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            showGpuImage();
            if (beautyTitleLayout != null) {
                beautyTitleText.setText(R.string.filter);
                guideButton.setVisibility(View.GONE);
                beautyTitleLayout.setVisibility(View.VISIBLE);
            }
            showFragment("frag_filter", false);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void onBeautyClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            // The flag is cleared even though nothing opens, so a later tap with a valid bitmap
            // opens face-lift rather than liquify.
            faceLiftPending=false;
            return;
        }
        // Returns if a face-lift fragment already exists, so repeated taps never stack a second
        // copy.
        if (getFaceLiftFragment() != null) {
            return;
        }
        // The analytics sub_category follows the same flag as the title below: "liquify" when the
        // flag is set, "facelift" otherwise, so both branches must change together.
        if (faceLiftPending) {
            try {
                EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "liquify");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            try {
                EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "facelift");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(faceLiftPending ? R.string.liquify : R.string.face_lift);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_facelift", false);
    }

    private void onSpringClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getSpringFragment() != null) {
            return;
        }
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "spring");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.spring);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_spring", false);
    }

    private void onWaistClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getWaistFragment() != null) {
            return;
        }
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "waist");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.waist);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_waist", false);
    }

    private void onPelvisClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getPelvisFragment() != null) {
            return;
        }
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "pelvis");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.pelvis);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_pelvis", false);
    }

    private void onNoseClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getNoseFragment() != null) {
            return;
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.nose_lift);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }

        // The nose screen opens before its event is logged, so a failure in logging never blocks
        // the screen. The blemish screen does the same.
        showFragment("frag_nose", false);

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "nose");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    private void onWhiteningClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled() || engineView == null) {
            return;
        }

        // Returns if the panel is missing or already visible. This keeps the filter and the slider
        // from being reset while whitening is in use.
        if (whiteningPanel == null || whiteningPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        // Ripple listeners are turned off while the inline whitening panel is open. They are not
        // restored in this method.
        setRippleListeners(false);

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.whitenning);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        animateViewVisibility(true, whiteningPanel);
        // The filter is attached before the slider is zeroed, so the value 0.0 applies to the
        // whitening filter rather than to a previous one.
        setWhiteningFilter();
        startPointSeekBar.setValue(0.0);

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "whitening");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void onFemaleAbsClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "fabs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_female_abs);
            // The guide button follows the "is_enable_abs_guide" preference, which defaults to
            // true. The abs, breast and pecs screens share this one key.
            guideButton.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_female_abs", false);
    }

    private void onMaleAbsClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "mabs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_male_abs);
            guideButton.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_male_abs", false);
    }

    private void onFemaleBreastClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "female_breast");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_female_breast);
            guideButton.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_female_breast", false);
    }

    private void showSkintone(String tag) {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "skintone");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.abs_edit_skintone);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        // The caller passes the fragment tag, so one title and one analytics event serve every
        // skintone variant.
        showFragment(tag, false);
    }

    private void onPecsClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "pecs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_pecs);
            guideButton.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_chest", false);
    }

    private void onSexyClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "sexy");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_sexy);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_breast", false);
    }

    private void onBlemishClick(){
        // The duplicate check uses the blur fragment, because blemish editing is hosted under
        // "frag_blur".
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getBlurFragment() != null) {
            return;
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.blemishes);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_blur", false);

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "blemish");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void onSofteningClick(){
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled() || engineView == null) {
            return;
        }

        // Smoothing reuses the crop panel and its seekbar. A visible crop panel therefore means
        // smoothing, or crop, is already active.
        if (cropPanel == null || cropPanel.getVisibility() == View.VISIBLE) {
            return;
        }

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "softening");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        setRippleListeners(false);

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.face_smoothing);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        animateViewVisibility(true, cropPanel);

        // As with whitening, the filter is set first and then the slider is reset to 0.0.
        setSkinSmoothFilter();
        if (cropSeekbar != null) {
            cropSeekbar.setValue(0.0);
        }
    }

    private void finishEditIfReady() {
        // Finishing needs a live bitmap. With a null or recycled one, nothing happens.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            return;
        }

        finishCurrentEdit();
    }

    private void saveFromSource() {
        // Saving is refused while a tool is active or the bitmap is gone, so half-applied tool
        // state is never saved.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || hasActiveTool) {
            return;
        }
        // The event label records where the image came from: "edit" for album images, "shot" for a
        // fresh capture. For a live preview the label depends on the capture and location flags.
        // Every branch ends in the same save dialog.
        if (fromAlbum) {
            sendSaveEvent("edit");
            showSaveDialog();
        } else if (CameraSettings.isPreviewing) {
            if (CameraSettings.isCapturing) {
                sendSaveEvent("noah");
            } else {
                if (CameraSettings.isLocationOn) {
                    sendSaveEvent("aimera");
                } else {
                    sendSaveEvent("etc");
                }
            }
            showSaveDialog();
        } else {
            sendSaveEvent("shot");
            showSaveDialog();
        }
    }

    @Override
    protected void onConfirmed() {
        super.onConfirmed();
        // The activity can be gone by the time confirm fires. Both casts below depend on it being
        // non-null.
        if (getActivity() == null) {
            return;
        }

        // Album hosts refresh their storage status and save path before the generic confirm
        // callback runs.
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).refreshStorageStatus();
            ((ActivityAlbum) getActivity()).checkSavePath();
        }

        // Only images that did not come from the album set canDetach, so album edits keep this
        // fragment attached after confirming.
        if (!fromAlbum) {
            canDetach = true;
        }

        ((JPActivity) getActivity()).onEditConfirmed();
    }

    @Override
    protected void onExit() {
        super.onExit();
        // When this fragment was opened from an edit, the photo URI is cleared and changes are
        // marked, and saveOrExit decides what happens next. Otherwise the current URI is handed to
        // the listener for sharing.
        if (fromEdit) {
            CameraSettings.photoUri = null;
            hasChanges2 = true;
            saveOrExit();
        } else {
            if (editListener2 != null) {
                editListener2.onShared(CameraSettings.photoUri);
            }
        }
    }

    /**
     * SAVED is the initial state. NEED_SAVE marks edits that would be lost if the bitmap were
     * recycled.
     */
    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    /**
     * Callback for an async image load: onStart2 runs once the image is ready, and onCancel runs
     * when loading is abandoned.
     */
    public interface PanelListener {

        void onStart2();

        void onCancel();
    }

    public interface FinishListener {

        void onFinish();
    }

    /**
     * Holds a label with an int start and end. The getters return the constructor values
     * unchanged.
     */
    public static class ItemInfo {
        private String label;
        private int start, end;

        public ItemInfo(String label, int start, int end) {
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public String getLabel() {
            return label;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }
    }

    /**
     * Immutable pair of ints. The values are fixed at construction.
     */
    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }
}
