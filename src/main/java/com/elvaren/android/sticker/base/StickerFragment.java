package com.elvaren.android.sticker.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.fragment.BaseFragment;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Base of a sticker panel. It owns the sticker layer (StickerView) — put into the container the
 * host gives (setContainer) or else behind the panel in the fragment's own view — the list of
 * recently used stickers (kept in the preferences), and the panel's life: shown, slid away
 * (hideLayout, the stickers stay), closed (dismissLayout) or finished (dismiss). Subclasses build
 * the panel and react through the protected hooks.
 */
public abstract class StickerFragment extends BaseFragment {

    /** Told about the panel's slide-out. */
    public interface PanelListener {
        void onHideStart();

        void onHideEnd();

        void onHidden();
    }

    private static final String RECENT_KEY = "recent_stickers";
    private static final int RECENT_MAX = 30;
    /** Prefix of a recent entry that comes from a pack app: EXPACK/<package>/<name>. */
    public static final String EXPACK = "EXPACK";

    protected SharedPreferences preferences;
    protected ArrayList<String> recentStickers = new ArrayList<>();
    protected ArrayList<StickerItem> stickers;
    protected View toastView;
    protected View bottomView;
    protected View badgeView;
    protected StickerView stickerView;
    protected PanelListener panelListener;
    protected StickerListener listener;
    private ViewGroup container;
    private int layerWidth;
    private int layerHeight;
    private float startX = -1;
    private float startY = -1;
    protected boolean ratioEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        panelListener = new PanelListener() {
            @Override
            public void onHideStart() {
            }

            @Override
            public void onHideEnd() {
                if (listener != null) listener.onHide();
            }

            @Override
            public void onHidden() {
                if (listener != null) listener.onClose();
            }
        };
    }

    /** Reads the recent stickers; subclasses build their adapters after calling this. */
    protected void init() {
        recentStickers.clear();
        try {
            JSONArray array = new JSONArray(preferences.getString(RECENT_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                recentStickers.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Finds the shared views of the panel; subclasses find theirs after calling this. */
    protected void initViews(View view) {
        bottomView = view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stickerView = new StickerView(getActivity());
        stickerView.setListener(new StickerView.Listener() {
            @Override
            public void onSelectionChanged() {
                updateAlphaSeekbar();
            }

            @Override
            public void onSelectedTap() {
                toggleAlphaSeekbar();
            }

            @Override
            public void onEmptyTap() {
                clearAll();
            }

            @Override
            public void onStickersChanged() {
                if (!stickerView.hasStickers()) onReset();
            }
        });
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                layerWidth > 0 ? layerWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                layerHeight > 0 ? layerHeight : ViewGroup.LayoutParams.MATCH_PARENT);
        if (container != null) {
            // a layer left by an earlier panel goes; the container's own views stay
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (container.getChildAt(i) instanceof StickerView) container.removeViewAt(i);
            }
            container.addView(stickerView, lp);
        } else if (view instanceof ViewGroup) {
            // behind the panel, over the picture
            ((ViewGroup) view).addView(stickerView, 0, lp);
        }
        showLayout();
    }

    // ---- hooks for the panel ----

    /** The panel slides in. */
    protected void showLayout() {
        if (listener != null) listener.onStart();
    }

    /** The panel slides away; the stickers stay. */
    public void hideLayout() {
    }

    /** The panel closes for good. */
    public void dismissLayout() {
    }

    /** The selected sticker was tapped again: show or hide the opacity bar. */
    protected void toggleAlphaSeekbar() {
    }

    /** The selection changed: bring the opacity bar to the selected sticker's opacity. */
    protected void updateAlphaSeekbar() {
    }

    /** A sticker of this app was picked; false means the base did not place it. */
    protected boolean applySticker(String stickerId) {
        return false;
    }

    /** A sticker of a pack app was picked; false means the base did not place it. */
    protected boolean applyPackSticker(String packageName, String stickerId) {
        return false;
    }

    /** The last sticker was removed. */
    protected void onReset() {
    }

    /** The pack list changed. */
    protected void onStickersChanged() {
    }

    /** The pack at this index changed (e.g. its app was installed). */
    protected void onPackageUpdated(int packageIndex) {
    }

    protected void scrollToPackage(int position) {
    }

    /** Empty space was tapped: close what is open and clear the selection. */
    protected void clearAll() {
    }

    /** Closes the top-most overlay of the panel; false when none was open. */
    public boolean dismissOverlay() {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * The host's back: clears a selection, else closes an overlay, else slides the panel away.
     * The back press is always taken.
     */
    public boolean handleBack() {
        if (hasSelection()) {
            stickerView.clearSelection();
        } else if (!dismissOverlay()) {
            hideLayout();
        }
        return true;
    }

    // ---- helpers for the panel ----

    /** Places a sticker of this app and puts it first in the recent list. */
    protected void addSticker(Bitmap bitmap, String stickerId) {
        place(bitmap, stickerId);
        addRecent(stickerId);
    }

    /** Places a sticker of a pack app and puts it first in the recent list. */
    protected void addPackSticker(Bitmap bitmap, String packageName, String stickerId) {
        place(bitmap, stickerId);
        addRecent(EXPACK + "/" + packageName + "/" + stickerId);
    }

    private void place(Bitmap bitmap, String stickerId) {
        if (stickerView == null || bitmap == null) return;
        float x = startX, y = startY;
        if (x < 0 || y < 0 || (stickerView.getWidth() > 0 && (x > stickerView.getWidth() || y > stickerView.getHeight()))) {
            x = stickerView.getWidth() / 2f;
            y = stickerView.getHeight() / 2f;
        }
        stickerView.addSticker(bitmap, stickerId, x, y);
    }

    private void addRecent(String entry) {
        recentStickers.remove(entry);
        recentStickers.add(0, entry);
        while (recentStickers.size() > RECENT_MAX) {
            recentStickers.remove(recentStickers.size() - 1);
        }
        if (preferences != null) {
            preferences.edit().putString(RECENT_KEY, new JSONArray(recentStickers).toString()).apply();
        }
    }

    /** Id of this app's drawable of that name (0 when there is none). */
    protected int getStickerResId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    protected boolean isPackageInstalled(Activity activity, String packageName) {
        if (activity == null || packageName == null) return false;
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected boolean hasSelection() {
        return stickerView != null && stickerView.isStickerSelected();
    }

    // ---- the host's side ----

    /** The view the sticker layer goes into (the overlay over the camera preview or the picture). */
    public void setContainer(View container) {
        this.container = container instanceof ViewGroup ? (ViewGroup) container : null;
    }

    /** Size of the sticker layer. */
    public void setSize(int width, int height) {
        layerWidth = width;
        layerHeight = height;
    }

    /** Where new stickers are placed, in the layer. */
    public void setStartPosition(int x, int y) {
        startX = x;
        startY = y;
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    /** Whether the picture has a ratio other than full screen. */
    public void setRatioEnabled(boolean enabled) {
        ratioEnabled = enabled;
    }

    public boolean hasStickers() {
        return stickerView != null && stickerView.hasStickers();
    }

    /** Shows the hidden fragment with its stickers, the panel left down. */
    public void showWithStickers() {
        showFragment();
        if (stickerView != null) stickerView.setVisibility(View.VISIBLE);
    }

    /** Shows the hidden fragment and slides the panel in. */
    public void showPanel() {
        showFragment();
        if (stickerView != null) stickerView.setVisibility(View.VISIBLE);
        showLayout();
    }

    private void showFragment() {
        if (getFragmentManager() == null || !isHidden()) return;
        try {
            getFragmentManager().beginTransaction().show(this).commitNowAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Draws the placed stickers on a canvas (scaled when it is wider than the layer). */
    public void drawTo(Canvas canvas) {
        if (stickerView != null) stickerView.drawTo(canvas);
    }

    public void clearStickers() {
        if (stickerView != null) stickerView.clear();
    }

    public void releaseStickers() {
        if (stickerView != null) stickerView.release();
    }

    /** Ends sticker editing: the host hears onFinish and the fragment is removed. */
    public void dismiss() {
        StickerListener l = listener;
        listener = null;
        detachFragment();
        if (l != null) l.onFinish();
    }

    @Override
    public void onDestroyView() {
        if (stickerView != null && stickerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) stickerView.getParent()).removeView(stickerView);
        }
        super.onDestroyView();
    }
}
