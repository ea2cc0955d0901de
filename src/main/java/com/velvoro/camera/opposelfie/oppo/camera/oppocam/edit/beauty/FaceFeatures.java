/*
 * Turns one face detector result into feature positions in 0..1 picture coordinates. Each point is
 * set off from the eye midpoint by a fixed multiple of the eye distance in pixels, then divided by
 * the picture size. The has* checks require detector confidence of at least 0.3 and, for nose and
 * mouth, a point above the bottom edge.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.graphics.PointF;
import android.media.FaceDetector;

/**
 * Where the parts of one found face are, relative to the picture (0..1), worked out from the eye
 * midpoint and eye distance that the face detector gives.
 */
public class FaceFeatures {

    private static final float MIN_CONFIDENCE = 0.3f;

    public final PointF leftEye;
    public final PointF rightEye;
    public final PointF nose;
    public final PointF leftMouth;
    public final PointF rightMouth;
    public final PointF leftJaw;
    public final PointF rightJaw;
    /** Eye distance relative to the picture width. */
    public final float eyeDistance;
    private final float confidence;

    public FaceFeatures(FaceDetector.Face face, int width, int height) {
        PointF mid = new PointF();
        face.getMidPoint(mid);
        float ed = face.eyesDistance();
        confidence = face.confidence();
        // The eye distance is divided by the width only, so a 100 px distance on a 1000 px wide
        // picture gives 0.1.
        eyeDistance = ed / width;
        // With midpoint (500, 400), distance 100 and a 1000x800 picture, the left eye is (450,
        // 400), or (0.45, 0.5).
        leftEye = rel(mid.x - ed / 2f, mid.y, width, height);
        rightEye = rel(mid.x + ed / 2f, mid.y, width, height);
        nose = rel(mid.x, mid.y + ed * 0.55f, width, height);
        leftMouth = rel(mid.x - ed * 0.4f, mid.y + ed * 1.05f, width, height);
        rightMouth = rel(mid.x + ed * 0.4f, mid.y + ed * 1.05f, width, height);
        leftJaw = rel(mid.x - ed * 0.95f, mid.y + ed * 0.95f, width, height);
        rightJaw = rel(mid.x + ed * 0.95f, mid.y + ed * 0.95f, width, height);
    }

    private static PointF rel(float x, float y, int w, int h) {
        return new PointF(x / w, y / h);
    }

    public boolean hasBigeye() {
        return confidence >= MIN_CONFIDENCE && eyeDistance > 0;
    }

    public boolean hasNose() {
        // A nose that falls on or below the bottom edge (y of 1 or more) counts as absent.
        return confidence >= MIN_CONFIDENCE && nose.y < 1f;
    }

    public boolean hasSmile() {
        return confidence >= MIN_CONFIDENCE && leftMouth.y < 1f;
    }
}
