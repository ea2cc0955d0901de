package com.elvaren.base.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks a view a little while it is pressed and brings it back to its default scale on release;
 * shared by the Scale* views.
 */
class PressScale {

    private static final float PRESSED_RATIO = 0.9f;
    private static final long DURATION = 100L;

    private final View view;
    private float defaultScale = 1f;
    // pressed scale; when unset, 90% of the default scale
    private float targetScale = -1f;

    PressScale(View view) {
        this.view = view;
    }

    /**
     * Applies at once without animation, and is also the scale a release animates back to.
     */
    void setDefaultScale(float scale) {
        defaultScale = scale;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    void setTargetScale(float scale) {
        targetScale = scale;
    }

    void onTouchEvent(MotionEvent event) {
        // Disabled or non-clickable views keep their scale, so a press on them never shrinks
        // anything.
        if (!view.isEnabled() || !view.isClickable()) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cancel first so the new animation starts from the current scale, e.g. a release
                // halfway through the shrink.
                view.animate().cancel();
                // A target of zero or less counts as unset; e.g. a default of 1.2 presses down to
                // 1.08.
                float pressed = targetScale > 0f ? targetScale : defaultScale * PRESSED_RATIO;
                view.animate().scaleX(pressed).scaleY(pressed).setDuration(DURATION).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.animate().cancel();
                view.animate().scaleX(defaultScale).scaleY(defaultScale).setDuration(DURATION).start();
                break;
            default:
                break;
        }
    }
}
