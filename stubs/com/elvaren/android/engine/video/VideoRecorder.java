// Stand-in for the GL camera engine's video recorder (com.elvaren.android.engine). It records the
// preview's generated frames (with any sticker layer) at 10 frames a second into a Motion-JPEG
// AVI file, and on save moves it to the output folder and adds it to MediaStore.
package com.elvaren.android.engine.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.elvaren.android.engine.base.util.DeviceUtil;
import com.elvaren.android.engine.view.CameraPreviewView;
import com.elvaren.base.util.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.reactivex.Observer;

public class VideoRecorder {

    /** Engine message: a recording stopped and waits to be saved. */
    public static final int MSG_SAVE = 5885;
    /** Engine message: there is not enough free space to go on. */
    public static final int MSG_STORAGE_INSUFFICIENT = 6051;

    private static final int FPS = 10;
    private static VideoRecorder instance;
    private static volatile boolean recording;
    private static String currentFilePath;

    private MjpegAviWriter writer;
    private MessageHandler handler;
    private Thread frameThread;
    private int frameWidth, frameHeight, rotation;
    private boolean mirror;

    public static synchronized VideoRecorder getInstance() {
        if (instance == null) {
            instance = new VideoRecorder();
        }
        return instance;
    }

    /** Folder saved videos go to: DCIM/OppoCam on the external storage, beside the pictures. */
    public static String getOutputDir() {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM), "OppoCam").getPath();
    }

    public static boolean isRecording() {
        return recording;
    }

    public static String getCurrentFilePath() {
        return currentFilePath;
    }

    public static int getMinFreeSpaceMb() {
        return 50;
    }

    public int getMaxFileSizeMb() {
        return 3900;
    }

    /** Posts the storage-insufficient message when free space is under the minimum. */
    public void checkStorage() {
        if (handler != null && DeviceUtil.getAvailableSpaceMb(new File(getOutputDir())) < getMinFreeSpaceMb()) {
            handler.sendEmptyMessage(MSG_STORAGE_INSUFFICIENT);
        }
    }

    /**
     * Sets up a recording of the preview and starts it: frames screenWidth wide at most 360
     * pixels, with the ratio's height, rotated by rotation degrees and mirrored when asked. The
     * preview view reports recording from now until stopRecording.
     */
    public boolean prepare(CameraPreviewView view, VideoRatio ratio, int rotation, boolean mirror, MessageHandler handler,
                           int screenWidth, int screenHeight, int topOffset) {
        if (view == null || recording) {
            return false;
        }
        this.handler = handler;
        this.rotation = rotation;
        this.mirror = mirror;
        frameWidth = Math.min(360, Math.max(2, screenWidth)) & ~1;
        frameHeight = ratio != null ? ratio.heightFor(frameWidth) : frameWidth * 4 / 3;
        File dir = VideoFileManager.getWorkDir() != null ? VideoFileManager.getWorkDir() : view.getContext().getCacheDir();
        dir.mkdirs();
        String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + ".avi";
        currentFilePath = new File(dir, name).getPath();
        writer = new MjpegAviWriter(currentFilePath, frameWidth, frameHeight, FPS);
        startRecording(view);
        return true;
    }

    /**
     * Starts taking frames from the view until stopRecording (nothing when a recording already
     * runs); paused time is skipped.
     */
    public void startRecording(final CameraPreviewView view) {
        if (writer == null || recording) {
            return;
        }
        setViewRecording(view, true);
        recording = true;
        final MjpegAviWriter target = writer;
        frameThread = new Thread(() -> {
            while (recording) {
                if (!view.isRecordingPaused()) {
                    target.addFrame(grab(view));
                }
                try {
                    Thread.sleep(1000L / FPS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "VideoRecorder");
        frameThread.start();
    }

    private byte[] grab(CameraPreviewView view) {
        Bitmap frame = com.elvaren.android.engine.view.FrameGrabber.frameOf(view, frameWidth, frameHeight);
        if (rotation != 0 || mirror) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            if (mirror) {
                m.postScale(-1f, 1f);
            }
            Bitmap turned = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), m, true);
            if (turned != frame) {
                frame.recycle();
                frame = turned;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        frame.recycle();
        return out.toByteArray();
    }

    /** Ends the recording, writes the file and asks for it to be saved (message 5885). */
    public void stopRecording(CameraPreviewView view) {
        if (!recording) {
            return;
        }
        recording = false;
        if (frameThread != null) {
            try {
                frameThread.join(2000L);
            } catch (InterruptedException ignored) {
            }
            frameThread = null;
        }
        try {
            if (writer.frameCount() == 0) {
                writer.addFrame(grab(view));
            }
            writer.finish();
        } catch (Exception e) {
            currentFilePath = null;
        }
        writer = null;
        setViewRecording(view, false);
        if (handler != null) {
            handler.sendEmptyMessage(MSG_SAVE);
        }
    }

    private static void setViewRecording(CameraPreviewView view, boolean on) {
        com.elvaren.android.engine.view.FrameGrabber.setRecording(view, on);
    }

    /**
     * Moves the last recording to the output folder and adds it to MediaStore (with the location
     * when given). The observer hears the new content uri, then completion, on the main thread;
     * or an error.
     */
    public void save(CameraPreviewView view, MessageHandler handler, ContentResolver resolver, Observer observer,
                     int width, Location location) {
        final String source = currentFilePath;
        new Thread(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                if (source == null) {
                    throw new IllegalStateException("no recording to save");
                }
                File from = new File(source);
                File dir = new File(getOutputDir());
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("cannot create " + dir);
                }
                File to = new File(dir, from.getName());
                try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                from.delete();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, to.getPath());
                values.put(MediaStore.Video.Media.DISPLAY_NAME, to.getName());
                values.put(MediaStore.Video.Media.TITLE, to.getName().replace(".avi", ""));
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/avi");
                values.put(MediaStore.Video.Media.SIZE, to.length());
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                if (location != null) {
                    values.put(MediaStore.Video.Media.LATITUDE, location.getLatitude());
                    values.put(MediaStore.Video.Media.LONGITUDE, location.getLongitude());
                }
                Uri uri = null;
                try {
                    uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception ignored) {
                }
                final Uri result = uri != null ? uri : Uri.fromFile(to);
                currentFilePath = null;
                main.post(() -> {
                    observer.onNext(result);
                });
            } catch (final Exception e) {
                main.post(() -> observer.onError(e));
            }
        }, "VideoSave").start();
    }
}
