/*
 * Lets the user place an overlay bitmap on the photo held by BeautyEditView and then draw it into
 * a full-size copy. The placement is kept as fractions of the photo (centre, width ratio) plus
 * stretch factors and an angle. This lets overlayMatrix build the same transform for the screen,
 * using drawLeft, drawTop and drawScale, and for render, using offset 0 and scale 1. onTouchEvent
 * changes only those fields, and preparePaint applies alpha and saturation to the shared paint
 * before each draw. Touches are ignored until setResource has loaded an overlay.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.BeautyEditView;

/**
 * Places an overlay picture (abs, chest, bust) on the photo. In RESHAPE mode one finger moves the
 * overlay and two fingers scale and turn it; in STRETCH mode a drag stretches it across or along.
 * Opacity and saturation come from the adjust panel; render() draws the overlay at the same place
 * on a full-size copy of the photo.
 */
public class ControllerView extends BeautyEditView {

    public enum ControllerMode {RESHAPE, STRETCH}

    private ControllerMode mode = ControllerMode.RESHAPE;
    /**
     * Owned bitmap, recycled when replaced by setResource and in destory.
     */
    private Bitmap overlay;
    // overlay centre relative to the photo, its width relative to the photo width, its stretch
    // and its turn in degrees
    private float centerX = 0.5f;
    private float centerY = 0.55f;
    private float widthRatio = 0.45f;
    private float stretchX = 1f;
    private float stretchY = 1f;
    private float angle;
    /**
     * Alpha is a 0..100 percentage; saturation 50 is neutral because preparePaint divides it by
     * 50.
     */
    private int alpha = 100;
    private int saturation = 50;
    private final Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * The pointer position, span and angle from the previous event, so each move applies only the
     * change since then.
     */
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;
    /**
     * While true, drawMarks also outlines the overlay.
     */
    private boolean editing;

    public ControllerView(Context context) {
        super(context);
    }

    public ControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setup(Bitmap bitmap, int[] previewSize, FragmentAbs fragment) {
        setSource(bitmap, previewSize, null, fragment);
    }

    @Override
    protected void onDataReady() {
    }

    /** Shows the overlay picture with this drawable id, or none for -1. */
    public void setResource(int drawableRes) {
        if (overlay != null) overlay.recycle();
        overlay = null;
        if (drawableRes != -1) {
            Drawable d = ContextCompat.getDrawable(getContext(), drawableRes);
            if (d instanceof BitmapDrawable) {
                // The copy is the bitmap that is later recycled, so the drawable's own bitmap is
                // left intact.
                overlay = ((BitmapDrawable) d).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            } else if (d != null) {
                // If decodeResource cannot decode the resource it returns null, and no overlay is
                // shown.
                overlay = BitmapFactory.decodeResource(getResources(), drawableRes);
            }
        }
        invalidate();
    }

    /** Toggles between RESHAPE and STRETCH and returns the new mode. */
    public ControllerMode switchMode() {
        mode = mode == ControllerMode.RESHAPE ? ControllerMode.STRETCH : ControllerMode.RESHAPE;
        return mode;
    }

    public void stopEditing() {
        editing = false;
        invalidate();
    }

    public void setAbsAlpha(int alpha) {
        this.alpha = alpha;
        invalidate();
    }

    public void setAbsSatu(int saturation) {
        this.saturation = saturation;
        invalidate();
    }

    public void showOriginal(boolean show) {
        showOriginalBitmap(show);
    }

    /** Draws the overlay on a copy of the photo, at the place it has on screen. */
    public Bitmap render(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        // The mutable ARGB_8888 copy receives the drawing, and the passed bitmap stays unchanged.
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (overlay != null && !overlay.isRecycled()) {
            Canvas canvas = new Canvas(out);
            // Offset 0 and scale 1 work in photo pixels, so the fractions land where they appear
            // on screen.
            canvas.drawBitmap(overlay, overlayMatrix(out.getWidth(), out.getHeight(), 0, 0, 1f), preparePaint());
        }
        return out;
    }

    private Paint preparePaint() {
        // An alpha of 100 gives 255 and 40 gives 102; the clamp keeps values outside 0..100 within
        // the paint's range.
        overlayPaint.setAlpha(Math.max(0, Math.min(255, alpha * 255 / 100)));
        ColorMatrix cm = new ColorMatrix();
        // Saturation 50 gives a factor of 1 (unchanged), 0 gives grey and 100 doubles the
        // saturation.
        cm.setSaturation(saturation / 50f);
        overlayPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        return overlayPaint;
    }

