package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Where one collage cell goes: the cell in layout fractions, the part of the shot to take
 * (source) and where it lands in the collage picture (destination), the collage picture size and
 * the margins trimmed from the shot.
 */
public class CollageRect {

    /**
     * cell is in layout fractions, sourceRect is in the shot's coordinates, and destRect is in the
     * collage picture of the given size.
     */
    private final RectF cell;
    private final Rect sourceRect;
    private final Rect destRect;
    private final Point size;
    private final int leftMargin;
    private final int topMargin;

    /**
     * The objects passed in are stored and returned as they are, not copied, so changing one later
     * changes this cell.
     */
    public CollageRect(RectF cell, Rect sourceRect, Rect destRect, Point size, int leftMargin, int topMargin) {
        this.cell = cell;
        this.sourceRect = sourceRect;
        this.destRect = destRect;
        this.size = size;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
    }

    public RectF getCell() {
        return cell;
    }

    public Rect getSourceRect() {
        return sourceRect;
    }

    public Rect getDestRect() {
        return destRect;
    }

    /**
     * Size of the whole collage picture.
     */
    public Point getSize() {
        return size;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }
}
