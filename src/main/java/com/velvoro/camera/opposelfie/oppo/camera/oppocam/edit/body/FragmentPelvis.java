/*
 * Runs the pelvis edit screen. An amount slider and a balance slider feed a PelvisView on every
 * change, alongside hold-to-compare, move and reset controls. layoutViews sizes and styles the
 * sliders and labels, hands the view the image and the amount slider's maximum, and sets default
 * margins through onStopDrag. onValueChanged installs both slider listeners and the compare touch
 * handler and marks the screen finished. The amount is kept in moveDrawableRes so that a balance
 * change can apply it again, and process returns the view's save Single for the edited image.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.PelvisView;

import io.reactivex.Single;

public class FragmentPelvis extends JPBeautyFragment {

    /**
     * Handles only the original button and, unlike the breast fragment's listener, does not check
     * the progress bar. Returning false while exiting leaves the event unconsumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            switch (v.getId()) {
                case R.id.btn_original: {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // While the original is held, blocked suppresses clicks and both
                            // sliders. ACTION_UP or ACTION_CANCEL clears it.
                            blocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            pelvisView.showOriginalBitmap(true);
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
                            pelvisView.showOriginalBitmap(false);
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP:
                        default:
                            break;
                    }
                    // Called for every event on the button, moves included, with the current
                    // blocked state.
                    propagateToEditImage(blocked);
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    };
    private PelvisView pelvisView;
    /**
     * Holds a double value; it is set to 0.0 on layout and on reset.
     */
    private StartPointSeekBar pelvisBalanceSeekBar;
    /**
     * The left, right and balance labels are styled with the hint text size in layoutViews.
     */
    private TextView leftLabel;
    private TextView rightLabel;
    private TextView balanceLabel;
    private TextView amountLabel;

    public static FragmentPelvis newInstance() {
        return new FragmentPelvis();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_pelvis;
    }

    @Override
    protected void layoutViews(View view) {
        super.layoutViews(view);

        pelvisView = root.findViewById(R.id.layout_pelvis);

        ConstraintLayout layout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = CameraSettings.bottomHeight;
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.WHITE);

        moveButton.setOnClickListener(this);

        // Measuring lets pelvisBalanceSeekBar copy the value slider's height below. With UNSPECIFIED
        // specs, this is the slider's natural height.
        valueSeekBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        pelvisBalanceSeekBar = root.findViewById(R.id.sb_balance);
        ConstraintLayout.LayoutParams balanceParams = (ConstraintLayout.LayoutParams) pelvisBalanceSeekBar.getLayoutParams();
        balanceParams.height = valueSeekBar.getMeasuredHeight();

        pelvisBalanceSeekBar.setValue(0.0);
        leftLabel = root.findViewById(R.id.tv_balance_left);
        rightLabel = root.findViewById(R.id.tv_balance_right);
        balanceLabel = root.findViewById(R.id.tv_balance);
        amountLabel = root.findViewById(R.id.tv_amount);

        if (pelvisBalanceSeekBar != null) {
            pelvisBalanceSeekBar.setValue(0.0);
        }

        resetButton.setOnClickListener(this);

        helper.applyTextStyle(ContextUtil.getTypeface(getContext())
                , R.dimen.fragment_edit_beauty_tv_hint_text_size
                , balanceLabel, leftLabel, rightLabel);

        // Both side labels get the same top margin. Each gets padding only on its outer side: left
        // padding on the left label, right padding on the right one.
        int topMargin = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int lrPadding = (int) helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
        leftLabel.setPadding(lrPadding, leftLabel.getPaddingTop(), leftLabel.getPaddingRight(), leftLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams leftLabelLayoutParam = (ViewGroup.MarginLayoutParams) leftLabel.getLayoutParams();
        leftLabelLayoutParam.topMargin = topMargin;
        leftLabel.setLayoutParams(leftLabelLayoutParam);

        rightLabel.setPadding(rightLabel.getPaddingLeft(), rightLabel.getPaddingTop(), lrPadding, rightLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams rightLabelLayoutParam = (ViewGroup.MarginLayoutParams) rightLabel.getLayoutParams();
        rightLabelLayoutParam.topMargin = topMargin;
        rightLabel.setLayoutParams(rightLabelLayoutParam);

        root.findViewById(R.id.layout_bottom).bringToFront();

        // Must follow the pelvisView and valueSeekBar lookups, since the amount slider's maximum
        // is passed to the view.
        detachIfBitmapInvalid();

        // Applies the default 25 dp side margins, zeroes the amount slider and shows the move
        // button.
        onStopDrag();

        undoRedoLayout = null;

        // After pelvisView.reset() the image is handed to the view again. resetProgress then
        // zeroes the slider once more, and invalidate forces a redraw. ResourceRecycler.recycleAll
        // runs even when pelvisView is null.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (pelvisView != null) {
                    if (valueSeekBar != null) {
                        valueSeekBar.setProgress(0);
                    }

                    if (pelvisBalanceSeekBar != null) {
                        pelvisBalanceSeekBar.setValue(0.0);
                    }

                    pelvisView.reset();
                    undoRedoEnabled = true;
                    detachIfBitmapInvalid();
                    hideButtons(false);
                    pelvisView.setAreaMoved(false);
                    resetProgress();
                    pelvisView.invalidate();
                }

                ResourceRecycler.recycleAll();
            }
        });

        postFragmentEvent(R.raw.guide_hips, R.string.guide_pelvis);
        Logger.error("end");
    }

    @Override
    protected void init() {

    }

    @Override
    protected void onAnimationStateChanged(boolean isRunning) {
        if (this.pelvisView != null) {
            this.pelvisView.setHideStatus(isRunning);
        }
    }

    /**
     * Uses this fragment's bitmap, or CameraSettings.lastBitmap when that is null, together with
     * previewSize and the amount slider's maximum.
     */
    private void detachIfBitmapInvalid() {
        pelvisView.setActivity(getActivity());
        if (bitmap != null) {
            pelvisView.setData(bitmap, previewSize, valueSeekBar.getMax(), this);
        } else {
            pelvisView.setData(CameraSettings.lastBitmap, previewSize, valueSeekBar.getMax(), this);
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
            if (pelvisView == null) {
                return;
            }

            // moveMode is flipped first, so setMoving receives the new value; areaMoved is cleared
            // on both transitions.
            this.toggleMoveMode();
            this.pelvisView.setAreaMoved(false);
            this.pelvisView.setMoving(this.moveMode);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed until onValueChanged sets finished; in move mode it only leaves move
        // mode.
        if (!this.finished) {
            return true;
        }

        if (this.moveMode) {
            this.toggleMoveMode();
            this.pelvisView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Unlike the breast fragment, no slider is disabled here. Returns null if the progress bar is
     * already visible or saveBitmap returns null, and hides the bar in the second case.
     */
    public Single<Bitmap> process(Bitmap bitmap) {
        if (this.progressBar != null) {
            if (this.progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }

            this.progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> obs = this.pelvisView.saveBitmap(bitmap);
        if (obs != null) {
            return obs;
        } else {
            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.GONE);
            }
        }
        return null;
    }

    @Override
    public void resetProgress() {
        // Once onValueChanged has installed the listener, a change to 0 fires onProgressChanged.
        // Unless exiting or blocked, that stores 0 in moveDrawableRes and passes it to the view.
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onStopDrag() {
        // Both sliders get side margins of dpToPx(25), 25 dp in pixels; their top and bottom
        // margins are kept.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        layoutParams.setMargins(helper.dpToPx(25), layoutParams.topMargin, helper.dpToPx(25), layoutParams.bottomMargin);

        ConstraintLayout.LayoutParams balanceSeekBarLayoutParams = (ConstraintLayout.LayoutParams) pelvisBalanceSeekBar.getLayoutParams();
        balanceSeekBarLayoutParams.setMargins(helper.dpToPx(25), balanceSeekBarLayoutParams.topMargin, helper.dpToPx(25), balanceSeekBarLayoutParams.bottomMargin);

        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        undoRedoEnabled = true;
    }

    @Override
    public void onValueChanged(int progress, int max) {
        // Unlike the breast fragment, the amount is applied on every progress change, not on
        // release.
        this.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (exiting) {
                    return;
                }

                if (blocked) {
                    return;
                }

                // Stored so the balance listener can apply the current amount again after changing
                // the balance.
                moveDrawableRes = progress;
                pelvisView.setProgress(progress);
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
                // setProcessingFlag brackets each drag of either slider: true on start, false on
                // stop.
                pelvisView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (blocked) {
                    return;
                }

                pelvisView.setProcessingFlag(false);
            }
        });

        this.pelvisBalanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double currentValue) {
                if (exiting) {
                    return;
                }

                if (blocked) {
                    return;
                }

                // The cast truncates toward zero, e.g. 2.7 becomes 2 and -2.7 becomes -2. The
                // stored amount is then applied again so the new balance takes effect.
                pelvisView.setBalance((int) currentValue);
                pelvisView.setProgress(moveDrawableRes);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (blocked) {
                    return;
                }

                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                pelvisView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (blocked) {
                    return;
                }

                pelvisView.setProcessingFlag(false);
            }
        });
        // Back presses pass through from here on, and the compare handler is attached only now.
        this.finished = true;
        originalButton.setOnTouchListener(this.touchListener);
    }

    @Override
    protected void releaseResources() {
        // The view is destroyed and its bitmaps recycled only if it exists; touchListener is
        // cleared either way.
        if (pelvisView != null) {
            pelvisView.destory();
            BitmapUtil.recycleViews(pelvisView);
        }
        touchListener = null;
    }

    @Override
    public void onRectChanged(int x, int y, int width, int height) {

    }
}
