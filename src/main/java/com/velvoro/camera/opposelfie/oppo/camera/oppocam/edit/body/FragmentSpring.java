/*
 * Runs a stretch edit on a picture. A SpringImageView draws the bitmap, two draggable range
 * handles mark the band to stretch, and a seek bar sets how much to stretch it. layoutViews wires
 * the views and registers a one-shot layout listener; once sizes are known, that listener places
 * the handles, hands the bitmap and sizes to the spring view, and starts the enter animation. One
 * shared touch listener serves undo, redo, the hold-to-compare button and both handle drags,
 * keeping topPosition and bottomPosition equal to the handles' top margins and feeding them to the
 * spring view. onValueChanged installs the seek bar listener and the vertical offset, and until it
 * runs, back presses are swallowed; process and resetSpring then act on the same view and
 * positions.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.SpringImageView;

import io.reactivex.Single;

public class FragmentSpring extends JPBeautyFragment {

    /**
     * Height of the spring view, written in the first layout pass; it stays 0 if resetSpring runs
     * before that pass.
     */
    private int dataSize;
    public static FragmentSpring newInstance() {
        return new FragmentSpring();
    }

    @Override
    protected void init() {
    }

    /**
     * Inflates without attaching to the container, stores the view in the inherited root field,
     * and lets findViews resolve the inherited view references from it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(getLayoutRes(), container, false);
        findViews(root);
        return root;
    }

    @Override
    protected void layoutViews(View view) {
        super.layoutViews(view);

        // Screen locations and heights are only real after layout, so handle placement, setData
        // and the enter animation wait for the first global layout pass; the listener removes
        // itself at the end, so this block runs once per registration.
        this.root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutRanges();
                // dataSize is the height of the spring view, the room the stretched picture is
                // fitted into; resetSpring passes it to setData again, so a reset reuses it.
                dataSize = springImageView.getHeight();

                // With no bitmap, setData is skipped but the handles are still positioned below.
                if (bitmap != null) {
                    springImageView.setData(
                        bitmap, topRangeView.getHeight() / 2,
                        previewSize,
                        viewTop,
                        dataSize,
                        progressBar,
                        FragmentSpring.this);
                }

                if (springImageView != null) {
                    springImageView.setPosition(
                        topPosition,
                        bottomPosition,
                        topRangeView.getHeight() / 2);
                }

                enterAnim();

                // removeOnGlobalLayoutListener exists from API 16; older platforms only have the
                // deprecated removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    FragmentSpring.this.root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    FragmentSpring.this.root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        //ConstraintLayout Setting
        layout_toast = root.findViewById(R.id.layout_toast);
        springImageView = root.findViewById(R.id.layout_spring);
        springImageView.setOnClickListener(v-> onImageClick(v));

        // The spring view takes the preview width, so the drawn picture and the preview line up
        // horizontally; the cast requires the view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) springImageView.getLayoutParams();
        imageLayoutParams.width = previewSize[0];
        springImageView.setLayoutParams(imageLayoutParams);

        springBottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = springBottomLayout.getLayoutParams();
        // The bottom panel height comes from the shared camera setting, so this screen matches the
        // other edit screens.
        params.height = CameraSettings.bottomLayoutHeight;
        springBottomLayout.setLayoutParams(params);
        springBottomLayout.setBackgroundColor(Color.WHITE);

        if (amountText != null) {
            amountText.setVisibility(View.VISIBLE);
        }

        if (undoRedoLayout != null) {
            undoRedoLayout.setVisibility(View.GONE);
        }

        if (resetButton != null) {
            resetButton.setVisibility(View.GONE);
        }

        // Both handles and the compare button share touchListener, which tells them apart by view
        // id.
        topRangeView = root.findViewById(R.id.btn_spring_range_top);
        topRangeView.setOnTouchListener(touchListener);
        topRangeImage = root.findViewById(R.id.iv_spring_range_top);
        topRangeBar = root.findViewById(R.id.iv_spring_range_top_bar);
        bottomRangeView = root.findViewById(R.id.btn_spring_range_bottom);
        bottomRangeView.setOnTouchListener(touchListener);
        bottomRangeImage = root.findViewById(R.id.iv_spring_range_bottom);
        bottomRangeBar = root.findViewById(R.id.iv_spring_range_bottom_bar);
        originalButton.setOnTouchListener(touchListener);
        springImageView.setTopBar(topRangeView);
        springBottomLayout.bringToFront();
        // Drawables shown on a handle while it is pressed; ACTION_UP puts back the normal icons.
        topSelectedIcon = R.drawable.edit_btn_top_sel;
        bottomSelectedIcon = R.drawable.edit_btn_bottom_sel;

        if (moveButton != null){
            moveButton.setVisibility(View.GONE);
        }

        helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.toast_text_size, new TextView[0]);

        // In dimension-driven layouts, handle margins, bar sizes and seek bar padding are read
        // from resources instead of the XML values.
        if (helper.useDimenLayout()){
            int spring_range_margin_lr = (int)helper.getDimension(R.dimen.fragment_edit_beauty_spring_range_margin_lr);
            int spring_range_bar_height = (int)helper.getDimension(R.dimen.fragment_edit_beauty_spring_range_bar_height);
            int spring_range_bar_margin_rigth = (int)helper.getDimension(R.dimen.fragment_edit_beauty_spring_range_bar_margin_right);
            int spring_margin_lr = (int)helper.getDimension(R.dimen.fragment_edit_beauty_spring_margin_lr);
            int seekbar_padding_lr = (int)helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            int seekbar_thumb_offset = (int)helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);

            ViewGroup.MarginLayoutParams lp;

            lp = (ViewGroup.MarginLayoutParams) topRangeView.getLayoutParams();
            lp.leftMargin = spring_range_margin_lr;
            lp.rightMargin = spring_range_margin_lr;
            topRangeView.setLayoutParams(lp);

            lp = (ViewGroup.MarginLayoutParams) bottomRangeView.getLayoutParams();
            lp.leftMargin = spring_range_margin_lr;
            lp.rightMargin = spring_range_margin_lr;
            bottomRangeView.setLayoutParams(lp);

            lp = (ViewGroup.MarginLayoutParams) topRangeBar.getLayoutParams();
            lp.height = spring_range_bar_height;
            lp.rightMargin = spring_range_bar_margin_rigth;
            topRangeBar.setLayoutParams(lp);
            topRangeBar.invalidate();

            lp = (ViewGroup.MarginLayoutParams) bottomRangeBar.getLayoutParams();
            lp.height = spring_range_bar_height;
            lp.rightMargin = spring_range_bar_margin_rigth;
            bottomRangeBar.setLayoutParams(lp);
            bottomRangeBar.invalidate();

            valueSeekBar.setThumbOffset(seekbar_thumb_offset);
            valueSeekBar.setPadding(seekbar_padding_lr, valueSeekBar.getPaddingTop(), seekbar_padding_lr, valueSeekBar.getPaddingBottom());

            lp = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            lp.leftMargin = spring_margin_lr;
            lp.rightMargin = spring_margin_lr;
            valueSeekBar.setLayoutParams(lp);
        }
        viewsInitialized = true;
        // Resetting is routed through resetSpring, which rebuilds the spring view from default
        // handle positions.
        setResetAction(()->resetSpring());

        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        clp.setMargins(
            helper.dpToPx(25),
            0,
            helper.dpToPx(25),
            0
        );
        // Posts the guide for this tool once the views are set up.
        postFragmentEvent(R.raw.guide_longer, R.string.guide_spring);
        Logger.error("end");
    }

    /**
     * Clears the seek bar, stops and destroys the current spring state, recomputes the default
     * handle positions with layoutRanges, and feeds the bitmap and the stored dataSize back in.
     * onStartDrag then re-arms autoHide and refreshes the undo and redo icons, and the edit is
     * marked unmodified. ResourceRecycler.recycleAll runs even when there is no spring view.
     */
    private void resetSpring(){
        if (springImageView != null){
            if (valueSeekBar != null) valueSeekBar.setProgress(0);
            springImageView.processSpring(false, false);
            springImageView.destory();
            layoutRanges();
            springImageView.setData(
                bitmap,
                topRangeView.getHeight()/2,
                previewSize,
                viewTop,
                dataSize,
                progressBar,
                this);
            springImageView.setPosition(
                topPosition,
                bottomPosition,
                topRangeView.getHeight()/2);
            onStartDrag();
            springImageView.invalidate();
            setModified(false);
        }
        ResourceRecycler.recycleAll();
    }

    /**
     * Forwards the fragment's show or hide animation state to the spring view.
     */
    @Override
    protected void onAnimationStateChanged(boolean hide) {
        if (springImageView != null) {
            springImageView.setHideStatus(hide);
        }
    }

    private SpringImageView springImageView;

    //Spring을 위함 컴포넌트들
    private RelativeLayout topRangeView;
    private ImageView topRangeImage;
    private ImageView topRangeBar;
    private RelativeLayout bottomRangeView;
    private ImageView bottomRangeImage;
    private ImageView bottomRangeBar;

    private ConstraintLayout springBottomLayout;

    /**
     * Screen location of the bottom panel, filled by layoutRanges; the bottom handle's drag limit
     * reads its y value.
     */
    private int[] bottomLocation;

    /**
     * Params of the handle grabbed on ACTION_DOWN; ACTION_MOVE edits this same object before
     * setting it back. layoutRanges uses a local of the same name instead.
     */
    private RelativeLayout.LayoutParams rangeLayoutParams;

    private int topSelectedIcon;
    private int bottomSelectedIcon;

    /**
     * Half the gap between the spring view height and the edit window width, from onValueChanged;
     * scrollOffset is that value minus the current scroll.
     */
    private int offset;
    private int scrollOffset;

    /**
     * Top margins of the two handles, in screen y because they derive from getLocationOnScreen;
     * the spring view gets them plus half a handle height, which is the handle's centre line.
     */
    private int topPosition;
    private int bottomPosition;

    /**
     * Screen y of the spring view's top edge.
     */
    private int viewTop;

    /**
     * Checked before the failure toast is shown from the seek bar listener.
     */
    private boolean failToastShown;

    /**
     * Places the handles at 60% and 80% of the spring view height below its top plus offset. The
     * height is divided by 10 before multiplying, so it rounds down in steps of a tenth. Example:
     * viewTop 200, offset 50, height 1005 gives 1005 / 10 = 100, so topPosition 850 and
     * bottomPosition 1050.
     */
    private void layoutRanges() {
        int[] location = new int[2];
        springImageView.getLocationOnScreen(location);
        viewTop = location[1];
        bottomLocation = new int[2];
        springBottomLayout.getLocationOnScreen(bottomLocation);

        // These positions are computed before the null check below, so springImageView and
        // springBottomLayout must already be non-null when this is called.
        topPosition =  viewTop + offset + springImageView.getHeight() / 10 * 6;
        bottomPosition =  viewTop + offset + springImageView.getHeight() / 10 * 8;

        if (root == null || springImageView == null || topRangeView == null) {
            return;
        }

        RelativeLayout.LayoutParams rangeLayoutParams = (RelativeLayout.LayoutParams) topRangeView.getLayoutParams();

        rangeLayoutParams.topMargin = topPosition;
        topRangeView.setLayoutParams(rangeLayoutParams);

        rangeLayoutParams = (RelativeLayout.LayoutParams) bottomRangeView.getLayoutParams();
        rangeLayoutParams.topMargin = bottomPosition;
        bottomRangeView.setLayoutParams(rangeLayoutParams);
    }

    /**
     * Returns null, with no new save, while the progress bar is visible, because a save is already
     * showing progress. Otherwise it shows the bar and returns the spring view's Single. The bar
     * is hidden here only when that Single is null, so callers must handle a null result.
     */
    public Single<Bitmap> process() {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) return null;
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> observable = springImageView.saveBitmap();
        if (observable == null) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }
        return observable;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While exiting, returning false leaves the event unconsumed.
            if (exiting) return false;

            int Y;
            // Raw screen y, in the same coordinate space as the handle margins and viewTop.
            Y = (int) event.getRawY();

            switch (v.getId()){
                case R.id.btn_undo:
                    // ACTION_MASK drops the pointer index bits, so multi-touch events compare
                    // against the plain action codes.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // The pressed drawable is shown only when an undo exists, but
                            // ACTION_UP calls undo either way; onStartDrag then sets the icons to
                            // the new state.
                            if (springImageView.isUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            springImageView.undo();
                            onStartDrag();
                            break;
                    }
                    break;
                case R.id.btn_redo:
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (springImageView.isRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            springImageView.redo();
                            onStartDrag();
                            break;
                    }
                    break;

                case R.id.btn_original:
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        //btn_original를 눌렀을 경우
                        case MotionEvent.ACTION_DOWN:
                            // blocked makes the seek bar callbacks ignore input while the original
                            // picture is shown; propagateToEditImage receives the current flag
                            // after every event on this button, including moves.
                            blocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            springImageView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            blocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            springImageView.showOriginalBitmap(false);
                            break;
                    }
                    propagateToEditImage(blocked);
                    break;
                    //btn_original를 눌렀을 경우 end
                //btn_spring_range_top, btn_spring_range_bottom의 경우
                case R.id.btn_spring_range_top:
                    // The first handle touch after onStartDrag or a seek bar drag asks the spring
                    // view to reset, with a callback that stores the resulting top handle
                    // position; clearing autoHide limits this to one call per arming.
                    if (autoHide) {
                        springImageView.reset(position -> onTopPositionChanged(position));
                        autoHide = false;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case (MotionEvent.ACTION_DOWN):
                            topRangeImage.setImageResource(topSelectedIcon);

                            rangeLayoutParams = (RelativeLayout.LayoutParams) topRangeView.getLayoutParams();
                            // The half-height added here is added back in ACTION_MOVE, so the
                            // margin follows the finger one to one. Example: Y 900, topMargin 850,
                            // handle height 40 gives dragOffset 70; a move to Y 950 gives delta
                            // 880 and margin 900, so both moved 50.
                            dragOffset = Y - rangeLayoutParams.topMargin + topRangeView.getHeight() / 2;
                            springImageView.processSpring(false, true);
                            springImageView.setMoving(true, rangeLayoutParams.topMargin + (topRangeView.getHeight() / 2), bottomPosition + (topRangeView.getHeight() / 2), autoHide);
                            // Each handle grab clears the spring state and sets the seek bar back
                            // to 0, so stretching restarts for the new band.
                            valueSeekBar.setProgress(0);
                            springImageView.startFadeInAnimation();
                            break;
                        case (MotionEvent.ACTION_UP):
                            topRangeImage.setImageResource(R.drawable.edit_btn_top);
                            springImageView.startFadeOutAnimation();
                            break;
                        case (MotionEvent.ACTION_MOVE):
                            // The move is applied only while the handle stays below the picture
                            // top less one handle height and above the bottom handle by its
                            // height; other moves are dropped and the handle stays put.
                            if ((Y - dragOffset) > (viewTop + offset + springImageView.getInitBitmapCoords() - (topRangeView.getHeight())) && (Y - dragOffset) < (bottomPosition - (bottomRangeView.getHeight()))) {
                                int delta;
                                int newTopMargin;

                                delta = Y - dragOffset;
                                newTopMargin = delta + topRangeView.getHeight() / 2;
                                rangeLayoutParams.topMargin = newTopMargin;
                                rangeLayoutParams.bottomMargin = (int) ScreenLayoutHelper.getInstance(getContext()).dpToPx(-250.0F);

                                topPosition = rangeLayoutParams.topMargin;
                                topRangeView.setLayoutParams(rangeLayoutParams);
                                springImageView.setMoving(true, topPosition + (topRangeView.getHeight() / 2), bottomPosition + (topRangeView.getHeight() / 2), false);
                            }
                            break;
                    }
                    break; //btn_spring_range_top end.

                case R.id.btn_spring_range_bottom:
                    if (autoHide) {
                        springImageView.reset(position -> mSliderUp(position));
                        autoHide = false;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case (MotionEvent.ACTION_DOWN):
                            bottomRangeImage.setImageResource(bottomSelectedIcon);
                            rangeLayoutParams = (RelativeLayout.LayoutParams) bottomRangeView.getLayoutParams();
                            // dragOffset uses the top handle's half height while the move uses the
                            // bottom handle's, so tracking is one to one only when both handles
                            // are the same height.
                            dragOffset = Y - rangeLayoutParams.topMargin + topRangeView.getHeight() / 2;
                            springImageView.processSpring(false, true);
                            springImageView.setMoving(true, topPosition + (topRangeView.getHeight() / 2), rangeLayoutParams.topMargin + (topRangeView.getHeight() / 2), autoHide);
                            valueSeekBar.setProgress(0);
                            springImageView.startFadeInAnimation();
                            break;

                        case (MotionEvent.ACTION_UP):
                            bottomRangeImage.setImageResource(R.drawable.edit_btn_bottom);
                            springImageView.startFadeOutAnimation();
                            break;

                        case (MotionEvent.ACTION_MOVE):
                            // The bottom handle must stay below topPosition and above the bottom
                            // panel by one and a half handle heights, with integer halving: a 41
                            // px handle gives (41 / 2) * 3 = 60 px.
                            if ((Y - dragOffset) > topPosition && (Y - dragOffset) < (bottomLocation[1] - (bottomRangeView.getHeight()/2)*3)) {
                                int delta;
                                int newTopMargin;

                                delta = Y - dragOffset;
                                newTopMargin = delta + bottomRangeView.getHeight() / 2;
                                rangeLayoutParams.topMargin = newTopMargin;
                                rangeLayoutParams.bottomMargin = (int) ScreenLayoutHelper.getInstance(getContext()).dpToPx(-250.0F);

                                bottomPosition = rangeLayoutParams.topMargin;
                                bottomRangeView.setLayoutParams(rangeLayoutParams);
                                springImageView.setMoving(true, topPosition + (topRangeView.getHeight() / 2), bottomPosition + (topRangeView.getHeight() / 2), false);
                            }
                            break;
                    }
                    break; 
                    //btn_spring_range_bottom end.
            }
            return true;
        }
    };

    /**
     * Callback for the spring view's reset; stores the bottom handle position it reports.
     */
    private void mSliderUp(int v) {
        bottomPosition = v;
    }

    /**
     * Callback for the spring view's reset; stores the top handle position it reports.
     */
    private void onTopPositionChanged(int y) {
        topPosition = y;
    }

    /**
     * Distance from the finger to the grabbed handle's margin, plus half the top handle's height,
     * set on ACTION_DOWN and read by ACTION_MOVE.
     */
    private int dragOffset;

    /**
     * Called locally after undo, redo and reset, and it is on the listener handed to setData. It
     * re-arms the one-time reset for the next handle touch, shows the buttons, and picks the on or
     * off drawable for undo and redo from what the spring view reports.
     */
    @Override
    public void onStartDrag() {
        autoHide = true;
        showButtons(true);

        if (undoIcon == null || redoIcon == null) return;

        if (springImageView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (springImageView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onStopDrag() {

    }

    /**
     * Installs the seek bar listener, sets offset from the spring view height and the edit window
     * width, and sets finished so back presses work. Example: height 1200 and width 1080 give an
     * offset of 60.
     */
    @Override
    public void onValueChanged(int max, int editWindowWidth) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) return;
                if (blocked) return;
                // Progress 0 never reaches initSpring, so setting the bar back to 0 during reset
                // or a handle grab does not apply a stretch.
                if (progress != 0) {
                    try {
                        springImageView.initSpring(progress);
                    } catch (IllegalStateException e) {
                        Logger.error("SpringFailed : " + e.getMessage());
                    } catch (Exception e) {
                        Logger.error("SpringFailed : " + e.getMessage());
                        valueSeekBar.setProgress(progress);
                        if (!failToastShown) {
                            showToast(true, getString(R.string.spring_failed_image_modified));
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (blocked) return;
                // While sliding, the handles are hidden and autoHide is re-armed.
                if (originalButton.getVisibility() == View.INVISIBLE)
                    showButtons(true);
                autoHide = true;
                topRangeView.setVisibility(View.INVISIBLE);
                bottomRangeView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (blocked) return;
                // When the slide ends, the spring view gets afterMove, the handles come back and
                // pooled resources are recycled.
                springImageView.afterMove();
                topRangeView.setVisibility(View.VISIBLE);
                bottomRangeView.setVisibility(View.VISIBLE);
                ResourceRecycler.recycleAll();
            }
        });

        offset = (springImageView.getHeight() - editWindowWidth) / 2;
        scrollOffset = offset;
        finished = true;
    }

    /**
     * Returning true consumes back presses until onValueChanged has set finished.
     */
    @Override
    public boolean onBackPressed() {
        if (!finished) {
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Recomputes scrollOffset from the scroll and moves only the top handle to follow the picture;
     * bottomPosition is left as it was. Example: offset 60 and scrollX 10 give a scrollOffset of
     * 50. The spring view gets the new position before the handle's params are applied.
     */
    @Override
    public void onRectChanged(int x, int y, int scrollX, int scrollY) {
        scrollOffset = offset - scrollX;

        topPosition = x + viewTop + springImageView.getInitBitmapCoords() + scrollOffset - (topRangeView.getHeight()/2);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topRangeView.getLayoutParams();
        layoutParams.topMargin = topPosition;

        if (springImageView != null) {
            springImageView.setLastTopPosition(topPosition);
        }

        topRangeView.setLayoutParams(layoutParams);
    }

    /**
     * Destroys the spring view state, recycles its bitmaps through BitmapUtil, drops the touch
     * listener field and clears the seek bar's touch listener.
     */
    @Override
    protected void releaseResources() {
        if (springImageView != null) {
            springImageView.destory();
            BitmapUtil.recycleViews(springImageView);
        }
        touchListener = null;
        if (valueSeekBar != null) {
            valueSeekBar.setOnTouchListener(null);
        }
    }

    private static void onImageClick(View view) {
    }

    /**
     * Layout inflated by onCreateView.
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.layout_spring;
    }
}
