package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import com.elvaren.android.engine.filter.FocusHandle;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController.EditCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.EditDrawView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment
        implements
        EditCallback,
        StartPointSeekBar.OnSeekBarChangeListener {

    private EditDrawView drawView;

    private Bitmap bitmap;
    private FocusHandle filterShader;
    private FocusHandle focusEffectA;
    private PointF touchPoint;
    private EngineView engineView;
    private CandyFilterManager filterManager;

    // Minimum swipe distance for a fling
    private int brushRadius = 120;

    // Focus
    private StartPointSeekBar blurSeekbar;

    private ConstraintLayout toolbarLayout;
    private CustomHorizontalScrollView toolScroll;

    private ConstraintLayout sidePanel;

    private ConstraintLayout bottomLayout;
    private View dividerView;

    private ScaleTextView blurLabel;
    private ScaleTextView autoLabel;
    private ScaleTextView mosaicLabel;
    private ScaleTextView rotateLabel;
    private ScaleTextView cropLabel;
    private ScaleTextView autoBeautyLabel;
    private ScaleTextView blemishLabel;
    private ScaleTextView outfocusLabel;
    private ScaleTextView whiteningLabel;
    private ScaleTextView smoothSkinLabel;

    private ConstraintLayout beautyLayout;
    private ConstraintLayout whiteningPanel;
    private ConstraintLayout cropPanel;
    private ConstraintLayout outfocusPanel;
    private View shadowView;

    private ScaleTextView titleText;

    private ProgressBar progressBar;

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

    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;

    private boolean fromAlbum = false;
    private boolean logoEnabled = true;

    public interface OnToggleListener {
        void onResult(boolean bshow);
    }

    public interface OnDoneListener {
        void onDone();
    }

    private class EditGestureListener extends GestureDetector.SimpleOnGestureListener {
        public EditGestureListener() {
            super();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true while saving or processing claims the gesture, so nothing underneath
            // reacts until the progress bar hides.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return true;
            } else {
                // When the image comes from the album, an open filter fragment or adjust panel
                // also claims the touch.
                if (fromAlbum) {
                    if (getFilterFragment() != null) {
                        return true;
                    } else if (isAdjustShowing()) {
                        Logger.error("1");
                        return true;
                    }
                    return super.onDown(e);
                } else {
                    return super.onDown(e);
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.error("robin back");

            Logger.error("");
            // Taps are swallowed while the progress bar or an effect panel is visible. Otherwise
            // the activity is told of the gesture, and false leaves the tap unconsumed.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return true;
            } else if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                return true;
            } else if (cropPanel != null && cropPanel.getVisibility() == View.VISIBLE) {
                return true;
            } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (!isAdjustShowing() && getFaceLiftFragment() == null && getSpringFragment() == null
                    && getNoseFragment() == null && getEyeFragment() == null && getBlurFragment() == null
                    && getDarkCircleFragment() == null && getSmileFragment() == null && getTiltFragment() == null
                    && getCropFragment() == null && getRotateFragment() == null && getMosaicFragment() == null
                    && getBreastFragment() == null && getMaleAbsFragment() == null && getFemaleAbsFragment() == null
                    && getChestAbsFragment() == null && getFemaleBreastFragment() == null
                    && getSkintoneFragment() == null && getWaistFragment() == null && getPelvisFragment() == null
                    && logoEnabled) {
                // no editor is open; the tap is handled by the activity below
            }
            if (getActivity() != null) {
                ((JPActivity) getActivity()).onScreenGesture();
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.error("");
            try {
                // The larger axis of travel decides whether the fling is treated as a horizontal
                // filter swipe or a vertical panel swipe.
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {

                    // A leftward swipe longer than brushRadius moves to the next filter; a shorter
                    // one does nothing.
                    if (e1.getX() - e2.getX() > brushRadius) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        // Filter swiping is allowed only when no effect panel and no editor
                        // fragment is open, so a swipe inside an editor is not taken as a filter
                        // change.
                        if ((outfocusPanel == null || outfocusPanel.getVisibility() != View.VISIBLE)
                                && (cropPanel == null || cropPanel.getVisibility() != View.VISIBLE)
                                && (whiteningPanel == null || whiteningPanel.getVisibility() != View.VISIBLE)
                                && getFaceLiftFragment() == null && getSpringFragment() == null
                                && getNoseFragment() == null && getEyeFragment() == null && getBlurFragment() == null
                                && getDarkCircleFragment() == null && getSmileFragment() == null
                                && getTiltFragment() == null && getCropFragment() == null && getRotateFragment() == null
                                && getMosaicFragment() == null && getBreastFragment() == null
                                && getMaleAbsFragment() == null && getFemaleAbsFragment() == null
                                && getChestAbsFragment() == null && getFemaleBreastFragment() == null
                                && getSkintoneFragment() == null && getWaistFragment() == null
                                && getPelvisFragment() == null) {
                            if (getFilterFragment() != null && filterManager != null) {
                                filterManager.nextFilter();
                            } else if (getAutoBeautyFragment() == null && logoEnabled) {
                                if (!fromAlbum && getActivity() != null) {
                                    ((JPActivity) getActivity()).onScreenGesture();
                                }
                                // Returning false leaves the fling unconsumed, after the activity
                                // has been told of the screen gesture.
                                return false;
                            }
                        }
                    } else if (e2.getX() - e1.getX() > brushRadius) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        if ((outfocusPanel == null || outfocusPanel.getVisibility() != View.VISIBLE)
                                && (cropPanel == null || cropPanel.getVisibility() != View.VISIBLE)
                                && (whiteningPanel == null || whiteningPanel.getVisibility() != View.VISIBLE)
                                && getFaceLiftFragment() == null && getSpringFragment() == null
                                && getNoseFragment() == null && getEyeFragment() == null && getBlurFragment() == null
                                && getDarkCircleFragment() == null && getSmileFragment() == null
                                && getTiltFragment() == null && getCropFragment() == null && getRotateFragment() == null
                                && getMosaicFragment() == null && getBreastFragment() == null
                                && getMaleAbsFragment() == null && getFemaleAbsFragment() == null
                                && getChestAbsFragment() == null && getFemaleBreastFragment() == null
                                && getSkintoneFragment() == null && getWaistFragment() == null
                                && getPelvisFragment() == null) {
                            if (getFilterFragment() != null && filterManager != null) {
                                filterManager.previousFilter();
                            } else if (getAutoBeautyFragment() == null && logoEnabled) {
                                if (!fromAlbum && getActivity() != null) {
                                    ((JPActivity) getActivity()).onScreenGesture();
                                }
                                return false;
                            }
                        }
                    }

                } else {
                    // An upward swipe opens the edit panel only when nothing else is shown and the
                    // side panel is hidden. While an effect panel is open, the swipe is only
                    // logged.
                    if (e1.getY() - e2.getY() > brushRadius) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                            Logger.error("layout_effect_whitenning_bottom pass");
                        } else if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                            Logger.error("layout_effect_outfocusing_bottom pass");
                        } else if (cropPanel != null && cropPanel.getVisibility() == View.VISIBLE) {
                            Logger.error("layout_effect_smoothskin_bottom pass");
                        } else if (getFaceLiftFragment() == null && getSpringFragment() == null
                                && getNoseFragment() == null && getEyeFragment() == null && getBlurFragment() == null
                                && getDarkCircleFragment() == null && getSmileFragment() == null
                                && getTiltFragment() == null && getCropFragment() == null && getRotateFragment() == null
                                && getMosaicFragment() == null && getBreastFragment() == null
                                && getMaleAbsFragment() == null && getFemaleAbsFragment() == null
                                && getChestAbsFragment() == null && getFemaleBreastFragment() == null
                                && getSkintoneFragment() == null && getWaistFragment() == null
                                && getPelvisFragment() == null && getAutoBeautyFragment() == null
                                && getFilterFragment() == null && sidePanel != null
                                && sidePanel.getVisibility() != View.VISIBLE) {
                            animateEditPanel(true);
                        }
                    } else if (e2.getY() - e1.getY() > brushRadius) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            // While the progress bar is showing, a downward swipe is not consumed,
                            // unlike the other directions, which return true.
                            return false;
                        } else if (getFilterFragment() != null) {
                            onBackPressed();
                        } else if (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (isAdjustShowing()) {
                            onBackPressed();
                        } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (cropPanel != null && cropPanel.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if ((outfocusPanel == null || outfocusPanel.getVisibility() != View.VISIBLE)
                                && getFaceLiftFragment() == null && getSpringFragment() == null
                                && getNoseFragment() == null && getEyeFragment() == null && getBlurFragment() == null
                                && getDarkCircleFragment() == null && getSmileFragment() == null
                                && getTiltFragment() == null && getCropFragment() == null && getRotateFragment() == null
                                && getMosaicFragment() == null && getBreastFragment() == null
                                && getMaleAbsFragment() == null && getFemaleAbsFragment() == null
                                && getChestAbsFragment() == null && getFemaleBreastFragment() == null
                                && getSkintoneFragment() == null && getWaistFragment() == null
                                && getPelvisFragment() == null && getAutoBeautyFragment() == null
                                && logoEnabled && getActivity() != null) {
                            if (!fromAlbum && getActivity() != null) {
                                ((JPActivity) getActivity()).onScreenGesture();
                            }
                            return false;
                        }
                        // A downward swipe that closed a layer, or found an editor open, is
                        // consumed.
                        return true;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Flings shorter than brushRadius on both axes, and flings that throw an exception,
            // end up consumed here.
            return true;
        }

    }

    /**
     * An immutable label paired with an int start and end.
     */
    public static class ItemInfo {
        private String label;
        private int start;
        private int end;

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
     * Moves the out-focus center with the finger, keeping both focus shaders and the on-screen
     * guide in step.
     */
    private class OutFocusMoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // Moves are applied only while the out-focus panel is visible; otherwise the event is
            // still consumed but changes nothing.
            if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                PointF d = detector.getFocusDelta();
                touchPoint = focusEffectA.getCenter();
                PointF mf = filterShader.getCenter();
                // Screen pixels are divided by the view size to give a normalized 0..1 center;
                // dragging 54 px across a 1080 px wide view moves x by 0.05. The y delta is
                // subtracted because the engine's y axis points up while screen y points down.
                touchPoint.x += d.x / engineView.getWidth();
                touchPoint.y -= d.y / engineView.getHeight();
                // Both coordinates are clamped to 0..1 so the focus center can never leave the
                // image, however far the finger travels.
                touchPoint.x = Math.max(Math.min(touchPoint.x, 1.0f), 0.0f);
                touchPoint.y = Math.max(Math.min(touchPoint.y, 1.0f), 0.0f);
                focusEffectA.setEnabled(true);
                filterShader.setEnabled(true);
                focusEffectA.setCenter(touchPoint);
                // The shader's center is kept equal to the focus effect's center so the two
                // filters stay aligned.
                mf.set(touchPoint.x, touchPoint.y);
                filterShader.setCenter(mf);
                if (drawView != null) {
                    // The guide is drawn in view pixels, so y is flipped back with (1 - y); a
                    // center of (0.5, 0.25) on a 1000x2000 view is drawn at (500, 1500).
                    drawView.drawFadeGuide(touchPoint.x * drawView.getWidth(),
                            (1f - touchPoint.y) * drawView.getHeight());
                }
                Logger.debug("OUTFOCUS MOVE " + touchPoint + " " + d);

            }
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            super.onMoveEnd(detector);

            if (focusEffectA != null) {
                if (drawView != null) {
                    drawView.hideFadeGuide();
                    // A final render after hiding the guide shows the image at its settled focus
                    // position.
                    engineView.requestRender();
                }

            }
        }
    }

    private ScaleGestureDetector scaleDetector;

    /**
     * Pinching in out-focus mode changes the blur slider and the focus radius together.
     */
    private class EditScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Logger.error("scalee1!!!!!!!!!");

            // A pinch is claimed only in out-focus mode with a draw view present. Returning false
            // stops the detector from sending onScale for this gesture.
            if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                if (drawView != null) {
                    drawView.showFadeGuide();
                    return true;
                }
            }
            return false;

        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                if (drawView != null) {
                    drawView.hideFadeGuide();
                }
            }
            super.onScaleEnd(detector);

        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Spans that change by less than 4 px are ignored as jitter. Returning false leaves
            // the detector's previous span unchanged, so small changes add up until they pass the
            // threshold.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4.0f) {
                return false;
            }

            if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                if (focusEffectA != null) {
                    float newSliderPos = detector.getScaleFactor();
                    // Clamping the factor to 0.8..1.2 limits one scale event to a change of at
                    // most 20 slider steps. A factor of 1.05 adds 5, so a progress of 40 becomes
                    // 45.
                    newSliderPos = Math.max(Math.min(newSliderPos, 1.2f), 0.8f);
                    float delta = (newSliderPos - 1.0f) * 100.0f;
                    float _blurval = blurSeekbar.getProgress();
                    // The new value is kept within the slider's 0..100 range before it is written
                    // back.
                    delta = Math.max(Math.min(_blurval + delta, 100.0f), 0.0f);
                    blurSeekbar.setValue((int) delta);

                    if (focusEffectA != null) {
                        // blur value 0..100 maps to a radius fraction of 0.1..0.5
                        float dis = delta / 200.0f + 0.1f;
                        // The shaders receive 0.1 more than this fraction. A blur of 50 gives 0.35
                        // here and a shader radius of 0.45, and any blur of 80 or more is capped
                        // at 0.5, giving 0.6.
                        dis = Math.min(dis, 0.5f);
                        focusEffectA.setRadius(0.1f + dis);
                        filterShader.setRadius(0.1f + dis);
                        engineView.requestRender();
                        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                            int baseradius = Math.min(drawView.getWidth(), drawView.getHeight());
                            // The on-screen guide uses the uncapped-offset fraction of the shorter
                            // side; 0.35 on a 1080x1920 view gives 378 px.
                            int radius = (int) (baseradius * dis);

                            drawView.setFadeRadius(radius);
                            drawView.invalidate();
                        }
                    }
                    Logger.error("SCALE EDIT PRE " + delta);
                    return true;
                }
            }
            return false;
        }
    }

    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }
}
