package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyCallbacks;

import java.util.ArrayList;

import io.reactivex.Single;

/**
 * Common part of the beauty and body tool views: holds a preview-size copy of the picture, shows
 * it fitted into the view (or the original while the compare button is held), keeps the edits as
 * a list of operations in picture-relative coordinates with undo and redo, and replays them on the
 * full-size picture when saving.
 */
public abstract class BeautyEditView extends View {

    /** One edit, in coordinates relative to the picture (0..1), so it replays at any size. */
    protected interface Op {
        /**
         * apply changes target and only reads original; target may already hold the result of
         * earlier ops.
         */
        void apply(Bitmap original, Bitmap target);
    }

    protected Activity activity;
    protected Bitmap sourceBitmap;
    protected Bitmap editBitmap;
    protected int[] previewSize;
    protected ProgressBar progressBar;
    protected BeautyCallbacks callbacks;
    /**
     * When true, onDraw skips the tool marks.
     */
    protected boolean hideStatus;
    protected boolean moving;
    protected boolean showOriginal;
    /**
     * While true, AreaEditView ignores touches.
     */
    protected boolean processingFlag;
    protected boolean areaMoved;
    protected int max = 100;
    /**
     * ops are applied in order. redoOps is a stack of undone ops, the most recently undone last.
     */
    protected final ArrayList<Op> ops = new ArrayList<>();
    protected final ArrayList<Op> redoOps = new ArrayList<>();
    protected final Matrix drawMatrix = new Matrix();
    protected final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float drawScale = 1f;
    protected float drawLeft;
    protected float drawTop;

    public BeautyEditView(Context context) {
        this(context, null);
    }

