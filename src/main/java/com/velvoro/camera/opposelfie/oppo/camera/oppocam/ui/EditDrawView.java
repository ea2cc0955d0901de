package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay over the photo editor's image for the out-of-focus tool: it shows where the sharp
 * circle lies (center and radius in view pixels) while the user drags or pinches, and dims the
 * part of the image that gets blurred.
 */
public class EditDrawView extends View {

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    /**
     * -1 means there is no circle, and onDraw draws nothing while fadeX is negative.
     */
    private float fadeX = -1;
    private float fadeY = -1;
    private int fadeRadius;
    private boolean guideShown;
    private int imageWidth;
    private int imageHeight;

    public EditDrawView(Context context) {
        this(context, null);
    }

    public EditDrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimPaint.setColor(0x66FFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4f);
        ringPaint.setColor(0xFFFFFFFF);
    }

    public void showFadeGuide() {
        guideShown = true;
        invalidate();
    }

    public void hideFadeGuide() {
        guideShown = false;
        invalidate();
    }

    /**
     * This does not redraw; the new radius shows at the next invalidate.
     */
    public void setFadeRadius(int radius) {
        fadeRadius = radius;
    }

    /**
     * This does not redraw either, unlike drawFadeGuide.
     */
    public void setFadeXY(int x, int y) {
        fadeX = x;
        fadeY = y;
    }

    /** Moves the circle to (x, y) and shows it. */
    public void drawFadeGuide(float x, float y) {
        fadeX = x;
        fadeY = y;
        guideShown = true;
        invalidate();
    }

    /**
     * The size of the image on the engine view, so the dimmed area covers only the picture
     * (fitted and centered in this view).
     */
    public void setMode(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        invalidate();
    }

    /** Forgets the circle and the image size. */
    public void clearEditedImg() {
        fadeX = -1;
        fadeY = -1;
        fadeRadius = 0;
        guideShown = false;
        imageWidth = 0;
        imageHeight = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while the guide is hidden, the circle is unset, or the radius is 0.
        if (!guideShown || fadeX < 0 || fadeRadius <= 0) {
            return;
        }
        if (imageWidth > 0 && imageHeight > 0) {
            // The picture is fit-centered. For example, a 1080 x 1920 view and a 3000 x 4000 image
            // give scale 0.36, and the picture is 1080 x 1440 from y 240 to 1680.
            float scale = Math.min(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight);
            float w = imageWidth * scale;
            float h = imageHeight * scale;
            imageRect.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
        } else {
            imageRect.set(0, 0, getWidth(), getHeight());
        }
        // dims the picture outside the sharp circle (the view uses a software layer, so the
        // even-odd path cuts the hole)
        android.graphics.Path path = new android.graphics.Path();
        path.setFillType(android.graphics.Path.FillType.EVEN_ODD);
        path.addRect(imageRect, android.graphics.Path.Direction.CW);
        path.addCircle(fadeX, fadeY, fadeRadius, android.graphics.Path.Direction.CW);
        canvas.save();
        // The clip keeps the dimming and the ring inside the picture when the circle reaches past
        // its edge.
        canvas.clipRect(imageRect);
        canvas.drawPath(path, dimPaint);
        canvas.drawCircle(fadeX, fadeY, fadeRadius, ringPaint);
        canvas.restore();
    }
}
