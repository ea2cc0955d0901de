/*
 * Runs the dark-circle editing screen. It sets up the bottom panel and seekbar, gives a
 * DarkCircleView the bitmap (or CameraSettings.lastBitmap when the fragment has none), and routes
 * seekbar, move, back, undo, redo and original-preview input to that view. onValueChanged installs
 * the seekbar listener and touch handlers and hides the progress bar. onStopDrag restores the
 * seekbar layout and resets the strength to defaultProgress. The blocked flag, set while the
 * original button is held, makes the seekbar, click and undo/redo handlers return early. process
 * asks the view for the result as a Single and manages the progress bar around that request.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.DarkCircleView;

import io.reactivex.Single;

public class FragmentDarkCircle extends JPBeautyFragment {

    /**
     * Assigned in layoutViews, so methods that use it without a null check depend on layout having
     * run.
     */
    private DarkCircleView circleView;
    /**
     * Seekbar position that onStopDrag restores; after the +15 shift the view receives 30.
     */
    private int defaultProgress = 15;

    public static FragmentDarkCircle newInstance() {
        return new FragmentDarkCircle();
    }

    @Override
    public void onRectChanged(int left, int top, int right, int bottom) {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_darkcircle;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void layoutViews(View view) {
        super.layoutViews(view);

        circleView = (DarkCircleView) root.findViewById(R.id.layout_darkcircle);
        ConstraintLayout layout_bottom = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutparams = layout_bottom.getLayoutParams();
        // Uses the same shared panel height as the other beauty screens.
        layoutparams.height = CameraSettings.bottomLayoutHeight;
        layout_bottom.setLayoutParams(layoutparams);
        layout_bottom.setBackgroundColor(Color.WHITE);

        if (amountText != null) {
            amountText.setText(getString(R.string.darkcircle));
        }

        moveButton.setOnClickListener(this);

        // Lifts the bottom panel to the top of its parent's drawing order, so it stays above the
        // circle view.
        root.findViewById(R.id.layout_bottom).bringToFront();

        undoRedoEnabled = true;
        // With dimension-based layout, padding and thumb offset are shared beauty values. The left
        // and right margins come from separate dark-circle dimens, so they can differ.
        if (helper.useDimenLayout()) {
            // Refresh darkcircle seekbar
            int padding = (int)helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            valueSeekBar.setPadding(padding, valueSeekBar.getPaddingTop(), padding, valueSeekBar.getPaddingBottom());
            valueSeekBar.setThumbOffset((int)helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)valueSeekBar.getLayoutParams();
            lp.leftMargin = (int)helper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_left);
            lp.rightMargin = (int)helper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_right);
            valueSeekBar.setLayoutParams(lp);
        }

        // Binds the view to the activity and the image before the reset action or any handler can
        // use it.
        detachIfBitmapInvalid();

        // Reset clears the view's edits and then recycles every resource held by ResourceRecycler.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (circleView != null) {
                    circleView.reset();
                }
                ResourceRecycler.recycleAll();
            }
        });

        postFragmentEvent(R.raw.guide_darkcircle, R.string.guide_darkcircle);

        Logger.error("end");
    }

    @Override
    protected void onAnimationStateChanged(boolean animated) {
        if (circleView != null) {
            circleView.setHideStatus(animated);
        }
    }

    private void detachIfBitmapInvalid() {
        // The activity is set before setData, so the view has it when the data arrives.
        circleView.setActivity(getActivity());
        if (bitmap != null) {
            circleView.setData(bitmap, previewSize, progressBar, FragmentDarkCircle.this);
        } else {
            // Falls back to the last bitmap stored in CameraSettings when this fragment has no
            // bitmap of its own.
            circleView.setData(CameraSettings.lastBitmap, previewSize, progressBar, FragmentDarkCircle.this);
        }
    }

    /**
     * While the progress bar is showing, returns null without asking for another result. If the
     * view gives no Single, the bar is hidden and null is returned, so callers must check for
     * null.
     */
    public Single<Bitmap> process(Bitmap copyOfBitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> bmp = circleView.saveBitmap(copyOfBitmap);
        if (bmp != null) {
            return bmp;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    @TargetApi(23)
    @Override
    public void onClickView(View v) {
        // Ignores clicks during the original preview or while exiting; the order of the two checks
        // does not change the outcome.
        if (blocked) {
            return;
        }

        if (exiting) return;

        super.onClickView(v);
        int id = v.getId();
        switch (id) {
            case R.id.btn_move: {
                if (circleView == null) return;
                // Toggles the inherited moveMode first and then pushes it to the view, so the two
                // stay in step.
                toggleMoveMode();
                circleView.setMoving(moveMode);
            } break;
        }
    }

    @Override
    public void onStartDrag() {
        autoHide = true;
        showButtons(true);
        if (circleView.isCanUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (circleView.isCanRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onStopDrag() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        // Sets 25dp left and right margins in pixels and keeps the existing top and bottom
        // margins.
        lp.setMargins(helper.dpToPx(25), lp.topMargin, helper.dpToPx(25), lp.bottomMargin);
        valueSeekBar.setLayoutParams(lp);
        if (bottomLayout != null) {
            ConstraintLayout.LayoutParams lp1 = (ConstraintLayout.LayoutParams)bottomLayout.getLayoutParams();
            // Clears every margin of the bottom panel when it is present.
            lp1.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(lp1);
        }
        // Resets the slider to defaultProgress and pushes it to the view with the same +15 shift
        // that onProgressChanged uses.
        valueSeekBar.setProgress(defaultProgress);
        // The explicit call reaches the view even when the listener does not act, because the
        // value was already 15 or the screen is blocked or exiting.
        circleView.setProgress(valueSeekBar.getProgress() + 15);
        // Makes the circle view visible again as part of the reset.
        circleView.setVisibility(View.VISIBLE);
        setUndoRedoEnabled(true);
    }

    @Override
    public boolean onBackPressed() {
        // Only move mode intercepts back here. Back leaves move mode and the view stops moving;
        // otherwise the base class decides.
        if (moveMode) {
            toggleMoveMode();
            circleView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }
    @Override
    public void onValueChanged(int value, int progress) {
        // The seekbar affects the view only after this listener is installed.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) return;

                if (blocked) {
                    return;
                }

                // Slider position 0 gives strength 15 and position 15 gives 30, the same shift
                // used in onStopDrag.
                circleView.setProgress(progress + 15);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;

                if (blocked) {
                    return;
                }

                // Shows the view's circle while the thumb is held and hides it on release.
                if (circleView != null) circleView.showCircle(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;

                if (blocked) {
                    return;
                }

                if (circleView != null) circleView.showCircle(false);
            }
        });
        // Marks setup as done. Then the shared touch handler is attached to the undo, original and
        // redo controls.
        finished = true;

        undoLayout.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);

        // Hides the progress bar once the controls are wired.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void releaseResources() {
        if (circleView != null) {
            // The touch listener is removed before the view is destroyed and its bitmaps are
            // recycled.
            circleView.setOnTouchListener(null);
            circleView.destory();
            BitmapUtil.recycleViews(circleView);
        }
        touchListener = null;
    }

    /**
     * A single handler for the undo, original and redo buttons, chosen by view id. Returning true
     * keeps the rest of each gesture coming to the button; returning false while exiting drops it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }

            switch (v.getId()) {
                case R.id.btn_undo: {
                    if (blocked) {
                        break;
                    }

                    // Masking removes pointer-index bits, so DOWN and UP match even when several
                    // fingers are down.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            if (circleView.isCanUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                        } break;
                        // Undo is requested on each release, and onStartDrag then refreshes both
                        // icons from the view's state.
                        case MotionEvent.ACTION_UP: {
                            circleView.undo();
                            onStartDrag();
                        } break;
                    }
                } break;

                case R.id.btn_original: {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // Holding the button shows the unedited image and sets blocked, which
                            // freezes the other controls. UP or CANCEL clears blocked, so a
                            // cancelled press cannot leave the screen stuck.
                            blocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            circleView.showOriginalBitmap(true);
                        } break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            blocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            circleView.showOriginalBitmap(false);
                        } break;
                    }
                    // Called for every event on this button, including moves, with the current
                    // blocked value.
                    propagateToEditImage(blocked);
                } break;

                case R.id.btn_redo: {
                    if (blocked) {
                        break;
                    }

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            if (circleView.isCanRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                        } break;
                        case MotionEvent.ACTION_UP: {
                            // Redo is requested on each release, even if the pressed icon was not
                            // shown, and the icons are refreshed afterwards.
                            circleView.redo();
                            onStartDrag();
                        } break;
                    }
                } break;
            }
            return true;
        }
    };
}