    public BeautyEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeautyEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3f);
        markPaint.setColor(Color.WHITE);
        markPaint.setShadowLayer(2f, 0, 0, 0x80000000);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Takes the picture (scaled down to the preview size), and reports readiness to the screen
     * once laid out. A null or recycled picture makes the screen remove itself.
     */
    protected void setSource(Bitmap bitmap, int[] previewSize, ProgressBar progressBar, BeautyCallbacks callbacks) {
        this.previewSize = previewSize;
        this.progressBar = progressBar;
        this.callbacks = callbacks;
        // callbacks is stored before this check, so detachFragment can still be reached.
        if (bitmap == null || bitmap.isRecycled()) {
            if (callbacks != null) callbacks.detachFragment();
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The picture is only scaled down, never up. For example, 4000x3000 with a preview width
        // of 1080 gives 1080x810; the height is at least 1.
        if (previewSize != null && previewSize[0] > 0 && previewSize[1] > 0 && previewSize[0] < w) {
            w = previewSize[0];
            h = Math.max(1, Math.round(bitmap.getHeight() * (w / (float) bitmap.getWidth())));
        }
        // At the same width a copy is taken, so when destory() recycles sourceBitmap, the caller's
        // picture is never recycled.
        sourceBitmap = (w == bitmap.getWidth()) ? bitmap.copy(Bitmap.Config.ARGB_8888, false)
                : Bitmap.createScaledBitmap(bitmap, w, h, true);
        // A new picture drops all edits of the previous one.
        ops.clear();
        redoOps.clear();
        refresh();
        // Posted, so onDataReady runs after setSource returns and not inside it.
        post(this::onDataReady);
    }

    /** Runs once the picture is in: the view finds its area and tells the screen. */
    protected abstract void onDataReady();

    /** Draws the marks of the tool (area circles, brush size) over the picture. */
    protected void drawMarks(Canvas canvas) {
    }

    /** Applies the current edits to target, a mutable copy of original. */
    protected void render(Bitmap original, Bitmap target) {
        for (Op op : ops) {
            op.apply(original, target);
        }
    }

    /** Rebuilds the shown picture from the source and the edits. */
    protected void refresh() {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) return;
        // The copy is mutable because render writes into it.
        Bitmap next = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        render(sourceBitmap, next);
        Bitmap old = editBitmap;
        editBitmap = next;
        fit(editBitmap);
        // The old bitmap is freed only after editBitmap points at the new one, so onDraw never
        // meets a recycled bitmap.
        if (old != null && old != next) old.recycle();
        invalidate();
    }

    protected void addOp(Op op) {
        // A new edit makes the undone ones unreachable.
        ops.add(op);
        redoOps.clear();
        if (editBitmap != null && !editBitmap.isRecycled()) {
            // The new op is applied to the shown picture alone, with no rebuild; replaying all ops
            // in order gives the same result.
            op.apply(sourceBitmap, editBitmap);
            invalidate();
        }
    }

    public boolean isCanUndo() {
        return !ops.isEmpty();
    }

    public boolean isCanRedo() {
        return !redoOps.isEmpty();
    }

    public boolean isUndo() {
        return isCanUndo();
    }

    public boolean isRedo() {
        return isCanRedo();
    }

    public void undo() {
        if (ops.isEmpty()) return;
        // An op cannot be reversed, so undo rebuilds the picture from the source with the
        // remaining ops.
        redoOps.add(ops.remove(ops.size() - 1));
        refresh();
    }

    public void redo() {
        if (redoOps.isEmpty()) return;
        // The most recently undone op comes back first.
        ops.add(redoOps.remove(redoOps.size() - 1));
        refresh();
    }

    /** Drops every edit and shows the picture as given. */
    public void reset() {
        ops.clear();
        redoOps.clear();
        refresh();
    }

    public void setHideStatus(boolean hide) {
        hideStatus = hide;
        invalidate();
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public void setAreaMoved(boolean moved) {
        areaMoved = moved;
    }

    public void setProcessingFlag(boolean processing) {
        processingFlag = processing;
    }

    public void showOriginalBitmap(boolean show) {
        showOriginal = show;
        invalidate();
    }

    /** Applies the edits to a full-size copy of original; the caller picks the threads. */
    public Single<Bitmap> saveBitmap(final Bitmap original) {
        // This returns null, not a failing Single, so callers must check for it.
        if (original == null || original.isRecycled()) return null;
        return Single.fromCallable(() -> {
            // The ops use picture-relative coordinates, so they replay the same way at full size.
            Bitmap out = original.copy(Bitmap.Config.ARGB_8888, true);
            render(original, out);
            return out;
        });
    }

    public void destory() {
        callbacks = null;
        activity = null;
        ops.clear();
        redoOps.clear();
        // Afterwards refresh, onDraw and the coordinate methods find null bitmaps and return early
        // or give 0.
        if (editBitmap != null) editBitmap.recycle();
        if (sourceBitmap != null) sourceBitmap.recycle();
        editBitmap = null;
        sourceBitmap = null;
    }

    protected void showProgress(boolean show) {
        // INVISIBLE keeps the bar's space in the layout.
        if (progressBar != null) progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap shown = showOriginal ? sourceBitmap : editBitmap;
        if (shown == null || shown.isRecycled()) return;
        // Source and edit have the same size, so the fit is the same for the compare view.
        fit(shown);
        drawMatrix.reset();
        drawMatrix.postScale(drawScale, drawScale);
        drawMatrix.postTranslate(drawLeft, drawTop);
        canvas.drawBitmap(shown, drawMatrix, bitmapPaint);
        if (!hideStatus && !showOriginal) drawMarks(canvas);
    }

    /** Fits the shown picture into the view, centred: the scale and offsets of drawing and touches. */
    protected void fit(Bitmap shown) {
        if (shown == null || getWidth() == 0 || getHeight() == 0) return;
        float vw = getWidth(), vh = getHeight();
        // For example, a 1080x1920 view and a 1080x810 picture give scale 1, left 0 and top 555.
        drawScale = Math.min(vw / shown.getWidth(), vh / shown.getHeight());
        drawLeft = (vw - shown.getWidth() * drawScale) / 2f;
        drawTop = (vh - shown.getHeight() * drawScale) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // touches may come before the first drawing
        fit(editBitmap);
    }

    /** View x to picture-relative x (0..1). */
    protected float toRelX(float x) {
        if (sourceBitmap == null) return 0;
        // This is the inverse of toViewX; points outside the picture give values below 0 or above
        // 1.
        return (x - drawLeft) / (drawScale * sourceBitmap.getWidth());
    }

    protected float toRelY(float y) {
        if (sourceBitmap == null) return 0;
        return (y - drawTop) / (drawScale * sourceBitmap.getHeight());
    }

    /** Picture-relative x (0..1) to view x. */
    protected float toViewX(float rx) {
        return sourceBitmap == null ? 0 : drawLeft + rx * sourceBitmap.getWidth() * drawScale;
    }

    protected float toViewY(float ry) {
        return sourceBitmap == null ? 0 : drawTop + ry * sourceBitmap.getHeight() * drawScale;
    }

    /** Picture-relative length (of the width) to view pixels. */
    protected float toViewLength(float rl) {
        // Lengths always scale by the width, so a circle keeps the same size on both axes.
        return sourceBitmap == null ? 0 : rl * sourceBitmap.getWidth() * drawScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // in move mode the editor pans and zooms, so the touches go on to it
        if (moving || sourceBitmap == null) return false;
        return super.onTouchEvent(event);
    }
}
