/*
 * Hosts the skin tone brush editor: a SkintoneView paints whitening, darkening or eraser strokes
 * over the image being edited, and a white bottom bar holds the mode buttons, a slide-up direct
 * opacity panel and a move toggle. layoutViews finds the views, loads the bitmap into
 * SkintoneView, posts the guide and syncs the mode icons. Once onValueChanged runs, it installs
 * the seek bar listener and the undo, redo and original touch handling; seek bar values reach the
 * view shifted up by 15. The base class flags blocked and exiting gate clicks and touches, and
 * blocked stays true while the original button is held. process asks the view for the finished
 * bitmap and uses the progress bar's visibility to refuse a second call.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;

import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.SkintoneView;

import io.reactivex.Single;

public class FragmentSkintone extends JPBeautyFragment {

    private SkintoneView skintoneView;
    private Space bottomSpace;
    private ConstraintLayout adjustPanel, darkenButton, eraserButton, whiteningButton;
    private ScaleImageView directOpacityButton, closeButton;
    private ImageView eraserIcon, whiteningIcon, darkenIcon;
    /**
     * Seek bar value restored at the end of a drag; with the +15 shift the view then receives 30.
     */
    private int defaultProgress = 15;

    public enum SkintoneMode {
        WHITEN, DARKEN, ERASER;
    }

    /**
     * Starts as DARKEN unless setMode runs before layoutViews, which reads it to pick the guide
     * and the selected icon.
     */
    private SkintoneMode mode = SkintoneMode.DARKEN;

    public static FragmentSkintone newInstance() {
        return new FragmentSkintone();
    }

    /**
     * Only stores the mode. It does not refresh icons or the view, so it has visible effect only
     * when called before layoutViews, which calls updateModeIcons.
     */
    public void setMode(SkintoneMode mode) {
        this.mode = mode;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_skintone;
    }

    @Override
    protected void layoutViews(View root) {
        super.layoutViews(root);
        skintoneView = (SkintoneView) this.root.findViewById(R.id.layout_skintone);

        ConstraintLayout bottomLayout = (ConstraintLayout) this.root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
        // The bar height comes from the shared CameraSettings value, so it matches whatever size
        // was stored there.
        layoutParams.height = CameraSettings.bottomLayoutHeight;
        bottomLayout.setLayoutParams(layoutParams);
        bottomLayout.setBackgroundColor(Color.WHITE);

        adjustPanel = (ConstraintLayout) this.root.findViewById(R.id.layout_adjust);
        // Raises the panel above its sibling views so that it is drawn over them while it slides.
        adjustPanel.bringToFront();

        whiteningButton = (ConstraintLayout) this.root.findViewById(R.id.btn_whitening);
        whiteningButton.setOnClickListener(this);
        darkenButton = (ConstraintLayout) this.root.findViewById(R.id.btn_darken);
        darkenButton.setOnClickListener(this);
        eraserButton = (ConstraintLayout) this.root.findViewById(R.id.btn_eraser);
        eraserButton.setOnClickListener(this);
        closeButton = (ScaleImageView) this.root.findViewById(R.id.btn_edit_close);
        closeButton.setOnClickListener(this);

        eraserIcon = (ImageView) this.root.findViewById(R.id.iv_eraser);
        whiteningIcon = (ImageView) this.root.findViewById(R.id.iv_whitening);
        darkenIcon = (ImageView) this.root.findViewById(R.id.iv_darken);

        directOpacityButton = (ScaleImageView) root.findViewById(R.id.btn_direct_opacity);
        directOpacityButton.setOnClickListener(this);

        moveButton.setOnClickListener(this);

        bottomSpace = (Space) this.root.findViewById(R.id.space_bottom);
        // The ConstraintSet copies the root's current constraints first, so applying it changes
        // only the bottom space height and keeps every other constraint.
        ConstraintSet cs = new ConstraintSet();
        cs.clone((ConstraintLayout) this.root);
        cs.constrainHeight(bottomSpace.getId(), CameraSettings.bottomSpaceHeight);
        cs.applyTo((ConstraintLayout) this.root);

        undoRedoEnabled = true;

        // With dimension-based layout, the seek bar padding, thumb offset and side margins are
        // taken from resources instead of the XML values.
        if (helper.useDimenLayout()) {
            int lrpadding = (int) helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            valueSeekBar.setPadding(lrpadding
                    , valueSeekBar.getPaddingTop()
                    , lrpadding
                    , valueSeekBar.getPaddingBottom()
            );

            valueSeekBar.setThumbOffset((int) helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));

            ViewGroup.MarginLayoutParams seekbarlPrms = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            seekbarlPrms.leftMargin = (int) helper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_left);
            seekbarlPrms.rightMargin = (int) helper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_right);
            valueSeekBar.setLayoutParams(seekbarlPrms);
        }

        undoRedoLayout = null;
        // Must run after skintoneView is looked up above, because it calls into that view
        // directly.
        setupSkintoneData();

        setResetAction(() -> {
            resetSkintone();
        });
        // WHITEN shows the white guide; DARKEN and ERASER both show the tanning guide.
        postFragmentEvent(mode == SkintoneMode.WHITEN ? R.raw.guide_tanning_white : R.raw.guide_tanning, R.string.guide_skintone);

        // Runs after setupSkintoneData, so the view already holds its data when it receives the
        // whitening and eraser flags.
        updateModeIcons();

        Logger.error("end");
    }

    /**
     * Clears the strokes in the view, then recycles whatever ResourceRecycler is holding.
     */
    private void resetSkintone() {
        if (skintoneView != null) {
            skintoneView.reset();
        }
        ResourceRecycler.recycleAll();
    }

    private void toggleAdjustPanel(boolean open) {
        Logger.error("Sam : " + open + " / " + adjustPanel.getHeight());
        if (open) {
            if (adjustPanel.getVisibility() == View.GONE) { // 처음에는 visibility = gone  이므로 animation 중 height가 0으로 나오는 경우가 생기므로 설정해줌
                adjustPanel.setVisibility(View.INVISIBLE);
            }
            // Posting delays the slide until after the next layout pass, when the panel is
            // INVISIBLE and has a measured height to animate from.
            adjustPanel.post(this::showAdjustPanel);
        } else {
            // Hide the adjust panel
            adjustPanel.post(this::hideAdjustPanel);
        }
    }

    /**
     * Places the panel a full height below its resting spot, then animates translationY back to 0
     * over 300 ms. For example, with a height of 400 it goes from 400 to 0, slowing near the end.
     */
    private void showAdjustPanel() {
        // After post, Now The view's visibility is INVISIBLE, So we can get the Height
        adjustPanel.setTranslationY((float) adjustPanel.getHeight());
        adjustPanel.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofFloat(adjustPanel.getTranslationY(), 0);
        // One ConstraintSet is reused for every frame; each frame clones the root again so that
        // only the panel's translation changes.
        ConstraintSet cs = new ConstraintSet();
        animator.addUpdateListener(a -> showAnimationUpdate(cs, a));
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Same body as hideAnimationUpdate: the frame's value goes into the constraint set and is
     * applied to the root rather than set on the view.
     */
    private void showAnimationUpdate(ConstraintSet cs, ValueAnimator animation) {
        // 애니메이션 동작시 위치 강제 변경
        float value = (float) animation.getAnimatedValue();
        cs.clone((ConstraintLayout) this.root);
        cs.setTranslationY(adjustPanel.getId(), value);
        cs.applyTo((ConstraintLayout) this.root);
    }

    private void hideAdjustPanel() {
        // 뷰를 움직이고 마지막에 visibility를 gone/invisible/visible 중에 무엇으로 할지는
        // 경우에 따라 다르며, transltionY는 애니메이션 중에 영향을 주지만 visibility를 gone으로
        // 설정하면 transitionY는 그냥 적용되어 버린다.
        // 나중에 이 패널을 이용하려면 Y를 다시 0으로 복귀해야한다.
        ValueAnimator animator = ValueAnimator.ofFloat(adjustPanel.getTranslationY(), adjustPanel.getHeight());
        // Slides from the current translation down by the panel height. At the end the panel is
        // set INVISIBLE, not GONE, so it keeps a measured height for the next showAdjustPanel,
        // which resets the start position anyway.
        ConstraintSet cs = new ConstraintSet();
        animator.addUpdateListener(a -> hideAnimationUpdate(cs, a));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (adjustPanel != null)
                    adjustPanel.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void hideAnimationUpdate(ConstraintSet cs, ValueAnimator animation) {
        // 애니메이션 동작시 위치 강제 변경
        float value = (float) animation.getAnimatedValue();
        cs.clone((ConstraintLayout) this.root);
        cs.setTranslationY(adjustPanel.getId(), value);
        cs.applyTo((ConstraintLayout) this.root);
    }

    @Override
    protected void onAnimationStateChanged(boolean animating) {
        // Passes the base class animation state to the view as its hide status.
        if (skintoneView != null)
            skintoneView.setHideStatus(animating);
    }

    /**
     * Falls back to CameraSettings.lastBitmap when this fragment was given no bitmap.
     */
    private void setupSkintoneData() {
        skintoneView.setActivity(getActivity());
        if (bitmap != null) {
            skintoneView.setData(bitmap, previewSize, progressBar, this);
        } else {
            skintoneView.setData(CameraSettings.lastBitmap, previewSize, progressBar, this);
        }
    }

    /**
     * A visible progress bar means a save is already running, so null is returned without calling
     * the view. Otherwise the bar is shown and the view's Single is returned. If the view returns
     * null, the bar is hidden again and null is returned, so callers must handle null. With no
     * progress bar there is no guard at all.
     */
    public Single<Bitmap> process(Bitmap returned) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        Single<Bitmap> returnedOp = skintoneView.saveBitmap(returned);
        if (returnedOp == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            return returnedOp;
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M) @Override
    public void onClickView(View v) {
        // Clicks are ignored while the original image is held down or the fragment is exiting.
        if (blocked) return;
        if (exiting) return;

        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_whitening:
                mode = SkintoneMode.WHITEN;
                updateModeIcons();
                break;
            case R.id.btn_darken:
                mode = SkintoneMode.DARKEN;
                updateModeIcons();
                break;
            case R.id.btn_eraser:
                mode = SkintoneMode.ERASER;
                updateModeIcons();
                break;
            case R.id.btn_direct_opacity:
                // Opens the panel when it is INVISIBLE or GONE, and closes it when it is VISIBLE.
                toggleAdjustPanel(adjustPanel.getVisibility() != View.VISIBLE);
                break;
            case R.id.btn_edit_close:
                toggleAdjustPanel(false);
                break;
            case R.id.btn_move:
                // When the view is missing, moveMode is left unchanged, so the flag and the view
                // cannot get out of step.
                if (skintoneView == null) return;
                toggleMoveMode();
                skintoneView.setMoving(moveMode);
                break;
        }
    }

    @Override
    public void onStartDrag() {
        // Sets autoHide and shows the buttons as soon as a drag begins.
        autoHide = true;

        showButtons(true);
    }

    @Override
    public void onStopDrag() {
        // The casts assume both views sit in a ConstraintLayout. The seek bar gets 25 dp side
        // margins, and the bottom bar's margins are cleared.
        ConstraintLayout.LayoutParams seekbarlPrms = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        seekbarlPrms.setMargins(helper.dpToPx(25), seekbarlPrms.topMargin, helper.dpToPx(25), seekbarlPrms.bottomMargin);
        valueSeekBar.setLayoutParams(seekbarlPrms);

        if (bottomLayout != null) {
            ConstraintLayout.LayoutParams bottomLayoutPrms = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
            bottomLayoutPrms.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(bottomLayoutPrms);
        }

        // Ending a drag always puts the strength back to defaultProgress and pushes that value to
        // the view with the same +15 shift as the seek bar listener.
        valueSeekBar.setProgress(defaultProgress);
        skintoneView.setProgress(valueSeekBar.getProgress() + 15);
        // Shows the view again and turns undo and redo back on once the drag ends.
        skintoneView.setVisibility(View.VISIBLE);
        setUndoRedoEnabled(true);
    }

    /**
     * Back closes the opacity panel first, then leaves move mode, and only then falls through to
     * the base behaviour. Each step uses up one press.
     */
    @Override
    public boolean onBackPressed() {
        // Close the direct opacity panel
        if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
            toggleAdjustPanel(false);
            return true;
        }
        if (moveMode) {
            toggleMoveMode();
            skintoneView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Both arguments are ignored. Each call replaces the seek bar listener, so progress changes
     * made before the first call never reach the view. It then marks the fragment finished,
     * attaches the touch listener to the undo, redo and original buttons, and hides the progress
     * bar.
     */
    @Override
    public void onValueChanged(int progress, int result) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {return;}
                if (blocked) {return;}
                if(skintoneView != null) {
                    // The view's circle is shown only while the thumb is being dragged, from start
                    // to stop of tracking.
                    skintoneView.showCircle(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {return;}
                if (blocked) {return;}
                if(skintoneView != null) {
                    skintoneView.showCircle(true);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) {return;}
                if (blocked) {return;}
                // Adds 15 to the seek bar value, so progress 0 gives strength 15 and progress 10
                // gives 25.
                skintoneView.setProgress(progress + 15);
            }
        });

        finished = true;
        redoLayout.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);
        undoLayout.setOnTouchListener(touchListener);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void releaseResources() {
        // Detaches touch handling and calls the view's destroy routine before its bitmaps are
        // recycled.
        if (skintoneView != null) {
            skintoneView.setOnTouchListener(null);
            skintoneView.destory();
            BitmapUtil.recycleViews(skintoneView);
        }
        touchListener = null;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while exiting leaves the event unconsumed. Otherwise every event
            // returns true, which consumes it.
            if (exiting) {return false;}
            if (v.getId() == R.id.btn_original) {
                // ACTION_MASK strips the pointer index so multi-touch down and up codes do not
                // match ACTION_DOWN or ACTION_UP; only those two and ACTION_CANCEL change state.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        blocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        skintoneView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        blocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        skintoneView.showOriginalBitmap(false);
                        break;
                }
                // Runs for every event on the original button, including moves, and passes the
                // current blocked state along.
                propagateToEditImage(blocked);
            } else if (!blocked && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                // Undo and redo step the brush strokes back and forth when the finger lifts,
                // except while the original is held.
                if (v.getId() == R.id.btn_undo) {
                    skintoneView.undo();
                } else if (v.getId() == R.id.btn_redo) {
                    skintoneView.redo();
                }
            }
            return true;
        }
    };

    /**
     * Rect changes need no handling on this screen.
     */
    @Override
    public void onRectChanged(int currentWidth, int currentHeight, int left, int top) {
        // do nothing
    }

    /**
     * Exactly one of the three icons shows its selected drawable. DARKEN sets both view flags to
     * false, so darkening is the view's state with neither whitening nor eraser on.
     */
    private void updateModeIcons() {
        whiteningIcon.setImageResource(mode == SkintoneMode.WHITEN ? R.drawable.edit_btn_whiten_sel : R.drawable.edit_btn_whiten);
        darkenIcon.setImageResource(mode == SkintoneMode.DARKEN ? R.drawable.edit_btn_darken_sel : R.drawable.edit_btn_darken);
        eraserIcon.setImageResource(mode == SkintoneMode.ERASER ? R.drawable.edit_btn_eraser_sel : R.drawable.edit_btn_eraser);
        if (skintoneView != null) {
            skintoneView.setWhiteningMode(mode == SkintoneMode.WHITEN);
            skintoneView.setEraserMode(mode == SkintoneMode.ERASER);
        }
    }

    /**
     * No extra setup is needed here; all wiring happens in layoutViews.
     */
    @Override
    protected void init() {
        // do nothing
    }
}
