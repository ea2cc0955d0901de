/*
 * Runs the face-lift editing screen on top of a FaceLiftView canvas, with two modes: an auto mode
 * that has an amount slider plus a balance slider, and a manual liquify mode that has a move
 * button and undo/redo. layoutViews sizes and styles the views and hands the bitmap to the canvas.
 * The sliders stay disabled until the onValueChanged callback installs their listeners and sets
 * finished, which also unlocks the mode toggle and back press. The inherited flags blocked (set
 * while the original button is held) and exiting make most handlers return early, and process
 * delegates the final render to the canvas.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.DialogBase.DialogResultListener;
import com.elvaren.base.ui.DialogBase.DialogType;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.FaceLiftView;

import io.reactivex.Single;

/**
 * Most fields used here, such as amountText, valueSeekBar, balanceSeekBar, progressBar and the
 * finished, blocked, exiting, autoHide and undoRedoEnabled flags, are inherited from
 * JPBeautyFragment.
 */
public class FragmentFaceLift extends JPBeautyFragment {

    /**
     * Null until layoutViews finds it in the inflated root, so callbacks that run before that must
     * not use it.
     */
    private FaceLiftView faceLiftView;
    /**
     * Labels for the balance slider, visible only in auto mode; hideBalanceViews hides them again.
     */
    private TextView balanceText, balanceLeftText, balanceRightText;
    
    public static FragmentFaceLift newInstance(){
        return new FragmentFaceLift();
    }

    @Override
    protected void layoutViews(View root) {
        super.layoutViews(root);
        // Registering even an empty click listener makes the view clickable in Android.
        faceLiftView = (FaceLiftView) this.root.findViewById(R.id.layout_beauty);
        faceLiftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ConstraintLayout ly_bottom = this.root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams lp = ly_bottom.getLayoutParams();
        // Gives the bottom bar the app-wide height stored in CameraSettings, so it lines up with
        // the bar height used by the reset dialog in onClickView.
        lp.height = CameraSettings.bottomBarHeight;
        ly_bottom.setLayoutParams(lp);

        // Raises the undo/redo controls above their siblings so the overlapping canvas does not
        // draw over them.
        undoRedoLayout.bringToFront();

        balanceText = this.root.findViewById(R.id.tv_balance);
        balanceLeftText = this.root.findViewById(R.id.tv_balance_left);
        balanceRightText = this.root.findViewById(R.id.tv_balance_right);

        // The screen starts in auto mode, so the label shows the touch-area hint until switchMode
        // or the notified branch below changes it.
        if (amountText != null) {
            amountText.setText(getString(R.string.edit_face_lift_touch_area));
        }
        // The move button belongs only to manual mode and stays hidden until switchMode or
        // onStopDrag shows it; the fragment itself is its click handler.
        if (moveButton != null) {
            moveButton.setVisibility(View.GONE);
            moveButton.setOnClickListener(this);
        }
        // measure(0, 0) passes UNSPECIFIED specs, so the slider reports its natural height before
        // any layout pass, and the next lines give the balance slider that same height.
        valueSeekBar.measure(0, 0);
        valueSeekBar.setProgress(0);

        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        param.height = valueSeekBar.getMeasuredHeight();

        this.root.findViewById(R.id.btn_toggle).setOnClickListener(this);
        progressBar = this.root.findViewById(R.id.pb_beauty);

        if (balanceSeekBar != null) {
            // The balance slider starts at 0; the reset action below sets this same value again.
            balanceSeekBar.setValue(0.0d);
        }

        // The reset action restores the canvas, the sliders and the button bar. The amount slider
        // goes back to 0 only in auto mode (undoRedoEnabled false), so in manual mode it keeps its
        // current value.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (faceLiftView != null) {
                    faceLiftView.reset();
                }

                if (valueSeekBar != null && !undoRedoEnabled) {
                    valueSeekBar.setProgress(0);
                }
                if (balanceSeekBar != null) {
                    balanceSeekBar.setValue(0.0d);
                }
                hideButtons(false);

