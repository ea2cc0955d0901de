package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

/**
 * Bust enlargement: two areas, magnified from their centre. Each applied strength is kept as a
 * step that undo and redo walk through; moving the areas starts a new step.
 */
public class BulgeBreastView extends AreaEditView {

    /**
     * The step the slider last added. It is cleared when the areas move and on undo, redo and
     * reset, so the next strength adds a new step.
     */
    private Op currentStep;

    public BulgeBreastView(Context context) {
        super(context);
    }

    public BulgeBreastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BulgeBreastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected PointF[] defaultAreas() {
        return new PointF[]{new PointF(0.38f, 0.45f), new PointF(0.62f, 0.45f)};
    }

    @Override
    protected float defaultRadius() {
        return 0.14f;
    }

    @Override
    protected void applyArea(Bitmap original, Bitmap target, PointF c, float r, int side, float amount) {
        PixelWarp.scale(original, target, c.x, c.y, r, -0.4f * amount, -0.4f * amount);
    }

    @Override
    protected void render(Bitmap original, Bitmap target) {
        // the steps already hold their strength; the live strength is not added again
        for (Op op : ops) {
            op.apply(original, target);
        }
    }

    /** Applies the strength (0..max) at the areas as the current step. */
    public void processBulgeBreast(int progress) {
        // The area centres are copied now, so the step keeps this position after the areas are
        // moved.
        final PointF[] at = new PointF[areas.length];
        for (int i = 0; i < areas.length; i++) at[i] = new PointF(areas[i].x, areas[i].y);
        final int value = progress;
        Op step = (original, target) -> applyAreas(original, target, value, at);
        // a new strength on the same place replaces the step, so strengths do not pile up
        if (currentStep != null && !ops.isEmpty() && ops.get(ops.size() - 1) == currentStep) {
            // The identity check removes only this view's own latest step, never one that undo or
            // redo exposed.
            ops.remove(ops.size() - 1);
        }
        currentStep = step;
        ops.add(step);
        redoOps.clear();
        strength = progress;
        process();
    }

    @Override
    protected void onAreaDropped() {
        currentStep = null;
    }

    @Override
    public void undo() {
        // Without this, the next strength would replace the step that undo uncovered.
        currentStep = null;
        super.undo();
    }

    @Override
    public void redo() {
        currentStep = null;
        super.redo();
    }

    @Override
    public void reset() {
        currentStep = null;
        super.reset();
    }
}
