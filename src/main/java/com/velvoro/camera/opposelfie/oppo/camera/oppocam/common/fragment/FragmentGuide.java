/*
 * Shows a hint overlay made of a hand image, an arrow and colored text, whose layout and looping
 * animation depend on the current GuideState, and fades that overlay in and out. applyGuideState
 * lays out the views for the state and builds the animators. The two shared listeners chain those
 * animators into endless loops, and the paused flag stops the loops. requestExit fades the overlay
 * out and then calls finishGuide, which notifies the listener, switches to CAMERA_SHOW_FILTER,
 * re-lays out and posts a delayed message; handling that message fades the overlay back in. A
 * state given to setGuideState takes effect only at the next applyGuideState, which init,
 * finishGuide and onResume (show-filter only) run.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;

/**
 * Acts as its own MessageHandler callback, so messages posted through handler arrive in onMessage.
 */
public class FragmentGuide extends CandyFragment implements MessageHandler.MessageCallback {
    public static final String TAG = "FragmentGuide";
    /**
     * Fade-in length in milliseconds for the root view; the exit fade below uses 350 ms.
     */
    private final int ENTER_DURATION = 700;
    private final int EXIT_DURATION = 350;
    /**
     * The what code of the delayed message that triggers the fade-in after finishGuide.
     */
    private final int SHOW_GUIDE_MSG = 11;
    /**
     * Delay in milliseconds between finishGuide and the fade-in.
     */
    private final int SHOW_DELAY = 100;

  private ConstraintLayout guideLayout;
  private ImageView guideImage;
  private ImageView arrowImage;
  private TextView guideText;
  private ObjectAnimator slideAnimator;
  private ObjectAnimator returnAnimator;
  private AnimatorSet animatorSet;
  private ScreenLayoutHelper scaler;
  private Resources resources;
  /**
   * Frame animation of the album hint image; set only in the ALBUM_CHOOSE_DIRECTORY branch,
   * started in onResume and stopped in onPause.
   */
  private AnimationDrawable handAnimation;
  private MessageHandler handler;
  private boolean animationReady;
  /**
   * Set in onPause before the animators are cancelled; every end callback and delayed replay
   * checks it, so a cancel never restarts a loop.
   */
  private boolean paused;
  private GuideState guideState = GuideState.NONE;
  /**
   * Only passed on to the finish listener, from finishGuide and detachFragment.
   */
  private boolean guideFinished = false;
  /**
   * Decides whether finishGuide removes this fragment; requestExit sets it before each exit.
   */
  private boolean removeOnExit = false;
  /**
   * True from the start of the fade-in until the exit fade ends or finishGuide runs.
   */
  private boolean entered = false;
  private boolean exiting = false;
  /**
   * Height given to the guide area. It is computed in applyGuideState only when
   * CameraSettings.screenSize is still null; otherwise it keeps the value from setScreenOffset, or
   * 0.
   */
  private int screenOffset;

  private OnGuideFinishListener finishListener;
  private AnimatorListener slideListener;
  private AnimatorListener fadeListener;

  /**
   * The handler and both loop listeners are created here so that applyGuideState can attach the
   * listeners to each new animator.
   */
  public FragmentGuide() {
      handler = new MessageHandler(this);
      slideListener = new AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animator) {
          }

          @Override
          public void onAnimationEnd(Animator animator) {
              // A cancel in onPause also delivers an end callback, and this return keeps it from
              // starting the next step.
              if (paused)
                  return;
              // Picks what follows a finished slide. In show-filter the slide hands over to the
              // fade set. In the horizontal states it hands over to the return slide, whose
              // fadeListener starts the slide again, so the hand swings back and forth.
              switch (guideState) {
                  case CAMERA_SHOW_FILTER:
                      if (animatorSet != null) {
                          animatorSet.start();
                      }
                      break;
                  case EDIT_BACK_TO_PREVIEW:
                  case CAMERA_SWITCH_FILTER:
                      if (returnAnimator != null) {
                          returnAnimator.start();
                      }
                      break;
                  default:
                      // States without a partner animator, such as CAMERA_CHANGE_CAMERA, replay
                      // the same slide after a 300 ms pause, unless the fragment has been paused
                      // by then.
                      new Handler().postDelayed(() -> startAnimator(animator), 300);
                      break;
              }
          }

