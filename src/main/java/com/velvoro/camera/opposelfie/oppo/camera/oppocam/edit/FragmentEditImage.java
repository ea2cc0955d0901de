package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.filter.AdjustFilter;
import com.elvaren.android.engine.filter.AdjustParams;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.ColorParams;
import com.elvaren.android.engine.filter.EffectFilter;
import com.elvaren.android.engine.filter.EngineFilter;
import com.elvaren.android.engine.filter.FilterEngine;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.FocusFilter;
import com.elvaren.android.engine.filter.FocusHandle;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.LevelParams;
import com.elvaren.android.engine.filter.LookupFilter;
import com.elvaren.android.engine.filter.NormalFilter;
import com.elvaren.android.engine.shader.ShaderFilter;
import com.elvaren.android.engine.filter.SkinSmoothFilter;
import com.elvaren.android.engine.filter.SmoothFilterA;
import com.elvaren.android.engine.filter.SmoothFilterB;
import com.elvaren.android.engine.filter.SmoothFilterC;
import com.elvaren.android.engine.filter.SmoothFilterGroup;
import com.elvaren.android.engine.filter.TextureFilter;
import com.elvaren.android.engine.filter.WhitenFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.filter.FilterRepository;
import com.elvaren.android.sticker.base.StickerListener;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.animation.core.AnimationTechnique;
import com.elvaren.base.animation.core.AnimationPlayer;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.ui.drawable.EditableDrawable;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.util.AssetUtil;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.joeware.android.jni.ImageNativeLibrary;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraUtils;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels.FilterState;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels.NamedFlag;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels.ShareCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.event.FilterChangedEvent;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentAutoBeauty;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentBlur;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentDarkCircle;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentEye;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentFaceLift;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentNose;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentSmile;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentAbs;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentBreast;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentPelvis;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentSkintone;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentSpring;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentWaist;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.FragmentLogo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker.FragmentStickerEdit;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterLoader;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterSetStore;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.AlbumItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentAlbumDetail;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentGridAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.StorageUtils;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.EditDrawView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback, StartPointSeekBar.OnSeekBarChangeListener,
        OnClickRippleListener
{

    public static class ItemInfo
    {
        private String label;
        private int start;
        private int end;

        public ItemInfo(String label, int start, int end)
        {
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public String getLabel()
        {
            return label;
        }

        public int getEnd()
        {
            return end;
        }

        public int getStart()
        {
            return start;
        }
    }

    public static class IntPair
    {
        private int first;
        private int second;

        public IntPair(int first, int second)
        {
            this.first = first;
            this.second = second;
        }

        public int getSecond()
        {
            return second;
        }

        public int getFirst()
        {
            return first;
        }
    }

    public interface EditPanelListener
    {
        void onOpen();

        void onClose();
    }

    public interface ConfirmListener
    {
        void onConfirm();
    }

    public interface FinishListener
    {
        void onFinish();
    }

    public enum SaveState
    {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    public interface OnToggleListener {
        void onResult(boolean check);
    }

    public interface PanelListener {
        void onLoaded();

        void onCancel();
    }

    public interface ConfirmCancelListener {
        void onShow();

        void onHide();
    }

	public interface OnProgressListener {

		void onStart();

		void onFinish();
	}

	public interface OnCompleteListener {

		void onComplete();
	}

	public interface OnDismissListener {

		void onDismiss();
	}

    public interface AnimationEndListener {
        void onDone();
    }

    public interface EditActionListener {
        void onStart();

        void onEnd();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface ProcessListener {
        void onStart();

        void onComplete();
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
                                filterManager.notifyNext();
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
                                filterManager.notifyPrevious();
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

    private ConstraintLayout beautyLayout;
    private ScaleTextView cropLabel;
    private ScaleTextView rotateLabel;
    private ScaleTextView adjustLabel;
    private ScaleTextView filterLabel;
    private ScaleTextView beautyLabel;
    private ScaleTextView bodyLabel;
    private ScaleTextView stickerLabel;
    private ScaleTextView logoLabel;
    private ScaleTextView drawLabel;
    private ScaleTextView mosaicLabel;
    private ScaleTextView blurLabel;
    private ScaleTextView frameLabel;
    private ScaleTextView textLabel;
    private ScaleTextView autoLabel;
    private ScaleTextView skinLabel;
    private ScaleTextView whiteningLabel;
    private ScaleTextView blemishLabel;
    private ScaleTextView eyeLabel;
    private ScaleTextView faceLabel;
    private ScaleTextView noseLabel;
    private ScaleTextView lipLabel;
    private ScaleTextView chinLabel;
    private ScaleTextView slimLabel;
    private ScaleTextView legLabel;
    private ScaleTextView armLabel;
    private ConstraintLayout adjustLayout;
    private StartPointSeekBar adjustSeekBar;
    private TextureFilter textureFilter;
    private Bitmap textureBitmap;
    private ConstraintLayout focusLayout;
    private StartPointSeekBar focusSeekBar;
    private PointF focusPoint;
    private ConstraintLayout effectLayout;
    private EffectFilter effectFilter;
    private StartPointSeekBar effectSeekBar;
    private int effectValue;
    private int effectDefaultValue;
    private EditDrawView drawView;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private EditController editController;
    private ScaleTextView neckLabel;
    private ScaleTextView waistLabel;
    private ScaleTextView heightLabel;
    private ScaleTextView headLabel;
    private ScaleTextView shoulderLabel;
    private ScaleTextView hipLabel;
    private ConstraintLayout bottomPanel;
    private ScaleImageView closeButton;
    private ScaleImageView compareButton;
    private ScaleImageView undoButton;
    private ScaleImageView redoButton;
    private ScaleTextView saveLabel;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    private ConstraintLayout topPanel;
    private ConstraintLayout infoPanel;
    private TextView titleText;
    private TextView descriptionText;
    private TextView subText;
    private TextView hintText;
    private boolean shareAfterSave;
    private String pendingMenuName;
    private ScaleConstraintLayout adBoxLayout;
    private ScaleConstraintLayout adLayout;
    private ImageView adIconImage;
    private ImageView adIconBeautyImage;
    private Uri editImageUri;
    private boolean hasPendingUri;
    private boolean fromAlbum;
    private boolean gpuReady;
    private boolean dataLoaded;
    private boolean isFirstLoad;
    private boolean imageLoading;
    private boolean imageLoaded;
    private Uri savedUri;
    private float lastTouchX;
    private float lastTouchY;
    private int screenWidth;
    private boolean canSave;
    private boolean saveRequested;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation slideUpAnimation;
    private boolean panelAnimating;
    private boolean menuAnimating;
    private boolean fromEdit;
    private int[] imageSize;
    private int[] viewSize;
    private boolean bitmapReady;
    private String guideName;
    private boolean guideShown;
    private ImageView logoView;
    private PointF logoOffset;
    private NumberSeekbar intensitySeekbar;
    private ConstraintLayout logoPanel;
    private float baseScale;
    private ImageView firstLogoHint;
    private boolean logoChanged;
    private ConstraintLayout cropPanel;
    private ScreenLayoutHelper layoutHelper;
    private CandyFilterManager filterManager;
    private Uri pendingLoadUri;
    private DisposableObserver filterObserver;
    private DisposableObserver beautyObserver;
    private boolean stickerChanged;
    private boolean beautyChanged;
    private boolean adjustChanged;
    private boolean filterChanged;
    private JPBeautyFragment beautyFragment;
    private TextView guideTitleText;
    private TextView guideDescriptionText;
    private ConstraintLayout tutorialLayout;
    private ImageView tutorialImage;
    private ConstraintLayout guideLayout;
    private VideoView guideVideo;
    private TextView guideText;
    private FilterLoader filterLoader;
    public FinishListener closeCallback;
    private CompositeDisposable disposables;
    private UriListener uriListener;
    private View rootView;
    private ConstraintLayout rootLayout;
    private EngineView engineView;
    private View overlayView;
    private ConstraintLayout controlPanel;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout toolbarLayout;
    private ScaleTextView saveButton;
    private View dividerView;
    private ConstraintLayout bottomLayout;
    private CustomHorizontalScrollView toolScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;
    private View shadowView;
    private ConstraintLayout sidePanel;
    private SaveState saveState = SaveState.SAVED;
    private boolean savingInProgress = false;
    private int brushRadius = 120;
    private FragmentLogo logoFragment = null;
    private float logoScale = 1.0F;
    private boolean logoSelected = false;
    private boolean logoDragging = false;
    private float logoRotation = 0.0F;
    private boolean cropping = false;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean logoEnabled = true;
    private boolean allowAdClick = false;
    private boolean firstUseHandled = false;
    private boolean shareResultPending = false;
    private boolean isHandlingSave = false;
    private int navigationMode = -1;
    private boolean navigationHandled = false;
    private int selectedFilterIndex = -1;
    private int selectedBeautyIndex = -1;

    // Handles messages from the engine and the save task
    private MessageHandler messageHandler = new MessageHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Ends the blocking period set around a save; while isHandlingSave is true other
                // save handling is expected to wait, so this case must not be skipped on any save
                // path.
                case 9911:
                {
                    Logger.errorWithArgs("ZKT", "blocking End");
                    isHandlingSave = false;
                    break;
                }
                // Frees the bitmaps that ResourceRecycler holds; it does nothing else, so it can
                // come at any time after the engine is done with them.
                case 5863:
                {
                    ResourceRecycler.recycleAll();
                    break;
                }
                // The GPU surface is ready. The bitmap is loaded only once, and only when the
                // engine view exists, no data has been loaded yet and the bitmap is marked ready.
                // If the surface arrives before the bitmap, a later path has to load it.
                case 5859:
                {
                    Logger.error("gpuimage surface changed");
                    gpuReady = true;
                    if (engineView != null && !dataLoaded && bitmapReady)
                    {
                        Logger.error("gpuimage set data "
                                + (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()));
                        // A recycled bitmap cannot be drawn, so dataLoaded stays false and a later
                        // surface change can try again with a fresh bitmap.
                        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled())
                        {
                            // dataLoaded is set before loadBitmap so that a second surface change
                            // during loading does not queue the same bitmap twice.
                            dataLoaded = true;
                            engineView.loadBitmap(CameraSettings.lastBitmap, messageHandler, new FilterGroup(new BaseFilter()), Rotation.NORMAL, false, false);
                            // Images opened from the album skip the fade-in, and their engine view
                            // keeps whatever alpha it already has.
                            if (!fromAlbum)
                            {
                                ((View) engineView).setAlpha(1.0F);
                                ((View) engineView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                            }
                        }
                        // With the logo disabled, the image counts as ready once the load is
                        // queued. With the logo enabled, readiness goes through message 806
                        // instead.
                        if (!logoEnabled)
                            onImageReady();
                    }
                    break;
                }
                // The save has finished. The progress listener is hidden first so it never stays
                // on screen, even when the activity finishes straight away below.
                case 4000:
                {
                    if (listener != null)
                        listener.onHide();

                    // In preview mode the result goes back to the caller and the activity closes.
                    // None of the album refresh or UI reset below runs.
                    if (CameraSettings.isPreviewing)
                    {
                        if (getActivity() != null)
                        {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        return;
                    }

                    // The album reload is asynchronous. Its callback checks the activity again
                    // because the fragment may have been detached by the time it runs.
                    if (getActivity() != null && getActivity() instanceof ActivityAlbum)
                        ((ActivityAlbum) getActivity()).loadAlbum(new ActivityAlbum.AlbumLoadCallback()
                        {
                            @Override
                            public void onFinished()
                            {
                                if (getActivity() == null)
                                    return;

                                if (getActivity().getSupportFragmentManager() == null)
                                    return;

                                FragmentGridAlbum fragmentGridAlbum = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                                if (fragmentGridAlbum != null)
                                {
                                    fragmentGridAlbum.notifyDataChanged();

                                    // The list is copied before filtering so that items are never
                                    // removed from the grid adapter's own list.
                                    List list = fragmentGridAlbum.getItems();
                                    ArrayList tmp = new ArrayList<>(list);
                                    // The loop runs backwards so that remove(i) does not shift the
                                    // indexes of items not yet visited.
                                    for (int i = tmp.size() - 1; i >= 0; i--)
                                    {
                                        // Disabled items and ad-supported album items are left out
                                        // of the detail pager, so it pages only through real
                                        // photos.
                                        if (!((FlexibleItem) tmp.get(i)).isEnabled())
                                            tmp.remove(i);
                                        else if (tmp.get(i) instanceof AlbumItem && ((AlbumItem) tmp.get(i)).isAdSupported())
                                            tmp.remove(i);
                                    }

                                    FragmentAlbumDetail fragmentAlbumDetail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (fragmentAlbumDetail != null)
                                    {
                                        fragmentAlbumDetail.replaceDataList(tmp);
                                        fragmentAlbumDetail.refreshPages();
                                        // After the refresh the pager goes back to page 0. This
                                        // code alone does not show whether the new save appears
                                        // there.
                                        fragmentAlbumDetail.selectPage(0);
                                    }
                                }
                            }
                        });

                    // msg.obj must be a Long. Any other type throws ClassCastException here, and a
                    // null throws NullPointerException. The number is stored as its decimal
                    // string, for example 1234 becomes "1234".
                    CameraSettings.outputPath = "" + ((Long) msg.obj).longValue();
                    // Clearing fromEdit means a later edit error resets the state to SAVED rather
                    // than NEED_SAVE.
                    fromEdit = false;
                    CameraSettings.isGifMode = true;
                    canSave = false;

                    setRippleListeners(true);

                    // Any open edit or filter panel is closed only if it is visible, so a panel
                    // that is already hidden does not run its hide animation again.
                    if (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE)
                        animateEditPanel(false);

                    if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE)
                        animateFilterPanel(false, false);

                    setSaveState(SaveState.SAVED);
                    hideGpuImage();
                    // getString throws if the fragment is no longer attached. The toast is skipped
                    // in that case so the rest of the save handling still runs.
                    try
                    {
                        showToast(getString(R.string.saved));
                    }
                    catch (Exception e)
                    {

                    }
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);

                    if (uriListener != null)
                    {
                        // The listener receives CameraSettings.photoUri, not the value carried in
                        // msg.obj.
                        uriListener.onSaved(CameraSettings.photoUri);
                    }

                    break;
                }
                // The engine has refreshed. It only matters while the logo is enabled; mirrored
                // output hides the progress and finishes, and otherwise the logo is applied.
                case 806:
                {
                    if (logoEnabled)
                    {
                        if (CameraSettings.isMirrored)
                        {
                            hideProgressThenFinish();
                        }
                        else
                        {
                            Logger.error("refresh_state : show ui");
                            applyLogoWhenReady();
                        }
                    }
                    break;
                }
            }
        }
    };

    private Animator.AnimatorListener animationEndListener = new Animator.AnimatorListener()
    {
        // This cast assumes the host is ActivityAlbum. Any other host throws ClassCastException
        // once the animation ends.
        @Override
        public void onAnimationEnd(Animator animation)
        {
            if (getActivity() == null)
                return;

            ((ActivityAlbum) getActivity()).showStorageFullDialog();
            getActivity().onBackPressed();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }

        @Override
        public void onAnimationStart(Animator animation)
        {

        }
    };
    private boolean backPressedOnce = false;
    private boolean exitRequested = false;
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;
    private EditAvailability editAvailability;
    private StartPointSeekBar startPointSeekBar;
    private boolean isAdjustActive = false;
    private StartPointSeekBar cropSeekbar;
    private ScaleTextView cropButton;
    private Bitmap bitmap;
    private LogoDateManager logoController;
    // Package of the app to share to; "..." (the system chooser) until a target is picked.
    private String pendingFilePath = "...";
    private boolean isLogoVisible = false;
    private ScaleTextView centerLabel;
    private float cropScaleX;
    private ScaleTextView footerLabel;
    private boolean isCustomFlag = false;
    private int logoIndex = -1;
    private boolean isBusy;
    private ScaleTextView captionLabel;
    private float logoShift = 0f;
    private TextView infoText;
    private SharedPreferences.Editor prefsEditor;

    private TextView moveModeLabel;

    private ImageView guideButton;

    private int canvasWidth, canvasHeight;

    //whitenning
    private ConstraintLayout whiteningPanel;
    //outfocusing
    private ConstraintLayout outfocusPanel;
    private StartPointSeekBar blurSeekbar;
    private FocusHandle focusEffectA;
    private FocusHandle filterShader;

    //filter
    private ConstraintLayout filterPanel;
    private ConstraintLayout filterFavorLayout;
    private TextView filterFavorText, filterLabelSubText;

    //beauty
    private NumberSeekbar beautySeekBar;

    private ScaleTextView beautyButton, defaultTab, bodyButton, autoBeautyLabel, decorationTab;
    private ConstraintLayout beautyTitleLayout;
    private TextView beautyTitleText;

    private ScaleTextView colorSettingButton, outfocusingButton, rotateButton, watermarkButton, mosaicButton, tiltButton, removeMeanButton, whiteningButton, smoothSkinButton, faceliftButton, springButton, bulgeEyeButton, beautyAutomationButton, darkCircleButton, noseLiftButton, smileButton, waistButton, pelvisButton, liquifyButton, sexyButton, femaleAbsButton, maleAbsButton, pecsButton, skinToneButton, liquifyBodyButton, femaleBreastButton;
    private ScaleImageView okButton, cancelButton, deleteButton, decorationIcon;
    private ConstraintLayout filterLabelLayout;

  private static final int REQ_SHARE = 1001;
  private ObjectAnimator fadeInAnimator;
  private ObjectAnimator fadeOutAnimator;
  private ScaleTextView headerLabel;
  private ScaleTextView bottomText;
  private boolean isAnimating;
    private ScaleTextView infoLabel;
    private ScaleTextView okLabel;
    private ScaleTextView cancelLabel;
    private ScaleTextView resetLabel;
    private ScaleTextView undoLabel;
    private ScaleTextView redoLabel;
    private boolean isSaving;
    private Uri pendingUri;
    private ConfirmCancelListener listener;
    private ScaleTextView titleLabel;
    private boolean needsRefresh = false;

    private ScaleTextView ratioLabel, focusLabel, backLabel, captionView;

    private ImageFilter brightnessAdjuster, contrastAdjuster, saturationAdjuster, sharpenAdjuster, vignetteAdjuster, colorAdjuster, levelAdjuster;

    private boolean faceLiftPending;
    private boolean hasActiveTool;

    private ConstraintLayout menuLayout;
    private ScaleImageView optionButton, menuButton;
    private int baseValue = 120;
    private boolean canDetach;
    private ConstraintLayout beautyView, bodyView;
    private static final int SAVE_ANIM_DURATION = 250;
    private ScaleTextView doneView;
    private boolean editing = false;
    private ScaleTextView blurLabel2;
	private ScaleTextView guideLabel;
	private ConstraintLayout adjustPanel;
    private ScaleTextView editMenuText;
    private ScaleTextView beautyMenuText;
    private LookupFilter filterEngine;
    private SmoothFilterC cropParams;
    private TextView valueTextView;
    private boolean isEdited;
    private String imagePath;
    private FilterEffect filterFactory;

    //view
    private ScaleTextView hintLabel;
    private PointF touchPoint;
    private TextDrawableFactory.TextDrawable cropOverlay;
    private boolean isBeautyActive;
    private boolean beautyActive;
    private boolean isLogoShown = false;
    private boolean adjustPending = false;
    private boolean filterShowing = false;

    private OnToggleListener toggleListener = new OnToggleListener() {
        @Override
        public void onResult(boolean isOn) {
            animateHint(isOn);
        }
    };

    private FailureListener editListener;
    private ImageFilter imageFilter;
    private float rotationDegree;
    private boolean previewShown;
    private boolean gpuReleased = false;
    private ScaleTextView menuTitleText;
    private ScaleTextView subMenuTitleText;
    private ScaleTextView editTitleText;
    private ScaleTextView filterTitleText;
    private ScaleTextView logoTitleText;
    private ScaleTextView stickerTitleText;
    private ScaleTextView adjustTitleText;
    private ScaleTextView bodyTitleText;
    private ScaleTextView faceTitleText;
    private ScaleTextView saveText;
    private ScaleTextView cancelText;
    private ImageFilter drawFilter;
    private Bitmap originBitmap;
    private TextView sizeLabel;
    private boolean isLogoApplied;
    private Animation panelAnimation;
    private boolean isDetachPending;
    private boolean hasSelection;
    private ConfirmCancelListener visibilityListener;
    private View shadowForEdit;
    private ConstraintLayout topMenuLayout;
    private View bottomShadow;

    private int[] cropRect = null;
    private int[] bitmapSize = null;
    private View contentView;
    private ScaleTextView valueLabel;

    private DisposableObserver imageLoadTask;
    private DisposableObserver externalLoadTask;

    private ConstraintLayout toolsRow1;
    private ConstraintLayout toolsRow2;
    private ConstraintLayout subMenuLayout;

    private Bitmap resultBitmap;

    private EngineFilter engineFilter;
    private ImageFilter primaryFilter;
    private ImageFilter secondaryFilter;

    private boolean isSmallImage;

    private boolean isLogoHidden = false;

    private int lastGuideVideoRes = -1;
    private int lastGuideTextRes = -1;

    private boolean needToCheckPoint;
    private boolean menuRequestHandled = false;

    private ScaleTextView autoBeautyButton;
    private ScaleTextView outfocusLabel;
    private ScaleTextView smoothSkinLabel;

    public FragmentEditImage()
    {
        // The lambda calls isEditAvailable each time it runs, so it always reports the fragment's
        // current state rather than a value captured here.
        editAvailability = () -> isEditAvailable();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Logger.error("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Missing arguments leave the defaults in place: not from the album, no guide, and
        // navigationMode -1.
        if (getArguments() != null)
        {
            fromAlbum = getArguments().getBoolean("isFromAlbum", false);
            guideName = getArguments().getString("navFunction", null);
            // isFirstUse is read only when a navigation guide is named, so without a guide
            // allowAdClick stays false.
            if (guideName != null)
                allowAdClick = getArguments().getBoolean("isFirstUse");
            // With no "navigation" key, the field default of -1 is kept.
            navigationMode = getArguments().getInt("navigation", -1);
        }

        disposables = new CompositeDisposable();

        loadMenuConfig();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_edit_fragment, container, false);
        layoutHelper = ScreenLayoutHelper.getInstance(getContext());
        screenWidth = CameraSettings.screenSize.x;
        // The loader callback goes through the event bus, so the load result reaches
        // onCaptureResult only while the fragment is subscribed, which starts in onResume.
        filterLoader = FilterLoader.Companion.getInstance(() -> postFilterLoadedEvent());
        filterLoader.init(getContext());
        initViews(view);
        initLayout();
        initListeners();
        // The root stays invisible until the image is prepared, which keeps a half-laid-out screen
        // from flashing.
        if (rootView != null)
            rootView.setVisibility(View.INVISIBLE);
        prepareImage();
        return view;
    }

    private static void postFilterLoadedEvent()
    {
        EventBus.getInstance().post(new ShareCallback());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Analytics failures are caught and logged so they can never stop the view from being set
        // up.
        try
        {
            EventTracker tracker = EventTracker.getInstance(getActivity());
            String label = fromAlbum ? "Gallery_detail" : "Unknown";
            String[] values = new String[2];
            values[0] = "Value1";
            tracker.logEvent("AdBox_Imp", "AdBox", "Imp", label, values);
        }
        catch (Exception e)
        {
            Logger.error("sendFirebaseAnalytics error");
        }

        // Both branches apply the logo. The only difference is that isFirstLoad is flipped on each
        // call.
        if (isFirstLoad)
        {
            applyLogoWhenReady();
            isFirstLoad = false;
        }
        else
        {
            applyLogoWhenReady();
            isFirstLoad = true;
        }

        // setImage is called here for a URI requested before the view existed, because it needs
        // the views that initViews has just created.
        if (pendingLoadUri != null)
        {
            Logger.debug("mRequestPreLoadingUri setImage!!");
            setImage(pendingLoadUri);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Logger.error("");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Logger.error("");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.error("");

        // A pending share result makes the fragment leave at once. No event subscriptions are
        // added in that case.
        if (shareResultPending)
        {
            onBackPressed();
            return;
        }

        if (shareAfterSave)
        {
            shareAfterSave = false;
        }

        // A subscription is added on every resume. If nothing clears the disposables between
        // resumes, each event is delivered once more for each extra resume.
        disposables.add(EventBus.getInstance().subscribe(IntPair.class, event -> onSizeEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(ItemInfo.class, label -> onLabelEvent(label)));
        disposables.add(EventBus.getInstance().subscribe(NamedFlag.class, flag -> onToastEvent(flag)));
        disposables.add(EventBus.getInstance().subscribe(EditState.Marker.class, marker -> onMarkerEvent(marker)));
        disposables.add(EventBus.getInstance().subscribe(FilterState.class, state -> onSeekbarEvent(state)));
        disposables.add(EventBus.getInstance().subscribe(ShareCallback.class, share -> onCaptureResult(share)));

        turnOffKeepScreen();

        if (isGuideShowing())
        {
            if (guideVideo != null)
            {
                guideVideo.start();
            }
        }
    }

    /**
     * Each event field goes straight to playGuideVideo as it arrives.
     */
    private void onSizeEvent(IntPair size) throws Exception
    {
        playGuideVideo(size.getFirst(), size.getSecond());
    }

    private void onLabelEvent(ItemInfo label) throws Exception
    {
        showGuideOnce(label.getLabel(), label.getStart(), label.getEnd());
    }

    private void onToastEvent(NamedFlag event) throws Exception
    {
        showToast(event.isSelected(), event.getName());
    }

    private void onMarkerEvent(EditState.Marker baseEvent) throws Exception
    {
        // Resets the edit UI after an edit error
        rootLayout.post(() -> resetEditUi());
    }

    /**
     * Only the first child fragment is removed, and commitNow removes it synchronously before the
     * state is reset. With no child fragments nothing is removed.
     */
    private void resetEditUi()
    {
        Fragment fragment = getChildFragmentManager().getFragments().isEmpty() ? null : getChildFragmentManager().getFragments().get(0);
        if (fragment != null)
        {
            getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().getFragments().get(0)).commitNow();
        }

        // Edits not yet saved stay marked NEED_SAVE. Otherwise the state goes back to SAVED.
        if (fromEdit)
            setSaveState(SaveState.NEED_SAVE);
        else
            setSaveState(SaveState.SAVED);

        if (bottomPanel != null)
            bottomPanel.setVisibility(View.INVISIBLE);

        showToast(true, getString(R.string.error_edit));
    }

    /**
     * Only the displayed intensity value is synced here. Nothing is applied to any filter.
     */
    private void onSeekbarEvent(FilterState event) throws Exception
    {
        if (intensitySeekbar != null)
            intensitySeekbar.setValue(event.getFilterInfo().getStrength());
    }

    private void onCaptureResult(CameraModels.ShareCallback shareCallback) throws Exception {
        engineView.refresh();
    }


    @Override
    public void onPause() {
        Logger.error("");
        // Disposes pending reactive work so its callbacks cannot touch views after the pause.
        this.disposables.clear();
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.error("");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.error("");
        if (filterManager != null) {
            filterManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.error("");
        stopLandingAnimations();
        // Hides the draw view before the bitmap below is recycled.
        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
            drawView.setVisibility(View.INVISIBLE);
        }
        // Nulled after recycling, so a second destroy-view pass skips it.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // Pending posts (the delayed showGpuImage of hideProgressThenFinish) are dropped so they
        // do not run after the view is gone; the handler stays for a recreated view.
        messageHandler.removeCallbacksAndMessages(null);
        engineView = null;
        BitmapUtil.recycleViews(rootView);
        ResourceRecycler.recycleAll();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.error("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.error("" + hidden + " " + (CameraSettings.lastBitmap != null) + " " + (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()));
        if (!hidden) {
            if (rootView != null) {
                rootView.setVisibility(View.INVISIBLE);
            }
            // Runs the deferred load once. Album edits reload every time the fragment is shown.
            if (isFirstLoad || fromAlbum) {
                applyLogoWhenReady();
                isFirstLoad = false;
            }
            try {
                EventTracker tracker = EventTracker.getInstance(getActivity());
                String eventData = fromAlbum ? "Gallery_detail" : "Unknown";
                // A tracking failure is logged and swallowed so that showing the fragment still
                // goes on.
                tracker.logEvent("AdBox_Imp", "AdBox", "Imp", eventData, new String[]{"Value1", null});
            } catch (Exception e) {
                Logger.error("sendFirebaseAnalytics error");
            }
        } else {
            // Rendering is paused only for camera shots. Album edits keep the view rendering while
            // hidden.
            if (!fromAlbum && engineView != null) {
                engineView.pauseRendering();
            }
            stopLandingAnimations();
        }
    }

    public void setListener(UriListener editListener) {
        this.uriListener = editListener;
    }


    private void stopLandingAnimations() {
        try {
            if (adIconImage != null) {
                // The cast throws if the background is not an AnimationDrawable. The catch below
                // absorbs that failure.
                AnimationDrawable animatedBody = (AnimationDrawable) adIconImage.getBackground();
                if (animatedBody != null && animatedBody.isRunning()) {
                    animatedBody.stop();
                }
            }
            if (adIconBeautyImage != null) {
                AnimationDrawable animatedBody = (AnimationDrawable) adIconBeautyImage.getBackground();
                if (animatedBody != null && animatedBody.isRunning()) {
                    animatedBody.stop();
                }
            }
        } catch (Exception e) {
            try {
                Logger.error("robin landing error : " + e.toString());
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void applyLogoWhenReady() {
        // Deferred until the layout is ready and the fragment is shown
        if (!mIsLayoutComplete) {
            isFirstLoad = true;
            return;
        }
        if (this.isHidden()) {
            isFirstLoad = true;
            return;
        }

        updateZoomControls();
        resetFlags();

        if (fromAlbum && guideName != null) {
            if (!allowAdClick) {
                loadExternalImage();
            } else {
                openSelectedNav();
            }
        }

        showEditPanel();

        if (getContext() != null) {
            logoController = LogoDateManager.getInstance(getContext());
            logoController.refreshAllDates();
            // The saved tag check runs only for album images or when the logo is disabled. These
            // are the same conditions that refreshLogoState acts on.
            if (fromAlbum || !logoEnabled) {
                if (logoController != null) {
                    logoController.checkSaveInfo(new LogoDateManager.OnSaveListener() {
                        @Override
                        public void onSaved() {
                            // Mirrors the saved tag into isCustomFlag before the visibility is
                            // refreshed.
                            if (!logoController.isSaveTagged()) {
                                isCustomFlag = false;
                            } else {
                                isCustomFlag = true;
                            }

                            refreshLogoState();
                        }
                    });
                }
            }
        }
    }

    public void clearLogo() {
        if (logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
            logoIndex = -1;
        }
        if (logoController != null) {
            logoController.checkSaveInfo(new LogoDateManager.OnSaveListener() {
                @Override
                public void onSaved() {
                    // The listener may run after the controller has been cleared, so it checks
                    // again.
                    if (logoController != null) {
                        isCustomFlag = logoController.isSaveTagged();
                        if (!isCustomFlag) {
                            setLogoVisible(false);
                        }

                        refreshLogoState();
                    }
                }
            });
        }
    }

    public void refreshLogoState() {
        // Does nothing until the screen size is known, or for camera shots while the logo is
        // enabled.
        if (CameraSettings.screenSize != null && (this.fromAlbum || !logoEnabled)) {
            isLogoVisible = false;
            if (logoController != null) {
                if (!this.logoController.isSaveTagged()) {
                    setLogoVisible(false);
                    // The first-use hint shows only while the preference is unset or true.
                    if (this.preferences != null && this.preferences.getBoolean("isFirstLogo", true)) {
                        if (firstLogoHint != null) {
                            firstLogoHint.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    setLogoVisible(true);

                    if (firstLogoHint != null) {
                        firstLogoHint.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void applySelectedLogo() {
        // Returns early after one layout has run, since layoutLogo sets isAdjustActive. A missing
        // context also returns early.
        if (getContext() == null || this.isAdjustActive) {
            return;
        }
        LogoDateManager manager = LogoDateManager.getInstance(this.getContext());
        LogoDateManager.LogoSaveInfo info = manager.getSaveInfo();
        TextDrawableFactory.TextDrawable drawable = null;
        // The selected date is applied only when an index is chosen and the flag setting is on.
        // The size check protects the get against a list shorter than the index.
        if (CameraSettings.lastIndex > -1 && CameraSettings.isFlashEnabled) {
            if (manager != null && manager.getDateDrawables() != null
                    && manager.getDateDrawables().size() > CameraSettings.lastIndex) {
                drawable = (TextDrawableFactory.TextDrawable) manager.getDateDrawables().get(CameraSettings.lastIndex);
                if (drawable != null) {
                    info.setDate(drawable);
                }
            }
        }

        // The save info is tagged only when a drawable was actually found and set.
        if (drawable != null) {
            info.setTagged(true);
        }

        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
            // Negative share of the image height that does not fit below the center line
            int diff = CameraSettings.screenSize.y - CameraSettings.centerY - CameraSettings.lastBitmap.getHeight();
            if (diff < 0) {
                logoShift = ((float) (diff) / CameraSettings.lastBitmap.getHeight());
            }
            layoutLogoWithContext(CameraSettings.lastBitmap.getWidth(),
                    CameraSettings.lastBitmap.getHeight(), true, true);
        }
    }

    public void layoutLogo(int width, int height, Context context, boolean isCustom, boolean isScale) {
        // Widens the width by the overflow share for the scaled fit. For example, logoShift -0.2
        // turns width 1000 into 1200. It has no effect while logoShift is still 0.
        int scaleWidth = isScale ? (int) (width * (Math.abs(logoShift) + 1f)) : width;

        if (context != null) {
            logoController = LogoDateManager.getInstance(context);
        }
        if (logoOffset == null) {
            logoOffset = new PointF();
        }
        // Both fits use the screen height minus the tool strip, so the logo is laid out against
        // the area left above the tools. toolScrollA must already be laid out or its height reads
        // as zero.
        Point scaledPoint = AppUtil.adjustImageScaling(CameraSettings.screenSize.x, CameraSettings.screenSize.y - toolScroll.getHeight(), scaleWidth, height);
        Point requestedPoint = AppUtil.adjustImageScaling(CameraSettings.screenSize.x, CameraSettings.screenSize.y - toolScroll.getHeight(), width, height);

        if (scaledPoint != null && requestedPoint != null && logoOffset != null) {
            // Stores the full leftover space on each axis. It is halved below, so the logo is
            // moved by the centered image's margin.
            logoOffset.set((CameraSettings.screenSize.x - requestedPoint.x),
                    (CameraSettings.screenSize.y - toolScroll.getHeight() - requestedPoint.y));
            // The scale is taken from the shorter side of the fitted image. In both branches it is
            // divided by the screen width.
            if (requestedPoint.x < requestedPoint.y) {
                logoScale = ((float) requestedPoint.x / CameraSettings.screenSize.x);
            } else {
                logoScale = ((float) requestedPoint.y / CameraSettings.screenSize.x);
            }
        }
        // Half the leftover space is the margin on one side of a centered image. For example, a
        // leftover width of 200 gives offsetX 100.
        float offsetX = logoOffset != null ? (logoOffset.x / 2f) : 0;
        float offsetY = logoOffset != null ? (logoOffset.y / 2f) : 0;

        if (isCustom) {
            // A custom layout adopts the globally selected date index. Otherwise the index from
            // the previous layout is kept, and it is -1 after clearLogo.
            logoIndex = CameraSettings.lastIndex;
        }

        if (logoController != null) {
            logoController.checkSaveInfo(new LogoDateManager.OnSaveListener() {
                @Override
                public void onSaved() {
                    refreshLogoState();
                }
            });
            if (context != null) {
                // The padding base scales a 10-unit dimension by the same factor as the logo. It
                // keeps its earlier value when context is null.
                baseScale = ScreenLayoutHelper.getInstance(context).getScaledSize(10) * logoScale;
            }
            if (logoView != null) {
                if (logoIndex > -1) {
                    // The index is bounds-checked against the current drawable list because the
                    // list can be shorter than the saved index.
                    if (logoController.getDateDrawables().size() > logoIndex) {
                        TextDrawableFactory.TextDrawable dateDrawable = (TextDrawableFactory.TextDrawable) logoController.getDateDrawables().get(logoIndex);
                        if (dateDrawable != null) {
                            // Clears the filter and state before reuse, so a drawable shared
                            // through the manager does not carry tint or state from its last use.
                            dateDrawable.clearColorFilter();
                            dateDrawable.resetState();
                            dateDrawable.setBounds(new Rect(0, 0,
                                    (int) dateDrawable.getDrawableWidth(), (int) dateDrawable.getDrawableHeight()));
                            ScreenLayoutHelper.setViewSize((int) dateDrawable.getDrawableWidth(), (int) dateDrawable.getDrawableHeight(), logoView);
                            logoView.setImageDrawable(dateDrawable);
                            // Pivoting at the bottom-left corner keeps that corner fixed while
                            // scaling, so the translation below stays measured from the image
                            // margin.
                            logoView.setPivotX(0);
                            logoView.setPivotY(dateDrawable.getDrawableHeight());
                            logoView.setScaleX(logoScale);
                            logoView.setScaleY(logoScale);
                        }
                    }
                }
                logoView.setTranslationX(offsetX);
                // Negative Y moves the logo up by half the leftover height.
                logoView.setTranslationY(-offsetY);
                ScreenLayoutHelper.setMargin(
                        (int) baseScale, 0, 0, (int) (baseScale * 2),
                        logoView);
            }
            // Once set, this makes applySelectedLogo return early on later calls.
            isAdjustActive = true;
        }
    }

    public void layoutLogoWithContext(int width, int height, boolean isCustom, boolean isScale) {
        if (getActivity() != null) {
            layoutLogo(width, height, getContext(), isCustom, isScale);
        }
    }

    private void updateZoomControls() {
        try {
            if (startPointSeekBar != null) {
                startPointSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (cropSeekbar != null) {
                cropSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        if (chinLabel != null) {
            chinLabel.setVisibility(View.VISIBLE);
        }

        if (lipLabel != null && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
            // The lip label is hidden for bitmaps under 50 pixels on either side.
            if (CameraSettings.lastBitmap.getWidth() < 50 || CameraSettings.lastBitmap.getHeight() < 50) {
                lipLabel.setVisibility(View.GONE);
            }
        }
    }

    private void resetFlags() {
        shareAfterSave = false;
        isBusy = false;
        // Resets the per-load state before the ad views are set up again.
        gpuReady = false;
        setupAdViews();
    }

    private void hideProgressThenFinish() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (messageHandler != null) {
            // The GPU image is shown 100 ms after the progress bar is hidden. The post is skipped
            // when the handler is already cleared.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuImage();
                }
            }, 100);
        }
    }

    public void setEditScale(float scale) {
        cropScaleX = scale;
    }

    /**
     * Builds every view reference and listener for the edit screen. Returns at once when the
     * fragment has no activity, which leaves all fields null, so later code must tolerate unset
     * views.
     */
    private void initViews(View rootViewInternal) {
        if (getActivity() == null) {
            Logger.error("start get acitivity is null");
            return;
        }

        Logger.error("start");

        preferences = getActivity().getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        // The controller receives the same message handler as the engine view, so both report to
        // one handler.
        editController = new EditController(getActivity(), messageHandler);

        this.rootView = rootViewInternal;
        this.layout_toast = rootViewInternal.findViewById(R.id.layout_toast);

        filterLabelLayout = rootViewInternal.findViewById(R.id.layout_filter_label);

        filterFavorLayout = rootViewInternal.findViewById(R.id.layout_filter_favor);
        filterFavorText = rootViewInternal.findViewById(R.id.tv_filter_favor);
        filterFavorText.setTypeface(ContextUtil.getTypeface(getContext()));
        descriptionText = rootViewInternal.findViewById(R.id.tv_filter_favor_sub);
        descriptionText.setTypeface(ContextUtil.getTypeface(getContext()));
        titleText = rootViewInternal.findViewById(R.id.tv_filter_label);
        titleText.setTypeface(ContextUtil.getTypeface(getContext()));
        filterLabelSubText = rootViewInternal.findViewById(R.id.tv_filter_label_sub);
        filterLabelSubText.setTypeface(ContextUtil.getTypeface(getContext()));

        progressBar = rootView.findViewById(R.id.pb_save);
        progressBar.setVisibility(View.GONE);

        rootLayout = rootView.findViewById(R.id.layout_root);

        beautyLayout = rootView.findViewById(R.id.layout_edit_beauty);

        engineView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);
        ((GLTextureBase) engineView).setClearColor(1.0f, 1.0f, 1.0f);
        ((View) engineView).setVisibility(View.VISIBLE);
        ((View) engineView).setAlpha(0f);
        ((GLTextureBase) engineView).setHandler(messageHandler);
        overlayView = rootView.findViewById(R.id.layout_camera);
        // Touches are ignored while the save progress bar is visible. Outside album mode every
        // touch is consumed. In album mode the gesture detector's result is used, but it is
        // overridden to true when a whitening or skin panel, the rotate fragment, or the fully
        // shown engine view is active.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    return false;
                try {
                    boolean reval = gestureDetector.onTouchEvent(event);
                    Logger.error("reval " + reval + " " + event.getAction());
                    if (fromAlbum) {
                        if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                            reval = true;
                        } else if (cropPanel != null && cropPanel.getVisibility() == View.VISIBLE) {
                            reval = true;
                        }
                        if (getRotateFragment() != null) {
                            reval = true;
                        }
                        // The engine view starts at alpha 0 (set above), so this only counts once
                        // it has been faded fully in. A partly faded view does not hold the touch.
                        if (engineView != null && ((View) engineView).getAlpha() == 1 && ((View) engineView).getVisibility() == View.VISIBLE) {
                            reval = true;
                        }
                        return reval;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        controlPanel = rootView.findViewById(R.id.sticker_view);
        gestureDetector = new GestureDetector(getActivity(), new EditGestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new EditScaleListener());
        moveDetector = new MoveGestureDetector(getActivity(), new OutFocusMoveListener());
        brushRadius = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);
        sidePanel = rootView.findViewById(R.id.layout_edit);
        // The empty click listener makes the panel consume clicks, so taps on it do not reach
        // views underneath. The other empty listeners in this method serve the same purpose.
        sidePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        toolbarLayout = rootView.findViewById(R.id.layout_bottom_top);

        saveButton = rootView.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        Drawable drawable = saveButton.getBackground();
        if (drawable != null) {
            drawable.setColorFilter(getActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        }
        dividerView = rootView.findViewById(R.id.view_background);
        bottomLayout = rootView.findViewById(R.id.layout_bottom);

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        shadowView = rootView.findViewById(R.id.layout_edit_bottom_dummy);

        bottomPanel = rootView.findViewById(R.id.layout_bottom_ox);
        cancelButton = rootView.findViewById(R.id.btn_edit_cancel);
        // Cancel and OK each take half the screen width, so together they span the bottom row.
        cancelButton.getLayoutParams().width = CameraSettings.screenSize.x / 2;

        cancelButton.setOnClickListener(this);
        okButton = rootView.findViewById(R.id.btn_edit_ok);
        okButton.getLayoutParams().width = CameraSettings.screenSize.x / 2;
        okButton.setOnClickListener(this);

        decorationIcon = rootView.findViewById(R.id.btn_share);
        decorationIcon.setOnClickListener(this);

        deleteButton = rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);

        // With the logo disabled, the share icon is removed from layout rather than just hidden.
        if (!logoEnabled)
            decorationIcon.setVisibility(View.GONE);

        // Starts from the shared offset and is replaced by the album dimension when that resource
        // resolves. A lookup failure keeps the fallback.
        int guideBottomMargin = CameraSettings.extraOffset;

        try {
            guideBottomMargin = (int) getResources().getDimension(R.dimen.btn_guide_margin_album);

        } catch (Exception e) {

        }

        toolScroll = rootView.findViewById(R.id.layout_edit_scroll);
        toolScroll.setShowArrow(false);
        toolScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        toolScroll.setFadingEdgeLength(0);
        toolScroll.setHorizontalFadingEdgeEnabled(false);
        toolScroll.setVerticalFadingEdgeEnabled(false);
        toolScroll.setEnableBounceOverScroll(true);

        defaultTab = bottomLayout.findViewById(R.id.btn_edit_filter);
        defaultTab.setOnClickListener(this);

        autoBeautyLabel = bottomLayout.findViewById(R.id.btn_edit_edit);
        autoBeautyLabel.setOnClickListener(this);

        beautyButton = bottomLayout.findViewById(R.id.btn_edit_beauty);
        beautyButton.setOnClickListener(this);

        bodyButton = bottomLayout.findViewById(R.id.btn_edit_body);
        bodyButton.setOnClickListener(this);

        decorationTab = bottomLayout.findViewById(R.id.btn_edit_sticker);
        decorationTab.setOnClickListener(this);

        adBoxLayout = rootView.findViewById(R.id.layout_iconAdPresent);
        adLayout = rootView.findViewById(R.id.layout_iconAdPresent_beauty);
        // The same setting controls both icon areas, so they are always shown or hidden together.
        adBoxLayout.setVisibility(CameraSettings.showGrid ? View.VISIBLE : View.GONE);
        adLayout.setVisibility(CameraSettings.showGrid ? View.VISIBLE : View.GONE);

        colorSettingButton = sidePanel.findViewById(R.id.btn_color_setting);
        colorSettingButton.setOnClickListener(this);
        colorSettingButton.setTypeface(getMainFont());

        //아웃포커싱 버튼
        outfocusingButton = sidePanel.findViewById(R.id.btn_outfocusing);
        outfocusingButton.setOnClickListener(this);
        outfocusingButton.setTypeface(getMainFont());

        rotateButton = sidePanel.findViewById(R.id.btn_rotate);
        rotateButton.setTypeface(getMainFont());
        rotateButton.setOnClickListener(this);

        cropButton = sidePanel.findViewById(R.id.btn_crop);
        cropButton.setTypeface(getMainFont());
        cropButton.setOnClickListener(this);

        watermarkButton = sidePanel.findViewById(R.id.btn_watermark);
        watermarkButton.setTypeface(getMainFont());
        watermarkButton.setOnClickListener(this);

        mosaicButton = sidePanel.findViewById(R.id.btn_mosaic);
        mosaicButton.setTypeface(getMainFont());
        mosaicButton.setOnClickListener(this);

        tiltButton = sidePanel.findViewById(R.id.btn_edit_tilt);
        tiltButton.setTypeface(getMainFont());
        tiltButton.setOnClickListener(this);

        beautyScroll = beautyLayout.findViewById(R.id.layout_beauty_scroll);
        beautyScroll.setShowArrow(false);
        beautyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        beautyScroll.setFadingEdgeLength(0);
        beautyScroll.setHorizontalFadingEdgeEnabled(false);
        beautyScroll.setVerticalFadingEdgeEnabled(false);
        beautyScroll.setEnableBounceOverScroll(true);

        bodyScroll = beautyLayout.findViewById(R.id.layout_body_scroll);
        bodyScroll.setShowArrow(false);
        bodyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        bodyScroll.setFadingEdgeLength(0);
        bodyScroll.setHorizontalFadingEdgeEnabled(false);
        bodyScroll.setVerticalFadingEdgeEnabled(false);
        bodyScroll.setEnableBounceOverScroll(true);


        //잡티제거
        removeMeanButton = beautyLayout.findViewById(R.id.btn_remove_mean);
        removeMeanButton.setTag("remove_mean");
        removeMeanButton.setTypeface(getMainFont());
        removeMeanButton.setOnClickListener(this);

        //미백
        whiteningButton = beautyLayout.findViewById(R.id.btn_whitenning);
        whiteningButton.setTag("whitenning");
        whiteningButton.setTypeface(getMainFont());
        whiteningButton.setOnClickListener(this);

        //피부보정
        smoothSkinButton = beautyLayout.findViewById(R.id.btn_smoothskin);
        smoothSkinButton.setTag("smoothskin");
        smoothSkinButton.setTypeface(getMainFont());
        smoothSkinButton.setOnClickListener(this);

        //얼굴살리프팅
        faceliftButton = beautyLayout.findViewById(R.id.btn_facelift);
        faceliftButton.setTag("facelift");
        faceliftButton.setTypeface(getMainFont());
        faceliftButton.setOnClickListener(this);

        springButton = beautyLayout.findViewById(R.id.btn_spring);
        springButton.setTag("spring");
        springButton.setTypeface(getMainFont());
        springButton.setOnClickListener(this);

        //큰눈
        bulgeEyeButton = beautyLayout.findViewById(R.id.btn_bulge_eye);
        bulgeEyeButton.setTag("bulge_eye");
        bulgeEyeButton.setTypeface(getMainFont());
        bulgeEyeButton.setOnClickListener(this);

        //자동뷰티
        beautyAutomationButton = beautyLayout.findViewById(R.id.btn_beauty_automation);
        beautyAutomationButton.setTag("auto_beauty");
        beautyAutomationButton.setTypeface(getMainFont());
        beautyAutomationButton.setOnClickListener(this);

        //다크써클
        darkCircleButton = beautyLayout.findViewById(R.id.btn_darkcircle);
        darkCircleButton.setTag("darkcircle");
        darkCircleButton.setTypeface(getMainFont());
        darkCircleButton.setOnClickListener(this);

        noseLiftButton = beautyLayout.findViewById(R.id.btn_noselift);
        noseLiftButton.setTag("noselift");
        noseLiftButton.setTypeface(getMainFont());
        noseLiftButton.setOnClickListener(this);

        //미소
        smileButton = beautyLayout.findViewById(R.id.btn_smile);
        smileButton.setTag("smile");
        smileButton.setTypeface(getMainFont());
        smileButton.setOnClickListener(this);

        //허리살
        waistButton = beautyLayout.findViewById(R.id.btn_waist);
        waistButton.setTag("waist");
        waistButton.setTypeface(getMainFont());
        waistButton.setOnClickListener(this);

        //골반살
        pelvisButton = beautyLayout.findViewById(R.id.btn_pelvis);
        pelvisButton.setTag("pelvis");
        pelvisButton.setTypeface(getMainFont());
        pelvisButton.setOnClickListener(this);

        liquifyButton = beautyLayout.findViewById(R.id.btn_liquify);
        liquifyButton.setTag("liquify");
        liquifyButton.setTypeface(getMainFont());
        liquifyButton.setOnClickListener(this);

        sexyButton = beautyLayout.findViewById(R.id.btn_sexy);
        sexyButton.setTag("sexy");
        sexyButton.setTypeface(getMainFont());
        sexyButton.setOnClickListener(this);

        //여자복근
        femaleAbsButton = beautyLayout.findViewById(R.id.btn_female_abs);
        femaleAbsButton.setTag("female_abs");
        femaleAbsButton.setTypeface(getMainFont());
        femaleAbsButton.setOnClickListener(this);

        //남자복근
        maleAbsButton = beautyLayout.findViewById(R.id.btn_male_abs);
        maleAbsButton.setTag("male_abs");
        maleAbsButton.setTypeface(getMainFont());
        maleAbsButton.setOnClickListener(this);

        //가슴라인
        pecsButton = beautyLayout.findViewById(R.id.btn_pecs);
        pecsButton.setTag("pecs");
        pecsButton.setTypeface(getMainFont());
        pecsButton.setOnClickListener(this);

        //피부톤
        skinToneButton = beautyLayout.findViewById(R.id.btn_skintone);
        skinToneButton.setTag("skintone");
        skinToneButton.setTypeface(getMainFont());
        skinToneButton.setOnClickListener(this);

        liquifyBodyButton = beautyLayout.findViewById(R.id.btn_liquify_body);
        liquifyBodyButton.setTag("liquify_body");
        liquifyBodyButton.setTypeface(getMainFont());
        liquifyBodyButton.setOnClickListener(this);


        femaleBreastButton = beautyLayout.findViewById(R.id.btn_female_breast);
        femaleBreastButton.setTag("female_breast");
        femaleBreastButton.setTypeface(getMainFont());
        femaleBreastButton.setOnClickListener(this);

        moveModeLabel = rootLayout.findViewById(R.id.tv_move);
        if (moveModeLabel != null) {
            moveModeLabel.setText(getString(R.string.beauty_move_mode));
            layoutHelper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_move_text_size, new TextView[]{
                    moveModeLabel
            });

            moveModeLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        beautyTitleText = rootLayout.findViewById(R.id.tv_beauty_title);
        beautyTitleLayout = rootLayout.findViewById(R.id.ly_beauty_title);
        beautyTitleLayout.setOnClickListener(this);

        guideButton = rootLayout.findViewById(R.id.btn_guide);

        // move the saved menu order to the front of each scroll list
        if (beautyScroll != null) {
            if (beautyMenuNames != null && beautyMenuNames.size() > 0) {
                ViewGroup scrollViewWrapper = (ViewGroup) beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
                for (int j = beautyMenuNames.size() - 1; j >= 0; j--) {
                    String menu = beautyMenuNames.get(j);

                    // Only RippleConstraintLayout children with a non-null tag are matched,
                    // ignoring case. The loop breaks after the first match, so a duplicate tag
                    // moves only one view. A name with no matching view is skipped.
                    for (int i = 0; i < scrollViewWrapper.getChildCount(); i++) {
                        View v = scrollViewWrapper.getChildAt(i);
                        if (v instanceof RippleConstraintLayout) {
                            Object tagObject = v.getTag();
                            if (tagObject != null) {
                                String tag = tagObject.toString();

                                if (tag.equalsIgnoreCase(menu)) {
                                    scrollViewWrapper.removeView(v);
                                    scrollViewWrapper.addView(v, 0);

                                    break;
                                }
                            }
                        }
                    }
                }

                scrollViewWrapper.requestLayout();
            }
        }

        // Same front-reordering as the beauty list, applied to the body menu with its own saved
        // names.
        if (bodyScroll != null) {
            if (bodyMenuNames != null && bodyMenuNames.size() > 0) {
                ViewGroup scrollViewWrapper = (ViewGroup) bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
                for (int j = bodyMenuNames.size() - 1; j >= 0; j--) {
                    String menu = bodyMenuNames.get(j);

                    for (int i = 0; i < scrollViewWrapper.getChildCount(); i++) {
                        View v = scrollViewWrapper.getChildAt(i);
                        if (v instanceof RippleConstraintLayout) {
                            Object tagObject = v.getTag();
                            if (tagObject != null) {
                                String tag = tagObject.toString();

                                if (tag.equalsIgnoreCase(menu)) {
                                    scrollViewWrapper.removeView(v);
                                    scrollViewWrapper.addView(v, 0);

                                    break;
                                }
                            }
                        }
                    }
                }

                scrollViewWrapper.requestLayout();
            }
        }

        canvasWidth = R.drawable.draw_thumb_zoom;
        canvasHeight = R.drawable.progress_horizon;

        int margin = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset);
        int thumbPadding = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset_padding);
        int seekbarMargin = (int) layoutHelper.getDimension(R.dimen.seekbar_margin_lr);

        whiteningPanel = rootView.findViewById(R.id.layout_effect_whitenning_bottom);
        whiteningPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) whiteningPanel.getLayoutParams();
        // Each effect panel takes the shared bottom panel height so all panels line up.
        lp2.height = CameraSettings.bottomPanelHeight;
        layoutHelper.applyTextStyle(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{
                (TextView) rootLayout.findViewById(R.id.tv_whitenning_amount)});
        // Whitening starts at 50, outfocusing at 30 and skin smoothing at 50. These are the
        // initial values passed to the setup helper.
        startPointSeekBar = setupSeekBar(whiteningPanel, R.id.sb_effect_whitenning_one, seekbarMargin, thumbPadding, 50);

        if (CameraSettings.screenSize != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
            // When the screen size is known, the bar is 60% of the screen width and centered on
            // the parent. On a 1080 px wide screen that is 648 px.
            lp.width = (int) (CameraSettings.screenSize.x * 0.6f);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            startPointSeekBar.setLayoutParams(lp);
        }

        startPointSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (filterEngine != null) {
                    // Maps progress to intensity with an offset of 0.3. Progress 0 gives 0.3 and
                    // progress 50 gives 0.8, so the effect is never fully off at the low end.
                    float contrast = ((float) progress) / 100f + 0.3f;
                    filterEngine.setIntensity(contrast);
                    if (engineView != null) {
                        engineView.requestRender();
                    }
                }
            }
        });

        outfocusPanel = rootView.findViewById(R.id.layout_effect_outfocusing_bottom);
        outfocusPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ConstraintLayout.LayoutParams lp3 = (ConstraintLayout.LayoutParams) outfocusPanel.getLayoutParams();
        lp3.height = CameraSettings.bottomPanelHeight;
        layoutHelper.applyTextStyle(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{
                (TextView) rootLayout.findViewById(R.id.tv_outfocusing_amount)});
        blurSeekbar = setupSeekBar(outfocusPanel, R.id.sb_effect_outfocusing_one, seekbarMargin, thumbPadding, 30);

        if (CameraSettings.screenSize != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) blurSeekbar.getLayoutParams();
            lp.width = (int) (CameraSettings.screenSize.x * 0.6f);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            blurSeekbar.setLayoutParams(lp);
        }

        blurSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                // The fade guide is shown only while the thumb is dragged, and only when the draw
                // view is visible. The matching stop callback hides it.
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.showFadeGuide();
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.hideFadeGuide();
                }
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (focusEffectA != null) {
                    //최소값 0.1
                    float radius = Math.min((float) progress / 200f + 0.1f, 0.5f);


                    // Both focus handles receive a further 0.1 on top of the clamped value.
                    // Progress 30 therefore sets 0.35 on the shaders, and the maximum is 0.6. Both
                    // handles must stay in step.
                    focusEffectA.setRadius(0.1f + radius);
                    filterShader.setRadius(0.1f + radius);
                    engineView.requestRender();

                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The on-screen guide uses the radius without the extra 0.1, scaled by the
                        // shorter side of the draw view. With a shorter side of 1000 px and
                        // progress 30, the guide radius is 250 px.
                        int maxSize = Math.min(drawView.getWidth(), drawView.getHeight());

                        int fadeRadius = (int) (maxSize * radius);
                        drawView.setFadeRadius(fadeRadius);
                        drawView.invalidate();
                    }
                }
            }
        });

        cropPanel = rootView.findViewById(R.id.layout_effect_smoothskin_bottom);
        cropPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ConstraintLayout.LayoutParams lp4 = (ConstraintLayout.LayoutParams) cropPanel.getLayoutParams();
        lp4.height = CameraSettings.bottomPanelHeight;

        cropSeekbar = setupSeekBar(cropPanel, R.id.sb_effect_smoothskin_one, seekbarMargin, thumbPadding, 50);
        if (CameraSettings.screenSize != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cropSeekbar.getLayoutParams();
            lp.width = (int) (CameraSettings.screenSize.x * 0.6f);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            cropSeekbar.setLayoutParams(lp);
        }

        layoutHelper.applyTextStyle(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{
                (TextView) rootLayout.findViewById(R.id.tv_smoothskin_amount)});

        cropSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (cropParams != null) {
                    // Zero disables the skin filter outright instead of applying strength 0. Any
                    // other value re-enables it with the interpolated strength.
                    if ((int) progress == 0) {
                        cropParams.setEnabled(false);
                    } else {
                        cropParams.setEnabled(true);
                        cropParams.setStrength(interpolate((int) progress, 0f, 1f));
                    }
                    if (engineView != null) {
                        engineView.requestRender();
                    }
                }
            }
        });

        logoPanel = rootView.findViewById(R.id.layout_logo_wrapper);
        logoView = logoPanel.findViewById(R.id.iv_date);

        drawView = (EditDrawView) rootView.findViewById(R.id.mEditDrawView);
        drawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        drawView.setVisibility(View.INVISIBLE);
        drawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While saving is in progress the draw view passes touches through without
                // handling them.
                if (progressBar.isShown())
                    return false;
                try {
                    // Scale detection runs for every touch, before the panel check, so it sees
                    // each event even when the focus panel is hidden.
                    scaleDetector.onTouchEvent(event);
                    if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                        // Pressing down turns both focus handles off so the unblurred image shows
                        // while the focus point moves. Lifting the finger turns them back on. Both
                        // handles are toggled together.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (focusEffectA != null) {
                                focusEffectA.setEnabled(false);
                                filterShader.setEnabled(false);
                                engineView.requestRender();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (focusEffectA != null) {
                                focusEffectA.setEnabled(true);
                                filterShader.setEnabled(true);
                                engineView.requestRender();
                            }
                        }
                        // Movement is tracked only while the focus panel is visible. The touch is
                        // then consumed; otherwise it falls through.
                        moveDetector.onTouchEvent(event);
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        filterPanel = rootView.findViewById(R.id.layout_sb);
        intensitySeekbar = rootView.findViewById(R.id.sb_strength);
        intensitySeekbar.setTypeface(ContextUtil.getTypeface(getContext()));
        intensitySeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb_b));
        intensitySeekbar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        intensitySeekbar.setSuffix("%");
        intensitySeekbar.setMagnetic(false);
        intensitySeekbar.setRangeColor(0xFF454545);
        intensitySeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                // The current filter is saved as a favorite once per drag, when the thumb is
                // released, not on every progress step.
                if (filterManager != null)
                    filterManager.favoriteCurrent();
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // Strength changes are ignored when no filter is selected. When one is, the seek
                // bar value, the filter and the manager all get the same integer progress.
                FilterEffect selectedFilter = FilterEffect.FilterEffectHolder.getInstance();
                if (selectedFilter != null) {
                    intensitySeekbar.setValue((int) progress, false);
                    selectedFilter.setStrength((int) progress);
                    if (filterManager != null)
                        filterManager.setCurrentStrength((int) progress);
                }
            }
        });

        beautySeekBar = rootView.findViewById(R.id.sb_beauty);
        beautySeekBar.setVisibility(View.VISIBLE);
        beautySeekBar.setTypeface(ContextUtil.getTypeface(getContext()));
        beautySeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // The beauty seek bar sends every progress step directly to applyFilter as an
                // integer.
                applyFilter((int) progress);
            }
        });
        // The zero position is labeled "OFF", and the thumb snaps, unlike the filter strength bar,
        // which is set non-magnetic.
        beautySeekBar.setZero("OFF");
        beautySeekBar.setMagnetic(true);
        beautySeekBar.setRangeColor(0xFF454545);
        beautySeekBar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        beautySeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb_b));
        beautySeekBar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek_b));


        guideLayout = rootViewInternal.findViewById(R.id.ly_guide);
        // The guide layout may be absent from the inflated view, so its click listener is attached
        // only when it exists.
        if (guideLayout != null)
            guideLayout.setOnClickListener(this);
        guideVideo = rootViewInternal.findViewById(R.id.video_guide);
        guideText = rootViewInternal.findViewById(R.id.tv_guide);

        Logger.error("end");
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
      filterLabelLayout.setMinimumHeight(CameraSettings.panelHeight);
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

    if (beautyLayout != null) {
      ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) beautyLayout.getLayoutParams();
      param.height = CameraSettings.panelHeight + CameraSettings.barHeight;
      beautyLayout.setLayoutParams(param);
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
    if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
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
        if (toolScroll != null) {
          toolScroll.setScrollX(0);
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

        beautyLayout.setVisibility(View.VISIBLE);

        if (fadeInAnimation == null && getActivity() != null) {
          fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        }

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            isAnimating = true;
            beautyLayout.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            beautyLayout.setVisibility(View.VISIBLE);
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
        beautyLayout.clearAnimation();
        beautyLayout.startAnimation(fadeInAnimation);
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
          beautyLayout.setVisibility(View.GONE);
          isAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      beautyLayout.clearAnimation();
      beautyLayout.startAnimation(fadeOutAnimation);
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
        if (colorAdjuster != null) {
          colorAdjuster.setValue(value + 50);
        }
        break;
      case R.id.sb_vibrance:
        if (levelAdjuster != null) {
          levelAdjuster.setValue(value + 50);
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
        if (saturationAdjuster != null) {
          saturationAdjuster.setValue(value + 50);
        }
        break;
      case R.id.sb_noise:
        if (sharpenAdjuster != null) {
          sharpenAdjuster.setValue(value + 50);
        }
        break;
      case R.id.sb_vinet:
        if (vignetteAdjuster != null) {
          vignetteAdjuster.setValue(value);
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

    private Uri toShareUri(Uri inputFileUri){
        // Below Nougat the input URI is returned unchanged. From Nougat on it is turned into a
        // FileProvider content URI under the package's ".provider" authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            String sdCardPath = StorageUtils.getSecondaryStoragePath(getActivity());
            // A string containment test on the whole URI decides the branch; any URI text holding
            // the secondary storage path counts as SD card.
            boolean isSdcard = inputFileUri.toString().contains(sdCardPath);
            Logger.error("tomas Nougat file share, is from Sd ? " + isSdcard);

            if(isSdcard){ // file on SD card: copy it into the cache and share that copy

                // Only a ".png" ending keeps PNG; every other input is copied as ".jpg".
                String fileExtention = ".jpg";
                if(inputFileUri.toString().endsWith(".png"))
                {
                    fileExtention = ".png";
                }
                if(copyToCache(getActivity(),inputFileUri,fileExtention)){
                    // The cache copy always has the same name plus extension, so each share
                    // overwrites the previous copy.
                    inputFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".provider", new File(getActivity().getCacheDir(), "/sharedPicture"+fileExtention));
                } else {
                    // On copy failure the original file URI is returned unchanged.
                    Logger.error("tomas fail to create file");

                }

            } else { // private path conversion - just use content uri

                // Splitting on the external storage root keeps only the part after it. For
                // "/storage/emulated/0/DCIM/a.jpg" the last piece is "/DCIM/a.jpg", which is then
                // rebuilt as a file under that root for the provider.
                String[] splitUri = inputFileUri.toString().split(Environment.getExternalStorageDirectory().toString());
                if(splitUri != null && splitUri.length > 0 ) {
                    inputFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".provider", new File(Environment.getExternalStorageDirectory(), splitUri[splitUri.length - 1]));
                } else {
                    Logger.error("tomas fail to make content uri");
                }
            }

            Logger.error("tomas converted uri : " + inputFileUri);
        }

        return inputFileUri;

    }

    private void saveOrExit() {
        // Album edits and edits with the logo off ask through a dialog first. Other cases save at
        // once.
        if (fromAlbum || !logoEnabled) {
            showSaveDialog();
        } else {
            startSave();
        }
    }

    private void saveEditedImage() {

        if (CameraSettings.lastImagePath != null) {
            editImageUri = getMediaUriForPath(CameraSettings.lastImagePath);
        }


        // With the logo on and not from the album, this only restores the UI. No save is issued on
        // this path.
        if (!fromAlbum && logoEnabled) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            setRippleListeners(true);
        } else {
            Logger.error("start " + (CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled()));
            if (CameraSettings.lastBitmap != null && (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled())) {


                long currentTime = System.currentTimeMillis();
                Logger.error("datataken : " + currentTime);
                // With the logo off, the path, output name and time stamp are taken from the last
                // image URI. The MediaStore _ID is stored in frameCount when the path is already
                // indexed.
                if(!logoEnabled){
                    File file = new File(CameraSettings.lastImageUri.getPath());
                    CameraSettings.lastImagePath = file.getPath();
                    CameraSettings.outputPath = file.getName();
                    CameraSettings.videoPath = String.valueOf(currentTime);

                    Uri uri = Uri.parse(file.getPath());
                    String imagePath = uri.getPath();

                    Cursor cur = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{imagePath}, null);
                    // The cursor is closed only when it has rows; an empty cursor is left open.
                    if(cur != null && cur.getCount() > 0){
                        cur.moveToNext();
                        CameraSettings.frameCount = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
                        cur.close();

                    }
                }
                // The logo is stamped only when the logo view is visible. Save info is null when
                // no logo controller exists.
                editController.save(getActivity(), currentTime, CameraSettings.lastBitmap, getActivity().getContentResolver()
                        , (CameraSettings.isGeoTag ? CameraSettings.lastLocation : null), CameraSettings.lastImagePath
                        , CameraSettings.outputPath, (logoController != null? logoController.getSaveInfo():null), logoScale, CameraSettings.videoPath, logoView != null && logoView.getVisibility() == View.VISIBLE);
            } else {
                Logger.errorWithArgs("TAG", "!#!# C.imgBitmap is null");
            }
        }
    }

    private void saveImageToStorage() {
        Logger.error("saveImage start " + (CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled()));
        // Without the engine view the save is reported as failed. It is posted so the callback
        // runs after this method returns.
        if (engineView == null) {
            Logger.errorWithArgs("TAG", "!#!# saveImage() mGPUImageView is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageSaved(null, CameraSettings.lastBitmap);
                }
            });
            return;
        }

        // A missing or recycled shared bitmap is reported as a failed save on the handler rather
        // than throwing here.
        if (CameraSettings.lastBitmap == null || (CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled())) {
            Logger.errorWithArgs("TAG", "!#!# saveImage() C.imgBitmap is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageSaved(null, CameraSettings.lastBitmap);
                }
            });
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        long currentTime = System.currentTimeMillis();
        String output = CameraUtils.createImageFileName(currentTime);

        Logger.error("datataken : " + currentTime);
        if (output != null && !output.isEmpty()) {
            // A built name lacking ".png" or ".jpg" gets ".jpg"; a null or empty name is passed on
            // as is.
            if (!output.endsWith(".png") && !output.endsWith(".jpg")) {
                output += ".jpg";
            }
        }
        // Location is only attached when isGeoTag is set; both calls are otherwise identical.
        if (CameraSettings.isGeoTag) {
            editController.save(CameraSettings.lastBitmap, getActivity().getContentResolver(),
                    output, currentTime, CameraSettings.lastLocation, CameraSettings.defaultDirPath,
                    output, this, (logoController != null? logoController.getSaveInfo():null), logoScale, logoView != null && logoView.getVisibility() == View.VISIBLE);
        } else {
            editController.save(CameraSettings.lastBitmap, getActivity().getContentResolver(),
                    output, currentTime, null, CameraSettings.defaultDirPath,
                    output, this, (logoController != null? logoController.getSaveInfo():null), logoScale, logoView != null && logoView.getVisibility() == View.VISIBLE);
        }
        // Shared resources are recycled right after the save call is issued. Anything the save
        // still needs must not be among them.
        ResourceRecycler.recycleAll();
    }

    private void startSave() {

        saveImageToStorage();
    }

    /**
     * The content URI found or inserted here is only assigned to the local parameter, so callers
     * see no result. A missing file ends the method without inserting.
     */
    private void registerMediaUri(Uri uri){
        try {
            if(uri != null) {
                File file = null;
                file = new File(uri.getPath());

                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                         new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                        new String[]{file.getPath()}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    uri = Uri.withAppendedPath(baseUri, "" + id);
                    cursor.close();

                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        uri = (getContext()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    } else {
                        return;
                    }
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the MediaStore content URI for a path. When the path is not indexed but the file
     * exists, a new row is inserted. It returns null for a null path, a missing file, or any
     * exception.
     */
    private Uri getMediaUriForPath(String path){
        try {
            if (path != null) {
                File file = null;
                file = new File(path);

                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                        new String[]{file.getPath()}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    cursor.close();
                    // The URI is built as the external images base plus the row _ID, e.g.
                    // ".../media/42".
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    return Uri.withAppendedPath(baseUri, "" + id);

                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        return (getContext()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    } else {
                        return null;
                    }
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onImageSaved(Uri uri, Bitmap result) {
        if(uri != null){
            registerMediaUri(uri);
        }
        if (progressBar != null) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
        if(sidePanel != null){
            if(sidePanel.getVisibility() == View.VISIBLE) {
                animateEditPanel(false);
            }
        }
        if(beautyLayout != null){
            if(beautyLayout.getVisibility() == View.VISIBLE) {
               animateFilterPanel(false,false);
            }
        }

        // This branch runs when the logo is on but no guide name is set, or when shareAfterSave is
        // set. Otherwise the fragment either finishes or shows the save path and finishes later.
        if ((logoEnabled && guideName == null) || shareAfterSave) {
            // layout not ready yet: keep the result until it is
            if(!mIsLayoutComplete) {
                hasPendingUri = true;
                isSaving = result != null && !result.isRecycled();
                pendingUri = uri;
                return;
            }
            setSaveState(SaveState.SAVED);
            // A null or recycled bitmap is reported to handleSaveResult as a failed save.
            handleSaveResult(uri, result != null && !result.isRecycled());
        } else {

            if(getActivity() != null) {

                Boolean goAlbum = true;
                // While previewing, the activity finishes at once with RESULT_OK unless
                // needsRefresh asks for the album path.
                if (CameraSettings.isPreviewing) {
                    if (needsRefresh) {
                        goAlbum = true;
                    } else {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        goAlbum = false;
                    }
                }

                if (goAlbum) {
                    // "%" in the notice text is replaced by the visible save path from
                    // preferences, falling back to the default image directory.
                    final String out = preferences.getString("imageSavePathVisible", CameraSettings.imageDirPath);
                    // Buttons stay disabled until the activity finishes, so a second save cannot
                    // start in between.
                    setButtonEnabled(false);
                    hasChanges = true;
                    showToast(getString(R.string.edit_save_noti).replace("%", out));

                    // The 3000 ms value sets the wait before onComplete finishes the activity. The
                    // check there covers the fragment being detached meanwhile.
                    Observable.timer(3000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.computation())
                            .subscribe(new Observer<Long>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(Long value) {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onComplete() {
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            });
                }
            }
        }


    }

    private void handleSaveResult(Uri uri, boolean result) {
        Logger.error("result bitmap : " + result);
        if(listener != null) {
            listener.onHide();
        }
        if (!result) {
            if (getActivity() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            showToast(getString(R.string.saved));
            // A successful save sets isGifMode on the shared settings; other screens read it from
            // there.
            CameraSettings.isGifMode = true;

            if (uri != null) {
                editImageUri = uri;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Album edits report the new URI, optionally reload the album, then free the shared
            // bitmap. After this, lastBitmap is null for later saves.
            if (fromAlbum) {
                if (uriListener != null) {
                    uriListener.onSaved(uri);
                }
                if (needsRefresh) {
                    ((ActivityAlbum) getActivity()).loadAlbum(new ActivityAlbum.AlbumLoadCallback() {
                        @Override
                        public void onFinished() {
                            if(getActivity() == null) {
                                return;
                            }
                            if(getActivity().getSupportFragmentManager() == null){
                                return;
                            }
                            FragmentGridAlbum fragment = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (fragment != null) {
                                fragment.notifyDataChanged();
                                List data = fragment.getItems();
                                ArrayList tempData = new ArrayList<>(data);
                                // The loop walks backwards so removing by index does not skip the
                                // following item.
                                for (int i = tempData.size()-1; i >= 0; i--){
                                    // Disabled items and ad-supported album items are
                                    // dropped before the detail pager gets the list.
                                    if(!((FlexibleItem) tempData.get(i)).isEnabled()){
                                        tempData.remove(i);
                                    } else if(tempData.get(i) instanceof AlbumItem && ((AlbumItem)tempData.get(i)).isAdSupported()){
                                        tempData.remove(i);
                                    }
                                }

                                FragmentAlbumDetail albumDetailFrag = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (albumDetailFrag != null) {

                                    albumDetailFrag.replaceDataList(tempData);
                                    albumDetailFrag.refreshPages();
                                    // The detail view jumps to the first page after the list is
                                    // replaced.
                                    albumDetailFrag.selectPage(0);
                                }
                            }
                        }
                    });
                }

                fromEdit = false;

                if (CameraSettings.lastBitmap != null) {
                    if (!CameraSettings.lastBitmap.isRecycled()) {
                        CameraSettings.lastBitmap.recycle();
                    }
                    CameraSettings.lastBitmap = null;
                }
                hideGpuImage();
            }

            // A pending share runs only after a successful save, and the flag is cleared so it
            // fires once.
            if (shareAfterSave) {
                shareImage();
                shareAfterSave = false;
            }
        }
    }

    public void onFileSaved(Uri uri, boolean hasPath) {
        Logger.error("tomas");
        // The uri is dereferenced before any check, so a null uri fails here.
        Logger.error("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + hasPath);
        if (getActivity() == null) {
            return;
        }
        // The shared bitmap is recycled but not set to null, so later code must test isRecycled.
        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
            CameraSettings.lastBitmap.recycle();
        }
        ResourceRecycler.recycleAll();
        getActivity().finish();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(final View v) {
        // While the progress indicator is visible, every click is ignored. This keeps a second tap
        // from starting another load or fragment before the one in flight ends.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
        }

        // A running animation blocks clicks only while logoEnabled is true. With the logo
        // disabled, taps go through even during an animation.
        if (isAnimating && logoEnabled) {
            return;
        }

        // While a tool is active and any of these sub-editors is still attached, every button is
        // ignored. This keeps two editors from opening on top of each other. Rotate, crop, tilt,
        // auto beauty and smile are not in this list, so they do not block.
        if (hasActiveTool) {
            if (getMosaicFragment() != null || getFaceLiftFragment() != null || getNoseFragment() != null || getBlurFragment() != null || getEyeFragment() != null || getBreastFragment() != null || getDarkCircleFragment() != null || getSpringFragment() != null || getSmileFragment() != null || getWaistFragment() != null || getPelvisFragment() != null) {
                return;
            }
        }

        // Until the bitmap is ready, clicks are dropped. This applies only when the logo is
        // enabled and ad clicks are not allowed. Either flag lets clicks through before the image
        // has loaded.
        if (!bitmapReady && logoEnabled && !allowAdClick) {
            return;
        }

        // When opened from the album, or with the logo disabled, a second watermark tap shows a
        // toast and stops if a logo is already visible. This check runs before the analytics
        // event, so such taps are never logged.
        if (v.getId() == R.id.btn_watermark) {
            if (fromAlbum || !logoEnabled) {
                if (logoController != null && this.isLogoVisible) {
                    showToast(getContext().getString(R.string.watermark_already_applied_in_edit));
                    return;
                }
            }
        }

        // Analytics are sent only for ripple layouts, and the label comes from the first child,
        // which is cast to a TextView. If that child is not a TextView, the cast throws, the
        // exception is caught and logged, and the click is still handled.
        try {
            if (v != null && v instanceof RippleConstraintLayout) {
                final TextView view = (TextView) ((RippleConstraintLayout) v).getChildAt(0);
                EventTracker.getInstance(getActivity()).logEvent("Edit_Click", view.getText().toString(), "Click", fromAlbum ? "album" : "extern");
                Logger.error("sendFirebaseAnalytics send success edit click " + view.getText().toString() + " / " + (fromAlbum ? "album" : "extern"));
            }
        } catch (Exception e) {
            Logger.error("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }

        switch (v.getId()) {
            case R.id.btn_edit_cancel:
                // cancelEdit belongs to JPActivity, so the host activity has to be one. The null
                // check covers a fragment that is no longer attached.
                if (getActivity() != null) {
                    ((JPActivity) getActivity()).cancelEdit();
                }

                break;

            case R.id.btn_watermark:
                // If the logo editor is already showing, the click returns before the progress
                // indicator is shown, so it never gets left visible.
                if (isLogoShowing()) {
                    return;
                }

                if (progressBar != null) {
                    if (progressBar.getVisibility() != View.VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);
                }

                try {
                    EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "watermark");
                } catch (java.lang.Exception e) {
                    Crashlytics.logException(e);
                }

                // If the shared bitmap is missing or recycled, the image is reloaded first, and
                // the logo fragment opens only in onLoaded. The early return skips the title setup
                // below, so that path shows no watermark title. Both callbacks hide the progress
                // indicator, so a cancelled load does not leave it on screen.
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    loadExternalImageAsync(new PanelListener() {
                        @Override
                        public void onLoaded() {
                            showFragment("frag_logo", false);

                            if (progressBar != null) {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (progressBar != null) {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    return;
                }

                // Only beautyTitleLayout is null-checked, but beautyTitleText and guideButton are
                // used inside too. All three are expected to be set together.
                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.edit_watermark);
                    guideButton.setVisibility(View.GONE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                showFragment("frag_logo", false);

                if (progressBar != null) {
                    if (progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                }

                break;

            case R.id.btn_save:
                saveFromSource();
                break;
            case R.id.btn_share:
                shareImage();
                break;
            case R.id.btn_delete:
                deleteImage();
                break;

            case R.id.btn_rotate:
                // Every tool that edits pixels needs the shared bitmap to be present and not
                // recycled. Without it the click does nothing and logs nothing.
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (engineView == null) {
                    return;
                }

                // A fragment lookup that is not null means this editor is already open. A repeat
                // tap then does nothing and does not log a second start event.
                if (getRotateFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "rotate");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.rotation);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_rotate", false);
                }

                break;

            case R.id.btn_crop:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getCropFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "crop");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.crop);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_crop", false);
                }

                break;

            case R.id.btn_color_setting:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (engineView == null) {
                    return;
                }

                // Reopening adjust while it is showing would replace the shader and reset the
                // params below, so the tap is ignored.
                if (isAdjustShowing()) {
                    return;
                }

                try {
                    EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "adjust");
                } catch (java.lang.Exception e) {
                    Crashlytics.logException(e);
                }

                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.adjust);
                    guideButton.setVisibility(View.GONE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                showFragment("frag_adjust", false);

                // These values are the neutral settings: brightness and sharpness 0, contrast and
                // saturation 1. Each time adjust opens, the image starts with no visible change.
                AdjustParams adjustParams = new AdjustParams();
                adjustParams.addType(AdjustParams.Type.SHARPEN);
                adjustParams.addType(AdjustParams.Type.BRIGHTENESS);
                adjustParams.addType(AdjustParams.Type.SATURATION);
                adjustParams.addType(AdjustParams.Type.CONTRAST);
                adjustParams.addType(AdjustParams.Type.VIGNETTE);

                adjustParams.setBrightness(0.0f);
                adjustParams.setContrast(1.0f);
                adjustParams.setSaturation(1.0f);
                adjustParams.setSharpness(0.0f);

                ColorParams colorParams = new ColorParams();
                LevelParams levelParams = new LevelParams();

                // The shader and all the adjusters share the same params objects. A change made
                // through any adjuster then reaches the shader that is rendering.
                engineView.setShader(new AdjustShader(adjustParams, colorParams, levelParams));

                Logger.error("button color setting : " + (CameraSettings.lastBitmap != null) + " " + (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()));

                // The adjusters are made once and then reused. On later opens they are pointed at
                // the new params objects, so they never keep a link to params the shader no longer
                // uses.
                if (brightnessAdjuster == null) {
                    brightnessAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.BRIGHTENESS);
                    contrastAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.CONTRAST);
                    saturationAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.SATURATION);
                    sharpenAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.SHARPEN);
                    vignetteAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.VIGNETTE);
                    colorAdjuster = new ImageFilter(colorParams);
                    levelAdjuster = new ImageFilter(levelParams);
                } else {
                    brightnessAdjuster.setParams(adjustParams, AdjustParams.Type.BRIGHTENESS);
                    contrastAdjuster.setParams(adjustParams, AdjustParams.Type.CONTRAST);
                    saturationAdjuster.setParams(adjustParams, AdjustParams.Type.SATURATION);
                    sharpenAdjuster.setParams(adjustParams, AdjustParams.Type.SHARPEN);
                    vignetteAdjuster.setParams(adjustParams, AdjustParams.Type.VIGNETTE);
                    colorAdjuster.setParams(colorParams, null);
                    levelAdjuster.setParams(levelParams, null);
                }

                break;

            case R.id.btn_edit_ok:
                // A zero alpha on the OK button means it is hidden, so a tap on it is handled as a
                // cancel by re-entering this method with the cancel button's view. That second
                // pass runs every guard above again.
                if (okButton.getAlpha() > 0) {
                    finishEditIfReady();
                } else {
                    onClickView(cancelButton);
                }
                break;

            // Both liquify buttons set faceLiftPending and then fall through into the face-lift
            // case on purpose. So all three ids open the same screen, and only the liquify ones
            // set the flag. Adding a break here would stop them from opening it.
            case R.id.btn_liquify:
            case R.id.btn_liquify_body:
                faceLiftPending = true;
            case R.id.btn_facelift:
                onBeautyClick();
                break;

            case R.id.btn_edit_body:
            case R.id.btn_edit_beauty:
                // One case serves both the beauty and body buttons. The id decides the analytics
                // event name and which panel mode animateFilterPanel opens.
                if (beautyLayout == null) {
                    return;
                }

                // A visible shadow view blocks the click. Tapping while the panel is already
                // visible closes it instead, without logging or showing progress.
                if (shadowView != null) {
                    if (shadowView.getVisibility() == View.VISIBLE) {
                        return;
                    }
                }

                if (beautyLayout.getVisibility() == View.VISIBLE) {
                    animateFilterPanel(false, false);
                    break;
                }

                try {
                    EventTracker.getInstance(getActivity()).logTypedEvent(v.getId() == R.id.btn_edit_beauty ? "beauty_click" : "body_click", EventTracker.EventType.ACTION);
                } catch (java.lang.Exception e) {
                    Crashlytics.logException(e);
                }

                if (progressBar != null) {
                    if (progressBar.getVisibility() != View.VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);
                }

                // With no usable bitmap, a toast is shown only when there are unsaved edits
                // (NEED_SAVE). It warns that those edits are lost before the image reloads.
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    if (saveState == SaveState.NEED_SAVE) {
                        showToast(true, getString(R.string.error_edit_bitmap_recycle));
                    }

                    loadExternalImageAsync(new PanelListener() {
                        @Override
                        public void onLoaded() {
                            // Inside the callback, v is the final parameter, so the id check still
                            // picks beauty or body after the async load.
                            animateFilterPanel(true, v.getId() == R.id.btn_edit_beauty);
                            // navigationMode starts at -1, so handleMenuAction receives -1 until
                            // something else sets it.
                            handleMenuAction(navigationMode);
                            if (progressBar != null) {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (progressBar != null) {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // The GPU image is shown before the panel animates in, so the engine view
                    // already holds the current bitmap when the panel opens.
                    showGpuImage();

                    animateFilterPanel(true, v.getId() == R.id.btn_edit_beauty);

                    handleMenuAction(navigationMode);

                    if (progressBar != null) {
                        if (progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                }

                // Opening the panel stops the animated ad icon on the main bar and starts the one
                // in the beauty bar. The casts assume both backgrounds are AnimationDrawables. Any
                // exception is caught here so it cannot break the click.
                try {
                    if (adIconImage != null) {
                        final AnimationDrawable animationDrawable = (AnimationDrawable) adIconImage.getBackground();
                        if (animationDrawable != null && animationDrawable.isRunning()) {
                            animationDrawable.stop();
                        }
                    }

                    if (adIconBeautyImage != null) {
                        final AnimationDrawable animationDrawable = (AnimationDrawable) adIconBeautyImage.getBackground();
                        if (animationDrawable != null && !animationDrawable.isRunning()) {
                            animationDrawable.start();
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.btn_outfocusing:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (engineView == null) {
                    return;
                }

                // The outfocus panel is set up only when it is not already visible. A repeat tap
                // keeps the user's blur and focus settings.
                if (outfocusPanel != null && outfocusPanel.getVisibility() != View.VISIBLE) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "focusing");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    // Ripple listeners are turned off while the outfocus panel is open.
                    setRippleListeners(false);

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.focusing);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    animateViewVisibility(true, outfocusPanel);

                    setOutfocusFilter();

                    // The blur starts at 30 each time the panel opens.
                    blurSeekbar.setValue(30.0d);

                    // The ratio is capped at 0.4, so with the start value of 0.5 it is 0.4. Both
                    // focus handles get 0.4 + 0.1 = 0.5, while the overlay circle uses the 0.4
                    // ratio itself. On a 1080 by 1920 view that gives a fade radius of 1080 * 0.4
                    // = 432 px.
                    float circleRadiusRatio = 0.5f;
                    circleRadiusRatio = Math.min(0.4f, circleRadiusRatio);

                    focusEffectA.setRadius(circleRadiusRatio + 0.1f);
                    filterShader.setRadius(circleRadiusRatio + 0.1f);

                    engineView.requestRender();

                    if (drawView != null) {
                        drawView.setVisibility(View.VISIBLE);
                        drawView.setMode(engineView.getFinalWidth(), engineView.getFinalHeight());

                        // getWidth and getHeight are read right after setVisibility(VISIBLE). If
                        // the view has not been laid out yet, both are 0, and the centre and
                        // radius come out as 0.
                        int radius = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * circleRadiusRatio);

                        drawView.setFadeXY(drawView.getWidth() / 2, drawView.getHeight() / 2);
                        drawView.setFadeRadius(radius);
                    }
                }

                break;
            case R.id.btn_bulge_eye:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getEyeFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "eye");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    // Beauty tools such as eye, darkcircle and smile show the guide button, and
                    // edit tools hide it. The title bar tap below plays a guide only while that
                    // button is visible.
                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.bulge_eye);
                        guideButton.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_eye", false);
                }

                break;
            case R.id.btn_noselift:
                onNoseClick();
                break;
            case R.id.btn_whitenning:
                onWhiteningClick();
                break;
            case R.id.btn_smoothskin:
                onSofteningClick();
                break;
            case R.id.btn_darkcircle:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getDarkCircleFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "darkcircle");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.darkcircle);
                        guideButton.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_darkcircle", false);
                }

                break;
            // Whitening and smooth skin play their own guide videos, and the first visible panel
            // wins. Any other tool posts the current guide step and count on the event bus. Both
            // start at -1 until they are set.
            case R.id.ly_beauty_title:
                if (guideButton != null) {
                    if (guideButton.getVisibility() == View.VISIBLE) {
                        if (whiteningPanel != null) {
                            if (whiteningPanel.getVisibility() == View.VISIBLE) {
                                playGuideVideo(R.raw.guide_whitening, R.string.guide_whitening);
                                break;
                            }
                        }

                        if (cropPanel != null) {
                            if (cropPanel.getVisibility() == View.VISIBLE) {
                                playGuideVideo(R.raw.guide_softening, R.string.guide_softning);
                                break;
                            }
                        }

                        EventBus.getInstance().post(new IntPair(lastGuideVideoRes, lastGuideTextRes));
                    }
                }
                break;
            case R.id.btn_edit_sticker:
                onStickerClick();
                break;
            case R.id.btn_edit_edit:
                showEdit();
                break;
            case R.id.btn_edit_filter:
                onFilterClick();
                break;
            case R.id.btn_female_abs:
                onFemaleAbsClick();
                break;
            case R.id.btn_pelvis:
                onPelvisClick();
                break;
            case R.id.btn_male_abs:
                onMaleAbsClick();
                break;
            case R.id.btn_spring:
                onSpringClick();
                break;
            case R.id.btn_female_breast:
                onFemaleBreastClick();
                break;
            case R.id.btn_pecs:
                onPecsClick();
                break;
            case R.id.btn_smile:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getSmileFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "smile");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.smile);
                        guideButton.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_smile", false);
                }

                break;
            case R.id.btn_mosaic:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                // The mosaic button opens "frag_mosaic" only while no mosaic fragment is shown.
                if (getMosaicFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "mosaic");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.mosaic);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_mosaic", false);
                }

                break;
            case R.id.btn_sexy:
                onSexyClick();
                break;
            case R.id.btn_skintone:
                showSkintone("frag_skintone");
                break;
            case R.id.btn_waist:
                onWaistClick();
                break;
            case R.id.btn_beauty_automation:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (engineView == null) {
                    return;
                }

                if (getAutoBeautyFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "auto");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.auto_beauty);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_autobeauty", false);
                }

                break;
            case R.id.btn_remove_mean:
                onBlemishClick();
                break;
            // A tap on the guide layout acts like the back key, which closes the guide.
            case R.id.ly_guide:
                onBackPressed();
                break;
            case R.id.btn_edit_tilt:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getTiltFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "tilt");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.tilt);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_tilt", false);
                }

                break;
            default:
                break;
        }
    }

    private void showEdit() {
        // A visible shadow view blocks this entry point, so taps made while an overlay is up are
        // ignored.
        if (shadowView != null && shadowView.getVisibility() == View.VISIBLE){
            return;
        }

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("edit_click", EventTracker.EventType.ACTION);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // A tap on the open side panel closes it instead of reloading, so the edit button toggles
        // the panel.
        if (sidePanel.isShown()) {
            animateEditPanel(false);
            return;
        }

        // The spinner is shown before the bitmap check so it covers the async load. Every path
        // below hides it again: the else branch, onLoaded and onCancel.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // A null or recycled shared bitmap means the image must be reloaded before the panel can
        // open. The panel animates and the spinner hides only in onLoaded once loading succeeds;
        // onCancel only hides the spinner.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            // The error toast appears only when unsaved edits were pending, because those edits
            // are lost with the recycled bitmap.
            if (saveState == SaveState.NEED_SAVE) {
                showToast(true, getString(R.string.error_edit_bitmap_recycle));
            }
            loadExternalImageAsync(new PanelListener() {
                @Override
                public void onLoaded() {
                    animateEditPanel(true);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // The bitmap is still valid, so the GPU preview is shown synchronously and no load is
            // needed.
            showGpuImage();
            animateEditPanel(true);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void onStickerClick() {
        if(engineView == null){
            return;
        }

        if (shadowView != null && shadowView.getVisibility() == View.VISIBLE){
            return;
        }

        // Returns if a sticker screen is already showing, so it is not opened twice.
        if (isStickerShowing()) {
            return;
        }

        try {
            EventTracker.getInstance(getActivity()).logTypedEvent("sticker_click", EventTracker.EventType.ACTION, "click_source", "edit");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Reload path for stickers. The title layout is set only in the synchronous branch, so
        // after an async reload the title is not updated.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            loadExternalImageAsync(new PanelListener() {
                @Override
                public void onLoaded() {
                    setSaveButtonShown(true);
                    showFragment("frag_sticker", false);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            showGpuImage();
            // The save button is shown before the sticker fragment opens so that placed stickers
            // can be saved.
            setSaveButtonShown(true);
            if (beautyTitleLayout != null) {
                beautyTitleText.setText(R.string.sticker);
                guideButton.setVisibility(View.GONE);
                beautyTitleLayout.setVisibility(View.VISIBLE);
            }
            showFragment("frag_sticker", false);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void onFilterClick() {
        if(engineView == null){
            return;
        }

        if (shadowView != null && shadowView.getVisibility() == View.VISIBLE){
            return;
        }

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("filter_click", EventTracker.EventType.ACTION, "click_source", "edit");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The filter screen uses the same reload-or-show pattern as stickers, without touching the
        // save button.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            loadExternalImageAsync(new PanelListener() {
                @Override
                public void onLoaded() {
                    showFragment("frag_filter", false);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            showGpuImage();
            if (beautyTitleLayout != null) {
                beautyTitleText.setText(R.string.filter);
                guideButton.setVisibility(View.GONE);
                beautyTitleLayout.setVisibility(View.VISIBLE);
            }
            showFragment("frag_filter", false);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void onBeautyClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            // The flag is cleared even though nothing opens, so a later tap with a valid bitmap
            // opens face-lift rather than liquify.
            faceLiftPending=false;
            return;
        }
        // Returns if a face-lift fragment already exists, so repeated taps never stack a second
        // copy.
        if (getFaceLiftFragment() != null) {
            return;
        }
        // The analytics sub_category follows the same flag as the title below: "liquify" when the
        // flag is set, "facelift" otherwise, so both branches must change together.
        if (faceLiftPending) {
            try {
                EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "liquify");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            try {
                EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "facelift");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(faceLiftPending ? R.string.liquify : R.string.face_lift);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_facelift", false);
    }

    private void onSpringClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getSpringFragment() != null) {
            return;
        }
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "spring");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.spring);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_spring", false);
    }

    private void onWaistClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getWaistFragment() != null) {
            return;
        }
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "waist");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.waist);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_waist", false);
    }

    private void onPelvisClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getPelvisFragment() != null) {
            return;
        }
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "pelvis");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.pelvis);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_pelvis", false);
    }

    private void onNoseClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getNoseFragment() != null) {
            return;
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.nose_lift);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }

        // The nose screen opens before its event is logged, so a failure in logging never blocks
        // the screen. The blemish screen does the same.
        showFragment("frag_nose", false);

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "nose");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    private void onWhiteningClick() {
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled() || engineView == null) {
            return;
        }

        // Returns if the panel is missing or already visible. This keeps the filter and the slider
        // from being reset while whitening is in use.
        if (whiteningPanel == null || whiteningPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        // Ripple listeners are turned off while the inline whitening panel is open. They are not
        // restored in this method.
        setRippleListeners(false);

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.whitenning);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        animateViewVisibility(true, whiteningPanel);
        // The filter is attached before the slider is zeroed, so the value 0.0 applies to the
        // whitening filter rather than to a previous one.
        setWhiteningFilter();
        startPointSeekBar.setValue(0.0);

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "whitening");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void onFemaleAbsClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "fabs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_female_abs);
            // The guide button follows the "is_enable_abs_guide" preference, which defaults to
            // true. The abs, breast and pecs screens share this one key.
            guideButton.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_female_abs", false);
    }

    private void onMaleAbsClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "mabs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_male_abs);
            guideButton.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_male_abs", false);
    }

    private void onFemaleBreastClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "female_breast");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_female_breast);
            guideButton.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_female_breast", false);
    }

    private void showSkintone(String tag) {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "skintone");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.abs_edit_skintone);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        // The caller passes the fragment tag, so one title and one analytics event serve every
        // skintone variant.
        showFragment(tag, false);
    }

    private void onPecsClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "pecs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_pecs);
            guideButton.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_chest", false);
    }

    private void onSexyClick() {
        try {
            EventTracker.getInstance(getContext()).logTypedEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "sexy");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.edit_sexy);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_breast", false);
    }

    private void onBlemishClick(){
        // The duplicate check uses the blur fragment, because blemish editing is hosted under
        // "frag_blur".
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || getBlurFragment() != null) {
            return;
        }

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.blemishes);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_blur", false);

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "blemish");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void onSofteningClick(){
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled() || engineView == null) {
            return;
        }

        // Smoothing reuses the crop panel and its seekbar. A visible crop panel therefore means
        // smoothing, or crop, is already active.
        if (cropPanel == null || cropPanel.getVisibility() == View.VISIBLE) {
            return;
        }

        try {
            EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "softening");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        setRippleListeners(false);

        if (beautyTitleLayout != null) {
            beautyTitleText.setText(R.string.face_smoothing);
            guideButton.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        animateViewVisibility(true, cropPanel);

        // As with whitening, the filter is set first and then the slider is reset to 0.0.
        setSkinSmoothFilter();
        if (cropSeekbar != null) {
            cropSeekbar.setValue(0.0);
        }
    }

    private void finishEditIfReady() {
        // Finishing needs a live bitmap. With a null or recycled one, nothing happens.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
            return;
        }

        finishCurrentEdit();
    }

    private void saveFromSource() {
        // Saving is refused while a tool is active or the bitmap is gone, so half-applied tool
        // state is never saved.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()
                || hasActiveTool) {
            return;
        }
        // The event label records where the image came from: "edit" for album images, "shot" for a
        // fresh capture. For a live preview the label depends on the capture and location flags.
        // Every branch ends in the same save dialog.
        if (fromAlbum) {
            sendSaveEvent("edit");
            showSaveDialog();
        } else if (CameraSettings.isPreviewing) {
            if (CameraSettings.isCapturing) {
                sendSaveEvent("noah");
            } else {
                if (CameraSettings.isLocationOn) {
                    sendSaveEvent("aimera");
                } else {
                    sendSaveEvent("etc");
                }
            }
            showSaveDialog();
        } else {
            sendSaveEvent("shot");
            showSaveDialog();
        }
    }

    @Override
    protected void onConfirmed() {
        super.onConfirmed();
        // The activity can be gone by the time confirm fires. Both casts below depend on it being
        // non-null.
        if (getActivity() == null) {
            return;
        }

        // Album hosts refresh their storage status and save path before the generic confirm
        // callback runs.
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).refreshStorage();
            ((ActivityAlbum) getActivity()).checkStorageSavePath();
        }

        // Only images that did not come from the album set canDetach, so album edits keep this
        // fragment attached after confirming.
        if (!fromAlbum) {
            canDetach = true;
        }

        ((JPActivity) getActivity()).onEditConfirmed();
    }

    @Override
    protected void onExit() {
        super.onExit();
        // When this fragment was opened from an edit, the photo URI is cleared, a share is queued
        // for after the save, and saveOrExit decides what happens next. Otherwise the current URI
        // is handed to the listener for sharing.
        if (fromEdit) {
            CameraSettings.photoUri = null;
            shareAfterSave = true;
            saveOrExit();
        } else {
            if (uriListener != null) {
                uriListener.onShared(CameraSettings.photoUri);
            }
        }
    }

    {
        saveState = SaveState.SAVED;
    }

    /**
     * Null is ignored and leaves both the UI and the stored state unchanged.
     */
    public void setSaveState(SaveState need) {
        if (need == null) {
            return;
        }
        if (mIsLayoutComplete) {
            switch (need) {
                case SAVED:
                    setSaveButtonShown(false);
                    fadeSaveHint(false);
                    editing = false;
                    break;
                case NEED_SAVE:
                    setSaveButtonShown(false);
                    fadeSaveHint(true);
                    editing = false;
                    break;
                case EDIT:
                    setSaveButtonShown(true);
                    fadeSaveHint(false);
                    editing = true;
                    break;
            }
        }
        // Entering EDIT keeps a pending NEED_SAVE state
        if (!(need == SaveState.EDIT && saveState == SaveState.NEED_SAVE)) {
            saveState = need;
        }

    }

    /**
     * Does nothing when the hint is already in the requested visibility, so repeated calls with
     * the same value never restart the fade.
     */
    private void fadeSaveHint(final boolean visible) {
        if (saveButton == null) return;
        if (visible) {
            if (saveButton.getVisibility() == View.VISIBLE) {
                return;
            }
        } else {
            if (saveButton.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        // Any running animation is cleared and alpha reset to 1 before the new fade, so a fade-in
        // starts from 0 and a fade-out starts from fully opaque.
        saveButton.clearAnimation();
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setAlpha(1f);

        ObjectAnimator animator;
        if (visible) {
            animator = ObjectAnimator.ofFloat(saveButton, View.ALPHA, 0, 1);
        } else {
            animator = ObjectAnimator.ofFloat(saveButton, View.ALPHA, 1, 0);
        }
        animator.setDuration(SAVE_ANIM_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only a fade-out hides the view; a fade-in leaves it VISIBLE at alpha 1.
                if (!visible) {
                    saveButton.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }


    private void setSaveButtonShown(final boolean show) {
        slideBottomPanel(show, R.drawable.album_btn_ok);
    }

    /**
     * Slides the panel between translationY 0 (shown) and CameraSettings.bottomMenuHeight
     * (hidden); resId is not used by this method.
     */
    private void slideBottomPanel(final boolean in, int resId) {
        final int trans = CameraSettings.bottomMenuHeight;

        if (in) {
            // A slide-in from a panel already at rest (0) first jumps it off screen so the
            // animation from trans to 0 is visible.
            if (bottomPanel != null && bottomPanel.getTranslationY() == 0) {
                bottomPanel.setTranslationY(trans);
            }
        } else {
            // A slide-out is skipped unless the panel is exactly at 0; a panel that is already
            // offset, or mid-slide, is left where it is.
            if (bottomPanel != null && bottomPanel.getTranslationY() != 0) {
                return;
            }
        }


        if (bottomPanel != null && bottomPanel.getVisibility() != View.VISIBLE) {
            bottomPanel.setVisibility(View.VISIBLE);
        }


        ValueAnimator animator;
        if (in) {
            animator = ValueAnimator.ofFloat(trans, 0);
        } else {
            animator = ValueAnimator.ofFloat(0, trans);
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                if (bottomPanel != null) {
                    bottomPanel.setTranslationY(val);
                }
            }
        });
        // Buttons are disabled while the panel moves and re-enabled on both end and cancel, so a
        // cancelled slide never leaves them disabled.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                onAnimationFinished();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onAnimationFinished();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setButtonEnabled(false);
                isAnimating = true;
            }

            private void onAnimationFinished() {
                setButtonEnabled(true);
                isAnimating = false;
            }
        });

        animator.setDuration(SAVE_ANIM_DURATION);
        animator.start();
    }

    /**
     * No dialog is shown while the beauty fragment is blocked or a tool is active.
     */
    private void showSaveDialog() {
        if ((beautyFragment != null && beautyFragment.isBlocked()) || hasActiveTool) return;

        // Overwriting is blocked when the save path lies on secondary storage
        final boolean isSecondarySDCard = CameraSettings.defaultDirPath != null
                && !CameraSettings.defaultDirPath.isEmpty()
                && !StorageUtils.getSecondaryStoragePath(getActivity()).isEmpty()
                && CameraSettings.defaultDirPath.contains(StorageUtils.getSecondaryStoragePath(getActivity()));

        Spanned msg;
        // Periods and commas are stripped from the localized message before it is parsed as HTML.
        msg = Html.fromHtml(getString(R.string.edit_save_new_file).replace(".", "").replace(",", ""));

        CandyDialog dialog = new CandyDialog(getContext(), msg,
                new DialogBase.DialogResultListener() {
                    @Override
                    public void onResultPositive(DialogBase dialog) {
                        // needsRefresh is assigned just before it is tested, so the positive
                        // button always calls startSave and the negative button always calls
                        // saveEditedImage.
                        needsRefresh = true;
                        if (needsRefresh) {
                            startSave();
                        } else {
                            saveEditedImage();
                        }
                        // Either choice clears fromEdit and marks the edit as saved globally
                        // before the dialog closes.
                        fromEdit = false;
                        CameraSettings.editSaved = true;
                        dialog.dismiss();
                    }

                    @Override
                    public void onResultNegative(DialogBase dialog) {
                        needsRefresh = false;
                        if (needsRefresh) {
                            startSave();
                        } else {
                            saveEditedImage();
                        }
                        fromEdit = false;
                        CameraSettings.editSaved = true;
                        needsRefresh = false;
                        dialog.dismiss();
                    }
                }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                View softKey = findViewById(R.id.dummy_softkey);
                if (softKey != null) {
                    softKey.getLayoutParams().height = 0;
                }
                if (ly_dialog != null) {
                    // The dialog is stretched over the full display plus soft-key height, with the
                    // soft-key spacer collapsed to 0.
                    ly_dialog.getLayoutParams().height = CameraSettings.displayHeight + CameraSettings.softKeyHeight;
                }
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };

        // The negative button is the overwrite action; it is blocked after show() when the save
        // path lies on secondary storage.
        dialog.setSkipNegative(true);
        dialog.setDialogType(DialogBase.DialogType.CUSTOM);
        dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        dialog.setAlertButtonPosi(getString(R.string.edit_new_file)).setAlertButtonNega(getString(R.string.edit_overwrite));
        dialog.show();
        if (isSecondarySDCard) {
            dialog.setBlockOverwrite();
        }
    }

    /**
     * Flags the image as edited but unsaved: save is disabled, the global saved flag is cleared
     * and the NEED_SAVE hint is shown.
     */
    private void markNeedSave() {
        fromEdit = true;
        canSave = false;
        CameraSettings.editSaved = false;
        setSaveState(SaveState.NEED_SAVE);
        setRippleListeners(true);
    }

	// Applies the result of the open edit tool, or closes the editor when no tool is open.
	private void finishCurrentEdit() {
		// While a tool is still active, this method does nothing, so a second tap cannot start a
		// second apply over the first.
		if (hasActiveTool) {
			return;
		}
		// Only the first matching branch runs, so the order of these checks decides which tool
		// gets finished when more than one panel or fragment is present. Panels are checked by
		// visibility; tool fragments are checked by whether their getter returns non-null.
		if (isAdjustShowing()) {
			// Without an engine view and shader, the adjust result is not applied and the panel
			// stays open.
			if (engineView != null && engineView.getShader() != null) {
				// Every analytics call is wrapped on its own, so a tracking failure is only
				// reported and never stops the edit from being applied.
				try {
					EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "adjust");
				} catch (Exception ex) {
					Crashlytics.logException(ex);
				}
				refreshEditImage();
				if (isAdjustShowing()) {
					adjustFragment.hide2();
				}
			}
		} else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
			// While the guide overlay is up, finishing acts as back and closes the guide, not the
			// tool.
			if (isGuideShowing()) {
				onBackPressed();
			} else if (engineView != null && engineView.getShader() != null) {
				try {
					EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "whitening");
				} catch (Exception ex) {
					Crashlytics.logException(ex);
				}
				refreshEditImage();
				animateViewVisibility(false, whiteningPanel);
			}
		} else if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
			if (engineView != null && engineView.getShader() != null) {
				try {
					EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "focusing");
				} catch (Exception ex) {
					Crashlytics.logException(ex);
				}
				refreshEditImage();
				animateViewVisibility(false, outfocusPanel);
			}
		} else if (cropPanel != null && cropPanel.getVisibility() == View.VISIBLE) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				// Here the event is logged before the shader check, so it is sent even when
				// nothing is applied.
				try {
					EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "softening");
				} catch (Exception ex) {
					Crashlytics.logException(ex);
				}
				if (engineView != null && engineView.getShader() != null) {
					refreshEditImage();
					animateViewVisibility(false, cropPanel);
				}
			}
		} else if (getFaceLiftFragment() != null) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				try {
					// Each tool's process call returns an observable of the edited bitmap, which
					// may be null. The result is delivered to a_ and failures to a(Throwable),
					// which hides the progress bar and shows a toast. The subscription callback
					// a(disposable) shows the progress bar while the work runs.
					Single<Bitmap> observable = getFaceLiftFragment().process(CameraSettings.lastBitmap);
					if (observable != null) {
						observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
							@Override
							public void onSuccess(Object newBitmap) {
								applyBitmap((Bitmap) newBitmap);
							}

							@Override
							public void onSubscribe(Disposable disposable) {
								if (progressBar != null) {
									progressBar.setVisibility(View.VISIBLE);
								}
							}

							public void applyBitmap(final Bitmap newBitmap) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								if (getFaceLiftFragment().isLiquifyMode()) {
									Logger.error("robin liquify end");
									try {
										EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "liquify");
									} catch (Exception ex) {
										Crashlytics.logException(ex);
									}
								} else {
									try {
										EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "facelift");
									} catch (Exception ex) {
										Crashlytics.logException(ex);
									}
								}
								// The previous bitmap is replaced here without being recycled.
								CameraSettings.lastBitmap = newBitmap;
								engineView.setImage(CameraSettings.lastBitmap);
								getFaceLiftFragment().remove();
								// Any tool that replaces the bitmap marks the image as needing a
								// save.
								markNeedSave();
							}

							@Override
							public void onError(Throwable e) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								// A failure leaves CameraSettings.lastBitmap and the tool fragment
								// unchanged, so the user can retry or back out.
								e.printStackTrace();
								showToast(true, getString(R.string.error_edit_bitmap_recycle));
							}
						});
					}
				} catch (Exception e) {
					// The catch only covers errors thrown while building or subscribing to the
					// observable; errors raised during processing go to a(Throwable).
					e.printStackTrace();
				}
			}
		} else if (getSpringFragment() != null) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				// Unlike the other tools, spring processes its own state and is not passed
				// CameraSettings.lastBitmap.
				Single<Bitmap> observable = getSpringFragment().process();
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							// The old bitmap is recycled before the new one is stored, so nothing
							// may keep a reference to it after this point. This branch does not
							// check whether the new bitmap is the same object as the old one.
							if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
								CameraSettings.lastBitmap.recycle();
								CameraSettings.lastBitmap = null;
							}
							CameraSettings.lastBitmap = newBitmap;
							// The edit controller is given the new bitmap, so later renders start
							// from the spring result and not the stale image.
							editController.setBitmap(newBitmap);
							engineView.setImage(newBitmap);
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "spring");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							getSpringFragment().remove();
							markNeedSave();
						}

						@Override
						public void onError(Throwable e) {
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
						}
					});
				}
			}
		} else if (getNoseFragment() != null) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				try {
					Single<Bitmap> observable = getNoseFragment().process(CameraSettings.lastBitmap);
					if (observable != null) {
						observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
							@Override
							public void onSuccess(Object newBitmap) {
								applyBitmap((Bitmap) newBitmap);
							}

							@Override
							public void onSubscribe(Disposable disposable) {
								if (progressBar != null) {
									progressBar.setVisibility(View.VISIBLE);
								}
							}

							public void applyBitmap(final Bitmap newBitmap) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								CameraSettings.lastBitmap = newBitmap;
								engineView.setImage(CameraSettings.lastBitmap);
								getNoseFragment().remove();
								markNeedSave();
								try {
									EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "nose");
								} catch (Exception ex) {
									Crashlytics.logException(ex);
								}
							}

							@Override
							public void onError(Throwable e) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								e.printStackTrace();
								showToast(true, getString(R.string.not_saved_error));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getEyeFragment() != null) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				Single<Bitmap> observable = getEyeFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							// Same pattern as spring: free the old pixels first, then publish the
							// new bitmap to the settings and the view.
							if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
								CameraSettings.lastBitmap.recycle();
								CameraSettings.lastBitmap = null;
							}
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(CameraSettings.lastBitmap);
							getEyeFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "eye");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
						}

						@Override
						public void onError(Throwable e) {
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
						}
					});
				}
			}
		} else if (getBreastFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				Single<Bitmap> observable = getBreastFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							// Progress is hidden only after the image is swapped and the fragment
							// is removed; on error it is hidden after the toast.
							if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
								CameraSettings.lastBitmap.recycle();
								CameraSettings.lastBitmap = null;
							}
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getBreastFragment().remove();
							markNeedSave();
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getBlurFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				Single<Bitmap> observable = getBlurFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							// The old bitmap is overwritten but not recycled in this branch.
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getBlurFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "blemish");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getDarkCircleFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				Single<Bitmap> observable = getDarkCircleFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getDarkCircleFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "darkcircle");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getSkintoneFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				Single<Bitmap> observable = getSkintoneFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getSkintoneFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "skintone");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getSmileFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				Single<Bitmap> observable = getSmileFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getSmileFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "smile");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getWaistFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				Single<Bitmap> observable = getWaistFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getWaistFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "waist");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getPelvisFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				Single<Bitmap> observable = getPelvisFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
						@Override
						public void onSuccess(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getPelvisFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "pelvis");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getTiltFragment() != null) {
			// Tilt, crop, rotate, mosaic and auto-beauty skip the guide check and apply straight
			// away.
			Single<Bitmap> observable = getTiltFragment().process(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
					@Override
					public void onSuccess(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void onSubscribe(Disposable disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(final Bitmap newBitmap) {
						if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
							CameraSettings.lastBitmap.recycle();
							CameraSettings.lastBitmap = null;
						}
						CameraSettings.lastBitmap = newBitmap;
						engineView.setImage(CameraSettings.lastBitmap);
						getTiltFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "tilt");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (getCropFragment() != null) {
			// Crop uses crop() instead of process(), but it follows the same apply flow.
			Single<Bitmap> observable = getCropFragment().crop(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
					@Override
					public void onSuccess(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void onSubscribe(Disposable disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(final Bitmap newBitmap) {
						if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
							CameraSettings.lastBitmap.recycle();
							CameraSettings.lastBitmap = null;
						}
						// The controller is updated before the global reference, so both point to
						// the cropped bitmap by the time refreshBitmapState runs.
						editController.setBitmap(newBitmap);
						CameraSettings.lastBitmap = newBitmap;
						engineView.setImage(CameraSettings.lastBitmap);
						getCropFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "crop");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						// The crop changes the bitmap size, so the state that depends on size is
						// refreshed once the new bitmap is in place.
						refreshBitmapState();
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (getRotateFragment() != null) {
			Single<Bitmap> observable = getRotateFragment().process(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
					@Override
					public void onSuccess(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void onSubscribe(Disposable disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(Bitmap newBitmap) {
						CameraSettings.lastBitmap = newBitmap;
						engineView.setImage(CameraSettings.lastBitmap);
						// The view rotation is reset to NORMAL after the rotated bitmap is set.
						engineView.setRotation(Rotation.NORMAL, false, false);
						getRotateFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "rotate");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (getMosaicFragment() != null) {
			Single<Bitmap> observable = getMosaicFragment().process(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
					@Override
					public void onSuccess(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void onSubscribe(Disposable disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(final Bitmap newBitmap) {
						CameraSettings.lastBitmap = newBitmap;
						engineView.setImage(CameraSettings.lastBitmap);
						getMosaicFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "mosaic");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (getAutoBeautyFragment() != null) {
			Single<Bitmap> observable = getAutoBeautyFragment().process(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
					@Override
					public void onSuccess(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void onSubscribe(Disposable disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(final Bitmap newBitmap) {
						CameraSettings.lastBitmap = newBitmap;
						// Auto-beauty also updates the edit controller, so later tools work on the
						// beautified bitmap.
						editController.setBitmap(CameraSettings.lastBitmap);
						engineView.setImage(newBitmap);
						getAutoBeautyFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "auto");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (isStickerShowing()) {
			// With no stickers placed, the panel is only dismissed; nothing is rendered and the
			// save state does not change.
			if (stickerFragment.hasStickers()) {
				// Rendering needs the current shader's filter, so without a view or shader the
				// state falls back to NEED_SAVE and the method returns.
				if (engineView == null || engineView.getShader() == null) {
					setSaveState(SaveState.NEED_SAVE);
					return;
				} else {
					try {
						EventTracker.getInstance(getActivity()).logEvent("Sticker_Ok", "Sticker", "Click", "true");
					} catch (Exception e3) {
						Logger.error("sendFirebaseAnalytics error");
					}
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
					// The bitmap is rendered with the current filter, and the stickers are then
					// drawn over the result.
					editController.renderBitmap(CameraSettings.lastBitmap, new EditController.BitmapCallback() {
						@Override
						public void onBitmap(Bitmap bitmap) {
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							// A null or recycled render result leaves the image as it was and only
							// sets NEED_SAVE.
							if (bitmap != null && !bitmap.isRecycled()) {
								CameraSettings.lastBitmap = bitmap;
								editController.setBitmap(bitmap);
								// Stickers are drawn at screen size; only the area covering the image is copied onto it.
								int xOrigin = (engineView.getWidth() - engineView.getFinalWidth()) / 2;
								// The top offset comes from the same centring as the left offset.
								// For example, a view 1080 by 1500 showing an image at 900 by 1200
								// gives xOrigin 90, yOrigin 150 and yMax 1350.
								int yOrigin = (engineView.getHeight() - engineView.getFinalHeight()) / 2;
								int yMax = engineView.getFinalHeight() + yOrigin;
								Bitmap.Config conf = Bitmap.Config.ARGB_8888;
								// The sticker canvas is the screen minus the top and bottom bars,
								// so the sticker coordinates match the view area.
								Bitmap stickerBitmap = Bitmap.createBitmap(CameraSettings.screenSize.x, CameraSettings.screenSize.y - CameraSettings.topBarHeight - CameraSettings.bottomBarHeight, conf);
								Canvas canvas = new Canvas(stickerBitmap);
								stickerFragment.drawTo(canvas);
								Canvas bitmapCanvas = new Canvas(CameraSettings.lastBitmap);
								Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
								// The source rectangle reduces to (xOrigin, yOrigin, width -
								// xOrigin, yMax). With the numbers above and a sticker bitmap 1080
								// wide, that is (90, 150, 990, 1350), which is scaled onto the
								// full rendered bitmap.
								bitmapCanvas.drawBitmap(
										stickerBitmap,
										new Rect(xOrigin, yOrigin, stickerBitmap.getWidth() - xOrigin, stickerBitmap.getHeight() - (stickerBitmap.getHeight() - yMax)),
										new Rect(0, 0, CameraSettings.lastBitmap.getWidth(), CameraSettings.lastBitmap.getHeight()),
										paint
								);
								if (CameraSettings.lastBitmap != null) {
									// A plain default shader is set because the filter has already
									// been baked into the pixels; keeping the old shader would
									// apply it twice.
									engineView.setShader(new FilterGroup(new BaseFilter()));
									engineView.setImage(CameraSettings.lastBitmap);
								}
								stickerFragment.dismiss();
								// The ripple listeners are only restored when the logo is enabled,
								// on both the render path and the no-sticker path.
								if (logoEnabled) {
									setRippleListeners(true);
								}
								markNeedSave();
							} else setSaveState(SaveState.NEED_SAVE);
						}
					});
				}
			} else {
				stickerFragment.dismiss();
				if (logoEnabled) {
					setRippleListeners(true);
				}
			}
		} else if (getFilterFragment() != null) {
			if (engineView != null && engineView.getShader() != null) {
				// The progress bar is shown here, but this branch does not hide it.
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				refreshEditImage();
				if (filterPanel != null) {
					filterPanel.setVisibility(View.GONE);
				}
				getFilterFragment().remove();
			} else {
				setSaveState(FragmentEditImage.SaveState.NEED_SAVE);
			}
		} else if (isLogoShowing()) {
			try {
				EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "watermark");
			} catch (Exception ex) {
				Crashlytics.logException(ex);
			}
			if (logoFragment != null) {
				if (logoView != null && logoView.getVisibility() == View.VISIBLE) {
					// The selected logo index is read only while the logo view is visible.
					this.logoIndex = logoFragment.getSelectedIndex();
					// The chosen logo is kept as the default for later only for camera shots with
					// the logo enabled; album edits never change the stored choice.
					if (logoIndex > -1 && !fromAlbum && logoEnabled) {
						CameraSettings.lastIndex = logoIndex;
						CameraSettings.isLogoEnabled = CameraSettings.lastIndex > -1;
					}
				}
				if (!fromAlbum && logoEnabled) {
					// Turning the logo off also clears both the stored and the local index to -1.
					CameraSettings.isLogoEnabled = !logoFragment.isDisabledOff();
					if (!CameraSettings.isLogoEnabled) {
						CameraSettings.lastIndex = -1;
						logoIndex = -1;
					}
				}
				// isCustomFlag is true exactly when a logo index other than -1 remains after the
				// updates above.
				isCustomFlag = logoIndex != -1;
			}
			applyLogoDrawable();
			if (logoFragment != null) {
				logoFragment.hideLogoPanel();
			}
			if (getActivity() != null) {
				FragmentAlbumDetail fragment = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
				if (fragment != null && fragment.getViewPager() != null) {
					// The album pager, engine view and logo panel are moved back to y 0 together
					// over 250 ms, undoing the shift made while the logo panel was open.
					fragment.getViewPager().animate().y(0.f).setDuration(250).start();
				}
			}
			if (engineView != null) {
				((View) engineView).animate().y(0).setDuration(250).start();
			}
			if (logoPanel != null) {
				logoPanel.animate().y(0).setDuration(250).start();
			}
			float xLogoAnim = 0;
			float yLogoAnim = 0;
			if (logoOffset != null) {
				// Half of the stored offset is used. For example, an offset of (40, 60) translates
				// the logo by 20 in x and by -20... by -30 in y, because the y value is negated.
				xLogoAnim = logoOffset.x / 2.f;
				yLogoAnim = logoOffset.y / 2.f;
			}

			if (logoView != null) {
				logoView.setTranslationX(xLogoAnim);
				logoView.setTranslationY(-yLogoAnim);
			}
			markNeedSave();
		} else if (getMaleAbsFragment() != null) {
			// These body tools call process directly, without a null check on the observable.
			getMaleAbsFragment().process(CameraSettings.lastBitmap).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
				@Override
				public void onSuccess(Object newBitmap) {
					applyBitmap((Bitmap) newBitmap);
				}

				@Override
				public void onSubscribe(Disposable disposable) {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				public void applyBitmap(Bitmap newBitmap) {
					// The old bitmap is not recycled when the tool returns the same object, so an
					// unchanged image stays usable.
					if (newBitmap != CameraSettings.lastBitmap && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
						CameraSettings.lastBitmap.recycle();
						CameraSettings.lastBitmap = null;
					}
					CameraSettings.lastBitmap = newBitmap;
					engineView.setImage(CameraSettings.lastBitmap);
					getMaleAbsFragment().remove();
					markNeedSave();
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					try {
						EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "mabs");
					} catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					showToast(true, getString(R.string.not_saved_error));
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		} else if (getFemaleAbsFragment() != null) {
			getFemaleAbsFragment().process(CameraSettings.lastBitmap).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
				@Override
				public void onSuccess(Object newBitmap) {
					applyBitmap((Bitmap) newBitmap);
				}

				@Override
				public void onSubscribe(Disposable disposable) {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				public void applyBitmap(Bitmap newBitmap) {
					if (newBitmap != CameraSettings.lastBitmap && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
						CameraSettings.lastBitmap.recycle();
						CameraSettings.lastBitmap = null;
					}
					CameraSettings.lastBitmap = newBitmap;
					engineView.setImage(CameraSettings.lastBitmap);
					getFemaleAbsFragment().remove();
					markNeedSave();
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					try {
						EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "fabs");
					} catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					showToast(true, getString(R.string.not_saved_error));
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		} else if (getChestAbsFragment() != null) {
			getChestAbsFragment().process(CameraSettings.lastBitmap).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
				@Override
				public void onSuccess(Object newBitmap) {
					applyBitmap((Bitmap) newBitmap);
				}

				@Override
				public void onSubscribe(Disposable disposable) {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				public void applyBitmap(Bitmap newBitmap) {
					if (newBitmap != CameraSettings.lastBitmap && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
						CameraSettings.lastBitmap.recycle();
						CameraSettings.lastBitmap = null;
					}
					CameraSettings.lastBitmap = newBitmap;
					engineView.setImage(CameraSettings.lastBitmap);
					getChestAbsFragment().remove();
					markNeedSave();
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					try {
						EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "pecs");
					} catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					showToast(true, getString(R.string.not_saved_error));
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		} else if (getFemaleBreastFragment() != null) {
			getFemaleBreastFragment().process(CameraSettings.lastBitmap).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
				@Override
				public void onSuccess(Object newBitmap) {
					applyBitmap((Bitmap) newBitmap);
				}

				@Override
				public void onSubscribe(Disposable disposable) {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				public void applyBitmap(Bitmap newBitmap) {
					if (newBitmap != CameraSettings.lastBitmap && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
						CameraSettings.lastBitmap.recycle();
						CameraSettings.lastBitmap = null;
					}
					CameraSettings.lastBitmap = newBitmap;
					engineView.setImage(CameraSettings.lastBitmap);
					getFemaleBreastFragment().remove();
					markNeedSave();
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					try {
						EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "female_breast");
					} catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					showToast(true, getString(R.string.not_saved_error));
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		} else {
			// No tool or panel matched, so finishing means leaving edit mode and telling the
			// activity that editing is done.
			exitEditMode();
			if (getActivity() != null)
				((JPActivity) getActivity()).finishEditing();
		}
	}

    public void setEnabled(boolean enabled) {
        this.logoEnabled = enabled;
    }

    // Hands the logo's current drawable to the save info and updates its tagged state.
    private void applyLogoDrawable() {
        // Only acts when a save info exists and the logo view holds an EditableDrawable; otherwise
        // the save info is left untouched.
        LogoDateManager logoController = this.logoController;
        if (logoController != null && logoController.getSaveInfo() != null) {
            LogoDateManager.LogoSaveInfo saveInfo = this.logoController.getSaveInfo();
            ImageView imageView = this.logoView;
            if (imageView != null && (imageView.getDrawable() instanceof EditableDrawable)) {
                saveInfo.setDrawable((EditableDrawable) this.logoView.getDrawable());
                // Any chosen index (0 or above) marks the logo tagged. With no index, it is
                // untagged only when a logo fragment exists and is not yet attached; otherwise the
                // tagged flag keeps its earlier value.
                if (this.logoIndex > -1) {
                    saveInfo.setTagged(true);
                } else {
                    FragmentLogo fragmentLogo = this.logoFragment;
                    if (fragmentLogo != null && !fragmentLogo.isAlreadyAttached()) {
                        saveInfo.setTagged(false);
                    }
                }
            }
        }
    }

    /**
     * Restores the resting layout: root and bottom views visible (0), shadow invisible (4).
     */
    protected void resetViewState() {
        if (this.rootView != null) {
            this.rootView.clearAnimation();
            this.rootView.setVisibility(View.VISIBLE);
        }
        if (this.bottomLayout != null) {
            this.bottomLayout.clearAnimation();
            this.bottomLayout.setVisibility(View.VISIBLE);
        }
        if (this.shadowView != null) {
            this.shadowView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fades the bottom controls in over 250 ms while the toolbar height grows, then runs
     * onShowAnimationEnd. A call while isBusy is set returns at once, so overlapping show requests
     * start no second animation.
     */
    private void showEditPanel() {
        if (this.isBusy) {
            return;
        }
        this.isBusy = true;
        if (this.engineView != null) {
            // The float ratio is truncated to int here, so 1.9 is passed as 1.
            applyCropScale((int) this.cropScaleX, false);
        }
        if (this.rootView != null) {
            this.rootView.setVisibility(View.VISIBLE);
        }
        if (this.bottomLayout != null) {
            this.bottomLayout.setVisibility(View.VISIBLE);
        }
        if (this.shadowView != null) {
            this.shadowView.setVisibility(View.INVISIBLE);
        }
        if (this.bottomLayout != null && this.bottomPanel != null) {
            // Cancels any running view animation first so the new fade starts from 0.1 alpha
            // rather than from wherever a previous one stopped.
            this.bottomLayout.clearAnimation();
            this.bottomPanel.clearAnimation();

            ObjectAnimator animatorBottomLayout = ObjectAnimator.ofFloat(this.bottomLayout, View.ALPHA, new float[]{0.1f, 1.0f});
            ObjectAnimator animatorBottomPanel = ObjectAnimator.ofFloat(this.bottomPanel, View.ALPHA, new float[]{0.1f, 1.0f});
            // Toolbar height grows from half the full height to half of full height plus top
            // offset, with integer division done before the float cast; for example fullHeight
            // 1920 and topOffset 100 animate 960 to 1010.
            ValueAnimator val_animator = ValueAnimator.ofFloat((float) (CameraSettings.fullHeight / 2), (float) ((CameraSettings.fullHeight + CameraSettings.topOffset) / 2));
            val_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f2 = (Float) animation.getAnimatedValue();
                    if (toolbarLayout != null) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) toolbarLayout.getLayoutParams();
                        layoutParams.height = (int) f2;
                        toolbarLayout.setLayoutParams(layoutParams);
                    }
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);
            animatorSet.playTogether(new Animator[]{animatorBottomLayout, animatorBottomPanel, val_animator});
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Listeners are dropped so this end handler fires only once for this set.
                    animation.removeAllListeners();
                    onShowAnimationEnd();
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Work that must wait until the panel is fully shown: a save result that arrived during the
     * animation is delivered only here.
     */
    private void onShowAnimationEnd() {
        if (this.rootView != null) {
            this.rootView.clearAnimation();
        }
        if (this.bottomLayout != null) {
            this.bottomLayout.clearAnimation();
        }

        // While recording, the confirm action is triggered automatically as soon as the panel is
        // shown.
        if (CameraSettings.isRecording) {
            onClickView(autoBeautyLabel);
        }
        if (this.hasPendingUri) {
            handleSaveResult(this.pendingUri, this.isSaving);
            // Cleared after delivery so the same pending result is never handled twice.
            this.hasPendingUri = false;
            this.pendingUri = null;
        }
        FinishListener finishListener = this.closeCallback;
        if (finishListener != null) {
            finishListener.onFinish();
        }
        this.isAnimating = false;
    }

    /**
     * Fades the controls out and shrinks the toolbar back to half the full height, then hides the
     * root view and calls listener. Ignored while a hide animation is already running or the
     * layouts are not bound.
     */
    public void hideEditPanel(final AnimationEndListener listener) {
        if (!this.isAnimating && this.bottomLayout != null && this.bottomPanel != null) {
            this.bottomLayout.clearAnimation();
            this.bottomPanel.clearAnimation();

            ObjectAnimator animatorBottomLayout = ObjectAnimator.ofFloat(this.bottomLayout, View.ALPHA, new float[]{1.0f, 0.0f});
            ObjectAnimator animatorBottomPanel = ObjectAnimator.ofFloat(this.bottomPanel, View.ALPHA, new float[]{1.0f, 0.0f});
            ValueAnimator val_animator = ValueAnimator.ofFloat((float) ((CameraSettings.fullHeight + CameraSettings.topOffset) / 2), (float) (CameraSettings.fullHeight / 2));
            val_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f2 = (Float) animation.getAnimatedValue();
                    if (toolbarLayout != null) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) toolbarLayout.getLayoutParams();
                        layoutParams.height = (int) f2;
                        toolbarLayout.setLayoutParams(layoutParams);
                    }
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);

            animatorSet.playTogether(new Animator[]{animatorBottomLayout, animatorBottomPanel, val_animator});
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Set on start rather than before start() so the guard covers exactly the span
                    // the animation is live.
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animation.removeAllListeners();

                    if (beautyLayout != null) {
                        beautyLayout.clearAnimation();
                    }
                    if (rootView != null) {
                        rootView.clearAnimation();
                        // INVISIBLE, not GONE, so the layout keeps its space for the next show.
                        rootView.setVisibility(View.INVISIBLE);
                    }

                    // listener may be null; the hide still completes.
                    if (listener != null) {
                        listener.onDone();
                    }
                    isAnimating = false;
                }
            });
            animatorSet.start();
        }
    }

    private void refreshEditImage() {
        applyEditFilter(true);
    }

    // Renders the current shader into a new bitmap that replaces the shared edit bitmap.
    private void applyEditFilter(final boolean markDirty) {
        if (this.engineView == null) {
            return;
        }
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        editController.renderBitmap(CameraSettings.lastBitmap,
                new EditController.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        // A null or recycled result leaves the shared bitmap and the view
                        // unchanged.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                                // The old shared bitmap is recycled before the reference is
                                // replaced, so any other holder of it must not draw it afterwards.
                                CameraSettings.lastBitmap.recycle();
                            }
                            CameraSettings.lastBitmap = bitmap;
                            editController.setBitmap(bitmap);
                            // The shader is reset to a plain pass-through, so the baked-in effect
                            // is not applied a second time on display.
                            engineView.setBitmap(bitmap, new FilterGroup(new BaseFilter()));
                            ResourceRecycler.recycleAll();
                            if (markDirty) {
                                markNeedSave();
                            } else {
                                setRippleListeners(true);
                            }
                            // Hidden as GONE only if it is currently VISIBLE.
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return;
                        }
                    }
                });
    }

    /**
     * Slides a panel up to show or down to hide over 250 ms. A null view is ignored.
     */
    private void animateViewVisibility(boolean show, final View view) {
        if (view == null) {
            return;
        }
        if (show) {
            AnimationPlayer.forTechnique(AnimationTechnique.SlideInUp).duration((long) 250).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at start so the slide-in is seen; the first time the whitening
                    // or softening panel opens its guide is shown.
                    view.setVisibility(View.VISIBLE);
                    if (view == whiteningPanel) {
                        showGuideOnce("Whitening", R.raw.guide_whitening, R.string.guide_whitening);
                    } else if (view == cropPanel) {
                        showGuideOnce("SmoothSkin", R.raw.guide_softening, R.string.guide_softning);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                    if (guideName != null) {
                        // -1 is opaque white as an ARGB int.
                        view.setBackgroundColor(-1);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(view);
            // Any opened panel moves the save state to EDIT right away, before the slide finishes.
            setSaveState(SaveState.EDIT);
        } else {
            AnimationPlayer.forTechnique(AnimationTechnique.SlideOutDown).duration((long) 250).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding the filter panel also detaches the filter fragment once the slide-out
                    // ends.
                    if (view.getId() == R.id.ly_filter && getFilterFragment() != null) {
                        if (filterPanel != null) {
                            filterPanel.setVisibility(View.GONE);
                        }
                        getFilterFragment().detachFragment();
                    }

                    // GONE (8) so the hidden panel takes no layout space.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(view);
        }
    }

    protected void hideContentView() {
        this.rootView.setVisibility(View.INVISIBLE);
    }

    private void setWhiteningFilter() {
        // The lookup texture is loaded once and reused until it is recycled.
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            this.bitmap = this.filterFactory.loadBitmap(getResources(), R.raw.lookup_babyface);
        }
        if (this.bitmap != null && this.engineView != null) {
            this.filterEngine = new LookupFilter();
            this.filterEngine.setTexture(LookupFilter.Type.LOOKUP, this.bitmap);
            // Whitening starts at 30 percent intensity.
            this.filterEngine.setIntensity(0.3f);
            this.engineView.setShader(new FilterGroup(this.filterEngine));
            // Logged only when both the texture and the engine view are present.
            Logger.error("setEditWhitenningFilter group size ");
        }
    }

    private void removeWhiteningFilter() {
        if (this.engineView != null) {
            this.engineView.setShader(new FilterGroup(new BaseFilter()));
            // Dropping the filter reference means later intensity changes have no target until
            // whitening is set again.
            this.filterEngine = null;
            Logger.error("removeEditWhitenningFilter");
        }
    }

    private void setOutfocusFilter() {
        if (this.engineView != null) {
            // Two focus passes, one offset along x and one along y, both with strength 5.
            this.focusEffectA = new FocusHandle(0.001f, 0.0f, (float) 5);
            this.focusEffectA.setEnabled(true);
            this.filterShader = new FocusHandle(0.0f, 0.001f, (float) 5);
            this.filterShader.setEnabled(true);
            FilterGroup filterGroup = new FilterGroup();
            filterGroup.setFilters(new BaseFilter[]{this.focusEffectA, this.filterShader});
            this.engineView.setShader(filterGroup);
            Logger.error("setEditOutfocusingFilter group size " + filterGroup.size());
        }
    }

    private void removeOutfocusFilter() {
        if (this.engineView != null) {
            this.engineView.setShader(new FilterGroup(new BaseFilter()));
            Logger.error("removeEditOutfocusingFilter group size ");
        }
    }

    private void setSkinSmoothFilter() {
        if (this.engineView != null) {
            // Two smoothing passes with x and y offsets and equal strength, then SmoothFilterC,
            // kept disabled until enabled elsewhere.
            SmoothFilterA smoothFilterA = new SmoothFilterA(0.003f, 0.0f, 2.135f);
            SmoothFilterB smoothFilterB = new SmoothFilterB(0.0f, 0.004f, 2.135f);
            this.cropParams = new SmoothFilterC();
            this.cropParams.setEnabled(false);
            SmoothFilterGroup smoothFilterGroup = new SmoothFilterGroup();
            // A plain BaseFilter closes the group as its last stage.
            smoothFilterGroup.setFilters(smoothFilterA, smoothFilterB, this.cropParams, new BaseFilter());
            this.engineView.setShader(smoothFilterGroup);
            Logger.error("setEditSkinSmoothFilter group size " + smoothFilterGroup.size());
        }
    }

    private void removeSkinSmoothFilter() {
        if (this.engineView != null) {
            this.engineView.setShader(new FilterGroup(new BaseFilter()));
            Logger.error("removeEditSkinSmoothFilter group size ");
        }
    }

    /**
     * Clears drawn strokes and hides the draw view with INVISIBLE, keeping its layout size.
     */
    private void clearDrawView() {
        if (this.drawView != null) {
            this.drawView.clearEditedImg();
            this.drawView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the editing tool named by tag in one of the child containers and wires it to the
     * shared bitmap and listeners. Tags with no matching case do nothing beyond the save-state
     * change. isFirst is not read here.
     */
    private void showFragment(String tag, boolean isFirst) {
        // Nothing is opened, and the save state is left alone, when no bitmap can be secured,
        // because every tool below reads CameraSettings.lastBitmap.
        if (!ensureBitmap()) return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Set before the switch, so even an unknown tag marks the image as being edited once a
        // bitmap exists.
        setSaveState(FragmentEditImage.SaveState.EDIT);

        switch (tag) {
            // Both skintone tags share one fragment and differ only in mode. Exactly
            // "frag_skintone" darkens and the other tag whitens.
            case "frag_skintone":
            case "frag_white_skintone":
                Logger.error("robin skintone " + tag);
                FragmentSkintone fragSkin = FragmentSkintone.newInstance();
                fragSkin.setMode(tag.equals("frag_skintone") ? FragmentSkintone.SkintoneMode.DARKEN : FragmentSkintone.SkintoneMode.WHITEN);
                fragSkin.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragSkin.setEditListener(editListener);
                // commitAllowingStateLoss lets the tool open after the host state has been saved,
                // at the cost of losing the transaction if that state is later restored.
                transaction.replace(R.id.ly_abs_fragment, fragSkin, tag).commitAllowingStateLoss();
                break;

            case "frag_breast":
                FragmentBreast fragBreast = FragmentBreast.newInstance();
                fragBreast.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragBreast.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragBreast, tag).commitAllowingStateLoss();
                break;

            // Four tags share FragmentAbs. The chained ternary maps male_abs to MALE, female_abs
            // to FEMALE, chest to PECS, and anything else reaching this case to FEMALE_BREAST.
            // Adding a tag here without extending the chain makes it FEMALE_BREAST.
            case "frag_male_abs":
            case "frag_female_abs":
            case "frag_chest":
            case "frag_female_breast":
                FragmentAbs fragAbs = FragmentAbs.newInstance();
                fragAbs.setBodyType(tag.equals("frag_male_abs") ? FragmentAbs.BodyType.MALE : tag.equals("frag_female_abs") ? FragmentAbs.BodyType.FEMALE : tag.equals("frag_chest") ? FragmentAbs.BodyType.PECS : FragmentAbs.BodyType.FEMALE_BREAST);
                fragAbs.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragAbs.setEditListener(editListener);
                transaction.replace(R.id.ly_abs_fragment, fragAbs, tag).commitAllowingStateLoss();
                break;

            // Crop is not a beauty tool, so beautyFragment is cleared and later beauty-only
            // handling skips it.
            case "frag_crop":
                beautyFragment = null;
                FragmentCrop fragCrop = FragmentCrop.newInstance(CameraSettings.lastBitmap);
                fragCrop.setBitmap(CameraSettings.lastBitmap, false);
                fragCrop.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragCrop, tag);
                transaction.commitAllowingStateLoss();
                // Rotation parameters are set on the instance right after commit. The commit is
                // asynchronous, so this runs before the fragment is attached, and the fragment
                // must accept the value while detached. The same order is used by every tool below
                // that calls setRotationParams.
                fragCrop.setRotationParams(cropScaleX, 0);
                break;

            // A fresh FragmentAdjust is built each time. adjustPending stays false until the
            // listener is wired and is true only while the panel is open.
            case "frag_adjust":
                beautyFragment = null;
                adjustPending = false;
                if (adjustFragment != null) {
                    adjustFragment = null;
                }
                adjustFragment = new FragmentAdjust();

                adjustFragment.setListener2(new FragmentAdjust.AdjustListener() {
                    @Override
                    public void onHidden() {
                        resetViewState();
                        if (sidePanel != null) {
                            sidePanel.setVisibility(View.VISIBLE);
                        }

                        if (shadowView != null) {
                            shadowView.setVisibility(View.INVISIBLE);
                        }

                        adjustFragment = null;
                        adjustPending = false;

                        setRippleListeners(true);
                        applyShader();
                        ResourceRecycler.recycleAll();
                    }

                    @Override
                    public void onSeekBarChanged(StartPointSeekBar seekBar, int progress, boolean isCanceled) {
                        // Seek events are forwarded to this fragment's own seek handler, so adjust
                        // sliders behave like the main seek bar.
                        onProgressChanged(seekBar, progress);
                    }

                    @Override
                    public void onHeightChanged(float v) {

                    }
                });

                adjustPending = true;

                // The shadow is shown before the commit so it covers the screen as the panel
                // appears. onClose hides it again.
                if (shadowView != null) {
                    shadowView.setVisibility(View.VISIBLE);
                }
                transaction.replace(R.id.ly_adjust_fragment, adjustFragment, tag);
                transaction.commitAllowingStateLoss();
                break;


            case "frag_facelift":
                FragmentFaceLift faceLiftFrag = FragmentFaceLift.newInstance();
                // faceLiftPending is handed to the fragment once and then cleared, so only the
                // first face-lift opening after it is set sees true.
                faceLiftFrag.setBitmapWithFlags(CameraSettings.lastBitmap, false, faceLiftPending, null);
                faceLiftFrag.setEditImageListener(toggleListener);
                faceLiftFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, faceLiftFrag, tag);
                transaction.commitAllowingStateLoss();
                faceLiftFrag.setRotationParams(cropScaleX, 0);
                // The beauty tools record themselves in beautyFragment so later code can reach the
                // active one. Tools without this line leave the previous value in place unless
                // they clear it.
                beautyFragment = faceLiftFrag;
                faceLiftPending = false;
                break;

            case "frag_eye":
                FragmentEye eyeFrag = FragmentEye.newInstance();
                eyeFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                eyeFrag.setEditImageListener(toggleListener);
                eyeFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, eyeFrag, tag);
                transaction.commitAllowingStateLoss();
                eyeFrag.setRotationParams(cropScaleX, 0);
                beautyFragment = eyeFrag;
                break;

            case "frag_darkcircle":
                FragmentDarkCircle darkFrag = FragmentDarkCircle.newInstance();
                darkFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                darkFrag.setEditImageListener(toggleListener);
                darkFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, darkFrag, tag);
                transaction.commitAllowingStateLoss();
                darkFrag.setRotationParams(cropScaleX, 0);
                beautyFragment = darkFrag;
                break;


            case "frag_blur":
                FragmentBlur fragBlur = FragmentBlur.newInstance();
                fragBlur.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragBlur.setEditImageListener(toggleListener);
                fragBlur.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragBlur, tag);
                transaction.commitAllowingStateLoss();
                fragBlur.setRotationParams(cropScaleX, 0);
                beautyFragment = fragBlur;
                break;

            case "frag_spring":
                FragmentSpring fragSpring = FragmentSpring.newInstance();
                fragSpring.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragSpring.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragSpring, tag);
                transaction.commitAllowingStateLoss();
                fragSpring.setRotationParams(cropScaleX, 0);
                beautyFragment = fragSpring;
                break;


            case "frag_smile":
                FragmentSmile smileFrag = FragmentSmile.newInstance();
                smileFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                smileFrag.setEditImageListener(toggleListener);
                smileFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, smileFrag, tag);
                transaction.commitAllowingStateLoss();
                smileFrag.setRotationParams(cropScaleX, 0);
                beautyFragment = smileFrag;
                break;

            case "frag_waist":
                FragmentWaist waistFrag = FragmentWaist.newInstance();
                waistFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                waistFrag.setEditImageListener(toggleListener);
                waistFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, waistFrag, tag);
                transaction.commitAllowingStateLoss();
                waistFrag.setRotationParams(cropScaleX, 0);
                beautyFragment = waistFrag;
                break;

            case "frag_pelvis":
                FragmentPelvis pelvisFrag = FragmentPelvis.newInstance();
                pelvisFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                pelvisFrag.setEditImageListener(toggleListener);
                pelvisFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, pelvisFrag, tag);
                transaction.commitAllowingStateLoss();
                pelvisFrag.setRotationParams(cropScaleX, 0);
                beautyFragment = pelvisFrag;
                break;

            case "frag_nose":
                FragmentNose fragNose = FragmentNose.newInstance();
                fragNose.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragNose.setEditImageListener(toggleListener);
                fragNose.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragNose, tag);
                transaction.commitAllowingStateLoss();
                fragNose.setRotationParams(cropScaleX, 0);
                beautyFragment = fragNose;
                break;

            case "frag_tilt":
                beautyFragment = null;
                FragmentTilt fragTilt = FragmentTilt.newInstance();
                fragTilt.setBitmap(CameraSettings.lastBitmap, false);
                fragTilt.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragTilt, tag);
                transaction.commitAllowingStateLoss();
                fragTilt.setRotationParams(cropScaleX, 0);
                break;

            // Rotate works on the live engine view and controller rather than on a bitmap copy, so
            // it is bound to them instead of receiving lastBitmap.
            case "frag_rotate":
                beautyFragment = null;
                FragmentRotate fragRotate = FragmentRotate.newInstance();
                fragRotate.bind(engineView, editController);
                fragRotate.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragRotate, tag);
                transaction.commitAllowingStateLoss();
                fragRotate.setRotationParams(cropScaleX, 0);
                break;

            case "frag_mosaic":
                FragmentMosaic fragMosaic = FragmentMosaic.newInstance();
                fragMosaic.setBitmap(CameraSettings.lastBitmap, false);
                fragMosaic.setEditImageListener(toggleListener);
                fragMosaic.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragMosaic, tag);
                transaction.commitAllowingStateLoss();
                fragMosaic.setRotationParams(cropScaleX, 0);
                beautyFragment = fragMosaic;
                break;

            case "frag_autobeauty":
                FragmentAutoBeauty fragAutoBeauty = FragmentAutoBeauty.newInstance();
                fragAutoBeauty.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragAutoBeauty.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragAutoBeauty, tag);
                transaction.commitAllowingStateLoss();
                fragAutoBeauty.setRotationParams(cropScaleX, 0);
                beautyFragment = fragAutoBeauty;
                break;

            // Stickers go into their own container and are tracked by beautyActive rather than
            // beautyFragment.
            case "frag_sticker":
                beautyFragment = null;
                stickerFragment = new FragmentStickerEdit();
                // The start position is shifted up by startOffset from the stored start point. For
                // example, a start point y of 900 with an offset of 120 gives 780.
                stickerFragment.setStartPosition(CameraSettings.startPoint.x, CameraSettings.startPoint.y - CameraSettings.startOffset);
                stickerFragment.setContainer(controlPanel);
                stickerFragment.setListener(new StickerListener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        setSaveButtonShown(false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        beautyActive = false;
                        if (stickerFragment != null) {
                            stickerFragment = null;
                        }
                        setSaveButtonShown(false);
                        if (!fromEdit) {
                            recycleGpuImage();
                        } else {
                            fadeSaveHint(true);
                        }
                    }
                });
                transaction.replace(R.id.ly_effect_fragment, stickerFragment, tag);
                transaction.commitAllowingStateLoss();
                if (beautyTitleLayout != null) {
                    beautyTitleLayout.setVisibility(View.GONE);
                }

                beautyActive = true;
                break;

            // Landing animations are stopped first so they do not run under the filter panel.
            case "frag_filter":
                stopLandingAnimations();
                filterShowing = true;
                // The filter manager is created lazily on the first opening. Later openings only
                // re-notify the current filter, so existing state is kept.
                if (filterManager == null) {
                    setupFilters(-1);
                } else {
                    filterManager.notifyCurrent();
                }
                beautyFragment = null;
                transaction.replace(R.id.ly_edit_filter_fragment, FilterFragment.Companion.create(filterManager, new FilterFragment.FilterCallback() {
                    @Override
                    public void onDismiss() {
                        showToast(getString(R.string.filter_favor_explain_way));
                    }

                    @Override
                    public void onUnavailable() {
                        showToast(true, getString(R.string.problem_retry));
                        if (getFilterFragment() != null) {
                            getFilterFragment().detachFragment();
                        }
                    }

                    @Override
                    public void onApply() {
                    }
                }), tag).commitAllowingStateLoss();
                if (filterPanel != null) {
                    filterPanel.setVisibility(View.VISIBLE);
                }
                if (beautyTitleLayout != null) {
                    beautyTitleLayout.setVisibility(View.GONE);
                }

                break;
            case "frag_logo":
                // The logo panel is built only when not already showing, so repeated taps do not
                // stack a second panel.
                if (!isLogoShowing()) {
                    logoFragment = new FragmentLogo();
                    logoFragment.setRootView(overlayView);
                    logoFragment.setLogoSelectedListener(new FragmentLogo.LogoSelectedListener() {
                        @Override
                        public void onLogoSelected(Drawable drawable) {
                            // A null drawable clears the logo image, which is how "no logo" is
                            // applied.
                            if (drawable == null) {
                                if (logoView != null) {
                                    logoView.setImageDrawable(null);
                                }
                            } else {
                                if (logoView != null && getContext() != null) {
                                    ScreenLayoutHelper.setViewSize(drawable.getBounds().width(), drawable.getBounds().height(), logoView);
                                    // Stamp drawables are rebuilt as DATE stamps at scale 0.3 from
                                    // their source, and the view is resized to the stamp's own
                                    // size. Other drawables keep the size from their bounds.
                                    if (drawable instanceof TextDrawableFactory.TextDrawable) {
                                        cropOverlay = new TextDrawableFactory(getContext()).createDrawable(((TextDrawableFactory.TextDrawable) drawable).getSource(), TextDrawableFactory.TextType.DATE, 0.3f);
                                    }
                                    if (cropOverlay != null) {
                                        ScreenLayoutHelper.setViewSize((int) cropOverlay.getDrawableWidth(), (int) cropOverlay.getDrawableHeight(), logoView);
                                        logoView.setVisibility(View.VISIBLE);
                                        logoView.setImageDrawable(cropOverlay);
                                    }

                                    logoView.setAlpha(0.74f);
                                    // The scale can only be applied once the view has been laid
                                    // out, since the pivot uses its measured height. The listener
                                    // removes itself after the first pass so the scale is not
                                    // reapplied on every layout. The older removal method is used
                                    // below API 16.
                                    logoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (logoView != null) {
                                                // The pivot is the bottom-left corner, so scaling
                                                // grows the logo up and to the right while its
                                                // baseline stays put.
                                                logoView.setPivotX(0);
                                                logoView.setPivotY(logoView.getHeight());

                                                logoView.setScaleX(logoScale);
                                                logoView.setScaleY(logoScale);
                                                if (logoView.getViewTreeObserver().isAlive()) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        logoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    } else {
                                                        logoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }

                                // Places the logo with a left offset of baseScale and a right
                                // bound of twice baseScale, both truncated to int. For example, a
                                // baseScale of 12.5 gives 12 and 25.
                                ScreenLayoutHelper.setMargin((int) baseScale, 0, 0, (int) (baseScale * 2.0f), logoView);
                                // Picking a logo other than the remembered index marks the image
                                // as changed.
                                if (logoFragment != null && logoIndex != logoFragment.getSelectedIndex()) {
                                    isBeautyActive = true;
                                }
                            }
                        }
                    });
                    logoFragment.setAnimationStartListener(new FragmentLogo.AnimationStartListener() {
                        @Override
                        public void onStart() {

                            layoutHelper.scaleByRatio(2.0f);
                            // Target y for the preview views while the logo panel is open
                            int margin = 0;
                            if (CameraSettings.startPoint != null && bottomPanel != null) {

                                // The margin lifts the preview so it sits above the logo panel.
                                // For example, a logoY of 1500, centerY of 400, topOffset of 100
                                // and a bottom panel of 200 gives 800. The margin stays 0 when the
                                // start point or bottom panel is missing.
                                margin = (int) (logoFragment.getLogoY() - CameraSettings.centerY - CameraSettings.topOffset - bottomPanel.getHeight());
                            }

                            if (getActivity() != null) {
                                // The album pager, the engine view and the logo panel all move to
                                // the same y over 250 ms so they stay aligned.
                                FragmentAlbumDetail fragDetail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (fragDetail != null) {
                                    if (fragDetail.getViewPager() != null) {
                                        fragDetail.getViewPager().animate().y(margin).setDuration(250).start();
                                    }
                                }
                            }

                            if (engineView != null) {
                                ((View) engineView).animate().y(margin).setDuration(250).start();
                            }
                            if (logoPanel != null) {
                                logoPanel.animate().y(margin).setDuration(250).start();
                            }
                            // The logo is laid out against the bitmap size only while the bitmap
                            // is still usable. A recycled bitmap would throw on getWidth.
                            if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                                layoutLogoWithContext(CameraSettings.lastBitmap.getWidth(), CameraSettings.lastBitmap.getHeight(), false, false);
                            }
                            if (logoController != null && logoController.getSaveInfo() != null) {
                                LogoDateManager.LogoSaveInfo info = logoController.getSaveInfo();
                                if (logoFragment != null && info != null) {
                                    // Opened from the album, or with logos disabled, the panel is
                                    // told whether the saved image already carries a tag. A tagged
                                    // image hides the overlay so it is not drawn twice.
                                    if (fromAlbum || !logoEnabled) {
                                        logoFragment.setAlreadyAttached(info.isTagged());
                                        if (info.isTagged() && logoView != null) {
                                            logoView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }

                                if (logoFragment != null && info != null && getContext() != null) {
                                    // Any selected index at or above 0 marks the image as changed.
                                    // The flash-and-untagged condition only adds cases where the
                                    // index is -1, and it requires the index not to be -1, so it
                                    // adds none.
                                    if ((CameraSettings.isFlashEnabled && logoIndex != -1 && !info.isTagged()) || logoIndex >= 0) {
                                        isBeautyActive = true;
                                    }

                                    if (isBeautyActive) {

                                    }
                                }
                            }
                            if (firstLogoHint != null) {
                                firstLogoHint.setVisibility(View.GONE);
                            }
                            if (prefsEditor != null) {
                                // Cleared on the first panel opening so the first-use hint hidden
                                // above is not shown again.
                                prefsEditor.putBoolean("isFirstLogo", false).apply();
                            }
                            isLogoShown = true;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    if (!fromAlbum && logoEnabled) {
                        // For camera shots with logos enabled, the disabled option is available
                        // only when flash is enabled and a last index is set.
                        logoFragment.setDisabledOff(!CameraSettings.isFlashEnabled || CameraSettings.lastIndex <= -1);
                    }
                    logoFragment.setSelectedIndex(logoIndex);
                    // The panel's search text is the photo URI path when there is one, otherwise
                    // the last image path.
                    logoFragment.setSearchText(CameraSettings.photoUri != null ? CameraSettings.photoUri.getPath() : CameraSettings.lastImagePath);
                    logoFragment.setHideListener(new FragmentLogo.HideListener() {
                        @Override
                        public void onHide() {
                            // Only the flag is reset on hide. logoFragment keeps its reference.
                            isLogoShown = false;
                        }
                    });
                    transaction.replace(R.id.ly_beauty_fragment, logoFragment, tag);
                    transaction.commitAllowingStateLoss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up each ad icon only once, picks the Korean or English animation from
     * CameraSettings.isKoreaLocale, attaches the ad click handlers and starts the icon animations.
     */
    protected void setupAdViews() {
        if (this.adIconImage == null) {
            this.adIconImage = (ImageView)this.rootView.findViewById(R.id.iv_iconAdPresent);
            if (CameraSettings.isKoreaLocale) {
                this.adIconImage.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                this.adIconImage.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }

        if (this.adIconBeautyImage == null) {
            this.adIconBeautyImage = (ImageView)this.rootView.findViewById(R.id.iv_iconAdPresent_beauty);
            if (CameraSettings.isKoreaLocale) {
                this.adIconBeautyImage.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                this.adIconBeautyImage.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }

        this.adBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a filter fragment is open, so the ad does not show over
                // the filter picker.
                if (FragmentEditImage.this.getFilterFragment() != null) {
                    return;
                }

                // A visible progress bar (0 is View.VISIBLE) blocks the ad click unless
                // allowAdClick is set, so the ad cannot open while work is in progress.
                if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0 && !FragmentEditImage.this.allowAdClick) {
                    return;
                }

                if (FragmentEditImage.this.getActivity() != null) {
                    // A failure in analytics is logged and swallowed, so the ad below is still
                    // shown.
                    try {
                        EventTracker tracker = EventTracker.getInstance(FragmentEditImage.this.getActivity());
                        String label = FragmentEditImage.this.fromAlbum ? "Gallery_detail" : "Unknown";
                        // Only the first slot of the two-element values array is filled; the
                        // second stays null.
                        String[] values = new String[2];
                        values[0] = "Value1";
                        tracker.logEvent("AdBox_Click", "AdBox", "Click", label, values);
                    } catch (Exception e) {
                        Logger.error("sendFirebaseAnalytics error");
                    }

                    AdManager.getInstance().showAd(FragmentEditImage.this.getActivity(), "place_home_ad");
                }
            }
        });
        // The ad layout is only ever made visible here; when showAdBox is false its visibility is
        // left unchanged.
        if (CameraSettings.showAdBox) {
            this.adLayout.setVisibility(View.VISIBLE);
        }

        this.adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FragmentEditImage.this.getFilterFragment() != null) {
                    return;
                }

                // Same guard as the ad box: no ad while the progress bar is visible, unless
                // allowAdClick is set.
                if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0 && !FragmentEditImage.this.allowAdClick) {
                    return;
                }

                if (FragmentEditImage.this.getActivity() != null) {
                    try {
                        EventTracker tracker = EventTracker.getInstance(FragmentEditImage.this.getActivity());
                        // This handler differs from the ad box handler only in the label sent for
                        // gallery images.
                        String label = FragmentEditImage.this.fromAlbum ? "Gallery_Beauty" : "Unknown";
                        String[] values = new String[2];
                        values[0] = "Value1";
                        tracker.logEvent("AdBox_Click", "AdBox", "Click", label, values);
                    } catch (Exception e) {
                        Logger.error("sendFirebaseAnalytics error");
                    }

                    AdManager.getInstance().showAd(FragmentEditImage.this.getActivity(), "place_home_ad");
                }
            }
        });

        // The background casts to AnimationDrawable fail if a resource other than a frame
        // animation is set; the catch keeps that from breaking setup.
        try {
            // The beauty icon's animation only starts while the beauty layout is visible (0 is
            // View.VISIBLE); the main icon's starts whenever the icon exists.
            if (this.beautyLayout != null && this.beautyLayout.getVisibility() == 0 && this.adIconBeautyImage != null) {
                AnimationDrawable frameAnimation = (AnimationDrawable)this.adIconBeautyImage.getBackground();
                // The isRunning check lets this method run again without restarting an animation
                // that is already playing.
                if (frameAnimation != null && !frameAnimation.isRunning()) {
                    frameAnimation.start();
                }
            }

            if (this.adIconImage != null) {
                AnimationDrawable frameAnimationAll = (AnimationDrawable)this.adIconImage.getBackground();
                if (frameAnimationAll != null && !frameAnimationAll.isRunning()) {
                    frameAnimationAll.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the filter groups once per process, then builds the filter manager for the given step
     * and pushes the current filter to the preview.
     */
    private void setupFilters(final int step) {
        // FilterRepository.instance is shared, so the seven packs are only read from assets when
        // no groups are loaded yet and a context is available.
        if(FilterRepository.INSTANCE.hasGroups() != true && getContext() != null) {
            FilterRepository.INSTANCE.loadGroups(this.getContext(), AssetUtil.readAsset(this.getContext(), "filter_pack_premium.json"), AssetUtil.readAsset(this.getContext(), "filter_pack_selfie.json"), AssetUtil.readAsset(this.getContext(), "filter_pack_basic.json"), AssetUtil.readAsset(this.getContext(), "filter_pack_yummy.json"), AssetUtil.readAsset(this.getContext(), "filter_pack_bluehawaii.json"), AssetUtil.readAsset(this.getContext(), "filter_pack_limitededition.json"), AssetUtil.readAsset(this.getContext(), "filter_pack_newyork.json"));
        }

        this.filterManager = FilterSetStore.CandyFilterManagerFactory.create(this.getContext(), new CandyFilterManager.FilterListener() {
            @Override
            public void onFilterSelected(CandyFilter filter, int position) {
                FragmentEditImage.this.applyFilterToPreview(filter, position, true);
            }

            @Override
            public void onFilterPreviewed(CandyFilter filter, int position) {
                FragmentEditImage.this.applyFilterToPreview(filter, position, false);
            }

            @Override
            public void onFavoriteChanged(int groupId, boolean isAdded) {
                FragmentEditImage.this.showGreeting(isAdded);
            }
        }, step);
        // notifyCurrent is only called when the factory returned a manager, so a null result
        // leaves the preview unchanged.
        if (this.filterManager != null) {
            this.filterManager.notifyCurrent();
        }

    }

    /**
     * Does nothing until filterFactory is set. The same path serves both a selection and a
     * preview, and isSelect tells subscribers which one happened.
     */
    private void applyFilterToPreview(CandyFilter filter, int position, boolean isSelect) {
        if (this.filterFactory != null) {
            String tag = filter.getName();
            ShaderFilter shader = this.filterFactory.createRenderer(this.getContext(), filter.getInfo().getLutName(), filter.getInfo().getType(), filter.getId(), filter.getInfo().getBlendMode(), filter.getInfo().getStrength(), true);
            this.engineView.setShader(shader);
            this.playGuideVideo(filter.getGuideVideo(), filter.getGuideOption());
            // The FilterState is posted after the shader is set, so subscribers see the filter
            // that is already on the engine view.
            EventBus.getInstance().post(new FilterState(shader, filter, position, isSelect));
        }

    }

    public void rotateViews(float degree) {
        this.applyRotation(degree, true);
    }

    /**
     * Stores the degree and rotates every control to it: 250 ms when animated, otherwise at once
     * (0 ms).
     */
    public void applyRotation(float degree, boolean animated) {
        this.rotationDegree = degree;
        int progressTime = 0;
        if (animated) {
            progressTime = 250;
        }

        // Ad icons only animate while visible; a hidden icon keeps its old rotation until the next
        // call made while it is visible.
        if (this.adIconImage != null && this.adIconImage.getVisibility() == View.VISIBLE) {
            this.adIconImage.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.adIconBeautyImage != null && this.adIconBeautyImage.getVisibility() == View.VISIBLE) {
            this.adIconBeautyImage.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.defaultTab != null) {
            this.defaultTab.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.autoBeautyLabel != null) {
            this.autoBeautyLabel.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.decorationTab != null) {
            this.decorationTab.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.beautyButton != null) {
            this.beautyButton.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.bodyButton != null) {
            this.bodyButton.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.deleteButton != null) {
            this.deleteButton.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.decorationIcon != null) {
            this.decorationIcon.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.sidePanel != null) {
            // Hidden panels rotate without animation.
            int panelTime = this.sidePanel.getVisibility() != View.VISIBLE ? 0 : progressTime;

            // These labels are not null-checked one by one. If any is null, the catch skips the
            // rest of the group, so later labels keep their old rotation.
            try {
                this.colorSettingButton.animate().setDuration((long)panelTime).rotation(degree);
                this.colorSettingButton.animate().setDuration((long)panelTime).rotation(degree);
                this.rotateButton.animate().setDuration((long)panelTime).rotation(degree);
                this.tiltButton.animate().setDuration((long)panelTime).rotation(degree);
                this.watermarkButton.animate().setDuration((long)panelTime).rotation(degree);
                this.cropButton.animate().setDuration((long)panelTime).rotation(degree);
                this.mosaicButton.animate().setDuration((long)panelTime).rotation(degree);
                this.outfocusingButton.animate().setDuration((long)panelTime).rotation(degree);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.beautyLayout != null) {
            // As with the side panel, a hidden beauty layout takes the new angle at once, so it
            // shows no spin when it appears.
            int panelTime = this.beautyLayout.getVisibility() == View.VISIBLE ? progressTime : 0;

            try {
                this.removeMeanButton.animate().setDuration((long)panelTime).rotation(degree);
                this.beautyAutomationButton.animate().setDuration((long)panelTime).rotation(degree);
                this.whiteningButton.animate().setDuration((long)panelTime).rotation(degree);
                this.smoothSkinButton.animate().setDuration((long)panelTime).rotation(degree);
                this.faceliftButton.animate().setDuration((long)panelTime).rotation(degree);
                this.springButton.animate().setDuration((long)panelTime).rotation(degree);
                this.darkCircleButton.animate().setDuration((long)panelTime).rotation(degree);
                this.noseLiftButton.animate().setDuration((long)panelTime).rotation(degree);
                this.smileButton.animate().setDuration((long)panelTime).rotation(degree);
                this.bulgeEyeButton.animate().setDuration((long)panelTime).rotation(degree);
                this.waistButton.animate().setDuration((long)panelTime).rotation(degree);
                this.pelvisButton.animate().setDuration((long)panelTime).rotation(degree);
                this.liquifyButton.animate().setDuration((long)panelTime).rotation(degree);
                this.sexyButton.animate().setDuration((long)panelTime).rotation(degree);
                this.femaleAbsButton.animate().setDuration((long)panelTime).rotation(degree);
                this.maleAbsButton.animate().setDuration((long)panelTime).rotation(degree);
                this.pecsButton.animate().setDuration((long)panelTime).rotation(degree);
                this.skinToneButton.animate().setDuration((long)panelTime).rotation(degree);
                this.liquifyBodyButton.animate().setDuration((long)panelTime).rotation(degree);
                this.femaleBreastButton.animate().setDuration((long)panelTime).rotation(degree);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sub-fragments get the degree cut to an int, so a fractional angle such as 89.6 reaches
        // them as 89.
        if (this.getFaceLiftFragment() != null) {
            this.getFaceLiftFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getSpringFragment() != null) {
            this.getSpringFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getNoseFragment() != null) {
            this.getNoseFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getEyeFragment() != null) {
            this.getEyeFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getBlurFragment() != null) {
            this.getBlurFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getDarkCircleFragment() != null) {
            this.getDarkCircleFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getSmileFragment() != null) {
            this.getSmileFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getWaistFragment() != null) {
            this.getWaistFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getPelvisFragment() != null) {
            this.getPelvisFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getTiltFragment() != null) {
            this.getTiltFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getCropFragment() != null) {
            this.getCropFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getRotateFragment() != null) {
            this.getRotateFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getMosaicFragment() != null) {
            this.getMosaicFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getAutoBeautyFragment() != null) {
            this.getAutoBeautyFragment().rotateWithScale((int)degree, progressTime);
        }

        // The adjust fragment is only told when isAdjustShowing is true, because adjustFragment
        // may still be null.
        if (this.isAdjustShowing()) {
            this.adjustFragment.onRotationChanged((int)degree, progressTime);
        }

    }

    /**
     * Only applies to album edits. It restores full alpha as well as visibility, because
     * hideGpuImage only sets alpha to 0.
     */
    private void showGpuImage() {
        if (this.fromAlbum && this.engineView != null) {
            Logger.error("gpuimage visible");
            ((View)this.engineView).setVisibility(View.VISIBLE);
            ((View)this.engineView).setAlpha(1.0F);
        }

    }

    /**
     * Hides by alpha and leaves visibility as it is, so showGpuImage can bring the view back by
     * restoring alpha.
     */
    public void hideGpuImage() {
        if (this.fromAlbum && this.engineView != null) {
            this.previewShown = false;
            ((View)this.engineView).setAlpha(0.0F);
        }

    }

    /**
     * Only applies to album edits. It recycles the shared bitmap, tells the listener, clears the
     * GL frame and hides the view.
     */
    public void recycleGpuImage() {
        if (this.fromAlbum && this.engineView != null) {
            Logger.error("kang gpuimage gone");
            // The isRecycled check makes repeated calls harmless, since recycle runs at most once
            // per bitmap.
            if (CameraSettings.sharedBitmap != null && !CameraSettings.sharedBitmap.isRecycled()) {
                CameraSettings.sharedBitmap.recycle();
            }

            if (this.listener != null) {
                this.listener.onHide();
            }

            this.previewShown = false;
            this.gpuReleased = false;
            ((GLTextureBase)this.engineView).clearFrame();
            // The engine holds no photo now, so the next photo given to the editor is loaded.
            this.dataLoaded = false;
            ((View)this.engineView).setAlpha(0.0F);
            // The state becomes SAVED only while the secondary title is visible.
            if (this.saveButton != null && this.saveButton.getVisibility() == View.VISIBLE) {
                this.setSaveState(SaveState.SAVED);
            }
        }

    }

    /**
     * Unlike the hide and recycle methods this does not need fromAlbum; it releases the engine
     * whenever one exists.
     */
    @Override
    public void release() {
        if(this.engineView != null) {
            Logger.error("kang gpuimage releaseGPUImage");
            this.engineView.release();
        }
    }

    /**
     * Sets or clears this fragment as ripple-click listener on the direct children of each tool
     * strip and of the bottom bar. Passing false also disables the decoration icon.
     */
    private void setRippleListeners(boolean click) {
        int i;
        // In each scroll view only the first child is treated as the row of buttons. Non-ripple
        // children and deeper nesting are skipped.
        if (this.beautyScroll != null && this.beautyScroll.getChildAt(0) != null) {
            for(i = 0; i < ((ViewGroup)this.beautyScroll.getChildAt(0)).getChildCount(); ++i) {
                View v = ((ViewGroup)this.beautyScroll.getChildAt(0)).getChildAt(i);
                if (v != null) {
                    if (click) {
                        if (v instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout)v).setOnClickRippleListener(this);
                        }
                    } else if (v instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout)v).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (this.bodyScroll != null && this.bodyScroll.getChildAt(0) != null) {
            for(i = 0; i < ((ViewGroup)this.bodyScroll.getChildAt(0)).getChildCount(); ++i) {
                View v = ((ViewGroup)this.bodyScroll.getChildAt(0)).getChildAt(i);
                if (v != null) {
                    if (click) {
                        if (v instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout)v).setOnClickRippleListener(this);
                        }
                    } else if (v instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout)v).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (this.toolScroll != null && this.toolScroll.getChildAt(0) != null) {
            for(i = 0; i < ((ViewGroup)this.toolScroll.getChildAt(0)).getChildCount(); ++i) {
                View v = ((ViewGroup)this.toolScroll.getChildAt(0)).getChildAt(i);
                if (v != null) {
                    if (click) {
                        if (v instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout)v).setOnClickRippleListener(this);
                        }
                    } else if (v instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout)v).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (this.bottomLayout != null) {
            for(i = 0; i < this.bottomLayout.getChildCount(); ++i) {
                View v = this.bottomLayout.getChildAt(i);
                if (v != null) {
                    if (click) {
                        if (v instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout)v).setOnClickRippleListener(this);
                        }
                    } else if (v instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout)v).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (this.decorationIcon != null) {
            this.decorationIcon.setEnabled(click);
        }

    }

    @Override
    public boolean onBackPressed() {
        // The base class gets the first chance at the back key. When it consumes the event, none
        // of the panel handling below runs.
        if (super.onBackPressed()) return true;

        boolean ret = true;

        // The video guide overlay sits above everything else, so back only closes it and is
        // consumed. The background view is shown again so the screen underneath is not left blank.
        if (isGuideShowing()) {
            View bg = rootLayout.findViewById(R.id.bg_video);
            ConstraintLayout ly_guide = (ConstraintLayout) rootLayout.findViewById(R.id.ly_guide_video);

            if (ly_guide != null) {
                ly_guide.setVisibility(View.GONE);
            }

            if (bg != null) {
                bg.setVisibility(View.VISIBLE);
            }

            if (guideLayout != null) {
                guideLayout.setVisibility(View.GONE);
            }
            return true;
        }

        // This path applies when the editor was opened from the album and may detach.
        // Sub-fragments are removed before the fragment itself is detached. Returning false lets
        // the host continue its own back handling. canDetach is cleared so the shortcut fires only
        // once.
        if (fromAlbum && canDetach) {
            removeSubFragments();
            detachFragment();
            canDetach = false;
            return false;
        }
        // While work is in progress, back is swallowed so the screen cannot change under the
        // running job. The pending selection is dropped, though.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            hasSelection = false;
            return true;
        }
        // While a tool is active and any of these tool fragments exists, back is consumed here.
        // The fragment must end its own interaction first.
        if (hasActiveTool && (getMosaicFragment() != null || getFaceLiftFragment() != null || getNoseFragment() != null || getBlurFragment() != null || getEyeFragment() != null || getDarkCircleFragment() != null || getSpringFragment() != null || getSmileFragment() != null || getWaistFragment() != null || getPelvisFragment() != null || getBreastFragment() != null)) {
            return true;
        }
        // Back is ignored while the panel animation is running, so a second transition cannot
        // start on top of it.
        if (this.panelAnimation != null && panelAnimation.hasStarted()) {
            return true;
        }
        if (isAnimating && fromAlbum) {
            return true;
        }

        // From here on, back is dispatched to exactly one screen. The first matching branch wins,
        // so the order of checks decides which panel closes. Panels are matched by visibility and
        // tool fragments by non-null getters.
        this.hasActiveTool = false;
        Logger.error("kang ");
        setRippleListeners(true);
        // When the sticker editor handles back itself, the event is consumed. Otherwise it has
        // closed, and false is returned to the caller after the save state is updated.
        if (isStickerShowing()) {
            if (stickerFragment.handleBack()) {
                return true;
            }
            ret = false;
        } else {
            // Each tool branch below follows the same pattern. It reports the back event, cancels
            // or removes its own effect, resets view state, reopens the menu it came from, and
            // releases cached resources.
            if (isAdjustShowing()) {
                sendBackEvent("Adjust");

                if (adjustFragment != null) {
                    adjustFragment.cancel();
                }

                resetViewState();
                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                sendBackEvent("Whitenning");

                // Before the beauty menu returns, the temporary filter is removed so the preview
                // no longer shows the effect.
                animateViewVisibility(false, whiteningPanel);
                resetViewState();
                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                removeWhiteningFilter();
                ResourceRecycler.recycleAll();
            } else if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                sendBackEvent("Outfocusing");

                animateViewVisibility(false, outfocusPanel);
                resetViewState();

                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                // Out-of-focus editing also leaves brush strokes in the draw view, so those are
                // cleared as well as the filter.
                removeOutfocusFilter();
                clearDrawView();
                ResourceRecycler.recycleAll();
            } else if (cropPanel != null && cropPanel.getVisibility() == View.VISIBLE) {
                sendBackEvent("SmoothSkin");

                animateViewVisibility(false, cropPanel);
                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                removeSkinSmoothFilter();
                ResourceRecycler.recycleAll();
            } else if (getFaceLiftFragment() != null) {
                sendBackEvent("FaceLift");

                // A tool fragment that returns true is still inside one of its own steps. Back is
                // consumed and the surrounding layout is left untouched.
                if(getFaceLiftFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getSpringFragment() != null) {
                sendBackEvent("Spring");

                if(getSpringFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getNoseFragment() != null) {
                sendBackEvent("Nose");

                if(getNoseFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getEyeFragment() != null) {
                sendBackEvent("Eye");

                if(getEyeFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getBreastFragment() != null) {
                sendBackEvent("Breast");

                if(getBreastFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                // These body tools hide the beauty title bar when returning to the beauty menu.
                // The other beauty tools leave it as it is.
                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycleAll();
            } else if (getSkintoneFragment() != null) {
                sendBackEvent("Skintone");

                if(getSkintoneFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycleAll();
            } else if (this.getMaleAbsFragment() != null) {
                sendBackEvent("MaleAbs");

                if(getMaleAbsFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycleAll();
            } else if (this.getFemaleAbsFragment() != null) {
                sendBackEvent("FemaleAbs");

                if(getFemaleAbsFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycleAll();
            } else if (this.getChestAbsFragment() != null) {
                sendBackEvent("Chest");

                if(getChestAbsFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycleAll();
            } else if (this.getFemaleBreastFragment() != null) {
                sendBackEvent("FemaleBreast");

                if(getFemaleBreastFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycleAll();
            } else if (getBlurFragment() != null) {
                sendBackEvent("Blur");

                if(getBlurFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getDarkCircleFragment() != null) {
                sendBackEvent("DarkCircle");

                if(getDarkCircleFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getSmileFragment() != null) {
                sendBackEvent("Smile");

                if(getSmileFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getWaistFragment() != null) {
                sendBackEvent("Waist");

                if(getWaistFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getPelvisFragment() != null) {
                sendBackEvent("Pelvis");

                if(getPelvisFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (this.getTiltFragment() != null) {
                sendBackEvent("Tilt");

                if(getTiltFragment().onBackPressed()) return  true;

                resetViewState();

                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getCropFragment() != null) {
                sendBackEvent("Crop");

                if(getCropFragment().onBackPressed()) return  true;

                resetViewState();

                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getRotateFragment() != null) {
                sendBackEvent("Rotate");

                if(getRotateFragment().onBackPressed()) return  true;

                resetViewState();
                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getMosaicFragment() != null) {

                sendBackEvent("Mosaic");

                if(getMosaicFragment().onBackPressed()) return  true;

                resetViewState();
                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (getAutoBeautyFragment() != null) {
                sendBackEvent("AutoBeauty");

                if(getAutoBeautyFragment().onBackPressed()) {
                    Logger.error("jayden is auto beauty");
                    return  true;
                }

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycleAll();
            } else if (isLogoShowing()) {
                sendBackEvent("Logo");

                // The logo fragment uses the opposite convention from the other tools. false means
                // it wants to stay open, so back is consumed.
                if (!logoFragment.onBackPressed()) {
                    return true;
                }

                isLogoShown = false;
                if (logoController != null && logoController.getSaveInfo() != null) {
                    logoController.getSaveInfo();

                    if (logoView != null)
                    {
                        // A logoIndex of -1 means no logo was picked, so the preview view is
                        // hidden rather than filled.
                        if (logoIndex > -1) {
                            TextDrawableFactory.TextDrawable dd = (TextDrawableFactory.TextDrawable) logoController.getDateDrawables().get(logoIndex);

                            if (dd != null) {
                                dd.clearColorFilter();

                                // The view is sized to the drawable's drawn size, so the logo is
                                // not stretched.
                                ScreenLayoutHelper.setViewSize((int) dd.getDrawableWidth(), (int) dd.getDrawableHeight(), logoView);

                                logoView.setImageDrawable(dd);
                            }
                        } else {
                            logoView.setVisibility(View.INVISIBLE);
                        }
                    }

                    applyLogoDrawable();
                }

                resetViewState();
                ResourceRecycler.recycleAll();

                if (getActivity() != null) {
                    // The album pager, engine view and logo panel were moved up while the logo
                    // editor was open. Here each slides back to y = 0 over 250 ms.
                    FragmentAlbumDetail albumDetail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");

                    if (albumDetail != null) {
                        if (albumDetail.getViewPager() != null)
                            albumDetail.getViewPager().animate().y(0).setDuration(250).start();
                    }
                }

                if (engineView != null)
                    ((View) engineView).animate().y(0).setDuration(250).start();

                if (logoPanel != null)
                    logoPanel.animate().y(0).setDuration(250).start();

                // The logo is placed at half of the stored offset, with the y sign flipped. For
                // example, an offset of (40, 30) gives a translation of (20, -15).
                float tx = 0, ty = 0;
                if (logoOffset != null) {
                    tx = logoOffset.x / 2;
                    ty = logoOffset.y / 2;
                }

                if (logoView != null) {
                    logoView.setTranslationX(tx);
                    logoView.setTranslationY(-ty);
                }
            } else if (getFilterFragment() != null) {
                sendBackEvent("Filter");

                boolean filterHandled = getFilterFragment().onBackPressed();
                if (filterHandled) {
                    return filterHandled;
                }

                Logger.error("filter mode exit");

                // In recording mode the cached last frame is released before leaving. If the
                // fragment is already hidden, false hands back to the host without detaching a
                // second time.
                if (CameraSettings.isRecording) {
                    if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                        CameraSettings.lastBitmap.recycle();
                        CameraSettings.lastBitmap = null;
                    }

                    if (isHidden()) {
                        return false;
                    }

                    detachFragment();
                } else {
                    // Outside recording, the engine shader is reset to the plain filter so the
                    // preview drops the filter that was being tried.
                    if (this.engineView != null) {
                        this.engineView.setShader(new FilterShader(new NormalFilter()));
                    }

                    this.bottomLayout.setVisibility(View.VISIBLE);
                    this.shadowView.setVisibility(View.INVISIBLE);

                    if (filterPanel != null) {
                        filterPanel.setVisibility(View.GONE);
                    }

                    getFilterFragment().remove();
                }

                // GPU image resources are released only when the editor was not entered from an
                // edit flow. In the edit flow the image is still needed.
                if (!fromEdit)
                    this.recycleGpuImage();
            } else if (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE) {
                sendBackEvent("Edit");
                animateEditPanel(false);

                if (!fromEdit)
                    this.recycleGpuImage();

            } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                sendBackEvent("Edit_Beauty");
                // When leaving the beauty menu, its ad icon animation stops and the main ad icon
                // animation starts again. Failures here are only logged, so back handling still
                // completes.
                animateFilterPanel(false, true);

                try {
                    if (adIconBeautyImage != null) {
                        AnimationDrawable adAni = (AnimationDrawable) adIconBeautyImage.getBackground();

                        if (adAni != null && adAni.isRunning()) {
                            adAni.stop();
                        }
                    }

                    if (adIconImage != null) {
                        AnimationDrawable adAni = (AnimationDrawable) adIconImage.getBackground();

                        if (adAni != null && !adAni.isRunning()) {
                            adAni.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!fromEdit)
                    this.recycleGpuImage();

            } else {
                Logger.error("kang4 ");
                sendBackEvent("Album_Or_Extern");

                // When in an edit flow from the album, a confirmation dialog is shown and the
                // event is consumed. The dialog decides whether the edit is kept.
                if (fromEdit) {

                    if (fromAlbum) {
                        this.showAlbumExitDialog();
                        return true;
                    }

                    // Outside the album, the edit flow ends quietly. Observers are told the editor
                    // is hidden, and false lets the host continue.
                    if (this.visibilityListener != null)
                        this.visibilityListener.onHide();

                    fromEdit = false;
                    this.recycleGpuImage();
                    return false;
                }

                // When not opened from the album, back closes the whole activity. The event still
                // counts as consumed.
                if (!fromAlbum) {

                    if (getActivity() != null)
                        getActivity().finish();

                    return true;
                }
                // The cleanup runs in onDone, so the views, cached bitmap and sub-fragments stay
                // alive until the hide animation has finished.
                if (bottomLayout != null) {
                    hideEditPanel(new AnimationEndListener() {

                        @Override
                        public void onDone() {
                            rootView.setVisibility(View.INVISIBLE);
                            bottomLayout.setVisibility(View.INVISIBLE);

                            if (CameraSettings.lastBitmap != null) {
                                if (!CameraSettings.lastBitmap.isRecycled())
                                    CameraSettings.lastBitmap.recycle();

                                CameraSettings.lastBitmap = null;
                            }

                            removeSubFragments();

                            hideFragment();
                        }
                    });
                    // After the hide has started: releasing the photo fades the save hint, which
                    // would otherwise hold the hide back.
                    this.recycleGpuImage();
                }

                ret = false;
            }
        }

        // Every path that reaches this point updates the save state. That includes paths returning
        // false. Branches that returned early leave the state unchanged.
        if (fromEdit) {
            this.setSaveState(SaveState.NEED_SAVE);
        } else {
            setSaveState(SaveState.SAVED);
        }

        return ret;
    }

    /**
     * This dialog asks whether to leave the album edit. Each "/" in the message string becomes a
     * line break.
     */
    private void showAlbumExitDialog() {
        Spanned span = Html.fromHtml(getString(R.string.album_alert_cancel).replace("/", "<br>"));

        CandyDialog cancelDialog = new CandyDialog(getContext(), span, new DialogBase.DialogResultListener() {
            @Override
            public void onResultPositive(DialogBase dialogBase) {

                // The positive answer finishes the edit through the normal path. The edit flow ends
                // first, so the activity's back takes the editor away without asking again.
                fromEdit = false;
                finishEditing();

                if (dialogBase != null)
                    dialogBase.dismiss();
            }

            @Override
            public void onResultNegative(DialogBase dialogBase) {

                // The negative answer leaves without finishing. It hides the editor, ends the edit
                // flow, releases GPU resources and removes any applied logo.
                if (visibilityListener != null)
                    visibilityListener.onHide();

                fromEdit = false;
                // With no edit pending, the editor's back hides it, and the photo's viewer shows.
                onBackPressed();
                recycleGpuImage();
                clearLogo();
                if (dialogBase != null)
                    dialogBase.dismiss();
            }
        }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();

                // The soft-key spacer is collapsed. The dialog body height is set to exactly the
                // top and bottom insets.
                View dummy_softkey = findViewById(R.id.dummy_softkey);

                if (dummy_softkey != null) {
                    dummy_softkey.getLayoutParams().height = 0;
                }

                if (ly_dialog != null) {
                    ly_dialog.getLayoutParams().height = CameraSettings.dialogTopInset + CameraSettings.dialogBottomInset;
                }
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };

        cancelDialog.setDialogType(DialogBase.DialogType.CUSTOM);
        // The dialog type must be CUSTOM for the custom layout below to be used.
        cancelDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        cancelDialog.setAlertButtonPosi(getString(R.string.album_exit_to_album)).setAlertButtonNega(getString(R.string.album_exit_to_photo));
        cancelDialog.show();
    }

    @Override
    public void detachFragment() {
        // detachFragment and hideFragment reset the same state before delegating. The shared
        // static GIF flag is cleared, and the close callback is dropped so it cannot fire after
        // the editor has gone.
        isDetachPending = false;

        if (beautyLayout != null)
            beautyLayout.setVisibility(View.INVISIBLE);

        fromEdit = false;
        CameraSettings.isGifMode = false;
        closeCallback = null;
        super.detachFragment();
    }

    @Override
    public void hideFragment() {
        isDetachPending = false;

        if (beautyLayout != null)
            beautyLayout.setVisibility(View.INVISIBLE);

        fromEdit = false;
        CameraSettings.isGifMode = false;
        closeCallback = null;
        super.hideFragment();
    }

    /**
     * Removes every tool fragment that exists, whichever one is showing. This lets the editor
     * leave from any state.
     */
    private void removeSubFragments() {

        if (getNoseFragment() != null)
            getNoseFragment().remove();

        if (getRotateFragment() != null)
            getRotateFragment().remove();

        if (adjustFragment != null) {
            // The adjust fragment is held in a field, so it is removed only while still attached.
            // The field is then cleared so later checks see no active adjust screen.
            if (!adjustFragment.isDetached()) {
                adjustFragment.remove();
                adjustFragment = null;
            }
        }

        if (getBlurFragment() != null)
            getBlurFragment().remove();

        if (getCropFragment() != null)
            getCropFragment().remove();

        if (getDarkCircleFragment() != null)
            getDarkCircleFragment().remove();

        if (getEyeFragment() != null)
            getEyeFragment().remove();

        if (getFaceLiftFragment() != null)
            getFaceLiftFragment().remove();

        if (getMosaicFragment() != null)
            getMosaicFragment().remove();

        if (getAutoBeautyFragment() != null)
            getAutoBeautyFragment().remove();

        if (getSmileFragment() != null)
            getSmileFragment().remove();

        if (getWaistFragment() != null)
            getWaistFragment().remove();

        if (getPelvisFragment() != null)
            getPelvisFragment().remove();

        if (getSpringFragment() != null)
            getSpringFragment().remove();

        if (getTiltFragment() != null)
            getTiltFragment().remove();

        // The filter fragment is detached rather than removed. Its panel is hidden first so no
        // empty panel stays on screen.
        if (getFilterFragment() != null) {
            if (this.filterPanel != null) {
                filterPanel.setVisibility(View.GONE);
            }

            getFilterFragment().detachFragment();
        }
    }

    private void applyShader() {
        if (null != this.engineView) {
            this.engineView.setShader((new FilterGroup(new BaseFilter())));
        }
    }

    /**
     * Reads only the header, so no pixels are allocated. The result is true when either side is
     * exactly 512, and the callers drop such images by detaching.
     */
    protected boolean isSize512(String path) {
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, localOptions);

        return (localOptions.outWidth == 512 || localOptions.outHeight == 512);
    }

    /**
     * Returns src unchanged when both sides are within the limit, which is
     * EngineConfig.maxImageSize or 3000 when that is zero. Otherwise it returns a new, smaller
     * bitmap with even sides, and src is recycled.
     */
    private Bitmap checkNResizeBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }

        final int maxWidth = (EngineConfig.maxImageSize == 0) ? 3000 : EngineConfig.maxImageSize;
        final int ow = src.getWidth();
        final int oh = src.getHeight();

        if (ow <= maxWidth && oh <= maxWidth) {
            return src;
        }

        Bitmap result = null;

        // The shrink target is 0.703125 of the limit, not the limit itself, so the output lands
        // well inside it. Example: with the 3000 fallback the long side becomes 2109 pixels.
        int targetSize = (int)(maxWidth * 0.703125f);
        float ratio;

        // The ratio comes from the width whenever the width is over the limit, even if the height
        // is larger. Example: at 3000, a 3200x4000 source scales by 2109/3200 and becomes about
        // 2109x2636, still taller than the limit.
        if (ow > maxWidth) {
            ratio = (float)targetSize / ow;
        } else {
            ratio = (float)targetSize / oh;
        }

        float tw = ow * ratio;
        float th = oh * ratio;

        Logger.error("GGGG checkNResizeBitmap resized bitmap before " + ow + " " + oh + " after : " + tw +" " + th);
        // The pixels are copied into the native wrapper first so the Java bitmap can be recycled
        // before the resize. This keeps two full-size copies from being held at once. After this
        // point src is no longer usable.
        ImageNativeLibrary b = new ImageNativeLibrary(src);
        src.recycle();
        src = null;
        ResourceRecycler.recycleAll();

        // the native resize needs even dimensions
        b.scale(
                (int) tw % 2 == 0 ? (int) tw : (int)(tw - 1),
                (int) th % 2 == 0 ? (int) th : (int)(th - 1), ImageNativeLibrary.ScaleMethod.BilinearInterpolation);

        result = b.getBitmap();
        Logger.error("GGGG checkNResizeBitmap resized bitmap result " + (result != null));
        return result;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 0, 90, 180 or 270. Mirrored or missing
     * orientations give 0.
     */
    private int getExifRotation(ExifInterface exifInterface) throws IOException {

        int exifRotation = 0;

        int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                exifRotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                exifRotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                exifRotation = 270;
                break;
            default:
                break;
        }
        return exifRotation;
    }

    /**
     * Detaches instead of editing when the bitmap is missing or recycled, when there is no photo
     * URI, or when the image has a 512 side. On success the shared lastBitmap is recycled and
     * cleared.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }

        if (CameraSettings.photoUri == null) {
            detachFragment();
            return;
        }

        if (isSize512(CameraSettings.photoUri.getPath())) {
            detachFragment();
            return;
        }

        this.bitmapSize = new int[]{ bitmap.getWidth(), bitmap.getHeight() };
        this.bitmapReady = true;

        if (mIsLayoutComplete) {
            this.applyCropScale((int) cropScaleX, false);
        }

        needsRefresh = false;
        // The previous photo is freed before the menu action, which may load the new one at once.
        if (CameraSettings.lastBitmap != null) {
            if (!CameraSettings.lastBitmap.isRecycled()) {
                CameraSettings.lastBitmap.recycle();
            }
            CameraSettings.lastBitmap = null;
        }
        handleMenuAction(navigationMode);
    }

    private void loadExternalImage() {
        this.loadExternalImageAsync(null);
    }

    /**
     * Decodes the external image off the main thread and applies it on the main thread. It only
     * acts when fromAlbum is set, and it detaches if there is no photo URI or the layout is not
     * ready yet.
     */
    private void loadExternalImageAsync(final FragmentEditImage.PanelListener callback) {
        if (!fromAlbum) {
            return;
        }

        if (listener != null) {
            listener.onShow();
        }

        if (CameraSettings.photoUri == null || !mIsLayoutComplete) {
            detachFragment();
            return;
        }

        // Only one external load runs at a time. An unfinished earlier load is disposed so its
        // decode aborts and its result is never delivered.
        if (externalLoadTask != null && !externalLoadTask.isDisposed()) {

            Logger.error("from extern exist task cancel try : ");
            externalLoadTask.dispose();

        }

        String path = CameraSettings.photoUri.getPath();

        if (isSize512(path)) {
            detachFragment();
            return;
        }

        Logger.error("from extern");
        externalLoadTask = new DisposableObserver<Boolean>() {

            @Override
            public void onNext(Boolean value) {
                handleResult(value);
            }

            public void handleResult(Boolean b) {
                Logger.error("roakkk interval onNext " + b + " " +  (Looper.getMainLooper().getThread() == Thread.currentThread()) + " "  + (this.isDisposed()));

                // The result is delivered on the main thread and may arrive after the fragment has
                // been detached. In that case it must not touch views.
                if (isDetached()) {
                    return;
                }

                if (b == false) {
                    hideContentView();

                    if (getActivity() != null) {
                        showToast(true, getString(R.string.fail_load_external_picture));
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    if (callback != null) {
                        callback.onCancel();
                    }

                    return;
                }

                Logger.error("");
                refreshBitmapState();

                if (!fromAlbum) {
                    applyEditUri(CameraSettings.photoUri);
                } else {
                    if (gpuReady && !dataLoaded) {
                        if (CameraSettings.isMirrored == true) {
                            engineView.loadBitmap(CameraSettings.lastBitmap, messageHandler, new FilterGroup(new BaseFilter()), Rotation.NORMAL, false, false);
                        } else {
                            engineView.loadBitmap(CameraSettings.lastBitmap, null, new FilterGroup(new BaseFilter()), Rotation.NORMAL, false, false);
                        }
                    }

                    // The crop area starts as the full bitmap only if none was set before, so an
                    // existing crop is kept.
                    if (cropRect == null) {
                        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                            cropRect = new int[]{ CameraSettings.lastBitmap.getWidth(), CameraSettings.lastBitmap.getHeight() };
                        }
                    }

                    gpuReleased = true;
                }

                if (callback != null) callback.onLoaded();
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {

                Logger.error("roakkk interval onComplete  " +  (Looper.getMainLooper().getThread() == Thread.currentThread()) + " "  + (this.isDisposed()));
            }
        };

        if (callback != null && !fromAlbum) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // The decode runs only while this observer is still the current, undisposed task.
                // A newer call replaces the field and disposes the old one, so stale subscriptions
                // emit nothing.
                if (externalLoadTask != null) {
                    if (externalLoadTask.isDisposed()) {
                        return;
                    }
                    e.onNext(decodeEditImage(externalLoadTask));
                    e.onComplete();
                }

            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(externalLoadTask);
    }

    /**
     * Runs on the io scheduler. It decodes the image from lastImagePath if set, otherwise from
     * photoUri, caps and evens its size, applies the EXIF rotation and stores the result in
     * CameraSettings.lastBitmap. It returns false on cancellation or any exception.
     */
    private boolean decodeEditImage(DisposableObserver task) {
        try {
            // The previous shared bitmap is recycled up front, before anything new is decoded.
            // Until the new one is assigned, CameraSettings.lastBitmap refers to a recycled
            // bitmap, and on an early false return it stays that way.
            if (CameraSettings.lastBitmap != null
                    && !CameraSettings.lastBitmap.isRecycled()) {
                CameraSettings.lastBitmap.recycle();
            }

            Logger.error("setEditImgFromUri pre : " + CameraSettings.photoUri + " " + CameraSettings.lastImagePath);


            InputStream boundsStream = null;

            if (CameraSettings.lastImagePath != null) {
                boundsStream = new FileInputStream(CameraSettings.lastImagePath);
            } else {
                boundsStream = getActivity().getContentResolver().openInputStream(CameraSettings.photoUri);
            }

            // Cancellation is checked between the expensive steps so a disposed task stops early.
            // Each early exit closes its stream or recycles the bitmaps it made, then returns
            // false.
            if (task != null && task.isDisposed()) {

                if (boundsStream != null) {
                    boundsStream.close();
                    boundsStream = null;
                }
                return false;
            }

            // This first pass reads only the bounds, so the stream can be closed right after. A
            // second stream is opened for the real decode because the first one has already been
            // consumed.
            BitmapFactory.Options boundOptions = new BitmapFactory.Options();
            boundOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, boundOptions);

            if (boundsStream != null) {
                boundsStream.close();
                boundsStream = null;
            }

            Logger.error("setEditImgFromUri pre : " + boundOptions.outWidth + " " + boundOptions.outHeight + " " + EngineConfig.maxImageSize);

            InputStream imageStream = null;
            Bitmap original;

            if (CameraSettings.lastImagePath != null) {
                imageStream = new FileInputStream(CameraSettings.lastImagePath);
            } else {
                imageStream = getActivity().getContentResolver().openInputStream(CameraSettings.photoUri);
            }

            BitmapFactory.Options	options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inPreferQualityOverSpeed = true;

            // The limit used for sampling falls back to 4000, while checkNResizeBitmap falls back
            // to 3000. So a 3500-pixel image is decoded at full size and then shrunk natively, but
            // a 4000-pixel one is sampled by 2 first.
            int max = (EngineConfig.maxImageSize == 0) ? 4000 : EngineConfig.maxImageSize;
            if (boundOptions.outWidth >= max || boundOptions.outHeight >= max) {
                Logger.error("setEditImgFromUri sampling 2 : " + boundOptions.outWidth + " " + boundOptions.outHeight + " " + EngineConfig.maxImageSize);
                options.inSampleSize = 2;
            }

            original = BitmapFactory.decodeStream(imageStream, null, options);

            if (imageStream != null) {
                imageStream.close();
                imageStream = null;
            }

            if (task != null && task.isDisposed()){
                if (original != null) {
                    if (!original.isRecycled()) {
                        original.recycle();
                        original = null;
                    }
                }

                return false;
            }

            final Bitmap capped;

            if (original != null) {
                capped = checkNResizeBitmap(original);
            } else {
                capped = original;
            }

            Bitmap evenSized = capped;

            // Even dimensions are forced here as well because a bitmap that was not over the limit
            // skips checkNResizeBitmap untouched. Example: 1001x750 becomes 1000x750. If
            // decodeStream returned null, evenSized is null and getWidth throws, which the outer
            // catch turns into a false result.
            if (evenSized.getWidth() % 2 != 0 || evenSized.getHeight() % 2 != 0) {
                Logger.error("setEditImgFromUri size % 2 is not , resizing");
                evenSized = Bitmap.createScaledBitmap(evenSized,
                        evenSized.getWidth() - (evenSized.getWidth() % 2),
                        evenSized.getHeight() - (evenSized.getHeight() % 2), false);
            }

            if (task != null && task.isDisposed()) {
                if (original != null) {
                    if (!original.isRecycled()) {
                        original.recycle();
                        original = null;
                    }
                }

                if (evenSized != null) {
                    if (!evenSized.isRecycled()) {
                        evenSized.recycle();
                        evenSized = null;
                    }
                }

                ResourceRecycler.recycleAll();

                return false;
            }

            try {

                Logger.error("setEditImgFromUri post : " + evenSized.getWidth() + " " + evenSized.getHeight());

                ExifInterface exifInterface = null;

                if (CameraSettings.lastImagePath != null) {
                    exifInterface = new ExifInterface(CameraSettings.lastImagePath);
                } else {
                    exifInterface = new ExifInterface(CameraSettings.photoUri.getPath());
                }


                int exifRotation = getExifRotation(exifInterface);

                if (exifRotation != 0) {
                    // The rotation runs in native memory and evenSized is recycled, so after this
                    // branch only b.getBitmap() holds the pixels.
                    final ImageNativeLibrary b = new ImageNativeLibrary(evenSized);

                    evenSized.recycle();
                    evenSized = null;
                    ResourceRecycler.recycleAll();

                    switch (exifRotation) {
                        case 90:
                            b.rotate90();
                            break;
                        case 180:
                            b.rotate180();
                            break;
                        case 270:
                            b.rotate270();
                            break;
                        default:
                            break;
                    }

                    CameraSettings.lastBitmap = b.getBitmap();
                } else {
                    CameraSettings.lastBitmap = evenSized;
                }
            } catch (IOException e) {
                CameraSettings.lastBitmap = evenSized;
                e.printStackTrace();
            }

            return true;

        } catch (Exception e) {

            Logger.error("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
            return false;
        }
    }

    public boolean setImage(final Uri uri) {

        if (uri == null) {
            detachFragment();
            return false;
        }

        // Before layout is complete the URI is only stored and true is returned. It is loaded once
        // layout finishes.
        if (!mIsLayoutComplete) {
            this.pendingLoadUri = uri;
            return true;
        }

        if (isSize512(uri.getPath())) {
            detachFragment();
            return false;
        }

        bitmapReady = false;
        // When recording, loadEditImage is used directly instead of the asynchronous decode path.
        if (CameraSettings.isRecording) {
            Logger.error("from collage");
            loadEditImage(uri);
        } else {
            if (imageLoadTask != null && !imageLoadTask.isDisposed()) {

                Logger.error("setImage cancel try : ");
                imageLoadTask.dispose();

            }

            imageLoadTask = new DisposableObserver<Boolean>() {

                @Override
                public void onNext(Boolean value) {
                    handleResult(value);
                }

                public void handleResult(Boolean b) {
                    Logger.error("roakkk setImage onNext " + b + " " +  (Looper.getMainLooper().getThread() == Thread.currentThread()) + " "  + (this.isDisposed()));

                    if (isDetached()) {
                        return;
                    }

                    if (b == false) {
                        hideContentView();

                        if (getActivity() != null) {
                            showToast(true, getString(R.string.fail_load_external_picture));
                        }

                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        return;
                    }

                    Logger.error("");
                    refreshBitmapState();

                    if (!fromAlbum) {
                        applyEditUri(CameraSettings.photoUri);
                    } else {
                        if (gpuReady && !dataLoaded) {
                            if (CameraSettings.isMirrored == true) {
                                engineView.loadBitmap(CameraSettings.lastBitmap, messageHandler, new FilterGroup(new BaseFilter()), Rotation.NORMAL, false, false);
                            } else {
                                engineView.loadBitmap(CameraSettings.lastBitmap, null, new FilterGroup(new BaseFilter()), Rotation.NORMAL, false, false);
                            }
                        }

                        if (cropRect == null) {
                            if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                                cropRect = new int[]{ CameraSettings.lastBitmap.getWidth(), CameraSettings.lastBitmap.getHeight() };
                            }
                        }

                        gpuReleased = true;
                        openSelectedNav();
                    }

                }

                @Override
                public void onError(Throwable e) {}

                @Override
                public void onComplete() {
                    Logger.error("roakkk setImage onComplete  " +  (Looper.getMainLooper().getThread() == Thread.currentThread()) + " "  + (this.isDisposed()));
                }
            };

            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                    if (imageLoadTask != null) {
                        if (imageLoadTask.isDisposed()) {
                            return;
                        }
                        e.onNext(decodeEditImage(imageLoadTask));
                        e.onComplete();
                    }

                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(imageLoadTask);
        }

        return true;
    }
  
    /**
     * Decodes the image at the given URI through Glide and hands it to applyEditUri. The 512x512
     * target bounds the decoded size, and skipping the memory cache makes each call decode a fresh
     * bitmap instead of reusing a cached one. Exceptions thrown while the request is being set up
     * are logged and swallowed, so a failure leaves the screen in its previous state.
     */
    private void loadEditImage(final Uri uri) {

        try {
            GlideApp
                    .with(getActivity())
                    .asBitmap()
                    .load(uri)
                    .apply(new RequestOptions().skipMemoryCache(true))
                    .into(new SimpleTarget(512, 512) {
                        @Override
                        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                            onBitmapReady((Bitmap) resource, transition);
                        }

                        // The result is stored in CameraSettings.lastBitmap before applyEditUri
                        // runs, because applyEditUri and setEditBitmap read the bitmap from there
                        // rather than from a parameter.
                        public void onBitmapReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            if (resource != null) {

                                CameraSettings.lastBitmap = resource;

                                applyEditUri(uri);

                            } else {
                                // With no bitmap, the content view is hidden and the spinner is
                                // cleared so the screen does not keep showing a load in progress.
                                hideContentView();
                                if (progressBar != null) {

                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
        } catch (Exception err) {
            Logger.error("setEditImgFromUri error :" + err.getLocalizedMessage() + " ");

            err.printStackTrace();
        }
    }

    /**
     * Records the URI and clears shareAfterSave, since a newly loaded image has no share waiting. The
     * bitmap must already be in CameraSettings.lastBitmap.
     */
    private void applyEditUri(Uri uri) {

        editImageUri = uri;

        CameraSettings.isGifMode=true;
        shareAfterSave = false;

        // Ready before setEditBitmap, whose last step (openSelectedNav) opens the tool set named
        // by navFunction only once the bitmap counts as ready.
        bitmapReady = true;

        setEditBitmap(CameraSettings.lastBitmap);

        // keeps the source width and height
        if (cropRect == null && CameraSettings.lastBitmap!=null && !CameraSettings.lastBitmap.isRecycled())
        {
            // This runs only while cropRect is null, so it keeps the size of the first bitmap
            // loaded. For a 400x512 decode it holds {400, 512}, and later loads do not overwrite
            // it.
            cropRect = new int[2];
            cropRect[0] = CameraSettings.lastBitmap.getWidth();
            cropRect[1] = CameraSettings.lastBitmap.getHeight();
        }

        if (progressBar != null) {

            progressBar.setVisibility(View.INVISIBLE);
        }

        // Recycling runs last, after the new bitmap has been handed to the engine view and
        // cropRect has read its size.
        ResourceRecycler.recycleAll();
    }

    /**
     * A null or recycled bitmap detaches this fragment instead of being drawn, because a recycled
     * bitmap cannot be read.
     */
    private void setEditBitmap(Bitmap bitmap) {

        if (bitmap == null || bitmap.isRecycled())
        {
            detachFragment();
            return;
        }

        // The engine view gets its source only once, when the GPU is ready and no data has been
        // loaded yet. Later calls skip this block and only reapply crop scale and navigation.
        if (gpuReady && !dataLoaded) {

            Logger.error("gpuimage set data imme");
            if (engineView != null) {

                // The flag is set before setSourceBitmap, so a second call during this one cannot
                // load the source again.
                dataLoaded = true;

                // messageHandler is passed only for mirrored captures. Otherwise the handler
                // argument is null.
                if (CameraSettings.isMirrored)
                {
                    engineView.loadBitmap(bitmap, messageHandler, new FilterGroup(new BaseFilter()),
                            Rotation.NORMAL, false, false);
                }
                else
                {
                    engineView.loadBitmap(bitmap, null, new FilterGroup(new BaseFilter()),
                            Rotation.NORMAL, false, false);
                }

                // The fade-in plays only for images that did not come from the album. Album images
                // keep their current alpha.
                if(!fromAlbum) {
                    ((View) engineView).setAlpha(1f);
                    ((View) engineView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                }
            }

            if (progressBar != null) {

                progressBar.setVisibility(View.GONE);
            }
        }

        // The cast truncates cropScaleX toward zero, so 1.9 becomes 1 and 0.5 becomes 0.
        applyCropScale((int)cropScaleX, false);

        if (!logoEnabled) {
            if (progressBar != null) {

                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        openSelectedNav();
    }

    /**
     * Reports the isGpuReady flag.
     */
    public boolean isSavePending() {
        return gpuReady;
    }

    /**
     * Any exception from the child fragment manager is turned into null, so callers must handle a
     * missing filter fragment.
     */
    private FilterFragment getFilterFragment() {

        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("frag_filter");
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Also true while adjustPending is set, which covers the time before the fragment becomes
     * visible. Always false when this fragment is not attached.
     */
    protected boolean isAdjustShowing() {

        if (!isFragmentReady()) return false;

        if (adjustFragment != null) {

            if (adjustFragment.isVisible() || adjustPending) {
                return true;
            }
        }

        return false;
    }

    /**
     * Also true while isLogoShown is set, even if the logo fragment is not visible yet.
     */
    protected boolean isLogoShowing() {

        if (!isFragmentReady()) return false;

        if (logoFragment != null) {

            if (logoFragment.isVisible() || isLogoShown) {
                return true;
            }
        }

        return false;
    }

    /**
     * The beautyActive flag counts as showing too, but only once a sticker fragment exists.
     */
    protected boolean isStickerShowing() {

        if (!isFragmentReady()) return false;

        if (stickerFragment != null) {

            if (stickerFragment.isVisible() || beautyActive) {
                return true;
            }
        }

        return false;
    }

    /**
     * This and the getters below return null when this fragment is not attached or no child has
     * the tag. A child of another type under the tag throws ClassCastException.
     */
    public FragmentAbs getMaleAbsFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_male_abs");
    }

    public FragmentAbs getFemaleAbsFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_abs");
    }

    public FragmentAbs getChestAbsFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_chest");
    }

    /**
     * The fragment under "frag_female_breast" is cast to FragmentAbs, not FragmentBreast.
     */
    public FragmentAbs getFemaleBreastFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_breast");
    }

    public FragmentBreast getBreastFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentBreast) getChildFragmentManager().findFragmentByTag("frag_breast");
    }

    public FragmentFaceLift getFaceLiftFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentFaceLift) getChildFragmentManager().findFragmentByTag("frag_facelift");
    }

    public FragmentNose getNoseFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentNose) getChildFragmentManager().findFragmentByTag("frag_nose");
    }

    public FragmentEye getEyeFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentEye) getChildFragmentManager().findFragmentByTag("frag_eye");
    }

    public FragmentDarkCircle getDarkCircleFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentDarkCircle) getChildFragmentManager().findFragmentByTag("frag_darkcircle");
    }

    /**
     * The "frag_skintone" tag is checked first, and "frag_white_skintone" is used only when it is
     * absent.
     */
    public FragmentSkintone getSkintoneFragment() {

        if (!isFragmentReady()) return null;

        FragmentSkintone frag = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_skintone");

        if (frag == null) {
            frag = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_white_skintone");
        }

        return frag;
    }

    public FragmentSmile getSmileFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentSmile) getChildFragmentManager().findFragmentByTag("frag_smile");
    }

    public FragmentBlur getBlurFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentBlur) getChildFragmentManager().findFragmentByTag("frag_blur");
    }

    public FragmentAutoBeauty getAutoBeautyFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAutoBeauty) getChildFragmentManager().findFragmentByTag("frag_autobeauty");
    }

    public FragmentWaist getWaistFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentWaist) getChildFragmentManager().findFragmentByTag("frag_waist");
    }

    public FragmentPelvis getPelvisFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentPelvis) getChildFragmentManager().findFragmentByTag("frag_pelvis");
    }

    public FragmentSpring getSpringFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentSpring) getChildFragmentManager().findFragmentByTag("frag_spring");
    }

    public FragmentRotate getRotateFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentRotate) getChildFragmentManager().findFragmentByTag("frag_rotate");
    }

    public FragmentCrop getCropFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentCrop) getChildFragmentManager().findFragmentByTag("frag_crop");
    }

    public FragmentMosaic getMosaicFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentMosaic) getChildFragmentManager().findFragmentByTag("frag_mosaic");
    }

    public FragmentTilt getTiltFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentTilt) getChildFragmentManager().findFragmentByTag("frag_tilt");
    }

    /**
     * Child fragments and resources are read only while this is true, because
     * getChildFragmentManager and getContext fail or return null once detached.
     */
    private boolean isFragmentReady() {
        return this.getContext() != null && this.isAdded();
    }

    /**
     * Sizes the bottom tabs and tool buttons from the screen width in pixels. It needs a live
     * activity and the views bound, and each scroll view's first child must be a ViewGroup.
     */
    private void updateBottomLayout() {

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int width = mDisplayMetrics.widthPixels;

        // On a 1080 px screen the base width is 1080 / 6.45 ≈ 167.4 before scaleByRatio is
        // applied.
        int wid = (int)layoutHelper.scaleByRatio(width / 6.45f);

        int topM = (int) layoutHelper.getDimension(R.dimen.bottom_btn_margin_tb);

        int adLeftMg = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_left);
        int adRightMg = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_right);

        int adBottomMg = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_bottom);

        int beautyScrollWidth = (int) layoutHelper.getDimension(R.dimen.fragment_edit_bottom_scroll_wrapper);

        adLayout.setPadding(adLeftMg,adLayout.getPaddingTop(),adRightMg,adLayout.getPaddingBottom());

        // The ad area's width is the button width plus its left and right padding, so the icon
        // keeps wid pixels of space inside.
        ScreenLayoutHelper.setViewWidth(wid + adLeftMg+adRightMg, adLayout);

        // The icon sizes, wrapper paddings and shadow width below change only when ads are
        // enabled.
        if (layoutHelper.isAdEnabled()) {

            int iconSize = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_size);

            ScreenLayoutHelper.setViewSize(iconSize, iconSize, adIconImage);

            if (adIconImage != null) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adIconImage.getLayoutParams();

                params.bottomMargin = adBottomMg;
            }

            ScreenLayoutHelper.setViewSize(iconSize, iconSize, adIconBeautyImage);

            View beautyWrapper = beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            // Each wrapper is padded on both sides by beautyScrollWidth, which is why the width is
            // later reduced by twice that value.
            beautyWrapper.setPadding(beautyScrollWidth, beautyWrapper.getPaddingTop(), beautyScrollWidth, beautyWrapper.getPaddingBottom());

            View bodyWrapper = bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            bodyWrapper.setPadding(beautyScrollWidth, bodyWrapper.getPaddingTop(), beautyScrollWidth, bodyWrapper.getPaddingBottom());

            if (adIconBeautyImage != null) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adIconBeautyImage.getLayoutParams();

                params.bottomMargin = adBottomMg;
            }

            // set tablayout shadow width
            View shadow = beautyLayout.findViewById(R.id.v_shadow_beauty_left);
            int shadowWidth = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_bottom_menu_shadow_width);
            ScreenLayoutHelper.setViewWidth(shadowWidth, new View[]{shadow});
        }

        //set text padding
        layoutHelper.applyPadding(topM, ScreenLayoutHelper.TextPaddingMode.MARGIN_TOP_AND_BOTTOM, -2, new TextView[]{defaultTab, autoBeautyLabel, beautyButton, bodyButton, decorationTab});

        // This group is sized from width / 5.75, so on a 1080 px screen it starts from about
        // 187.8.
        ScreenLayoutHelper.setViewWidth((int) layoutHelper.scaleByRatio(width / 5.75f), new View[]{colorSettingButton, outfocusingButton, tiltButton, rotateButton, mosaicButton, cropButton, watermarkButton});

        layoutHelper.applyPadding(topM, ScreenLayoutHelper.TextPaddingMode.MARGIN_TOP_AND_BOTTOM, -2, new TextView[]{colorSettingButton, outfocusingButton, tiltButton, rotateButton, mosaicButton, cropButton, watermarkButton});

        // Every ScaleTextView in the first tool row gets the same vertical padding. Other view
        // types keep their padding.
        for (int i = 0; i < ((ViewGroup) toolScroll.getChildAt(0)).getChildCount(); i++) {

            View child = ((ViewGroup) toolScroll.getChildAt(0)).getChildAt(i);

            if (child != null && child instanceof ScaleTextView) {

                child.setPadding(child.getPaddingLeft(), topM, child.getPaddingRight(), topM);
            }
        }

        // These labels get their padding set explicitly after applyPadding, so their final top and
        // bottom padding is topM.
        colorSettingButton.setPadding(colorSettingButton.getPaddingLeft(), topM, colorSettingButton.getPaddingRight(), topM);
        outfocusingButton.setPadding(outfocusingButton.getPaddingLeft(), topM, outfocusingButton.getPaddingRight(), topM);
        tiltButton.setPadding(tiltButton.getPaddingLeft(), topM, tiltButton.getPaddingRight(), topM);
        rotateButton.setPadding(rotateButton.getPaddingLeft(), topM, rotateButton.getPaddingRight(), topM);
        mosaicButton.setPadding(mosaicButton.getPaddingLeft(), topM, mosaicButton.getPaddingRight(), topM);
        cropButton.setPadding(cropButton.getPaddingLeft(), topM, cropButton.getPaddingRight(), topM);
        watermarkButton.setPadding(watermarkButton.getPaddingLeft(), topM, watermarkButton.getPaddingRight(), topM);

        // The two wrapper paddings come off first. With 1080 px and a padding of 40, 1000 px
        // remain and the buttons start from 1000 / 6.25 = 160.
        width = width - (beautyScrollWidth * 2);

        ScreenLayoutHelper.setViewWidth((int) layoutHelper.scaleByRatio(width / 6.25f), new View[]{springButton, removeMeanButton, smileButton, faceliftButton, whiteningButton, smoothSkinButton, bulgeEyeButton, noseLiftButton, beautyAutomationButton,
                darkCircleButton, waistButton, pelvisButton, liquifyButton, maleAbsButton, pecsButton, skinToneButton, liquifyBodyButton, femaleBreastButton, sexyButton, femaleAbsButton});

        layoutHelper.applyPadding(topM, ScreenLayoutHelper.TextPaddingMode.MARGIN_TOP_AND_BOTTOM, -2, new TextView[]{springButton, removeMeanButton, smileButton, faceliftButton, whiteningButton, smoothSkinButton, bulgeEyeButton,
                noseLiftButton, beautyAutomationButton, darkCircleButton, waistButton, pelvisButton, liquifyButton, sexyButton, femaleAbsButton, skinToneButton, pecsButton, maleAbsButton, liquifyBodyButton, femaleBreastButton});

        // The beauty and body rows get the same vertical padding as the tool row, so all rows line
        // up.
        for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {

            View child = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);

            if (child != null && child instanceof ScaleTextView) {

                child.setPadding(child.getPaddingLeft(), topM, child.getPaddingRight(), topM);
            }
        }

        for (int i = 0; i < ((ViewGroup) bodyScroll.getChildAt(0)).getChildCount(); i++) {

            View child = ((ViewGroup) bodyScroll.getChildAt(0)).getChildAt(i);

            if (child != null && child instanceof ScaleTextView) {

                child.setPadding(child.getPaddingLeft(), topM, child.getPaddingRight(), topM);
            }
        }
    }

    private void sendSaveEvent(String state) {
        // Analytics failures are logged and swallowed so that saving never fails because of
        // tracking.
        try {
            EventTracker.getInstance(getActivity()).logEvent(
                    "Edit_Save",
                    "Edit",
                    "Save",
                    state);
        } catch (Exception e) {
            Logger.error("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    private void sendBackEvent(String state) {
        try {
            // Album sessions report "2" for Value1; everything else reports "Unknown".
            EventTracker.getInstance(getActivity()).logEvent(
                    "Edit_Back",
                    "Edit",
                    "Back",
                    state,
                    "Value1",
                    fromAlbum ? "2" : "Unknown");
        } catch (Exception e) {
            Logger.error("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    public void setInEditMode(boolean inEditMode) {
        // Marks whether a tool is active; the small-image and logo state are not touched here.
        hasActiveTool = inEditMode;
    }

    public void setEditCallback(ConfirmCancelListener listener) {
        this.listener = listener;
    }

    private void updateToolVisibility(boolean isHide) {
        // Hiding only acts on small images; for a large image this returns before the logo state
        // below is touched.
        if (isHide) {
            if (!isSmallImage)
                return;
            if (cropButton != null)
                cropButton.setVisibility(View.GONE);
            if (tiltButton != null) {
                tiltButton.setVisibility(View.GONE);
            }
            if (layoutHelper != null) {
                // Wider padding while tools are hidden: on a 1080 px wide screen this is 1080 /
                // 4.25 ≈ 254 before scaling, against 1080 / 5.75 ≈ 187 when the tools are shown.
                ScreenLayoutHelper.setViewWidth((int) layoutHelper.scaleByRatio(CameraSettings.screenSize.x / 4.25f),
                        new View[]{colorSettingButton, outfocusingButton, rotateButton, mosaicButton, watermarkButton});
            }
        } else {
            if (cropButton != null)
                cropButton.setVisibility(View.VISIBLE);
            if (tiltButton != null) {
                tiltButton.setVisibility(View.VISIBLE);
            }
            if (layoutHelper != null) {
                ScreenLayoutHelper.setViewWidth((int) layoutHelper.scaleByRatio(CameraSettings.screenSize.x / 5.75f),
                        new View[]{colorSettingButton, outfocusingButton, rotateButton, mosaicButton, watermarkButton});
            }
        }
        // The custom flag forces the logo hidden. Otherwise the logo shows only when tools are
        // shown and it was not hidden before.
        if (isCustomFlag) {
            setLogoHidden(true);
        } else if (!isHide && !isLogoHidden) {
            setLogoHidden(false);
        } else {
            setLogoHidden(true);
        }
    }

    private void setLogoHidden(boolean hidden) {
        if (logoView != null) {
            // The image is always cleared and the view made invisible first; the visibility call
            // below then makes it visible again when it is not hidden.
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
        }

        if (watermarkButton != null) {
            watermarkButton.setAlpha(hidden ? 0.3f : 1);
        }

        setLogoVisibility(!hidden ? View.VISIBLE : View.INVISIBLE);

        // Only hiding marks the logo save info as changed.
        if (logoController != null && hidden) {
            logoController.getSaveInfo().setChanged(true);
        }

        isLogoHidden = hidden;
    }

    public void setLogoVisibility(int visibility) {
        if (logoView != null) {
            logoView.setVisibility(visibility);
        }
    }

    /**
     * 이미지가 200px보다 작으면 일부 편집 도구를 숨긴다.
     */
    private void refreshBitmapState() {
        // Keeps the previous small-image state when there is no usable bitmap.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled())
            return;
        // Both sides must be at least 200 px, so a 199 x 4000 image still counts as small.
        if (CameraSettings.lastBitmap.getWidth() >= 200 && CameraSettings.lastBitmap.getHeight() >= 200) {
            isSmallImage = false;
        } else {
            isSmallImage = true;
        }
        updateToolVisibility(isSmallImage);
    }

    public void loadMenuConfig() {
        if (getContext() == null)
            return;
        // A parse failure is only printed; the lists keep whatever they held when it was thrown.
        try {

            String beautyMenu = "{\n" +
                    "\t\"version\": 1,\n" +
                    "\t\"beautyMenuMap\": [{\n" +
                    "\t\t\"name\": \"auto_beauty\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"liquify\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"remove_mean\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"facelift\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"bulge_eye\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"darkcircle\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"smile\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"noselift\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"smoothskin\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"whitenning\"\n" +
                    "\t}]\n" +
                    "}";
            JSONObject data = new JSONObject(beautyMenu);
            parseBeautyMenu(data);

            String bodyMenu =  "{\n" +
                    "\t\"version\": 1,\n" +
                    "\t\"bodyMenuMap\": [{\n" +
                    "\t\t\"name\": \"sexy\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"waist\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"pelvis\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"spring\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"female_abs\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"male_abs\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"pecs\"\n" +
                    "\t}]\n" +
                    "}";
              data = new JSONObject(bodyMenu);
            parseBodyMenu(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseBeautyMenu(JSONObject config) {
        if (beautyMenuNames == null) {
            beautyMenuNames = new ArrayList<>();
        }
        try {
            // The list is cleared before parsing, so a repeated call replaces the names rather
            // than appending. On a JSON error it can be left partly filled.
            beautyMenuNames.clear();
            JSONArray beautyMenuMap = config.getJSONArray("beautyMenuMap");
            for (int i = 0; i < beautyMenuMap.length(); i++) {
                JSONObject data = beautyMenuMap.getJSONObject(i);
                beautyMenuNames.add(data.getString("name"));
            }
        } catch (JSONException e) {
            Logger.error("cache parsed 2 " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void parseBodyMenu(JSONObject config) {
        if (bodyMenuNames == null) {
            bodyMenuNames = new ArrayList<>();
        }
        try {
            // Same rule as the beauty list: cleared first, and partly filled on error.
            bodyMenuNames.clear();
            JSONArray bodyMenuMap = config.getJSONArray("bodyMenuMap");
            for (int i = 0; i < bodyMenuMap.length(); i++) {
                JSONObject data = bodyMenuMap.getJSONObject(i);
                bodyMenuNames.add(data.getString("name"));
            }
        } catch (JSONException e) {
            Logger.error("cache parsed 2 " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public void animateHint(boolean on) {
        if (on) {
            if (moveModeLabel != null) {
                moveModeLabel.setVisibility(View.VISIBLE);
                // Brought to front so the hint is drawn above sibling views during the slide.
                moveModeLabel.bringToFront();
                moveModeLabel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            }
        } else {
            if (moveModeLabel != null) {
                moveModeLabel.setVisibility(View.INVISIBLE);
                moveModeLabel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            }
        }
    }

    /**
     * The paused state is the animation flag.
     */
    public boolean isBusy() {
        return isAnimating;
    }

    protected void showGuideOnce(String toolName, int guideVideoRes, int guideTextRes) {
        // The last resources are recorded even when the guide is not played, so they can be
        // replayed later.
        lastGuideVideoRes = guideVideoRes;
        lastGuideTextRes = guideTextRes;

        // The preference defaults to true, so the first request per tool name plays the guide, and
        // the flag is then stored as false.
        if (getPref().getBoolean("isGuide" + toolName, true)) {
            playGuideVideo(guideVideoRes, guideTextRes);
            getPref().edit().putBoolean("isGuide" + toolName, false).apply();
        }
    }

    @SuppressLint("NewApi")
    private void playGuideVideo(int guideVideoRes, int guideTextRes) {
        // -1 means no guide resource.
        if (guideVideoRes == -1 || guideTextRes == -1)
            return;
        if (guideLayout == null || guideVideo == null || guideText == null)
            return;
        ConstraintLayout guideVideoLayout = (ConstraintLayout) rootLayout.findViewById(R.id.ly_guide_video);
        if (guideVideoLayout != null) {
            guideVideoLayout.setVisibility(View.VISIBLE);
        }
        guideLayout.setVisibility(View.VISIBLE);
        guideLayout.bringToFront();

        // Builds a raw resource URI from the package name and the resource id, which VideoView can
        // play.
        String uri = "android.resource://" + getContext().getPackageName() + "/" + guideVideoRes;

        guideVideo.setVideoURI(Uri.parse(uri));
        guideVideo.requestFocus();
        // setOnInfoListener on VideoView exists only from API 17, so older devices keep the
        // background view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            guideVideo.setOnInfoListener((mediaPlayer, what, extra) -> {
                switch (what) {
                    // The background view stays up until the first video frame renders, and is
                    // hidden then.
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                        View bgVideo = rootLayout.findViewById(R.id.bg_video);
                        if (bgVideo != null) {
                            bgVideo.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            });
        }
        // Looping is set on prepare, so the guide repeats while it is shown.
        guideVideo.setOnPreparedListener(mp -> mp.setLooping(true));
        guideVideo.start();
        guideText.setText(guideTextRes);
    }

    protected boolean isGuideShowing() {
        return guideLayout != null && guideLayout.getVisibility() == View.VISIBLE;
    }

    // bitmap 무결성 검사
    private boolean ensureBitmap() {
        // Returns true only for a non-null, not-recycled shared bitmap. Otherwise it reports an
        // error, drops the shared bitmap and hides the editing panels.
        boolean bitmapAvailable = CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled() == false;
        if (bitmapAvailable)
            return true;

        showToast(true, getString(R.string.error_edit_bitmap_recycle));
        if (CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled() == false) {
            CameraSettings.lastBitmap.recycle();
        }
        CameraSettings.lastBitmap = null;

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.INVISIBLE);
        }

        // Only one panel is closed: the side panel wins when it is visible, and the beauty layout
        // is closed only otherwise.
        if (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE) {
            sidePanel.setVisibility(View.GONE);
        } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
            beautyLayout.setVisibility(View.GONE);
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the filter result pair 1003 / 2002; -1 is passed when the intent has no
        // filter id.
        if (requestCode == 1003 && resultCode == 2002) {
            // 프리뷰 필터를 초기화 하면 기존 config값을 초기화한다.
            filterManager = null;
            setupFilters(data.getIntExtra("filterId", -1));
            showFragment("frag_filter", false);
        }
    }

    private void applyFilter(int value) {
        // The strength and the change event are both skipped when no filter effect exists.
        if (filterFactory != null) {
            filterFactory.setBeauty(CameraUtils.interpolate(value, 0.f, 1f));
            EventBus.getInstance().post(new FilterChangedEvent());
        }
    }

    /**
     * Maps a seek bar progress onto the range from start to end, with 80 as the full-scale step;
     * for example progress 40 with start 0 and end 1 gives 0.5, and progress 80 gives exactly end.
     * The math is done in float, so nothing is truncated, and progress above 80 or below 0 runs
     * past the range.
     */
    protected float interpolate(int progress, float start, float end) {
        return (start + (end - start) * progress / 80);
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(StartPointSeekBar seekBar) {}

    private void openSelectedNav() {
        if (isDetachPending) {
            return;
        }
        Bitmap bitmap = CameraSettings.lastBitmap;
        // Starts at 1 so that "nav_filter", which sets nothing in the switch, still opens the
        // filter tab.
        int navigation = 1;
        // && binds tighter than ||, so this reads as (bitmap, engine view, released GPU and loaded
        // data) or (logo disabled with GPU and bitmap ready); either group alone marks the detach
        // as pending.
        if (bitmap != null && engineView != null && gpuReleased && dataLoaded || !logoEnabled && gpuReady && bitmapReady) {
            isDetachPending = true;
        } else {
            // When neither group holds, navigation stops here unless ad clicks are allowed and the
            // overlay exists.
            if (!allowAdClick) {
                return;
            }
            if (overlayView == null) {
                return;
            }
            overlayView.setBackgroundColor(Color.WHITE);
        }
        if (guideName == null) {
            return;
        }

        // Only the first space-separated word of the guide name selects the screen; the rest is
        // ignored.
        String screen = guideName.split(" ")[0];
        switch (screen) {
            case "nav_body_edit":
                navigation = 3;
                break;
            case "nav_decoration":
                navigation = 4;
                break;
            case "nav_face_edit":
                navigation = 2;
                break;
            case "nav_filter":
                break;
            case "nav_default_edit":
                navigation = 0;
                break;
            // Unknown screens get -1, which matches no case below, so nothing is opened.
            default:
                navigation = -1;
                break;
        }

        switch (navigation) {
            case 0:
                sidePanel.setVisibility(View.VISIBLE);
                break;
            case 1:
                onClickRipple(defaultTab);
                break;
            case 2:
                onClickView(beautyButton);
                break;
            case 3:
                onClickView(bodyButton);
                break;
            case 4:
                onClickRipple(decorationTab);
                break;
        }
    }

    /**
     * 요청 코드에 맞는 편집 도구를 한 번만 연다. 패널이 닫혀 있으면 해당 탭을 먼저 연다.
     */
    private void handleMenuAction(int requestCode) {
        // Each request is served once. The flag is set only when the tool itself opens, so a call
        // that only opens the beauty or body tab leaves it unset and must be repeated after the
        // panel becomes visible.
        if (menuRequestHandled) {
            return;
        }
        // Only the beauty layout is checked, even for body requests, to decide whether a tool can
        // open directly.
        boolean panelOpen = beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE;
        switch (requestCode) {
            // 100, 112 and 200 need no open panel, so they mark the request handled right away.
            case 100:
                menuRequestHandled = true;
                onClickView(beautyButton);
                break;
            case 101:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openBeautyPanel();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 102:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openLiquifyTool();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 103:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openBodyPanel();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 104:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openHipTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 105:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openWaistTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 106:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openBodyShapeTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 107:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openBulgeTool();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 108:
                if (panelOpen) {
                    menuRequestHandled = true;
                    // Same panel as 101, but it also asks for a point check afterwards.
                    needToCheckPoint = true;
                    openBeautyPanel();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 109:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openAbsTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 110:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openNoseTool();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 111:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openDarkCircleTool();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 112:
                menuRequestHandled = true;
                onClickView(bodyButton);
                break;
            case 113:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openSpringTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 114:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openChestTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 115:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openFragment("frag_skintone");
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 116:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openFragment("frag_white_skintone");
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 200:
                // Home's filter edit: the filter tab, which loads the photo first when none is held.
                menuRequestHandled = true;
                onClickView(defaultTab);
                break;
            default:
                break;
        }
    }

    /**
     * Sizes the panels from the heights the screen layout computed, and picks up (or makes) the
     * app's filter effect for the strength bars and the whitening texture. Heights of 0 (layout
     * not computed) leave the XML sizes.
     */
    private void initLayout() {
        filterFactory = FilterEffect.FilterEffectHolder.getInstance();
        if (filterFactory == null) {
            // Opened without the camera (album, other apps): the editor makes the app's effect,
            // which asks for a redraw whenever a filter's renderer is ready.
            filterFactory = FilterEffect.FilterEffectHolder.create(() -> {
                if (engineView != null) {
                    engineView.requestRender();
                }
            });
            filterFactory.init(getContext());
        }
        if (CameraSettings.panelHeight > 0) {
            applyLayoutHeights();
        }
    }

    /**
     * Wires what initViews leaves open: the ripple tool buttons, the tool failure callback and the
     * first layout pass, after which deferred work (a pending URI, the logo) runs.
     */
    private void initListeners() {
        setRippleListeners(true);
        // A tool that finds no usable bitmap detaches itself and reports here.
        editListener = () -> resetEditUi();
        if (rootView == null) {
            return;
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView == null) {
                    return;
                }
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mIsLayoutComplete = true;
                // A URI set before the first layout was only stored by setImage.
                if (pendingLoadUri != null) {
                    Uri uri = pendingLoadUri;
                    pendingLoadUri = null;
                    setImage(uri);
                }
                applyLogoWhenReady();
            }
        });
    }

    /**
     * A bitmap handed over before the view existed (a camera shot) is marked ready, so the engine
     * loads it when its surface reports 5859; small images hide the tools that need a large one.
     */
    private void prepareImage() {
        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
            bitmapReady = true;
            refreshBitmapState();
        }
    }

    private void turnOffKeepScreen() {
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The image is on the engine view: hide the progress and show the view.
     */
    private void onImageReady() {
        hideProgressThenFinish();
    }

    /**
     * Edits can start once a bitmap is ready and no panel animation runs.
     */
    private boolean isEditAvailable() {
        return bitmapReady && !isAnimating;
    }

    protected Typeface getMainFont() {
        return ContextUtil.getTypeface(getContext());
    }

    /**
     * Enables or disables the save, share and delete buttons together.
     */
    private void setButtonEnabled(boolean enabled) {
        if (saveButton != null) {
            saveButton.setEnabled(enabled);
        }
        if (decorationIcon != null) {
            decorationIcon.setEnabled(enabled);
        }
        if (deleteButton != null) {
            deleteButton.setEnabled(enabled);
        }
    }

    /**
     * Shows the logo and records that it is shown (the watermark button checks isLogoVisible).
     */
    private void setLogoVisible(boolean visible) {
        isLogoVisible = visible;
        setLogoVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Scales the engine view by the host's edit scale (setEditScale); 1 is the normal size and a
     * scale below 1 (truncated to 0) leaves the view as it is.
     */
    private void applyCropScale(int scale, boolean animate) {
        if (engineView == null || scale <= 0) {
            return;
        }
        View view = (View) engineView;
        if (animate) {
            view.animate().scaleX(scale).scaleY(scale).setDuration(250);
        } else {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    /**
     * Deletes the image being edited through the album's delete of its current item.
     */
    private void deleteImage() {
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).deleteSelected();
        }
    }

    /**
     * Leaves tool mode: no tool is active any more and the tool title is hidden.
     */
    private void exitEditMode() {
        setInEditMode(false);
        if (beautyTitleLayout != null) {
            beautyTitleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves tool mode and tells the activity that editing is done.
     */
    private void finishEditing() {
        exitEditMode();
        if (getActivity() != null) {
            ((JPActivity) getActivity()).finishEditing();
        }
    }

    @Override
    public void onClickRipple(View v) {
        onClickView(v);
    }

    // Tools opened by a navigation request (handleMenuAction), the same as tapping their buttons.
    private void openBeautyPanel() {
        onBeautyClick();
    }

    private void openLiquifyTool() {
        onClickView(liquifyButton);
    }

    private void openBodyPanel() {
        onClickView(liquifyBodyButton);
    }

    private void openHipTool() {
        onPelvisClick();
    }

    private void openWaistTool() {
        onWaistClick();
    }

    private void openBodyShapeTool() {
        onSexyClick();
    }

    private void openBulgeTool() {
        onClickView(bulgeEyeButton);
    }

    private void openAbsTool() {
        onFemaleAbsClick();
    }

    private void openNoseTool() {
        onNoseClick();
    }

    private void openDarkCircleTool() {
        onClickView(darkCircleButton);
    }

    private void openSpringTool() {
        onSpringClick();
    }

    private void openChestTool() {
        onPecsClick();
    }

    private void openFragment(String tag) {
        showSkintone(tag);
    }

    // Names the hosts and the tool fragments call.
    // The album calls it when the open editor gets another picture, and on its first opening,
    // before the editor is attached: the last picture's tools go and the new one starts unedited.
    public void resetEdit() {
        if (isAdded()) {
            removeSubFragments();
            setSaveState(SaveState.SAVED);
        }
    }

    public void refreshLogo() {
        refreshLogoState();
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setMoveMode(boolean moveMode) {
        animateHint(moveMode);
    }

    public void setProcessing(boolean processing) {
        setInEditMode(processing);
    }

    public void setControlsHidden(boolean hidden) {
        setInEditMode(hidden);
    }
}
