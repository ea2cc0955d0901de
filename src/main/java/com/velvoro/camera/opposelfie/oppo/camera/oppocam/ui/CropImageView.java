/*
 * Crop editor that scales a picture to fit, centres it and dims everything around a crop window
 * the user moves and resizes. The window is held as fractions of the picture as displayed, after
 * mirroring. onDraw and onTouchEvent both recompute imageRect and map the window through it, and
 * touch movement is divided by the imageRect size so the window stays relative. getCroppedImage
 * takes a snapshot of the window and flip flags, and crop mirrors the window back onto the
 * unmirrored source before cutting.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.reactivex.Single;

/**
 * Shows a picture fitted in the view with a crop window over it. The window is dragged by its
 * inside and resized by its corners; with a fixed aspect ratio it keeps that ratio (in picture
 * pixels). Guideline mode 2 draws thirds inside the window, mode 3 a circle (and crops round).
 * The window is kept relative to the picture, so getCroppedImage can cut the same area out of a
 * full-size copy.
 */
public class CropImageView extends View {

    /**
     * Smallest window side as a fraction of the picture; corner drags are clamped to it, and
     * resizeCorner rejects any result under it.
     */
    private static final float MIN_SIZE = 0.05f;

    private Bitmap bitmap;
    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * Only 2 (thirds) and 3 (circle) get extra drawing; other values show just the border.
     */
    private int guidelines = 2;
    private boolean fixedAspectRatio;
    /**
     * Width to height in picture pixels; setAspectRatio refuses values of zero or less, so the
     * ratio divisions never divide by zero.
     */
    private int aspectX = 1;
    private int aspectY = 1;

    /** Crop window relative to the picture as shown (0..1 on each axis). */
    private final RectF window = new RectF(0, 0, 1, 1);
    /**
     * Picture bounds in view pixels; empty when there is no picture or the view has no width yet.
     */
    private final RectF imageRect = new RectF();
    private final Matrix drawMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * DRAG_MOVE shifts the whole window; each of the other four modes moves the two edges that
     * meet at one corner, for example LT moves the left and top edges.
     */
    private static final int DRAG_NONE = 0, DRAG_MOVE = 1, DRAG_LT = 2, DRAG_RT = 3, DRAG_LB = 4, DRAG_RB = 5;
    private int dragMode = DRAG_NONE;
    /**
     * Last touch point in view pixels; each move applies only the difference from it.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);
        borderPaint.setColor(0xFFFFFFFF);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2f);
        guidePaint.setColor(0xAAFFFFFF);
    }

    /**
     * Shows bitmap, mirrored as asked; the crop window starts over the whole picture (or the
     * largest centered window of the fixed ratio).
     */
    public void setImageBitmap(Bitmap bitmap, boolean flipHorizontal, boolean flipVertical) {
        this.bitmap = bitmap;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        // A window kept from an earlier picture would not fit this one, so it starts over.
        resetWindow();
        invalidate();
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        this.fixedAspectRatio = fixed;
        // Turning the fixed ratio off keeps the current window as it is.
        if (fixed) {
            resetWindow();
        }
        invalidate();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        // Invalid values are ignored and the previous ratio stays.
        if (aspectX <= 0 || aspectY <= 0) {
            return;
        }
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        if (fixedAspectRatio) {
            resetWindow();
        }
        invalidate();
    }

    /**
     * Cuts the crop window out of source (the full-size picture) off the calling thread's
     * scheduler; null when there is no picture to crop.
     */
    public Single<Bitmap> getCroppedImage(final Bitmap source) {
        // Returns null instead of a Single, so callers must check before subscribing.
        if (source == null || source.isRecycled()) {
            return null;
        }
        // Copies are taken now, so later drags or setters cannot change a crop already requested;
        // crop runs when the Single is subscribed, on the thread that subscribes.
        final RectF rel = new RectF(window);
        final boolean round = guidelines == 3;
        final boolean fh = flipHorizontal, fv = flipVertical;
        return Single.fromCallable(() -> crop(source, rel, fh, fv, round));
    }

