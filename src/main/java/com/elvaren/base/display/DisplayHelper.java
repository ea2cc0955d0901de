package com.elvaren.base.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Screen measurements and size conversions. Layouts are designed for a 360 dp wide screen; sizes
 * in "design units" and dimens are scaled by the ratio of the real width to that design width.
 */
public class DisplayHelper {

    /**
     * Width, in dp, of the screen the layouts were designed for.
     */
    private static final float DESIGN_WIDTH_DP = 360f;

    /**
     * Guards both the singleton and the cached screen size.
     */
    protected static final Object lock = new Object();
    private static DisplayHelper helper = null;

    protected final Context context;
    /**
     * When set, text sizes are left as the layouts give them.
     */
    protected boolean keepDefaultTextSize = false;

    private final float density;
    private final float ratio;

    public DisplayHelper(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        // The short side, so the ratio is the same in portrait and landscape. Examples: 1080 px at
        // density 3 gives 360 dp and ratio 1. 1440 px at 3.5 gives about 411 dp and ratio about
        // 1.14.
        float widthDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        // A width of 0 gives ratio 1, so sizes are not all scaled to 0.
        ratio = widthDp > 0 ? widthDp / DESIGN_WIDTH_DP : 1f;
    }

    public static DisplayHelper getInstance(Context context) {
        synchronized (lock) {
            if (helper == null) {
                // The application context is kept when there is one, so the singleton holds no
                // activity. Density and ratio are read once from the first caller's metrics and
                // never updated.
                helper = new DisplayHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            return helper;
        }
    }

    // ---- conversions ----

    public float dpToPx(float dp) {
        return dp * density;
    }

    public int dpToPx(int dp) {
        // Rounded to the nearest pixel: 1 dp at density 1.5 gives 2.
        return Math.round(dp * density);
    }

    public float getDimension(int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }

    /**
     * A dimen scaled from the design width to this screen.
     */
    public float getScaledDimension(int dimenRes) {
        // Example: a 16 px dimen with ratio 1.14 gives about 18.3 px.
        return getDimension(dimenRes) * ratio;
    }

    /**
     * Design units (dp on the 360 dp design screen) to pixels on this screen.
     */
    public int getScaledSize(int designSize) {
        // Example: 48 on a 1440 px wide screen at density 3.5 gives 48 × 3.5 × 1.14 ≈ 192 px.
        return Math.round(designSize * density * ratio);
    }

    public int getScaledSize(float designSize) {
        return Math.round(designSize * density * ratio);
    }

    /**
     * A pixel size worked out for the design width, scaled to this screen.
     */
    public float scaleByRatio(float size) {
        return size * ratio;
    }

    /**
     * A text size in pixels scaled from the design width to this screen.
     */
    public float scaleTextSize(float textSize) {
        return textSize * ratio;
    }

    /**
     * This screen's width against the design width (1 = the design screen).
     */
    public float getAspectRatio() {
        return ratio;
    }

    /**
     * True when this screen is not the design width, so layouts need resizing.
     */
    public boolean isResizeNeeded() {
        // A 1% tolerance, so screens within about 3.6 dp of 360 count as the design width.
        return Math.abs(ratio - 1f) > 0.01f;
    }

    /**
     * Dimens drive the layout on screens that differ from the design width.
     */
    public boolean useDimenLayout() {
        return isResizeNeeded();
    }

    /**
     * Screens narrower than the design width get the compact layout.
     */
    public boolean isCompactLayout() {
        // Strictly below the design width. A screen just under it, within the 1% tolerance, is
        // compact yet needs no resize.
        return ratio < 1f;
    }

    /**
     * Tablets: the smallest screen width is 600 dp or more.
     */
    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ---- screen ----

    public Point getScreenSize() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            // getRealSize includes the system bars.
            display.getRealSize(size);
        }
        // Falls back to the display metrics when the window service gave nothing. The metrics size
        // may leave out the system bars.
        if (size.x == 0 || size.y == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        // Portrait: width is the short side.
        if (size.x > size.y) {
            size.set(size.y, size.x);
        }
        return size;
    }

