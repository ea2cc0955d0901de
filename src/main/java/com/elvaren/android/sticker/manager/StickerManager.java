package com.elvaren.android.sticker.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.elvaren.android.sticker.api.StickerApi;
import com.elvaren.android.sticker.model.ExternalStickerItem;
import com.elvaren.android.sticker.model.LocalStickerItem;
import com.elvaren.android.sticker.model.LockedStickerItem;
import com.elvaren.android.sticker.model.StickerItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The list of sticker packs, read from the sticker server when one is set (StickerApi.serverUrl)
 * and otherwise, or when the server fails, from the app's assets (sticker/sticker_packs.json). A
 * pack is either in the app ("local") or its own app ("pack", with its package name): installed it
 * is an external pack, otherwise a locked one. The list is one for the whole process; load()
 * rebuilds it off the main thread (so a pack app installed meanwhile shows as unlocked) and tells
 * the listener on the main thread.
 */
public class StickerManager {

    public interface StickerLoadListener {
        void onDefaultComplete();

        void onDefaultError(String msg);
    }

    private static final ArrayList<StickerItem> stickers = new ArrayList<>();
    private static int selectedIndex = -1;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private StickerManager() {
    }

    public static void load(Context context, final StickerLoadListener listener) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            String error = null;
            ArrayList<StickerItem> list = new ArrayList<>();
            int selected = -1;
            try {
                selected = readPacks(app, packListJson(app), list);
            } catch (Exception e) {
                error = e.toString();
            }
            final String msg = error;
            final int index = selected;
            // the shared list is changed on the main thread, where the adapters read it
            mainHandler.post(() -> {
                if (msg == null) {
                    stickers.clear();
                    stickers.addAll(list);
                    selectedIndex = index;
                }
                if (listener != null) {
                    if (msg == null) listener.onDefaultComplete();
                    else listener.onDefaultError(msg);
                }
            });
        }, "StickerManager").start();
    }

    /** Forgets the packs (the app is closing). */
    public static void release() {
        stickers.clear();
        selectedIndex = -1;
    }

    private static String packListJson(Context context) throws Exception {
        if (StickerApi.hasServer()) {
            try {
                return StickerApi.fetchPackList();
            } catch (Exception e) {
                // the app's own list is used when the server cannot be reached
                e.printStackTrace();
            }
        }
        return readAsset(context, StickerApi.PACK_LIST);
    }

    /** The packs of the last load (the same list object every time). */
    public static ArrayList<StickerItem> getStickers() {
        return stickers;
    }

    /** The pack first shown in the grid, or -1 for none. */
    public static int getSelectedIndex() {
        return selectedIndex;
    }

    private static int readPacks(Context context, String json, ArrayList<StickerItem> out) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONArray packs = root.getJSONArray("packs");
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < packs.length(); i++) {
            JSONObject p = packs.getJSONObject(i);
            String name = p.getString("name");
            int count = p.optInt("count", 0);
            if ("pack".equals(p.optString("type"))) {
                String pkg = p.getString("package");
                if (isInstalled(pm, pkg)) {
                    out.add(new ExternalStickerItem(name, count, pkg));
                } else {
                    out.add(new LockedStickerItem(name, count, pkg));
                }
            } else {
                out.add(new LocalStickerItem(name, count));
            }
        }
        return root.optInt("selected", out.isEmpty() ? -1 : 0);
    }

    private static boolean isInstalled(PackageManager pm, String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String readAsset(Context context, String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
