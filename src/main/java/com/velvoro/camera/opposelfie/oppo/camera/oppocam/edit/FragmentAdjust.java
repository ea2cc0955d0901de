/*
 * Runs a collapsible adjustment panel with seven seek bars and seven buttons. Each bar starts at 0
 * and reports its progress through AdjustListener.onSeekBarChanged, and each button resets its bar
 * to 0. onViewCreated computes the expanded and collapsed panel heights from dimension resources,
 * builds one ValueAnimator and animates the panel open from its current height. toggle, hide2 and
 * cancel later reuse that same animator with new end values. Each animation frame passes the
 * height to the listener's onHeightChanged and applies it to the panel. hide2 animates to the
 * minimum height, then notifies onHidden, drops the listener and calls remove().
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;

/**
 * findSeekBar subscribes this fragment to every bar and findButton to every reset button, so the
 * callbacks below and onClickView serve all seven controls.
 */
public class FragmentAdjust extends CandyFragment implements StartPointSeekBar.OnSeekBarChangeListener {

    @Override
    public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar) {

    }

    @Override
    public void onProgressChanged(StartPointSeekBar startPointSeekBar, double progress) {
        // Progress arrives as a double and the int cast truncates toward zero, so 12.7 becomes 12
        // and -3.9 becomes -3. fromUser is always passed as true, whatever caused the change.
        if (listener != null) {
            listener.onSeekBarChanged(startPointSeekBar, (int) progress, true);
        }
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar startPointSeekBar) {
        // The edit fragment is looked up by the "TAG_FRAG_EDIT" tag the hosts add it under, only
        // once, on the first touch, and kept afterwards.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null && editFragment == null) {
            editFragment = (FragmentEditImage) getActivity().getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        }
    }

    /**
     * Callbacks to the host for seek bar changes, for the end of the hide animation, and for every
     * animated panel height.
     */
    public interface AdjustListener {
        void onSeekBarChanged(StartPointSeekBar seekBar, int progress, boolean fromUser);

        void onHidden();

        void onHeightChanged(float current);
    }


    private ConstraintLayout rootLayout;
    private ConstraintLayout adjustLayout;
    private ScaleConstraintLayout closeButton;
    private ImageView closeIcon;
    /**
     * Starts true because onViewCreated opens the panel to expandedHeight; toggle flips it after
     * rotating the arrow.
     */
    private boolean expanded = true;

    /**
     * Computed once in onViewCreated from dimension resources; the arithmetic is traced there.
     */
    private float seekBarsHeight;
    private float expandedHeight;
    private float collapsedHeight;
    private float closeButtonHeight;

    private ConstraintLayout seekBarLayout;
    private StartPointSeekBar brightnessBar;
    private StartPointSeekBar contrastBar;
    private StartPointSeekBar vibranceBar;
    private StartPointSeekBar whiteBalanceBar;
    private StartPointSeekBar saturationBar;
    private StartPointSeekBar noiseBar;
    private StartPointSeekBar vinetBar;

    private ScaleImageView brightnessButton;
    private ScaleImageView contrastButton;
    private ScaleImageView vibranceButton;
    private ScaleImageView whiteBalanceButton;
    private ScaleImageView saturationButton;
    private ScaleImageView noiseButton;
    private ScaleImageView vinetButton;

    private TextView brightnessLabel;
    private TextView contrastLabel;
    private TextView vibranceLabel;
    private TextView whiteBalanceLabel;
    private TextView saturationLabel;
    private TextView noiseLabel;
    private TextView lomoLabel;

    /**
     * Null until setListener2 is called. While it is null, animation frames do not resize the
     * panel and seek bar changes are dropped. hide2 clears it after onHidden, so onHidden fires at
     * most once.
     */
    private AdjustListener listener;
    /**
     * Created in onViewCreated, so it is null before the view exists; cancel relies on that to
     * remove the fragment at once.
     */
    private ValueAnimator heightAnimator;
    private FragmentEditImage editFragment;

    /**
     * If this is set after the opening animation begins, the frames before it leave the panel
     * height unchanged.
     */
    public void setListener2(AdjustListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Logger.logExecute();
        // Passes the root to BitmapUtil.recycleViews and drops the reference; the other view
        // fields stay set.
        if (rootLayout != null) {
            BitmapUtil.recycleViews(rootLayout);

            rootLayout = null;
        }

        super.onDestroyView();
    }

    /**
     * Uses heightAnimator directly, so the view must already have been created; cancel checks this
     * first. The target 0 is raised to 1 by animateHeight. Android delivers onAnimationEnd after a
     * cancel as well, so remove() runs in that case too.
     */
    public void hide2() {

        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onHidden();
                    listener = null;
                }
                remove();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        heightAnimator.setDuration(500);
        animateHeight(0);
    }

    /**
     * Back from the adjust tool: the panel slides away and the listener's onHidden restores the
     * editor; without a laid-out panel it is removed at once.
     */
    public void cancel() {
        if (heightAnimator == null) {
            remove();
            return;
        }
        hide2();
    }

    /**
     * Turns the arrow to 180 degrees for upward and to 360 for downward, over 200 ms. After a
     * downward turn the rotation is reset to 0, which looks the same as 360, so the next upward
     * turn goes from 0 to 180 instead of back down from 360.
     */
    public void rotateArrow(final boolean upward) {
        if (closeIcon != null) {
            closeIcon
                    .animate()
                    .rotation((upward) ? 180f : 360f)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!upward) {
                                if (closeIcon != null) {
                                    closeIcon.setRotation(0);
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
        }
    }

    /**
     * Each frame's value lies between the start and end values given in animateHeight. The panel
     * becomes visible once a positive height appears; the listener hears the height first, and the
     * height is then applied truncated to int, so 240.6 becomes 240.
     */
    private ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (listener != null && adjustLayout != null) {
                float current = (float) animation.getAnimatedValue();

                if (current > 0 && adjustLayout.getVisibility() != View.VISIBLE) {
                    adjustLayout.setVisibility(View.VISIBLE);
                }

                listener.onHeightChanged(current);
                ScreenLayoutHelper.setViewHeight((int) current, adjustLayout);
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ScreenLayoutHelper helper = ScreenLayoutHelper.getInstance(getContext());

        // Requires the root view to be a ConstraintLayout containing layout_adjust; otherwise the
        // casts throw.
        rootLayout = (ConstraintLayout) view;
        adjustLayout = (ConstraintLayout) rootLayout.findViewById(R.id.layout_adjust);

        closeButton = (ScaleConstraintLayout) adjustLayout.findViewById(R.id.btn_adjust_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        closeIcon = (ImageView) closeButton.findViewById(R.id.iv_adjust_close);

        Logger.logExecute();
        seekBarLayout = (ConstraintLayout) rootLayout.findViewById(R.id.layout_sb);
        seekBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consumes clicks on the seek bar area
            }
        });

        // findSeekBar zeroes each bar and subscribes this fragment. These seven bars match the
        // factor 7 used for seekBarsHeight below.
        brightnessBar = findSeekBar(R.id.sb_brightness);
        contrastBar = findSeekBar(R.id.sb_contrast);
        vibranceBar = findSeekBar(R.id.sb_vibrance);
        whiteBalanceBar = findSeekBar(R.id.sb_white_balance);
        saturationBar = findSeekBar(R.id.sb_saturation);
        noiseBar = findSeekBar(R.id.sb_noise);
        vinetBar = findSeekBar(R.id.sb_vinet);

        brightnessLabel = (TextView) seekBarLayout.findViewById(R.id.tv_brightness);
        contrastLabel = (TextView) seekBarLayout.findViewById(R.id.tv_contrast);
        vibranceLabel = (TextView) seekBarLayout.findViewById(R.id.tv_vibrance);
        whiteBalanceLabel = (TextView) seekBarLayout.findViewById(R.id.tv_white_balance);
        saturationLabel = (TextView) seekBarLayout.findViewById(R.id.tv_saturation);
        noiseLabel = (TextView) seekBarLayout.findViewById(R.id.tv_noise);
        lomoLabel = (TextView) seekBarLayout.findViewById(R.id.tv_lomo);

        brightnessButton = findButton(R.id.btn_brightness);
        contrastButton = findButton(R.id.btn_contrast);
        vibranceButton = findButton(R.id.btn_vibrance);
        whiteBalanceButton = findButton(R.id.btn_white_balance);
        saturationButton = findButton(R.id.btn_saturation);
        noiseButton = findButton(R.id.btn_noise);
        vinetButton = findButton(R.id.btn_vinet);

        helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_adjust_font_size,
                new TextView[]{
                        brightnessLabel,
                        contrastLabel,
                        vibranceLabel,
                        whiteBalanceLabel,
                        saturationLabel,
                        noiseLabel,
                        lomoLabel
                });

        float sbLHeight = helper.getDimension(R.dimen.fragment_edit_adjust_seekbar_height);
        float sbLHPadding = helper.getDimension(R.dimen.fragment_edit_adjust_seekbar_padding_tb);
        closeButtonHeight = helper.getDimension(R.dimen.fragment_edit_adjust_btn_close_height);
        // Example: with a 40 bar height, 10 padding and a 50 close button, seekBarsHeight is 280,
        // expandedHeight is 50 + 1 + 280 + 20 = 351, and collapsedHeight is 50 + 1 +
        // MARGIN_BOTTOM. The constant 1 is added in both heights.
        seekBarsHeight = sbLHeight * 7;
        expandedHeight = closeButtonHeight + 1 + seekBarsHeight + sbLHPadding * 2;
        collapsedHeight = closeButtonHeight + 1 + CameraSettings.MARGIN_BOTTOM;

        // Only when the helper asks for resizing are the label and button widths, the close button
        // height and the vertical paddings overridden from resources. The padding set on
        // seekBarLayout is the same sbLHPadding that expandedHeight counts twice.
        if (helper.isResizeNeeded()) {
            ScreenLayoutHelper.setViewWidth((int) helper.getDimension(R.dimen.fragment_edit_adjust_tv_width),
                    new View[]{
                            brightnessLabel,
                            contrastLabel,
                            vibranceLabel,
                            whiteBalanceLabel,
                            saturationLabel,
                            noiseLabel,
                            lomoLabel
                    });

            ScreenLayoutHelper.setViewHeight((int) closeButtonHeight, closeButton);

            int ss = (int) helper.getDimension(R.dimen.fragment_edit_adjust_btn_close_padding_tb);
            closeButton.setPadding(closeButton.getPaddingLeft(), ss, closeButton.getPaddingRight(), ss);

            ss = (int) sbLHPadding;
            seekBarLayout.setPadding(seekBarLayout.getPaddingLeft(), ss, seekBarLayout.getPaddingRight(), ss);

            ScreenLayoutHelper.setViewWidth((int) helper.getDimension(R.dimen.fragment_edit_adjust_btn_width),
                    brightnessButton,
                    contrastButton,
                    vibranceButton,
                    whiteBalanceButton,
                    saturationButton,
                    noiseButton,
                    vinetButton
            );
        }

        // The seek bar area gets the expanded height minus the close button, 351 - 50 = 301 in the
        // example, so it fills the panel when fully open.
        ScreenLayoutHelper.setViewHeight((int) (expandedHeight - closeButtonHeight),
                seekBarLayout
        );

        // The opening animation runs with 500 ms. The 300 ms set after its start is the duration
        // later toggle animations use, and hide2 switches back to 500.
        heightAnimator = new ValueAnimator();
        heightAnimator.setDuration(500);
        heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        heightAnimator.addUpdateListener(animationUpdateListener);

        animateHeight(expandedHeight);
        heightAnimator.setDuration(300);
    }

    @Override
    protected void onClickView(View v) {
        // Each reset button returns its bar to 0.0 with the second argument true; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_brightness:
                if (brightnessBar != null) {
                    brightnessBar.setValue(0.0, true);
                }
                break;

            case R.id.btn_contrast:
                if (contrastBar != null) {
                    contrastBar.setValue(0.0, true);
                }
                break;

            case R.id.btn_noise:
                if (noiseBar != null) {
                    noiseBar.setValue(0.0, true);
                }
                break;

            case R.id.btn_saturation:
                if (saturationBar != null) {
                    saturationBar.setValue(0.0, true);
                }
                break;

            case R.id.btn_vibrance:
                if (vibranceBar != null) {
                    vibranceBar.setValue(0.0, true);
                }
                break;

            case R.id.btn_vinet:
                if (vinetBar != null) {
                    vinetBar.setValue(0.0, true);
                }
                break;

            case R.id.btn_white_balance:
                if (whiteBalanceBar != null) {
                    whiteBalanceBar.setValue(0.0, true);
                }
                break;
        }
    }

    /**
     * Does nothing until onViewCreated has created the animator and found the panel. The animation
     * starts from the panel's current laid-out height, so a toggle made mid-animation continues
     * from wherever the panel is. A target of 0 or below becomes 1, so hide2's 0 ends at 1.
     */
    private void animateHeight(float newHeight) {
        if (heightAnimator == null || adjustLayout == null) {
            return;
        }

        if (newHeight <= 0) {
            newHeight = 1;
        }

        heightAnimator.setFloatValues(adjustLayout.getHeight(), newHeight);
        heightAnimator.start();
    }

    /**
     * Rotates using the state before the flip. From expanded, the arrow turns to 180 and the panel
     * shrinks to collapsedHeight; the next call turns the arrow to 360 and expands the panel
     * again.
     */
    public void toggle() {
        rotateArrow(expanded);
        expanded = !expanded;

        animateHeight(expanded ? expandedHeight : collapsedHeight);
    }

    private StartPointSeekBar findSeekBar(@IdRes int resId) {
        // Called only after rootLayout is set in onViewCreated. A missing id yields null, and the
        // setValue call then throws.
        StartPointSeekBar sb = (StartPointSeekBar) rootLayout.findViewById(resId);
        sb.setValue(0.0);
        sb.setOnSeekBarChangeListener(this);
        return sb;
    }

    private ScaleImageView findButton(@IdRes int resId) {
        ScaleImageView button = (ScaleImageView) rootLayout.findViewById(resId);
        button.setOnClickListener(this);
        return button;
    }

    public void onRotationChanged(float rotation, int rotationDegree) {
        // The size factor is 0.8 for exactly ±90 or ±270 degrees and 1 otherwise. For example, -90
        // gives 0.8, while 180 or 450 give 1.
        float size = 1;
        if (Math.abs(rotation) == 90 || Math.abs(rotation) == 270) {
            size = 0.8f;
        }

        applyRotation(rotation, rotationDegree, size);
    }

    @Override
    protected void findViews(View view) {

    }

    @Override
    protected void init() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_adjust;
    }

    protected void applyRotation(float rotation, final int rotationDegree, float size) {
        getView();
    }
}
