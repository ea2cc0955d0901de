/*
 * Shows the home banner: a looping video on a TextureView under a thumbnail, with a title, a
 * subtitle, a styled button and a click overlay reporting to a CurationListener. loadCuration
 * parses a JSON item from preferences and picks a bundled raw video, a cached download, the
 * previous item kept under "pref_home_curation_data_old", or a default item. Missing files are
 * fetched with Volley, posted on EventBus as DownloadedFile and written to the cache directory, so
 * they show on a later loadCuration. Playback starts when the texture's surface becomes available,
 * using the contentUri the chosen path set.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

import android.animation.AnimatorListenerAdapter;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.ByteArrayRequest;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.RequestQueueManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import io.reactivex.disposables.CompositeDisposable;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeCurationFragment extends CandyFragment implements TextureView.SurfaceTextureListener {

    /**
     * Set only through newInstance.
     */
    private CurationListener listener;

    private ConstraintLayout container;
    private ScaleConstraintLayout buttonLayout;
    private ImageView thumbView;
    private TextureView textureView;
    private ImageView downloadIcon;
    private TextView titleView;
    private TextView subTitleView;
    private TextView buttonLabel;
    private View clickOverlay;

    private MediaPlayer mediaPlayer;

    /**
     * Put on every download request so onStop can cancel them all at once.
     */
    private final String requestTag = "tag_request_curation";

    /**
     * Holds the DownloadedFile subscription; it is cleared on each loadCuration and in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set once the player reports its first rendered frame. onSurfaceTextureAvailable and onResume
     * use it to tell that the player already has its data source and only needs a surface and a
     * start.
     */
    private boolean renderStarted = false;

    /**
     * The item whose naviCode the overlay reports; while it is null, a click calls onCurationClick
     * instead.
     */
    private CurationItem curation;

    /**
     * Uri of the video to play. It is set by applyCuration, applyDefaultCuration or showVideoFile
     * and read when the surface becomes available.
     */
    private Uri contentUri;

    /**
     * Carries downloaded bytes and their file name from the Volley callback to saveDownloadedFile
     * through EventBus.
     */
    private class DownloadedFile {
        private final String fileName;
        private final byte[] data;

        public DownloadedFile(byte[] data, String fileName) {
            this.data = data;
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * One banner item parsed from preferences: the video file name, the two texts and the code
     * passed to onCurationNavigate.
     */
    class CurationItem {
        private final String fileName;
        private final String title;
        private final String subTitle;
        private final String naviCode;

        public CurationItem(String fileName, String title, String subTitle, String naviCode) {
            this.fileName = fileName;
            this.title = title;
            this.subTitle = subTitle;
            this.naviCode = naviCode;
        }

        public String getFileName() {
            return fileName;
        }

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public String getNaviCode() {
            return naviCode;
        }

    }

    public HomeCurationFragment() {
    }

    public static HomeCurationFragment newInstance(CurationListener listener) {
        HomeCurationFragment fragment = new HomeCurationFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home_curation;
    }

    @Override
    protected void findViews(View view) {
        container = view.findViewById(R.id.ly_container);
        thumbView = view.findViewById(R.id.iv_thumb);
        textureView = view.findViewById(R.id.texture_view);
        titleView = view.findViewById(com.elvaren.android.engine.R.id.tv_title);
        subTitleView = view.findViewById(R.id.tv_sub_title);
        clickOverlay = view.findViewById(R.id.view_overlay);
        buttonLayout = view.findViewById(R.id.btn_layout);
        downloadIcon = view.findViewById(R.id.iv_download);
        buttonLabel = view.findViewById(R.id.tv_btn);
    }

    @Override
    protected void init() {
        clickOverlay.setOnClickListener(this::onOverlayClick);

        loadCuration();
    }

    /**
     * A chosen item navigates by its naviCode; onCurationClick is used only when no item was
     * chosen.
     */
    private void onOverlayClick(View view) {
        if (listener != null) {
            if (curation != null) {
                listener.onCurationNavigate(curation.getNaviCode());
            } else {
                listener.onCurationClick();
            }
        }
    }

    /**
     * Button look while the banner filter is not yet available: download background and icon, dark
     * label and 14 dp side padding.
     */
    private void showDownloadStyle() {
        com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper helper = com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper.getInstance(getContext());

        buttonLayout.setBackgroundResource(R.drawable.bg_home_curation_download);
        buttonLayout.setVisibility(View.VISIBLE);
        buttonLayout.setPadding(helper.dpToPx(14), 0, helper.dpToPx(14), 0);
        downloadIcon.setVisibility(View.VISIBLE);
        buttonLabel.setTextColor(0xFF454545);
        buttonLabel.setText(R.string.download_filter);
    }

    /**
     * Button look once it is available: no icon, a white label and wider 24 dp padding.
     */
    private void showUseStyle() {
        com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper helper = com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper.getInstance(getContext());

        buttonLayout.setBackgroundResource(R.drawable.bg_home_curation_use);
        buttonLayout.setVisibility(View.VISIBLE);
        buttonLayout.setPadding(helper.dpToPx(24), 0, helper.dpToPx(24), 0);
        downloadIcon.setVisibility(View.GONE);
        buttonLabel.setTextColor(0xFFFFFFFF);
        buttonLabel.setText(R.string.use_filter);
    }

    /**
     * Chooses and shows one banner item. A name accepted by isPresetCuration goes to
     * applyCuration; otherwise the current item's cached file is used. If that file is missing, a
     * download starts and the old item's cached file is tried instead. Failing both, or with no
     * parsable item, applyDefaultCuration is used. Each call builds a new player.
     */
    public void loadCuration() {
        boolean needDefaultCuration = false;

        // A second call (after a banner download) first lets go of the player and subscription
        // of the previous one.
        disposables.clear();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        disposables.add(EventBus.getInstance().subscribe(DownloadedFile.class, event -> saveDownloadedFile(event)));

        // The surface callback is what starts the player, so the listener must be set before any
        // video can play.
        textureView.setSurfaceTextureListener(this);

        mediaPlayer = new MediaPlayer();
        // The thumbnail covers the texture until the first frame is drawn, so it is hidden only on
        // MEDIA_INFO_VIDEO_RENDERING_START.
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                if (thumbView != null) {
                    thumbView.setVisibility(View.GONE);
                }
                renderStarted = true;
            }
            return false;
        });
        // Looping is switched on once the player is prepared, so the banner repeats.
        mediaPlayer.setOnPreparedListener(mediaPlayer1 -> mediaPlayer1.setLooping(true));

        // Missing or non-JSON text makes parseCuration return null, which leads to the default
        // item below.
        String content = getPref().getString("pref_home_curation_data", "");
        this.curation = parseCuration(content);

        if (curation != null) {

            if (isPresetCuration()) {
                applyCuration(curation);
            } else {
                // Downloaded videos are looked up by file name in the app cache directory, where
                // saveDownloadedFile writes them.
                File target = new File(cachePath(curation.getFileName()));
                if (!target.exists()) {
                    // The download writes the file for a later call, not for this one.
                    downloadCuration(curation.getFileName());
                    // 새 파일 다운로드 시작, 기존 컨텐츠로 처리
                    content = getPref().getString("pref_home_curation_data_old", "");
                    // content now holds the old item's JSON, so if that item's file exists, the
                    // write below stores the same JSON again as the old item.
                    CurationItem oldItem = parseCuration(content);
                    if (oldItem != null) {
                        target = new File(cachePath(oldItem.getFileName()));
                        this.curation = oldItem;
                    }
                }

                if (target.exists()) {
                    // 유효한 파일 표시
                    getPref().edit().putString("pref_home_curation_data_old", content).apply();
                    showVideoFile(target);

                    // 텍스트 적용
                    titleView.setText(curation.getTitle());
                    subTitleView.setText(curation.getSubTitle());

                } else {
                    // 현재, 기존 컨텐츠 모두 유효하지 않은경우
                    needDefaultCuration = true;
                }
            }
        } else {
            // 처음 생성 또는 설정값 초기화된 경우
            needDefaultCuration = true;
        }

        // Also reached when the old item parses but its file is missing; applyDefaultCuration then
        // replaces curation.
        if (needDefaultCuration) {
            //기본 리소스로 처리
            applyDefaultCuration();
        }
    }

    /**
     * Names containing "main_filter_download" show the default item, and five other preset names
     * map to bundled raw videos. A name matching none of them leaves res at -1, so no view
     * changes.
     */
    private void applyCuration(CurationItem curationItem) {
        if (curationItem.getFileName().contains("main_filter_download")) {
            applyDefaultCuration();
        } else {
            int res = -1;
            if (curationItem.getFileName().equals("main_whitening.mp4")) {
                res = R.raw.main_whitening;
            } else if (curationItem.getFileName().equals("main_breast.mp4")) {
                res = R.raw.main_breast;
            } else if (curationItem.getFileName().equals("main_male_abs.mp4")) {
                res = R.raw.main_male_abs;
            } else if (curationItem.getFileName().equals("main_tanning.mp4")) {
                res = R.raw.main_tanning;
            } else if (curationItem.getFileName().equals("main_tanning_white.mp4")) {
                res = R.raw.main_tanning_white;
            }
            // Generated resource ids are positive, so res > 0 means a name matched.
            if (res > 0) {
                // An android.resource URI built from the package name and numeric resource id lets
                // both Glide and MediaPlayer read the bundled video.
                contentUri = Uri.parse("android.resource://com.velvoro.camera.opposelfie.oppo.camera.oppocam/" + res);
                // Glide decodes a still image from the same video for the thumbnail, which stays
                // until playback renders.
                GlideApp.with(this).load(contentUri).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(thumbView);
                showTexture(contentUri);
                titleView.setText(curationItem.getTitle());
                subTitleView.setText(curationItem.getSubTitle());
            }
        }
    }

    /**
     * Builds the fallback item "main_filter_download_3.mp4" with the filter-download texts and
     * navigation code, and plays its bundled video. The button is styled by whether
     * "isAvailableBannerFilter2" is set. Skipped without a context or preferences, since getString
     * and the style helpers need a context.
     */
    private void applyDefaultCuration() {
        if (getContext() == null || getPref() == null) {
            return;
        }

        int index = getPref().getInt("pref_home_curation_default", 0);

        getString(R.string.home_curation_title);

        String title;
        String subTitle;

        title = getString(R.string.home_item_feature_filter_download_title);
        subTitle = getString(R.string.home_item_feature_filter_download_sub_title);

        boolean bannerFilterDownloaded = getPref().getBoolean("isAvailableBannerFilter2", false);
        if (bannerFilterDownloaded) {
            showUseStyle();
        } else {
            showDownloadStyle();
        }
        getPref().edit().putInt("pref_home_curation_default", index).apply();

        // Setting curation here makes an overlay click navigate with
        // "ITEM_FEATURE_FILTER_DOWNLOAD" rather than call onCurationClick.
        curation = new CurationItem("main_filter_download_3.mp4", title, subTitle,
                "ITEM_FEATURE_FILTER_DOWNLOAD");
        contentUri = Uri.parse("android.resource://com.velvoro.camera.opposelfie.oppo.camera.oppocam/" + R.raw.main_filter_download_3);
        GlideApp.with(this).load(contentUri).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(thumbView);
        showTexture(contentUri);

        if (titleView != null) {
            titleView.setText(title);
        }
        if (subTitleView != null) {
            subTitleView.setText(subTitle);
        }

    }

    /**
     * Fetches the file as a byte array; success hands it to onDownloaded. Failure is only reported
     * to Crashlytics, so the file stays missing and the next loadCuration falls back again.
     */
    private void downloadCuration(String fileName) {
        if (getContext() == null) {
            return;
        }

        String requestUrl = "" + fileName;

        ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, requestUrl,
                response -> onDownloaded(fileName, response),
                error -> logVolleyError(error), new HashMap<>());
        // The shared tag lets onStop cancel this request.
        request.setRequestTag(requestTag);

        RequestQueueManager.getInstance().addToRequestQueue(getContext(), request);
    }

    /**
     * Hands the bytes on through EventBus rather than writing them here; only a live
     * DownloadedFile subscription from loadCuration saves them.
     */
    private void onDownloaded(String fileName, byte[] response) {
        EventBus.getInstance().post(new DownloadedFile(response, fileName));
    }

    /**
     * Wraps the Volley error message in a Throwable so Crashlytics records it as a non-fatal
     * exception; no retry follows.
     */
    private static void logVolleyError(VolleyError error) {
        Crashlytics.logException(new Throwable("InputStreamVolleyRequest Exception : " + error.getLocalizedMessage()));
    }

    /**
     * Plays a cached file by its file Uri, doing nothing if the file no longer exists.
     */
    private void showVideoFile(File target) {
        if (target.exists()) {
            contentUri = Uri.fromFile(target);
            GlideApp.with(this).load(contentUri).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(thumbView);
            showTexture(contentUri);
        }
    }

    /**
     * Only makes the TextureView visible; once it is drawn, its surface is created and
     * onSurfaceTextureAvailable starts the player with contentUri.
     */
    private void showTexture(Uri uri) {
        if (textureView != null && textureView.getVisibility() != View.VISIBLE) {
            if (textureView != null) {
                textureView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the downloaded bytes in 1 KB chunks to the cache path for their file name, replacing
     * any file already there. An IOException is only logged. The banner changes only when
     * loadCuration runs again.
     */
    private void saveDownloadedFile(DownloadedFile downloadedFile) {
        if (getContext() == null || downloadedFile == null) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        String resumePath;
        byte[] response = downloadedFile.getData();

        if (response != null) {
            try {
                InputStream input = new ByteArrayInputStream(response);

                File target = new File(cachePath(downloadedFile.getFileName()));
                resumePath = target.toString();
                params.put("resume_path", resumePath);

                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(target));

                byte[] buffer = new byte[1024];
                int read;

                while ((read = input.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, read);
                }

                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                input.close();
            } catch (IOException e) {
                Logger.error("InputStreamVolleyRequest Exception : " + e.getLocalizedMessage());
            } finally {
                Logger.error("morgan finish");
            }
        }
    }

    /**
     * For "b.mp4" this gives the cache directory path followed by "/b.mp4".
     */
    private String cachePath(String fileName) {
        if (getContext() != null) {
            return getContext().getCacheDir().getPath() + "/" + fileName;
        }
        return "";
    }

    /**
     * Returns an item only when the JSON holds all four keys fileName, title, subTitle and
     * naviCode with non-empty values, and null otherwise.
     * {"fileName":"b.mp4","title":"T","subTitle":"S"} gives null because naviCode is missing. Text
     * that is not a JSON object throws a JSONException, which is caught and also gives null.
     */
    private CurationItem parseCuration(String json) {
        CurationItem result = null;

        try {
            JSONObject jsonObject = new JSONObject(json);

            //파일명
            String fileName = null;
            if (jsonObject.has("fileName")) {
                fileName = jsonObject.getString("fileName");
                if (fileName == null || fileName.isEmpty()) {
                    return result;
                }
            } else {
                return result;
            }

            //큐레이션 제목
            String title = null;
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
                if (title == null || title.isEmpty()) {
                    return result;
                }
            } else {
                return result;
            }

            //서브 제목
            String subTitle = null;
            if (jsonObject.has("subTitle")) {
                subTitle = jsonObject.getString("subTitle");
                if (subTitle == null || subTitle.isEmpty()) {
                    return result;
                }
            } else {
                return result;
            }

            //클릭시 네비게이션 이벤트코드
            String naviCode = null;
            if (jsonObject.has("naviCode")) {
                naviCode = jsonObject.getString("naviCode");
                if (naviCode == null || naviCode.isEmpty()) {
                    return result;
                }
            } else {
                return result;
            }

            result = new CurationItem(fileName, title, subTitle, naviCode);

        } catch (JSONException e) {
            Logger.error("morgan exception : " + e.toString());
        }

        return result;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * The first time, it sets contentUri as the data source, prepares and starts. Once rendering
     * has begun, the existing player only gets the new surface and resumes. Setup errors are
     * printed, and the thumbnail then stays visible.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface st = new Surface(surface);

        if (renderStarted == false) {
            try {
                if (getContext() != null && mediaPlayer != null) {
                    mediaPlayer.setDataSource(getContext(), contentUri);
                    mediaPlayer.setSurface(st);
                    // prepare() blocks this thread until the player is ready.
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                    if (thumbView != null) {
                        thumbView.setVisibility(View.GONE);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(st);
                mediaPlayer.start();

                if (thumbView != null) {
                    thumbView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the thumbnail and pauses, keeping the position for the next surface. Returning false
     * tells TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        if (thumbView != null) {
            thumbView.setVisibility(View.VISIBLE);
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Pauses and covers the texture with the thumbnail again while the fragment is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (thumbView != null) {
            thumbView.setVisibility(View.VISIBLE);
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Restarts only when the surface still exists and rendering had begun; otherwise
     * onSurfaceTextureAvailable starts playback when the surface arrives.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (textureView != null && textureView.isAvailable()) {
            if (mediaPlayer != null) {
                if (renderStarted == true) {
                    mediaPlayer.start();
                    if (thumbView != null) {
                        thumbView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Clears the subscription and releases the player before super runs, and clears Glide's
     * request for the thumbnail.
     */
    @Override
    public void onDestroy() {

        disposables.clear();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (thumbView != null) {
            GlideApp.with(this).clear(thumbView);
        }

        super.onDestroy();
    }

    /**
     * No animation: the pre and post hooks run back to back.
     */
    @Override
    protected void enterAnim(AnimatorListenerAdapter animationListener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Cancels downloads in flight; their files stay missing and are requested again by a later
        // loadCuration.
        RequestQueueManager.getInstance().cancelByTag(requestTag);
        super.onStop();
    }

    private HomeCurationFragment setListener(CurationListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The eight bundled file names; only the five without "main_filter_download" play their own
     * video in applyCuration. curation must be non-null here.
     */
    private boolean isPresetCuration() {

        return curation.getFileName().equals("main_filter_download_1.mp4") ||
                curation.getFileName().equals("main_filter_download_2.mp4") ||
                curation.getFileName().equals("main_whitening.mp4") ||
                curation.getFileName().equals("main_breast.mp4") ||
                curation.getFileName().equals("main_male_abs.mp4") ||
                curation.getFileName().equals("main_tanning.mp4") ||
                curation.getFileName().equals("main_tanning_white.mp4") ||
                curation.getFileName().equals("main_filter_download_3.mp4");

    }

    /**
     * Implemented by the host screen and passed in through newInstance.
     */
    public interface CurationListener {
        void onCurationClick();

        void onCurationNavigate(String naviCode);
    }

}
