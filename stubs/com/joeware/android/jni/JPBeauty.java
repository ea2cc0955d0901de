// Stand-in for the native beauty library com.joeware.android.jni.JPBeauty (a JNI .so loaded with
// ReLinker, not available). It does in plain Java what BeautyBrush needs of it: take the picture,
// learn the skin tone from it (prepare) and tell whether a colour is skin (acceptsColor). The
// "load" succeeds at once and is reported on the main thread, as ReLinker reports a loaded library.
package com.joeware.android.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.getkeepsafe.relinker.ReLinker;

public class JPBeauty {

    private Bitmap image;
    private boolean released;
    // mean skin chroma of the picture (YCbCr), found by prepare()
    private float meanCb = 110f;
    private float meanCr = 150f;

    public JPBeauty(Context context, final ReLinker.LoadListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::success);
        }
    }

    public void setImage(Bitmap bitmap, boolean copy) {
        image = copy && bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
    }

    /** Learns the picture's skin tone: the mean chroma of its skin-range pixels. */
    public void prepare() {
        if (image == null || image.isRecycled()) return;
        int w = image.getWidth(), h = image.getHeight();
        int step = Math.max(1, Math.max(w, h) / 200);
        double cb = 0, cr = 0;
        int n = 0;
        int[] row = new int[w];
        for (int y = 0; y < h; y += step) {
            image.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x += step) {
                float[] c = chroma(Color.red(row[x]), Color.green(row[x]), Color.blue(row[x]));
                if (inSkinRange(c[0], c[1])) {
                    cb += c[0];
                    cr += c[1];
                    n++;
                }
            }
        }
        if (n > 0) {
            meanCb = (float) (cb / n);
            meanCr = (float) (cr / n);
        }
    }

    /** Whether the colour is skin: in the usual skin chroma range and near the picture's skin. */
    public boolean acceptsColor(int red, int green, int blue) {
        if (released) return false;
        float[] c = chroma(red, green, blue);
        if (!inSkinRange(c[0], c[1])) return false;
        return Math.hypot(c[0] - meanCb, c[1] - meanCr) < 20;
    }

    public void reset() {
        meanCb = 110f;
        meanCr = 150f;
    }

    public void release() {
        released = true;
        image = null;
    }

    private static float[] chroma(int r, int g, int b) {
        float cb = 128f - 0.168736f * r - 0.331264f * g + 0.5f * b;
        float cr = 128f + 0.5f * r - 0.418688f * g - 0.081312f * b;
        return new float[]{cb, cr};
    }

    private static boolean inSkinRange(float cb, float cr) {
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }
}
