// Stand-in for the GL camera engine's camera frames (com.elvaren.android.engine): with no real
// sensor behind the stand-in device, frames are a generated picture (a colour gradient with a
// moving bar), written pixel by pixel so they hold real pixels in any graphics mode.
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import com.elvaren.android.engine.shader.BlendFilter;
import com.elvaren.android.engine.shader.ShaderFilter;
import com.elvaren.android.engine.shader.ShaderGroup;

class FrameSource {

    /** A width x height frame; layers of blend filters in shader are drawn over it. */
    static Bitmap render(int width, int height, boolean mirror, ShaderGroup shader) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        int[] pixels = new int[width * height];
        // The bar moves across the frame once every two seconds, so frames differ over time.
        int bar = (int) ((SystemClock.uptimeMillis() % 2000L) * width / 2000L);
        for (int y = 0; y < height; y++) {
            int g = 255 * y / height;
            for (int x = 0; x < width; x++) {
                int sx = mirror ? width - 1 - x : x;
                int r = 255 * sx / width;
                int b = 255 - g;
                boolean inBar = Math.abs(sx - bar) < Math.max(2, width / 40);
                int c = inBar ? 0xffffffff : (0xff000000 | (r << 16) | (g << 8) | b);
                pixels[y * width + x] = c;
            }
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.setPixels(pixels, 0, width, 0, 0, width, height);
        if (shader != null) {
            for (int i = 0; i < shader.size(); i++) {
                ShaderFilter filter = shader.get(i);
                if (filter instanceof BlendFilter) {
                    Bitmap layer = ((BlendFilter) filter).getBlendBitmap();
                    if (layer != null && !layer.isRecycled()) {
                        new android.graphics.Canvas(frame).drawBitmap(layer, null, new Rect(0, 0, width, height), null);
                    }
                }
            }
        }
        return frame;
    }
}
