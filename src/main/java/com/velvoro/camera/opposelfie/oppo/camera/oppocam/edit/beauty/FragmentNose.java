/*
 * Drives an editing screen built around NoseLiftView on top of its parent fragment. layoutViews
 * sizes and styles the bottom panel, binds the view to a bitmap and leaves both sliders disabled.
 * When onValueChanged runs, it enables the amount and balance sliders and installs listeners that
 * forward their values to the view. It also sets finished and attaches the hold-to-compare
 * listener on the original button. The inherited exiting and blocked flags gate the slider
 * listeners, and blocked is true only while the original button is held. process passes a bitmap
 * to the view's saveBitmap, using progress bar visibility as a busy guard, and releaseResources
 * tears the view down.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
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
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.NoseLiftView;

import io.reactivex.Single;

public class FragmentNose extends JPBeautyFragment
{
    private NoseLiftView noseLiftView;
    private TextView balanceLeftText, balanceRightText, balanceText;

    public static FragmentNose newInstance()
    {
        return new FragmentNose();
    }

    @Override
    protected void layoutViews(View view)
    {
        super.layoutViews(view);

        // The view must be found here, before detachIfBitmapInvalid and the reset action
        // dereference it.
        noseLiftView = root.findViewById(R.id.layout_nose);

        ConstraintLayout layout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // The panel height is taken from the value held in CameraSettings rather than from the
        // layout XML.
        layoutParams.height = CameraSettings.bottomLayoutHeight;
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(0xffffffff);

        moveButton.setOnClickListener(this);

        // measure(0,0) passes an UNSPECIFIED spec, so getMeasuredHeight gives the amount slider's
        // natural height before layout, and the balance slider is given that same height.
        valueSeekBar.measure(0,0);
        ConstraintLayout.LayoutParams balanceSeekBarLayoutParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        balanceSeekBarLayoutParams.height = valueSeekBar.getMeasuredHeight(); //设置当前控件布局的高度

        Logger.error("Sam sb_value : " + valueSeekBar.getWidth());

        balanceSeekBar.setValue(0);

        balanceLeftText = root.findViewById(R.id.tv_balance_left);
        balanceRightText = root.findViewById(R.id.tv_balance_right);
        balanceText = root.findViewById(R.id.tv_balance);
        if (balanceSeekBar != null)
        {
            balanceSeekBar.setValue(0);
        }
        resetButton.setOnClickListener(this);

        // Drops the inherited undo/redo layout reference for this screen.
        undoRedoLayout = null;
        // The amount and balance captions share the comment text size. The left and right hints
        // get the hint text size.
        if (amountText != null && balanceText!= null)
        {
            helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText, balanceText});
        }
        if (balanceLeftText != null && balanceRightText!= null)
        {
            helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLeftText, balanceRightText});
        }

        // Casting truncates the pixel values, so a dimension of 10.5px becomes 10.
        int dimen_px_tv_hint_margin_top = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int dimen_px_tv_hint_padding_lr = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

        // The left hint is padded only on its left edge and the right hint only on its right edge,
        // so both are inset from the panel's sides while their other padding is kept.
        balanceLeftText.setPadding(dimen_px_tv_hint_padding_lr, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());
        ViewGroup.MarginLayoutParams balanceLeftLayoutParams = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        balanceLeftLayoutParams.topMargin = dimen_px_tv_hint_margin_top;
        balanceLeftText.setLayoutParams(balanceLeftLayoutParams);

        balanceRightText.setPadding( balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), dimen_px_tv_hint_padding_lr, balanceRightText.getPaddingBottom());
        ViewGroup.MarginLayoutParams balanceRightLayoutParams = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        balanceRightLayoutParams.topMargin = dimen_px_tv_hint_margin_top;
        balanceRightText.setLayoutParams(balanceRightLayoutParams);

        // Raises the bottom panel in its parent's drawing order so the edit view cannot paint over
        // it.
        root.findViewById(R.id.layout_bottom).bringToFront();

        // Binds the view to its bitmap, then applies the idle slider layout: 25dp side margins,
        // amount at 0 and the move button visible.
        detachIfBitmapInvalid();
        onStopDrag();

        // The reset action zeroes both sliders, resets the view and rebinds the bitmap so editing
        // restarts from it, then hides the buttons, clears the moved-area flag and redraws.
        // ResourceRecycler.recycleAll runs even when the view is null.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (noseLiftView != null)
                {
                    if (valueSeekBar != null)
                    {
                        valueSeekBar.setProgress(0);
                    }
                    if (balanceSeekBar != null)
                    {
                        balanceSeekBar.setValue( 0);
                    }
                    noseLiftView.reset();
                    undoRedoEnabled = true;
                    detachIfBitmapInvalid();
                    hideButtons(false);
                    noseLiftView.setAreaMoved(false);
                    noseLiftView.invalidate();
                }
                ResourceRecycler.recycleAll();
            }
        });

        postFragmentEvent(R.raw.guide_nose, R.string.guide_nose);
        // Both sliders stay disabled until onValueChanged enables them.
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setEnabled(false);

        Logger.error("end");
    }

    /**
     * Nothing is detached. The view receives the activity and then its data: the fragment's bitmap
     * if non-null, otherwise CameraSettings.lastBitmap. It also receives the amount slider's max,
     * the progress bar and this fragment.
     */
    private void detachIfBitmapInvalid()
    {
        noseLiftView.setActivity(getActivity());

        if (bitmap != null)
        {
            noseLiftView.setData(bitmap, previewSize, valueSeekBar.getMax(), progressBar, this);
        } else
        {
            noseLiftView.setData(CameraSettings.lastBitmap, previewSize, valueSeekBar.getMax(), progressBar, this);
        }
    }

    @Override
    protected void init()
    {

    }

    /**
     * Forwards the parent's animation show/hide state to the view.
     */
    @Override
    protected void onAnimationStateChanged(boolean show)
    {
        if (noseLiftView != null)
        {
            noseLiftView.setHideStatus(show);
        }
    }

    /**
     * Clicks are ignored while exiting or while the original button is held. The parent handles
     * shared buttons first. For the move button, toggleMoveMode runs before setMoving so that the
     * view receives the updated moveMode.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View view)
    {
        if (exiting)
        {
            return;
        }
        if (blocked)
        {
            return;
        }
        super.onClickView(view);

        if (view.getId() == R.id.btn_move)
        {
            if (noseLiftView == null)
            {
                return;
            }
            toggleMoveMode();
            noseLiftView.setAreaMoved(false);
            noseLiftView.setMoving(moveMode);
        }
    }

    /**
     * Until onValueChanged sets finished, every back press is consumed. In move mode, a back press
     * only leaves move mode instead of exiting.
     */
    @Override
    public boolean onBackPressed()
    {
        if (!finished)
            return true;
        if (moveMode)
        {
            toggleMoveMode();
            noseLiftView.setMoving(false);
            return true;
        } else
            return super.onBackPressed();
    }

    /**
     * Returns null without work when the progress bar is already visible, so a second save cannot
     * start while one is shown. Otherwise it shows the bar and returns the view's Single. If the
     * view returns null, it hides the bar again and returns null, so callers must handle null.
     */
    public Single<Bitmap> process(Bitmap bitmap)
    {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        Single<Bitmap> startTime =  noseLiftView.saveBitmap(bitmap);
        if (startTime != null)
        {
            return startTime;
        } else {
            if (progressBar != null)
            {
                progressBar.setVisibility(View.GONE);
            }
            return null;
        }
    }

    /**
     * Starting a drag zeroes the amount slider.
     */
    @Override
    public void onStartDrag()
    {
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onStopDrag()
    {
        ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        // applyDimension converts 25dp to pixels by display density, for example 25 × 2.0 = 50px
        // at density 2.0. The value is truncated to int.
        layoutParam.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, getResources().getDisplayMetrics()), layoutParam.topMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, getResources().getDisplayMetrics()), layoutParam.bottomMargin);
        ConstraintLayout.LayoutParams balanceSeekBarLayoutParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        balanceSeekBarLayoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, getResources().getDisplayMetrics()), balanceSeekBarLayoutParams.topMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, getResources().getDisplayMetrics()), balanceSeekBarLayoutParams.bottomMargin);

        // The amount slider is returned to 0 and the move button reshown once a drag ends.
        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);

        undoRedoEnabled = true;
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.layout_noselift;
    }

    @Override
    public void onRectChanged(int left, int top, int width, int height)
    {
    }

    /**
     * Re-running this replaces both slider listeners rather than adding new ones, and marks the
     * screen finished.
     */
    @Override
    public void onValueChanged(int before, int diff)
    {
        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                if (exiting)
                {
                    return;
                }
                if (blocked)
                {
                    return;
                }
                // The last amount is kept in moveDrawableRes so that a balance change can reapply
                // the same strength.
                moveDrawableRes = i;
                noseLiftView.setProgress(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if (exiting)
                {
                    return;
                }
                if (blocked)
                {
                    return;
                }
                if (originalButton.getVisibility() == View.INVISIBLE)
                {
                    showButtons(true);
                }
                // Dragging the amount slider sets the inherited autoHide flag and shows the
                // buttons if they are hidden.
                autoHide = true;
                // The processing flag brackets the drag, set on touch start and cleared on touch
                // stop.
                noseLiftView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (exiting)
                {
                    return;
                }
                if (blocked)
                {
                    return;
                }
                noseLiftView.setProcessingFlag(false);
            }
        });

        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(StartPointSeekBar startPointSeekBar, double v)
            {
                if (exiting)
                {
                    return;
                }
                if (blocked)
                {
                    return;
                }
                // The balance slider reports a double that is truncated toward zero, so -3.7
                // becomes -3.
                noseLiftView.setBalance((int) v);
                // Reapplies the stored amount so that the view re-renders with the new balance at
                // the current strength.
                noseLiftView.setProgress(moveDrawableRes);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar startPointSeekBar)
            {
                if (exiting)
                {
                    return;
                }
                if (blocked)
                {
                    return;
                }
                if (originalButton.getVisibility() == View.INVISIBLE)
                {
                    showButtons(true);
                }
                noseLiftView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar)
            {
                if (exiting)
                {
                    return;
                }
                if (blocked)
                {
                    return;
                }
                noseLiftView.setProcessingFlag(false);
            }
        });
        finished = true;
        // The hold-to-compare listener is attached only now, after the sliders become usable.
        originalButton.setOnTouchListener(originalTouchListener);
    }

    /**
     * On press, sets blocked and shows the original bitmap; release or cancel restore the edited
     * one. Every event on the button, including moves, passes the current blocked state to
     * propagateToEditImage. Returning true consumes the gesture so the release arrives here; while
     * exiting, it returns false.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (exiting)
            {
                return false;
            }
            if (v.getId() == R.id.btn_original)
            {
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                        blocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        noseLiftView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        blocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        noseLiftView.showOriginalBitmap(false);
                        break;
                }
                propagateToEditImage(blocked);

            }
            return true;
        }
    };

    /**
     * Destroys the view and recycles its bitmaps. The touch listener field is then cleared.
     */
    @Override
    protected void releaseResources()
    {
        if (noseLiftView != null)
        {
            noseLiftView.destory();
            BitmapUtil.recycleViews(noseLiftView);
        }
        originalTouchListener = null;
    }
}
