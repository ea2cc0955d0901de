/*
 * Runs the waist-reshaping edit screen on top of the shared beauty-edit base class. It binds the
 * current bitmap to a WaistView and drives it from two sliders: an amount slider and a centred
 * balance slider. layoutViews must run before onValueChanged, because onValueChanged dereferences
 * the balance slider, the original button and the WaistView that layoutViews sets up.
 * onValueChanged sets finished, and onBackPressed ignores back until then. While the
 * original-image button is held, the blocked flag makes every slider and click handler return
 * early. process hands the WaistView's saving Single to the caller and uses the progress bar's
 * visibility as its busy flag.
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
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.WaistView;

import io.reactivex.Single;

public class FragmentWaist extends JPBeautyFragment
{

	public static FragmentWaist newInstance()
	{
		return new FragmentWaist();
	}

	/**
	 * Shared by every handler below; it is created in layoutViews and torn down in
	 * releaseResources.
	 */
	private WaistView waistView;
	private StartPointSeekBar waistBalanceSeekBar;
	private TextView balanceLeftText, balanceRightText, balanceText, waistAmountText;

	@Override
	protected void layoutViews(View view)
	{
		super.layoutViews(view);

		waistView = (WaistView)root.findViewById(R.id.layout_waist);

		// The bottom control bar takes its height from the shared CameraSettings value rather than
		// from the layout, and gets a white background.
		ConstraintLayout buttonLayout = (ConstraintLayout)root.findViewById(R.id.layout_bottom);
		ViewGroup.LayoutParams layoutParams = buttonLayout.getLayoutParams();
		layoutParams.height = CameraSettings.bottomLayoutHeight;
		buttonLayout.setLayoutParams(layoutParams);
		buttonLayout.setBackgroundColor(Color.WHITE);

		moveButton.setOnClickListener(this);

		// Measuring with 0/0 (UNSPECIFIED specs) gives the amount slider its natural height before
		// layout, so the balance slider can be given the same height just below.
		valueSeekBar.measure(0, 0);

		waistBalanceSeekBar = (StartPointSeekBar)root.findViewById(R.id.sb_balance);
		ConstraintLayout.LayoutParams balanceSeekBarLayoutParams = (ConstraintLayout.LayoutParams)waistBalanceSeekBar.getLayoutParams();
		balanceSeekBarLayoutParams.height = valueSeekBar.getMeasuredHeight();
		waistBalanceSeekBar.setValue(0);

		balanceLeftText = (TextView)root.findViewById(R.id.tv_balance_left);
		balanceRightText = (TextView)root.findViewById(R.id.tv_balance_right);
		balanceText = (TextView)root.findViewById(R.id.tv_balance);
		waistAmountText = (TextView)root.findViewById(R.id.tv_amount);
		
		if(waistBalanceSeekBar != null)
		{
			waistBalanceSeekBar.setValue(0);
		}

		resetButton.setOnClickListener(this);

		helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{waistAmountText, balanceText});
		helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLeftText, balanceRightText});

		int marginTop = (int)helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
		int hintPadding = (int)helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);

		// The left hint is inset on its left and the right hint on its right, by the slider side
		// padding, and both get the same top margin.
		balanceLeftText.setPadding(hintPadding, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());
		ViewGroup.MarginLayoutParams balanceLeftLayoutParams = (ViewGroup.MarginLayoutParams)balanceLeftText.getLayoutParams();
		balanceLeftLayoutParams.topMargin = marginTop;
		balanceLeftText.setLayoutParams(balanceLeftLayoutParams);

		balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), hintPadding, balanceRightText.getPaddingBottom());
		ViewGroup.MarginLayoutParams balanceRightLayoutParams = (ViewGroup.MarginLayoutParams)balanceRightText.getLayoutParams();
		balanceRightLayoutParams.topMargin = marginTop;
		balanceRightText.setLayoutParams(balanceRightLayoutParams);

		// Raises the bottom controls above their siblings in z-order, so they draw over the
		// WaistView and receive touches first.
		root.findViewById(R.id.layout_bottom).bringToFront();

		detachIfBitmapInvalid();

		// Called once at setup to apply the 25dp slider margins, zero the amount, show the move
		// button and enable undo/redo.
		onStopDrag();

		undoRedoLayout = null;

		// Reset zeroes both sliders before resetting the WaistView, then rebinds the bitmap,
		// re-shows the buttons and clears the moved-area flag. Resource recycling runs even when
		// the WaistView is null.
		setResetAction(new Runnable()
		{
			@Override
			public void run()
			{
				if(waistView != null)
				{
					if(valueSeekBar != null)
					{
						valueSeekBar.setProgress(0);
					}
					if(waistBalanceSeekBar != null)
					{
						waistBalanceSeekBar.setValue(0);
					}

					waistView.reset();

					undoRedoEnabled = true;

					detachIfBitmapInvalid();

					hideButtons(false);

					onStartDrag();

					waistView.setAreaMoved(false);
					waistView.invalidate();
				}

				ResourceRecycler.recycleAll();
			}
		});

		postFragmentEvent(R.raw.guide_waist, R.string.guide_waist);

		Logger.error("end");
	}

	/**
	 * Hides the WaistView's overlay while an animation is running and restores it afterwards.
	 */
	@Override
	protected void onAnimationStateChanged(boolean isAnimating)
	{
		if(waistView != null)
		{
			waistView.setHideStatus(isAnimating);
		}
	}

    /**
     * Nothing is detached here: it always rebinds the WaistView to the fragment bitmap, or to
     * CameraSettings.lastBitmap when that is null. The amount slider's maximum is passed as the
     * scale, and this fragment as the callback target.
     */
    private void detachIfBitmapInvalid()
    {
        waistView.setActivity(getActivity());
        if(bitmap != null)
        {
            waistView.setData(bitmap, previewSize, valueSeekBar.getMax(), this);
        }
        else
        {
            waistView.setData(CameraSettings.lastBitmap, previewSize, valueSeekBar.getMax(), this);
        }
    }
	
	@TargetApi(23)
	@Override
	public void onClickView(View v)
	{
		// Clicks are dropped while the original image is held or while the screen is exiting,
		// before the base class sees them.
		if(blocked) return;
		if(exiting) return;
		
		super.onClickView(v);
		
		if(v.getId() == R.id.btn_move)
		{
			if(waistView == null) return;

			// Each press flips move mode and clears the moved-area flag, so every move session
			// starts from an unmoved area.
			toggleMoveMode();
			waistView.setAreaMoved(false);
			waistView.setMoving(moveMode);
		}
	}

	/**
	 * Back is swallowed until onValueChanged has set finished. In move mode, the first back press
	 * only leaves move mode.
	 */
	@Override
	public boolean onBackPressed()
	{
		if(!finished)
		{
			return true;
		}

		if(moveMode)
		{
			toggleMoveMode();
			waistView.setMoving(false);

			return true;
		}

		return super.onBackPressed();
	}

	/**
	 * Returns null either when a save is already running (the progress bar is visible) or when
	 * WaistView.saveBitmap returns null; in the second case the bar is hidden again. Callers must
	 * therefore check for null.
	 */
	public Single<Bitmap> process(Bitmap target)
	{
		if(progressBar != null)
		{
			if(progressBar.getVisibility() == View.VISIBLE)
			{
				return null;
			}
			progressBar.setVisibility(View.VISIBLE);
		}

		Single<Bitmap> processBitmap = waistView.saveBitmap(target);

		if(processBitmap != null)
		{
			return processBitmap;
		}
		else
		{
			if(progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}

			return null;
		}
	}

	@Override
	public void onStartDrag()
	{
		valueSeekBar.setProgress(0);
	}

	@Override
	public void onStopDrag()
	{
		// Both sliders get 25dp left and right margins, and their top and bottom margins are kept.
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)valueSeekBar.getLayoutParams();
		layoutParams.setMargins(helper.dpToPx(25), layoutParams.topMargin, helper.dpToPx(25), layoutParams.bottomMargin);

		ConstraintLayout.LayoutParams balanceSeekBarLayoutParams = (ConstraintLayout.LayoutParams)waistBalanceSeekBar.getLayoutParams();
		balanceSeekBarLayoutParams.setMargins(helper.dpToPx(25), balanceSeekBarLayoutParams.topMargin, helper.dpToPx(25), balanceSeekBarLayoutParams.bottomMargin);

		valueSeekBar.setProgress(0);

		moveButton.setVisibility(View.VISIBLE);

		undoRedoEnabled = true;
	}

	/**
	 * The arguments are ignored; the call only installs the slider and touch listeners and marks
	 * the screen finished.
	 */
	@Override
	public void onValueChanged(int resource, int startText)
	{
		valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if(exiting) return;
				if(blocked) return;

				// The processing flag is raised for the whole drag and lowered on release, for
				// both sliders alike.
				waistView.setProcessingFlag(false);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				if(exiting) return;
				if(blocked) return;

				// Touching a slider brings back hidden buttons, and autoHide lets them hide again
				// later.
				if(originalButton.getVisibility() == View.INVISIBLE)
				{
					showButtons(true);
				}

				autoHide = true;

				waistView.setProcessingFlag(true);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(exiting) return;
				if(blocked) return;

				// The last amount is stored in moveDrawableRes so the balance listener can reapply
				// it.
				moveDrawableRes = progress;

				waistView.setProgress(progress);
			}
		});
		
		waistBalanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(StartPointSeekBar seekbar)
			{
				if(exiting) return;
				if(blocked) return;
				
				if(originalButton.getVisibility() == View.INVISIBLE)
				{
					showButtons(true);
				}
				
				waistView.setProcessingFlag(true);
			}
			
			@Override
			public void onProgressChanged(StartPointSeekBar seekbar, double progress)
			{
				if(exiting) return;
				if(blocked) return;

				// The balance changes the shape, so the current amount is applied again
				waistView.setBalance((int)progress);
				waistView.setProgress(moveDrawableRes);
			}
			
			@Override
			public void onStopTrackingTouch(StartPointSeekBar seekbar)
			{
				if(exiting) return;
				if(blocked) return;

				waistView.setProcessingFlag(false);
			}
		});
		
		// Setting this lets onBackPressed act on back presses from now on.
		finished = true;

		// The original-compare button only works after this call has attached the listener.
		originalButton.setOnTouchListener(touchListener);
	}

	@Override
	public void onRectChanged(int left, int top, int width, int height)
	{

	}

	// Shows the original image while the button is held down
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// While exiting, the touch is not consumed; otherwise it always returns true, so the
			// button never gets a normal click.
			if(exiting) return false;

			if(v.getId() == R.id.btn_original)
			{
				// Masking strips the pointer index, so multi-touch variants of DOWN and UP match
				// these cases.
				switch(event.getAction() & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_DOWN:
					{
						// Setting blocked makes every slider and click handler return early while
						// the unedited image is shown.
						blocked = true;

						originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
						waistView.showOriginalBitmap(true);
						break;
					}

					// ACTION_UP or a cancelled gesture unblocks.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					{
						blocked = false;

						originalButton.setBackgroundResource(R.drawable.edit_btn_original);
						waistView.showOriginalBitmap(false);
						break;
					}
				}

				// Runs on every touch event on the button, including moves, and passes the current
				// blocked state on.
				propagateToEditImage(blocked);
			}
			return true;
		}
	};

	@Override
	protected int getLayoutRes()
	{
		return R.layout.layout_waist;
	}

	@Override
	protected void init()
	{
	}

	/**
	 * Destroys the WaistView and recycles its bitmaps. The touch listener field is cleared as
	 * well.
	 */
	@Override
	protected void releaseResources()
	{
		if(waistView != null)
		{
			waistView.destory();
			BitmapUtil.recycleViews(waistView);
		}
		touchListener = null;
	}
}
