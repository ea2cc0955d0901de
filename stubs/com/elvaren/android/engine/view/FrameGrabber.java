// Part of the stand-in for the GL camera engine (com.elvaren.android.engine): gives the video
// recorder the preview's frames and recording flag, which the preview view keeps package-private.
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;

public class FrameGrabber {

    public static Bitmap frameOf(CameraPreviewView view, int width, int height) {
        return view.renderFrame(width, height);
    }

    public static void setRecording(CameraPreviewView view, boolean recording) {
        view.setRecording(recording);
    }
}
