// Stand-in for the native image library com.joeware.android.jni.ImageNativeLibrary (a JNI .so that
// is not available). It does in plain Java what its callers need of the pixels: NV21 to RGBA with
// bright "focus point" detection, and rotate / flip / scale of a bitmap held outside the Java
// bitmap (here an int array). The hidden filter key is not provided.
package com.joeware.android.jni;

import android.graphics.Bitmap;

public class ImageNativeLibrary {

    public enum ScaleMethod {
        NearestNeighbour,
        BilinearInterpolation
    }

    private int[] pixels;
    private int width;
    private int height;

    /** Copies the bitmap's pixels; the caller may recycle the bitmap afterwards. */
    public ImageNativeLibrary(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The hidden key of the native library is not provided: always null. */
    public static byte[] loadFilterStringKey() {
        return null;
    }

    /**
     * Converts an NV21 frame to ARGB into rgba (when it is given and large enough) and writes up to
     * maxValues / 2 bright points as x,y pairs into points: a point is a cell of a 16-pixel grid
     * whose 2x2 luma sum reaches brightness. Unused slots are left as they are.
     */
    public static void nv21ToRgbaNeon(byte[] nv21, int width, int height, int[] rgba, int[] points,
                                      int maxValues, int brightness) {
        int frameSize = width * height;
        if (nv21 == null || nv21.length < frameSize) {
            return;
        }
        if (rgba != null && rgba.length >= frameSize) {
            for (int y = 0; y < height; y++) {
                int uvRow = frameSize + (y >> 1) * width;
                for (int x = 0; x < width; x++) {
                    int lum = (nv21[y * width + x] & 0xff) - 16;
                    int uvIndex = uvRow + (x & ~1);
                    int v = uvIndex < nv21.length ? (nv21[uvIndex] & 0xff) - 128 : 0;
                    int u = uvIndex + 1 < nv21.length ? (nv21[uvIndex + 1] & 0xff) - 128 : 0;
                    int yy = Math.max(0, lum) * 1192;
                    int r = clamp((yy + 1634 * v) >> 10);
                    int g = clamp((yy - 833 * v - 400 * u) >> 10);
                    int b = clamp((yy + 2066 * u) >> 10);
                    rgba[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
        if (points == null) {
            return;
        }
        int limit = Math.min(points.length, Math.max(0, maxValues)) & ~1;
        int n = 0;
        for (int y = 8; y + 1 < height && n < limit; y += 16) {
            for (int x = 8; x + 1 < width && n < limit; x += 16) {
                int sum = (nv21[y * width + x] & 0xff) + (nv21[y * width + x + 1] & 0xff)
                        + (nv21[(y + 1) * width + x] & 0xff) + (nv21[(y + 1) * width + x + 1] & 0xff);
                if (sum >= brightness) {
                    points[n++] = x;
                    points[n++] = y;
                }
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /** Turns the image a quarter turn clockwise. */
    public void rotate90() {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swap(out);
    }

    public void rotate180() {
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            out[pixels.length - 1 - i] = pixels[i];
        }
        pixels = out;
    }

    /** Turns the image a quarter turn counter-clockwise. */
    public void rotate270() {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swap(out);
    }

    private void swap(int[] rotated) {
        pixels = rotated;
        int w = width;
        width = height;
        height = w;
    }

    /** Mirrors left to right. */
    public void flipHorizontal() {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int l = 0, r = width - 1; l < r; l++, r--) {
                int t = pixels[row + l];
                pixels[row + l] = pixels[row + r];
                pixels[row + r] = t;
            }
        }
    }

    /** Mirrors top to bottom. */
    public void flipVertical() {
        int[] row = new int[width];
        for (int t = 0, b = height - 1; t < b; t++, b--) {
            System.arraycopy(pixels, t * width, row, 0, width);
            System.arraycopy(pixels, b * width, pixels, t * width, width);
            System.arraycopy(row, 0, pixels, b * width, width);
        }
    }

    /** Resizes to newWidth x newHeight. */
    public void scale(int newWidth, int newHeight, ScaleMethod method) {
        newWidth = Math.max(1, newWidth);
        newHeight = Math.max(1, newHeight);
        int[] out = new int[newWidth * newHeight];
        float sx = (float) width / newWidth;
        float sy = (float) height / newHeight;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                if (method == ScaleMethod.BilinearInterpolation) {
                    out[y * newWidth + x] = bilinear((x + 0.5f) * sx - 0.5f, (y + 0.5f) * sy - 0.5f);
                } else {
                    int px = Math.min(width - 1, (int) (x * sx));
                    int py = Math.min(height - 1, (int) (y * sy));
                    out[y * newWidth + x] = pixels[py * width + px];
                }
            }
        }
        pixels = out;
        width = newWidth;
        height = newHeight;
    }

    private int bilinear(float fx, float fy) {
        int x0 = Math.max(0, Math.min(width - 1, (int) Math.floor(fx)));
        int y0 = Math.max(0, Math.min(height - 1, (int) Math.floor(fy)));
        int x1 = Math.min(width - 1, x0 + 1);
        int y1 = Math.min(height - 1, y0 + 1);
        float ax = Math.max(0f, Math.min(1f, fx - x0));
        float ay = Math.max(0f, Math.min(1f, fy - y0));
        int c00 = pixels[y0 * width + x0], c10 = pixels[y0 * width + x1];
        int c01 = pixels[y1 * width + x0], c11 = pixels[y1 * width + x1];
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            float top = ((c00 >>> shift) & 0xff) * (1 - ax) + ((c10 >>> shift) & 0xff) * ax;
            float bottom = ((c01 >>> shift) & 0xff) * (1 - ax) + ((c11 >>> shift) & 0xff) * ax;
            int v = Math.round(top * (1 - ay) + bottom * ay);
            result |= (Math.max(0, Math.min(255, v))) << shift;
        }
        return result;
    }

    /** A new ARGB_8888 bitmap of the current pixels. */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
