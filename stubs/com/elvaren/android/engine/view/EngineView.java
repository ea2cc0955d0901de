// Stand-in for the GL camera/filter engine's image view (com.elvaren.android.engine, a GL view
// that draws a picture through a shader). The plain stand-in is a View that draws the picture
// with its rotation and flips on a Canvas; its shaders pass pixels through unchanged. It sends
// message 806 (rendered) to the handler given with loadBitmap or setImageWithShader when it
// holds a picture.
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.shader.ShaderFilter;
import com.elvaren.base.util.MessageHandler;

public class EngineView extends View {

    /** Engine message: the picture was drawn. */
    public static final int MSG_RENDERED = 806;

    protected MessageHandler handler;
    private Bitmap image;
    private ShaderFilter shader;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal, flipVertical;
    private boolean paused;
    private int finalWidth, finalHeight;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public EngineView(Context context) {
        super(context);
    }

    public EngineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows bitmap through shader with the rotation and flips, then reports 806 to handler. */
    public void loadBitmap(Bitmap bitmap, MessageHandler handler, ShaderFilter shader, Rotation rotation,
                           boolean flipHorizontal, boolean flipVertical) {
        if (handler != null) {
            this.handler = handler;
        }
        this.shader = shader;
        this.rotation = rotation != null ? rotation : Rotation.NORMAL;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setImage(bitmap);
    }

    public void setImageWithShader(Bitmap bitmap, MessageHandler handler, ShaderFilter shader, Rotation rotation,
                                   boolean flipHorizontal, boolean flipVertical) {
        loadBitmap(bitmap, handler, shader, rotation, flipHorizontal, flipVertical);
    }

    public void setBitmap(Bitmap bitmap, ShaderFilter shader) {
        this.shader = shader;
        setImage(bitmap);
    }

    public void setImage(Bitmap bitmap) {
        // The engine uploads the pixels (a texture), so the picture stays when the caller recycles its bitmap.
        this.image = bitmap == null || bitmap.isRecycled() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        paused = false;
        refresh();
    }

    public Bitmap getImage() {
        return image;
    }

    public void setShader(ShaderFilter shader) {
        this.shader = shader;
        requestRender();
    }

    public ShaderFilter getShader() {
        return shader;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation != null ? rotation : Rotation.NORMAL;
        requestRender();
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        setRotationAndFlip(rotation, flipHorizontal, flipVertical);
    }

    public void setRotationAndFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation != null ? rotation : Rotation.NORMAL;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        requestRender();
    }

    public Rotation getIRotation() {
        return rotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    /** Width of the picture as drawn in the view. */
    public int getFinalWidth() {
        fitImage();
        return finalWidth;
    }

    /** Height of the picture as drawn in the view. */
    public int getFinalHeight() {
        fitImage();
        return finalHeight;
    }

    public void pauseRendering() {
        paused = true;
    }

    public void requestRender() {
        if (!paused) {
            invalidate();
        }
    }

    /** Draws again and reports 806 once a picture is drawn (an empty view reports nothing). */
    public void refresh() {
        requestRender();
        post(() -> {
            if (handler != null && image != null && !image.isRecycled()) {
                handler.sendEmptyMessage(MSG_RENDERED);
            }
        });
    }

    public void release() {
        image = null;
        shader = null;
        handler = null;
    }

    /** Fits the picture inside the view, centred: sets its drawn size (as the engine knows it from the layout) and returns the scale. */
    private float fitImage() {
        if (image == null || image.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        boolean swapped = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
        float w = swapped ? image.getHeight() : image.getWidth();
        float h = swapped ? image.getWidth() : image.getHeight();
        float scale = Math.min(getWidth() / w, getHeight() / h);
        finalWidth = Math.round(w * scale);
        finalHeight = Math.round(h * scale);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null || image.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = fitImage();
        Matrix matrix = new Matrix();
        matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        matrix.postRotate(rotation.toDegrees());
        matrix.postScale(flipHorizontal ? -scale : scale, flipVertical ? -scale : scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(image, matrix, paint);
    }
}