          private void startAnimator(final Animator animator) {
              if (!paused)
                  animator.start();
          }

          @Override
          public void onAnimationCancel(Animator animator) {
              // Only in show-filter is a cancel cleaned up; the other states simply stop where
              // they are.
              if (guideState == GuideState.CAMERA_SHOW_FILTER) {
                  // Dropping the listeners means the end callback that a cancel also fires finds
                  // nothing to restart the loop, and the zero duration makes the reversals below
                  // take effect at once.
                  animator.removeAllListeners();
                  animator.setDuration(0);

                  // Reversing each child of the fade set with zero duration snaps the hand back to
                  // its start values, full alpha and the start offset, instead of leaving it half
                  // faded.
                  if (animator instanceof AnimatorSet) {
                      for (Animator innerAnimator : ((AnimatorSet) animator).getChildAnimations()) {
                          if (innerAnimator != null && innerAnimator instanceof ObjectAnimator) {
                              ((ObjectAnimator) innerAnimator).reverse();
                          }
                      }
                  }
              }
          }

          @Override
          public void onAnimationRepeat(Animator animator) {
          }
      };

      fadeListener = new AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {

          }

          @Override
          public void onAnimationEnd(Animator animation) {
              // Same pause guard as the slide listener: no chained restart while paused.
              if (paused)
                  return;
              // The end of the return slide or of the fade set decides the next step.
              switch (guideState) {
                  case EDIT_BACK_TO_PREVIEW:
                  case CAMERA_SWITCH_FILTER:
                      if (slideAnimator != null) {
                          slideAnimator.start();
                      }
                      break;
                  case CAMERA_SHOW_FILTER:
                      if (guideImage != null) {
                          // The fade set leaves the hand at alpha 0, so alpha is restored before
                          // the slide shows it again.
                          guideImage.setAlpha(1f);
                      }
                      if (slideAnimator != null) {
                          slideAnimator.start();
                      }
                      break;
                  default:
                      // For any other state, the finished animation is replayed after 300 ms,
                      // unless paused by then.
                      new Handler().postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              if (!paused)
                                  animation.start();
                          }
                      }, 300);
                      break;
              }
          }

          @Override
          public void onAnimationCancel(Animator animation) {
              // Same clean-up as in slideListener, but every child is cast without a type check,
              // and a child that is not an ObjectAnimator only logs the ClassCastException.
              if (guideState == GuideState.CAMERA_SHOW_FILTER) {
                  animation.removeAllListeners();
                  animation.setDuration(0);

                  try {
                      if (animation instanceof AnimatorSet) {
                          for (Animator innerAnimator : ((AnimatorSet) animation).getChildAnimations()) {
                              ((ObjectAnimator) innerAnimator).reverse();
                          }
                      }
                  } catch (ClassCastException e) {
                      e.printStackTrace();
                  }
              }
          }

          @Override
          public void onAnimationRepeat(Animator animation) {

          }
      };
  }

  public static FragmentGuide newInstance() {
    return new FragmentGuide();
  }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_guide;
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.what == SHOW_GUIDE_MSG) {
            // The current message is already dequeued; this drops any duplicates still queued, so
            // one fade-in runs per burst.
            handler.removeMessages(SHOW_GUIDE_MSG);
            enterAnim();
        }
    }

    @Override
    protected void init() {
        if (getContext() != null) {
            scaler = ScreenLayoutHelper.getInstance(getContext());
            // Strings are read through the application context's resources; getFormattedString
            // falls back to the fragment context when this is still null.
            resources = getContext().getApplicationContext().getResources();
        }
        // Lays out and starts the hint for whatever state setGuideState gave before the fragment
        // started.
        applyGuideState();
    }

    @Override
    protected void findViews(View root) {
        guideLayout = root.findViewById(R.id.layout_guide);
        guideImage = root.findViewById(R.id.iv_guide);
        arrowImage = root.findViewById(R.id.iv_guide_arrow);
        guideText = root.findViewById(R.id.tv_guide);

        if (scaler != null) {
            // Scales the hint text by the context's text scale; this is skipped when scaler has
            // not been created yet.
            scaler.applyTextSize(ContextUtil.getTextScale(getContext()), R.dimen.guide_hint_font_size, new TextView[]{guideText});
        }
    }

    @Override
    protected void enterAnim() {
        if (root != null) {
            // Starts from fully transparent so that the 700 ms fade always runs the whole way,
            // even if the root was left visible.
            root.setAlpha(0);
            root.animate()
                    .alpha(1)
                    .setListener(new AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // Marked as entered as soon as the fade begins, not when it ends.
                            entered = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .setDuration(ENTER_DURATION)
                    .start();
        }
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter animatorListenerAdapter) {
        // While an exit is already running, a second request is ignored.
        if (root != null && !exiting) {
            root.animate()
                    .alpha(0)
                    .setListener(new AnimatorListener() {
                        // Per-exit flag telling the end callback that this fade was cut short.
                        private boolean cancelled;

                        @Override
                        public void onAnimationStart(Animator animator) {
                            exiting = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // A cancel also fires onAnimationEnd, and this return keeps a
                            // cut-short fade from finishing the guide.
                            if (cancelled)
                                return;
                            exiting = false;
                            entered = false;
                            // Only the end of the fade finishes the guide; a cancelled exit clears
                            // exiting without finishing.
                            finishGuide();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            cancelled = true;
                            exiting = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .setDuration(EXIT_DURATION)
                    .start();
        } else if (!exiting)
            finishGuide();
    }

    /**
     * Returns true when the exit will remove the fragment, and false when the guide moves on to
     * its next step and stays attached.
     */
    public boolean requestExit() {
        // Only CAMERA_SWITCH_FILTER leads on to another step (show-filter), so only it keeps the
        // fragment.
        if (guideState != null && guideState == GuideState.CAMERA_SWITCH_FILTER) {
            removeOnExit = false;
            exitAnim(null);
            return false;
        }
        // Every other state, including NONE, removes the fragment once the fade-out ends.
        removeOnExit = true;
        exitAnim(null);
        return true;
    }

    public GuideState getGuideState() {
        return guideState;
    }

    /**
     * Runs after the exit fade ends, or at once if there is no root view.
     */
    private void finishGuide() {
        // The listener is told first, before the state changes and before any removal.
        if (finishListener != null)
            finishListener.onGuideFinishAnimation(guideFinished);
        // Continue with the next guide step after the exit animation
        guideState = GuideState.CAMERA_SHOW_FILTER;
        // Rebuilds views and animators for show-filter, which cancels the old horizontal animators
        // and starts the vertical slide.
        applyGuideState();
        entered = false;
        // The fade-in comes 100 ms later through onMessage. No message is posted when onStop has
        // already cleared the handler.
        if (handler != null)
            handler.sendEmptyMessageDelayed(SHOW_GUIDE_MSG, SHOW_DELAY);

        if (removeOnExit) {
            // The fragment returned by getCurrentFragment is removed through the manager that
            // holds it: the parent's child manager when nested, else the activity's. The removal
            // runs at once even after state has been saved.
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .remove(getCurrentFragment())
                        .commitNowAllowingStateLoss();
            } else
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(getCurrentFragment())
                        .commitNowAllowingStateLoss();
        }
    }

    public void setOnGuideFinishListener(OnGuideFinishListener listener) {
        this.finishListener = listener;
    }

    private void applyGuideState() {
        // Without an activity nothing can be laid out, so the fragment detaches, which also
        // notifies the finish listener.
        if (getActivity() == null) {
            detachFragment();
            return;
        }

        if (scaler == null && getContext() != null) {
            scaler = ScreenLayoutHelper.getInstance(getContext());
        }
        // The screen size is read and cached once. screenOffset is screen height minus
        // CameraSettings.screenHeightOffset, and any exception in that step is swallowed, leaving
        // the offset unchanged.
        if (CameraSettings.screenSize == null) {
            CameraSettings.screenSize = scaler.getScreenSize();
            try {
                screenOffset = CameraSettings.screenSize.y - CameraSettings.screenHeightOffset;
            } catch (Exception e) {
            }
        }
        // The album hint keeps the layout's own height for the guide area; every other state sizes
        // it to screenOffset.
        if (guideState != GuideState.ALBUM_CHOOSE_DIRECTORY)
            ScreenLayoutHelper.setViewHeight(screenOffset, root.findViewById(R.id.ly_guide_area));

        // Place the guide above the center line when the offset fills the whole screen height
        if (guideLayout != null) {
            // For example, a 1920 px screen with a 0 offset gives screenOffset 1920, so the hint
            // sits above the center line. An offset of 1500, or the default 0, centers it in the
            // parent instead.
            if (screenOffset >= CameraSettings.screenSize.y) {
                ConstraintLayout.LayoutParams constraintParam = (ConstraintLayout.LayoutParams) guideLayout.getLayoutParams();
                constraintParam.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParam.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParam.topToTop = ConstraintLayout.LayoutParams.UNSET;
                constraintParam.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                constraintParam.bottomToTop = R.id.guide_center;
                guideLayout.setLayoutParams(constraintParam);
            } else {
                ConstraintLayout.LayoutParams constraintParam = (ConstraintLayout.LayoutParams) guideLayout.getLayoutParams();
                constraintParam.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParam.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParam.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParam.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParam.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                guideLayout.setLayoutParams(constraintParam);
            }
        }

        // If any view or the state is missing, the fragment detaches instead of drawing a partial
        // hint.
        if (guideImage == null || arrowImage == null || guideText == null || guideLayout == null || guideState == null)
            detachFragment();
        else {
            ConstraintLayout.LayoutParams layoutParameters = (ConstraintLayout.LayoutParams) guideLayout.getLayoutParams();
            ConstraintLayout.LayoutParams guideImageParams = (ConstraintLayout.LayoutParams) guideImage.getLayoutParams();
            ConstraintLayout.LayoutParams guideArrowParams = (ConstraintLayout.LayoutParams) arrowImage.getLayoutParams();
            String text;
            // Each branch sets the text, images, constraints and animators for one state. NONE
            // starts an exit instead.
            switch (guideState) {
                case CAMERA_SWITCH_FILTER:
                case EDIT_BACK_TO_PREVIEW:
                    if (guideState == GuideState.CAMERA_SWITCH_FILTER) {
                        // The second argument is the color that getFormattedString puts into the
                        // highlight tag.
                        text = getFormattedString(R.string.guide_camera_switch_filter, "#77cdc9");
                        guideText.setText(Html.fromHtml(text));
                    } else {
                        text = getFormattedString(R.string.guide_edit_back_to_preview, "#77cdc9");
                        guideText.setText(Html.fromHtml(text));
                    }

                    arrowImage.setImageResource(R.drawable.guide_arrow1);
                    guideImage.setImageResource(R.drawable.guide_hand);

                    // Arrow width is 130 scaled units, centered, with the hand 5 scaled units
                    // below it.
                    guideArrowParams.width = scaler.getScaledSize(130);
                    guideArrowParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideArrowParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideImageParams.topToBottom = R.id.iv_guide_arrow;
                    guideImageParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideImageParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideImageParams.setMargins(0, scaler.getScaledSize(5), 0, 0);

                    guideImage.setLayoutParams(guideImageParams);
                    arrowImage.setLayoutParams(guideArrowParams);


                    // startX is a positive dimension and endX a negated one, so the slide runs
                    // from left (endX) to right (startX) and the return slide runs back. Neither
                    // is started here; onResume starts the slide for these states.
                    int startX = (int) scaler.getDimension(R.dimen.guide_camera_switch_filter_start);
                    int endX = (int) -scaler.getDimension(R.dimen.guide_camera_switch_filter_end);

                    // 1200 ms decelerating slide that hands over to the return slide through
                    // slideListener.
                    slideAnimator = ObjectAnimator.ofFloat(guideImage, View.TRANSLATION_X, endX, startX);
                    slideAnimator.setDuration(1200);
                    slideAnimator.setInterpolator(new DecelerateInterpolator());
                    slideAnimator.addListener(slideListener);

                    // The return slide runs the same path backwards and, through fadeListener,
                    // starts the slide again.
                    returnAnimator = ObjectAnimator.ofFloat(guideImage, View.TRANSLATION_X, startX, endX);
                    returnAnimator.setDuration(1200);
                    returnAnimator.setInterpolator(new DecelerateInterpolator());
                    returnAnimator.addListener(fadeListener);
                    break;

                case CAMERA_SHOW_FILTER:
                    // These cancels see guideState already set to show-filter, so their listeners
                    // strip themselves and cannot restart the old horizontal loop.
                    if (slideAnimator != null)
                        slideAnimator.cancel();
                    if (returnAnimator != null)
                        returnAnimator.cancel();
                    // Centers the hand horizontally in the guide layout, in whole pixels: a 300 px
                    // layout and a 100 px hand give x = 100.
                    guideImage.setX((guideLayout.getWidth() - guideImage.getWidth()) / 2);
                    guideImage.setY(0);

                    text = getFormattedString(R.string.guide_camera_show_filter, "#77cdc9");
                    guideText.setText(Html.fromHtml(text));
                    arrowImage.setImageResource(R.drawable.guide_arrow2);
                    guideImage.setImageResource(R.drawable.guide_hand);

                    guideArrowParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    // The arrow is pinned to the bottom left, and the hand is placed to its right,
                    // 18.75 scaled units away, with matching bottoms.
                    guideArrowParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideArrowParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                    guideArrowParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    guideArrowParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideImageParams.setMargins(scaler.getScaledSize(18.75f), 0, 0, 0);
                    guideImageParams.leftToRight = R.id.iv_guide_arrow;
                    guideImageParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                    guideImageParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

                    guideLayout.setLayoutParams(layoutParameters);
                    guideImage.setLayoutParams(guideImageParams);
                    arrowImage.setLayoutParams(guideArrowParams);

                    guideImage.setAlpha(1f);

                    // Both offsets are negated dimensions, so the hand moves upward.
                    int startY = (int) -(scaler.getDimension(R.dimen.guide_camera_show_filter_start));
                    int endY = (int) -(scaler.getDimension(R.dimen.guide_camera_show_filter_end));

                    // First leg: from half the hand's height above its place (a 120 px hand starts
                    // at -60) to startY over 1000 ms. slideListener then starts the set below.
                    slideAnimator = ObjectAnimator.ofFloat(guideImage, View.TRANSLATION_Y, -guideImage.getHeight() / 2, startY);
                    slideAnimator.setDuration(1000);
                    slideAnimator.addListener(slideListener);

                    ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(guideImage, View.TRANSLATION_Y, startY, endY);
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(guideImage, View.ALPHA, 1f, 0f);
                    animatorSet = new AnimatorSet();
                    // Second leg: 500 ms of rising from startY to endY while fading to
                    // transparent. fadeListener then restores alpha and replays the first leg.
                    animatorSet.setDuration(500);
                    animatorSet.playTogether(translateAnimator, alphaAnimator);
                    animatorSet.addListener(fadeListener);
                    // Unlike the horizontal states, this loop starts at once rather than waiting
                    // for onResume.
                    slideAnimator.start();
                    break;

                case CAMERA_CHANGE_CAMERA:
                    // Recenters the hand and clears its vertical position before new constraints
                    // apply.
                    guideImage.setX((guideLayout.getWidth() - guideImage.getWidth()) / 2);
                    guideImage.setY(0);

                    text = getFormattedString(R.string.guide_camera_change_camera, "#77cdc9");
                    guideText.setText(Html.fromHtml(text));
                    arrowImage.setImageResource(R.drawable.guide_arrow3);
                    guideImage.setImageResource(R.drawable.guide_hand);

                    guideArrowParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    guideArrowParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    // The arrow is pinned to the left and centered vertically; the hand sits to
                    // its right.
                    guideArrowParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideArrowParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideImageParams.setMargins(scaler.getScaledSize(18.75f), 0, 0, 0);
                    guideImageParams.leftToRight = R.id.iv_guide_arrow;

                    guideLayout.setLayoutParams(layoutParameters);
                    guideImage.setLayoutParams(guideImageParams);
                    arrowImage.setLayoutParams(guideArrowParams);

                    guideImage.setAlpha(1f);

                    // These dimensions are not negated, so the hand moves downward from its
                    // resting place to endY.
                    startY = (int) (scaler.getDimension(R.dimen.guide_camera_switch_camera_start));
                    endY = (int) (scaler.getDimension(R.dimen.guide_camera_switch_camera_end));

                    slideAnimator = ObjectAnimator.ofFloat(guideImage, View.TRANSLATION_Y, 0, endY);
                    slideAnimator.setDuration(1000);
                    // This state falls into the default branch of slideListener, so the 1000 ms
                    // slide replays itself after each 300 ms pause.
                    slideAnimator.addListener(slideListener);

                    translateAnimator = ObjectAnimator.ofFloat(guideImage, View.TRANSLATION_Y, startY, endY);
                    alphaAnimator = ObjectAnimator.ofFloat(guideImage, View.ALPHA, 1f, 0f);
                    animatorSet = new AnimatorSet();
                    animatorSet.setDuration(500);
                    animatorSet.playTogether(translateAnimator, alphaAnimator);
                    animatorSet.addListener(fadeListener);
                    slideAnimator.start();
                    break;

                case ALBUM_CHOOSE_DIRECTORY:
                    text = getFormattedString(R.string.guide_album_switch_directory, "#77cdc9");
                    guideText.setText(Html.fromHtml(text));

                    // The hint is pinned to the top of the parent and centered horizontally, with
                    // no bottom constraint.
                    layoutParameters.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParameters.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParameters.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParameters.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                    // The top margin is the album header height divided by 2.3; a 230 px header
                    // gives a 100 px margin.
                    guideImageParams.topMargin = (int) ((scaler.getDimension(R.dimen.album_grid_header_height) / 2.3));
                    arrowImage.setVisibility(View.GONE);

                    guideImage.setImageResource(R.drawable.guide_album_choose_directory);
                    guideImageParams.width = (int) scaler.getDimension(R.dimen.guide_album_choose_directory_width);
                    guideImageParams.height = (int) scaler.getDimension(R.dimen.guide_album_choose_directory_height);

                    guideLayout.setLayoutParams(layoutParameters);
                    guideImage.setLayoutParams(guideImageParams);

                    // The drawable must be a frame animation, or this cast throws. onResume starts
                    // it.
                    handAnimation = (AnimationDrawable) guideImage.getDrawable();
                    break;
                case NONE:
                    // NONE has nothing to show, so it fades out and then removes the fragment.
                    requestExit();
                    break;
            }
        }
    }

    /**
     * Takes effect only if applyGuideState runs while CameraSettings.screenSize is already set;
     * otherwise the computed value replaces it.
     */
    public void setScreenOffset(int offset) {
        this.screenOffset = offset;
    }

    // Turns the "-=" ... "==" markers of the string resource into a colored font tag
    private String getFormattedString(@StringRes int textRes, String colorCode) {
        // Example: "Tap -=here== now" becomes "Tap <font color='#77cdc9'>here</font> now", which
        // Html.fromHtml shows in that color. When there are no resources, or an error occurs, an
        // empty string is returned.
        try {
            if (resources == null && getContext() != null)
                resources = getContext().getResources();
            if (resources != null)
                return resources.getString(textRes)
                        .replace("-=", "<font color='" + colorCode + "'>")
                        .replace("==", "</font>");
        } catch (Exception e) {
            Logger.errorWithArgs("HJ", "Exception : " + e.toString());
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.error("");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.error("");
        // onStop clears the handler, so a restarted fragment needs a new one before finishGuide
        // posts to it.
        if (handler == null)
            handler = new MessageHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.error("");

        // Cleared first, so the restarts below, and the chained callbacks they cause, are allowed
        // to run.
        paused = false;
        if (handAnimation != null)
            handAnimation.start();
        // For the horizontal states this is where the back-and-forth loop begins, including the
        // first time the fragment is shown.
        if (slideAnimator != null) {
            // The show-filter loop drops its listeners when cancelled, so it is rebuilt instead
            if (guideState == GuideState.CAMERA_SHOW_FILTER)
                applyGuideState();
            else
                slideAnimator.start();
        }
        if (animatorSet != null && animationReady) {
            animatorSet.start();
        }
    }

    @Override
    public void onPause() {
        Logger.error("");
        // Set before the cancels below so their end callbacks return at once.
        paused = true;

        if (handAnimation != null)
            handAnimation.stop();
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        if (returnAnimator != null) {
            returnAnimator.cancel();
        }
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (handler != null) {
            // Any fade-in still pending is dropped, and the handler is released until onStart.
            handler.removeMessages(SHOW_GUIDE_MSG);
            handler = null;
        }
        Logger.error("");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.error("");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.error("");
        // Animators and listeners are released with the view. A later applyGuideState without the
        // constructor running again would attach null listeners.
        slideAnimator = null;
        returnAnimator = null;
        animatorSet = null;
        slideListener = null;
        fadeListener = null;

        // Bitmaps held by the view tree are recycled before the view is destroyed.
        BitmapUtil.recycleViews(root);
        handAnimation = null;

        ResourceRecycler.recycleAll();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.error("");
    }

    /**
     * Only stores the state; applyGuideState has to run before the hint changes.
     */
    public void setGuideState(GuideState state) {
        guideState = state;
    }

    @Override
    public void detachFragment() {
        // Detaching notifies the finish listener with the same flag as finishGuide, then detaches.
        if (finishListener != null)
            finishListener.onGuideFinishAnimation(guideFinished);
        super.detachFragment();
    }

    /**
     * The value is only forwarded to the finish listener.
     */
    public void setGuideFinished(boolean guideFinished) {
        this.guideFinished = guideFinished;
    }

    /**
     * Lets callers check whether the fade-in has begun and no exit has completed since.
     */
    public boolean isEntered() {
        return entered;
    }

    /**
     * Called when the guide finishes or detaches, with the flag from setGuideFinished.
     */
    public interface OnGuideFinishListener {
        void onGuideFinishAnimation(boolean guideFinished);
    }

    /**
     * The steps the overlay can show; applyGuideState has a branch for each.
     */
    public enum GuideState {
        CAMERA_SWITCH_FILTER,
        CAMERA_SHOW_FILTER,
        EDIT_BACK_TO_PREVIEW,
        ALBUM_CHOOSE_DIRECTORY,
        CAMERA_CHANGE_CAMERA,
        NONE;

        /**
         * Static and mutable, so they are shared by every use of the enum.
         */
        public static int FIRST_CODE = 0;
        public static int SECOND_CODE = GuideState.FIRST_CODE + 1;

        /**
         * Enum constants are single instances, so a code set through setCode is seen by every
         * holder of that constant. It starts at 0.
         */
        private int code;

        public void setCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
