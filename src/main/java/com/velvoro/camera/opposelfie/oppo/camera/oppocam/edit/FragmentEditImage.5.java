package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.AlbumItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentAlbumDetail;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentGridAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.StorageUtils;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback, StartPointSeekBar.OnSeekBarChangeListener {
    private ConstraintLayout beautyLayout;
    private ScaleTextView infoLabel;
    private ScaleTextView okLabel;
    private ScaleTextView saveLabel;
    private ScaleTextView cancelLabel;
    private ScaleTextView resetLabel;
    private ScaleTextView undoLabel;
    private ScaleTextView redoLabel;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private EditController editController;
    private TextView titleText;
    private boolean hasChanges2;
    private Uri editImageUri;
    private boolean fromAlbum;
    private boolean hasPendingUri;
    private boolean isSaving;
    private Uri pendingUri;
    private boolean fromEdit;
    private String guideName;
    private ImageView logoView;
    private LogoDateManager logoController;
    private ConfirmCancelListener listener;
    public FinishListener closeCallback;
    private EditSaveListener editListener2;
    private View rootView;
    private EngineView engineView;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private ScaleTextView titleLabel;
    private CustomHorizontalScrollView mainScrollView;
    private CustomHorizontalScrollView subScrollView;
    private ConstraintLayout sidePanel;

    private float logoScale = 1.f;
    private boolean logoEnabled = true;
    private boolean needsRefresh = false;

    private Uri toShareUri(Uri inputFileUri){
        // Below Nougat the input URI is returned unchanged. From Nougat on it is turned into a
        // FileProvider content URI under the package's ".provider" authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            String sdCardPath = StorageUtils.getSecondaryStoragePath(getActivity());
            // A string containment test on the whole URI decides the branch; any URI text holding
            // the secondary storage path counts as SD card.
            boolean isSdcard = inputFileUri.toString().contains(sdCardPath);
            Logger.error("tomas Nougat file share, is from Sd ? " + isSdcard);

            if(isSdcard){ // file on SD card: copy it into the cache and share that copy

                // Only a ".png" ending keeps PNG; every other input is copied as ".jpg".
                String fileExtention = ".jpg";
                if(inputFileUri.toString().endsWith(".png"))
                {
                    fileExtention = ".png";
                }
                if(copyToCache(getActivity(),inputFileUri,fileExtention)){
                    // The cache copy always has the same name plus extension, so each share
                    // overwrites the previous copy.
                    inputFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".provider", new File(getActivity().getCacheDir(), "/sharedPicture"+fileExtention));
                } else {
                    // On copy failure the original file URI is returned unchanged.
                    Logger.error("tomas fail to create file");

                }

            } else { // private path conversion - just use content uri

                // Splitting on the external storage root keeps only the part after it. For
                // "/storage/emulated/0/DCIM/a.jpg" the last piece is "/DCIM/a.jpg", which is then
                // rebuilt as a file under that root for the provider.
                String[] splitUri = inputFileUri.toString().split(Environment.getExternalStorageDirectory().toString());
                if(splitUri != null && splitUri.length > 0 ) {
                    inputFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".provider", new File(Environment.getExternalStorageDirectory(), splitUri[splitUri.length - 1]));
                } else {
                    Logger.error("tomas fail to make content uri");
                }
            }

            Logger.error("tomas converted uri : " + inputFileUri);
        }

        return inputFileUri;

    }

    private void saveOrExit() {
        // Album edits and edits with the logo off ask through a dialog first. Other cases save at
        // once.
        if (fromAlbum || !logoEnabled) {
            showSaveDialog();
        } else {
            startSave();
        }
    }

    private void saveEditedImage() {

        if (CameraSettings.lastImagePath != null) {
            editImageUri = getMediaUriForPath(CameraSettings.lastImagePath);
        }


        // With the logo on and not from the album, this only restores the UI. No save is issued on
        // this path.
        if (!fromAlbum && logoEnabled) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            setRippleListeners(true);
        } else {
            Logger.error("start " + (CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled()));
            if (CameraSettings.lastBitmap != null && (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled())) {


                long currentTime = System.currentTimeMillis();
                Logger.error("datataken : " + currentTime);
                // With the logo off, the path, output name and time stamp are taken from the last
                // image URI. The MediaStore _ID is stored in frameCount when the path is already
                // indexed.
                if(!logoEnabled){
                    File file = new File(CameraSettings.lastImageUri.getPath());
                    CameraSettings.lastImagePath = file.getPath();
                    CameraSettings.outputPath = file.getName();
                    CameraSettings.videoPath = String.valueOf(currentTime);

                    Uri uri = Uri.parse(file.getPath());
                    String imagePath = uri.getPath();

                    Cursor cur = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{imagePath}, null);
                    // The cursor is closed only when it has rows; an empty cursor is left open.
                    if(cur != null && cur.getCount() > 0){
                        cur.moveToNext();
                        CameraSettings.frameCount = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
                        cur.close();

                    }
                }
                // The logo is stamped only when the logo view is visible. Save info is null when
                // no logo controller exists.
                editController.save(getActivity(), currentTime, CameraSettings.lastBitmap, getActivity().getContentResolver()
                        , (CameraSettings.isHdr ? CameraSettings.lastLocation : null), CameraSettings.lastImagePath
                        , CameraSettings.outputPath, (logoController != null? logoController.getSaveInfo():null), logoScale, CameraSettings.videoPath, logoView != null && logoView.getVisibility() == View.VISIBLE);
            } else {
                Logger.errorWithArgs("TAG", "!#!# C.imgBitmap is null");
            }
        }
    }

    private void saveImageToStorage() {
        Logger.error("saveImage start " + (CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled()));
        // Without the engine view the save is reported as failed. It is posted so the callback
        // runs after this method returns.
        if (engineView == null) {
            Logger.errorWithArgs("TAG", "!#!# saveImage() mGPUImageView is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageSaved(null, CameraSettings.lastBitmap);
                }
            });
            return;
        }

        // A missing or recycled shared bitmap is reported as a failed save on the handler rather
        // than throwing here.
        if (CameraSettings.lastBitmap == null || (CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled())) {
            Logger.errorWithArgs("TAG", "!#!# saveImage() C.imgBitmap is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageSaved(null, CameraSettings.lastBitmap);
                }
            });
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        long currentTime = System.currentTimeMillis();
        String output = EditController.buildFileName(currentTime);

        Logger.error("datataken : " + currentTime);
        if (output != null && !output.isEmpty()) {
            // A built name lacking ".png" or ".jpg" gets ".jpg"; a null or empty name is passed on
            // as is.
            if (!output.endsWith(".png") && !output.endsWith(".jpg")) {
                output += ".jpg";
            }
        }
        // Location is only attached when isHdr is set; both calls are otherwise identical.
        if (CameraSettings.isHdr) {
            editController.save(CameraSettings.lastBitmap, getActivity().getContentResolver(),
                    output, currentTime, CameraSettings.lastLocation, CameraSettings.defaultDirPath,
                    output, this, (logoController != null? logoController.getSaveInfo():null), logoScale, logoView != null && logoView.getVisibility() == View.VISIBLE);
        } else {
            editController.save(CameraSettings.lastBitmap, getActivity().getContentResolver(),
                    output, currentTime, null, CameraSettings.defaultDirPath,
                    output, this, (logoController != null? logoController.getSaveInfo():null), logoScale, logoView != null && logoView.getVisibility() == View.VISIBLE);
        }
        // Shared resources are recycled right after the save call is issued. Anything the save
        // still needs must not be among them.
        ResourceRecycler.recycleAll();
    }

    private void startSave() {

        saveImageToStorage();
    }

    /**
     * The content URI found or inserted here is only assigned to the local parameter, so callers
     * see no result. A missing file ends the method without inserting.
     */
    private void registerMediaUri(Uri uri){
        try {
            if(uri != null) {
                File file = null;
                file = new File(uri.getPath());

                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                         new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                        new String[]{file.getPath()}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    uri = Uri.withAppendedPath(baseUri, "" + id);
                    cursor.close();

                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        uri = (getContext()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    } else {
                        return;
                    }
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the MediaStore content URI for a path. When the path is not indexed but the file
     * exists, a new row is inserted. It returns null for a null path, a missing file, or any
     * exception.
     */
    private Uri getMediaUriForPath(String path){
        try {
            if (path != null) {
                File file = null;
                file = new File(path);

                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                        new String[]{file.getPath()}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    cursor.close();
                    // The URI is built as the external images base plus the row _ID, e.g.
                    // ".../media/42".
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    return Uri.withAppendedPath(baseUri, "" + id);

                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        return (getContext()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    } else {
                        return null;
                    }
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onImageSaved(Uri uri, Bitmap result) {
        if(uri != null){
            registerMediaUri(uri);
        }
        if (progressBar != null) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
        if(sidePanel != null){
            if(sidePanel.getVisibility() == View.VISIBLE) {
                animateEditPanel(false);
            }
        }
        if(beautyLayout != null){
            if(beautyLayout.getVisibility() == View.VISIBLE) {
               animateFilterPanel(false,false);
            }
        }

        // This branch runs when the logo is on but no guide name is set, or when hasChanges2 is
        // set. Otherwise the fragment either finishes or shows the save path and finishes later.
        if ((logoEnabled && guideName == null) || hasChanges2) {
            // layout not ready yet: keep the result until it is
            if(!mIsLayoutComplete) {
                hasPendingUri = true;
                isSaving = result != null && !result.isRecycled();
                pendingUri = uri;
                return;
            }
            setSaveState(SaveState.SAVED);
            // A null or recycled bitmap is reported to handleSaveResult as a failed save.
            handleSaveResult(uri, result != null && !result.isRecycled());
        } else {

            if(getActivity() != null) {

                Boolean goAlbum = true;
                // While previewing, the activity finishes at once with RESULT_OK unless
                // needsRefresh asks for the album path.
                if (CameraSettings.isPreviewing) {
                    if (needsRefresh) {
                        goAlbum = true;
                    } else {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        goAlbum = false;
                    }
                }

                if (goAlbum) {
                    // "%" in the notice text is replaced by the visible save path from
                    // preferences, falling back to the default image directory.
                    final String out = preferences.getString("imageSavePathVisible", CameraSettings.imageDirPath);
                    // Buttons stay disabled until the activity finishes, so a second save cannot
                    // start in between.
                    setButtonEnabled(false);
                    hasChanges = true;
                    showToast(getString(R.string.edit_save_noti).replace("%", out));

                    // The 3000 ms value sets the wait before onComplete finishes the activity. The
                    // check there covers the fragment being detached meanwhile.
                    io.reactivex.j.b(3000, TimeUnit.MILLISECONDS)
                            .a(io.reactivex.a.b.a_2.a())
                            .b(io.reactivex.g.a_2.a())
                            .a(new io.reactivex.o<Long>() {
                                @Override
                                public void onSubscribe(io.reactivex.b.b_2 d) {

                                }

                                @Override
                                public void onNext(Long value) {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onComplete() {
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            });
                }
            }
        }


    }

    private void handleSaveResult(Uri uri, boolean result) {
        Logger.error("result bitmap : " + result);
        if(listener != null) {
            listener.onHide();
        }
        if (!result) {
            if (getActivity() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            showToast(getString(R.string.saved));
            // A successful save sets isGifMode on the shared settings; other screens read it from
            // there.
            CameraSettings.isGifMode = true;

            if (uri != null) {
                editImageUri = uri;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Album edits report the new URI, optionally reload the album, then free the shared
            // bitmap. After this, lastBitmap is null for later saves.
            if (fromAlbum) {
                if (editListener2 != null) {
                    editListener2.onSaved(uri);
                }
                if (needsRefresh) {
                    ((ActivityAlbum) getActivity()).loadAlbum(new ActivityAlbum.AlbumLoadCallback() {
                        @Override
                        public void onFinished() {
                            if(getActivity() == null) {
                                return;
                            }
                            if(getActivity().getSupportFragmentManager() == null){
                                return;
                            }
                            FragmentGridAlbum fragment = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (fragment != null) {
                                fragment.notifyDataChanged();
                                List data = fragment.getItems();
                                ArrayList tempData = new ArrayList<>(data);
                                // The loop walks backwards so removing by index does not skip the
                                // following item.
                                for (int i = tempData.size()-1; i >= 0; i--){
                                    // Items failing the k() check and ad-supported album items are
                                    // dropped before the detail pager gets the list.
                                    if(!((com.elvaren.base.ui.flexibleadapter.b.b_2) tempData.get(i)).k()){
                                        tempData.remove(i);
                                    } else if(tempData.get(i) instanceof AlbumItem && ((AlbumItem)tempData.get(i)).isAdSupported()){
                                        tempData.remove(i);
                                    }
                                }

                                FragmentAlbumDetail albumDetailFrag = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (albumDetailFrag != null) {

                                    albumDetailFrag.replaceDataList(tempData);
                                    albumDetailFrag.refreshPages();
                                    // The detail view jumps to the first page after the list is
                                    // replaced.
                                    albumDetailFrag.selectPage(0);
                                }
                            }
                        }
                    });
                }

                fromEdit = false;

                if (CameraSettings.lastBitmap != null) {
                    if (!CameraSettings.lastBitmap.isRecycled()) {
                        CameraSettings.lastBitmap.recycle();
                    }
                    CameraSettings.lastBitmap = null;
                }
                hideGpuImage();
            }

            // A pending share runs only after a successful save, and the flag is cleared so it
            // fires once.
            if (hasChanges2) {
                shareImage();
                hasChanges2 = false;
            }
        }
    }

    @Override
    public void onFileSaved(Uri uri, boolean hasPath) {
        Logger.error("tomas");
        // The uri is dereferenced before any check, so a null uri fails here.
        Logger.error("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + hasPath);
        if (getActivity() == null) {
            return;
        }
        // The shared bitmap is recycled but not set to null, so later code must test isRecycled.
        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
            CameraSettings.lastBitmap.recycle();
        }
        ResourceRecycler.recycleAll();
        getActivity().finish();
    }

    public interface PanelListener {
        void onStart2();

        void onCancel();
    }

    /**
     * SAVED is set when a save result is applied in onImageSaved.
     */
    public enum SaveState {SAVED, EDIT, NEED_SAVE}

    public interface ConfirmCancelListener{
        void onShow();
        void onHide();
    }

    public interface FinishListener{
        void onFinish();
    }



    /**
     * Holds a label with a start and end value, stored as given without range checks.
     */
    public static class ItemInfo {
        private String label;
        private int start;
        private int end;

        public ItemInfo(String label, int start, int end) {
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public String getLabel() {
            return label;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }
    }

    /**
     * Holds an immutable pair of ints.
     */
    public static class IntPair {
        private int first, second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

}
