package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The zoom indicator over the preview. In zoom mode 10 (zooming) it shows a bar with the current
 * level between 0 and the maximum and the level as text; in mode 11 (idle) it draws nothing. The
 * bar is as wide as the max rect size (the preview width) and sits lower on a square preview.
 */
public class ZoomView extends View {

    public static final int MODE_ZOOMING = 10;
    public static final int MODE_IDLE = 11;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int zoomMode = MODE_IDLE;
    private int zoomLevel;
    private int maxZoom;
    private int maxRectSize;
    private boolean isSquare;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(0x99ffffff);
        linePaint.setStrokeWidth(2 * density);
        markPaint.setColor(0xffffffff);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public int getZoomMode() {
        return zoomMode;
    }

    /**
     * These setters don't redraw; invalidate() is needed after changing them.
     */
    public void setZoomMode(int zoomMode) {
        this.zoomMode = zoomMode;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMaxRectSize(int maxRectSize) {
        this.maxRectSize = maxRectSize;
    }

    public void setIsSquare(boolean isSquare) {
        this.isSquare = isSquare;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also keeps the mark position from dividing by zero.
        if (zoomMode != MODE_ZOOMING || maxZoom <= 0) {
            return;
        }
        // 60% of the narrower of maxRectSize and the view width. On a 1080-wide view with
        // maxRectSize 1080, the bar is 648 long and starts at 216.
        float width = maxRectSize > 0 ? Math.min(maxRectSize, getWidth()) * 0.6f : getWidth() * 0.6f;
        float left = (getWidth() - width) / 2f;
        // A square preview puts the bar at 60% of the height; otherwise it sits at the middle.
        float y = getHeight() * (isSquare ? 0.6f : 0.5f);
        canvas.drawLine(left, y, left + width, y, linePaint);
        // Level 5 of 10 puts the mark at the middle of the bar.
        float x = left + width * zoomLevel / maxZoom;
        // The mark's radius is four stroke widths, i.e. 8 dp.
        canvas.drawCircle(x, y, linePaint.getStrokeWidth() * 4, markPaint);
        // The text sits one text size above the bar.
        canvas.drawText(zoomLevel + " / " + maxZoom, getWidth() / 2f,
                y - textPaint.getTextSize(), textPaint);
    }
}
