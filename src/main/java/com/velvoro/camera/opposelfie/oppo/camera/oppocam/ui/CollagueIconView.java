package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;

import java.util.ArrayList;

/**
 * A ratio / collage button. Without a collage it shows its image resource like an ImageView;
 * with one it draws the collage's cells in a square of the given size, kept the given extra
 * space from its left and right edges. Selected icons are drawn in the accent colour, and an
 * optional shadow sets them off a light preview.
 */
public class CollagueIconView extends ImageView {

    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private FaceDetectResult collage;
    private int iconSize;
    private int leftSpace;
    private int rightSpace;
    private boolean selected;
    private boolean shadow;

    public CollagueIconView(Context context) {
        this(context, null);
    }

    public CollagueIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollagueIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setStrokeWidth(2 * density);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(4 * density);
        shadowPaint.setColor(0x40000000);
    }

    /**
     * Shows the collage's cells in a square of size px, with leftSpace and rightSpace px kept free
     * at the sides; a null collage goes back to the image resource.
     */
    public void setCollague(FaceDetectResult collage, int size, int leftSpace, int rightSpace) {
        this.collage = collage;
        this.iconSize = size;
        this.leftSpace = leftSpace;
        this.rightSpace = rightSpace;
        if (collage != null) {
            // The drawable is cleared so the image does not show under the cells.
            setImageDrawable(null);
        }
        invalidate();
    }

    public void setSelect(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public void enableShadow(boolean shadow) {
        this.shadow = shadow;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image resource, if any, is drawn first.
        super.onDraw(canvas);
        if (collage == null) {
            return;
        }
        // Example: width 100, spaces 10 and 20, height 60, iconSize 80. Then avail is 70 and size
        // is min(80, 70, 60) = 60, with left = 10 + 5 = 15 and top = 0. An iconSize of 0 or less
        // fills the free space.
        int avail = getWidth() - leftSpace - rightSpace;
        float size = Math.min(iconSize > 0 ? iconSize : avail, Math.min(avail, getHeight()));
        // When the spaces are wider than the view, nothing is drawn.
        if (size <= 0) {
            return;
        }
        float left = leftSpace + (avail - size) / 2f;
        float top = (getHeight() - size) / 2f;
        box.set(left, top, left + size, top + size);
        cellPaint.setColor(selected ? 0xff1ed8c5 : 0xffffffff);
        ArrayList<RectF> cells = CollageLayoutDrawer.mapCells(collage, box);
        for (RectF cell : cells) {
            // The shadow is drawn first and twice as wide, so it shows as a dark edge around each
            // white or accent line.
            if (shadow) {
                canvas.drawRect(cell, shadowPaint);
            }
            canvas.drawRect(cell, cellPaint);
        }
    }
}
