/*
 * A mosaic brush editor built on JPBeautyFragment. It gives a MosaicImageView the bitmap and
 * preview size, maps the seek bar to brush size, and handles undo, redo, show-original and move
 * mode. onStartDrag runs after each undo, redo and reset and sets the undo and redo icons from
 * mosaicView's isUndo and isRedo. The inherited blocked and exiting flags gate clicks, seek bar
 * callbacks and undo/redo touches. Holding the original button sets blocked, which pauses those
 * edits while the original is shown. process returns the mosaic result as a Single and uses the
 * progress bar's visibility as a busy guard.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.MosaicImageView;

import io.reactivex.Single;

public class FragmentMosaic extends JPBeautyFragment {

    /**
     * Set in layoutViews. Most methods below use it without a null check, so they assume
     * layoutViews has run.
     */
    private MosaicImageView mosaicView;

    public static FragmentMosaic newInstance() {
        return new FragmentMosaic();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_mosaic;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void layoutViews(View v) {
        super.layoutViews(v);
        mosaicView = root.findViewById(R.id.layout_mosaic);
        // Raises the undo/redo controls above their siblings, so the mosaic view does not cover
        // them.
        if (undoRedoLayout != null) undoRedoLayout.bringToFront();
        if (moveButton != null) moveButton.setOnClickListener(this);

        if (amountText != null) {
            amountText.setText(getString(R.string.mosaic));
        }

        // Stored in inherited fields and then applied to the seek bar's thumb and track.
        thumbDrawableRes = R.drawable.draw_thumb_effect;
        progressDrawableRes = R.drawable.progress_effect_horizon;
        valueSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), thumbDrawableRes, null));
        valueSeekBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), progressDrawableRes, null));

        undoRedoEnabled = true;
        // Passes the bitmap, preview size, progress bar and this fragment to mosaicView, along
        // with a callback that forwards hide requests to updateHideState.
        detachIfBitmapInvalid();
        // Reset clears the mosaic, then calls onStartDrag so the undo and redo icons show the
        // cleared state.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (mosaicView != null) {
                    mosaicView.reset();
                    onStartDrag();
                }
            }
        });
        Logger.error("end");
    }

    @Override
    protected void onAnimationStateChanged(boolean animate) {
        // The mosaic view hides or shows its overlay to match the animation state.
        if (mosaicView != null) mosaicView.setHideStatus(animate);
    }

    private void detachIfBitmapInvalid() {
        mosaicView.setData(bitmap, previewSize, progressBar, this, hide -> updateHideState(hide));
    }

    private void updateHideState(boolean hide) {
        if (editFragment != null) editFragment.setControlsHidden(hide);
    }

    /**
     * Returns null without work while the progress bar is already visible. It also returns null,
     * hiding the bar again, when saveBitmap gives null. When a Single is returned, the bar stays
     * visible. With no progress bar there is no busy guard.
     */
    public Single<Bitmap> process(Bitmap sourceBitmap) {
        if (progressBar != null ) {
            if (progressBar.getVisibility() == View.VISIBLE) return null;
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> bitmapQ = mosaicView.saveBitmap(sourceBitmap);
        if (bitmapQ != null) return bitmapQ;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Both flags are checked before super, so the base click handling is skipped too while
        // blocked or exiting.
        if (blocked) return;
        if (exiting) return;
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_move: {
                if (mosaicView == null) return;
                // The toggled moveMode value is then pushed to the view, so the two stay in step.
                toggleMoveMode();
                mosaicView.setMoving(moveMode);
                break;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves move mode and consumes the event; only outside move mode does the base
        // class handle back.
        if (moveMode) {
            toggleMoveMode();
            mosaicView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Sets autoHide and shows the buttons. Each icon then uses its "_on" drawable when the view
     * reports that undo or redo is available.
     */
    @Override
    public void onStartDrag() {
        autoHide = true;
        showButtons(true);
        if (mosaicView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (mosaicView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onStopDrag() {

    }

    @Override
    public void onRectChanged(int left, int top, int width, int height) {

    }

    @Override
    public void onValueChanged(int newValue, int progress) {
        // Each call installs a new seek bar listener that replaces the previous one. Brush size is
        // progress + 10, so progress 0 gives 10 and 50 gives 60.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress1, boolean fromUser) {
                if (exiting) return;
                if (blocked) return;
                mosaicView.setBubbleSize(progress1 + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (blocked) return;
                mosaicView.showCircle(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (blocked) return;
                mosaicView.showCircle(false);
            }
        });
        // After the listener is set, finished is set and the touch listener is attached to the
        // undo, original and redo views.
        finished = true;
        undoLayout.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);
    }

    @Override
    protected void releaseResources() {
        // Destroys the mosaic view's state and recycles its views, then drops the touch listener.
        if (mosaicView != null) {
            mosaicView.destory();
            BitmapUtil.recycleViews((View) mosaicView);
        }
        touchListener = null;
    }

    /**
     * Consumes every event on these views by returning true, except while exiting, when it returns
     * false.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) return false;
            switch (v.getId()) {
                case R.id.btn_undo: {
                    if (blocked) break;
                    // On down, the pressed icon appears only if undo is possible. On up, undo is
                    // called anyway and onStartDrag refreshes both icons. Redo below follows the
                    // same pattern.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (mosaicView.isUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mosaicView.undo();
                            onStartDrag();
                            break;
                    }
                    break;
                }

                case R.id.btn_redo: {
                    if (blocked) break;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (mosaicView.isRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mosaicView.redo();
                            onStartDrag();
                            break;
                    }
                    break;
                }

                // This case is not gated by blocked, so releasing or cancelling always clears the
                // flag that the press set.
                case R.id.btn_original: {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            blocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            mosaicView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:

                            blocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            mosaicView.showOriginalBitmap(false);
                            break;
                    }
                    // Runs after every event on this button, moves included, and passes the
                    // current blocked state on to the edited image.
                    propagateToEditImage(blocked);
                    break;
                }
            }
            return true;
        }
    };
}