    /**
     * The screen size; measured again only when forced or not yet known.
     */
    protected Point measureScreenSize(boolean force) {
        synchronized (lock) {
            if (force || screenSize == null) {
                screenSize = getScreenSize();
            }
            // A copy, so callers cannot change the cached size.
            return new Point(screenSize);
        }
    }

    /**
     * Read and written only under lock, in measureScreenSize.
     */
    private Point screenSize;

    /**
     * Measures the screen again, after the window or system bars changed.
     */
    public void apply() {
        measureScreenSize(true);
    }

    /**
     * Height of the navigation (soft key) bar, 0 when the device has none.
     */
    public int getBarHeight() {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // 0 when the platform has no such resource.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    // ---- views ----

    /**
     * Sets a text size in pixels; -1 leaves it as it is.
     */
    protected void setTextSizePx(TextView view, float textSize) {
        if (view != null && textSize != -1.0f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * Text size from a dimen, multiplied by the user's text scale and scaled to this screen.
     */
    public void applyTextSize(float textScale, int dimenRes, TextView... views) {
        if (views == null) {
            return;
        }
        // Worked out once for all the views. Example: a 14 px dimen, text scale 1.2 and ratio 1.14
        // give about 19.2 px.
        float size = getScaledDimension(dimenRes) * textScale;
        for (TextView view : views) {
            // keepDefaultTextSize leaves every view as its layout sets it. Null views are skipped
            // in setTextSizePx.
            if (!keepDefaultTextSize) {
                setTextSizePx(view, size);
            }
        }
    }

    /**
     * Text size from a dimen, scaled to this screen.
     */
    public void applyTextSize(TextView view, int dimenRes) {
        applyTextSize(1f, dimenRes, view);
    }

    /**
     * Typeface and text size (from a dimen, scaled to this screen) for each view.
     */
    public void applyTextStyle(Typeface typeface, int dimenRes, TextView... views) {
        if (views == null) {
            return;
        }
        float size = getScaledDimension(dimenRes);
        for (TextView view : views) {
            if (view == null) {
                continue;
            }
            // A null typeface keeps the view's own typeface; the size is still applied.
            if (typeface != null) {
                view.setTypeface(typeface);
            }
            if (!keepDefaultTextSize) {
                setTextSizePx(view, size);
            }
        }
    }

    /**
     * Height in pixels for each view.
     */
    public static void setViewHeight(int height, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            // Views with no LayoutParams yet are skipped, not given new params.
            if (view != null && view.getLayoutParams() != null) {
                view.getLayoutParams().height = height;
                // Changing the params object in place does not start a new layout pass, so one is
                // requested.
                view.requestLayout();
            }
        }
    }

    /**
     * Width in pixels for each view.
     */
    public static void setViewWidth(int width, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view != null && view.getLayoutParams() != null) {
                view.getLayoutParams().width = width;
                view.requestLayout();
            }
        }
    }

    /**
     * Width and height in pixels for each view.
     */
    public static void setViewSize(int width, int height, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view != null && view.getLayoutParams() != null) {
                view.getLayoutParams().width = width;
                view.getLayoutParams().height = height;
                view.requestLayout();
            }
        }
    }

    /**
     * Margins in pixels; a view whose parent gives no margins is left alone.
     */
    public static void setMargin(int left, int top, int right, int bottom, View view) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        // Setting the params again makes the view lay out with the new margins.
        view.setLayoutParams(params);
    }

    /**
     * Sizes the spacer view that keeps content clear of the soft key bar: the bar height plus the
     * given extra pixels.
     */
    public static void adjustSoftkeyView(int extra, View softkeyView) {
        if (softkeyView == null || softkeyView.getLayoutParams() == null) {
            return;
        }
        // The helper is reached through the view's context, so this works before any instance
        // exists.
        int barHeight = getInstance(softkeyView.getContext()).getBarHeight();
        // Example: a 126 px bar plus 20 extra gives 146 px. With no bar, only the extra is left.
        softkeyView.getLayoutParams().height = barHeight + extra;
        softkeyView.requestLayout();
    }
}
