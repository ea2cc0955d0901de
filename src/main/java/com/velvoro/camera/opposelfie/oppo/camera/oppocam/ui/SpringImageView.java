package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyCallbacks;

import java.util.ArrayList;

import io.reactivex.Single;

/**
 * Longer legs: the rows between the two range handles are stretched by the slider strength. A
 * stretch is kept as a step (undo and redo) when the slider is let go; the picture is shown
 * fitted into the view, so a stretched picture gets taller and is shown a little smaller.
 * Handle positions come in the coordinates of the parent the handles and this view share.
 */
public class SpringImageView extends BeautyEditView {

    /** Gets the new place of the top handle after the picture changed. */
    public interface OnPositionListener {
        void onPosition(int position);
    }

    /**
     * Each step is {top, bottom, factor}. The band is stored as fractions of the picture height at
     * the time it was taken, so the same steps fit both the preview and the full-size picture.
     */
    private final ArrayList<float[]> steps = new ArrayList<>();
    private final ArrayList<float[]> redoSteps = new ArrayList<>();
    private Bitmap fullBitmap;
    /**
     * The source with the kept steps applied. editBitmap may add the live stretch on top.
     */
    private Bitmap stepsBitmap;
    private int handleOffset;
    private int bandTop = -1;
    private int bandBottom = -1;
    /** The height the picture is fitted into (the view's height, as the screen gives it). */
    private int windowHeight;
    private float liveFactor = 1f;
    private float bandAlpha;
    private View topBar;
    private final Paint bandPaint = new Paint();

    public SpringImageView(Context context) {
        super(context);
    }

    public SpringImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(Bitmap bitmap, int handleOffset, int[] previewSize, int viewTop, int dataSize, ProgressBar progressBar, BeautyCallbacks callbacks) {
        this.fullBitmap = bitmap;
        this.windowHeight = dataSize;
        this.handleOffset = handleOffset;
        steps.clear();
        redoSteps.clear();
        liveFactor = 1f;
        setSource(bitmap, previewSize, progressBar, callbacks);
    }

    @Override
    protected void onDataReady() {
        showProgress(false);
        if (callbacks != null && editBitmap != null) {
            // Falls back to the view height when no window height was given, and reports the
            // height of the fitted picture.
            int room = windowHeight > 0 ? windowHeight : getHeight();
            float scale = Math.min(getWidth() / (float) editBitmap.getWidth(), room / (float) editBitmap.getHeight());
            callbacks.onValueChanged(100, (int) (editBitmap.getHeight() * scale));
        }
    }

    public void setPosition(int top, int bottom, int handleOffset) {
        this.handleOffset = handleOffset;
        // Handle positions are shifted by handleOffset and taken into this view's coordinates by
        // subtracting getTop().
        bandTop = top + handleOffset - getTop();
        bandBottom = bottom + handleOffset - getTop();
        invalidate();
    }

    public void setTopBar(View topBar) {
        this.topBar = topBar;
    }

    /** The fragment reports its top handle; this view keeps the picture in place (see reset), so it needs none. */
    public void setLastTopPosition(int position) {
    }

    /** Pixels between the top of this view's edit window and the top of the shown picture. */
    public int getInitBitmapCoords() {
        return 0;
    }

    /** Follows the handles while they are dragged (positions in the parent). */
    public void setMoving(boolean moving, int top, int bottom, boolean autoHide) {
        bandTop = top - getTop();
        bandBottom = bottom - getTop();
        invalidate();
    }

    /**
     * keep false drops every stretch (reset); keep true leaves the kept steps and only ends a
     * live stretch that was not let go.
     */
    public void processSpring(boolean apply, boolean keep) {
        // Either way the live stretch is dropped and the picture is rebuilt from the kept steps.
        if (!keep) {
            steps.clear();
            redoSteps.clear();
        }
        liveFactor = 1f;
        refresh();
    }

    /** Stretches the band by the slider strength (1..100), shown live. */
    public void initSpring(int progress) {
        // Throws when there is no picture or no valid band between the handles.
        if (sourceBitmap == null || bandTop < 0 || bandBottom <= bandTop) {
            throw new IllegalStateException("no picture or no range");
        }
        // The factor runs from 1 to 1.5. Progress 40 gives 1.2.
        liveFactor = 1f + progress / 100f * 0.5f;
        refresh();
    }

    /** The slider was let go: the live stretch becomes a step. */
    public void afterMove() {
        float[] band = liveBand();
        // A step is kept only for a real stretch over a real band. Like any new step, it clears
        // redo.
        if (band != null && liveFactor != 1f) {
            steps.add(new float[]{band[0], band[1], liveFactor});
            redoSteps.clear();
        }
        liveFactor = 1f;
        refresh();
        if (callbacks != null) callbacks.onStartDrag();
    }

