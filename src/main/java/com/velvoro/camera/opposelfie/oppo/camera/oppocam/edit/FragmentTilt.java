/*
 * Hosts a TiltView that straightens the image or corrects its horizontal or vertical perspective.
 * The three modes share one seek bar. A mode button stores the mode's ordinal, passes it to the
 * TiltView and loads that mode's own progress into the seek bar. Dragging the bar sends the value
 * to the TiltView and updates the labels. A three-line guide overlay is shown while dragging and
 * faded out afterwards, and holding the original button shows the unedited bitmap. process asks
 * the TiltView for the saved bitmap and uses the progress bar's visibility as a busy flag.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.GuideOverlayView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.TiltView;

import io.reactivex.Single;

public class FragmentTilt extends JPBeautyFragment {

    private TiltView tiltView;
    private StartPointSeekBar seekBar;
    private ProgressBar tiltProgressBar;
    /**
     * Holds a TiltView.Mode ordinal, not the enum; detachIfBitmapInvalid compares it against the
     * ordinals to pick which label to update.
     */
    private int mode = TiltView.Mode.STRAIGHTEN.ordinal();
    private ImageView straightenButton, horizontalButton, verticalButton;
    private TextView straightenLabel, horizontalLabel, verticalLabel;
    private Animation fadeOutAnimation;
    private GuideOverlayView guideOverlay;

    public static FragmentTilt newInstance() {
        return new FragmentTilt();
    }

    @Override
    protected void init() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_tilt;
    }

    @Override
    protected void onAnimationStateChanged(boolean animating) {
        // Passes the parent's animation state to the tilt view, which hides its overlay while
        // animating is true.
        if (tiltView != null)
            tiltView.setHideStatus(animating);
    }

    @Override
    protected void layoutViews(View view) {
        tiltView = (TiltView) root.findViewById(R.id.layout_tilt_view);
        // On API levels 11 through 17 the tilt view is switched to software rendering; newer and
        // older levels keep the default layer type.
        if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11)
            tiltView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ConstraintLayout bottomLayout = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams lp = bottomLayout.getLayoutParams();
        lp.height = CameraSettings.bottomMenuHeight;
        bottomLayout.setLayoutParams(lp);
        bottomLayout.setBackgroundColor(Color.WHITE);

        // When the fade finishes, the overlay is set to GONE, so it stays hidden until the next
        // drag makes it VISIBLE again.
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                guideOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        guideOverlay = (GuideOverlayView) root.findViewById(R.id.layout_guide);
        // Three guide lines are drawn. The image size is only set when a bitmap is present.
        guideOverlay.setGuidelines(3);
        if (bitmap != null) {
            guideOverlay.setImageSize(bitmap.getWidth(), bitmap.getHeight());
        }
        guideOverlay.setGuideLineWidth((int) (ScreenLayoutHelper.getInstance(getContext()).dpToPx(1.0f)));
        // The overlay is the preview size divided by 1.3 and truncated; for example, a 1080 by
        // 1440 preview gives 830 by 1107.
        ConstraintLayout.LayoutParams guideLayoutParams = new ConstraintLayout.LayoutParams((int) (previewSize[0] / 1.3), (int) (previewSize[1] / 1.3));
        // A value of 0 is ConstraintLayout's parent id, so pinning all four sides to it centres
        // the overlay in the parent.
        guideLayoutParams.topToTop = 0;
        guideLayoutParams.bottomToBottom = 0;
        guideLayoutParams.leftToLeft = 0;
        guideLayoutParams.rightToRight = 0;
        guideOverlay.setLayoutParams(guideLayoutParams);

        originalButton.setOnTouchListener(touchListener);

        seekBar = (StartPointSeekBar) root.findViewById(R.id.sb_value);
        seekBar.setTextInfo(ContextUtil.getTypeface(getContext()), helper.getDimension(R.dimen.fragment_edit_beauty_tilt_btn_value_font_size), Color.WHITE);
        seekBar.setValue(0.0);
        seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.draw_thumb_zoom_effect, null));
        // The seek bar takes 60 percent of the screen width when that width is known; for example,
        // 1080 pixels gives 648.
        if (CameraSettings.screenSize != null) {
            ConstraintLayout.LayoutParams seekBarLayoutParams = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
            seekBarLayoutParams.width = (int) (CameraSettings.screenSize.x * 0.6f);
        }

        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (exiting)
                    return;

                if (blocked) {
                    return;
                }

                // The double progress is truncated toward zero before reaching the tilt view, so
                // -2.7 becomes -2.
                tiltView.setProgress((int) progress);
                detachIfBitmapInvalid();
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting)
                    return;

                if (blocked) {
                    return;
                }

                // A fade still in progress is reset and cleared before the overlay is made visible
                // again for this drag.
                if (!fadeOutAnimation.hasEnded()) {
                    fadeOutAnimation.reset();
                    guideOverlay.clearAnimation();
                }
                autoHide = true;
                guideOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting)
                    return;

                if (blocked) {
                    return;
                }

                // Releasing the bar starts the fade, and its end listener hides the overlay.
                guideOverlay.startAnimation(fadeOutAnimation);
            }
        });

        tiltProgressBar = (ProgressBar) root.findViewById(R.id.pb_beauty);

        ConstraintLayout straightenLayout = (ConstraintLayout) root.findViewById(R.id.layout_straighten);
        ConstraintLayout horizontalLayout = (ConstraintLayout) root.findViewById(R.id.layout_horizontal);
        ConstraintLayout verticalLayout = (ConstraintLayout) root.findViewById(R.id.layout_vertical);

        straightenButton = (ImageView) straightenLayout.findViewById(R.id.btn_straighten);
        straightenButton.setOnClickListener(this);
        horizontalButton = (ImageView) horizontalLayout.findViewById(R.id.btn_horizontal);
        horizontalButton.setOnClickListener(this);
        verticalButton = (ImageView) verticalLayout.findViewById(R.id.btn_vertical);
        verticalButton.setOnClickListener(this);

        straightenLabel = (TextView) straightenLayout.findViewById(R.id.tv_straighten);
        horizontalLabel = (TextView) horizontalLayout.findViewById(R.id.tv_horizontal);
        verticalLabel = (TextView) verticalLayout.findViewById(R.id.tv_vertical);

        helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tilt_btn_value_font_size, new TextView[]{straightenLabel, verticalLabel, horizontalLabel});

        // The progress bar is passed to the tilt view along with the bitmap, preview size and
        // starting mode.
        tiltView.setData(bitmap, previewSize, tiltProgressBar, mode);

        if (moveButton != null) {
            moveButton.setVisibility(View.GONE);
        }

        // An empty listener makes the root clickable, so taps on empty space stop here instead of
        // reaching views underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Runs last because it touches the tilt view, seek bar, buttons and labels, all found
        // above. It selects straighten mode and syncs the seek bar and labels with it.
        onClickView(straightenButton);
        helper.styleButton(originalButton);

        finished = true;
        Logger.error("end");
    }

    /**
     * Returns null in two cases: while a previous save is still showing the progress bar, and when
     * saveBitmap returns null. In the second case the bar is hidden again. On success the bar
     * stays visible here. Callers must handle a null result.
     */
    public Single<Bitmap> process(final Bitmap bitmap) {
        if (tiltProgressBar != null) {
            if (tiltProgressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            tiltProgressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> newObservable = tiltView.saveBitmap(bitmap);
        if (newObservable == null) {
            if (tiltProgressBar != null) {
                tiltProgressBar.setVisibility(View.GONE);
            }
            return null;
        }
        return newObservable;
    }

    @Override
    protected void onClickView(View view) {
        if (blocked) {
            return;
        }

        if (exiting) {
            return;
        }

        super.onClickView(view);
        // A guide left visible with no fade running is faded out when a mode button is tapped.
        if (guideOverlay.getVisibility() == View.VISIBLE && fadeOutAnimation.hasEnded()) {
            guideOverlay.startAnimation(fadeOutAnimation);
        }

        switch (view.getId()) {
            case R.id.btn_straighten:
                // Each mode button stores its ordinal, switches the tilt view, and loads that
                // mode's own saved progress into the shared seek bar. It then refreshes the labels
                // and shows the active button at full alpha and the other two at 0.4.
                mode = TiltView.Mode.STRAIGHTEN.ordinal();
                tiltView.setMode(mode);
                seekBar.setValue(tiltView.getStraightenProgress());
                detachIfBitmapInvalid();

                horizontalButton.setAlpha(0.4f);
                verticalButton.setAlpha(0.4f);
                straightenButton.setAlpha(1f);
                break;
            case R.id.btn_horizontal:
                mode = TiltView.Mode.HORIZONTAL.ordinal();
                tiltView.setMode(mode);
                seekBar.setValue(tiltView.getHorizontalProgress());
                detachIfBitmapInvalid();

                horizontalButton.setAlpha(1f);
                verticalButton.setAlpha(0.4f);
                straightenButton.setAlpha(0.4f);
                break;
            case R.id.btn_vertical:
                mode = TiltView.Mode.VERTICAL.ordinal();
                tiltView.setMode(mode);
                seekBar.setValue(tiltView.getVerticalProgress());
                detachIfBitmapInvalid();

                horizontalButton.setAlpha(0.4f);
                verticalButton.setAlpha(1f);
                straightenButton.setAlpha(0.4f);
                break;
        }
    }

    // Shows the signed seek bar value on the active mode's label and on the thumb
    private void detachIfBitmapInvalid() {
        // A negative number already carries its minus sign when turned into text, so only
        // non-negative values get an explicit plus.
        boolean sign = seekBar.getProgress() < 0;
        String text = "";
        if (sign) {
            text += seekBar.getProgress();
        } else {
            text += "+" + seekBar.getProgress();
        }

        if (mode == TiltView.Mode.VERTICAL.ordinal()) {
            // When the text equals "+0" the active label is cleared instead of showing it. The
            // active label is shown at full alpha and the other two at 0.4.
            if (!text.equals("+0")) {
                verticalLabel.setText(text);
            } else {
                verticalLabel.setText("");
            }
            verticalLabel.setAlpha(1f);
            horizontalLabel.setAlpha(0.4f);
            straightenLabel.setAlpha(0.4f);
        } else if (mode == TiltView.Mode.HORIZONTAL.ordinal()) {
            if (!text.equals("+0")) {
                horizontalLabel.setText(text);
            } else {
                horizontalLabel.setText("");
            }
            verticalLabel.setAlpha(0.4f);
            horizontalLabel.setAlpha(1f);
            straightenLabel.setAlpha(0.4f);
        } else {
            if (!text.equals("+0")) {
                straightenLabel.setText(text);
            } else {
                straightenLabel.setText("");
            }
            verticalLabel.setAlpha(0.4f);
            horizontalLabel.setAlpha(0.4f);
            straightenLabel.setAlpha(1f);
        }

        // The thumb always shows the text, including "+0".
        seekBar.setThumbString(text);
    }

    @Override
    protected void releaseResources() {
        if (root != null)
            BitmapUtil.recycleViews(root);

        // Clearing the field drops this fragment's reference to the listener before the shared
        // recycler runs.
        touchListener = null;

        ResourceRecycler.recycleAll();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // While exiting, the event is not consumed.
            if (exiting)
                return false;

            switch (view.getId()) {
                case R.id.btn_original:
                    // Holding the original button shows the untilted bitmap, and releasing it
                    // restores the edit, as does a cancelled touch.
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            tiltView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            tiltView.showOriginalBitmap(false);
                            break;
                    }
            }

            // Every other event is consumed, so the original button receives no separate click.
            return true;
        }
    };
}
