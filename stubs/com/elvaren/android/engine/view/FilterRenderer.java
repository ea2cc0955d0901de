// Stand-in for the GL camera engine's bitmap renderer (com.elvaren.android.engine, a
// GPUImageRenderer-style GL renderer). The plain stand-in draws the image bitmap with the set
// rotation and flips on a Canvas; its filter passes pixels through unchanged, and the filter
// parameters it draws with are written to the log (tag "FilterRenderer").
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.data.RenderParams;
import com.elvaren.android.engine.filter.ImageFilter;

public class FilterRenderer {

    private final ImageFilter filter;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipVertical;
    private boolean flipHorizontal;
    private Bitmap image;
    private boolean recycleImage;

    public FilterRenderer(ImageFilter filter) {
        this.filter = filter;
    }

    public ImageFilter getFilter() {
        return filter;
    }

    public void setRotation(Rotation rotation, boolean flipVertical, boolean flipHorizontal) {
        this.rotation = rotation != null ? rotation : Rotation.NORMAL;
        this.flipVertical = flipVertical;
        this.flipHorizontal = flipHorizontal;
    }

    /** The bitmap to render; with recycle set it is recycled once the renderer is destroyed. */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        this.image = bitmap;
        this.recycleImage = recycle;
    }

    /**
     * Draws the image, rotated and flipped, scaled to fill target. Returns false when there is no
     * image to draw.
     */
    public boolean drawInto(Bitmap target) {
        if (image == null || image.isRecycled() || target == null) {
            return false;
        }
        if (filter instanceof com.elvaren.android.engine.render.FilterRenderer) {
            RenderParams params = ((com.elvaren.android.engine.render.FilterRenderer) filter).getConfig();
            android.util.Log.i("FilterRenderer", "filter " + params.filterId + " " + params.lutName
                    + " blend " + params.blendMode + " strength " + params.strength);
        }
        Matrix matrix = new Matrix();
        // Rotate about the image centre, then scale the rotated frame onto the target.
        matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        matrix.postRotate(rotation.toDegrees());
        matrix.postScale(flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f);
        boolean swapped = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
        float rotatedWidth = swapped ? image.getHeight() : image.getWidth();
        float rotatedHeight = swapped ? image.getWidth() : image.getHeight();
        matrix.postScale(target.getWidth() / rotatedWidth, target.getHeight() / rotatedHeight);
        matrix.postTranslate(target.getWidth() / 2f, target.getHeight() / 2f);
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return true;
    }

    public void destroy() {
        if (recycleImage && image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }
}
