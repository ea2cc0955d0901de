package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grid drawn over the camera preview or an image being straightened. The guideline mode gives the
 * number of cells per side: 0 no grid, 1 thirds (3 x 3), 2 quarters (4 x 4), 3 and above a fine
 * grid (6 x 6). With an image size set, the grid covers the image fitted and centered in the view;
 * otherwise it covers the view, or for a non-16:9 camera preview the 3:4 area at its top.
 */
public class GuideOverlayView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private int guidelines = 1;
    private int imageWidth;
    private int imageHeight;
    private boolean is16x9 = true;

    public GuideOverlayView(Context context) {
        this(context, null);
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setColor(0x99FFFFFF);
        linePaint.setStrokeWidth(2f);
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        invalidate();
    }

    public void setGuideLineWidth(int width) {
        // The width never goes below 1 px.
        linePaint.setStrokeWidth(Math.max(1, width));
        invalidate();
    }

    public void setIs16x9(boolean is16x9) {
        this.is16x9 = is16x9;
        invalidate();
    }

    /**
     * Negative modes act like 0, and every mode of 3 or more gives the fine grid.
     */
    private int cellsPerSide() {
        if (guidelines <= 0) return 0;
        if (guidelines == 1) return 3;
        if (guidelines == 2) return 4;
        return 6;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cells = cellsPerSide();
        // A view with no size yet draws nothing.
        if (cells == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (imageWidth > 0 && imageHeight > 0) {
            float scale = Math.min(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight);
            float w = imageWidth * scale;
            float h = imageHeight * scale;
            area.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
        } else if (!is16x9) {
            // For example, a 1080 px wide preview gets a 1440 px tall area at the top, capped at
            // the view height.
            area.set(0, 0, getWidth(), Math.min(getHeight(), getWidth() * 4f / 3f));
        } else {
            area.set(0, 0, getWidth(), getHeight());
        }
        // A grid of n cells draws n - 1 lines each way. Thirds give lines at 1/3 and 2/3 of the
        // area.
        for (int i = 1; i < cells; i++) {
            float x = area.left + area.width() * i / cells;
            float y = area.top + area.height() * i / cells;
            canvas.drawLine(x, area.top, x, area.bottom, linePaint);
            canvas.drawLine(area.left, y, area.right, y, linePaint);
        }
    }
}
