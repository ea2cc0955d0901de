/*
 * Blemish brush built on BrushEditView: each dab is smoothed in place on the edited bitmap, and an
 * optional listener hears when a finger stroke starts and ends. setData stores that listener
 * before handing the picture to the shared brush setup, and destory drops it before the base
 * teardown.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyCallbacks;

/**
 * Blemish removal: the brush replaces the skin under it with the mean of its surroundings.
 */
public class BlurImageView extends BrushEditView {

    /** Told while a stroke is being painted, so the editor can hold its other controls. */
    public interface OnProcessingListener {
        void onProcessing(boolean processing);
    }

    private OnProcessingListener processingListener;

    public BlurImageView(Context context) {
        super(context);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(Bitmap bitmap, int[] previewSize, ProgressBar progressBar, BeautyCallbacks callbacks, OnProcessingListener listener) {
        processingListener = listener;
        setData(bitmap, previewSize, progressBar, callbacks);
    }

    /**
     * The slider value becomes the brush radius in view pixels, and setProgress raises anything
     * below 1 to 1.
     */
    public void setBubbleSize(int size) {
        setProgress(size);
    }

    public void setShowCircle(boolean show) {
        showCircle(show);
    }

    /**
     * Reads and writes target only, so each dab works on the picture as earlier dabs left it;
     * original and mode are not used.
     */
    @Override
    protected void applyDab(Bitmap original, Bitmap target, float cx, float cy, float r, int mode) {
        PixelWarp.smooth(target, target, cx, cy, r, 1f, 0f);
    }

    /**
     * BrushEditView calls this on ACTION_DOWN after the new stroke joins the undo list and before
     * its first dab.
     */
    @Override
    protected void onStrokeStart() {
        if (processingListener != null) processingListener.onProcessing(true);
    }

    /**
     * Called on ACTION_UP or ACTION_CANCEL, after the stroke is closed.
     */
    @Override
    protected void onStrokeEnd() {
        if (processingListener != null) processingListener.onProcessing(false);
    }

    @Override
    public void destory() {
        // Cleared before the base teardown so the view keeps no reference to the listener.
        processingListener = null;
        super.destory();
    }
}
