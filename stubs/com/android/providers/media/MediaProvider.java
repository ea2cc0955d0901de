/*
 * Stand-in for a part of the host, not of the app: Android's MediaStore content provider (the system's
 * com.android.providers.media.MediaProvider, authority "media"), which Robolectric does not have. The test
 * host registers it at start, as Android has it present (AppHost.launch / startWith).
 *
 * It keeps, as the provider of Android 5-9 did, one SQLite database per volume ("external", "internal")
 * with a files table and the images and video views over it (plus the thumbnail tables), and builds its
 * queries the same way: SQLiteQueryBuilder puts the caller's selection into a plain "WHERE (...)" and its
 * sort order after "ORDER BY", so selections with ") GROUP BY (", "DISTINCT " / "count(...)" projections
 * and a " LIMIT n" at the end of the sort order work as they did there. Inserting a row only stores it
 * (with the values the provider derived from the path: name, title, bucket, parent folder, dates, size);
 * the file is written by whoever inserts. Deleting a media row deletes its file too, as Android 5-9 did.
 * Uris: content://media/<volume>/images/media[/<id>], .../video/media[/<id>], .../file[/<id>],
 * .../images/thumbnails[/<id>], .../video/thumbnails[/<id>].
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaProvider extends ContentProvider {

    private static final int IMAGES_MEDIA = 1;
    private static final int IMAGES_MEDIA_ID = 2;
    private static final int IMAGES_THUMBNAILS = 3;
    private static final int IMAGES_THUMBNAILS_ID = 4;
    private static final int VIDEO_MEDIA = 5;
    private static final int VIDEO_MEDIA_ID = 6;
    private static final int VIDEO_THUMBNAILS = 7;
    private static final int VIDEO_THUMBNAILS_ID = 8;
    private static final int FILES = 9;
    private static final int FILES_ID = 10;

    /** Files table format of a folder row (MTP's "association"). */
    private static final int FORMAT_ASSOCIATION = 0x3001;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES_MEDIA);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGES_MEDIA_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails", IMAGES_THUMBNAILS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails/#", IMAGES_THUMBNAILS_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEO_MEDIA);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_MEDIA_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/video/thumbnails", VIDEO_THUMBNAILS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/video/thumbnails/#", VIDEO_THUMBNAILS_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/file/#", FILES_ID);
    }

    /** One database per volume, opened on first use. */
    private final Map<String, DatabaseHelper> databases = new HashMap<>();

    /** The schema of the media database: the files table, its images and video views, the thumbnails. */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _size INTEGER, format INTEGER, parent INTEGER, date_added INTEGER, date_modified INTEGER,"
                    + " mime_type TEXT, title TEXT, description TEXT, _display_name TEXT, orientation INTEGER,"
                    + " latitude DOUBLE, longitude DOUBLE, datetaken INTEGER, mini_thumb_magic INTEGER,"
                    + " bucket_id TEXT, bucket_display_name TEXT, isprivate INTEGER, duration INTEGER,"
                    + " bookmark INTEGER, artist TEXT, album TEXT, resolution TEXT, tags TEXT, category TEXT,"
                    + " language TEXT, media_type INTEGER, storage_id INTEGER, is_drm INTEGER,"
                    + " width INTEGER, height INTEGER)");
            db.execSQL("CREATE VIEW images AS SELECT _id, _data, _size, _display_name, mime_type, title,"
                    + " date_added, date_modified, description, isprivate, latitude, longitude, datetaken,"
                    + " orientation, mini_thumb_magic, bucket_id, bucket_display_name, width, height"
                    + " FROM files WHERE media_type = 1");
            db.execSQL("CREATE VIEW video AS SELECT _id, _data, _display_name, _size, mime_type, date_added,"
                    + " date_modified, title, duration, artist, album, resolution, description, isprivate, tags,"
                    + " category, language, latitude, longitude, datetaken, mini_thumb_magic, bucket_id,"
                    + " bucket_display_name, bookmark, width, height FROM files WHERE media_type = 3");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER,"
                    + " kind INTEGER, width INTEGER, height INTEGER)");
            db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER,"
                    + " kind INTEGER, width INTEGER, height INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Database of the uri's volume ("external" or "internal"). */
    private SQLiteDatabase database(Uri uri) {
        String volume = uri.getPathSegments().get(0);
        if (!"internal".equals(volume)) {
            volume = "external";
        }
        synchronized (databases) {
            DatabaseHelper helper = databases.get(volume);
            if (helper == null) {
                helper = new DatabaseHelper(getContext(), "mediastore-" + volume + ".db");
                databases.put(volume, helper);
            }
            return helper.getWritableDatabase();
        }
    }

    private static int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return match;
    }

    /** Table or view a uri reads. */
    private static String table(int match) {
        switch (match) {
            case IMAGES_MEDIA:
            case IMAGES_MEDIA_ID:
                return "images";
            case VIDEO_MEDIA:
            case VIDEO_MEDIA_ID:
                return "video";
            case IMAGES_THUMBNAILS:
            case IMAGES_THUMBNAILS_ID:
                return "thumbnails";
            case VIDEO_THUMBNAILS:
            case VIDEO_THUMBNAILS_ID:
                return "videothumbnails";
            default:
                return "files";
        }
    }

    /** Table a uri writes: media rows live in the files table, under their media type. */
    private static String writeTable(int match) {
        String table = table(match);
        return table.equals("images") || table.equals("video") ? "files" : table;
    }

    /** Media type the rows of a uri have; -1 for the files and thumbnail uris, which hold any. */
    private static int mediaType(int match) {
        switch (match) {
            case IMAGES_MEDIA:
            case IMAGES_MEDIA_ID:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case VIDEO_MEDIA:
            case VIDEO_MEDIA_ID:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return -1;
        }
    }

    private static boolean isItem(int match) {
        return match == IMAGES_MEDIA_ID || match == VIDEO_MEDIA_ID || match == FILES_ID
                || match == IMAGES_THUMBNAILS_ID || match == VIDEO_THUMBNAILS_ID;
    }

    /** Selection arguments with the uri's row id in front, for the "_id = ?" the provider puts first. */
    private static String[] withId(Uri uri, int match, String[] selectionArgs) {
        if (!isItem(match)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    /**
     * The where clause of an update or delete in the write table: the uri's media type and row id,
     * then the caller's selection, each in parentheses.
     */
    private static String writeWhere(int match, String selection) {
        StringBuilder where = new StringBuilder();
        int mediaType = mediaType(match);
        if (mediaType != -1) {
            where.append("(media_type = ").append(mediaType).append(')');
        }
        if (isItem(match)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(_id = ?)");
        }
        if (selection != null && !selection.isEmpty()) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(selection).append(')');
        }
        return where.length() > 0 ? where.toString() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Uri query parameters such as limit, orig_id and blocking are ignored here; the real
        // provider honours them and makes a missing thumbnail on request.
        qb.setTables(table(match));
        if (isItem(match)) {
            qb.appendWhere("_id = ?");
        }
        // The selection goes into "WHERE (...)" and the sort order after "ORDER BY" as the caller wrote them.
        Cursor c = qb.query(database(uri), projection, selection, withId(uri, match, selectionArgs), null, null, sortOrder);
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        switch (match) {
            case IMAGES_MEDIA:
                return MediaStore.Images.Media.CONTENT_TYPE;
            case VIDEO_MEDIA:
                return MediaStore.Video.Media.CONTENT_TYPE;
            case IMAGES_MEDIA_ID:
            case VIDEO_MEDIA_ID:
            case FILES_ID:
                try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        return c.getString(0);
                    }
                }
                return null;
            case IMAGES_THUMBNAILS_ID:
            case VIDEO_THUMBNAILS_ID:
                return "image/jpeg";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        if (isItem(match)) {
            throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        String volume = uri.getPathSegments().get(0);
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        SQLiteDatabase db = database(uri);
        String table = writeTable(match);
        if (table.equals("files")) {
            int mediaType = mediaType(match);
            if (mediaType == -1) {
                // A files row is of the media type the caller gave, else of its mime type (or its name's).
                Integer given = values.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
                String mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
                String path = values.getAsString(MediaStore.MediaColumns.DATA);
                if (mimeType == null && path != null) {
                    mimeType = mimeTypeOf(new File(path).getName());
                }
                mediaType = given != null ? given : mediaTypeOf(mimeType);
            }
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
            fillFileValues(db, values, mediaType);
        }
        long rowId = db.insert(table, null, values);
        if (rowId <= 0) {
            return null;
        }
        Uri newUri;
        switch (match) {
            case IMAGES_MEDIA:
                newUri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), rowId);
                break;
            case VIDEO_MEDIA:
                newUri = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volume), rowId);
                break;
            case FILES:
                newUri = MediaStore.Files.getContentUri(volume, rowId);
                break;
            default:
                newUri = ContentUris.withAppendedId(uri, rowId);
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return newUri;
    }

    /**
     * Values the provider derives for a files row from its path, where the caller gave none: display
     * name, title, mime type, dates, size and parent folder; and, for pictures and videos, the bucket
     * (the folder the file is in).
     */
    private void fillFileValues(SQLiteDatabase db, ContentValues values, int mediaType) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null) {
            File file = new File(path);
            String name = file.getName();
            if (!values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            }
            if (!values.containsKey(MediaStore.MediaColumns.TITLE)) {
                int dot = name.lastIndexOf('.');
                values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
            }
            if (!values.containsKey(MediaStore.MediaColumns.MIME_TYPE) && !file.isDirectory()) {
                String mimeType = mimeTypeOf(name);
                if (mimeType != null) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                }
            }
            if (!values.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            }
            if (!values.containsKey(MediaStore.MediaColumns.SIZE) && file.isFile()) {
                values.put(MediaStore.MediaColumns.SIZE, file.length());
            }
            if (!values.containsKey(MediaStore.Files.FileColumns.PARENT)) {
                values.put(MediaStore.Files.FileColumns.PARENT, parentId(db, path));
            }
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                putBucket(values, path);
            }
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        // A picture or video without a taken time was taken when it was last modified.
        if (!values.containsKey(MediaStore.Images.ImageColumns.DATE_TAKEN)) {
            Long modified = values.getAsLong(MediaStore.MediaColumns.DATE_MODIFIED);
            if (modified != null && (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)) {
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, modified * 1000);
            }
        }
    }

    /** Bucket of a picture or video: the folder it is in, by a hash of its lower-case path and by name. */
    private static void putBucket(ContentValues values, String path) {
        File parent = new File(path).getParentFile();
        if (parent == null) {
            parent = new File("/");
        }
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, parent.toString().toLowerCase(Locale.ROOT).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
    }

    /**
     * Row id of the folder a path is in, adding a folder row (and those of the folders above it) when
     * it has none; 0 for a file at the top of the storage.
     */
    private long parentId(SQLiteDatabase db, String path) {
        String parentPath = new File(path).getParent();
        if (parentPath == null || parentPath.equals("/")
                || parentPath.equals(Environment.getExternalStorageDirectory().getPath())) {
            return 0;
        }
        try (Cursor c = db.query("files", new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{parentPath}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues folder = new ContentValues();
        folder.put(MediaStore.MediaColumns.DATA, parentPath);
        folder.put("format", FORMAT_ASSOCIATION);
        folder.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        folder.put(MediaStore.Files.FileColumns.PARENT, parentId(db, parentPath));
        folder.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        folder.put(MediaStore.MediaColumns.DATE_MODIFIED, new File(parentPath).lastModified() / 1000);
        return db.insert("files", null, folder);
    }

    /** Mime type of a file name by its extension, or null when unknown. */
    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(name);
    }

    /** Media type of a row by its mime type. */
    private static int mediaTypeOf(String mimeType) {
        if (mimeType == null) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        if (mimeType.startsWith("image/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        if (mimeType.startsWith("video/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        if (mimeType.startsWith("audio/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        ContentValues newValues = new ContentValues(values);
        String path = newValues.getAsString(MediaStore.MediaColumns.DATA);
        int mediaType = mediaType(match);
        // A picture or video moved to another path is in the bucket of its new folder.
        if (path != null && (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)) {
            putBucket(newValues, path);
        }
        int count = database(uri).update(writeTable(match), newValues, writeWhere(match, selection),
                withId(uri, match, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = database(uri);
        String table = writeTable(match);
        String where = writeWhere(match, selection);
        String[] args = withId(uri, match, selectionArgs);
        boolean thumbnails = !table.equals("files");
        // The files of deleted pictures, videos, songs and thumbnails go with their rows.
        try (Cursor c = db.query(table, thumbnails ? new String[]{MediaStore.MediaColumns.DATA}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE},
                where, args, null, null, null)) {
            while (c.moveToNext()) {
                String data = c.getString(0);
                int mediaType = thumbnails ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : c.getInt(1);
                if (data != null && (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)) {
                    new File(data).delete();
                }
            }
        }
        // Thumbnail rows of deleted pictures stay here; the real provider deletes them and their
        // files along with the picture.
        int count = db.delete(table, where, args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Opens the file of a media, file or thumbnail row (its _data path). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isItem(match(uri))) {
            throw new FileNotFoundException("No item at " + uri);
        }
        return openFileHelper(uri, mode);
    }
}