    /**
     * Tells the listener where its handle belongs after the picture moved under it. This view
     * keeps the picture in place (a stretch is fitted into the same window), so no handle has to
     * move and the listener is not called.
     */
    public void reset(OnPositionListener listener) {
    }

    public void startFadeInAnimation() {
        animateBand(1f);
    }

    public void startFadeOutAnimation() {
        animateBand(0f);
    }

    private void animateBand(float to) {
        // Starts from the current alpha, so reversing mid-fade carries on without a jump.
        ValueAnimator animator = ValueAnimator.ofFloat(bandAlpha, to);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            bandAlpha = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** The band between the handles relative to the shown picture's height, or null. */
    private float[] liveBand() {
        Bitmap shown = stepsBitmap != null ? stepsBitmap : sourceBitmap;
        if (shown == null || bandTop < 0 || bandBottom <= bandTop) return null;
        // Fits the shown picture into the view and centres it vertically. The band is clamped to
        // the picture, so handles beyond its edges are cut off.
        float scale = Math.min(getWidth() / (float) shown.getWidth(), getHeight() / (float) shown.getHeight());
        float top = (getHeight() - shown.getHeight() * scale) / 2f;
        float t = (bandTop - top) / (shown.getHeight() * scale);
        float b = (bandBottom - top) / (shown.getHeight() * scale);
        t = Math.max(0f, Math.min(1f, t));
        b = Math.max(t, Math.min(1f, b));
        return b > t ? new float[]{t, b} : null;
    }

    /**
     * Steps run in order, and each one's fractions refer to the height after the steps before it.
     * Intermediate bitmaps are recycled; in is never recycled and is returned as it is when there
     * are no steps.
     */
    private Bitmap applySteps(Bitmap in) {
        Bitmap cur = in;
        for (float[] s : steps) {
            Bitmap next = PixelWarp.stretchRows(cur, (int) (s[0] * cur.getHeight()), (int) (s[1] * cur.getHeight()), s[2]);
            if (cur != in) cur.recycle();
            cur = next;
        }
        return cur;
    }

    @Override
    protected void refresh() {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) return;
        // Always rebuilt from sourceBitmap, so undo and redo only change the step list.
        Bitmap base = applySteps(sourceBitmap);
        if (stepsBitmap != null && stepsBitmap != sourceBitmap && stepsBitmap != base) stepsBitmap.recycle();
        // Set before liveBand runs, since liveBand measures the band against stepsBitmap.
        stepsBitmap = base;
        Bitmap shown = base;
        float[] band = liveFactor != 1f ? liveBand() : null;
        if (band != null) {
            shown = PixelWarp.stretchRows(base, (int) (band[0] * base.getHeight()), (int) (band[1] * base.getHeight()), liveFactor);
        }
        // The old edit bitmap is recycled only when no other field still holds it.
        if (editBitmap != null && editBitmap != sourceBitmap && editBitmap != stepsBitmap && editBitmap != shown) {
            editBitmap.recycle();
        }
        editBitmap = shown;
        invalidate();
    }

    @Override
    public boolean isCanUndo() {
        return !steps.isEmpty();
    }

    @Override
    public boolean isCanRedo() {
        return !redoSteps.isEmpty();
    }

    @Override
    public void undo() {
        if (steps.isEmpty()) return;
        // Undo and redo work as stacks: the last step undone is the first redone.
        redoSteps.add(steps.remove(steps.size() - 1));
        refresh();
    }

    @Override
    public void redo() {
        if (redoSteps.isEmpty()) return;
        steps.add(redoSteps.remove(redoSteps.size() - 1));
        refresh();
    }

    /** Applies the kept stretches to the full-size picture given in setData. */
    public Single<Bitmap> saveBitmap() {
        final Bitmap original = fullBitmap;
        // Returns null, not a Single, when there is no picture.
        if (original == null || original.isRecycled()) return null;
        return Single.fromCallable(() -> {
            Bitmap out = applySteps(original);
            // Copies when there are no steps, so the caller never gets the bitmap given in
            // setData.
            return out == original ? original.copy(Bitmap.Config.ARGB_8888, true) : out;
        });
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        if (bandAlpha <= 0 || bandTop < 0 || bandBottom <= bandTop) return;
        // setColor also sets alpha, so it must come before setAlpha; this colour's alpha byte is
        // 0.
        bandPaint.setColor(0x1ed8c5);
        bandPaint.setAlpha((int) (80 * bandAlpha));
        canvas.drawRect(0, bandTop, getWidth(), bandBottom, bandPaint);
    }

    @Override
    public void destory() {
        steps.clear();
        redoSteps.clear();
        // Recycled only when neither sourceBitmap nor editBitmap still holds it.
        if (stepsBitmap != null && stepsBitmap != sourceBitmap && stepsBitmap != editBitmap) stepsBitmap.recycle();
        stepsBitmap = null;
        topBar = null;
        super.destory();
    }
}