    private static Bitmap crop(Bitmap source, RectF rel, boolean fh, boolean fv, boolean round) {
        int w = source.getWidth(), h = source.getHeight();
        // the window is over the mirrored picture, so it is mirrored back onto the source
        float l = fh ? 1f - rel.right : rel.left;
        float r = fh ? 1f - rel.left : rel.right;
        float t = fv ? 1f - rel.bottom : rel.top;
        float b = fv ? 1f - rel.top : rel.bottom;
        // Rounding to pixels can push an edge past the bitmap, and intersect clips it back; a cut
        // that ends up empty falls back to the whole picture.
        Rect px = new Rect(Math.round(l * w), Math.round(t * h), Math.round(r * w), Math.round(b * h));
        px.intersect(0, 0, w, h);
        if (px.width() <= 0 || px.height() <= 0) {
            px.set(0, 0, w, h);
        }
        Matrix m = new Matrix();
        // The -1 scale mirrors the cut so that the output matches what was shown on screen.
        m.setScale(fh ? -1 : 1, fv ? -1 : 1);
        Bitmap out = Bitmap.createBitmap(source, px.left, px.top, px.width(), px.height(), m, true);
        if (!round) {
            return out;
        }
        Bitmap circle = Bitmap.createBitmap(out.getWidth(), out.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The oval is drawn first, and SRC_IN keeps picture pixels only inside it, so the corners
        // stay transparent; a window that is not square gives an ellipse.
        canvas.drawOval(new RectF(0, 0, out.getWidth(), out.getHeight()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(out, 0, 0, paint);
        // createBitmap can return the source itself for a full, unflipped cut, and this check
        // stops the caller's bitmap from being recycled.
        if (out != source) {
            out.recycle();
        }
        return circle;
    }

    private void resetWindow() {
        window.set(0, 0, 1, 1);
        if (!fixedAspectRatio || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // Example: a 4000x3000 picture (1.333) at 1:1 gives rw = 0.75, so the window runs from
        // 0.125 to 0.875 across and covers the full height, which is 3000x3000 pixels.
        float imageRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        float ratio = aspectX / (float) aspectY;
        // relative width and height of the largest window of that ratio
        float rw = 1f, rh = 1f;
        if (ratio > imageRatio) {
            rh = imageRatio / ratio;
        } else {
            rw = ratio / imageRatio;
        }
        window.set((1f - rw) / 2f, (1f - rh) / 2f, (1f + rw) / 2f, (1f + rh) / 2f);
    }

    private void computeImageRect() {
        if (bitmap == null || bitmap.isRecycled() || getWidth() == 0) {
            imageRect.setEmpty();
            return;
        }
        // Fit scale, for example: a 1080x1920 view and a 4000x3000 picture give 0.27, so the
        // picture is shown at 1080x810 with its top at 555.
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeImageRect();
        if (imageRect.isEmpty()) {
            return;
        }
        float scale = imageRect.width() / bitmap.getWidth();
        drawMatrix.reset();
        // A negative scale draws leftward or upward from the origin, so a flipped axis is
        // translated to the right or bottom edge instead.
        drawMatrix.postScale(flipHorizontal ? -scale : scale, flipVertical ? -scale : scale);
        drawMatrix.postTranslate(flipHorizontal ? imageRect.right : imageRect.left, flipVertical ? imageRect.bottom : imageRect.top);
        canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);

        RectF win = toView(window);
        // With the even-odd fill, only the part of the picture outside the window is dimmed.
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(imageRect, Path.Direction.CW);
        if (guidelines == 3) {
            outside.addOval(win, Path.Direction.CW);
        } else {
            outside.addRect(win, Path.Direction.CW);
        }
        canvas.drawPath(outside, dimPaint);
        // The border is always a rectangle, even in circle mode.
        canvas.drawRect(win, borderPaint);
        if (guidelines == 2) {
            // Draws the lines at 1/3 and 2/3 on each axis.
            for (int i = 1; i < 3; i++) {
                float x = win.left + win.width() * i / 3f;
                float y = win.top + win.height() * i / 3f;
                canvas.drawLine(x, win.top, x, win.bottom, guidePaint);
                canvas.drawLine(win.left, y, win.right, y, guidePaint);
            }
        } else if (guidelines == 3) {
            canvas.drawOval(win, guidePaint);
        }
    }

    private RectF toView(RectF rel) {
        return new RectF(imageRect.left + rel.left * imageRect.width(), imageRect.top + rel.top * imageRect.height(),
                imageRect.left + rel.right * imageRect.width(), imageRect.top + rel.bottom * imageRect.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Layout may have changed since the last draw, so the mapping is recomputed.
        computeImageRect();
        if (imageRect.isEmpty()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                RectF win = toView(window);
                // Half-size of each corner's hit box: at least 48 px, or a quarter of the window's
                // shorter side, so a 400x300 window gets 75. Corners are tested before the inside,
                // so they win where the boxes overlap.
                float touch = Math.max(48f, Math.min(win.width(), win.height()) / 4f);
                if (near(x, y, win.left, win.top, touch)) dragMode = DRAG_LT;
                else if (near(x, y, win.right, win.top, touch)) dragMode = DRAG_RT;
                else if (near(x, y, win.left, win.bottom, touch)) dragMode = DRAG_LB;
                else if (near(x, y, win.right, win.bottom, touch)) dragMode = DRAG_RB;
                else if (win.contains(x, y)) dragMode = DRAG_MOVE;
                else dragMode = DRAG_NONE;
                lastX = x;
                lastY = y;
                // Returning false on DOWN means the rest of that gesture is not delivered here.
                return dragMode != DRAG_NONE;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragMode == DRAG_NONE) return false;
                float dx = (x - lastX) / imageRect.width();
                float dy = (y - lastY) / imageRect.height();
                lastX = x;
                lastY = y;
                if (dragMode == DRAG_MOVE) {
                    // Clamps the move so the window stays inside 0..1; with left at 0.1, a dx of
                    // -0.2 becomes -0.1.
                    dx = Math.max(-window.left, Math.min(dx, 1f - window.right));
                    dy = Math.max(-window.top, Math.min(dy, 1f - window.bottom));
                    window.offset(dx, dy);
                } else {
                    resizeCorner(dx, dy);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = DRAG_NONE;
                return true;
        }
        return false;
    }

    private static boolean near(float x, float y, float px, float py, float radius) {
        // Square hit test, not a circle.
        return Math.abs(x - px) <= radius && Math.abs(y - py) <= radius;
    }

    private void resizeCorner(float dx, float dy) {
        // Works on a copy, so a rejected result leaves the window unchanged.
        RectF r = new RectF(window);
        boolean left = dragMode == DRAG_LT || dragMode == DRAG_LB;
        boolean top = dragMode == DRAG_LT || dragMode == DRAG_RT;
        // The moved edge stays inside the picture and at least MIN_SIZE from the opposite edge,
        // which does not move.
        if (left) r.left = Math.max(0f, Math.min(r.left + dx, r.right - MIN_SIZE));
        else r.right = Math.min(1f, Math.max(r.right + dx, r.left + MIN_SIZE));
        if (top) r.top = Math.max(0f, Math.min(r.top + dy, r.bottom - MIN_SIZE));
        else r.bottom = Math.min(1f, Math.max(r.bottom + dy, r.top + MIN_SIZE));
        if (fixedAspectRatio && bitmap != null) {
            // relative height that keeps the ratio for the new relative width
            float relRatio = (aspectX / (float) aspectY) * bitmap.getHeight() / bitmap.getWidth();
            float h = r.width() / relRatio;
            if (top) r.top = r.bottom - h;
            else r.bottom = r.top + h;
            // When that height does not fit, the height becomes all the room left from the fixed
            // edge, and the width is derived from it around the fixed corner.
            if (r.top < 0f || r.bottom > 1f) {
                // too tall: fit the height and take the width from it
                h = top ? r.bottom : 1f - r.top;
                float w = h * relRatio;
                if (top) r.top = r.bottom - h;
                else r.bottom = r.top + h;
                if (left) r.left = r.right - w;
                else r.right = r.left + w;
            }
        }
        // A result that still breaks the bounds or the minimum size is dropped, and the window
        // keeps its last valid shape.
        if (r.left >= 0f && r.top >= 0f && r.right <= 1f && r.bottom <= 1f && r.width() >= MIN_SIZE && r.height() >= MIN_SIZE) {
            window.set(r);
        }
    }
}
