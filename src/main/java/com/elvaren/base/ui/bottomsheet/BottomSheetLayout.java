/*
 * Shows a sheet view that slides up from the bottom over the content and dims the content behind
 * it. Its position is one number, the visible sheet height (sheetTranslation), which
 * setSheetTranslation turns into the view's translationY and the dim alpha. The state moves from
 * HIDDEN to PREPARING when a sheet is added, to PEEKED or EXPANDED once it has been laid out, and
 * back to HIDDEN when removeSheet runs. Only one ValueAnimator runs at a time: animateTo and
 * dismissSheet first cancel whatever is in the animator field. Touch interception starts a drag,
 * onTouchEvent follows the finger, and on release the code peeks, expands or dismisses.
 */
package com.elvaren.base.ui.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A layout whose first child is the content; a sheet view can slide up over it from the bottom.
 * The sheet first peeks (shows the peek translation's height of itself), can be dragged up to its
 * full height, and is dismissed by dragging it down or, when content touches are intercepted, by
 * tapping the dimmed content.
 */
public class BottomSheetLayout extends FrameLayout {

    /**
     * PREPARING covers the time between adding the sheet and its first pre-draw, when its height
     * is not yet known; touches are not intercepted then.
     */
    public enum State {
        HIDDEN, PREPARING, PEEKED, EXPANDED
    }

    private static final long ANIMATION_DURATION = 300L;
    private static final float MAX_DIM_ALPHA = 0.3f;

    private View sheetView;
    private View dimView;
    private State state = State.HIDDEN;
    /** Height of the sheet part shown while peeking; 0 means half of the layout. */
    private float peekSheetTranslation = 0f;
    /** How much of the sheet shows now, from 0 (hidden) to its full height. */
    private float sheetTranslation = 0f;
    private boolean interceptContentTouch = true;

    /**
     * Copy-on-write lets a listener remove itself while removeSheet is iterating, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArraySet<>();
    /**
     * Belongs to the current sheet only; removeSheet clears it, so each sheet's listener is told
     * at most once.
     */
    private OnSheetDismissedListener currentSheetListener;
    /**
     * The running animation, or null; the layout listener reads it to tell whether an animation is
     * moving the sheet.
     */
    private ValueAnimator animator;

    /**
     * Keeps the sheet in place when its height changes (e.g. a list in it fills later).
     */
    private final OnLayoutChangeListener sheetLayoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // An animation or drag sets the translation itself, so a height change is only
            // followed when neither is running.
            if (bottom - top == oldBottom - oldTop || animator != null || dragging) {
                return;
            }
            if (state == State.PEEKED) {
                // Re-applying the same state recomputes translationY from the new height, so the
                // visible part keeps its target size.
                setSheetTranslation(getPeekTranslation());
            } else if (state == State.EXPANDED) {
                setSheetTranslation(getMaxTranslation());
            }
        }
    };

    private final int touchSlop;
    /**
     * downY and downTranslation are captured at ACTION_DOWN; drags are measured from them.
     */
    private float downY;
    private float downTranslation;
    private boolean dragging = false;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        // Stays invisible and fully transparent until a sheet is shown; it is added to the layout
        // only in showWithSheetView.
        dimView.setVisibility(INVISIBLE);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks can still arrive while the sheet is being dismissed; dismissSheet ignores
                // a sheet that is already hidden.
                if (interceptContentTouch && isSheetShowing()) {
                    dismissSheet();
                }
            }
        });
    }

    /**
     * Whether touches on the content are taken while the sheet shows (a tap then dismisses it).
     */
    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
        dimView.setClickable(interceptContentTouch);
    }

    /**
     * Height of the sheet part shown while peeking, in pixels.
     */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
        // Only a peeked sheet moves to the new height; an expanded one stays where it is.
        if (state == State.PEEKED) {
            animateTo(getPeekTranslation(), State.PEEKED);
        }
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation;
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        if (listener != null) {
            dismissedListeners.add(listener);
        }
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public View getSheetView() {
        return sheetView;
    }

    public void showWithSheetView(View sheet) {
        showWithSheetView(sheet, null);
    }

    /**
     * Shows the view as the sheet (replacing a sheet already shown) and lets it peek.
     *
     * @param listener told once, when this sheet is dismissed
     */
    public void showWithSheetView(final View sheet, OnSheetDismissedListener listener) {
        // A replaced sheet is removed without notifying the shared listeners; only its own
        // listener is told, after the state has been reset.
        if (state != State.HIDDEN) {
            OnSheetDismissedListener replaced = currentSheetListener;
            removeSheet(false);
            if (replaced != null) {
                replaced.onDismissed(this);
            }
        }
        // addView throws if the view still has a parent, so it is detached first.
        if (sheet.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
        }
        currentSheetListener = listener;
        sheetView = sheet;
        state = State.PREPARING;

        if (dimView.getParent() == null) {
            addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        dimView.setVisibility(VISIBLE);
        dimView.setClickable(interceptContentTouch);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Kept invisible until its translation puts it below the screen, so it never flashes at
        // full height.
        sheet.setVisibility(INVISIBLE);
        addView(sheet, params);
        sheet.addOnLayoutChangeListener(sheetLayoutListener);

        // The sheet's height is known only after layout; it slides up from there.
        sheet.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first, so the slide-in starts only once.
                sheet.getViewTreeObserver().removeOnPreDrawListener(this);
                // The sheet may have been replaced or dismissed before its first draw; in that
                // case nothing is animated.
                if (sheetView == sheet && state == State.PREPARING) {
                    // Translation 0 gives translationY equal to the sheet height, so the sheet
                    // sits just below the bottom edge.
                    setSheetTranslation(0f);
                    sheet.setVisibility(VISIBLE);
                    animateTo(getPeekTranslation(), State.PEEKED);
                }
                return true;
            }
        });
    }

    public void peekSheet() {
        if (sheetView != null && state != State.HIDDEN) {
            animateTo(getPeekTranslation(), State.PEEKED);
        }
    }

    public void expandSheet() {
        if (sheetView != null && state != State.HIDDEN) {
            animateTo(getMaxTranslation(), State.EXPANDED);
        }
    }

    /**
     * Slides the sheet down and removes it; the dismissed listeners are told when it is gone.
     */
    public void dismissSheet() {
        if (sheetView == null || state == State.HIDDEN) {
            return;
        }
        // The slide starts from the current translation, so a sheet dragged part way down
        // continues from there.
        cancelAnimation();
        animator = ValueAnimator.ofFloat(sheetTranslation, 0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after a cancel too; the flag keeps a cancelled
            // dismissal from removing the sheet.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    // Cleared before removeSheet, so its cancelAnimation does not cancel this
                    // finished animator.
                    animator = null;
                    removeSheet(true);
                }
            }
        });
        animator.start();
    }

    private void removeSheet(boolean notify) {
        cancelAnimation();
        // Old values are saved and the fields reset before any listener runs, so a listener can
        // show a new sheet right away.
        View sheet = sheetView;
        OnSheetDismissedListener listener = currentSheetListener;
        sheetView = null;
        currentSheetListener = null;
        state = State.HIDDEN;
        sheetTranslation = 0f;
        if (sheet != null) {
            sheet.removeOnLayoutChangeListener(sheetLayoutListener);
            removeView(sheet);
        }
        dimView.setAlpha(0f);
        dimView.setVisibility(INVISIBLE);
        if (notify) {
            if (listener != null) {
                listener.onDismissed(this);
            }
            for (OnSheetDismissedListener l : dismissedListeners) {
                l.onDismissed(this);
            }
        }
    }

    /**
     * With a 1000 px layout and no peek height set, the peek is 500; a 300 px sheet caps it at
     * 300.
     */
    private float getPeekTranslation() {
        float peek = peekSheetTranslation > 0 ? peekSheetTranslation : getHeight() / 2f;
        return Math.min(peek, getMaxTranslation());
    }

    /**
     * The sheet cannot show more than the layout's height.
     */
    private float getMaxTranslation() {
        if (sheetView == null) {
            return 0f;
        }
        return Math.min(sheetView.getHeight(), getHeight());
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView != null) {
            // With a 400 px sheet at translation 150, translationY is 250, so its top 150 px are
            // visible.
            sheetView.setTranslationY(sheetView.getHeight() - translation);
        }
        float max = getMaxTranslation();
        // The dim grows with the visible share: 150 of 400 gives alpha 0.3 × 0.375 = 0.1125.
        dimView.setAlpha(max > 0 ? MAX_DIM_ALPHA * Math.min(1f, translation / max) : 0f);
    }

    private void animateTo(float target, final State endState) {
        cancelAnimation();
        animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        final ValueAnimator started = animator;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A newer animator may already have replaced this one; only the current one clears
                // the field.
                if (animator == started) {
                    animator = null;
                }
            }
        });
        // The state names the target at once, so peekSheet, expandSheet and the layout listener
        // see where the sheet is going.
        state = endState;
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator a = animator;
            // Nulling before cancel means the cancelled animator's end callback no longer sees
            // itself as current.
            animator = null;
            a.cancel();
        }
    }

    /* Dragging the sheet */

    private boolean isInSheet(MotionEvent event) {
        // The visible sheet takes up the bottom sheetTranslation pixels: a 1000 px layout at
        // translation 300 covers y ≥ 700.
        return sheetView != null && event.getY() >= getHeight() - sheetTranslation;
    }

    /**
     * Whether a view under the point inside v can still scroll up, in which case a downward drag
     * scrolls it instead of the sheet.
     */
    private static boolean canScrollUp(View v, float x, float y) {
        // Direction -1 asks whether the view can scroll back toward its top.
        if (v.canScrollVertically(-1)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Children are checked from last to first, since later children are drawn on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Turns the point into the child's own coordinates, taking its offset and
                // translation into account.
                float cx = x - child.getLeft() - child.getTranslationX();
                float cy = y - child.getTop() - child.getTranslationY();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
                        && canScrollUp(child, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Drags are only taken from a settled sheet, not while it is hidden or preparing.
        if (state != State.PEEKED && state != State.EXPANDED) {
            return super.onInterceptTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downY = event.getY();
                downTranslation = sheetTranslation;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves over the dimmed content never start a drag.
                if (!isInSheet(event)) {
                    break;
                }
                float dy = event.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    // A peeked sheet takes any vertical drag past the slop, up or down.
                    if (state == State.PEEKED) {
                        dragging = true;
                    } else if (dy > 0) {
                        float sx = event.getX() - sheetView.getLeft();
                        // Subtracting the translation maps the touch into the sheet's own
                        // coordinates.
                        float sy = event.getY() - sheetView.getTop() - sheetView.getTranslationY();
                        dragging = !canScrollUp(sheetView, sx, sy);
                    }
                }
                break;
            default:
                break;
        }
        return dragging || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // Moving the finger up raises the translation: starting at 300, a 100 px move down
                // gives 200, clamped to the range from 0 to the full height.
                float translation = downTranslation - (event.getY() - downY);
                setSheetTranslation(Math.max(0f, Math.min(translation, getMaxTranslation())));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                float peek = getPeekTranslation();
                // With a 500 px peek, ending below 250 dismisses; ending above the starting point
                // expands; anything else returns to the peek.
                if (sheetTranslation < peek / 2f) {
                    dismissSheet();
                } else if (sheetTranslation > downTranslation) {
                    expandSheet();
                } else {
                    peekSheet();
                }
                return true;
            }
            // Other actions during a drag are consumed so the content never sees them.
            default:
                return true;
        }
    }
}
