/*
 * Draws a magnifier lens showing the area of a bitmap around a focus point at a zoom factor, moved
 * to the right side when the focus sits in the top-left corner. Callers supply the source bitmap,
 * sizes, scale, points and optional extras: a warp mesh, a mask, an outline, a center marker, an
 * overlay or a manual-area image. onDraw clamps the lens center inside the layout, clips to a
 * square of side 2*lensRadius and scales around that center. fadeIn and fadeOut animate one shared
 * alpha into the held paints, and reset drops the paints and points.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.BulgeEyeView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.NoseLiftView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.PelvisView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.SmileView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.WaistView;

public class MinimapView extends View {

    /**
     * Alpha from 0 to 255 set by the fade animations; it also tints the lens background and the
     * overlay.
     */
    private int paintAlpha;

    /**
     * When true, the lens is drawn at the right of the container instead of the left; see
     * updateNearEdge.
     */
    private boolean nearEdge;

    private Paint bitmapPaint;
    private Paint borderPaint;
    private Paint maskPaint;

    private Paint outlinePaint;
    private Paint meshPaint;
    private Paint centerPaint;
    private PhotoViewAttacher photoAttacher;
    private Path outlinePath;

    private Rect clipRect;

    private float[] meshVertices;
    private int meshWidth;
    private int meshHeight;

    private BulgeEyeView.EyeManualImg bulgeEyeArea;
    private NoseLiftView.NoseManualImg noseLiftArea;
    private WaistView.ManualImg waistArea;
    private PelvisView.ManualImg pelvisArea;
    private SmileView.ManualImg smileArea;

    private int layoutWidth;
    private int layoutHeight;
    private int containerWidth;
    private int overlaySize;

    /**
     * Half the on-screen lens side, a quarter of the screen width; the part of the source that
     * shows is lensRadius/scale around the center.
     */
    private float lensRadius;
    private float bubbleSize;
    private float scale = 1;
    private float maskStrokeWidth;
    private float outlineStrokeWidth;

    private Bitmap baseBitmap;
    private Bitmap sourceBitmap;

    private PointF focusPoint;
    private PointF movePoint;
    private PointF fixedPoint;
    private PointF centerMarker;

    private boolean animateAlpha;

    private Drawable overlayDrawable;

    private ValueAnimator fadeAnimator;

    /**
     * Length of the fade and overlay-size animations in milliseconds.
     */
    private final int animDuration = 200;

    private View fadeTarget;

    /**
     * The border is a white 5dp stroke and the move bubble defaults to 10dp.
     */
    private void init(Context context) {
        ScreenLayoutHelper instance = ScreenLayoutHelper.getInstance(context);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(instance.dpToPx(5));
        lensRadius = CameraSettings.screenSize.x / 4;
        bubbleSize = instance.dpToPx(10);
        bitmapPaint = new Paint();
    }

    public void setLayoutWidth(int width) {
        layoutWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a width is set, or while the source bitmap is missing or
        // recycled.
        if (layoutWidth == 0) {
            return;
        }
        
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        
        if (clipRect != null) {
            canvas.drawRect(clipRect, borderPaint);
        }

        if (focusPoint != null) {
            canvas.save();

            // The lens shows radius = lensRadius/scale of source around the center, and the center
            // is clamped so that area stays inside the layout. With lensRadius 270 and scale 2,
            // radius is 135, so a focus at x = 50 gives centerX = 135. With layoutWidth 1080, a
            // focus at x = 1000 gives 945.
            float radius = lensRadius / scale;
            float centerX = radius;
            float centerY = radius;

            if (focusPoint.x - radius < 0) {
                centerX = radius;

            } else if ((focusPoint.x + radius) > layoutWidth) {
                centerX = layoutWidth - radius;

            } else {
                centerX = focusPoint.x;
            }

            // The y clamp uses layoutHeight, which only setSize assigns.
            if (focusPoint.y - radius < 0) {
                centerY = radius;

            } else if ((focusPoint.y + radius) > layoutHeight) {
                centerY = layoutHeight - radius;
            } else {
                centerY = focusPoint.y;
            }

            // Moves the clamped center to (lensRadius, lensRadius) on screen, or with nearEdge to
            // (containerWidth - lensRadius, lensRadius), so the lens sits top-left or top-right.
            if (nearEdge) {
                canvas.translate(containerWidth - centerX - lensRadius, lensRadius - centerY);
            } else {
                canvas.translate(lensRadius - centerX, lensRadius - centerY);
            }

            canvas.save();

            // The clip is a square of side 2*lensRadius, filled with near-white at paintAlpha so
            // transparent parts of the bitmap show a light background.
            canvas.clipRect(centerX - lensRadius, centerY - lensRadius, centerX + lensRadius, centerY + lensRadius, Region.Op.INTERSECT);
            canvas.drawColor(Color.argb(paintAlpha, 248, 248, 248));
            canvas.save();
            // Scaling around the center maps radius of source onto lensRadius of screen.
            canvas.scale(scale, scale, centerX, centerY);

            // The bulge-eye and smile images draw their own copy of the bitmap further down, so
            // this block is skipped for them.
            if (bulgeEyeArea == null && smileArea == null) {
                if (meshVertices != null) {
                    canvas.drawBitmapMesh(sourceBitmap, meshWidth, meshHeight, meshVertices, 0, null, 0, meshPaint);
                } else {
                    canvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
                    if (baseBitmap != null && !baseBitmap.isRecycled()) {
                        canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
                    }
                    if (maskPaint != null) {
                        // Dividing by scale keeps the on-screen stroke at maskStrokeWidth after
                        // the canvas zoom. The width is then put back because the paint is the
                        // caller's object.
                        maskPaint.setStrokeWidth(maskStrokeWidth / scale);
                        canvas.drawCircle(focusPoint.x, focusPoint.y, bubbleSize, maskPaint);
                        maskPaint.setStrokeWidth(maskStrokeWidth);
                    }
                }
            }

            if (movePoint != null && borderPaint != null) {
                // Divided by scale so the ring stays 5 px wide on screen; this also replaces the
                // 5dp width set in init.
                borderPaint.setStrokeWidth(5 / scale);
                canvas.drawCircle(movePoint.x, movePoint.y, bubbleSize / scale, borderPaint);
            }

            if (outlinePath != null && outlinePaint != null) {
                outlinePaint.setStrokeWidth(outlineStrokeWidth);
                canvas.drawPath(outlinePath, outlinePaint);
            }
            
            if (centerMarker != null && centerPaint != null) {
                // The marker radius is half the bubble size, divided by scale to keep a fixed
                // on-screen size.
                canvas.drawCircle(centerMarker.x, centerMarker.y, bubbleSize / 2 / scale, centerPaint);
            }
            
            // Pops only the zoom; the manual-area images and overlay below are drawn under the
            // translate and clip but are not zoomed.
            canvas.restore();

            if (bulgeEyeArea != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    // The PhotoView display matrix places the bitmap as it appears on screen, and
                    // the manual image is drawn over it.
                    canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
                }
                bulgeEyeArea.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }
            
            if (smileArea != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
                }
                smileArea.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }

            if (noseLiftArea != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
                }
                noseLiftArea.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }

            if (waistArea != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
                }
                waistArea.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }

            if (pelvisArea != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
                }
                pelvisArea.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }
            
            if (overlayDrawable != null) {
                if (overlayDrawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) overlayDrawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // The bounds are a square of side 2*overlaySize centered on the focus
                        // point, drawn at paintAlpha.
                        overlayDrawable.setBounds((int) (focusPoint.x - overlaySize), (int) (focusPoint.y - overlaySize), (int) (focusPoint.x + overlaySize), (int) (focusPoint.y + overlaySize));
                        overlayDrawable.setAlpha(paintAlpha);
                        overlayDrawable.draw(canvas);
                    }
                }
            }

            // Pops the clip save and then the outer save that holds the translate, balancing the
            // three saves above.
            canvas.restore();

            canvas.restore();
        }
    }

    public void setBaseBitmap(Bitmap baseBitmap) { this.baseBitmap = baseBitmap; }

    public void setMaskPaint(Paint maskPaint) {
        this.maskPaint = maskPaint;
        // Remembers the caller's stroke width so onDraw can restore it after scaling. Clearing
        // borderPaint stops the move ring from being drawn while a mask paint is in use.
        maskStrokeWidth = maskPaint.getStrokeWidth();
        borderPaint = null;
    }

    public void setMesh(float[] verts, int meshWidth, int meshHeight, Paint meshPaint) {
        this.meshVertices = verts;
        this.meshWidth = meshWidth;
        this.meshHeight = meshHeight;

        // Only the first paint is copied. Later calls update the vertices but keep that copy,
        // whose alpha setPaintAlpha controls.
        if (this.meshPaint == null) {
            this.meshPaint = new Paint(meshPaint);
        }
    }

    public void setManualAreaBitmap(BulgeEyeView.EyeManualImg manualImage) {
        this.bulgeEyeArea = manualImage;
    }

    public void setManualAreaBitmap(NoseLiftView.NoseManualImg manualImage) {
        this.noseLiftArea = manualImage;
    }
    
    public void setManualAreaBitmap(PelvisView.ManualImg manualImage) {
        this.pelvisArea = manualImage;
    }

    public void setManualAreaBitmap(WaistView.ManualImg manualImage) {
        this.waistArea = manualImage;
    }

    public void setManualAreaBitmap(SmileView.ManualImg manualImage) { this.smileArea = manualImage; }

    public void setSize(int measuredWidth, int measuredHeight) { 
        layoutWidth = measuredWidth;
        layoutHeight = measuredHeight;
    }
    
    public void animateOverlaySize() {
        // Each frame writes the animated value into overlaySize and redraws.
        ValueAnimator animator = ValueAnimator.ofInt(overlaySize);
        animator.setDuration(animDuration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int overlaySize = (int) animation.getAnimatedValue();
                MinimapView.this.overlaySize = overlaySize;
                invalidate();
            }
        });
        animator.start();
    }
    
    public void setPhotoAttacher(PhotoViewAttacher photoAttacher) { this.photoAttacher = photoAttacher; }

    /**
     * Keeps the caller's PointF itself, so later changes to it move the focus; setFocus instead
     * writes into the held point.
     */
    public void setPoint(PointF point) {
        this.focusPoint = point;
    }

    public void setFocus(float x, float y) {
        if (focusPoint != null) {
            focusPoint.set(x, y);
        } else {
            focusPoint = new PointF(x, y);
        }
    }

    public void setMovePointAt(float x, float y) {
        movePoint = new PointF(x, y);
    }

    /**
     * Copies the coordinates rather than keeping the caller's object; null removes the move ring.
     */
    public void setPointMove(@Nullable PointF pointF) {
        if (pointF != null) {
            if (movePoint == null) {
                movePoint = new PointF(pointF.x, pointF.y);
            } else {
                movePoint.set(pointF.x, pointF.y);
            }
        } else {
            if (movePoint != null) {
                movePoint = null;
            }
        }
    }

    /**
     * Only the first drawable is kept, as a new instance from its constant state, until reset. The
     * size is halved into overlaySize, e.g. 101 becomes 50.
     */
    public void setOverlay(Drawable drawable, int size) {
        if (overlayDrawable == null) {
            overlayDrawable = drawable.getConstantState().newDrawable();
        }
        overlaySize = size / 2;
    }

    /**
     * Also replaces bubbleSize, which sizes both the move ring and the marker.
     */
    public void setCenterMarker(PointF centerMarker, int size, Paint centerPaint) {
        this.centerMarker = centerMarker;
        bubbleSize = size;
        this.centerPaint = centerPaint;
    }

    public void setBitmap(Bitmap sourceBitmap) { this.sourceBitmap = sourceBitmap; }

    public void setScale(float scale) { this.scale = scale; }

    public void setOutline(Path outlinePath, Paint outlinePaint, float outlineStrokeWidth) {
        this.outlinePath = outlinePath;
        this.outlinePaint = outlinePaint;
        this.outlineStrokeWidth = outlineStrokeWidth;
    }

    /**
     * True only when the focus lies inside the top-left square of side 2*lensRadius. E.g. with
     * lensRadius 270, a focus of (300, 400) sets it and (600, 400) does not. A coordinate of
     * exactly 0 always clears it.
     */
    public void updateNearEdge(float focusX, float focusY) {
        if (focusX != 0 && focusY != 0) {
            nearEdge = focusX < lensRadius * 2 && focusY < lensRadius * 2;
        } else {
            nearEdge = false;
        }
    }

    public void setBubbleSize(float size) {
        bubbleSize = size;
    }

    /**
     * Sets the width used for clamping and the container width used for right-side placement; the
     * height still comes from setSize.
     */
    public MinimapView(Context context, int size, int containerWidth) {
        super(context);
        init(context);
        setLayoutWidth(size);
        this.containerWidth = containerWidth;
    }

    /**
     * Leaves layoutWidth and containerWidth at 0, so nothing draws until setLayoutWidth or setSize
     * supplies a width.
     */
    public MinimapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void fadeIn(@Nullable View view) {
        fadeIn(view, true);
    }

    public void fadeIn(@Nullable View target, boolean animate) {

        if (fadeAnimator != null) {
            if (fadeAnimator.isRunning()) {
                fadeAnimator = null;
            }
        }

        animateAlpha = animate;
        fadeTarget = target;

        // Drives the shared updateListener; the animate flag decides whether the values are
        // applied as alpha.
        fadeAnimator = ValueAnimator.ofInt(255);
        fadeAnimator.setDuration(animDuration);
        fadeAnimator.setInterpolator(new DecelerateInterpolator());
        fadeAnimator.removeAllUpdateListeners();
        fadeAnimator.addUpdateListener(updateListener);
        fadeAnimator.start();
    }

    public void fadeOut(@Nullable View view) {
        fadeOut(view, true);
    }

    public void fadeOut(@Nullable View target, boolean animate) {
        if (fadeAnimator != null) {
            if (fadeAnimator.isRunning()) {
                fadeAnimator = null;
            }
        }
        animateAlpha = animate;
        fadeTarget = target;

        // Animates alpha from 255 to 0 over animDuration.
        fadeAnimator = ValueAnimator.ofInt(255, 0);
        fadeAnimator.setDuration(animDuration);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.removeAllUpdateListeners();
        fadeAnimator.addUpdateListener(updateListener);
        fadeAnimator.start();
    }

    /**
     * Applies the animated value as alpha only when animateAlpha is set, and redraws this view and
     * the target only when a target was given.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (animateAlpha) {
                setPaintAlpha((int) animation.getAnimatedValue());
            }

            if (fadeTarget != null) {
                fadeTarget.invalidate();
                invalidate();
            }
        }
    };

    /**
     * maskPaint is not included, so a mask circle keeps its own alpha during fades.
     */
    public void setPaintAlpha(int alpha) {
        paintAlpha = alpha;
        if (bitmapPaint != null) {
            bitmapPaint.setAlpha(alpha);
        }
        
        if (borderPaint != null) {
            borderPaint.setAlpha(alpha);
        }

        if (outlinePaint != null) {
            outlinePaint.setAlpha(alpha);
        }

        if (meshPaint != null) {
            meshPaint.setAlpha(alpha);
        }

        if (centerPaint != null) {
            centerPaint.setAlpha(alpha);
        }
    }

    /**
     * After this, onDraw skips the lens because focusPoint is null, and setMesh copies a fresh
     * paint on its next call.
     */
    public void reset() {
        borderPaint = null;
        meshPaint = null;
        bitmapPaint = null;
        focusPoint = null;
        movePoint = null;
        clipRect = null;
        overlayDrawable = null;
        fadeAnimator = null;
    }

}
