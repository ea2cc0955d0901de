package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvaren.android.engine.data.RenderParams;
import com.elvaren.android.engine.render.FilterRenderer;
import com.elvaren.android.filter.FilterPreloader;

/**
 * The live effect of the camera and the editor: the beauty, exposure and vignette levels and the
 * renderer of the current filter. One effect exists at a time; FilterEffectHolder creates it and
 * hands it to the screens that adjust it.
 */
public class FilterEffect {

    /** Holds the one effect of the app. */
    public static class FilterEffectHolder {
        private static FilterEffect instance;

        /**
         * Hands out the one effect, made on first use (or after release), so that a screen that
         * took it earlier (the camera preview takes it before the camera screen calls create again)
         * keeps adjusting the current one. onLoaded, of the latest caller, runs each time a
         * filter's renderer is ready.
         */
        public static synchronized FilterEffect create(Runnable onLoaded) {
            if (instance == null) {
                instance = new FilterEffect(onLoaded);
            }
            // The callback is replaced even when the effect is reused, so only the latest caller
            // hears about loaded renderers.
            instance.onLoaded = onLoaded;
            return instance;
        }

        /** The current effect, or null before create and after release. */
        public static synchronized FilterEffect getInstance() {
            return instance;
        }

        private static synchronized void clear(FilterEffect effect) {
            // Releasing an effect that is no longer the current one leaves the newer one in place.
            if (instance == effect) {
                instance = null;
            }
        }
    }

    private Runnable onLoaded;
    private Context context;
    private FilterRenderer renderer;
    private float beauty = 0f;
    private int exposure = 0;
    private int vignette = -1;
    private int strength = 100;

    private FilterEffect(Runnable onLoaded) {
        this.onLoaded = onLoaded;
    }

    public void init(Context context) {
        // The application context is kept so the shared effect does not hold a screen; it falls
        // back to the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Builds the renderer of one filter: its lookup image (decoded now if the preloader has not
     * yet), pack type, id, blend mode and strength (0 to 100). The renderer becomes the current
     * one, and the strength of the effect follows it.
     */
    public FilterRenderer createRenderer(Context context, String lutName, int type, int filterId,
                                         int blendMode, int strength, boolean notify) {
        if (this.context == null) {
            init(context);
        }
        // The result is not used; the call only makes sure the lookup is loaded before the
        // renderer is built.
        FilterPreloader.getLookup(this.context, lutName);
        FilterRenderer filterRenderer = new FilterRenderer(new RenderParams(lutName, type, filterId, blendMode, strength));
        this.renderer = filterRenderer;
        this.strength = strength;
        // With notify false, a renderer can be built without running onLoaded.
        if (notify && onLoaded != null) {
            onLoaded.run();
        }
        return filterRenderer;
    }

    /** The renderer of the last filter built, or null. */
    public FilterRenderer getRenderer() {
        return renderer;
    }

    /** Strength of the current filter, 0 to 100. */
    public void setStrength(int strength) {
        this.strength = strength;
        if (renderer != null) {
            // The live renderer's config is changed too, so the current filter shows the new
            // strength. Without a renderer only the value is kept.
            renderer.getConfig().strength = strength;
        }
    }

    public int getStrength() {
        return strength;
    }

    /** Beauty level from 0 (off) to 1. */
    public void setBeauty(float beauty) {
        this.beauty = beauty;
    }

    public float getBeauty() {
        return beauty;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getExposure() {
        return exposure;
    }

    /** Vignette level; -1 is off. */
    public void setVignette(int vignette) {
        this.vignette = vignette;
    }

    public int getVignette() {
        return vignette;
    }

    /**
     * The live "focus point" highlights of the camera: points in 0..1 view coordinates, with the
     * view's width over height. An empty list clears them.
     */
    public void updatePoints(float aspectRatio, java.util.ArrayList<android.graphics.PointF> points) {
        this.pointsAspect = aspectRatio;
        // The points are copied, so later changes to the caller's list do not move them.
        this.points = new java.util.ArrayList<>(points);
    }

    public java.util.List<android.graphics.PointF> getPoints() {
        return points;
    }

    /** Turns the point highlights on or off. */
    public void setEnabled(boolean enabled) {
        this.pointsEnabled = enabled;
    }

    public boolean isEnabled() {
        return pointsEnabled;
    }

    private float pointsAspect;
    private java.util.ArrayList<android.graphics.PointF> points = new java.util.ArrayList<>();
    private boolean pointsEnabled;

    /** Decodes a raw resource image, such as a lookup that is not an asset. */
    public Bitmap loadBitmap(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /** Drops the renderer; the holder no longer hands out this effect. */
    public void release() {
        if (renderer != null) {
            // The renderer is destroyed before the holder forgets this effect.
            renderer.destroy();
            renderer = null;
        }
        FilterEffectHolder.clear(this);
    }
}
