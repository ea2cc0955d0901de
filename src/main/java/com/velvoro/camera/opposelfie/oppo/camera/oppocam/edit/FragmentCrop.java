/*
 * Runs the crop step of the editor: a CropImageView shows the bitmap given to newInstance, and a
 * horizontally scrolling row of ratio buttons below it switches the crop frame between free,
 * fixed-ratio and circle modes. layoutViews sizes and wires the bottom menu through onReselected,
 * loads the bitmap, and ends by simulating a tap on the free button so the screen starts
 * unconstrained. Every ratio tap goes through onClickView, which sets the frame's ratio and then
 * calls updateRatioSelection to highlight one label and dim the rest. Five of the ratios keep a
 * boolean each, so a repeat tap on the selected one swaps it between its two orientations. crop
 * passes a bitmap to the view and shows the inherited progress bar while the result is pending.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CropImageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;

import io.reactivex.Single;

public class FragmentCrop extends JPBeautyFragment {

    /**
     * The bitmap is stored before any view exists and is handed to the crop view only in
     * layoutViews, so a fragment built with the public no-arg constructor reaches layoutViews with
     * bitmap2 still null.
     */
    public static FragmentCrop newInstance(Bitmap bitmap) {
        FragmentCrop fragment = new FragmentCrop();
        fragment.setBitmap(bitmap);
        return fragment;
    }

    private CropImageView cropImageView;

    /**
     * Only set through newInstance; it is the image shown for cropping.
     */
    private Bitmap bitmap2;

    /**
     * Each button is found in onReselected and has this fragment as its click listener, so taps
     * reach onClickView.
     */
    private ScaleRelativeLayout freeRatioButton;
    private ScaleRelativeLayout circleRatioButton;
    private ScaleRelativeLayout kakao6x7RatioButton;
    private ScaleRelativeLayout insta1x1RatioButton;
    private ScaleRelativeLayout insta4x5RatioButton;
    private ScaleRelativeLayout insta191x1RatioButton;
    private ScaleRelativeLayout facebook3x1RatioButton;
    private ScaleRelativeLayout ratio16x9Button;
    private ScaleRelativeLayout ratio3x2Button;
    private ScaleRelativeLayout ratio4x3Button;
    private ScaleRelativeLayout ratio4x5Button;
    private ScaleRelativeLayout ratio6x7Button;

    /**
     * The labels are compared by reference in updateRatioSelection; alpha 1 marks the selected one
     * and 0.4 marks the rest.
     */
    private TextView freeRatioLabel;
    private TextView circleRatioLabel;
    private TextView kakao6x7RatioLabel;
    private TextView insta1x1RatioLabel;
    private TextView insta4x5RatioLabel;
    private TextView insta191x1RatioLabel;
    private TextView facebook3x1RatioLabel;
    private TextView ratio16x9Label;
    private TextView ratio3x2Label;
    private TextView ratio4x3Label;
    private TextView ratio4x5Label;
    private TextView ratio6x7Label;

    /**
     * Faded by the scroll listener installed in onReselected; it stays null until onReselected
     * runs, which is why the listener checks it.
     */
    private ImageView rightArrow;

    /**
     * For each rotatable ratio, true means its label currently shows the default orientation (for
     * example "16 : 9") and the next tap on it switches to the swapped one ("9 : 16");
     * detachIfBitmapInvalid resets all five together.
     */
    private boolean ratio4x5Selected;
    private boolean ratio4x3Selected;
    private boolean ratio6x7Selected;
    private boolean ratio16x9Selected;
    private boolean ratio3x2Selected;

    public FragmentCrop() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_crop;
    }

    /**
     * Empty, so changes in the animation state have no effect on this screen.
     */
    @Override
    protected void onAnimationStateChanged(boolean isAnimationOK) {

    }

    @Override
    protected void init() {
    }

    @Override
    protected void layoutViews(View view) {
        cropImageView = (CropImageView) root.findViewById(R.id.layout_crop);
        // cropImageView must be assigned before this call, because onReselected ends with
        // onClickView(freeRatioButton), which calls setFixedAspectRatio and setGuidelines on it.
        onReselected();
        cropImageView.setImageBitmap(bitmap2, false, false);
        // Guideline mode 2 is also what updateRatioSelection sets back for every selection except
        // the circle, which uses 3.
        cropImageView.setGuidelines(2);
        cropImageView.setFixedAspectRatio(false);
        // Marks layout as complete in the inherited finished flag once the bitmap and crop
        // settings are in place.
        finished = true;
        Logger.error("end");
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap2 = bitmap;
    }

    private void onReselected() {

        // The bottom bar and its scroll view both get the shared CameraSettings.bottomMenuHeight,
        // so the row fills the bar exactly.
        RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        bottomLayoutParams.height = CameraSettings.bottomMenuHeight;
        bottomLayout.setLayoutParams(bottomLayoutParams);

        CustomHorizontalScrollView scrollView = bottomLayout.findViewById(R.id.layout_crop_scroll);
        RelativeLayout.LayoutParams scrollViewParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        scrollViewParams.height = CameraSettings.bottomMenuHeight;
        scrollView.setLayoutParams(scrollViewParams);

        freeRatioButton = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_free);
        freeRatioButton.setOnClickListener(this);

        circleRatioButton = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_circle);
        circleRatioButton.setOnClickListener(this);

        kakao6x7RatioButton = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_kakao_6x7);
        kakao6x7RatioButton.setOnClickListener(this);

        insta1x1RatioButton = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_insta_1x1);
        insta1x1RatioButton.setOnClickListener(this);

        insta4x5RatioButton = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_insta_4x5);
        insta4x5RatioButton.setOnClickListener(this);

        insta191x1RatioButton = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_insta_1_91x1);
        insta191x1RatioButton.setOnClickListener(this);

        facebook3x1RatioButton = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_facebook_3x1_11);
        facebook3x1RatioButton.setOnClickListener(this);

        ratio16x9Button = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_16x9);
        ratio16x9Button.setOnClickListener(this);

        ratio3x2Button = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_3x2);
        ratio3x2Button.setOnClickListener(this);

        ratio4x3Button = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_4x3);
        ratio4x3Button.setOnClickListener(this);

        ratio4x5Button = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_4x5);
        ratio4x5Button.setOnClickListener(this);

        ratio6x7Button = (ScaleRelativeLayout) scrollView.findViewById(R.id.btn_ratio_6x7);
        ratio6x7Button.setOnClickListener(this);

        // The text labels use the ro_ ids and sit inside the buttons found above; these references
        // are the ones updateRatioSelection compares by reference.
        freeRatioLabel = (TextView) scrollView.findViewById(R.id.ro_ratio_free);
        circleRatioLabel = (TextView) scrollView.findViewById(R.id.ro_ratio_circle);
        kakao6x7RatioLabel = (TextView) scrollView.findViewById(R.id.ro_ratio_kakao_6x7);
        insta1x1RatioLabel = (TextView) scrollView.findViewById(R.id.ro_ratio_insta_1x1);
        insta4x5RatioLabel = (TextView) scrollView.findViewById(R.id.ro_ratio_insta_4x5);
        insta191x1RatioLabel = (TextView) scrollView.findViewById(R.id.ro_ratio_insta_1_91x1);
        facebook3x1RatioLabel = (TextView) scrollView.findViewById(R.id.ro_ratio_facebook_3x1_11);
        ratio16x9Label = (TextView) scrollView.findViewById(R.id.ro_ratio_16x9);
        ratio3x2Label = (TextView) scrollView.findViewById(R.id.ro_ratio_3x2);
        ratio4x3Label = (TextView) scrollView.findViewById(R.id.ro_ratio_4x3);
        ratio4x5Label = (TextView) scrollView.findViewById(R.id.ro_ratio_4x5);
        ratio6x7Label = (TextView) scrollView.findViewById(R.id.ro_ratio_6x7);

        // All twelve labels get the same padding call, so they line up the same way across the
        // row.
        helper.applyPadding(0, ScreenLayoutHelper.TextPaddingMode.NONE, -2f,
                freeRatioLabel, circleRatioLabel, kakao6x7RatioLabel, insta1x1RatioLabel, insta4x5RatioLabel, insta191x1RatioLabel,
                facebook3x1RatioLabel, ratio16x9Label, ratio3x2Label, ratio4x3Label, ratio4x5Label,
                ratio6x7Label);

        // Button widths scale with the screen width. On a 1080 px wide screen: normalizedWidth =
        // 196.36, spacing = 49, and the wide buttons get (int)(196.36 + 147.36 / 5) = 225 px.
        // normalizedWidth2 = 116.13, its quarter truncates to 29, and the narrow buttons get
        // (int)(116.13 + 87.13 / 5) = 133 px.
        float normalizedWidth = CameraSettings.screenSize.x / 5.5f;
        float normalizedWidth2 = CameraSettings.screenSize.x / 9.3f;

        int spacing = (int) (normalizedWidth / 4f);
        ScreenLayoutHelper.setViewWidth((int) (normalizedWidth + (normalizedWidth - spacing) / 5f),
                freeRatioButton, circleRatioButton, kakao6x7RatioButton, facebook3x1RatioButton);
        ScreenLayoutHelper.setViewWidth((int) (normalizedWidth2 + (normalizedWidth2 - (int) (normalizedWidth2 / 4f)) / 5f), insta1x1RatioButton,
                insta191x1RatioButton, insta4x5RatioButton, ratio16x9Button, ratio3x2Button, ratio4x3Button, ratio4x5Button, ratio6x7Button);

        // The left and right shadow overlays share one width taken from the hlist_shadow_size
        // dimension.
        ScreenLayoutHelper.setViewWidth((int) helper.getDimension(R.dimen.hlist_shadow_size),
                bottomLayout.findViewById(R.id.v_shadow_left),
                bottomLayout.findViewById(R.id.v_shadow_right));

        // Only the four hint text views inside the circle, kakao, insta 4x5 and facebook buttons
        // get this font, size and bottom margin.
        setLabelStyle((int) helper.getDimension(R.dimen.fragment_edit_crop_hint_font_margin_bottom),
                helper.getScaledDimension(R.dimen.fragment_edit_crop_hint_font_size),
                (TextView) circleRatioButton.findViewById(R.id.tv_ratio_circle_hint),
                (TextView) kakao6x7RatioButton.findViewById(R.id.tv_ratio_kakao_hint),
                (TextView) insta4x5RatioButton.findViewById(R.id.tv_ratio_insta_hint),
                (TextView) facebook3x1RatioButton.findViewById(R.id.tv_ratio_facebook_hint));

        // This view is looked up from root rather than from bottomLayout. Its own arrow is turned
        // off, and the fading is done on rightArrow by the listener below.
        CustomHorizontalScrollView scrollView2 = root.findViewById(R.id.layout_crop_scroll);
        scrollView2.setShowArrow(false);

        rightArrow = bottomLayout.findViewById(R.id.iv_right_arrow);
        ((RelativeLayout.LayoutParams) rightArrow.getLayoutParams()).rightMargin
                = (int) ScreenLayoutHelper.getInstance(getActivity()).getDimension(R.dimen.di_9);

        // Fades the right arrow in at the start of the list and out while scrolling further
        scrollView.setOnCustomScrollListener(new CustomHorizontalScrollView.OnCustomScrollListener() {
            @Override
            public void onCustomScroll(int maxWidth, int maxHeight, int currentWidth, int currentHeight) {
                // A maxWidth of 0 fades the arrow toward 0.7. Otherwise it fades toward 0 only
                // when currentWidth lies strictly between 0 and maxWidth, so callbacks at either
                // end change nothing. Each callback starts a new 250 ms animation from the current
                // alpha, so the arrow moves smoothly instead of jumping.
                if (maxWidth == 0) {
                    if (rightArrow != null) {
                        float startAlpha = rightArrow.getAlpha();
                        ObjectAnimator anim = ObjectAnimator.ofFloat(rightArrow, View.ALPHA, startAlpha, 0.7f);
                        anim.setDuration(250);
                        anim.start();
                    }
                } else {
                    if (currentWidth > 0 && currentWidth < maxWidth) {
                        if (rightArrow != null) {
                            float startAlpha = rightArrow.getAlpha();
                            ObjectAnimator anim = ObjectAnimator.ofFloat(rightArrow, View.ALPHA, startAlpha, 0.0f);
                            anim.setDuration(250);
                            anim.start();
                        }
                    }
                }
            }
        });

        // The wrapper's right padding reuses spacing, which is 49 px on a 1080 px wide screen.
        root.findViewById(R.id.layout_crop_wrapper)
                .setPadding(0, 0, spacing, 0);
        // A simulated tap on the free button runs the full click path. It turns off the fixed
        // ratio, sets full alpha on the free label, dims the others and sets guideline mode 2. It
        // passes the same blocked and exiting check as a real tap.
        onClickView(freeRatioButton);
    }

    /**
     * Each view's layout params are cast to RelativeLayout.LayoutParams, so every text view passed
     * in must sit in a RelativeLayout. The size uses COMPLEX_UNIT_PX, so the already scaled
     * dimension is applied as given, without another density conversion.
     */
    private void setLabelStyle(int marginBottom, float fontSize, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setTypeface(ContextUtil.getTypeface(getContext()));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.bottomMargin = marginBottom;
            textView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns null in two cases: the progress bar is already visible, which treats a crop as still
     * running and ignores the repeat call, or the view returns no Single. Only in the second case
     * is the progress bar hidden again. On success it stays visible and this method does not hide
     * it. If progressBar is null, neither guard applies and each call goes straight to the view.
     */
    public Single<Bitmap> crop(final Bitmap bitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> rs = cropImageView.getCroppedImage(bitmap);
        if (rs != null) return rs;

        if (progressBar != null) progressBar.setVisibility(View.GONE);
        return null;
    }

    @Override
    protected void onClickView(View v) {
        // Taps are dropped while the inherited blocked or exiting flag is set, before the base
        // class sees them.
        if (blocked || exiting) return;
        super.onClickView(v);
        autoHide = true;
        switch (v.getId()) {
            // Each fixed ratio turns on the fixed mode before setting the pair. For the five
            // rotatable ratios, this pair is only provisional, because updateRatioSelection may
            // replace it with the swapped orientation.
            case R.id.btn_ratio_16x9:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(160, 90);
                updateRatioSelection(ratio16x9Label);
                break;

            case R.id.btn_ratio_3x2:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(30, 20);
                updateRatioSelection(ratio3x2Label);
                break;

            case R.id.btn_ratio_4x3:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(40, 30);
                updateRatioSelection(ratio4x3Label);
                break;

            case R.id.btn_ratio_4x5:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(40, 50);
                updateRatioSelection(ratio4x5Label);
                break;

            case R.id.btn_ratio_6x7:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(60, 70);
                updateRatioSelection(ratio6x7Label);
                break;

            // Circle and insta 1x1 both use 10:10. They differ only in which label is highlighted
            // and in circle switching guidelines to mode 3.
            case R.id.btn_ratio_circle:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(10, 10);
                updateRatioSelection(circleRatioLabel);
                break;

            // 300:111 keeps the frame's width about 2.7 times its height.
            case R.id.btn_ratio_facebook_3x1_11:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(300, 111);
                updateRatioSelection(facebook3x1RatioLabel);
                break;

            // Free mode only turns off the fixed ratio and leaves the last aspect pair in place.
            case R.id.btn_ratio_free:
                cropImageView.setFixedAspectRatio(false);
                updateRatioSelection(freeRatioLabel);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ratio6x7Button.getLayoutParams();
                break;

            case R.id.btn_ratio_insta_1_91x1:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(191, 100);
                updateRatioSelection(insta191x1RatioLabel);
                break;

            case R.id.btn_ratio_insta_1x1:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(10, 10);
                updateRatioSelection(insta1x1RatioLabel);
                break;

            // Insta 4x5 and kakao 6x7 repeat the pairs of the 4x5 and 6x7 buttons but have no
            // orientation flag, so repeat taps on them never swap.
            case R.id.btn_ratio_insta_4x5:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(40, 50);
                updateRatioSelection(insta4x5RatioLabel);
                break;

            case R.id.btn_ratio_kakao_6x7:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(60, 70);
                updateRatioSelection(kakao6x7RatioLabel);
                break;
        }
    }

    // Highlights the selected label; tapping a selected rotatable ratio again flips its orientation
    private void updateRatioSelection(View selectedView) {
        // Each label is tested by reference in its own block, so exactly one label ends at alpha 1
        // when it is one of the twelve, and all of them are dimmed otherwise.
        if (selectedView == freeRatioLabel) {
            freeRatioLabel.setAlpha(1);
        } else {
            freeRatioLabel.setAlpha(0.4f);
        }
        if (selectedView == circleRatioLabel) {
            circleRatioLabel.setAlpha(1);
            // This is the only place guidelines become 3. Every other selection, including free,
            // sets 2 in the else branch.
            cropImageView.setGuidelines(3);
        } else {
            circleRatioLabel.setAlpha(0.4f);
            cropImageView.setGuidelines(2);
        }
        if (selectedView == kakao6x7RatioLabel) {
            kakao6x7RatioLabel.setAlpha(1);
        } else {
            kakao6x7RatioLabel.setAlpha(0.4f);
        }
        if (selectedView == insta1x1RatioLabel) {
            insta1x1RatioLabel.setAlpha(1);
        } else {
            insta1x1RatioLabel.setAlpha(0.4f);
        }
        if (selectedView == insta4x5RatioLabel) {
            insta4x5RatioLabel.setAlpha(1);
        } else {
            insta4x5RatioLabel.setAlpha(0.4f);
        }
        if (selectedView == insta191x1RatioLabel) {
            insta191x1RatioLabel.setAlpha(1);
        } else {
            insta191x1RatioLabel.setAlpha(0.4f);
        }
        if (selectedView == facebook3x1RatioLabel) {
            facebook3x1RatioLabel.setAlpha(1);
        } else {
            facebook3x1RatioLabel.setAlpha(0.4f);
        }
        if (selectedView == ratio16x9Label) {
            // Trace for 16:9: the first tap finds the flag false, clears all flags, sets it true
            // and keeps 160:90 with the text "16 : 9". The second tap finds it true, clears it and
            // sets 90:160 with "9 : 16". A third tap returns to 16:9.
            if (ratio16x9Selected) {
                ratio16x9Selected = false;
                ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_9x16_sel, 0, 0);
                ratio16x9Label.setAlpha(1);
                cropImageView.setAspectRatio(90, 160);
                ratio16x9Label.setText("9 : 16");
            } else {
                // All five flags are cleared before this one is set, so a ratio left swapped
                // earlier starts in its default orientation the next time it is chosen.
                detachIfBitmapInvalid();
                ratio16x9Selected = true;
                ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_16x9_sel, 0, 0);
                ratio16x9Label.setAlpha(1);
                cropImageView.setAspectRatio(160, 90);
                ratio16x9Label.setText("16 : 9");
            }
        } else {
            // An unselected label always falls back to its default icon and text, so a label left
            // at "9 : 16" reads "16 : 9" again once another ratio is chosen.
            ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_16x9, 0, 0);
            ratio16x9Label.setAlpha(0.4f);
            ratio16x9Label.setText("16 : 9");
        }

        if (selectedView == ratio3x2Label) {
            // Same toggle as 16:9: 3:2 on the first tap, 2:3 on the next, each with its own icon
            // and text.
            if (ratio3x2Selected) {
                ratio3x2Selected = false;
                ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_2x3_sel, 0, 0);
                ratio3x2Label.setAlpha(1);
                cropImageView.setAspectRatio(20, 30);
                ratio3x2Label.setText("2 : 3");
            } else {
                detachIfBitmapInvalid();
                ratio3x2Selected = true;
                ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_3x2_sel, 0, 0);
                ratio3x2Label.setAlpha(1);
                cropImageView.setAspectRatio(30, 20);
                ratio3x2Label.setText("3 : 2");
            }
        } else {
            ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_3x2, 0, 0);
            ratio3x2Label.setAlpha(0.4f);
            ratio3x2Label.setText("3 : 2");
        }

        if (selectedView == ratio4x3Label) {
            // Same toggle: 4:3 first, then 3:4.
            if (ratio4x3Selected) {
                ratio4x3Selected = false;
                ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_3x4_sel, 0, 0);
                ratio4x3Label.setAlpha(1);
                cropImageView.setAspectRatio(30, 40);
                ratio4x3Label.setText("3 : 4");
            } else {
                detachIfBitmapInvalid();
                ratio4x3Selected = true;
                ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_4x3_sel, 0, 0);
                ratio4x3Label.setAlpha(1);
                cropImageView.setAspectRatio(40, 30);
                ratio4x3Label.setText("4 : 3");
            }
        } else {
            ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_4x3, 0, 0);
            ratio4x3Label.setAlpha(0.4f);
            ratio4x3Label.setText("4 : 3");
        }

        if (selectedView == ratio4x5Label) {
            // Here the default is the portrait 4:5, and the repeat tap gives the landscape 5:4.
            if (ratio4x5Selected) {
                ratio4x5Selected = false;
                ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_5x4_sel, 0, 0);
                ratio4x5Label.setAlpha(1);
                cropImageView.setAspectRatio(50, 40);
                ratio4x5Label.setText("5 : 4");
            } else {
                detachIfBitmapInvalid();
                ratio4x5Selected = true;
                ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_4x5_sel, 0, 0);
                ratio4x5Label.setAlpha(1);
                cropImageView.setAspectRatio(40, 50);
                ratio4x5Label.setText("4 : 5");
            }
        } else {
            ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_4x5, 0, 0);
            ratio4x5Label.setAlpha(0.4f);
            ratio4x5Label.setText("4 : 5");
        }

        if (selectedView == ratio6x7Label) {
            // Same toggle, with the portrait 6:7 first and 7:6 on the repeat tap.
            if (ratio6x7Selected) {
                ratio6x7Selected = false;
                ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_7x6_sel, 0, 0);
                ratio6x7Label.setAlpha(1);
                cropImageView.setAspectRatio(70, 60);
                ratio6x7Label.setText("7 : 6");
            } else {
                detachIfBitmapInvalid();
                ratio6x7Selected = true;
                ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_6x7_sel, 0, 0);
                ratio6x7Label.setAlpha(1);
                cropImageView.setAspectRatio(60, 70);
                ratio6x7Label.setText("6 : 7");
            }
        } else {
            ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_6x7, 0, 0);
            ratio6x7Label.setAlpha(0.4f);
            ratio6x7Label.setText("6 : 7");
        }
    }

    /**
     * Clears all five orientation flags. It is called only from the first-tap branches, before
     * that branch sets its own flag to true, so that one flag survives.
     */
    private void detachIfBitmapInvalid() {
        ratio6x7Selected = false;
        ratio4x5Selected = false;
        ratio4x3Selected = false;
        ratio3x2Selected = false;
        ratio16x9Selected = false;
    }

    @Override
    protected void releaseResources() {
        if (root != null) {
            BitmapUtil.recycleViews(root);
        }
        ResourceRecycler.recycleAll();
    }
}
