/*
 * Lets the user place one of ten body-shape sticker overlays on a photo, chosen from a horizontal
 * list, then stretch, reshape, move and tune its opacity and saturation before rendering the
 * result. layoutViews binds the views, sizes the list and panels, fills the sticker list for the
 * current BodyType and hands the bitmap to ControllerView, which draws and renders the overlay.
 * List callbacks choose or download a sticker, two sliding panels (edit and adjust) hold the
 * controls, and onBackPressed closes them in a fixed order. process later renders the final bitmap
 * through the controller on a background thread.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.elvaren.base.ui.ScaleImageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyAdapter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.DownloadWithAdFragment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class FragmentAbs extends JPBeautyFragment implements SeekBar.OnSeekBarChangeListener, BeautyAdapter.OnBeautyItemListener {

    /**
     * Picks which of four ten-item sticker sets and which guide layoutViews loads.
     */
    public enum BodyType {
        MALE, FEMALE, PECS, FEMALE_BREAST
    }

    private ConstraintLayout rootLayout;
    private RecyclerView absList;
    private Space bottomSpace;
    private ControllerView controller;
    private ConstraintLayout editMenuLayout;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout editPanel;
    private ImageView closeButton;
    private ConstraintLayout editModeButton;
    private ConstraintLayout adjustButton;
    private ImageView editModeIcon;
    private TextView editModeLabel;
    private SeekBar opacitySeekBar;
    private SeekBar saturationSeekBar;
    private ScaleImageView directOpacityButton;
    private ConstraintLayout downloadLayout;

    /**
     * Holds the stickers for the current body type; index i is the sticker at adapter position i +
     * 1, because position 0 is treated as "no sticker".
     */
    private ArrayList<BeautyItem> items = new ArrayList<>();
    private BeautyAdapter adapter;

    /**
     * Read from preferences in layoutViews; when true, the guide for the body type is posted
     * instead of the empty event.
     */
    private boolean guideEnabled = true;
    /**
     * Read only in layoutViews, so setBodyType must be called before the view is laid out;
     * otherwise the MALE set is used.
     */
    private BodyType bodyType = BodyType.MALE;

    public static FragmentAbs newInstance() {
        return new FragmentAbs();
    }

    public void setBodyType(final BodyType bodyType) {
        this.bodyType = bodyType;
    }



    @Override
    protected void init() {
        undoRedoEnabled = true;
    }

    @Override
    protected void layoutViews(View v) {
        super.layoutViews(v);
        // Defaults to true, so the guide is shown until that preference is stored as false.
        guideEnabled = getPref().getBoolean("is_enable_abs_guide", true);

        // Clears the base class's undo/redo layout and reset button references, leaving this
        // screen without those controls.
        undoRedoLayout = null;
        resetButton = null;

        rootLayout = v.findViewById(R.id.root_layout);
        absList = v.findViewById(R.id.list_abs);
        bottomSpace = v.findViewById(R.id.space_bottom);
        editMenuLayout = v.findViewById(R.id.layout_edit_menu);
        editPanel = v.findViewById(R.id.layout_edit);
        adjustLayout = v.findViewById(R.id.layout_adjust);
        // A no-op listener keeps taps on the adjust panel from falling through to views beneath
        // it.
        adjustLayout.setOnClickListener(FragmentAbs::ignoreClick);
        closeButton = v.findViewById(R.id.btn_edit_close);
        closeButton.setOnClickListener(this::onEditCloseClick);
        editModeButton = v.findViewById(R.id.btn_edit_mode);
        editModeButton.setOnClickListener(this::onEditModeClick);
        adjustButton = v.findViewById(R.id.btn_edit_adjust);
        adjustButton.setOnClickListener(this::onAdjustClick);
        directOpacityButton = v.findViewById(R.id.btn_direct_opacity);
        directOpacityButton.setOnClickListener(this::onEditPanelClick);
        editModeLabel = v.findViewById(R.id.tv_edit_mode);
        editModeIcon = v.findViewById(R.id.iv_edit_mode);
        opacitySeekBar = v.findViewById(R.id.sb_opacity);
        opacitySeekBar.setOnSeekBarChangeListener(this);
        saturationSeekBar = v.findViewById(R.id.sb_saturation);
        saturationSeekBar.setOnSeekBarChangeListener(this);

        // Heights come from CameraSettings; the edit panel is made centerY + bottomSpaceHeight
        // tall, so sliding it up by its own height lifts it by that amount.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(rootLayout);
        cs.constrainHeight(absList.getId(), CameraSettings.absListHeight);
        cs.constrainHeight(bottomSpace.getId(), CameraSettings.bottomSpaceHeight);
        cs.constrainHeight(editPanel.getId(),
                CameraSettings.centerY + CameraSettings.bottomSpaceHeight);
        cs.applyTo(rootLayout);

        controller = v.findViewById(R.id.controller);
        // The controller needs the bitmap and preview size from the base fragment before any
        // sticker can be set on it.
        controller.setup(bitmap, previewSize, this);

        switch (bodyType) {
            case MALE:
                items.add(new BeautyItem(R.drawable.thumb_abs_male_01, R.drawable.abs_male_01));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_02, R.drawable.abs_male_02));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_03, R.drawable.abs_male_03));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_04, R.drawable.abs_male_04));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_05, R.drawable.abs_male_05));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_06, R.drawable.abs_male_06));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_07, R.drawable.abs_male_07));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_08, R.drawable.abs_male_08));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_09, R.drawable.abs_male_09));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_10, R.drawable.abs_male_10));

                if (guideEnabled) {
                    // Appends a per-type suffix to className before posting the guide, so each
                    // body type has its own guide name.
                    className = getClass().getSimpleName() + "male";
                    postFragmentEvent(R.raw.guide_abs_male, R.string.guide_abs);
                }
                break;
            case FEMALE:
                items.add(new BeautyItem(R.drawable.thumb_abs_female_01, R.drawable.abs_female_01));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_02, R.drawable.abs_female_02));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_03, R.drawable.abs_female_03));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_04, R.drawable.abs_female_04));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_05, R.drawable.abs_female_05));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_06, R.drawable.abs_female_06));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_07, R.drawable.abs_female_07));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_08, R.drawable.abs_female_08));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_09, R.drawable.abs_female_09));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_10, R.drawable.abs_female_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() + "female";
                    postFragmentEvent(R.raw.guide_abs_female, R.string.guide_abs);
                }
                break;
            case PECS:
                items.add(new BeautyItem(R.drawable.thumb_chest_01, R.drawable.chest_01));
                items.add(new BeautyItem(R.drawable.thumb_chest_02, R.drawable.chest_02));
                items.add(new BeautyItem(R.drawable.thumb_chest_03, R.drawable.chest_03));
                items.add(new BeautyItem(R.drawable.thumb_chest_04, R.drawable.chest_04));
                items.add(new BeautyItem(R.drawable.thumb_chest_05, R.drawable.chest_05));
                items.add(new BeautyItem(R.drawable.thumb_chest_06, R.drawable.chest_06));
                items.add(new BeautyItem(R.drawable.thumb_chest_07, R.drawable.chest_07));
                items.add(new BeautyItem(R.drawable.thumb_chest_08, R.drawable.chest_08));
                items.add(new BeautyItem(R.drawable.thumb_chest_09, R.drawable.chest_09));
                items.add(new BeautyItem(R.drawable.thumb_chest_10, R.drawable.chest_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() + "chest";
                    postFragmentEvent(R.raw.guide_chest, R.string.guide_abs);
                }
                break;
            case FEMALE_BREAST:
                items.add(new BeautyItem(R.drawable.thumb_breast_01, R.drawable.breast_01));
                items.add(new BeautyItem(R.drawable.thumb_breast_02, R.drawable.breast_02));
                items.add(new BeautyItem(R.drawable.thumb_breast_03, R.drawable.breast_03));
                items.add(new BeautyItem(R.drawable.thumb_breast_04, R.drawable.breast_04));
                items.add(new BeautyItem(R.drawable.thumb_breast_05, R.drawable.breast_05));
                items.add(new BeautyItem(R.drawable.thumb_breast_06, R.drawable.breast_06));
                items.add(new BeautyItem(R.drawable.thumb_breast_07, R.drawable.breast_07));
                items.add(new BeautyItem(R.drawable.thumb_breast_08, R.drawable.breast_08));
                items.add(new BeautyItem(R.drawable.thumb_breast_09, R.drawable.breast_09));
                items.add(new BeautyItem(R.drawable.thumb_breast_10, R.drawable.breast_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() + "female_breast";
                    postFragmentEvent(R.raw.guide_female_breast, R.string.guide_female_breast);
                }
                break;
        }

        downloadLayout = v.findViewById(R.id.ly_download);

        // With the guide off, an event with -1 for both resources is still posted.
        if (!guideEnabled) {
            postFragmentEvent(-1, -1);
        }

        // The adapter gets the body type name, the same prefix used for the unlock preference key
        // written in onSelected.
        adapter = new BeautyAdapter(getContext(), items, bodyType.name(), this);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        absList.setLayoutManager(llm);
        absList.setAdapter(adapter);

        originalButton.setOnTouchListener(originalTouchListener);

        moveButton.setOnClickListener(this::onOverlayClick);

        // Until this is set, onBackPressed swallows the back key.
        finished = true;
    }

    // Swallows clicks on the adjust panel.
    private static void ignoreClick(View v) {}

    /**
     * Closes only the top panel: the adjust panel if visible, else the edit panel.
     */
    private void onEditCloseClick(View v) {
        if (adjustLayout.getVisibility() == View.VISIBLE) {
            animateAdjustPanel(false);
        } else {
            animateEditPanel(false);
        }
    }

    private void onEditModeClick(View v) {
        if (controller != null) {
            updateEditMode(controller.switchMode());
        }
    }

    private void onAdjustClick(View v) {
        animateAdjustPanel(true);
    }

    /**
     * Bound to the direct opacity button: opens the edit panel if needed, then toggles the adjust
     * panel inside it.
     */
    private void onEditPanelClick(View view) {
        if (editPanel.getVisibility() != View.VISIBLE) {
            animateEditPanel(true);
        }

        animateAdjustPanel(adjustLayout.getVisibility() != View.VISIBLE);
    }

    /**
     * Bound to the move button: closes both panels first, then flips move mode and tells the
     * controller. The direct opacity button is hidden while moving, since selection and panels are
     * locked then.
     */
    private void onOverlayClick(View v) {
        if (adjustLayout.getVisibility() == View.VISIBLE) {
            animateAdjustPanel(false);
        }

        if (editPanel.getVisibility() == View.VISIBLE) {
            animateEditPanel(false);
        }

        if (controller == null) return;

        toggleMoveMode();
        controller.setMoving(moveMode);
        if (directOpacityButton != null) {
            directOpacityButton.setVisibility(moveMode ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onAnimationStateChanged(boolean active) {
        exiting = active;
    }

    /**
     * Handles back in priority order: the download overlay (kept while downloading, removed
     * otherwise), the adjust panel, the edit panel, an unfinished layout, move mode, and only then
     * the base class. Each earlier case returns true so back does only one thing per press.
     */
    @Override
    public boolean onBackPressed() {
        if (findDownloadFragment() != null) {
            if (findDownloadFragment().isDownloading()) return true;

            findDownloadFragment().remove();
            return true;
        }

        if (adjustLayout.getVisibility() == View.VISIBLE) {
            animateAdjustPanel(false);
            return true;
        }

        if (editPanel.getVisibility() == View.VISIBLE) {
            animateEditPanel(false);
            return true;
        }

        if (!finished) return true;

        if (moveMode) {
            toggleMoveMode();
            controller.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Returns false in move mode so the list does not change selection. Position 0 or less clears
     * the sticker (resource -1) and hides the opacity button; position 3, for example, loads
     * items.get(2)'s label resource.
     */
    @Override
    public boolean onSelectRequested(final int position) {
        if (moveMode) return false;

        if (directOpacityButton != null) {
            directOpacityButton.setVisibility(position <= 0 ? View.GONE : View.VISIBLE);
        }

        if (controller != null) {
            controller.setResource(position > 0 ? items.get(position - 1).getLabelResId() : -1);
        }

        return true;
    }

    /**
     * Tapping the selected sticker again opens the edit panel, except in move mode.
     */
    @Override
    public void onReselected() {
        if (moveMode) return;

        animateEditPanel(true);
    }

    /**
     * Shows a download overlay for the sticker's icon. When its completion animation ends, the
     * preference key bodyType + "lock" + position (e.g. "MALElock3") is set to false, the adapter
     * unlocks that item and refreshes, and the sticker is applied through onSelectRequested.
     * Position must be at least 1 because of the position - 1 index.
     */
    @Override
    public void onSelected(final int position) {
        downloadLayout.bringToFront();
        DownloadWithAdFragment f = DownloadWithAdFragment.newFragment(items.get(position - 1).getIconResId(),
                "place_edit_abs_sticker_download");
        f.setDownloadCompleteListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener may fire after the view is gone; a null adapter means there is
                // nothing left to update.
                if (adapter == null) return;
                if (getContext() != null) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).
                            edit().putBoolean(bodyType.name() + "lock" + position, false).apply();
                }
                adapter.unlock(position);
                adapter.notifyDataSetChanged();
                onSelectRequested(position);
            }
        });
        // Replacing under a fixed tag keeps at most one download overlay, which
        // findDownloadFragment finds by that tag; commitAllowingStateLoss lets the commit run even
        // after state has been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ly_download, f, DownloadWithAdFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    private DownloadWithAdFragment findDownloadFragment() {
        return (DownloadWithAdFragment) getChildFragmentManager()
                .findFragmentByTag(DownloadWithAdFragment.class.getSimpleName());
    }

    /**
     * A GONE panel is made INVISIBLE first so it is laid out and has a height. The slide is posted
     * so it runs after that layout pass, when getHeight is no longer 0.
     */
    private void animateEditPanel(final boolean flag) {
        if (flag) {
            if (editPanel.getVisibility() == View.GONE) {
                editPanel.setVisibility(View.INVISIBLE);
            }

            rootLayout.bringChildToFront(editPanel);

            editPanel.post(this::slideInEditPanel);
        } else {
            editPanel.post(this::slideOutEditPanel);
        }
    }

    private void slideInEditPanel() {
        editPanel.setVisibility(View.VISIBLE);

        // Animates from the current offset to minus the panel height, so a half-open panel
        // continues smoothly instead of jumping back.
        ValueAnimator va = ValueAnimator.ofFloat(editPanel.getTranslationY(), -editPanel.getHeight());
        ConstraintSet cs = new ConstraintSet();
        va.addUpdateListener(val -> onEditPanelSlideIn(cs, val));
        va.setDuration(300L);
        va.setInterpolator(new DecelerateInterpolator());
        va.start();
    }

    /**
     * Re-cloning the root on every frame keeps the panel's other constraints current, and applying
     * the set writes the new translationY for that frame.
     */
    private void onEditPanelSlideIn(ConstraintSet cs, ValueAnimator val) {
        final float transition = (float) val.getAnimatedValue();
        cs.clone(rootLayout);
        cs.setTranslationY(editPanel.getId(), transition);
        cs.applyTo(rootLayout);
    }

    private void slideOutEditPanel() {
        // Slides back to offset 0 and then hides the panel; the null check covers the animation
        // ending after the view is gone.
        ValueAnimator va = ValueAnimator.ofFloat(editPanel.getTranslationY(), 0f);
        ConstraintSet cs = new ConstraintSet();
        va.addUpdateListener(val -> onEditPanelSlideOut(cs, val));
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (editPanel != null) {
                    editPanel.setVisibility(View.INVISIBLE);
                }
            }
        });
        va.setDuration(300L);
        va.setInterpolator(new DecelerateInterpolator());
        va.start();
    }

    private void onEditPanelSlideOut(ConstraintSet cs, ValueAnimator val) {
        final float transition = (float) val.getAnimatedValue();
        cs.clone(rootLayout);
        cs.setTranslationY(editPanel.getId(), transition);
        cs.applyTo(rootLayout);
    }

    /**
     * Stops any active controller edit before opening or closing the panel.
     */
    private void animateAdjustPanel(final boolean flag) {
        if (controller != null) {
            controller.stopEditing();
        }

        if (flag) {
            if (adjustLayout.getVisibility() == View.GONE) {
                adjustLayout.setVisibility(View.INVISIBLE);
            }

            adjustLayout.post(this::slideInAdjustPanel);
        } else {
            adjustLayout.post(this::slideOutAdjustPanel);
        }
    }

    /**
     * Starts the panel one full height below its resting place, then animates to 0 so it rises
     * from the bottom of editMenuLayout.
     */
    private void slideInAdjustPanel() {
        adjustLayout.setTranslationY(adjustLayout.getHeight());
        adjustLayout.setVisibility(View.VISIBLE);

        ValueAnimator va = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), 0f);
        ConstraintSet cs = new ConstraintSet();
        va.addUpdateListener(val -> onAdjustSlideIn(cs, val));
        va.setDuration(300L);
        va.setInterpolator(new DecelerateInterpolator());
        va.start();
    }

    private void onAdjustSlideIn(ConstraintSet cs, ValueAnimator val) {
        final float transition = (float) val.getAnimatedValue();
        cs.clone(editMenuLayout);
        cs.setTranslationY(adjustLayout.getId(), transition);
        cs.applyTo(editMenuLayout);
    }

    private void slideOutAdjustPanel() {
        // Moves down by its own height, the reverse of slideInAdjustPanel, then hides the panel.
        ValueAnimator va = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), adjustLayout.getHeight());
        ConstraintSet cs = new ConstraintSet();
        va.addUpdateListener(val -> onAdjustSlideOut(cs, val));
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (adjustLayout != null) {
                    adjustLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        va.setDuration(300L);
        va.setInterpolator(new DecelerateInterpolator());
        va.start();
    }

    private void onAdjustSlideOut(ConstraintSet cs, ValueAnimator val) {
        final float transition = (float) val.getAnimatedValue();
        cs.clone(editMenuLayout);
        cs.setTranslationY(adjustLayout.getId(), transition);
        cs.applyTo(editMenuLayout);
    }

    /**
     * While the controller is in STRETCH mode the button shows the reshape icon and label; in any
     * other mode it shows the stretch ones.
     */
    private void updateEditMode(final ControllerView.ControllerMode mode) {
        editModeIcon.setImageResource(mode == ControllerView.ControllerMode.STRETCH
                ? R.drawable.edit_btn_reshape
                : R.drawable.edit_btn_stretch);
        editModeLabel.setText(getString(mode == ControllerView.ControllerMode.STRETCH
                ? R.string.abs_edit_reshape
                : R.string.abs_edit_stretch));
    }

    /**
     * fromUser is ignored, so changes set from code also reach the controller. Progress is passed
     * unscaled, in the seek bar's own range.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_opacity:
                if (controller != null) {
                    controller.setAbsAlpha(progress);
                }
                break;
            case R.id.sb_saturation:
                if (controller != null) {
                    controller.setAbsSatu(progress);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * Holds the original image on screen while the button is pressed and restores the edit on
     * release or cancel. blocked stays true the whole time, so process declines to render
     * mid-press. Returning true consumes every event, which is needed for the UP and CANCEL events
     * to arrive.
     */
    private final View.OnTouchListener originalTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while exiting ignores the press once exit animation has started, as
            // reported by onAnimationStateChanged.
            if (exiting) return false;

            if (v.getId() == R.id.btn_original) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        blocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        controller.showOriginal(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        blocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        controller.showOriginal(false);
                        break;
                }

                // Passes the blocked flag on after every event for this button, including moves.
                propagateToEditImage(blocked);
            }
            return true;
        }
    };

    @Override
    public void onStartDrag() {
        // When a drag starts, the buttons are shown and autoHide is set.
        autoHide = true;
        showButtons(true);
    }

    /**
     * Returns null rather than a Single while the original is held or the progress bar is visible,
     * so callers must check for null. Otherwise rendering runs on the io scheduler and the result
     * is delivered on the main thread.
     */
    public Single<Bitmap> process(final Bitmap bitmap) {
        if (blocked) return null;

        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) return null;

        return Single.<Bitmap>create(e -> applyBitmapEffect(bitmap, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A null or recycled result becomes an error instead of a success, so subscribers never get an
     * unusable bitmap.
     */
    private void applyBitmapEffect(Bitmap bitmap, SingleEmitter<Bitmap> e) throws Exception {
        Bitmap renderedBitmap = controller.render(bitmap);
        if (renderedBitmap == null || renderedBitmap.isRecycled()) {
            e.onError(new Throwable("Bitmap is " + (renderedBitmap == null ? "null" : "recycled")));
        } else {
            e.onSuccess(renderedBitmap);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_abs;
    }

    /**
     * Empty: this class releases nothing of its own here.
     */
    @Override
    protected void releaseResources() {}
}
