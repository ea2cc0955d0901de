/*
 * Runs the bulge-breast edit screen. A slider's released value goes to a BulgeBreastView for
 * processing, alongside hold-to-compare, undo, redo and move controls. layoutViews wires the views
 * and hands the view the current or last camera bitmap. onValueChanged then installs the slider
 * listener and the touch handlers and marks the screen finished. On slider release the fragment
 * locks input and shows the progress bar; onRectChanged later unlocks input and refreshes the undo
 * and redo icons. The shared flags exiting, blocked and finished gate the touch, click and slider
 * handlers, and process returns the view's save Single for the edited image.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body;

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
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.BulgeBreastView;

import io.reactivex.Single;

public class FragmentBreast extends JPBeautyFragment {

    /**
     * One listener serves the original, undo and redo buttons, and it is attached only in
     * onValueChanged.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the event unconsumed, so no button acts once the screen is
            // exiting.
            if (exiting) {
                return false;
            }

            // While the progress bar is visible a processing round is in flight, so the buttons
            // ignore touches until onRectChanged hides it.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return false;
            }

            switch (v.getId()) {
                case R.id.btn_redo:
                    // While the original button is held, redo touches are consumed but do nothing.
                    if (blocked) {
                        return true;
                    }
                    // Masking drops the pointer index, so multi-touch action codes compare equal
                    // to the plain constants.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // On press, the icon switches to the drawable in redoDrawableRes only
                            // when the view has a step to redo; the redo itself waits for
                            // ACTION_UP.
                            if (breastView.isRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP: {
                            // Redo runs on release, then resetProgress zeroes the slider and picks
                            // both icons again from isUndo and isRedo.
                            breastView.redo();
                            resetProgress();
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP:
                        default:
                            break;
                    }
                    break;
                case R.id.btn_undo: {
                    if (blocked) {
                        return true;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            if (breastView.isUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP: {
                            // Same order as redo: the view steps back on release, then the slider
                            // and icons are refreshed.
                            breastView.undo();
                            resetProgress();
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP:
                        default:
                            break;
                    }
                    break;
                }
                case R.id.btn_original: {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // blocked stays true while the finger holds the original button, and
                            // clicks, slider touches and undo/redo are ignored during that time.
                            // ACTION_UP or ACTION_CANCEL clears it.
                            blocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            breastView.showOriginalBitmap(true);
                            break;
                        }
                        case MotionEvent.ACTION_OUTSIDE:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            blocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            breastView.showOriginalBitmap(false);
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP:
                        default:
                            break;
                    }
                    // Runs for every event on this button, moves included, passing the current
                    // blocked state so the edit image stays locked exactly while the original is
                    // shown.
                    propagateToEditImage(blocked);
                    break;
                }
                default:
                    break;
            }

            return true;
        }

    };
    /**
     * Set in layoutViews; most handlers below dereference it without a null check, so they rely on
     * layoutViews having run.
     */
    private BulgeBreastView breastView;

    public static FragmentBreast newInstance() {
        return new FragmentBreast();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_breast;
    }

    @Override
    protected void layoutViews(View view) {
        super.layoutViews(view);

        breastView = root.findViewById(R.id.layout_breast);

        // The bottom bar's height comes from CameraSettings.bottomHeight rather than from the
        // layout file.
        ConstraintLayout layout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = CameraSettings.bottomHeight;
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.WHITE);

        undoRedoEnabled = true;
        valueSeekBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        amountText = root.findViewById(R.id.tv_amount);
        root.findViewById(R.id.layout_bottom).bringToFront();
        moveButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // The amount text may be missing from the layout, so styling is skipped when the lookup
        // returns null.
        if (amountText != null) {
            this.helper.applyTextStyle(ContextUtil.getTypeface(getContext()),
                    R.dimen.fragment_edit_beauty_tv_comment_text_size,
                    amountText);
        }

        // Must follow the breastView lookup above, since it hands that view the activity and the
        // image.
        detachIfBitmapInvalid();

        // The reset button's action; see resetAfterLayout.
        setResetAction(() -> resetAfterLayout());
        undoRedoLayout.bringToFront();
        postFragmentEvent(R.raw.guide_sexy, R.string.guide_sexy);
        Logger.error("end");
    }

    /**
     * Turns undo/redo back on, clears the moved-area state and zeroes the slider before
     * breastView.reset(). ResourceRecycler.recycleAll runs even when breastView is null.
     */
    private void resetAfterLayout() {
        if (breastView != null) {
            undoRedoEnabled = true;
            hideButtons(false);
            breastView.setAreaMoved(false);

            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }

            breastView.reset();
        }

        ResourceRecycler.recycleAll();
    }

    @Override
    protected void init() {

    }

    @Override
    protected void onAnimationStateChanged(boolean isRunning) {
        if (this.breastView != null) {
            this.breastView.setHideStatus(isRunning);
        }
    }

    /**
     * Uses this fragment's bitmap, or CameraSettings.lastBitmap when that is null, and passes
     * previewSize, the progress bar and this fragment along with it.
     */
    private void detachIfBitmapInvalid() {
        breastView.setActivity(getActivity());
        if (bitmap != null) {
            breastView.setData(bitmap, previewSize, progressBar, this);
        } else {
            breastView.setData(CameraSettings.lastBitmap, previewSize, progressBar, this);
        }
    }

    @Override
    @TargetApi(23)
    public void onClickView(View v) {
        // Both guards run before super, so a held original button or an exit in progress also
        // suppresses the base class's click handling.
        if (blocked) {
            return;
        }

        if (exiting) {
            return;
        }

        super.onClickView(v);

        if (v.getId() == R.id.btn_move) {
            if (breastView == null) {
                return;
            }

            // toggleMoveMode flips moveMode first, so setMoving receives the new state; areaMoved
            // is cleared both on entering and on leaving move mode.
            this.toggleMoveMode();
            this.breastView.setAreaMoved(false);
            this.breastView.setMoving(this.moveMode);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Until onValueChanged has run, finished is false and back presses are swallowed. In move
        // mode, back leaves move mode instead of the screen.
        if (!this.finished) {
            return true;
        }

        if (this.moveMode) {
            this.toggleMoveMode();
            this.breastView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Disables the slider and shows the progress bar, then returns the view's save Single. Returns
     * null when the progress bar is already visible, or when saveBitmap returns null; in the
     * latter case the bar is hidden and the slider re-enabled.
     */
    public Single<Bitmap> process(Bitmap bitmap) {
        if (this.valueSeekBar != null) {
            this.valueSeekBar.setEnabled(false);
        }

        if (this.progressBar != null) {
            if (this.progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }

            this.progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> obv = this.breastView.saveBitmap(bitmap);
        if (obv != null) {
            return obv;
        } else {
            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.GONE);
            }

            if (this.valueSeekBar != null) {
                this.valueSeekBar.setEnabled(true);
            }
        }

        return null;
    }

    @Override
    public void onValueChanged(int progress, int max) {
        // Only onStopTrackingTouch requests an edit, so nothing is processed while the thumb is
        // dragged.
        this.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (blocked) {
                    return;
                }

                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                autoHide = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (blocked) {
                    return;
                }

                if (valueSeekBar == null || progressBar == null) {
                    return;
                }

                // Locks the slider and the edit image and shows the progress bar before
                // processing; onRectChanged reverses all three. The released progress is kept in
                // moveDrawableRes.
                valueSeekBar.setEnabled(false);
                propagateToEditImage(true);
                progressBar.setVisibility(View.VISIBLE);
                moveDrawableRes = seekBar.getProgress();
                breastView.processBulgeBreast(moveDrawableRes);
            }
        });

        // From here on, onBackPressed passes back presses through.
        this.finished = true;

        // Touch handlers are attached only now, so the three buttons ignore touches until
        // onValueChanged runs.
        originalButton.setOnTouchListener(this.touchListener);
        undoLayout.setOnTouchListener(this.touchListener);
        redoLayout.setOnTouchListener(this.touchListener);
    }

    @Override
    protected void releaseResources() {
        // The view is destroyed and its bitmaps recycled only if it exists; touchListener is
        // cleared either way.
        if (breastView != null) {
            breastView.destory();
            BitmapUtil.recycleViews(breastView);
        }
        touchListener = null;
    }

    /**
     * Closes a processing round started in onStopTrackingTouch. It re-enables the slider, hides
     * the progress bar, picks on or off undo and redo icons from the view and unlocks the edit
     * image. Unlike resetProgress, it keeps the slider's value.
     */
    @Override
    public void onRectChanged(int x, int y, int width, int height) {
        if (this.valueSeekBar != null) {
            this.valueSeekBar.setEnabled(true);
        }

        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.INVISIBLE);
        }

        if (breastView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (breastView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }

        propagateToEditImage(false);

    }

    @Override
    public void resetProgress() {
        if (valueSeekBar != null) {
            valueSeekBar.setProgress(0);
        }

        if (breastView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (breastView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }
}
