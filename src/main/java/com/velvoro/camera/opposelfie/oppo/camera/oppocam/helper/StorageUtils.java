package com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Storage volumes the pictures can be saved to: the primary (internal) storage and a removable
 * secondary one (memory card), their free space, and paths of folders picked through the system
 * folder picker (SAF).
 */
public class StorageUtils {

    /**
     * A volume counts as full below this much free space.
     */
    private static final long MIN_FREE_BYTES = 50L * 1024L * 1024L;

    /**
     * Authority of the system's storage provider; only its document ids have the "volume:relative
     * path" form that getPathFromUri splits.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * True for documents of the system's external storage provider (SAF folders on a volume).
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return uri != null && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * File path of a folder picked through SAF, e.g. "primary:DCIM/Camera" becomes
     * "/storage/emulated/0/DCIM/Camera" and "1234-5678:Pictures" becomes
     * "/storage/1234-5678/Pictures". Returns null for other URIs.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (!isExternalStorageDocument(uri)) {
            return null;
        }
        String documentId;
        // A plain tree URI (one with no document part) makes getDocumentId throw
        // IllegalArgumentException; the tree id has the same "volume:path" form.
        try {
            documentId = DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            documentId = DocumentsContract.getTreeDocumentId(uri);
        }
        // With limit 2, only the first colon splits, so "1234-5678:a:b" keeps "a:b" as the
        // relative path. An id without a colon gives "" and the volume root.
        String[] parts = documentId.split(":", 2);
        String volume = parts[0];
        String relative = parts.length > 1 ? parts[1] : "";
        // Only "primary", in any case, maps to the primary storage; any other id is taken as a
        // folder name under /storage.
        String root = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    /**
     * Root folder of the removable storage (e.g. "/storage/1234-5678"), or "" when there is none.
     */
    public static String getSecondaryStoragePath(Context context) {
        if (context == null) {
            return "";
        }
        // Entries are null for volumes that are not mounted, so the loop skips them.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return "";
        }
        // The first entry is the primary storage; the app's folder is ".../Android/data/<pkg>/files".
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            // "/storage/1234-5678/Android/data/<pkg>/files" gives "/storage/1234-5678". A match at
            // index 0 would leave an empty root, so only index > 0 counts.
            if (index > 0) {
                return path.substring(0, index);
            }
        }
        return "";
    }

    /**
     * True when the path (a file path or a SAF folder URI) lies on the removable storage.
     */
    public static boolean isSecondaryStoragePath(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            String resolved = getPathFromUri(context, uri);
            // Any resolved path outside the primary storage root counts as secondary. Whether that
            // folder exists is not checked.
            return resolved != null && !resolved.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        String secondary = getSecondaryStoragePath(context);
        return !secondary.isEmpty() && path.startsWith(secondary);
    }

    /**
     * True when the primary storage has room for more pictures.
     */
    public static boolean isExternalStorageFree() {
        return hasFreeSpace(Environment.getExternalStorageDirectory());
    }

    /**
     * True when there is a removable storage and it has room for more pictures.
     */
    public static boolean isSecondaryStorageFree(Context context) {
        String secondary = getSecondaryStoragePath(context);
        return !secondary.isEmpty() && hasFreeSpace(new File(secondary));
    }

    private static boolean hasFreeSpace(File dir) {
        // A missing folder counts as full, so callers treat it like a volume without room.
        if (dir == null || !dir.exists()) {
            return false;
        }
        try {
            // StatFs throws IllegalArgumentException when the path cannot be read; that also
            // counts as full.
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // getAvailableBytes is the space this app may use. The limit is 50 MiB, that is
            // 52,428,800 bytes.
            return statFs.getAvailableBytes() >= MIN_FREE_BYTES;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
