package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;

import java.util.ArrayList;

/**
 * The collage guide over the preview: the cells of the selected collage layout, with the cell that
 * the next shot fills (the selected position) framed and the others dimmed. With an interval above
 * 0 the frame of the selected cell blinks at that interval.
 */
public class CollageView extends View {

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private FaceDetectResult collage;
    private int thumbSize;
    private int selPosition;
    private boolean visible = true;
    private long interval;
    private boolean blinkOn = true;
    /**
     * The runnable re-posts itself only while interval > 0.
     */
    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            blinkOn = !blinkOn;
            invalidate();
            if (interval > 0) {
                postDelayed(this, interval);
            }
        }
    };

    public CollageView(Context context) {
        this(context, null);
    }

    public CollageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x66000000);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        linePaint.setColor(0xccffffff);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(3 * density);
        selectPaint.setColor(0xff1ed8c5);
    }

    /** Blink interval of the selected cell's frame in ms; 0 keeps it steady. */
    public void setINTERVAL(long interval) {
        this.interval = interval;
        // The pending blink is removed first, so two chains never run at once and the rate never
        // doubles.
        removeCallbacks(blink);
        // The frame is shown at once after any change of interval.
        blinkOn = true;
        if (interval > 0) {
            postDelayed(blink, interval);
        }
        invalidate();
    }

    /** Sets the collage layout to show; the size is the thumbnail size the layout was picked at. */
    public void setCollague(FaceDetectResult collage, int size) {
        this.collage = collage;
        this.thumbSize = size;
        // A new layout always starts at its first cell.
        this.selPosition = 0;
        invalidate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidate();
    }

    public void setSelPosition(int selPosition) {
        this.selPosition = selPosition;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the blink chain, so a detached view stops posting to itself.
        removeCallbacks(blink);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visible || collage == null) {
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        // Cells are mapped again on every draw, so a change of size needs no extra handling.
        ArrayList<RectF> cells = CollageLayoutDrawer.mapCells(collage, bounds);
        for (int i = 0; i < cells.size(); i++) {
            RectF cell = cells.get(i);
            // If selPosition is out of range, every cell is dimmed and no frame is drawn.
            if (i != selPosition) {
                canvas.drawRect(cell, dimPaint);
            }
            canvas.drawRect(cell, linePaint);
        }
        // Blinking hides only the selection frame; the dimming and cell lines stay.
        if (blinkOn && selPosition >= 0 && selPosition < cells.size()) {
            canvas.drawRect(cells.get(selPosition), selectPaint);
        }
    }
}
