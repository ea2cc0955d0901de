/*
 * Runs the blur editing screen. It sizes and styles the bottom panel and seekbar, hands the bitmap
 * to a BlurImageView, and then routes seekbar, move, back, undo, redo and original-preview input
 * to that view. Setup runs in layoutViews. Later, onValueChanged installs the seekbar listener and
 * the undo/redo/original touch handlers and sets finished, which onBackPressed checks. The shared
 * blocked flag is set while the original button is held, and it makes the seekbar, click and
 * undo/redo handlers return early. process asks the view for the edited result as a Single and
 * shows or hides the progress bar around that request.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.BlurImageView;

import io.reactivex.Single;

public class FragmentBlur extends JPBeautyFragment {
    /**
     * The view that holds the image and does the brush work. It is assigned in layoutViews, so
     * every method that dereferences it without a null check must run after layout.
     */
    private BlurImageView blurView;

    public static FragmentBlur newInstance() {
        FragmentBlur fragment = new FragmentBlur();

        return fragment;
    }

    @Override
    public void onRectChanged(int left, int top, int right, int bottom) {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_blur;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void layoutViews(View view) {
        // The base layout runs first; the rest of this method then works on root and the inherited
        // controls such as moveButton and valueSeekBar.
        super.layoutViews(view);

        blurView = (BlurImageView) root.findViewById(R.id.layout_blur);
        ConstraintLayout layout_bottom = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutparams = layout_bottom.getLayoutParams();
        // Every beauty screen uses the one panel height stored in
        // CameraSettings.bottomLayoutHeight.
        layoutparams.height = CameraSettings.bottomLayoutHeight;
        layout_bottom.setLayoutParams(layoutparams);
        layout_bottom.setBackgroundColor(Color.WHITE);


        moveButton.setOnClickListener(this);

        // bringToFront moves the panel to the top of its parent's child order, so it draws over
        // the blur view.
        root.findViewById(R.id.layout_bottom).bringToFront();

        undoRedoEnabled = true;
        if (amountText != null) {
            amountText.setText(getString(R.string.blemishes));
        }
        // When dimension-based layout is on, the seekbar's horizontal padding, equal left and
        // right margins and thumb offset come from dimen resources.
        if (helper.useDimenLayout()) {
            // Refresh blur seekbar
            int mg = (int)helper.getDimension(R.dimen.fragment_edit_beauty_blur_seekbar_margin_lr);
            int padding = (int)helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            valueSeekBar.setPadding(padding, valueSeekBar.getPaddingTop(), padding, valueSeekBar.getPaddingBottom());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)valueSeekBar.getLayoutParams();
            lp.leftMargin = mg;
            lp.rightMargin = mg;
            valueSeekBar.setLayoutParams(lp);
            valueSeekBar.setThumbOffset((int)helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));
        }

        // Gives the view its bitmap and callbacks now, before the reset action or any input
        // handler can reach it.
        detachIfBitmapInvalid();

        // On reset, the view clears its edits and then every resource registered with
        // ResourceRecycler is recycled.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (blurView != null) {
                    blurView.reset();
                }
                ResourceRecycler.recycleAll();
            }
        });

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)valueSeekBar.getLayoutParams();
        // Sets 25dp side margins, converted with the screen density; at density 2.0 each margin is
        // 50 px. Top and bottom margins become 0.
        lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), 0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), 0);

        postFragmentEvent(R.raw.guide_blemishes, R.string.guide_blemished);

        Logger.error("end");
    }

    @Override
    protected void onAnimationStateChanged(boolean animated) {
        if (blurView != null) {
            blurView.setHideStatus(animated);
        }
    }

    private void detachIfBitmapInvalid() {
        // The listener forwards each processing on/off change to editFragment when one is
        // attached, so the hosting editor can reflect a busy state.
        blurView.setData(bitmap, previewSize, progressBar, FragmentBlur.this, new BlurImageView.OnProcessingListener() {
            @Override
            public void onProcessing(boolean processing) {
                if (editFragment != null) {
                    editFragment.setProcessing(processing);
                }
            }
        });
    }

    /**
     * Returns null without starting a second save while the progress bar is already showing.
     * Otherwise it shows the bar and returns the view's Single. If the view returns null, the bar
     * is hidden again and null is returned, so callers must handle a null result.
     */
    public Single<Bitmap> process(Bitmap copyOfBitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> bmp = blurView.saveBitmap(copyOfBitmap);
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
        // Clicks are ignored while the screen exits or while the original image is being
        // previewed.
        if (exiting) return;

        if (blocked) {
            return;
        }

        super.onClickView(v);
        int id = v.getId();
        switch (id) {
            case R.id.btn_move: {
                if (blurView == null) {
                    return;
                }
                // Flips the inherited moveMode and then tells the view, so the view always follows
                // the fragment's flag.
                toggleMoveMode();
                blurView.setMoving(moveMode);
            } break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed until onValueChanged has set finished. After that, in move mode, back
        // leaves move mode instead of leaving the screen.
        if (!finished) {
            return true;
        }

        if (moveMode) {
            toggleMoveMode();
            blurView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Also called after each undo or redo. It shows the buttons and picks the "on" undo or redo
     * icon only when the view reports that step as available.
     */
    @Override
    public void onStartDrag() {
        autoHide = true;
        showButtons(true);
        if (blurView.isCanUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (blurView.isCanRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onStopDrag() {

    }

    @Override
    public void onValueChanged(int value, int progress) {
        // The seekbar listener is only installed here, so before onValueChanged runs, dragging the
        // seekbar does not change the brush.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) return;

                if (blocked) {
                    return;
                }

                // Brush size is the progress plus 10; for example, progress 0 gives 10 and
                // progress 40 gives 50.
                blurView.setBubbleSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;

                if (blocked) {
                    return;
                }

                if (blurView != null) blurView.setShowCircle(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;

                if (blocked) {
                    return;
                }

                if (blurView != null) blurView.setShowCircle(false);
            }
        });
        finished = true;

        undoLayout.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);
    }

    @Override
    protected void releaseResources() {
        // Detaches the touch handler before the view is destroyed and its bitmaps are recycled.
        if (blurView != null) {
            blurView.setOnTouchListener(null);
            blurView.destory();
            BitmapUtil.recycleViews(blurView);
        }
        touchListener = null;
    }

    /**
     * Shared by the undo, original and redo buttons, keyed by view id. It returns true for every
     * event it sees, so each button keeps receiving the rest of its gesture. While exiting it
     * returns false, which drops the gesture.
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

                    // The mask removes pointer-index bits, so multi-touch events still match the
                    // plain DOWN and UP codes.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            if (blurView.isCanUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                        } break;
                        // Undo runs on every release, even when the pressed icon was not shown.
                        // onStartDrag then repaints both icons from the view's new undo and redo
                        // state.
                        case MotionEvent.ACTION_UP: {
                            blurView.undo();
                            onStartDrag();
                        } break;
                    }
                } break;

                case R.id.btn_original: {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // While the button is held, blocked is true, which freezes undo, redo,
                            // clicks and the seekbar. CANCEL resets it as UP does, so an
                            // interrupted press does not leave the screen blocked.
                            blocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            blurView.showOriginalBitmap(true);
                        } break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            blocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            blurView.showOriginalBitmap(false);
                        } break;
                    }
                    // Runs for every event on this button, including moves, and passes the current
                    // blocked state on.
                    propagateToEditImage(blocked);
                } break;

                case R.id.btn_redo: {
                    if (blocked) {
                        break;
                    }

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            if (blurView.isCanRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                        } break;
                        case MotionEvent.ACTION_UP: {
                            blurView.redo();
                            onStartDrag();
                        } break;
                    }
                } break;
            }
            return true;
        }
    };
}