                ResourceRecycler.recycleAll();
            }
        });

        if (faceLiftView != null) {
            faceLiftView.setActivity(getActivity());
            // The fragment's own bitmap takes priority and CameraSettings.lastBitmap is the
            // fallback. The slider maximum is passed so the canvas can scale progress values, and
            // this fragment is passed as the callback target.
            if (bitmap != null) {
                faceLiftView.setData(bitmap, previewSize, valueSeekBar.getMax(), progressBar, notified, this);
            } else {
                faceLiftView.setData(CameraSettings.lastBitmap, previewSize, valueSeekBar.getMax(), progressBar, notified, this);
            }
        }

        // In the notified case the screen opens straight into liquify, so the label shows the
        // liquify text instead of the touch-area hint.
        if (notified && amountText != null) {
            try {
                amountText.setText(getString(R.string.liquify));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        helper.applyTextStyle(ContextUtil.getTypeface(getContext()),
                R.dimen.fragment_edit_beauty_facelift_toggle_tv_text_size, new TextView[]{toggleText});
        helper.applyTextStyle(ContextUtil.getTypeface(getContext()),
                R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText, balanceText});
        helper.applyTextStyle(ContextUtil.getTypeface(getContext()),
                R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLeftText, balanceRightText});

        // Dimensions are read as floats and cast to int, which truncates, so 12.7px becomes 12px.
        int toggleBtnPaddingLr = (int) helper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_btn_padding_lr);
        int toggleTvSize = (int) helper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_tv_size);
        int tvCommentMarginBottom = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
        int tvHintMarginTop = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int tvHintPaddingLr = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);
        
        ScreenLayoutHelper.setViewHeight(toggleTvSize, toggleText);
        toggleText.setPadding(toggleBtnPaddingLr, toggleText.getPaddingTop(), 
                toggleBtnPaddingLr, toggleText.getPaddingBottom());
        
        ViewGroup.MarginLayoutParams toggleTvLayoutParms = (ViewGroup.MarginLayoutParams) toggleText.getLayoutParams();
        toggleTvLayoutParms.rightMargin = (int) helper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_btn_margin_right);
        toggleText.setLayoutParams(toggleTvLayoutParms);

        ViewGroup.MarginLayoutParams amountTvLayoutParams = (ViewGroup.MarginLayoutParams) amountText.getLayoutParams();
        amountTvLayoutParams.bottomMargin = tvCommentMarginBottom;
        amountText.setLayoutParams(amountTvLayoutParams);
        
        ViewGroup.MarginLayoutParams balanceTvLayoutParams = (ViewGroup.MarginLayoutParams) balanceText.getLayoutParams();
        balanceTvLayoutParams.bottomMargin = tvCommentMarginBottom;
        balanceText.setLayoutParams(balanceTvLayoutParams);

        ViewGroup.MarginLayoutParams balanceLeftTvLayoutParams = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        balanceLeftTvLayoutParams.topMargin = tvHintMarginTop;
        balanceLeftText.setLayoutParams(balanceLeftTvLayoutParams);
        balanceLeftText.setPadding(tvHintPaddingLr, balanceLeftText.getPaddingTop(), 
                balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());

        ViewGroup.MarginLayoutParams balanceRightTvLayoutParams = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        balanceRightTvLayoutParams.topMargin = tvHintMarginTop;
        balanceRightText.setLayoutParams(balanceRightTvLayoutParams);
        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(),
                tvHintPaddingLr, balanceRightText.getPaddingBottom());

        // Notified opens in liquify and posts the liquify guide under a suffixed class name;
        // otherwise both sliders stay disabled until onValueChanged enables them.
        if(notified) {
            className = getClass().getSimpleName() + "Liquify";
            postFragmentEvent(R.raw.guide_liquify, R.string.guide_liquift);
        } else {
            valueSeekBar.setEnabled(false);
            balanceSeekBar.setEnabled(false);
        }


        Logger.error("end");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Ignores taps while the original image is held down or while the screen is closing.
        if (blocked) return;
        if (exiting) return;
        
        super.onClickView(v);
        
        switch (v.getId()) {
            // Flips the inherited moveMode flag, then passes the new value to the canvas so both
            // agree.
            case R.id.btn_move:
                if (faceLiftView == null) break;
                toggleMoveMode();
                faceLiftView.setMoving(moveMode);
                break;
            case R.id.btn_toggle:
                if (faceLiftView == null) break;
                // Until onValueChanged sets finished, the toggle does nothing, so no mode switch
                // can start before the canvas reports ready.
                if (!finished) break;
    
                String commant = getString(R.string.beauty_reset);
                // Each "." becomes an opening grey font tag and each "," a closing tag, so "A.B,C"
                // renders as A, then B in grey, then C; Html.fromHtml turns the tags into styled
                // text.
                commant = commant.replace(".", "<font color='#454545'>");
                commant = commant.replace(",", "</font>");
                
                CandyDialog candyDialog = new CandyDialog(getActivity(),
                        Html.fromHtml(commant),
                        new DialogResultListener() {
                    
                            @Override
                            public void onResultPositive(DialogBase dialog) {
                                // Only the positive answer switches the mode (which resets the
                                // edits); the negative one keeps the mode and only closes.
                                switchMode(true);
                                dialog.dismiss();
                            }
                    
                            @Override
                            public void onResultNegative(DialogBase dialog) {
                                dialog.dismiss();
                            }
                        }) {
                    // Collapses the dummy soft-key spacer and makes the dialog as tall as the
                    // bottom bar plus the soft-key area, so it covers the editing controls.
                    @Override protected void onInitLayout() {
                        super.onInitLayout();
                        View dummy_softkey = findViewById(R.id.dummy_softkey);
                        if (dummy_softkey != null) dummy_softkey.getLayoutParams().height = 0;
                        if (ly_dialog != null)
                            ly_dialog.getLayoutParams().height = CameraSettings.bottomBarHeight + CameraSettings.softKeyHeight;
                    }
                
                    // Supplies the edit-specific child layout that the CandyDialog base inflates.
                    @Override protected int getChideLayoutRes() {
                        return R.layout.custom_dialog_candy_edit;
                    }
                };
    
                candyDialog.setDialogType(DialogType.CUSTOM);
                candyDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
                candyDialog.show();

                break;
        }
    }

    @Override
    public boolean onBackPressed() {

        // Returning true consumes the back press, so the screen cannot be left before finished is
        // set.
        if (!finished)
            return true;

        // In move mode the first back press only leaves move mode; a later press goes to the base
        // handling.
        if (moveMode) {
            toggleMoveMode();
            faceLiftView.setMoving(false);
            return true;
        }

        return super.onBackPressed();

    }

    /**
     * A true status from the canvas (the same value isLiquifyMode reports) selects the auto
     * branch, otherwise the manual branch, so each call flips the mode. redraw is passed through
     * to setImageSelectStatus.
     */
    private void switchMode(boolean redraw) {

        if (faceLiftView == null) return;
        if (getActivity() == null) return;

        if (faceLiftView.getStatus()) {

            if (toggleText != null) {
                toggleText.setCompoundDrawablesWithIntrinsicBounds(null,
                        ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_liquify, null),
                        null,
                        null);
                toggleText.setText(getString(R.string.beauty_manual_mode));
            }

            faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.AUTO, redraw);

            if (balanceRightText != null)
                balanceRightText.setVisibility(View.VISIBLE);
            if (balanceLeftText != null)
                balanceLeftText.setVisibility(View.VISIBLE);
            if (balanceSeekBar != null)
                balanceSeekBar.setVisibility(View.VISIBLE);
            if (balanceText != null)
                balanceText.setVisibility(View.VISIBLE);

            if (amountText != null) amountText.setText(getString(R.string.edit_face_lift_touch_area));

            if (moveButton != null)
                moveButton.setVisibility(View.GONE);
            if (undoRedoLayout != null)
                undoRedoLayout.setVisibility(View.GONE);

            // Resets the amount to 0 and moves the slider anchor: its parent top/bottom
            // constraints are cleared and it is pinned above tv_balance so the balance row fits
            // below; hideBalanceViews reverses this.
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
                ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
                param.bottomToBottom = ConstraintSet.UNSET;
                param.topToTop = ConstraintSet.UNSET;
                param.bottomToTop = R.id.tv_balance;
                valueSeekBar.setLayoutParams(param);
            }


            // Auto mode has no undo/redo; the reset action and the slider touch handler read this
            // flag.
            undoRedoEnabled = false;
        } else {

            if (toggleText != null) {
                toggleText.setCompoundDrawablesWithIntrinsicBounds
                        (null, ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_auto, null),
                                null, null);
                toggleText.setText(R.string.beauty_auto_mode);

            }

            if (moveButton != null)
                moveButton.setVisibility(View.VISIBLE);
            if (amountText != null) {
                amountText.setGravity(Gravity.CENTER);
                amountText.setText(getString(R.string.liquify));
            }

            // Set before the canvas switches to MANUAL, so code reached during that switch already
            // sees manual mode.
            undoRedoEnabled = true;

            faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.MANUAL, redraw);

            if (valueSeekBar != null) {
                // Manual mode starts the brush amount at 30, the same default onStopDrag applies.
                valueSeekBar.setProgress(30);
            }
            hideBalanceViews();
        }

        // Runs for both branches so the button bar is refreshed after either switch.
        hideButtons(false);
    }

    /**
     * Returns null without starting work if the progress bar is already visible, which blocks a
     * second save while one is running. Otherwise it shows the bar and returns the canvas's
     * Single; if the canvas gives none, the bar is hidden again and null is returned, so callers
     * must handle null.
     */
    public Single<Bitmap> process(Bitmap result) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) return null;
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> job = faceLiftView.saveBitmap(result);
        if(job != null) {
            return job;
        } else {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        return null;
    }

    /**
     * True only when the canvas exists and reports the status that switchMode treats as liquify.
     */
    public boolean isLiquifyMode() { return faceLiftView != null && faceLiftView.getStatus(); }

    /**
     * Shows the button bar and sets the undo and redo icons to their "on" drawables only when the
     * canvas has a step to undo or redo. The touch listener also calls it after each undo/redo to
     * refresh both icons.
     */
    @Override public void onStartDrag() {
        autoHide = true;
        showButtons(true);

        if (faceLiftView.isUndo())
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        else
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));

        if (faceLiftView.isRedo())
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        else
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));

    }

    /**
     * Moves the UI into manual mode after a drag: hides the toggle, gives both sliders 25dp side
     * margins (for example 50px at density 2.0, truncated by the cast), and shows the move button.
     */
    @Override public void onStopDrag() {
        toggleText.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), layoutParams.topMargin,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), layoutParams.bottomMargin);

        ConstraintLayout.LayoutParams balanceSeekBarLayoutParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        balanceSeekBarLayoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), balanceSeekBarLayoutParams.topMargin,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), balanceSeekBarLayoutParams.bottomMargin);

        // The current slider value is sent to the canvas first, then the slider and canvas are
        // both reset to the manual default of 30 at the end.
        faceLiftView.setProgress(valueSeekBar.getProgress());
        moveButton.setVisibility(View.VISIBLE);
        amountText.setGravity(Gravity.CENTER);

        undoRedoEnabled = true;

        hideBalanceViews();

        valueSeekBar.setProgress(30);
        faceLiftView.setProgress(30);
    }

    /**
     * Hides the balance row and re-centres the amount slider on the parent by restoring the
     * top/bottom parent constraints and clearing the tv_balance anchor that switchMode set.
     */
    private void hideBalanceViews() {
        balanceRightText.setVisibility(View.GONE);
        balanceLeftText.setVisibility(View.GONE);
        balanceSeekBar.setVisibility(View.GONE);
        balanceText.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams valueSeekBarLayoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        valueSeekBarLayoutParams.topToTop = ConstraintSet.PARENT_ID;
        valueSeekBarLayoutParams.bottomToBottom = ConstraintSet.PARENT_ID;
        valueSeekBarLayoutParams.bottomToTop = ConstraintSet.UNSET;
        valueSeekBar.setLayoutParams(valueSeekBarLayoutParams);

        // Clears the first-time manual flag, writing only while it is still true so later calls
        // make no write.
        if (
                preferences != null
                        && preferences.getBoolean("isFirstFaceLiftManual", true)
                        && preferencesEditor != null
                ) {
            preferencesEditor.putBoolean("isFirstFaceLiftManual", false).apply();
        }
    }

    /**
     * Both parameters are unused; this callback marks the canvas as ready, enables the sliders,
     * installs their listeners, attaches the button touch handlers and posts the guide for the
     * current mode.
     */
    @Override public void onValueChanged(int finalbottom, int finaltop) {
        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);

        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) return;
                if (blocked) return;

                // The last amount is kept in moveDrawableRes so the balance listener can apply it
                // again after each balance change.
                moveDrawableRes = progress;
                faceLiftView.setProgress(moveDrawableRes);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (blocked) return;

                // In auto mode the first slider touch brings back the button bar if the original
                // button is hidden.
                if (!undoRedoEnabled) {
                    if(originalButton.getVisibility() == View.INVISIBLE)
                        showButtons(true);
                }

                if (!undoRedoEnabled) {
                    if (!autoHide && editFragment != null) {
                        autoHide = true;
                    }
                }

                // The processing flag is true only between the start and end of a slider drag,
                // marking a gesture in progress for the canvas.
                faceLiftView.setProcessingFlag(true);
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (blocked) return;

                faceLiftView.setProcessingFlag(false);
            }
        });

        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar startPointSeekBar, double balance) {
                if (exiting) return;
                if (blocked) return;

                // The balance is truncated toward zero before use, so -3.7 becomes -3; the amount
                // is then applied again so the canvas redraws with the new balance.
                faceLiftView.setBalance((int) balance);
                faceLiftView.setProgress(moveDrawableRes);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar startPointSeekBar) {
                if (exiting) return;
                if (blocked) return;

                // Shows the hidden button bar when the balance slider is touched, but only once
                // autoHide has been set.
                if (autoHide) {
                    if(originalButton.getVisibility() == View.INVISIBLE)
                        showButtons(true);
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar) {
            }
        });

        // These touch handlers are attached only here, so the original, undo and redo buttons do
        // nothing before the first onValueChanged.
        finished = true;
        originalButton.setOnTouchListener(touchListener);
        undoLayout.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);

        root.findViewById(R.id.layout_bottom).bringToFront();

        // Chooses the guide from the current mode: liquify gets the suffixed class name and the
        // liquify guide, auto gets the plain name and the face-lift guide.
        if(faceLiftView.getStatus() == true) {
            className = getClass().getSimpleName() + "Liquify";
            postFragmentEvent(R.raw.guide_liquify, R.string.guide_liquift);
        } else {
            className = getClass().getSimpleName();
            postFragmentEvent(R.raw.guide_facelift, R.string.guide_facelift);
        }
    }


    /**
     * Shared by the original, undo and redo buttons. Holding the original button sets blocked and
     * shows the unedited bitmap until ACTION_UP or ACTION_CANCEL; while blocked, undo/redo touches
     * are consumed with no effect. The mask strips the pointer-index bits, so multi-touch events
     * still match.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
            if (exiting) return false;

            if (v.getId() == R.id.btn_original) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        blocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        faceLiftView.showOriginalBitmap(true);

                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        blocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        faceLiftView.showOriginalBitmap(false);
                        break;
                }

                // Sends the held state on to the edit image after every event on the original
                // button, including moves that do not change it.
                propagateToEditImage(blocked);
                return true;
            } else if (blocked) return true;

            if (v.getId() == R.id.btn_undo) {

                // undo layout touch
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // On press the icon changes only if an undo step exists; on release the undo
                    // runs and onStartDrag refreshes both icons.
                    case MotionEvent.ACTION_DOWN:
                        if (faceLiftView.isUndo())
                            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                        break;
                    case MotionEvent.ACTION_UP:
                        faceLiftView.undo();
                        onStartDrag();
                        break;
                }
            } else if (v.getId() == R.id.btn_redo) {

                // redo layout touch
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (faceLiftView.isRedo())
                            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                        break;
                    case MotionEvent.ACTION_UP:
                        faceLiftView.redo();
                        onStartDrag();
                        break;
                }
            }

            return true;
        }
    };

    @Override
    public void onRectChanged(int left, int top, int right, int bottom) {
        // A change of the face rectangle turns on autoHide, which the balance slider's touch
        // handler checks.
        autoHide = true;
    }

    @Override
    protected void releaseResources() {
        // Detaches the touch listener, lets the canvas release its own state, then recycles
        // bitmaps held by its views; the shared listener is dropped afterwards.
        if(faceLiftView != null) {
            faceLiftView.setOnTouchListener(null);
            faceLiftView.destory();
            BitmapUtil.recycleViews(faceLiftView);
        }

        touchListener = null;
    }

    @Override
    protected void init() { }

    @Override
    protected void onAnimationStateChanged(boolean running) {
        // Passes the running state of the base animation to the canvas's hide status.
        if(faceLiftView != null)
            faceLiftView.setHideStatus(running);
    }

    @Override
    protected int getLayoutRes() {
        // Layout inflated by the base fragment; it must contain every id that layoutViews looks
        // up.
        return R.layout.layout_facelift;
    }
}
