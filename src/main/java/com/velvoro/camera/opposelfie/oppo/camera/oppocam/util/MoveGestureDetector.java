package com.velvoro.camera.opposelfie.oppo.camera.oppocam.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports finger drags: between two touch events the focus point (the mean of all pointers)
 * moves by getFocusDelta(). A drag begins on the first move after a finger goes down and ends
 * when the last finger is lifted or the gesture is cancelled.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    /** Empty implementation; override only the callbacks needed. */
    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final Context context;
    private final OnMoveGestureListener listener;
    /**
     * One reused instance: getFocusDelta returns the live object, which the next event overwrites,
     * so copy it to keep a value.
     */
    private final PointF focusDelta = new PointF();
    private final PointF lastFocus = new PointF();
    private boolean inProgress;
    private boolean hasFocus;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears anything left from a gesture whose UP was never seen before a new one
                // starts.
                reset();
                setFocus(event, -1);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // the focus jumps when a finger is added; start measuring from the new focus
                setFocus(event, -1);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The event still holds the lifted finger, so it is skipped. With fingers at x=100
                // and x=300 the focus is 200; after lifting the second it is 100, a jump that
                // would otherwise count as a move.
                setFocus(event, event.getActionIndex());
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A move with no reference yet, such as one in a gesture joined midway, only sets
                // the reference.
                if (!hasFocus) {
                    setFocus(event, -1);
                    return true;
                }
                float x = focusX(event, -1);
                float y = focusY(event, -1);
                // Measured from the last consumed point: from reference (100,100), a move to
                // (103,101) gives (3,1); if it is not consumed, (106,102) gives (6,2).
                focusDelta.set(x - lastFocus.x, y - lastFocus.y);
                if (!inProgress) {
                    // If onMoveBegin returns false, it is asked again on the next move, with the
                    // delta still measured from the same reference.
                    inProgress = listener.onMoveBegin(this);
                }
                boolean consumed = inProgress && listener.onMove(this);
                // Only a consumed move advances the reference point, so small moves add up.
                if (consumed) {
                    lastFocus.set(x, y);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onMoveEnd is called only for a drag that onMoveBegin started.
                if (inProgress) {
                    listener.onMoveEnd(this);
                }
                reset();
                return true;
            default:
                return false;
        }
    }

    /** Movement of the focus point since the last consumed move, in pixels. */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * lastFocus is not cleared; hasFocus false marks it as stale.
     */
    private void reset() {
        inProgress = false;
        hasFocus = false;
        focusDelta.set(0, 0);
    }

    private void setFocus(MotionEvent event, int skipIndex) {
        lastFocus.set(focusX(event, skipIndex), focusY(event, skipIndex));
        focusDelta.set(0, 0);
        hasFocus = true;
    }

    private static float focusX(MotionEvent event, int skipIndex) {
        float sum = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) continue;
            sum += event.getX(i);
            n++;
        }
        // Guards against dividing by zero when every pointer is skipped.
        return n == 0 ? 0 : sum / n;
    }

    private static float focusY(MotionEvent event, int skipIndex) {
        float sum = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) continue;
            sum += event.getY(i);
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }
}
