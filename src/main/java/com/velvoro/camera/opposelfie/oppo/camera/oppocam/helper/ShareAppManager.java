package com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.DrawableHolder;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Share targets of the share sheet: the installed apps that take an image, in the app's order of
 * preference (Korean messengers first in Korea), then the SMS app, then "..." for the system
 * chooser. A holder's label is the target's package name; known packages keep a null icon so the
 * sheet uses its own art.
 */
public class ShareAppManager {
    private static ShareAppManager instance;

    private static final List<String> PREFERRED_KR = Arrays.asList(
            "com.kakao.talk", "com.instagram.android", "com.facebook.katana", "com.kakao.story",
            "com.facebook.orca", "jp.naver.line.android", "com.twitter.android", "com.whatsapp");
    private static final List<String> PREFERRED = Arrays.asList(
            "com.instagram.android", "com.facebook.katana", "com.whatsapp", "com.facebook.orca",
            "com.twitter.android", "com.pinterest", "com.tumblr", "jp.naver.line.android",
            "com.tencent.mm", "com.tencent.minihd.qq", "com.google.android.apps.plus");

    private ArrayList<DrawableHolder> shareItems;
    private String smsPackage;

    private ShareAppManager() {
    }

    public static synchronized ShareAppManager getInstance() {
        if (instance == null) {
            instance = new ShareAppManager();
        }
        return instance;
    }

    /** The items of the last load, or null when none was loaded since release. */
    public ArrayList<DrawableHolder> getShareItems() {
        return shareItems;
    }

    /** Package of the default SMS app, known after a load; null when there is none. */
    public String getSmsPackage() {
        return smsPackage;
    }

    /** Emits the share targets once (and keeps them for getShareItems), then completes. */
    public Observable<ArrayList<DrawableHolder>> loadShareItems(final Context context, final boolean isKorea) {
        // fromCallable runs the lookup only on subscription, on the subscribing thread, and again
        // for each subscriber; each run replaces shareItems.
        return Observable.fromCallable(() -> {
            ArrayList<DrawableHolder> items = findShareItems(context, isKorea);
            shareItems = items;
            return items;
        });
    }

    private ArrayList<DrawableHolder> findShareItems(Context context, boolean isKorea) {
        PackageManager pm = context.getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        Set<String> installed = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            if (info.activityInfo != null) {
                installed.add(info.activityInfo.packageName);
            }
        }

        ArrayList<DrawableHolder> items = new ArrayList<>();
        // The order comes from the preference list, not from the package manager. Installed apps
        // outside the list are not offered.
        for (String pkg : isKorea ? PREFERRED_KR : PREFERRED) {
            if (installed.contains(pkg)) {
                items.add(holder(pkg));
            }
        }
        try {
            // Also stored for getSmsPackage. Any failure, or no default SMS app, leaves it null
            // and the SMS entry out.
            smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        } catch (Exception e) {
            smsPackage = null;
        }
        if (smsPackage != null) {
            items.add(holder(smsPackage));
        }
        // Always added last, so even with none of the listed apps installed the sheet still has
        // the chooser entry.
        items.add(holder("..."));
        return items;
    }

    private static DrawableHolder holder(String pkg) {
        DrawableHolder holder = new DrawableHolder();
        // The label is the package name as well; "..." has no package behind it.
        holder.setLabel(pkg);
        holder.setPackageName(pkg);
        return holder;
    }

    /** Drops the loaded items and their icons; the next sheet loads them again. */
    public void release() {
        if (shareItems != null) {
            for (DrawableHolder holder : shareItems) {
                // Icons are cleared before the list is dropped; getShareItems returns null until
                // the next load.
                holder.clearIcon();
            }
            shareItems = null;
        }
    }
}
