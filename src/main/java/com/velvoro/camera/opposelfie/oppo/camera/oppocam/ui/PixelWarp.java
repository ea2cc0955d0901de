package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The pixel work shared by the beauty and body tools. Every operation reads a round area of a
 * source bitmap and writes the changed area into a destination bitmap of the same size. Centres
 * and radii are in pixels of those bitmaps.
 */
public final class PixelWarp {

    private PixelWarp() {
    }

    /**
     * Scales the area around (cx, cy): a negative k samples closer to the centre and so enlarges
     * (eyes, bust), a positive k samples farther out and so shrinks (nose). kx and ky act on the
     * two axes apart. The change fades out towards the rim of the circle.
     */
    public static void scale(Bitmap src, Bitmap dst, float cx, float cy, float radius, float kx, float ky) {
        // In these cases nothing is written, so dst keeps whatever it held.
        if (radius < 1 || (kx == 0 && ky == 0)) return;
        int w = src.getWidth(), h = src.getHeight();
        // x1 and y1 are exclusive, and the +1 takes in the pixel under the rounded-down edge. A
        // centre far outside the bitmap leaves an empty block, which the next line catches.
        int x0 = clamp((int) (cx - radius), 0, w - 1), x1 = clamp((int) (cx + radius) + 1, 0, w);
        int y0 = clamp((int) (cy - radius), 0, h - 1), y1 = clamp((int) (cy + radius) + 1, 0, h);
        if (x1 <= x0 || y1 <= y0) return;
        int rw = x1 - x0, rh = y1 - y0;
        int[] in = new int[rw * rh];
        int[] out = new int[rw * rh];
        src.getPixels(in, 0, rw, x0, y0, rw, rh);
        float r2 = radius * radius;
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                float dx = x + x0 - cx, dy = y + y0 - cy;
                float d2 = dx * dx + dy * dy;
                if (d2 >= r2) {
                    out[y * rw + x] = in[y * rw + x];
                    continue;
                }
                // The falloff is 1 at the centre and 0 at the rim. At half the radius it is 0.75²
                // = 0.5625.
                float f = 1f - d2 / r2;
                f = f * f;
                // At the centre (f = 1) with kx = -0.3, the pixel 10 px right takes its colour
                // from 7 px right, which enlarges.
                float sx = cx + dx * (1f + kx * f) - x0;
                float sy = cy + dy * (1f + ky * f) - y0;
                // Positions past the read block are clamped to its edge pixel.
                out[y * rw + x] = sample(in, rw, rh, sx, sy);
            }
        }
        // The whole box is written back. Pixels outside the circle carry src's colour, which
        // matters only when src and dst differ.
        dst.setPixels(out, 0, rw, x0, y0, rw, rh);
    }

    /**
     * Pushes the area around (cx, cy) by (mx, my) pixels, as a finger drags skin (liquify, face
     * lift, waist, hips, smile). The push is full at the centre and none at the rim.
     */
    public static void shift(Bitmap src, Bitmap dst, float cx, float cy, float radius, float mx, float my) {
        if (radius < 1 || (mx == 0 && my == 0)) return;
        int w = src.getWidth(), h = src.getHeight();
        int x0 = clamp((int) (cx - radius), 0, w - 1), x1 = clamp((int) (cx + radius) + 1, 0, w);
        int y0 = clamp((int) (cy - radius), 0, h - 1), y1 = clamp((int) (cy + radius) + 1, 0, h);
        if (x1 <= x0 || y1 <= y0) return;
        // the samples may come from outside the circle, up to the push distance
        int m = (int) Math.ceil(Math.max(Math.abs(mx), Math.abs(my))) + 1;
        int sx0 = clamp(x0 - m, 0, w - 1), sx1 = clamp(x1 + m, 0, w);
        int sy0 = clamp(y0 - m, 0, h - 1), sy1 = clamp(y1 + m, 0, h);
        int sw = sx1 - sx0, sh = sy1 - sy0;
        int[] in = new int[sw * sh];
        src.getPixels(in, 0, sw, sx0, sy0, sw, sh);
        int rw = x1 - x0, rh = y1 - y0;
        int[] out = new int[rw * rh];
        float r2 = radius * radius;
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                float px = x + x0, py = y + y0;
                float dx = px - cx, dy = py - cy;
                float d2 = dx * dx + dy * dy;
                if (d2 >= r2) {
                    // Outside the circle each pixel is copied 1:1 from the wider block.
                    out[y * rw + x] = in[(int) (py - sy0) * sw + (int) (px - sx0)];
                    continue;
                }
                float f = 1f - d2 / r2;
                f = f * f;
                // Each pixel takes its colour from where it was pushed from, so the content moves
                // by (mx, my)·f.
                out[y * rw + x] = sample(in, sw, sh, px - mx * f - sx0, py - my * f - sy0);
            }
        }
        dst.setPixels(out, 0, rw, x0, y0, rw, rh);
    }

    /**
     * Softens the round area: each pixel is mixed with the mean of its neighbourhood, fully at the
     * centre. brighten (0..1) also lifts the mixed colour towards white (dark circles).
     */
    public static void smooth(Bitmap src, Bitmap dst, float cx, float cy, float radius, float amount, float brighten) {
        if (radius < 1 || amount <= 0) return;
        int w = src.getWidth(), h = src.getHeight();
        // The box reaches k pixels each way. A radius of 30 gives k = 10, a 21×21 box.
        int k = Math.max(1, (int) (radius / 3));
        int x0 = clamp((int) (cx - radius), 0, w - 1), x1 = clamp((int) (cx + radius) + 1, 0, w);
        int y0 = clamp((int) (cy - radius), 0, h - 1), y1 = clamp((int) (cy + radius) + 1, 0, h);
        if (x1 <= x0 || y1 <= y0) return;
        // The k margin lets boxes near the circle's rim average real neighbours.
        int sx0 = clamp(x0 - k, 0, w - 1), sx1 = clamp(x1 + k, 0, w);
        int sy0 = clamp(y0 - k, 0, h - 1), sy1 = clamp(y1 + k, 0, h);
        int sw = sx1 - sx0, sh = sy1 - sy0;
        int[] in = new int[sw * sh];
        src.getPixels(in, 0, sw, sx0, sy0, sw, sh);
        // summed-area tables give each box mean in constant time
        long[] sr = new long[(sw + 1) * (sh + 1)], sg = new long[sr.length], sb = new long[sr.length];
        for (int y = 0; y < sh; y++) {
            long rr = 0, gg = 0, bb = 0;
            for (int x = 0; x < sw; x++) {
                int c = in[y * sw + x];
                rr += Color.red(c);
                gg += Color.green(c);
                bb += Color.blue(c);
                int i = (y + 1) * (sw + 1) + x + 1;
                // i - sw - 1 is the same column one table row up, so each entry is the row's
                // running sum plus the entry above.
                sr[i] = sr[i - sw - 1] + rr;
                sg[i] = sg[i - sw - 1] + gg;
                sb[i] = sb[i - sw - 1] + bb;
            }
        }
        int rw = x1 - x0, rh = y1 - y0;
        int[] out = new int[rw * rh];
        float r2 = radius * radius;
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                int px = x + x0 - sx0, py = y + y0 - sy0;
                int c = in[py * sw + px];
                float dx = x + x0 - cx, dy = y + y0 - cy;
                float d2 = dx * dx + dy * dy;
                if (d2 >= r2) {
                    out[y * rw + x] = c;
                    continue;
                }
                // The box is cut to the read block, and n counts only the pixels inside, so means
                // at the bitmap edge stay true averages.
                int ax = Math.max(0, px - k), bx = Math.min(sw, px + k + 1);
                int ay = Math.max(0, py - k), by = Math.min(sh, py + k + 1);
                int n = (bx - ax) * (by - ay);
                float mr = box(sr, sw, ax, ay, bx, by) / (float) n;
                float mg = box(sg, sw, ax, ay, bx, by) / (float) n;
                float mb = box(sb, sw, ax, ay, bx, by) / (float) n;
                if (brighten > 0) {
                    mr += (255 - mr) * brighten;
                    mg += (255 - mg) * brighten;
                    mb += (255 - mb) * brighten;
                }
                // The falloff here is linear, not squared. mix clamps the result to 0..255.
                float f = amount * (1f - d2 / r2);
                out[y * rw + x] = Color.argb(Color.alpha(c),
                        mix(Color.red(c), mr, f), mix(Color.green(c), mg, f), mix(Color.blue(c), mb, f));
            }
        }
        dst.setPixels(out, 0, rw, x0, y0, rw, rh);
    }

    /**
     * Tints the round area towards a colour (skin whitening or tanning), by amount at the centre.
     * With restore set, the area of dst goes back to src instead (eraser).
     */
    public static void tint(Bitmap src, Bitmap dst, Bitmap restore, float cx, float cy, float radius, int color, float amount) {
        if (radius < 1 || amount <= 0) return;
        // The size comes from dst, so src and restore are read at the same rectangle.
        int w = dst.getWidth(), h = dst.getHeight();
        int x0 = clamp((int) (cx - radius), 0, w - 1), x1 = clamp((int) (cx + radius) + 1, 0, w);
        int y0 = clamp((int) (cy - radius), 0, h - 1), y1 = clamp((int) (cy + radius) + 1, 0, h);
        if (x1 <= x0 || y1 <= y0) return;
        int rw = x1 - x0, rh = y1 - y0;
        int[] in = new int[rw * rh];
        src.getPixels(in, 0, rw, x0, y0, rw, rh);
        int[] orig = null;
        if (restore != null) {
            orig = new int[rw * rh];
            restore.getPixels(orig, 0, rw, x0, y0, rw, rh);
        }
        float r2 = radius * radius;
        int tr = Color.red(color), tg = Color.green(color), tb = Color.blue(color);
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                int i = y * rw + x;
                float dx = x + x0 - cx, dy = y + y0 - cy;
                float d2 = dx * dx + dy * dy;
                // Pixels outside the circle keep the src colour that was read.
                if (d2 >= r2) continue;
                // The gain of 1.5 is capped at 1. Amount 0.25 gives 0.375 at the centre. Amount 4
                // gives full strength up to about 0.91 of the radius.
                float f = Math.min(1f, amount * (1f - d2 / r2) * 1.5f);
                int c = in[i];
                if (orig != null) {
                    int o = orig[i];
                    in[i] = Color.argb(Color.alpha(c), mix(Color.red(c), Color.red(o), f),
                            mix(Color.green(c), Color.green(o), f), mix(Color.blue(c), Color.blue(o), f));
                } else {
                    // multiply-like for dark tints, screen-like for light tints keeps the texture
                    in[i] = Color.argb(Color.alpha(c),
                            mix(Color.red(c), blend(Color.red(c), tr), f),
                            mix(Color.green(c), blend(Color.green(c), tg), f),
                            mix(Color.blue(c), blend(Color.blue(c), tb), f));
                }
            }
        }
        dst.setPixels(in, 0, rw, x0, y0, rw, rh);
    }

    /**
     * Returns a bitmap whose rows from top to bottom (exclusive) are stretched by factor, the rows
     * above and below kept as they are; the result is taller than src for a factor above 1.
     */
    public static Bitmap stretchRows(Bitmap src, int top, int bottom, float factor) {
        int w = src.getWidth(), h = src.getHeight();
        top = clamp(top, 0, h);
        bottom = clamp(bottom, top, h);
        int band = bottom - top;
        // Rounded and never negative, so a factor of 0 or less removes the band. A band of 100
        // rows at 1.25 becomes 125 rows, making the result 25 rows taller.
        int newBand = Math.max(0, Math.round(band * factor));
        int nh = h - band + newBand;
        // The height is at least 1, so createBitmap gets a valid size even when everything is
        // removed.
        Bitmap out = Bitmap.createBitmap(w, Math.max(1, nh), Bitmap.Config.ARGB_8888);
        int[] row = new int[w];
        for (int y = 0; y < nh; y++) {
            int sy;
            if (y < top) {
                sy = y;
            } else if (y < top + newBand) {
                // Each output row takes the nearest band row. With band 100 and newBand 125,
                // output row top+50 reads row top+40.
                sy = top + (int) ((y - top) / (float) Math.max(1, newBand) * band);
            } else {
                // Rows below the band move down by newBand - band.
                sy = y - newBand + band;
            }
            // The clamp keeps the read row inside src.
            src.getPixels(row, 0, w, 0, clamp(sy, 0, h - 1), w, 1);
            out.setPixels(row, 0, w, 0, y, w, 1);
        }
        return out;
    }

    private static int blend(int base, int tint) {
        // Integer steps run left to right. A light tint lifts like a screen at two thirds
        // strength; a dark tint scales the base by (tint + 64) / 255. Base 200 with tint 141 gives
        // 160.
        return tint >= 128 ? 255 - (255 - base) * (255 - tint) / 255 * 2 / 3 : base * (tint + 64) / 255;
    }

    private static long box(long[] s, int sw, int ax, int ay, int bx, int by) {
        int st = sw + 1;
        // bx and by are exclusive. The sum comes from four table corners by inclusion and
        // exclusion.
        return s[by * st + bx] - s[ay * st + bx] - s[by * st + ax] + s[ay * st + ax];
    }

    private static int mix(int a, float b, float f) {
        return clamp(Math.round(a + (b - a) * f), 0, 255);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Bilinear sample of a pixel block at a fractional position, clamped to its edge. */
    private static int sample(int[] px, int w, int h, float x, float y) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x > w - 1) x = w - 1;
        if (y > h - 1) y = h - 1;
        int ix = (int) x, iy = (int) y;
        // The neighbour index is clamped, so the last column and row do not read past the block.
        int jx = Math.min(ix + 1, w - 1), jy = Math.min(iy + 1, h - 1);
        float fx = x - ix, fy = y - iy;
        int c00 = px[iy * w + ix], c10 = px[iy * w + jx], c01 = px[jy * w + ix], c11 = px[jy * w + jx];
        // >>> keeps alpha unsigned. The channels are blended separately on unpremultiplied values.
        int a = lerp2(c00 >>> 24, c10 >>> 24, c01 >>> 24, c11 >>> 24, fx, fy);
        int r = lerp2((c00 >> 16) & 255, (c10 >> 16) & 255, (c01 >> 16) & 255, (c11 >> 16) & 255, fx, fy);
        int g = lerp2((c00 >> 8) & 255, (c10 >> 8) & 255, (c01 >> 8) & 255, (c11 >> 8) & 255, fx, fy);
        int b = lerp2(c00 & 255, c10 & 255, c01 & 255, c11 & 255, fx, fy);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int lerp2(int a, int b, int c, int d, float fx, float fy) {
        float top = a + (b - a) * fx;
        float bottom = c + (d - c) * fx;
        return clamp(Math.round(top + (bottom - top) * fy), 0, 255);
    }
}
