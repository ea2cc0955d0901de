/*
 * Reshapes a face in a picture with four warps, using landmark points given as fractions of the
 * picture's size. Callers call setup, supply FaceFeatures, then set strengths; a call with now
 * true renders all four strengths on a new thread. The main thread keeps only the newest job's
 * bitmap as the result and tells the callback. process runs the same render on another bitmap as a
 * Single, and release drops the source and result and voids any job still running.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.PixelWarp;

import io.reactivex.Single;

/**
 * Auto beauty on a found face: jaw slimming (face lift), bigger eyes, a slimmer nose and lifted
 * mouth corners, each with its own strength. Changes are worked out off the main thread; the
 * callback hears when a new result bitmap is ready.
 */
public class BeautyProcessor {

    /** Told on the main thread when getResultBitmap() holds a new result. */
    public interface BeautyCallback {
        void onStartDrag();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private Bitmap source;
    private volatile Bitmap result;
    private FaceFeatures features;
    private BeautyCallback callback;
    private int faceliftMax = 100;
    private int noseMax = 100;
    private int smileMax = 100;
    private int bigeyeMax = 100;
    private int facelift;
    private int nose;
    private int bigeye;
    private int smile;
    private int jobCount;

    public BeautyProcessor(Activity activity) {
        this.activity = activity;
    }

    public void setup(Bitmap bitmap, int faceliftMax, int noseMax, int smileMax, BeautyCallback callback) {
        this.source = bitmap;
        // A non-positive maximum falls back to 100, so render never divides a strength by zero;
        // setup takes no eye maximum, so bigeyeMax keeps 100.
        this.faceliftMax = faceliftMax > 0 ? faceliftMax : 100;
        this.noseMax = noseMax > 0 ? noseMax : 100;
        this.smileMax = smileMax > 0 ? smileMax : 100;
        this.callback = callback;
    }

    public void setFaceFeatures(FaceFeatures features) {
        this.features = features;
    }

    public void applyFaceLift(int value, boolean now) {
        facelift = value;
        if (now) applyAll();
    }

    public void applyNose(int value, boolean now) {
        nose = value;
        if (now) applyAll();
    }

    public void applyBigeye(int value, boolean now) {
        bigeye = value;
        if (now) applyAll();
    }

    public void applySmile(int value, boolean now) {
        smile = value;
        if (now) applyAll();
    }

    /** Works out the result with all four strengths and tells the callback. */
    public void applyAll() {
        final Bitmap src = source;
        if (src == null || src.isRecycled() || features == null) return;
        // The source and strengths are captured now, so later changes only affect a later job; the
        // job number lets the posted result tell whether it is still the newest.
        final int job = ++jobCount;
        final int f = facelift, n = nose, b = bigeye, s = smile;
        new Thread(() -> {
            Bitmap out = render(src, f, n, b, s);
            mainHandler.post(() -> {
                // a later change has started meanwhile: its result will come
                if (job != jobCount || source == null) {
                    // release also bumps jobCount and clears source, so a job that finishes after
                    // it throws its bitmap away here.
                    out.recycle();
                    return;
                }
                Bitmap old = result;
                result = out;
                // The old result is recycled after the swap, so a bitmap taken earlier from
                // getResultBitmap must not be drawn once the callback fires.
                if (old != null && old != out) old.recycle();
                if (callback != null) callback.onStartDrag();
            });
        }, "BeautyProcessor").start();
    }

    private Bitmap render(Bitmap src, int f, int n, int b, int s) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth(), h = out.getHeight();
        // Landmarks and eyeDistance are fractions: with eyeDistance 0.2 on a 1000-pixel-wide
        // picture, ed is 200 pixels, and it sets every warp's radius.
        float ed = features.eyeDistance * w;
        if (f > 0) {
            // k is the strength as a share of its maximum. For example, facelift 50 of 100 gives k
            // 0.5, so each jaw region of radius 160 moves 25 pixels sideways, in mirrored
            // directions, and 5 pixels by the negative vertical offset.
            float k = f / (float) faceliftMax;
            step(out, (from, to) -> PixelWarp.shift(from, to, x(features.leftJaw, w), y(features.leftJaw, h), ed * 0.8f, ed * 0.25f * k, -ed * 0.05f * k));
            step(out, (from, to) -> PixelWarp.shift(from, to, x(features.rightJaw, w), y(features.rightJaw, h), ed * 0.8f, -ed * 0.25f * k, -ed * 0.05f * k));
        }
        if (b > 0 && features.hasBigeye()) {
            float k = b / (float) bigeyeMax;
            step(out, (from, to) -> PixelWarp.scale(from, to, x(features.leftEye, w), y(features.leftEye, h), ed * 0.4f, -0.45f * k, -0.45f * k));
            step(out, (from, to) -> PixelWarp.scale(from, to, x(features.rightEye, w), y(features.rightEye, h), ed * 0.4f, -0.45f * k, -0.45f * k));
        }
        if (n > 0 && features.hasNose()) {
            float k = n / (float) noseMax;
            step(out, (from, to) -> PixelWarp.scale(from, to, x(features.nose, w), y(features.nose, h), ed * 0.45f, 0.5f * k, 0.1f * k));
        }
        if (s > 0 && features.hasSmile()) {
            float k = s / (float) smileMax;
            float r = ed * 0.3f;
            step(out, (from, to) -> PixelWarp.shift(from, to, x(features.leftMouth, w), y(features.leftMouth, h), r, -r * 0.15f * k, -r * 0.35f * k));
            step(out, (from, to) -> PixelWarp.shift(from, to, x(features.rightMouth, w), y(features.rightMouth, h), r, r * 0.15f * k, -r * 0.35f * k));
        }
        return out;
    }

    private interface Step {
        void run(Bitmap from, Bitmap to);
    }

    /** Runs one warp reading a snapshot of out and writing into out. */
    private static void step(Bitmap out, Step step) {
        // The warp reads from a snapshot, so pixels it has already moved are not read again; each
        // step copies the whole bitmap once.
        Bitmap from = out.copy(Bitmap.Config.ARGB_8888, false);
        step.run(from, out);
        from.recycle();
    }

    private static float x(PointF p, int w) {
        return p.x * w;
    }

    private static float y(PointF p, int h) {
        return p.y * h;
    }

    public Bitmap getResultBitmap() {
        return result;
    }

    /** The same four changes on another (full-size) copy of the picture. */
    public Single<Bitmap> process(final Bitmap bitmap) {
        // Returns null instead of a Single when there is nothing to warp, so callers must check
        // for it; the strengths are captured now, but the render runs only when the Single is
        // subscribed.
        if (bitmap == null || bitmap.isRecycled() || features == null) return null;
        final int f = facelift, n = nose, b = bigeye, s = smile;
        return Single.fromCallable(() -> render(bitmap, f, n, b, s));
    }

    public void release() {
        // Bumping the job number makes every running applyAll job discard its bitmap when it
        // lands.
        jobCount++;
        callback = null;
        activity = null;
        source = null;
        if (result != null) result.recycle();
        result = null;
    }
}
