/*
 * Queries the MediaStore on an RxJava io thread, fills caller-supplied lists with gallery entries,
 * then reports back on the main thread. Callers set the destination lists, item class, media type
 * and ad options through chained setters, then call load() for items or loadAlbums() for one entry
 * per bucket. load() reads a cursor in passes of fewer than 100 entries and groups items into
 * sections by a time label, giving each new label an id and a header. The cursor is kept between
 * passes so LoadMode.CONTINUE resumes it, and hasMore() reports whether rows remain. A shared
 * loading flag lets only one of load() or loadAlbums() run at a time, and both write the lists
 * while holding a shared lock.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.AlbumHeaderItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.AlbumItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ImageItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FilterItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.ItemInfo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.picker.PhotoItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaLoader {
    /**
     * Cursor of the current load() query. INIT replaces it, CONTINUE reads on from its position,
     * and it is nulled once read to the end, which makes hasMore() return false.
     */
    private Cursor cursor = null;

    /**
     * Callbacks of load(): onFirstItemLoaded fires from the background thread when an INIT pass
     * reaches its first kept row, and onLoadFinished fires on the main thread after each pass.
     */
    public interface OnLoadCallback {
        void onLoadFinished();
        void onFirstItemLoaded();
    }
    private OnLoadCallback loadCallback = null;

    /**
     * Callback of loadAlbums(), called on the main thread after the album list is filled.
     */
    public interface OnLoadedListener {
        void onLoaded();
    }
    private OnLoadedListener completeListener = null;

    private Context context = null;
    /**
     * Monitor held by both load() and loadAlbums() while they read the cursor and write dataList.
     */
    private final Object lock = new Object();

    public enum MediaType {
        IMAGES, VIDEOS, IMAGE_AND_VIDEO
    }

    public enum LoadMode {
        INIT, CONTINUE
    }

    public enum AddMode {
        ADD_WITH_UNIT, ADD_WITH_ARRAY_UNIT, ADD_WITH_LINE, ADD_WITH_CELL,ADD_WITH_LINE_FRONT_OF_HEADER,ADD_WITH_LINE_END_OF_SECTION,ADD_WITH_LINE_BEHIND_OF_HEADER;
        /**
         * Finds the constant by scanning values(). Any ordinal outside 0 to 6, such as -1 or 7,
         * falls back to ADD_WITH_UNIT.
         */
        public static AddMode fromOrdinal(int ordinal ){
            AddMode[] addMode = values();
            for(AddMode mode : addMode){
                if(mode.ordinal()==ordinal){
                    return mode;
                }
            }
            return ADD_WITH_UNIT;
        }
    }

    /**
     * Destination list, filled in place. Its elements are PhotoItem, ImageItem with AlbumItem ads,
     * ItemInfo or FilterItem depending on itemClass, so the unchecked casts below depend on the
     * list matching that choice.
     */
    private ArrayList<?> dataList;
    /**
     * Collects the headers of ImageItem sections, one per new time label.
     */
    private ArrayList<AlbumHeaderItem> headerList;

    /**
     * Compared directly with DATE_MODIFIED in addItem. At the default Long.MAX_VALUE no item is
     * newer, so nothing is marked new until setLastDate is called.
     */
    private long modifiedAfter = Long.MAX_VALUE;

    /**
     * Set here and not changed in the shown code, so each INIT query and each loadAlbums() empties
     * the destination lists first.
     */
    private boolean clearOnLoad = true;

    private boolean selectable = true;

    /**
     * A positive value is appended to the sort order as a LIMIT. The default -1 leaves the query
     * unbounded.
     */
    private int limit = -1;

    private MediaType mediaType = MediaType.IMAGES;

    public static String allAlbumName = "All Photos";
    private String todayLabel = "";

    /**
     * Holds the Class passed to setItemClass. addItem and loadAlbums compare it by identity to
     * choose which item type to build.
     */
    private Object itemClass = null;

    /**
     * Next id to hand out to a new time label, so the first section gets 1.
     */
    private int nextSectionId = 1;
    /**
     * Maps each time label to its section id. A label seen again, even in a later CONTINUE pass,
     * reuses its id and gets no second header.
     */
    private Map<String, Integer> sectionIds = new HashMap<>();
    private int sectionCount = 0;

    private boolean adEnabled = false;
    /**
     * Placement rule, read by insertAdIfNeeded for UNIT, ARRAY_UNIT and LINE and by addItem for
     * the three header-relative modes. The default ADD_WITH_CELL is checked by neither.
     */
    private AddMode addMode = AddMode.ADD_WITH_CELL;
    /**
     * List sizes at which ADD_WITH_ARRAY_UNIT requests an ad.
     */
    private int[] arrayUnits = {10,15,100,200,500};
    /**
     * Period that ADD_WITH_UNIT applies to the list size and ADD_WITH_LINE applies to cellCounter.
     */
    private int unitSize = 30;
    /**
     * Items in the current section since its header or since the last ad. An ad is placed only
     * when this is a multiple of 3.
     */
    private int rowCounter = 0;
    /**
     * Advanced each time rowCounter reaches a multiple of 3 within a section. ADD_WITH_LINE
     * requests an ad when it reaches a multiple of unitSize.
     */
    private int cellCounter = 0;
    /**
     * Set when a rule requests an ad and cleared once the ad is placed, so the request waits until
     * rowCounter allows it.
     */
    private boolean adPending = false;

    private AlbumItem.OnAdMissingListener adMissingListener;
    private AlbumHeaderItem.OnSelectAllClickListener selectAllListener;

    private boolean autoRefresh = true;
    /**
     * Bucket name that load() matches exactly. Null or empty loads every bucket.
     */
    private String bucketFilter = null;

    /**
     * Stays at -1 in the shown code, so the IMAGE_AND_VIDEO query uses the media-type selection.
     */
    private int parentId = -1;

    private LoadMode loadMode = LoadMode.INIT;

    /**
     * Shared by load() and loadAlbums(). While it is true, a second call of either returns at once
     * without loading.
     */
    private boolean loading = false;

    /**
     * Reset when each load() subscribes and incremented for each ImageItem marked new.
     */
    private int newItemCount = 0;

    /**
     * 생성자
     * @param context
     */
    public MediaLoader(Context context) {
        init(context);
    }

    /**
     * initialize class
     * @param context
     */
    private void init(Context context) {
        this.context = context;
        // Resolved once here and used as the search text of every header that addItem builds.
        todayLabel = context.getResources().getString(R.string.gallery_today);
        Logger.error("testtt2 "+AddMode.ADD_WITH_ARRAY_UNIT.ordinal()+" "+AddMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal());
    }

    /**
     * set if create albumheader class select all button.
     * @param selectable
     */
    public MediaLoader setSelectable(boolean selectable) {
        // Read only when ImageItem headers are built, to show or hide their select button.
        this.selectable = selectable;
        return this;
    }

    /**
     * set ad missing listener
     * @param adMissingListener
     */
    public MediaLoader setOnAdMissingListener(AlbumItem.OnAdMissingListener adMissingListener) {
        this.adMissingListener = adMissingListener;
        return this;
    }

    /**
     * set destination(bucket) list
     * @param dataList
     */
    public MediaLoader setItems(ArrayList<?> dataList) {
        // Kept by reference. load() and loadAlbums() clear and fill this same list from a
        // background thread.
        this.dataList = dataList;
        return this;
    }

    /**
     * set destination header
     * @param headerList
     */
    public MediaLoader setHeaders(ArrayList<AlbumHeaderItem> headerList) {
        this.headerList = headerList;
        return this;
    }

    /**
     * set select all listener
     * @param selectAllListener
     */
    public MediaLoader setOnSelectAllClickListener(AlbumHeaderItem.OnSelectAllClickListener selectAllListener) {
        this.selectAllListener = selectAllListener;
        return this;
    }

    /**
     * set the modified time after which items are marked as new
     * @param modifiedAfter
     */
    public MediaLoader setLastDate(long modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
        return this;
    }

    /**
     * set media type( Image, Video, Image And Video)
     * @param mediaType
     */
    public MediaLoader setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * set load mode( Init : first load, Continue : continue load)
     * @param loadMode
     */
    public MediaLoader setLoadMode(LoadMode loadMode) {
        // CONTINUE needs a cursor left open by an earlier load() on this same instance.
        this.loadMode = loadMode;
        return this;
    }

    /**
     * set item class ( PhotoItem, ImageItem, ItemInfo)
     * @param itemClass
     */
    public MediaLoader setItemClass(Class itemClass) {
        this.itemClass = itemClass;
        return this;
    }

    /**
     * set ad usable or not, and how to ad things
     * @param adEnabled
     * @param addMode
     */
    public MediaLoader setAd(boolean adEnabled, AddMode addMode) {
        this.adEnabled = adEnabled;
        this.addMode = addMode;
        return this;
    }

    /**
     * set interface class that has first item and load finished events
     * @param loadCallback
     */
    public MediaLoader setLoadCallback(OnLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
        return this;
    }

    /**
     * set interface class that has load complete event
     * @param completeListener
     */
    public MediaLoader setCompleteListener(OnLoadedListener completeListener) {
        this.completeListener = completeListener;
        return this;
    }

    /**
     * set bucket filtering(searching for bucket name)
     * @param bucketFilter
     */
    public MediaLoader setAlbumName(String bucketFilter) {
        this.bucketFilter = bucketFilter;
        return this;
    }

    /**
     * load media items async
     */
    public void load() {
        // Returns quietly while a pass or an album load is running, so the call is dropped, not
        // queued.
        if(loading)
            return;
        Logger.error(""+loadMode+" "+mediaType);
        loading = true;
        // Only one load runs at a time. The flag is cleared in onNext and in onError.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                // Setup errors are thrown inside subscribe and so arrive in onError, which clears
                // the loading flag without calling any callback.
                if (dataList == null) {
                    throw new NullPointerException("mDataList is null");
                }
                if (itemClass == null) {
                    throw new NullPointerException("mArrayClass is null");
                }

                // After an INIT pass that found fewer than 100 rows, or a CONTINUE pass that
                // reached the end, cursor is null and hasMore() is false, so a CONTINUE load fails
                // here.
                if (loadMode == LoadMode.CONTINUE && cursor == null) {
                    throw new NullPointerException("CONTINUE Mode,but mCursor is null");
                }
                if (loadMode == LoadMode.INIT) {
                    Uri contentUri = null;
                    String[] projection = null;
                    String whereClause = null;
                    String sort = null;
                    // Each branch picks the table, columns and selection. TITLE and SIZE are
                    // requested only for images, MEDIA_TYPE only for the combined query, and the
                    // combined query has no bucket column.
                    if (mediaType == MediaType.IMAGES) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE};
                        // Escape single quotes so bucket names containing them don't break the query
                        whereClause = (bucketFilter == null || bucketFilter.isEmpty()) ? null : MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = '" + bucketFilter.replace("'", "''") + "'";
                        // Newest first by date taken, then by date modified, then by date added.
                        sort = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media.DATE_MODIFIED + " DESC, " + MediaStore.Images.Media.DATE_ADDED + " DESC";
                    } else if (mediaType == MediaType.VIDEOS) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};
                        // Escape single quotes so bucket names containing them don't break the query
                        whereClause = (bucketFilter == null || bucketFilter.isEmpty()) ? null : MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = '" + bucketFilter.replace("'", "''") + "'";
                        sort = MediaStore.Video.Media.DATE_TAKEN + " DESC, " + MediaStore.Video.Media.DATE_MODIFIED + " DESC, " + MediaStore.Video.Media.DATE_ADDED + " DESC";
                    } else {
                        // The Files table holds every file, so the media-type selection below
                        // narrows it to images and videos.
                        contentUri = MediaStore.Files.getContentUri("external");
                        projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED};
                        whereClause = (parentId > -1) ? " AND " + MediaStore.Files.FileColumns.PARENT + " = " + parentId : MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        sort = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " + MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
                    }
                    sort = (limit > 0) ? sort + " LIMIT " + limit : sort;
                    // Runs on the io thread. The cursor is kept in the field so that later
                    // CONTINUE passes read on from it.
                    cursor = context.getContentResolver().query(contentUri, projection, whereClause, null, sort);
                    // Clearing the section map and restarting ids at 1 keeps section ids in step
                    // with the emptied lists. CONTINUE skips this step, so its items join the
                    // existing sections.
                    if (clearOnLoad) {
                        dataList.clear();
                        if (headerList != null)
                            headerList.clear();
                        sectionIds.clear();
                        nextSectionId = 1;
                    }
                    Logger.error("cursor load " + cursor.getCount());
                }
                // Columns are looked up by name, and Images, Video and Files share these names. A
                // column missing from the chosen projection gives -1, which the code below checks
                // before reading.
                int bucketIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int pathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int timeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                int keyIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int titleIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
                int typeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int sizeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                // Counts kept rows and placed ads in this pass. Rows skipped by the checks below
                // do not advance it.
                int index = 0;

                synchronized (lock) {
                    // Ad counters restart with each pass, CONTINUE passes included.
                    resetCounters();
                    while (cursor.moveToNext()) {
                        String imagePath = "";
                        if (pathIndex != -1)
                            imagePath = cursor.getString(pathIndex);
                        String bucket = "";
                        // Without a bucket column, the folder is the second-to-last path segment,
                        // so /a/DCIM/Camera/x.jpg gives Camera.
                        if (bucketIndex == -1 && imagePath != null) {
                            String[] t = imagePath.split("/");
                            bucket = t[t.length - 2];
                        } else
                            bucket = cursor.getString(bucketIndex);
                        if (bucket == null)
                            bucket = "";
                        // Skip buckets whose names come URL-encoded
                        if(bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F")){
                            Logger.error("!!!! pass bucket="+bucket);
                            continue;
                        }
                        // GIF files are left out, judged only by the path ending in lower-case
                        // gif.
                        if(imagePath != null && imagePath.endsWith("gif")){
                            Logger.error("!!!! pass gif");
                            continue;
                        }
                        // Rows reporting a size of 0 are skipped. Only the image query has the
                        // size column.
                        if(sizeIndex != -1 && cursor.getInt(sizeIndex) == 0){
                            Logger.error("!!!! pass size 0");
                            continue;
                        }
                        // Incremented after the checks above, so the 100 limit and the first-item
                        // callback count only rows that passed them. A video dropped further down
                        // still counts.
                        index++;

                        // Runs on the io thread inside subscribe, so a callback that touches views
                        // must switch to the main thread itself.
                        if(index == 1 && loadMode == LoadMode.INIT && loadCallback != null)
                            loadCallback.onFirstItemLoaded();

                        // A pass stops once the counter reaches 100, so at most 99 entries are
                        // added per pass. The cursor stays where it stopped, so CONTINUE can go on
                        // from there: this row is stepped back over, so the next pass reads it.
                        if (index == 100) {
                            cursor.moveToPrevious();
                            break;
                        }
                        String timeLabel = "";
                        long dateModified = 0L;
                        if (timeIndex != -1) {
                            dateModified = cursor.getLong(timeIndex);
                            // Items without a time column all share the empty label and so fall
                            // into one section.
                            timeLabel = AppUtil.paserTimeToYM(dateModified);
                        }

                        int key = -1;
                        if (keyIndex != -1) {
                            key = cursor.getInt(keyIndex);
                        }

                        String title = "";
                        if (titleIndex != -1) {
                            title = cursor.getString(titleIndex);
                        }

                        boolean isVideo  = false;
                        long duration = -1;
                        int width = 0, height = 0, rotate = 0;
                        // The combined query decides per row from MEDIA_TYPE, and the local int
                        // here shadows the mediaType field. The else branch reads the field
                        // instead and treats every row of a VIDEOS query as video.
                        if (typeIndex != -1) {
                            int mediaType = cursor.getInt(typeIndex);
                            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                isVideo = true;
                            }
                        } else {
                            if (mediaType == MediaType.VIDEOS) {
                                isVideo = true;
                            }
                        }

                        if(isVideo){
                            try{
                                // Video duration, size and rotation come from the file itself, not
                                // the cursor, using one retriever per video on the io thread.
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                mmr.setDataSource(imagePath);
                                String durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                String widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String heithgStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String rotateDregree = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                // A missing duration makes parseLong throw NumberFormatException,
                                // which the RuntimeException handler below turns into a skip.
                                duration = Long.parseLong(durationString);
                                if(duration > 0) {
                                    // Rounds milliseconds to whole seconds, so 1500 becomes 2 and
                                    // 1499 becomes 1.
                                    duration = Math.round(((float) (duration / 1000.0f)));
                                    if(widthStr != null)
                                        width = Integer.parseInt(widthStr);
                                    if(heithgStr != null)
                                        height = Integer.parseInt(heithgStr);
                                    if(rotateDregree != null)
                                        rotate = Integer.parseInt(rotateDregree);
                                    Logger.error("query video : " + width + " " + height + " "+ rotateDregree+" " +duration);
                                }else{
                                    // A duration of 0 or less drops the video from the list.
                                    Logger.error("query video abnormal pass!");
                                    continue;
                                }
                            }catch (RuntimeException re){
                                // videos whose metadata can't be read are skipped
                                continue;
                            }
                        }

                        // The first item with a label gets a new id and a header, and later items
                        // reuse that id. For labels A, A, B the items get sections 1, 1, 2, and
                        // nextSectionId ends at 3.
                        boolean alreadyAdded = sectionIds.containsKey(timeLabel);
                        // Called before the id is stored, so the counters can see whether this
                        // item opens a section.
                        updateRowCounters(!alreadyAdded);
                        if (!alreadyAdded) {
                            sectionIds.put(timeLabel, nextSectionId);
                            nextSectionId++;
                        }

                        // For a new label, nextSectionId - 1 is the id just assigned. For an
                        // existing label, addItem looks the id up in sectionIds instead.
                        addItem(imagePath, dateModified, timeLabel, key, title, bucket, alreadyAdded, nextSectionId - 1,duration,width,height,rotate);
                        // Runs after the item is added, so an ad lands behind it. The returned
                        // index includes the ad, so ads also count toward the 100 limit of the
                        // pass.
                        index = insertAdIfNeeded(index, timeLabel);
                    }
                }
                // A single placeholder value signals the end of the pass, and the observer reacts
                // only to the signal.
                e.onNext(new Object());
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()) // 백그라운드 스케줄러.
                .observeOn(AndroidSchedulers.mainThread()) // UI 스케줄러
        .subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe runs on the calling thread before subscribe is scheduled on io. For
                // INIT, the previous pass's cursor is therefore closed before the new query
                // replaces it.
                if (loadMode == LoadMode.INIT && cursor != null)
                    cursor.close();
                newItemCount = 0;
            }

            @Override
            public void onNext(Object o) {
                Logger.error("Result : " + ((CameraSettings.photoNames!=null)?CameraSettings.photoNames.size():"LoadComplete!!"));
                if (loadMode == LoadMode.INIT) {
                    // An INIT query with fewer than 100 rows has been read through in one pass, so
                    // its cursor is released. With 60 rows the cursor becomes null and hasMore()
                    // returns false, while 250 rows keep it open for CONTINUE.
                    if ((cursor != null && !cursor.isClosed()) && cursor.getCount() < 100) {
                        cursor.close();
                        cursor = null;
                    }
                } else {
                    if (cursor != null && !cursor.isClosed()) {
                        // A CONTINUE pass that stopped on the last row, or ran past it, has
                        // nothing left, so the cursor is closed and nulled.
                        if (cursor.isLast()) {
                            cursor.close();
                            cursor = null;
                        }

                        if (cursor != null && cursor.isAfterLast()) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
                if (loadCallback != null)
                    loadCallback.onLoadFinished();
                // Cleared only after onLoadFinished has run, so a load() started from inside that
                // callback returns at once.
                loading = false;
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("Error : " + e.getLocalizedMessage());
                // An error ends the pass without onLoadFinished. Only the flag is cleared, and the
                // cursor is left as it was.
                loading = false;
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * load album (bucket) list async
     */
    public void loadAlbums() {
        // Shares the loading flag with load(), so neither starts while the other is running.
        if(loading)
            return;
        loading = true;
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                if (dataList == null) {
                    throw new NullPointerException("mDataList is null");
                }
                if (itemClass == null) {
                    throw new NullPointerException("mArrayClass is null");
                }
                Uri contentUri = null;
                String[] projection = null;
                String selection = null;
                String sort = null;
                if (mediaType == MediaType.IMAGES) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The selection ends with ") GROUP BY (" so that, once the provider wraps the
                    // selection in parentheses, the query returns one row per bucket. Column 2,
                    // the count entry, then holds each bucket's row count.
                    projection = new String[]{"DISTINCT " + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, "count(" + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + ")"};
                    selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
                    sort = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media.DATE_MODIFIED + " DESC, " + MediaStore.Images.Media.DATE_ADDED + " DESC";
                } else if (mediaType == MediaType.VIDEOS) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{"DISTINCT " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, "count(" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ")"};
                    selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                    sort = MediaStore.Video.Media.DATE_TAKEN + " DESC, " + MediaStore.Video.Media.DATE_MODIFIED + " DESC, " + MediaStore.Video.Media.DATE_ADDED + " DESC";
                } else {
                    // The combined query groups by parent folder id, not bucket name. It has no
                    // bucket column, so names come from the path below.
                    contentUri = MediaStore.Files.getContentUri("external");
                    projection = new String[]{"DISTINCT " + MediaStore.Files.FileColumns.PARENT, MediaStore.Files.FileColumns.DATA, "count(" + MediaStore.Files.FileColumns.PARENT + ")"};
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.PARENT + " IS NOT NULL) GROUP BY (" + MediaStore.Files.FileColumns.PARENT;
                    sort = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " + MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
                }
                // This cursor is local and closed at the end, so loading albums leaves the field
                // cursor and hasMore() untouched.
                Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, null, sort);
                if (clearOnLoad) {
                    dataList.clear();
                    if (headerList != null)
                        headerList.clear();
                }

                Logger.error("cursor load " + cursor.getCount());
                int bucketIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int pathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int parentIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
                int index = 0;
                synchronized (lock) {
                    int totalCount = 0;
                    while (cursor.moveToNext()) {
                        // DATA is in every projection here, so pathIndex is read without a -1
                        // check. With grouping, it is the path of one row of the bucket, which
                        // becomes the entry's title.
                        String imagePath = cursor.getString(pathIndex);
                        String bucket = "";
                        if (bucketIndex == -1) {
                            String[] t = imagePath.split("/");
                            bucket = t[t.length - 2];
                        } else
                            bucket = cursor.getString(bucketIndex);
                        if (bucket == null)
                            bucket = "";
                        // Skip buckets whose names come URL-encoded
                        if(bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F")){
                            Logger.error("!!!! pass bucket="+bucket);
                            continue;
                        }

                        int parent = -1;
                        if (parentIndex != -1) {
                            parent = cursor.getInt(parentIndex);
                        }
                        int itemCount = 0;
                        // Column 2 is the count entry of the projection. A null count leaves 0.
                        if (!cursor.isNull(2)) {
                            itemCount = cursor.getInt(2);
                        }

                        // Only FilterItem gets album entries. With any other itemClass the loop
                        // reads the rows but adds nothing.
                        if (itemClass == FilterItem.class) {
                            // Before the first kept bucket, an all-albums entry named allAlbumName
                            // is inserted at position -1 and titled with that bucket's path. Its
                            // count is filled in after the loop.
                            if (index == 0) {
                                FilterItem item2 = new FilterItem();
                                item2.position = -1;
                                item2.setDescription(allAlbumName);
                                item2.setTitle(imagePath);
                                ((ArrayList<FilterItem>) dataList).add(item2);
                                index++;
                            }

                            // The count is added before the GIF check, so a bucket holding a
                            // single GIF is left out of the list but still counts toward the
                            // total. Buckets of 12, one GIF and 5 give entries of All 18, 12 and
                            // 5.
                            totalCount += itemCount;
                            index++;

                            if(itemCount == 1 && imagePath != null && imagePath.endsWith("gif")){
                                Logger.error("!!!! pass gif");
                                continue;
                            }

                            FilterItem item = new FilterItem();
                            // position holds the parent folder id, or -1 when the query has no
                            // parent column.
                            item.position = parent;
                            item.setDescription(bucket);
                            item.setTitle(imagePath);
                            item.setLevel(itemCount);
                            ((ArrayList<FilterItem>) dataList).add(item);
                        }
                        Logger.error(dataList.size()+" / "+imagePath +" "+bucket);
                    }

                    if (itemClass == FilterItem.class) {
                        // The total is set only when at least one bucket entry follows the
                        // all-albums entry.
                        if (dataList.size() > 1) {
                            ((FilterItem) dataList.get(0)).setLevel(totalCount);
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
                e.onNext(new Object());
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()) // 백그라운드 스케줄러.
                .observeOn(AndroidSchedulers.mainThread()) // UI 스케줄러
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        // Runs on the main thread once the list is filled.
                        if(completeListener != null){
                            completeListener.onLoaded();
                        }
                        // Cleared after onLoaded, so a loadAlbums() or load() called inside that
                        // callback returns without loading.
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("Error : " + e.getLocalizedMessage());
                        loading = false;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * if cursor has next
     */
    public boolean hasMore() {
        // Rows remain only when the cursor sits before its last row. On the last row, past it, or
        // with no cursor, the result is false. After a pass that stopped at its 100th kept row,
        // the stepped-back cursor sits before that row, so this returns true.
        if (cursor != null) {
            if (cursor.isLast())
                return false;
            if (!cursor.isAfterLast())
                return true;
        }
        return false;
    }

    /**
     * get count of items in the uri destination modified after date
     * @param context
     * @param uri
     * @param date
     * @return
     */
    public static int countModifiedSince(Context context, Uri uri, long date) {
        // Returns 0 for a null context or uri, a null or empty cursor, or any exception.
        if (context == null)
            return 0;
        if (uri == null)
            return 0;
        try {
            String[] projection = {"count(*)"};
            // Counts rows whose DATE_MODIFIED is strictly greater than date, so date must be in
            // that column's unit, seconds since the epoch.
            String selection = MediaStore.Images.ImageColumns.DATE_MODIFIED + " > " + date;
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(0);
                    cursor.close();
                    Logger.error("uri " + uri.toString() + " count : " + count);
                    return count;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * add item that match type to dataList
     * @param path
     * @param modified
     * @param label
     * @param key
     * @param title
     * @param bucket
     * @param existLabel
     * @param position
     * @param duration
     * @param width
     * @param height
     * @param rotation
     */
    private void addItem(String path, long modified, String label, int key, String title, String bucket, boolean existLabel, int position, long duration, int width, int height, int rotation) {
        // Starts as the row id. An ad entry built below takes key + 1 as its id.
        int index = key;
        // For PhotoItem, the section id goes into count, and only a section's first item carries a
        // header, which is not added to headerList.
        if (itemClass == PhotoItem.class) {
            PhotoItem<Object> item = new PhotoItem<Object>(key, null);
            item.imagePath = path;
            item.dateModified = String.valueOf(modified);
            item.setSubtitle(label);
            item.itemId = key;
            item.bucketName = bucket;

            if (!existLabel) {
                AlbumHeaderItem header = new AlbumHeaderItem(position, context);
                header.setSearchText(todayLabel);
                header.setTitle(label);
                item.count = position;
                item.setHeader(header);
            } else
                item.count = sectionIds.get(label);
            ((ArrayList<PhotoItem<Object>>) dataList).add(item);

        } else if (itemClass == ImageItem.class) {
            ImageItem item = new ImageItem(index, null);
            item.path = path;
            item.dateTaken = String.valueOf(modified);
            item.setSectionTitle(label);
            item.groupKey = key;
            item.bucketName = bucket;
            item.title = title;
            try{
                // DATE_MODIFIED is compared after a round trip through its string form. A
                // modifiedAfter of 0 or less marks nothing as new.
                if(modifiedAfter>0 && Long.parseLong(item.dateTaken)>modifiedAfter){
                    item.isNew = true;
                    newItemCount++;
                }
            }catch (NumberFormatException ne){
                ne.printStackTrace();
            }
            // Only videos have a duration above -1, so only videos get size and rotation set here.
            if(duration>-1){
                item.duration = duration;
                item.width = width;
                item.height = height;
                item.rotation = rotation;
            }

            if (!existLabel) {
                if (adEnabled) {
                    // With ads on, a new section may get an ad ahead of its first item, spaced by
                    // CameraSettings.beautyLevel. With a value of 3, FRONT_OF_HEADER fires for
                    // sections 1, 4 and 7, and END_OF_SECTION fires for sections 2, 5 and 8.
                    if (addMode == AddMode.ADD_WITH_LINE_FRONT_OF_HEADER && (position - 1) % CameraSettings.beautyLevel == 0) {
                        index++;
                        AlbumItem adItem = new AlbumItem(index,R.layout.layout_ad);
                        adItem.setMissingListener(adMissingListener);
                        adItem.setAdPadding(position);
                        adItem.setTag(label);
                        ((ArrayList<AlbumItem>) dataList).add(adItem);
                    }else if (addMode == AddMode.ADD_WITH_LINE_END_OF_SECTION && position > 1 && (position + 1) % CameraSettings.beautyLevel == 0) {
                        index++;
                        AlbumItem adItem = new AlbumItem(index,R.layout.layout_ad);
                        adItem.setMissingListener(adMissingListener);
                        adItem.setAdPadding(position);
                        adItem.setTag(label);
                        ((ArrayList<AlbumItem>) dataList).add(adItem);
                    }
                }
                // Each new section's header goes into headerList, not dataList. The item keeps a
                // reference to the header unless a behind-header ad takes it as its delegate.
                AlbumHeaderItem header = new AlbumHeaderItem(position, context);
                header.setSelectButtonVisible(selectable);
                header.setSearchText(todayLabel);
                header.setTitle(label);
                header.setClickListener(selectAllListener);
                // headerList is written without a null check, so ImageItem loads need
                // setHeaders.
                headerList.add(header);
                // BEHIND_OF_HEADER uses the same spacing as FRONT_OF_HEADER. Its ad is built after
                // the header and holds it as delegate, and in that case the item is not given the
                // header.
                if (adEnabled && addMode == AddMode.ADD_WITH_LINE_BEHIND_OF_HEADER && (position-1) % CameraSettings.beautyLevel == 0){
                    index++;
                    AlbumItem adItem = new AlbumItem(index, R.layout.layout_ad);
                    adItem.setMissingListener(adMissingListener);
                    adItem.setAdPadding(position);
                    adItem.setTag(label);
                    adItem.setDelegate(header);
                    ((ArrayList<AlbumItem>) dataList).add(adItem);
                }else {
                    item.setHeader(header);
                }
                // position here is the new section id. Later items of the section take theirs from
                // sectionIds.
                item.setPosition(position);
            } else
                item.setPosition(sectionIds.get(label));
            ((ArrayList<ImageItem>) dataList).add(item);
        } else if (itemClass == ItemInfo.class) {
            // ItemInfo gets the row id as index, the path as label, and the modified time as text
            // in path.
            ItemInfo info = new ItemInfo();
            info.index = key;
            info.label = path;
            info.path = String.valueOf(modified);
            ((ArrayList<ItemInfo>) dataList).add(info);
        }
    }

    /**
     * reset counters
     */
    private void resetCounters(){
        // The counters matter only when ads are on. cellCounter starts at 1, so ADD_WITH_LINE's
        // first request comes after unitSize - 1 advances.
        if(adEnabled){
            cellCounter = 1;
            rowCounter = 0;
            adPending = false;
        }
    }

    /**
     *update counter
     * @param newSection
     */
    private void updateRowCounters(boolean newSection){
        if(adEnabled){
            // A section's items give rowCounter 1, 2, 3, 4 and so on, and cellCounter advances by
            // one at 3 and at 6.
            if(newSection){
                rowCounter = 1;
            }else{
                rowCounter++;
                if(rowCounter % 3 == 0)
                    cellCounter++;
            }
        }
    }

    /**
     * insert ad'ing per position
     * @param index
     * @param label
     * @return
     */
    private int insertAdIfNeeded(int index,String label){
        if(adEnabled){
            if(!adPending){
                // ADD_WITH_UNIT requests an ad whenever the list size, ads included, is a multiple
                // of unitSize, such as 30 or 60 entries.
                if(addMode == AddMode.ADD_WITH_UNIT && dataList.size() % unitSize == 0){
                    adPending = true;
                } else if(addMode == AddMode.ADD_WITH_ARRAY_UNIT){
                    for(int u : arrayUnits){
                        if(u == dataList.size()){
                            adPending = true;
                            break;
                        }
                    }
                }else if(addMode == AddMode.ADD_WITH_LINE && cellCounter % unitSize == 0){
                    // ADD_WITH_LINE requests an ad when cellCounter reaches a multiple of
                    // unitSize, then restarts the counter at 1.
                    adPending = true;
                    cellCounter = 1;
                }
            }
            if(adPending){
                // A pending ad waits until rowCounter is a multiple of 3. A request made on a
                // section's first item is placed after its third item, and placing it resets
                // rowCounter to 0.
                if(rowCounter % 3 == 0) {
                    index++;
                    AlbumItem adItem = new AlbumItem(index,R.layout.layout_ad);
                    // The ad carries the newest section id as its padding value and the label of
                    // the item it follows.
                    adItem.setAdPadding(nextSectionId - 1);
                    adItem.setTag(label);
                    ((ArrayList<AlbumItem>) dataList).add(adItem);
                    rowCounter = 0;
                    adPending = false;
                }
            }
        }
        return index;
    }

    /**
     * set null to property
     */
    public void cancel(){
        // After cancel(), the context is null, so a later load would fail when it queries.
        loadCallback = null;
        context = null;
        if(cursor != null)
            cursor.close();
    }

}
