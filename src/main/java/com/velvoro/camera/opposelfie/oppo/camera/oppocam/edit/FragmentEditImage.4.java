package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.editcontroller.EditCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FragmentEditImage extends EditFragment implements EditCallback, StartPointSeekBar.OnSeekBarChangeListener {

  private static final int REQ_SHARE = 1001;
  private EngineView engineView;

  private ConstraintLayout toolbarLayout;
  private ConstraintLayout bottomPanel;
  private ConstraintLayout bottomPanel2;
  private ConstraintLayout bottomLayout;
  private ConstraintLayout sidePanel;
  private ConstraintLayout filterLabelLayout;
  private CustomHorizontalScrollView toolScrollA;
  private ScaleImageView decorationIcon;
  private ScaleImageView deleteButton;
  private Uri editImageUri;
  private View dividerView;
  private View shadowView;
  private String pendingFilePath;
  private boolean logoEnabled = true;
  private boolean shareResultPending = false;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;
  private CustomHorizontalScrollView beautyScroll;
  private CustomHorizontalScrollView bodyScroll;
  private ConstraintLayout outfocusPanel;
  private ConstraintLayout cropPanel;
  private ConstraintLayout whiteningPanel;
  private ObjectAnimator fadeInAnimator;
  private ConstraintLayout filterFavorLayout;
  private TextView filterFavorText;
  private TextView filterLabelSubText;
  private TextView titleText;
  private ObjectAnimator fadeOutAnimator;
  private ScaleConstraintLayout adBoxLayout;
  private ScaleTextView defaultTab;
  private ScaleTextView headerLabel;
  private ScaleTextView bottomText;
  private ScaleTextView chinLabel;
  private ConstraintLayout beautyPanel;
  private boolean isAnimating;
  private ScreenLayoutHelper layoutHelper;
  private ImageFilter effectOverlayD;
  private ImageFilter effectOverlayE;
  private ImageFilter contrastAdjuster;
  private ImageFilter adSettings;
  private ImageFilter effectOverlayG;
  private ImageFilter effectSlot3;
  private ImageFilter brightnessAdjuster;

  private int canvasWidth;

  public enum SaveState {
    SAVED, EDIT, NEED_SAVE
  }

  /**
   * Holds a label and its start and end values, which are set only by the constructor and cannot
   * be changed after.
   */
  public static class ItemInfo {
    private String label;
    private int end;
    private int start;

    public ItemInfo(String label, int start, int end) {
      this.label = label;
      this.start = start;
      this.end = end;
    }

    public String getLabel() {
      return label;
    }

    public int getEnd() {
      return end;
    }

    public int getStart() {
      return start;
    }

  }

  /**
   * An immutable pair of ints.
   */
  public static class IntPair {
    private int first;
    private int second;

    public IntPair(int first, int second) {
      this.first = first;
      this.second = second;
    }

    public int getSecond() {
      return second;
    }

    public int getFirst() {
      return first;
    }
  }

  /**
   * The parent starts INVISIBLE, so it keeps its space in layout. Tablet layouts drop the parent's
   * vertical padding and apply the given margins and horizontal padding to the bar.
   */
  private StartPointSeekBar setupSeekBar(ViewGroup parent, @IdRes int resId, int sidePadding, int padding, int value) {
    parent.setVisibility(View.INVISIBLE);
    StartPointSeekBar bar = parent.findViewById(resId);
    // canvasWidth is passed as the drawable resource id, so it must hold a valid drawable id
    // before this is called.
    bar.setThumb(ResourcesCompat.getDrawable(getResources(), canvasWidth, null));
    bar.setValue(value);
    if (layoutHelper.isTablet()) {
      parent.setPadding(parent.getPaddingLeft(), 0, parent.getPaddingRight(), 0);
      ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) bar.getLayoutParams();
      param.leftMargin = sidePadding;
      param.rightMargin = sidePadding;
      bar.setLayoutParams(param);
      bar.setPadding(padding, 0, padding, 0);
    }
    return bar;
  }

  private void applyLayoutHeights() {
    if (bottomLayout != null) {
      bottomLayout.setVisibility(View.VISIBLE);
      ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
      // Half of panel plus bar height, for example (300 + 100) / 2 = 200. Integer division drops
      // an odd pixel.
      params.height = (CameraSettings.panelHeight + CameraSettings.barHeight) / 2;
      bottomLayout.setLayoutParams(params);
      bottomPanel2.setMinimumHeight(CameraSettings.panelHeight);
      outfocusPanel.setMinimumHeight(CameraSettings.panelHeight);
      cropPanel.setMinimumHeight(CameraSettings.panelHeight);
    }

    if (dividerView != null) {
      // The height is changed in place without setLayoutParams, so it takes effect only on the
      // next layout pass.
      dividerView.getLayoutParams().height = CameraSettings.panelHeight + CameraSettings.barHeight;
    }

    if (shadowView != null) {
      shadowView.setVisibility(View.INVISIBLE);
    }

    if (bottomPanel != null) {
      bottomPanel.getLayoutParams().height = CameraSettings.barHeight;
      // The bar is moved down by its own height, so it starts fully below its laid-out position.
      bottomPanel.setTranslationY(CameraSettings.barHeight);
    }

    if (toolbarLayout != null) {
      toolbarLayout.getLayoutParams().height = (CameraSettings.panelHeight + CameraSettings.barHeight) / 2;
    }
    if (sidePanel != null) {
      ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) sidePanel.getLayoutParams();
      param.height = CameraSettings.panelHeight + CameraSettings.barHeight;
      sidePanel.setLayoutParams(param);
    }

    if (beautyPanel != null) {
      ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) beautyPanel.getLayoutParams();
      param.height = CameraSettings.panelHeight + CameraSettings.barHeight;
      beautyPanel.setLayoutParams(param);
    }

    if (decorationIcon != null) {
      ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) decorationIcon.getLayoutParams();
      param.height = (CameraSettings.panelHeight + CameraSettings.barHeight) / 2;
      decorationIcon.setLayoutParams(param);
    }

    if (deleteButton != null) {
      ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) deleteButton.getLayoutParams();
      param.height = (CameraSettings.panelHeight + CameraSettings.barHeight) / 2;
      deleteButton.setLayoutParams(param);
    }

    if (adBoxLayout != null) {
      ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) adBoxLayout.getLayoutParams();
      param.height = (CameraSettings.panelHeight + CameraSettings.barHeight) / 2;
      adBoxLayout.setLayoutParams(param);
    }
  }

  private void showTitle(String title, String subTitle) {
    titleText.setText(title);
    if (subTitle != null && !subTitle.isEmpty()) {
      subTitle = "(" + subTitle + ")";
      filterLabelSubText.setText(subTitle);
      filterLabelSubText.setVisibility(View.VISIBLE);
    } else {
      filterLabelSubText.setVisibility(View.GONE);
    }
    // The animator is built once, so its starting alpha is the layout's alpha at the first call.
    // Later calls cancel any run in progress and restart from that same keyframe list.
    if (fadeOutAnimator == null) {
      // The five alpha keyframes split the 1000 ms into four 250 ms steps. The first step goes
      // from the starting alpha to 1, the label holds at 1 for 500 ms, then it fades to 0 in the
      // last 250 ms.
      fadeOutAnimator = ObjectAnimator.ofFloat(filterLabelLayout, View.ALPHA, filterLabelLayout.getAlpha(), 1.0f, 1.0f, 1.0f, 0.0f);
      fadeOutAnimator.setDuration(1000);
      fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          // Hiding at the end keeps the invisible label out of layout and touch handling.
          if (filterLabelLayout != null) {
            filterLabelLayout.setVisibility(View.GONE);
          }
        }
      });
    } else if (fadeOutAnimator.isRunning()) {
      fadeOutAnimator.cancel();
    }
    filterLabelLayout.setVisibility(View.VISIBLE);
    fadeOutAnimator.start();
  }

  private void showGreeting(boolean hello) {
    if (filterFavorLayout == null) {
      return;
    }
    if (hello) {
      if (filterFavorText != null) {
        filterFavorText.setText("Hello, ");
      }
    } else {
      if (filterFavorText != null) {
        filterFavorText.setText("Bye, ");
      }
    }
    // Any view animation on the title label is cleared before the greeting shows.
    if (filterLabelLayout != null && filterLabelLayout.getAnimation() != null) {
      filterLabelLayout.clearAnimation();
    }

    // Despite its name this animator ends at alpha 0 and then sets the layout to GONE, with the
    // same 250 ms step timing as the title label.
    if (fadeInAnimator == null) {
      filterFavorLayout.setVisibility(View.VISIBLE);
      fadeInAnimator = ObjectAnimator.ofFloat(filterFavorLayout, View.ALPHA, filterFavorLayout.getAlpha(), 1.0f, 1.0f, 1.0f, 0.0f);
      fadeInAnimator.setDuration(1000);
      fadeInAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          if (filterFavorLayout != null) {
            filterFavorLayout.setVisibility(View.GONE);
          }
        }
      });
      fadeInAnimator.start();
    } else {
      filterFavorLayout.setVisibility(View.VISIBLE);
      fadeInAnimator.start();
    }
  }

  /**
   * Showing or hiding is ignored while the beauty panel is visible, because both panels share
   * isAnimating and the same slide animations.
   */
  private void animateEditPanel(boolean show) {
    if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
      return;
    }
    if (show) {
      if (isAnimating) {
      } else {
        sidePanel.setVisibility(View.VISIBLE);

        if (fadeInAnimation == null && getActivity() != null) {
          fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        }

        // The listener is set again on every call because fadeInAnimation is shared with the
        // beauty panel, and each listener targets a different view.
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            isAnimating = true;
            sidePanel.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            sidePanel.setVisibility(View.VISIBLE);
            Logger.error("SHOW EDIT ANI SHOE END");
            isAnimating = false;
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });
        sidePanel.clearAnimation();
        sidePanel.startAnimation(fadeInAnimation);
        if (toolScrollA != null) {
          toolScrollA.setScrollX(0);
        }
      }

    } else {
      // Without an activity the slide animation cannot be loaded, so the panel is hidden at once
      // and the flag is reset. Otherwise it could stay stuck at true.
      if (getActivity() == null) {
        isAnimating = false;
        if (sidePanel != null) {
          sidePanel.clearAnimation();
          sidePanel.setVisibility(View.GONE);
        }
        return;
      }

      // A hide that arrives mid-animation is dropped, not queued, so the panel may stay visible
      // after a quick show then hide.
      if (isAnimating) {
        return;
      }

      if (fadeOutAnimation == null) {
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
      }

      fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          isAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          isAnimating = false;
          sidePanel.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      sidePanel.clearAnimation();
      sidePanel.startAnimation(fadeOutAnimation);
    }
  }

  private void animateFilterPanel(boolean show, boolean isBeauty) {
    if (show) {
      if (beautyScroll != null) {
        beautyScroll.setScrollX(0);
        beautyScroll.setVisibility(isBeauty ? View.VISIBLE : View.GONE);
      }
      if (bodyScroll != null) {
        bodyScroll.setScrollX(0);
        bodyScroll.setVisibility(isBeauty ? View.GONE : View.VISIBLE);
      }
      // The scroll and tab visibility above are applied even when the show animation is skipped
      // for a running animation.
      if (isAnimating) {
      } else {

        beautyPanel.setVisibility(View.VISIBLE);

        if (fadeInAnimation == null && getActivity() != null) {
          fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        }

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            isAnimating = true;
            beautyPanel.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            beautyPanel.setVisibility(View.VISIBLE);
            isAnimating = false;
            Logger.error("SHOW BEAUTY ANI SHOW END");
            // Analytics failures are caught so the panel still finishes showing.
            try {
              EventTracker.getInstance(getActivity()).logEvent("AdBox_Imp", "AdBox", "Imp", "Gallery_Beauty", new String[]{"Value1", null});
            } catch (Exception e) {
              Logger.error("sendFirebaseAnalytics error");
            }
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });
        beautyPanel.clearAnimation();
        beautyPanel.startAnimation(fadeInAnimation);
      }

    } else {
      if (isAnimating) {
        return;
      }

      if (fadeOutAnimation == null && getActivity() != null) {
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
      }

      fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          isAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          beautyPanel.setVisibility(View.GONE);
          isAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      beautyPanel.clearAnimation();
      beautyPanel.startAnimation(fadeOutAnimation);
    }
  }

  @Override
  public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
    // The cast truncates toward zero, so 12.9 becomes 12 and -0.7 becomes 0.
    int value = (int) progress;
    int id = seekBar.getId();
    // Seek bar values are shifted by 50 before reaching the filters, except for the vignette
    switch (id) {
      case R.id.sb_white_balance:
        if (effectOverlayG != null) {
          effectOverlayG.setValue(value + 50);
        }
        break;
      case R.id.sb_vibrance:
        if (adSettings != null) {
          adSettings.setValue(value + 50);
        }
        break;
      case R.id.sb_contrast:
        if (contrastAdjuster != null) {
          contrastAdjuster.setValue(value + 50);
        }
        break;
      case R.id.sb_brightness:
        if (brightnessAdjuster != null) {
          brightnessAdjuster.setValue(value + 50);
        }
        break;
      case R.id.sb_saturation:
        if (effectSlot3 != null) {
          effectSlot3.setValue(value + 50);
        }
        break;
      case R.id.sb_noise:
        if (effectOverlayD != null) {
          effectOverlayD.setValue(value + 50);
        }
        break;
      case R.id.sb_vinet:
        if (effectOverlayE != null) {
          effectOverlayE.setValue(value);
        }
        break;
    }
    // A render is requested for any seek bar id, even one not matched above, so the view always
    // redraws after a change.
    if (engineView != null) {
      engineView.requestRender();
    }
  }

  private void shareImage() {
    if (getActivity() == null) {
      return;
    }

    if (pendingFilePath == null) {
      return;
    }

    if (editImageUri != null) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/*");

      if (!pendingFilePath.equals("...")) {
        shareIntent.setPackage(pendingFilePath);
      }
      Uri shareUri;

      String uriString = editImageUri.toString();
      if (uriString.contains("content://")) {
        shareUri = editImageUri;
      } else {
        shareUri = toShareUri(editImageUri);
      }

      shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
      try {
        startActivityForResult(shareIntent, REQ_SHARE);
        // This is set only after the share activity has started, and only when logoEnabled is
        // false.
        shareResultPending = !logoEnabled;
      } catch (Exception e) {
        // The target app is missing, so open its store page instead
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The fallback reuses pendingFilePath as the store id. It runs only when starting the
        // share intent throws.
        i.setData(Uri.parse("market://details?id=" + pendingFilePath));
        startActivityForResult(i, REQ_SHARE);
        e.printStackTrace();
      }
    }
  }

  /**
   * Starting through the host activity sends the result to the activity's onActivityResult, not
   * this fragment's. The super call is used only when the fragment is detached.
   */
  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    if (getActivity() != null) {
      getActivity().startActivityForResult(intent, requestCode);
    } else {
      super.startActivityForResult(intent, requestCode);
    }
  }

  /**
   * The result reflects only whether both streams closed: the return in finally replaces any
   * outcome of the copy loop, so a copy IOException still yields true.
   */
  @TargetApi(Build.VERSION_CODES.N)
  private boolean copyToCache(Context context, @NonNull Uri sourceUri, @NonNull String sourceType) {
    final String PICTURE = "sharedPicture";
    final String PUBLIC_DIRECTORY = context.getCacheDir().toString();
    final String srcFilePath = sourceUri.getPath();
    final String fileName = PICTURE + sourceType;
    String path = PUBLIC_DIRECTORY + "/" + fileName;

    // This is the same file that path names (cache dir plus "sharedPicture" plus sourceType), so
    // deleting it here clears the previous share before the new copy is written.
    File file = new File(context.getCacheDir(), fileName);

    if (file.exists()) {
      Logger.error("robin delete old shared file");
      file.delete();
    }

    BufferedInputStream bufferedInputStream = null;
    BufferedOutputStream bufferedOutputStream = null;
    try {
      bufferedInputStream = new BufferedInputStream(new FileInputStream(srcFilePath));
      // Passing false truncates rather than appends, so a leftover file would be overwritten even
      // if the delete above did not succeed.
      bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(path, false));

      final int BUF_SIZE = 1024;
      byte buf[] = new byte[BUF_SIZE];

      int length;
      // read returns -1 only at end of stream, and length may be less than BUF_SIZE, so only the
      // first length bytes of buf are written.
      while ((length = bufferedInputStream.read(buf)) != -1) {
        bufferedOutputStream.write(buf, 0, length);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (bufferedInputStream != null) {
          bufferedInputStream.close();
        }
        if (bufferedOutputStream != null) {
          bufferedOutputStream.close();
        }
        return true;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
  }

}
