// Stand-in for the GL camera engine's camera manager (com.elvaren.android.engine): the camera view
// an activity owns, with collage capture.
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.elvaren.base.util.MessageHandler;

public class BaseCameraManager extends CameraView {

    /** Hears pictures taken from the preview stream, for single shots and collage cells. */
    public interface MuteCaptureListener extends CaptureCallback {
        boolean onCollageCaptured(Bitmap bitmap, Bitmap original);
    }

    private ShutterListener shutterListener;

    public BaseCameraManager(Context context, ShutterListener shutterListener, int cameraId) {
        super(context, cameraId);
        this.shutterListener = shutterListener;
    }

    public BaseCameraManager(Context context, int cameraId) {
        super(context, cameraId);
    }

    public BaseCameraManager(Context context, int cameraId, MessageHandler handler) {
        super(context, cameraId);
        setHandler(handler);
    }

    /**
     * Takes the preview frame for one collage cell, rotated by rotation degrees and mirrored when
     * flip is set; original is a copy when saveOriginal is set.
     */
    public void captureMuteModeColl(MuteCaptureListener listener, int rotation, boolean flip, boolean saveOriginal) {
        Bitmap frame = grabPreviewFrame(false);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (flip) {
            matrix.postScale(-1f, 1f);
        }
        Bitmap cell = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        if (cell != frame) {
            frame.recycle();
        }
        if (shutterListener != null) {
            shutterListener.onShutter();
        }
        Bitmap original = saveOriginal ? cell.copy(Bitmap.Config.ARGB_8888, true) : null;
        if (listener != null) {
            listener.onCollageCaptured(cell, original);
        }
    }
}