    /** Overlay to screen (or to a w x h photo drawn at left/top with scale). */
    private Matrix overlayMatrix(int w, int h, float left, float top, float scale) {
        Matrix m = new Matrix();
        // With w 1000, scale 1, widthRatio 0.45 and no stretch, the overlay is 450 px wide.
        float ow = widthRatio * w * scale * stretchX;
        // The height follows the unstretched width and the overlay's aspect, then stretchY. A
        // 300x600 overlay at 450 px wide gets a height of 900.
        float oh = ow / stretchX * overlay.getHeight() / overlay.getWidth() * stretchY;
        m.postScale(ow / overlay.getWidth(), oh / overlay.getHeight());
        // The overlay is centred on the origin before rotating, so postRotate turns it about its
        // own centre; only then is it moved to the centre point.
        m.postTranslate(-ow / 2f, -oh / 2f);
        m.postRotate(angle);
        m.postTranslate(left + centerX * w * scale, top + centerY * h * scale);
        return m;
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        if (overlay == null || overlay.isRecycled() || sourceBitmap == null) return;
        Matrix m = overlayMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), drawLeft, drawTop, drawScale);
        canvas.drawBitmap(overlay, m, preparePaint());
        if (editing) {
            // These are the overlay's corners in its own pixels; mapPoints moves them to the
            // screen, and the loop's % 8 joins the last corner back to the first.
            float[] box = {0, 0, overlay.getWidth(), 0, overlay.getWidth(), overlay.getHeight(), 0, overlay.getHeight()};
            m.mapPoints(box);
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(box[i], box[i + 1], box[(i + 2) % 8], box[(i + 3) % 8], markPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing happens while the base view's moving flag is set or without a photo or overlay;
        // returning false leaves the event unconsumed.
        if (moving || sourceBitmap == null || overlay == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                editing = true;
                lastX = event.getX();
                lastY = event.getY();
                if (callbacks != null) callbacks.onStartDrag();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    // The span and angle are taken when the second finger lands, so the first move
                    // adds no jump.
                    lastSpan = span(event);
                    lastAngle = turn(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // In STRETCH mode two fingers change nothing, because neither branch matches.
                if (event.getPointerCount() >= 2 && mode == ControllerMode.RESHAPE) {
                    float s = span(event);
                    // Width scales by the ratio of spans, clamped to 0.05..3: widthRatio 0.45 with
                    // span going from 200 to 300 becomes 0.675. The lastSpan > 0 check avoids
                    // dividing by zero.
                    if (lastSpan > 0) widthRatio = Math.max(0.05f, Math.min(3f, widthRatio * s / lastSpan));
                    float a = turn(event);
                    angle += a - lastAngle;
                    lastSpan = s;
                    lastAngle = a;
                } else if (event.getPointerCount() == 1) {
                    // Screen movement is divided by the photo's on-screen size; at drawScale 0.5
                    // on a 1000 px photo, a 50 px drag is 0.1.
                    float dx = (event.getX() - lastX) / (drawScale * sourceBitmap.getWidth());
                    float dy = (event.getY() - lastY) / (drawScale * sourceBitmap.getHeight());
                    if (mode == ControllerMode.RESHAPE) {
                        centerX += dx;
                        centerY += dy;
                    } else {
                        // Stretch changes by twice the dragged fraction, clamped to 0.2..3, so a
                        // 0.1 drag adds 0.2.
                        stretchX = Math.max(0.2f, Math.min(3f, stretchX + dx * 2f));
                        stretchY = Math.max(0.2f, Math.min(3f, stretchY + dy * 2f));
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one finger lifts, the remaining finger (index 1 if 0 lifted, else 0)
                // becomes the baseline, so the one-finger drag continues without a jump.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                editing = false;
                break;
            default:
                break;
        }
        // Every handled event redraws and returns true, so the view keeps receiving the gesture.
        invalidate();
        return true;
    }

    private static float span(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private static float turn(MotionEvent e) {
        // This is the direction from pointer 0 to pointer 1 in degrees, in the range -180..180.
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    @Override
    public void destory() {
        // The overlay is recycled before the base view tears down.
        if (overlay != null) overlay.recycle();
        overlay = null;
        super.destory();
    }
}
