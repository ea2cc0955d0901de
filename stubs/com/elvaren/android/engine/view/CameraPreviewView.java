// Stand-in for the GL camera engine's preview surface (com.elvaren.android.engine, a GL surface
// view). The plain stand-in is a View that draws the camera view's generated frame, counts frames
// and holds the recording state the video recorder sets.
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.fps.FpsCounter;
import com.elvaren.android.engine.shader.ShaderGroup;
import com.elvaren.android.engine.view.preview.PreviewMode;

public class CameraPreviewView extends View {

    private CameraView cameraView;
    private FpsCounter fpsCounter;
    private ShaderGroup shader;
    private PreviewMode previewMode = PreviewMode.STILL_IMAGE;
    private int finalWidth, finalHeight;
    private float previewScaleRatio = 1f, maxScreenSizeRatio = 1f;
    private boolean recording, recordingPaused, busy;

    public CameraPreviewView(Context context) {
        super(context);
    }

    void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    void onPreviewStarted() {
        invalidate();
    }

    public void setFps(FpsCounter counter) {
        this.fpsCounter = counter;
    }

    public void refresh() {
        invalidate();
    }

    public void refreshSurface() {
        requestLayout();
        invalidate();
    }

    public void release() {
        recording = false;
        recordingPaused = false;
        fpsCounter = null;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (cameraView != null && cameraView.getCameraHelper().getCamera() != null) {
            cameraView.getCameraHelper().getCamera().setPreviewCallback(callback);
        }
    }

    public void setFinalWidth(int width) {
        this.finalWidth = width;
    }

    public void setFinalHeight(int height) {
        this.finalHeight = height;
    }

    public int getFinalWidth() {
        return finalWidth > 0 ? finalWidth : getWidth();
    }

    public int getFinalHeight() {
        return finalHeight > 0 ? finalHeight : getHeight();
    }

    public void setPreviewScaleRatio(float ratio) {
        this.previewScaleRatio = ratio;
        setScaleX(ratio);
        setScaleY(ratio);
    }

    public void setMaxScreenSizeRatio(float ratio) {
        this.maxScreenSizeRatio = ratio;
    }

    public void setPreviewMode(PreviewMode mode) {
        this.previewMode = mode;
    }

    public PreviewMode getPreviewMode() {
        return previewMode;
    }

    /** The filter passes the preview runs; a single filter is wrapped in a group. */
    public void setShader(ImageFilter filter) {
        if (filter == null || filter instanceof ShaderGroup) {
            this.shader = (ShaderGroup) filter;
        } else {
            ShaderGroup group = new ShaderGroup();
            if (filter instanceof com.elvaren.android.engine.shader.ShaderFilter) {
                group.add((com.elvaren.android.engine.shader.ShaderFilter) filter);
            }
            this.shader = group;
        }
        invalidate();
    }

    public ShaderGroup getShader() {
        return shader;
    }

    public boolean isRecording() {
        return recording;
    }

    void setRecording(boolean recording) {
        this.recording = recording;
        this.recordingPaused = false;
    }

    public void toggleRecordingPause() {
        if (recording) {
            recordingPaused = !recordingPaused;
        }
    }

    public boolean isRecordingPaused() {
        return recordingPaused;
    }

    /** The stand-in recorder needs no warm-up. */
    public boolean isRecorderReady() {
        return true;
    }

    Bitmap renderFrame(int width, int height) {
        return FrameSource.render(width, height, false, shader);
    }

    /** Tells the camera's handler the surface has a size (engine message 5859). */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && cameraView != null && cameraView.mHandler != null) {
            cameraView.mHandler.sendEmptyMessage(5859);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cameraView == null || !cameraView.isPreviewing() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // A small frame is drawn scaled up; the preview only shows that the camera is running.
        Bitmap frame = FrameSource.render(Math.max(1, getWidth() / 8), Math.max(1, getHeight() / 8), false, shader);
        canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        frame.recycle();
        if (fpsCounter != null) {
            fpsCounter.tick();
        }
    }
}
