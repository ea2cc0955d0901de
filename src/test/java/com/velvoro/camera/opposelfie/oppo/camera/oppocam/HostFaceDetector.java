package com.velvoro.camera.opposelfie.oppo.camera.oppocam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the host's missing part of android.media.FaceDetector: its native library (FFTEm),
 * which Robolectric does not have. Registered with @Config(shadows = HostFaceDetector.class), it
 * does the detector's native work in plain Java: the skin-coloured area of the picture, and in its
 * upper half the dark spots left and right of the middle as the eyes; the platform class fills
 * its Face objects from them as it would from the native detector.
 */
@Implements(FaceDetector.class)
public class HostFaceDetector {
    /** Each found face: mid point x, y, eye distance. */
    private final List<float[]> faces = new ArrayList<>();

    /**
     * Found faces replace the last call's, since fft_get_face reads them by index; under 2% skin
     * pixels, or under 10 dark pixels on either side, gives 0.
     */
    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        faces.clear();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int left = w, right = -1, top = h, bottom = -1, skin = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isSkin(px[y * w + x])) {
                    skin++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A 100×100 picture needs at least 200 skin pixels.
        if (skin < w * h / 50) {
            return 0;
        }
        int mid = (left + right) / 2;
        // The eye band runs from a fifth to three fifths of the skin box's height: top 0 and
        // bottom 100 give rows 20 to 59.
        int bandTop = top + (bottom - top) / 5, bandBottom = top + (bottom - top) * 3 / 5;
        float[] sumX = new float[2], sumY = new float[2];
        int[] count = new int[2];
        for (int y = bandTop; y < bandBottom; y++) {
            for (int x = left; x <= right; x++) {
                int c = px[y * w + x];
                // Weights 3:6:1 out of 10 keep white at 255.
                int luma = (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10;
                // dark spots with skin left and right of them (inside the face, not its edge)
                if (luma < 80 && insideSkin(px, w, x, y, left, right)) {
                    int side = x < mid ? 0 : 1;
                    sumX[side] += x;
                    sumY[side] += y;
                    count[side]++;
                }
            }
        }
        if (count[0] < 10 || count[1] < 10) {
            return 0;
        }
        float lx = sumX[0] / count[0], ly = sumY[0] / count[0];
        float rx = sumX[1] / count[1], ry = sumY[1] / count[1];
        // Eyes at (40,50) and (60,50) give mid point (50,50) and eye distance 20.
        faces.add(new float[]{(lx + rx) / 2f, (ly + ry) / 2f, (float) Math.hypot(rx - lx, ry - ly)});
        return faces.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        float[] f = faces.get(i);
        set(face, "mMidPointX", f[0]);
        set(face, "mMidPointY", f[1]);
        set(face, "mEyesDist", f[2]);
        set(face, "mConfidence", 0.5f);
    }

    private static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
    }

    /**
     * Looks at most w/4 − 1 pixels each way and never past the skin box; a picture under 8 pixels
     * wide always gives false.
     */
    private static boolean insideSkin(int[] px, int w, int x, int y, int left, int right) {
        boolean l = false, r = false;
        for (int d = 1; d < w / 4 && !(l && r); d++) {
            l |= x - d >= left && isSkin(px[y * w + x - d]);
            r |= x + d <= right && isSkin(px[y * w + x + d]);
        }
        return l && r;
    }

    private static void set(Object face, String name, float value) {
        try {
            Field field = FaceDetector.Face.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setFloat(face, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
