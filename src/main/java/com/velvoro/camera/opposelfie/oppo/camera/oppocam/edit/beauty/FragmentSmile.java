/*
 * Drives an editing screen built around SmileView on the same pattern as its sibling fragments.
 * layoutViews sizes and styles the bottom panel, binds the view to a bitmap and leaves both
 * sliders disabled. When onValueChanged runs, it enables the amount and balance sliders, wires
 * them to the view, sets finished and attaches the hold-to-compare listener. The inherited exiting
 * and blocked flags gate the slider listeners, with blocked held true only while the original
 * button is pressed. process delegates saving to the view's saveBitmap behind a progress-bar busy
 * guard.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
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
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.SmileView;

import io.reactivex.Single;

public class FragmentSmile extends JPBeautyFragment
{
    private SmileView smileView;
    private TextView balanceText, balanceLeftText, balanceRightText, commentText;

    public static FragmentSmile newInstance()
    {
        return new FragmentSmile();
    }

    @Override
    protected void layoutViews(View view)
    {
        super.layoutViews(view);

        // The view must be found here, before detachIfBitmapInvalid and the reset action use it.
        smileView = root.findViewById(R.id.layout_smile);

        ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
        // The panel height is taken from the value held in CameraSettings rather than from the
        // layout XML.
        layoutParams.height = CameraSettings.bottomLayoutHeight;
        bottomLayout.setLayoutParams(layoutParams);
        bottomLayout.setBackgroundColor(0xffffffff);

        moveButton.setOnClickListener(this);

        balanceSeekBar.setValue(0);
        ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        // measure(0,0) uses an UNSPECIFIED spec, so the amount slider's natural height is known
        // before layout and is copied to the balance slider.
        valueSeekBar.measure(0,0);
        valueSeekBar.setProgress(0);
        layoutParam.height = valueSeekBar.getMeasuredHeight(); //设置当前控件布局的高度

        balanceText = root.findViewById(R.id.tv_balance);
        balanceLeftText = root.findViewById(R.id.tv_balance_left);
        balanceRightText = root.findViewById(R.id.tv_balance_right);
        // The amount caption is the tv_amount view, held here as commentText.
        commentText = root.findViewById(R.id.tv_amount);

        root.findViewById(R.id.layout_bottom).bringToFront();

        undoRedoEnabled = true;

        // These views are styled without null checks, so the layout must contain every one of
        // them.
        helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{commentText, balanceText});
        helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLeftText, balanceRightText});

        // Each dimension is truncated to whole pixels by the int cast, for example 10.5 becomes
        // 10.
        int dimen_px_tv_comment_margin_bottom = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
        int dimen_px_tv_hint_margin_top = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int dimen_px_tv_hint_padding_lr = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

        // Both captions get the same bottom margin so that they line up above their sliders.
        ViewGroup.MarginLayoutParams commentLayoutParams = (ViewGroup.MarginLayoutParams) commentText.getLayoutParams();
        commentLayoutParams.bottomMargin = dimen_px_tv_comment_margin_bottom;
        commentText.setLayoutParams(commentLayoutParams);

        ViewGroup.MarginLayoutParams balanceTextLayoutParams = (ViewGroup.MarginLayoutParams) balanceText.getLayoutParams();
        balanceTextLayoutParams.bottomMargin = dimen_px_tv_comment_margin_bottom;
        balanceText.setLayoutParams(balanceTextLayoutParams);

        //设置文本的内边距
        balanceLeftText.setPadding(dimen_px_tv_hint_padding_lr, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());
        ViewGroup.MarginLayoutParams balanceLeftLayoutParams = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        balanceLeftLayoutParams.topMargin = dimen_px_tv_hint_margin_top;
        balanceLeftText.setLayoutParams(balanceLeftLayoutParams);

        // Right padding only, mirroring the left hint's left padding so that both hints are inset
        // from the panel edges.
        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), dimen_px_tv_hint_padding_lr, balanceRightText.getPaddingBottom());
        ViewGroup.MarginLayoutParams balanceRightLayoutParams = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        balanceRightLayoutParams.topMargin = dimen_px_tv_hint_margin_top;
        balanceRightText.setLayoutParams(balanceRightLayoutParams);

        resetButton.setOnClickListener(this);
        detachIfBitmapInvalid();

        // Drops the inherited undo/redo layout reference for this screen.
        undoRedoLayout = null;

        // The reset action zeroes both sliders, calls reset(true) on the view and rebinds the
        // bitmap. It then hides the buttons, and onStartDrag immediately sets autoHide and shows
        // them again. Finally it clears the moved flag and redraws. ResourceRecycler.recycleAll
        // runs even if the view is null.
        setResetAction(new Runnable() {
            @Override
            public void run()
            {
                if (smileView != null)
                {
                    if (valueSeekBar != null)
                    {
                        valueSeekBar.setProgress(0);
                    }
                    if (balanceSeekBar != null)
                    {
                        balanceSeekBar.setValue( 0);
                    }
                    smileView.reset(true);
                    undoRedoEnabled = true;
                    detachIfBitmapInvalid();
                    hideButtons(false);
                    onStartDrag();
                    smileView.setAreaMoved(false);
                    smileView.invalidate();
                }
                ResourceRecycler.recycleAll();
            }
        });

        // Both sliders stay disabled until onValueChanged enables them.
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setEnabled(false);

        postFragmentEvent(R.raw.guide_smile, R.string.guide_smile);
        Logger.error("end");
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.layout_smile;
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
        if (smileView != null)
        {
            smileView.setHideStatus(show);
        }
    }

    /**
     * Nothing is detached. The view receives the activity and then its data: the fragment's bitmap
     * or, if that is null, CameraSettings.lastBitmap. It also receives the amount slider's max,
     * the progress bar and this fragment.
     */
    private void detachIfBitmapInvalid()
    {
        smileView.setActivity(getActivity());

        if (bitmap != null)
        {
            smileView.setData(bitmap, previewSize, valueSeekBar.getMax(), progressBar, this);
        } else
        {
            smileView.setData(CameraSettings.lastBitmap, previewSize, valueSeekBar.getMax(), progressBar, this);
        }
    }

    /**
     * Ignores clicks while the original button is held or while exiting. For the move button, the
     * mode is toggled before setMoving so that the view gets the new value.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View view)
    {
        if (blocked)
        {
            return;
        }

        if (exiting)
        {
            return;
        }
        super.onClickView(view);

        if (view.getId() == R.id.btn_move)
        {
            if (smileView == null)
            {
                return;
            }
            toggleMoveMode();
            smileView.setAreaMoved(false);
            smileView.setMoving(moveMode);
        }
    }

    /**
     * Consumes every back press until finished is set. In move mode, a back press leaves move mode
     * instead of exiting.
     */
    @Override
    public boolean onBackPressed()
    {
        if (!finished)
            return true;
        if (moveMode)
        {
            toggleMoveMode();
            smileView.setMoving(false);
            return true;
        } else
            return super.onBackPressed();
    }

    /**
     * Returns null when the progress bar is already visible, treating that as a save in progress.
     * If the view returns no Single, the bar is hidden and null is returned, so callers must
     * handle null.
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

        Single<Bitmap> startTime = smileView.saveBitmap(bitmap);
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
     * Unlike the slider reset in the nose screen, starting a drag here only sets autoHide and
     * shows the buttons.
     */
    @Override
    public void onStartDrag()
    {
        autoHide = true;
        showButtons(true);
    }

    @Override
    public void onStopDrag()
    {
        ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        // helper.dpToPx(25) gives the same 25dp side margins to both sliders.
        layoutParam.setMargins(helper.dpToPx(25), layoutParam.topMargin, helper.dpToPx(25), layoutParam.bottomMargin);
        ConstraintLayout.LayoutParams balanceSeekBarLayoutParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        balanceSeekBarLayoutParams.setMargins(helper.dpToPx(25), balanceSeekBarLayoutParams.topMargin, helper.dpToPx(25), balanceSeekBarLayoutParams.bottomMargin);

        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        // After the amount slider is set to 0, its progress is pushed to the view directly, so the
        // view's amount is also 0 even if no listener is installed yet.
        smileView.setProgress(valueSeekBar.getProgress());
        undoRedoEnabled = true;
    }

    @Override
    public void onRectChanged(int left, int top, int width, int height)
    {
    }

    /**
     * On press, sets blocked and shows the original bitmap; release or cancel restore the edited
     * one. Every event on the button passes the current blocked state to propagateToEditImage.
     * Returning true keeps the gesture so that the release is delivered; while exiting, it returns
     * false.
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
                        smileView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        blocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        smileView.showOriginalBitmap(false);
                        break;
                }
                propagateToEditImage(blocked);
            }
            return true;
        }
    };

    /**
     * Each call replaces both slider listeners, enables the sliders and marks the screen finished.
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
                // The amount is stored in moveDrawableRes so that balance changes can reapply it.
                moveDrawableRes = i;
                smileView.setProgress(moveDrawableRes);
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
                // The amount drag sets autoHide, which the balance slider later checks before
                // showing the buttons.
                autoHide = true;
                smileView.setProcessingFlag(true);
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
                smileView.setProcessingFlag(false);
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
                // The double balance value is truncated toward zero, for example 2.9 becomes 2,
                // and the stored amount is reapplied so that the view renders both together.
                smileView.setBalance((int) v);
                smileView.setProgress(moveDrawableRes);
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
                // The buttons are reshown here only after an amount drag has set autoHide. The
                // balance slider never sets the processing flag.
                if (autoHide && originalButton.getVisibility() == View.INVISIBLE)
                {
                    showButtons(true);
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar)
            {

            }
        });
        finished = true;
        originalButton.setOnTouchListener(originalTouchListener);

    }

    /**
     * Destroys the view, recycles its bitmaps and clears the touch listener field.
     */
    @Override
    protected void releaseResources()
    {
        if (smileView != null)
        {
            smileView.destory();
            BitmapUtil.recycleViews(smileView);
        }
        originalTouchListener = null;
    }
}
