/*
 * Runs the eye-bulge edit screen. It binds a BulgeEyeView to the fragment's bitmap, or to
 * CameraSettings.lastBitmap when that is null, and sets up a bottom panel with a strength seek bar
 * and a balance seek bar. Both bars start disabled. onValueChanged enables them, installs their
 * listeners and marks the screen finished. Releasing either bar disables both bars, blocks the
 * edit image, shows the progress bar and calls processBulgeEye; onRectChanged undoes all three.
 * The shared flags exiting and blocked make touches, clicks and seek-bar callbacks do nothing
 * while they are set.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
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
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.BulgeEyeView;

import io.reactivex.Single;

public class FragmentEye extends JPBeautyFragment {
    private BulgeEyeView bulgeEyeView;

    private TextView balanceText;
    private TextView amountText;
    private TextView balanceLeftText;
    private TextView balanceRightText;

    public static FragmentEye newInstance() {
        return new FragmentEye();
    }

    // Shows the original image while the button is held down.
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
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
                        bulgeEyeView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        blocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        bulgeEyeView.showOriginalBitmap(false);
                        break;
                    default:
                        break;
                }
                // Runs for every action on this button, including moves, which fall to the default
                // case and pass the current value of blocked unchanged.
                propagateToEditImage(blocked);
            }
            return true;
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_eye;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void layoutViews(View view) {
        super.layoutViews(view);

        bulgeEyeView = root.findViewById(R.id.layout_eye);

        ConstraintLayout mLayoutBottom = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams bottomLayoutParams = mLayoutBottom.getLayoutParams();
        bottomLayoutParams.height = CameraSettings.bottomMenuHeight;
        mLayoutBottom.setLayoutParams(bottomLayoutParams);
        mLayoutBottom.setBackgroundColor(Color.WHITE);

        // Measuring with zero (unspecified) specs gives the strength bar its natural height, which
        // is then copied to the balance bar so both bars are the same height.
        valueSeekBar.measure(0, 0);
        balanceSeekBar.setValue(0.0);
        ConstraintLayout.LayoutParams balanceLp = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        balanceLp.height = valueSeekBar.getMeasuredHeight();

        balanceText = root.findViewById(R.id.tv_balance);
        amountText = root.findViewById(R.id.tv_amount);
        balanceLeftText = root.findViewById(R.id.tv_balance_left);
        balanceRightText = root.findViewById(R.id.tv_balance_right);

        if (balanceSeekBar != null) {
            balanceSeekBar.setValue(0.0);
        }

        // Raises the bottom panel to the top of its parent's drawing order, so it draws above its
        // sibling views.
        root.findViewById(R.id.layout_bottom).bringToFront();
        moveButton.setOnClickListener(this);

        resetButton.setOnClickListener(this);

        if (amountText != null && balanceText != null) {
            helper.applyTextStyle(ContextUtil.getTypeface(getContext()),
                    R.dimen.fragment_edit_beauty_tv_comment_text_size,
                    new TextView[]{amountText, balanceText});
        }

        if (balanceLeftText != null && balanceRightText != null) {
            helper.applyTextStyle(ContextUtil.getTypeface(getContext()),
                    R.dimen.fragment_edit_beauty_tv_hint_text_size,
                    new TextView[]{balanceLeftText, balanceRightText});
        }

        // Both hint labels get the same top margin. The left label takes the side padding only on
        // its left and the right label only on its right, which insets the hints from the panel's
        // outer edges.
        int marginTop = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);

        int lrPadding = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);
        balanceLeftText.setPadding(lrPadding, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());

        ViewGroup.MarginLayoutParams leftMarginLayoutParams = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        leftMarginLayoutParams.topMargin = marginTop;

        balanceLeftText.setLayoutParams(leftMarginLayoutParams);

        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), lrPadding, balanceRightText.getPaddingBottom());

        ViewGroup.MarginLayoutParams rightMarginLayoutParams = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        rightMarginLayoutParams.topMargin = marginTop;

        balanceRightText.setLayoutParams(rightMarginLayoutParams);

        detachIfBitmapInvalid();

        // Reset puts strength and balance back to zero, clears the moved-area flag and reprocesses
        // at strength 0, so the view shows the image without the bulge. It then recycles pooled
        // resources.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (bulgeEyeView != null) {
                    undoRedoEnabled = true;
                    hideButtons(false);
                    bulgeEyeView.setAreaMoved(false);
                    if (valueSeekBar != null) {
                        valueSeekBar.setProgress(0);
                    }
                    if (balanceSeekBar != null) {
                        balanceSeekBar.setValue(0.0);
                    }
                    bulgeEyeView.processBulgeEye(0.0);
                }
                ResourceRecycler.recycleAll();
            }
        });

        undoRedoLayout = null;

        postFragmentEvent(R.raw.guide_bigger_eyes, R.string.guide_eye);

        // Both bars stay disabled until onValueChanged enables them, so no processing can be
        // requested before that call.
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setEnabled(false);

        Logger.error("end");
    }

    @Override
    protected void onAnimationStateChanged(boolean isEnded) {
        if (bulgeEyeView != null) {
            bulgeEyeView.setHideStatus(isEnded);
        }
    }

    /**
     * Needs bulgeEyeView to be found already, so it must run after the findViewById above. Passing
     * this lets the view reach this fragment's callbacks.
     */
    private void detachIfBitmapInvalid() {
        bulgeEyeView.setActivity(getActivity());
        if (bitmap != null) {
            bulgeEyeView.setData(bitmap, previewSize, progressBar, this);
        } else {
            bulgeEyeView.setData(CameraSettings.lastBitmap, previewSize, progressBar, this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Clicks are dropped while the original is held or the screen is exiting. In that case
        // even super.onClickView is skipped.
        if (blocked) {
            return;
        }
        if (exiting) {
            return;
        }

        super.onClickView(v);

        if (v.getId() == R.id.btn_move) {
            if (bulgeEyeView == null) {
                return;
            }
            // The moved-area flag is cleared before the view receives the new move state, so each
            // entry to or exit from move mode starts clean.
            toggleMoveMode();
            bulgeEyeView.setAreaMoved(false);
            bulgeEyeView.setMoving(moveMode);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed and ignored until onValueChanged has set finished. In move mode, back
        // only leaves move mode and does not close the screen.
        if (!finished) {
            return true;
        }

        if (moveMode) {
            toggleMoveMode();
            bulgeEyeView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Uses the progress bar's visibility as a busy flag. If it is already visible, the call
     * returns null without saving. Otherwise it shows the bar and returns the view's save Single.
     * When saveBitmap gives null, the bar is hidden again and null is returned, so callers must
     * handle null either way.
     */
    public Single<Bitmap> process(Bitmap original) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> observable = bulgeEyeView.saveBitmap(original);

        if (observable != null) {
            return observable;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    public void onStartDrag() {
        // Dropping the strength to zero as the drag starts keeps the bulge from being drawn at the
        // old spot while the area moves.
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onStopDrag() {
        // Both bars get 25 dp side margins, and their top and bottom margins are kept.
        ConstraintLayout.LayoutParams valueSeekBarLayoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        int valueSeekBarMargin = helper.dpToPx(25);

        valueSeekBarLayoutParams.setMargins(valueSeekBarMargin, valueSeekBarLayoutParams.topMargin, valueSeekBarMargin, valueSeekBarLayoutParams.bottomMargin);

        ConstraintLayout.LayoutParams balanceSeekBarLayoutParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        int balanceSeekBarMargin = helper.dpToPx(25);

        balanceSeekBarLayoutParams.setMargins(balanceSeekBarMargin, balanceSeekBarLayoutParams.topMargin, balanceSeekBarMargin, balanceSeekBarLayoutParams.bottomMargin);

        // Strength is forced back to zero before reprocessing, so after a drag the effect restarts
        // at strength 0 and the user must raise it again. The move button reappears.
        valueSeekBar.setProgress(0);

        moveButton.setVisibility(View.VISIBLE);

        bulgeEyeView.processBulgeEye(valueSeekBar.getProgress());

        undoRedoEnabled = true;
    }

    @Override
    public void onValueChanged(int start_x, int start_y) {
        // Each call installs new listeners on both bars. It also sets finished and attaches the
        // original button's touch listener, so that button and back navigation stay inert until
        // this first call.
        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);

        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                // Showing the buttons on demand happens only when they are currently INVISIBLE.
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
                if (balanceSeekBar == null || valueSeekBar == null || progressBar == null) {
                    return;
                }
                // Both bars stay disabled while processing runs. onRectChanged enables them again
                // and unblocks the edit image.
                valueSeekBar.setEnabled(false);
                balanceSeekBar.setEnabled(false);

                propagateToEditImage(true);

                progressBar.setVisibility(View.VISIBLE);

                // The released strength is stored in moveDrawableRes and then applied. The balance
                // listener reads the bar directly instead.
                moveDrawableRes = seekBar.getProgress();

                bulgeEyeView.processBulgeEye(moveDrawableRes);
            }
        });

        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            // Holds the last balance as an int. The cast truncates toward zero, so 12.7 becomes 12
            // and -3.4 becomes -3. It is applied only when tracking stops, not while dragging.
            int balance;

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (exiting) {
                    return;
                }
                if (blocked) {
                    return;
                }
                balance = (int) progress;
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
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (blocked) {
                    return;
                }
                if (balanceSeekBar == null || progressBar == null) {
                    return;
                }
                valueSeekBar.setEnabled(false);
                balanceSeekBar.setEnabled(false);

                propagateToEditImage(true);

                progressBar.setVisibility(View.VISIBLE);

                // Balance must be set on the view before processBulgeEye, so that the reprocessing
                // uses it.
                bulgeEyeView.setBalance(balance);

                // Reprocesses at the strength bar's current value, so a reset or drag that put it
                // back to zero is respected.
                bulgeEyeView.processBulgeEye(valueSeekBar.getProgress());
            }
        });
        finished = true;
        originalButton.setOnTouchListener(touchListener);
    }

    @Override
    public void onRectChanged(int left, int top, int right, int bottom) {
        if (valueSeekBar != null) {
            valueSeekBar.setEnabled(true);
        }
        if (balanceSeekBar != null) {
            balanceSeekBar.setEnabled(true);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        propagateToEditImage(false);
    }

    @Override
    protected void releaseResources() {
        // Releases the eye view's own resources, then recycles the bitmaps held by its views.
        // Dropping touchListener afterwards detaches the fragment's listener object.
        if (bulgeEyeView != null) {
            bulgeEyeView.destory();
            BitmapUtil.recycleViews(bulgeEyeView);
        }
        touchListener = null;
    }
}
