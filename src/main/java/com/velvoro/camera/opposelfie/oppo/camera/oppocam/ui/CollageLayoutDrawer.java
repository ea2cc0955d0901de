package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.graphics.RectF;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;

import java.util.ArrayList;

/**
 * Maps the cells of a collage layout into a target rectangle. The cells may be given as fractions
 * of the picture (0..1) or in any other unit: they are scaled by the box that holds them all.
 */
final class CollageLayoutDrawer {

    private CollageLayoutDrawer() {
    }

    static ArrayList<RectF> mapCells(FaceDetectResult collage, RectF target) {
        ArrayList<RectF> out = new ArrayList<>();
        if (collage == null || collage.regions == null || collage.regions.isEmpty()) {
            return out;
        }
        // Scaling uses the largest right and bottom, not the union's size. Cells given as 0..1 map
        // as they are, and a layout whose cells start past 0 keeps that margin.
        float maxX = 0f;
        float maxY = 0f;
        for (RectF r : collage.regions) {
            // Null cells are skipped, so the output can have fewer entries than regions, and later
            // indices shift down.
            if (r == null) continue;
            maxX = Math.max(maxX, r.right);
            maxY = Math.max(maxY, r.bottom);
        }
        // No cells with a positive extent gives an empty list, which also avoids dividing by zero.
        if (maxX <= 0f || maxY <= 0f) {
            return out;
        }
        for (RectF r : collage.regions) {
            if (r == null) continue;
            // Example: extent 600x400 into a 300x300 target at (0, 0). Cell (0, 0, 300, 400)
            // becomes (0, 0, 150, 300).
            out.add(new RectF(target.left + r.left / maxX * target.width(),
                    target.top + r.top / maxY * target.height(),
                    target.left + r.right / maxX * target.width(),
                    target.top + r.bottom / maxY * target.height()));
        }
        return out;
    }
}
