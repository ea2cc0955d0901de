/*
 * Collects painted strokes for a beauty brush and keeps a sampled color, backed by a native
 * JPBeauty engine loaded through ReLinker. Paths and paints sit in two parallel lists whose
 * entries pair up by index, and strokeCount acts as an undo cursor over them. The engine gets the
 * bitmap once its native library loads. If loading fails, the engine is released and set to null,
 * and from then on sampleColor never changes the color. release clears the lists and frees the
 * engine.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.relinker.ReLinker;
import com.joeware.android.jni.JPBeauty;
import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.EditState;

import java.util.ArrayList;

public class BeautyBrush {

    private Point lastPoint;
    private Point firstPoint;

    private int red;
    private int green;
    private int blue;

    private float brushSize;

    private BlurMaskFilter blurFilter;

    private ArrayList<Path> paths;
    private ArrayList<Paint> paints;
    private JPBeauty beautyEngine;

    private int strokeCount;
    private final int strokeLimit = 10;

    public BeautyBrush(Context context, Bitmap bitmap) {
        paths = new ArrayList<>();
        paints = new ArrayList<>();
        initBlurFilter();
        // On success the engine receives the bitmap and is prepared, but only if the bitmap is
        // still alive. On failure an EditState.Marker is posted on the event bus and the exception
        // is logged before the engine is dropped.
        beautyEngine = new JPBeauty(context, new ReLinker.LoadListener() {
            @Override
            public void success() {
                if (bitmap != null && !bitmap.isRecycled() && beautyEngine != null) {
                    beautyEngine.setImage(bitmap, false);
                    beautyEngine.prepare();
                }
            }

            @Override
            public void failure(Throwable t) {
                EventBus.getInstance().post(new EditState.Marker());
                Crashlytics.logException(t);
                beautyEngine.release();
                beautyEngine = null;
            }
        });
    }

    private void initBlurFilter() {
        blurFilter = new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL);
    }

    public void sampleColor(Bitmap bitmap, int x, int y, boolean touched) {

        // A coordinate of 0 is rejected as well as those past the edge, so the first row and
        // column are never sampled.
        if (x > 0 && x < bitmap.getWidth() && y > 0 && y < bitmap.getHeight()) {

            int pixel = bitmap.getPixel(x, y);

            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);

            // Keeps the brightest accepted sample. A pixel is taken only if its channel sum beats
            // the current one, or if the current color is white (sum 765, as resetColor sets it).
            // E.g. current (100,100,100) sums to 300, so (120,110,100) at 330 is a candidate,
            // still subject to acceptsColor.
            if ((this.red + this.green + this.blue < red + green + blue) || this.red + this.green + this.blue == 765) {
                if (beautyEngine != null) {
                    if (beautyEngine.acceptsColor(red, green, blue)) {
                        this.red = red;
                        this.green = green;
                        this.blue = blue;
                    }
                }
            }
        }
    }

    public int getColor() { return Color.rgb(red, green, blue); }

    public void resetColor() {
        red = 255;
        green = 255;
        blue = 255;
    }

    public void undo() {
        // Undo only moves the cursor back, never below 0; the stroke stays in both lists so redo
        // can bring it back.
        if (strokeCount != 0) { strokeCount -= 1; }
    }

    public void redo() {
        // Redo stops once the cursor reaches the size of either list.
        if (strokeCount != paths.size() && strokeCount != paints.size()) { strokeCount += 1; }
    }

    public void addStroke(Path path, Paint paint) {
        paths.add(path);
        paints.add(paint);
        strokeCount += 1;
    }

    public void clearStrokes() {
        paths.clear();
        paints.clear();
        strokeCount = 0;
    }

    public void release() {
        lastPoint = null;
        firstPoint = null;

        if (paints != null) {
            paints.clear();
            paints = null;
        }

        if (paths != null) {
            paths.clear();
            paths = null;
        }

        blurFilter = null;

        if (beautyEngine != null) {
            beautyEngine.reset();
            beautyEngine.release();
        }
    }

    public int getStrokeCount() { return strokeCount; }

    /**
     * The argument is a count, so index count-1 is removed; e.g. 3 removes the third stroke.
     * removeStroke and removePaint must both be called to keep the two lists paired.
     */
    public void removeStroke(int strokeCount) { paths.remove(strokeCount - 1); }

    public void removePaint(int strokeCount) { paints.remove(strokeCount - 1); }

    public ArrayList<Path> getPaths() { return paths; }

    public ArrayList<Paint> getPaints() { return paints; }
}
