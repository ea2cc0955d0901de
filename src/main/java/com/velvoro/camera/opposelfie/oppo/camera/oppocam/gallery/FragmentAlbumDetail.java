/*
 * Shows a swipeable, full-screen album of photos and videos from a list handed in by setData, and
 * reports each selected item to a DetailCallback. setData must run before the view is built,
 * because setupViewPager reads the list and starting page to create the pager, its
 * MediaPagerAdapter and the first selection report. Page swipes go through ViewPageChangeListener,
 * which either starts the video on the new page or pauses playback. Fragment lifecycle calls
 * forward to the adapter's pause, resume, stop and release methods. The adapter reads the
 * fragment's dataList, currentPage, volume, pendingVideoPlay and callback fields directly. One
 * shared MediaPlayer plays whichever video page is current.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.elvaren.base.JPApplication;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditImage;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomInfoDialog;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.ViewPagerWithLock;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentAlbumDetail extends CandyFragment {

    /**
     * Receives true on each tap of a photo page whose image has finished loading; no shown code
     * passes false.
     */
    public interface TapListener {
        void onTapToggle(boolean tap);
    }

    /**
     * onItemSelected fires when the pager is first built, on selectPage, on every swipe and on
     * notifyItemSelected. onImageLoaded fires once a photo page's bitmap is decoded, with the item
     * looked up again at that moment, so it may be null.
     */
    public interface DetailCallback {
        void onItemSelected(boolean isPhoto, int index, String albumName, String path, String titleD, int position);

        void onImageLoaded(int position, Bitmap bitmap, ImageItem imageItem);
    }

    /**
     * Set by removeCurrentItem when the removed item was a video. onSurfaceTextureAvailable clears
     * it and starts playback once the surface for currentVideoPosition appears.
     */
    private boolean pendingVideoPlay;

    private ImageLoader imageLoader;
    private ArrayList<FlexibleItem> dataList;

    private ViewPagerWithLock viewPager;

    /**
     * Index into dataList used by the info dialog and by removal. Seeded by setData, then updated
     * by selectPage and the adapter's setPrimaryItem.
     */
    private int currentPage;
    private MediaPagerAdapter pagerAdapter;
    private DisplayImageOptions displayOptions;

    private ScaleImageView infoButton;
    private CustomInfoDialog infoDialog;

    private Animation slideDownAnimation;
    private Animation.AnimationListener hideAnimationListener;

    /**
     * Applied to each newly prepared MediaPlayer. It is reset to 0 whenever the fragment is shown
     * again, so a video prepared after that starts muted until setVolume is called.
     */
    private float volume = 0;
    private boolean controlsHidden = false;
    private MessageHandler handler = new MessageHandler();
    private View rootView;
    private DetailCallback callback = null;
    private TapListener tapListener = null;

    /**
     * Posted with a 4000 ms delay by scheduleAutoHide(true). When it runs it cancels any further
     * pending copy of itself and marks the controls hidden. onDestroy sets it to null, which turns
     * later scheduling calls into no-ops.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            scheduleAutoHide(false);
            controlsHidden = true;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.error("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        // Nothing is cached in memory or on disc, so a photo is decoded from its file again each
        // time its page is rebuilt. Images are scaled EXACTLY as ARGB_8888 with EXIF orientation
        // applied and a 300 ms fade-in. An empty URI or a failed load shows a transparent
        // drawable.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.transparent)
                .showImageOnFail(R.drawable.transparent)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }
    private void updateInfoButtonPadding() {
        try {
            // Centres the icon inside a box one horizontalOffset wide. Example: an offset of 200
            // and a 64 px icon give 100 - 32 = 68 px on each side, and 68 + 64 + 68 = 200.
            float halfOffset = CameraSettings.horizontalOffset / 2f;
            int size = ContextCompat.getDrawable(getActivity(), R.drawable.edit_btn_info).getIntrinsicHeight();
            int padding = (int) halfOffset - size / 2;
            infoButton.setPadding(padding, padding, padding, padding);
        } catch (Exception e) {
            Logger.error("robin e : " + e.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.error("");

        // Depends on rootView having been stored by setupViewPager.
        showContent();
    }

    @Override
    protected void findViews(View rootView) {
        // Builds the pager; the starting page and the first selection report come from whatever
        // setData stored before this runs.
        setupViewPager(rootView);
    }

    @Override
    protected void init() {
        updateInfoButtonPadding();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.error("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.error("");
        if (pagerAdapter != null) {
            // resumePlayback only restarts a video that pausePlayback paused and whose surface,
            // size and preparation are all ready; otherwise nothing happens.
            pagerAdapter.resumePlayback();
        }
    }

    @Override
    public void onPause() {
        if (pagerAdapter != null) {
            // Pauses before the superclass call, so the player is halted while the fragment is
            // still fully set up.
            pagerAdapter.pausePlayback();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (pagerAdapter != null) {
            // firstSurface is re-armed before stopping, so when the TextureView's surface becomes
            // available again the current video is prepared afresh. stopPlayback sets stopped,
            // which makes a later resume call prepare() before start().
            pagerAdapter.resetFirstSurface();
            pagerAdapter.stopPlayback();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.error("");
        if (handler != null) {
            if (hideControlsTask != null) {
                // Cancelling and nulling the task and the handler makes any later scheduleAutoHide
                // call do nothing, so no callback fires after destruction.
                handler.removeCallbacks(hideControlsTask);
                hideControlsTask = null;
            }
            handler = null;
        }
        if (pagerAdapter != null) {
            // Frees the MediaPlayer, the per-page ready states and the bitmaps of every tracked
            // page.
            pagerAdapter.releaseAll();
        }
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
        }
        if (dataList != null) {
            // setData keeps the caller's list object itself, so this also empties the list the
            // caller handed in.
            dataList.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.error("");
        // Recycles the bitmaps held under the root view before the view hierarchy is torn down.
        BitmapUtil.recycleViews(rootView);
        ResourceRecycler.recycleAll();
        super.onDestroyView();
    }

    public void setCallback(DetailCallback albumDetailListener) {
        this.callback = albumDetailListener;
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.error(hidden + " " + (CameraSettings.lastBitmap != null) + " "
                + (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()));
        if (!hidden) {
            // Each reshow starts muted: the next video prepared picks up volume 0 unless setVolume
            // is called first.
            volume = 0;
            showContent();
        } else {
            // On hide the root slides down and becomes INVISIBLE at the end of the animation.
            showControls();
        }
    }

    /**
     * Reports the item at position to the callback without moving the pager.
     */
    public void notifyItemSelected(int position) {
        boolean isPhoto = true;
        String title = "";
        String titleD = "";
        String path = null;
        int index = -1;

        // If position is past the end or the item is not an ImageItem, the defaults are sent:
        // photo, index -1, empty titles and a null path. A negative position is not rejected here,
        // and ArrayList.get throws for it.
        if (dataList != null && position < dataList.size()) {
            FlexibleItem item = dataList.get(position);
            if (item instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) item;
                index = imageItem.index;
                path = imageItem.path;
                title = imageItem.title;
                titleD = imageItem.titleD;
                // A duration of -1 marks a photo, as everywhere else in this fragment.
                isPhoto = imageItem.duration == -1;
            }
        }

        // The title goes into the parameter the interface names albumName.
        if (callback != null) callback.onItemSelected(isPhoto, index, title, path, titleD, position);
    }

    public void showContent() {
        rootView.setVisibility(View.VISIBLE);
    }

    private void setupViewPager(View rootView) {
        // Without an activity nothing is built, so rootView, viewPager and pagerAdapter stay null.
        // Callers that touch the pager or the adapter test for null.
        if (getActivity() == null) {
            Logger.error("start get acitivity is null");
            return;
        }
        Logger.error("start");

        this.rootView = rootView;

        viewPager = (ViewPagerWithLock) this.rootView.findViewById(R.id.pager);
        pagerAdapter = new MediaPagerAdapter();
        // Set before setAdapter, so when the starting page is a video its TextureView surface
        // triggers automatic preparation through firstSurface. If the starting page is a photo it
        // has no TextureView, so nothing plays until a video page is selected.
        pagerAdapter.setCurrentVideoPosition(currentPage);
        viewPager.setPageMargin(10);

        // Swiping starts unlocked; swipeLockCallback locks and unlocks it while the edit
        // confirmation is shown.
        viewPager.setSwipeUnLock();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(new ViewPageChangeListener());

        infoButton = (ScaleImageView) this.rootView.findViewById(R.id.btn_content_info);
        infoButton.setOnClickListener(this);

        // Sends the first selection report for the starting page. If currentPage is out of range,
        // the IndexOutOfBoundsException is printed and no report is sent.
        if (dataList != null) {
            String title = "";
            String titleD = "";
            String path = null;
            boolean isVideo;
            int index;
            try {
                FlexibleItem item = dataList.get(currentPage);
                if (item instanceof ImageItem) {
                    long duration = ((ImageItem) item).duration;
                    index = ((ImageItem) item).index;
                    title = ((ImageItem) item).title;
                    path = ((ImageItem) item).getPath();
                    titleD = ((ImageItem) item).titleD;
                    // Any duration above -1 counts as video, including 0; exactly -1 marks a
                    // photo.
                    isVideo = (duration > -1);
                } else {
                    isVideo = false;
                    index = -1;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return;
            }
            if (callback != null) callback.onItemSelected(!isVideo, index, title, path, titleD, currentPage);
            Logger.error("end");
        } else {
            Logger.error("Error : mDataList is null");
        }
    }

    /**
     * true posts hideControlsTask after 4000 ms; false cancels it. Either way controlsHidden goes
     * back to false. Once onDestroy has nulled the handler or the task, only the flag reset
     * happens.
     */
    private void scheduleAutoHide(final boolean init) {
        if (handler != null && hideControlsTask != null) {
            if (init) {
                handler.postDelayed(hideControlsTask, 4000);
            } else {
                handler.removeCallbacks(hideControlsTask);
            }
        }
        controlsHidden = false;
    }

    /**
     * Ignored entirely, without even storing the value, while the adapter does not exist.
     * Otherwise it sets both channels of the current player. Players created later receive the
     * stored value in prepareVideo.
     */
    public void setVolume(float volume) {
        if (pagerAdapter != null) {
            pagerAdapter.setVolume(volume);
            this.volume = volume;
        }
    }

    public void showInfoDialog() {
        // Does nothing when the list is missing, when currentPage is out of range, or when a
        // dialog is already on screen, so at most one info dialog is open at a time.
        if (dataList == null || currentPage >= dataList.size() || currentPage < 0) return;
        if (infoDialog != null && infoDialog.isShowing()) return;
        FlexibleItem item = dataList.get(currentPage);

        if (item instanceof ImageItem) {
            ImageItem imageItem = (ImageItem) item;
            // The dialog is told whether the item is a video by the same duration > -1 rule used
            // elsewhere.
            infoDialog = new CustomInfoDialog(getActivity(), imageItem.path, imageItem.duration > -1);
            infoDialog.show();
        }
    }

    /**
     * Stores the reference without copying, so later removals through this fragment change the
     * caller's list. Must precede the view build that reads both values.
     */
    public void setData(ArrayList<FlexibleItem> dataList, int currentPage) {
        this.dataList = dataList;
        this.currentPage = currentPage;
        Logger.error(currentPage + "");
    }

    private void showControls() {
        // The animation and its listener are created once and reused for every hide.
        if (slideDownAnimation == null) {
            slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        }
        if (hideAnimationListener == null) {
            hideAnimationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation is cleared before hiding, so the view does not snap back to
                    // its pre-animation position while still visible.
                    rootView.clearAnimation();
                    rootView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            slideDownAnimation.setAnimationListener(hideAnimationListener);
        }
        // Made visible first, so the slide plays on a visible view even if an earlier run left it
        // INVISIBLE.
        rootView.setVisibility(View.VISIBLE);
        rootView.startAnimation(slideDownAnimation);
    }

    public void animateInfoRotation(float rotation, int duration) {
        // Until the base fragment reports its layout complete, rotation requests are dropped, not
        // queued.
        if (!mIsLayoutComplete) return;
        if (infoButton != null) infoButton.animate().setDuration(duration).rotation(rotation);
    }

    public boolean handleBack() {
        // Always returns false after detaching.
        detachFragment();
        return false;
    }

    /**
     * Removes the item at currentPage and returns it, or returns null for a missing or empty list.
     */
    public FlexibleItem removeCurrentItem() {
        if (dataList == null) return null;
        if (dataList.size() == 0) return null;
        // Recomputed on every removal, so a leftover flag from an earlier removal does not carry
        // over.
        pendingVideoPlay = false;

        FlexibleItem item = dataList.get(currentPage);
        if (item != null && item instanceof ImageItem) {
            if (((ImageItem) item).duration > -1) {
                pendingVideoPlay = true;
            }
        }

        // currentPage itself is not changed, so afterwards it indexes the item that followed the
        // removed one. If the last item was removed, it equals the new size.
        removeItemAt(currentPage);
        return item;
    }

    private void removeItemAt(int position) {
        Logger.errorWithArgs("TAG", "!!! delete : " + position);
        // Out-of-range positions are ignored, so nothing is destroyed or removed.
        if (position < 0 || position >= dataList.size()) return;
        if (dataList.size() < 1) return;
        if (pagerAdapter != null) {
            // Page resources are freed under the old position before the list shifts.
            // notifyDataSetChanged then rebuilds every page, because getItemPosition returns
            // POSITION_NONE, and each later item moves down one position.
            pagerAdapter.destroyPage(position);
        }
        dataList.remove(position);
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_album_detail;
    }

    @Override
    public void onClickView(View v) {
        switch (v.getId()) {
            case R.id.btn_content_info:
                showInfoDialog();
                break;
            default:
                break;
        }
    }

    public void refreshPages() {
        // Needed after replaceDataList or any outside change to the list, because the adapter
        // reads dataList only when pages are built or counted.
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
    }

    public ArrayList<FlexibleItem> getDataList() {
        return dataList;
    }

    public View getViewPager() {
        return this.viewPager;
    }

    public void replaceDataList(ArrayList<FlexibleItem> dataList) {
        // Empties the old list object before swapping. Anyone still holding it, for example
        // through getDataList, sees it cleared. The pager is not notified here.
        this.dataList.clear();
        this.dataList = null;
        this.dataList = dataList;
    }

    public Bitmap getPageBitmap(int page) {
        if (pagerAdapter == null) return null;
        return pagerAdapter.getPageBitmap(page);
    }

    public int getCurrentPage() {
        // Prefers the pager's live position over the stored field once the pager exists.
        if (viewPager != null) return viewPager.getCurrentItem();
        else return currentPage;
    }

    public void showPage(int position) {
        if (viewPager != null && pagerAdapter != null) {
            // Setting the adapter again makes the pager discard and rebuild its pages before
            // jumping to the position.
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(position);
        }
    }

    public void selectPage(int position) {
        // Moves the pager and reports the new item. position must be within dataList, or
        // ArrayList.get throws.
        currentPage = position;
        showPage(position);
        String title = "";
        String titleD = "";
        String path = null;
        boolean isVideo;
        int index;
        if (dataList != null) {
            FlexibleItem item = dataList.get(currentPage);
            if (item instanceof ImageItem) {
                long duration = ((ImageItem) item).duration;
                index = ((ImageItem) item).index;
                title = ((ImageItem) item).title;
                path = ((ImageItem) item).getPath();
                titleD = ((ImageItem) item).titleD;
                isVideo = (duration > -1);
            } else {
                index = -1;
                isVideo = false;
            }
        } else {
            Logger.error("Error : mDataList is null");
            return;
        }
        if (callback != null) callback.onItemSelected(!isVideo, index, title, path, titleD, currentPage);
    }

    private class ViewPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Logger.error("" + position);
            boolean isVideo = false;
            boolean isPhoto = true;
            String title = "";
            String titleD = "";
            String path = null;
            int index = -1;

            if (dataList != null && position < dataList.size()) {
                FlexibleItem item = dataList.get(position);
                if (item instanceof ImageItem) {
                    long duration = ((ImageItem) item).duration;
                    index = ((ImageItem) item).index;
                    title = ((ImageItem) item).title;
                    path = ((ImageItem) item).path;
                    titleD = ((ImageItem) item).titleD;
                    // Photo when duration is exactly -1. Pages past the end and non-ImageItem
                    // entries keep the defaults, photo and index -1.
                    isVideo = (duration == -1) ? false : true;
                    isPhoto = !isVideo;
                }
            }

            if (!isPhoto && pagerAdapter != null) {
                // Releases any current player and prepares the video on this page, which now
                // becomes currentVideoPosition.
                pagerAdapter.playVideoAt(position);
            } else if (pagerAdapter != null) {
                pagerAdapter.pausePlayback();
                // With the position set to -1, later pause, resume and stop calls find no ready
                // state and do nothing until another video is selected.
                pagerAdapter.setCurrentVideoPosition(-1);
            }

            if (callback != null) callback.onItemSelected(isPhoto, index, title, path, titleD, position);
            try {
                // Analytics failures are only logged and never affect paging.
                EventTracker.getInstance(getActivity()).logEvent("Album_Detail_Swipe", "Swipe", position + "", isPhoto ? "image" : "video");
            } catch (Exception e) {
                Logger.error("sendFirebaseAnalytics error");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * true only when the application is a JPApplication reporting BACKGROUND. A missing activity
     * or a null status counts as foreground.
     */
    private boolean isAppInBackground() {

        if (getActivity() != null) {
            Application mApplication = getActivity().getApplication();
            if (mApplication != null && mApplication instanceof JPApplication) {
                JPApplication.AppStatus mAppState = ((JPApplication) mApplication).getAppStatus();
                if (mAppState != null) {
                    if (mAppState == JPApplication.AppStatus.BACKGROUND) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Locks pager swiping while the edit screen's confirm prompt is shown, and unlocks it when the
     * prompt hides.
     */
    private FragmentEditImage.ConfirmCancelListener swipeLockCallback = new FragmentEditImage.ConfirmCancelListener() {
        @Override
        public void onShow() {
            if (viewPager != null) {
                viewPager.setSwipeLock();
            }
        }

        @Override
        public void onHide() {
            unlockSwipe();
        }

        private void unlockSwipe() {
            if (viewPager != null) {
                viewPager.setSwipeUnLock();
            }
        }
    };

    public FragmentEditImage.ConfirmCancelListener getSwipeLockCallback() {
        return swipeLockCallback;
    }

    /**
     * Builds a photo or video page for each list position and drives one shared MediaPlayer for
     * the current video page. Per-position ready flags gate playback. Surface callbacks, player
     * callbacks and page selection all feed into prepareVideo and playVideoAt.
     */
    private class MediaPagerAdapter extends PagerAdapter implements TextureView.SurfaceTextureListener {
        // Playback starts only once surface, preparation and video size are all ready
        class VideoReadyState {
            public boolean surfaceReady;
            public boolean mediaPrepared;
            public boolean sizeKnown;
        }

        /**
         * Position of the page whose video the player serves; -1 means none.
         */
        private int currentVideoPosition;
        private MediaPlayer mediaPlayer;
        private SparseArray<VideoReadyState> readyStates;
        /**
         * Views are held weakly and keyed by position; re-instantiating a position overwrites its
         * entry. get() may return null once a page is gone.
         */
        private SparseArray<WeakReference<View>> pageViews;
        private SparseArray<Point> pageSizes;
        /**
         * paused is set by pausePlayback and cleared by resumePlayback and prepareVideo. stopped
         * makes resumePlayback prepare again before starting.
         */
        private boolean paused;
        private boolean stopped;
        /**
         * Allows one automatic preparation when the current video's surface first appears; onStop
         * re-arms it through resetFirstSurface.
         */
        private boolean firstSurface = true;
        private LayoutInflater inflater;

        public MediaPagerAdapter() {
            pageViews = new SparseArray<>();
            readyStates = new SparseArray<>();
            pageSizes = new SparseArray<Point>();
            currentVideoPosition = -1;
            // Needs an attached activity; setupViewPager checks for one before constructing this.
            inflater = getActivity().getLayoutInflater();
            paused = false;
        }

        private void releaseAll() {
            if (imageLoader != null && imageLoader.isInited()) {
                imageLoader.clearMemoryCache();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The player has already been released and nulled above, so this call only empties
            // readyStates.
            releasePlayer();
            if (pageViews != null) {
                BitmapUtil.recycleViews(pageViews);
                pageViews.clear();
            }
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View viewToRemove = (View) object;
            // Page bitmaps and the ready state for the position are freed even when the page
            // object is null.
            destroyPage(position);
            // instantiateItem gives no page (null) for an item that is not a picture
            if (viewToRemove == null) return;
            viewToRemove.setTag(null);
            ((ViewPager) container).removeView(viewToRemove);
        }

        private void destroyPage(int position) {
            // Recycles the page's bitmaps if its view is still tracked. Removing the ready state
            // stops a late prepared or size callback from starting playback for this position.
            if (pageViews != null && pageViews.indexOfKey(position) > -1) {
                BitmapUtil.recycleViews(pageViews.get(position).get());
            }
            if (readyStates != null && readyStates.indexOfKey(position) > -1) readyStates.remove(position);
        }

        @Override
        public int getCount() {
            if (dataList == null) return 0;
            return dataList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Treats every page as gone, so each notifyDataSetChanged destroys and recreates all
            // pages; removals rely on this to shift the remaining pages.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // No page is built for a position past the end or for an item that is not an
            // ImageItem.
            if (dataList == null || position >= dataList.size()) return null;

            FlexibleItem flexibleItem = dataList.get(position);
            ImageItem imageItem = null;
            if (flexibleItem instanceof ImageItem) {
                imageItem = (ImageItem) flexibleItem;
            }
            if (imageItem == null) return null;

            // Any duration above -1 builds a video page with a TextureView; everything else is
            // loaded as a photo.
            if (imageItem.duration > -1) {
                final View videoLayout = inflater.inflate(R.layout.item_pager_video, container, false);
                final TextureView surfaceView = (TextureView) videoLayout.findViewById(R.id.surface);
                final ImageView playButton = (ImageView) videoLayout.findViewById(R.id.img_control_play_pause);

                // fit size to screen
                int screenWidth = CameraSettings.screenSize.x;
                // Usable height is the screen height minus the top and bottom bars.
                int screenHeight = CameraSettings.screenSize.y - CameraSettings.topBarHeight - CameraSettings.bottomBarHeight;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                int videoW = imageItem.width;
                int videoH = imageItem.height;


                // For 90 or 270 degrees the stored width and height are swapped, so sizing uses
                // the orientation the video is shown in.
                if (imageItem.rotation == 90 || imageItem.rotation == 270) {
                    videoW = imageItem.height;
                    videoH = imageItem.width;
                }
                // Example: screen width 1080 and a 1920x1080 landscape video give a height of
                // (int)(1080 * 0.5625) = 607, which is odd and becomes 608. Portrait: usable
                // height 1620 and a 1080x1920 video give a width of (int)(1620 * 0.5625) = 911
                // with height 1620.
                if (videoW > videoH) {
                    params.width = screenWidth;
                    params.height = (int) (screenWidth * ((float) videoH / videoW));
                    if (params.height % 2 == 1) params.height += 1;
                } else if (videoW < videoH) {
                    params.height = screenHeight;
                    params.width = (int) (screenHeight * ((float) videoW / videoH));
                    if (params.height % 2 == 1) params.height += 1;
                } else {
                    // A square video takes the smaller of screen width and usable height on both
                    // sides.
                    params.width = Math.min(screenWidth, screenHeight);
                    params.height = params.width;
                }
                Logger.error("video size setting : " + position + " " + imageItem.rotation + " " + videoW + " " + videoH + " " + params.width + " " + params.height + " ");
                surfaceView.setLayoutParams(params);

                surfaceView.setSurfaceTextureListener(this);
                surfaceView.setVisibility(View.VISIBLE);
                surfaceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap on the video toggles pause and resume, and briefly flashes the
                        // matching icon.
                        if (paused) {
                            resumePlayback();
                            showControlIcon(R.drawable.album_btn_play, playButton);
                        } else {
                            pausePlayback();
                            showControlIcon(R.drawable.album_btn_pause, playButton);
                        }
                    }
                });
                // Inserted at child index 0. The page is tracked by position so surface callbacks
                // can find its TextureView later.
                pageViews.put(position, new WeakReference<View>(videoLayout));
                container.addView(videoLayout, 0);
                return videoLayout;
            }

            final View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);

            final ProgressBar loadingBar = (ProgressBar) imageLayout.findViewById(R.id.loading);

            if (imageLoader != null && imageLoader.isInited()) {
                imageLoader.displayImage("file://" + imageItem.path, imageView,
                        displayOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // Failure types not listed keep a null message.
                                String message = null;
                                switch (failReason.getType()) {
                                    case IO_ERROR:
                                        message = "Input/Output error";
                                        break;
                                    case DECODING_ERROR:
                                        message = "Image can't be decoded";
                                        break;
                                    case NETWORK_DENIED:
                                        message = "Downloads are denied";
                                        break;
                                    case OUT_OF_MEMORY:
                                        message = "Out Of Memory error";
                                        break;
                                    case UNKNOWN:
                                        message = "Unknown error";
                                        break;
                                    default:
                                        break;
                                }
                                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();

                                if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                                Logger.error("morgan2 " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " / " + loadedImage.isRecycled());
                                // The callback and the logged sizes are only used for a bitmap
                                // that is present and not recycled.
                                if (loadedImage != null && !loadedImage.isRecycled()) {

                                    ImageItem currentImageItem = null;
                                    // The item is looked up again at completion time, because the
                                    // list may have changed while the image loaded.
                                    if (dataList != null && position < dataList.size()) {
                                        FlexibleItem flexibleItem = dataList.get(position);
                                        if (flexibleItem instanceof ImageItem) {
                                            currentImageItem = (ImageItem) flexibleItem;
                                        }
                                    }
                                    if (callback != null) callback.onImageLoaded(position, loadedImage, currentImageItem);
                                    Logger.error("morgan current image resize put!! " + position + " " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " " + imageView.getDrawable().getIntrinsicWidth() + " " + imageView.getDrawable().getIntrinsicHeight());
                                }
                                // A new attacher is created after every load and kept in the
                                // view's tag, so it stays with the view.
                                PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageView);
                                photoViewAttacher.setOnPhotoTapListener(this::onPhotoTap);
                                photoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                photoViewAttacher.update();
                                imageView.setTag(photoViewAttacher);
                            }

                            private void onPhotoTap(ImageView view, float x, float y) {
                                if (tapListener != null) tapListener.onTapToggle(true);
                            }
                        });
            }
            pageViews.put(position, new WeakReference<View>(imageLayout));
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * Puts the icon on the button and fades it from opaque to clear over 300 ms. The view is
         * VISIBLE during the fade and GONE afterwards.
         */
        private void showControlIcon(final int resId, final ImageView imageView) {
            Animation hideAni = new AlphaAnimation(1f, 0f);
            hideAni.setDuration(300);
            hideAni.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if (imageView != null) {
                imageView.setImageDrawable(getResources().getDrawable(resId));
                imageView.clearAnimation();
                imageView.startAnimation(hideAni);
            }
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            Logger.info("setPrimaryItem : " + position);
            // Copies the pager's primary position into the fragment's currentPage, but only when a
            // page object exists for it.
            if (position != currentPage) {
                if (object != null && container != null) {
                    currentPage = position;
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity
            // comparison is enough.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Surfaces that appear while the app is in the background are ignored entirely, and no
            // ready state is recorded.
            if (isAppInBackground()) return;
            // Finds the page whose TextureView owns this texture by scanning every tracked page,
            // then returns after handling the first match.
            if (pageViews != null) {
                for (int i = 0; i < pageViews.size(); ++i) {
                    final int position = pageViews.keyAt(i);
                    ViewGroup primaryView = (ViewGroup) pageViews.get(position).get();
                    if (primaryView != null) {
                        for (int j = 0; j < primaryView.getChildCount(); ++j) {
                            View view = primaryView.getChildAt(j);
                            if (view != null && view instanceof TextureView) {
                                if (((TextureView) view).getSurfaceTexture() == texture) {
                                    // A fresh state replaces any earlier one, so prepared and size
                                    // flags from a previous surface do not carry over.
                                    VideoReadyState readyState = new VideoReadyState();
                                    readyState.surfaceReady = true;
                                    readyStates.put(position, readyState);
                                    Logger.error("surface a " + position + " " + currentVideoPosition + " " + firstSurface + " " + pendingVideoPlay);
                                    // Prepares the current video at most once per arming of
                                    // firstSurface. Preparation errors are swallowed and leave the
                                    // page without playback.
                                    if (firstSurface && position == currentVideoPosition) {
                                        try {
                                            firstSurface = false;
                                            prepareVideo(new Surface(texture), position);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // Restarts playback of the video that moved into
                                    // currentVideoPosition after a removal.
                                    if (pendingVideoPlay && position == currentVideoPosition) {
                                        pendingVideoPlay = false;
                                        playVideoAt(currentVideoPosition);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.error("called " + width + " " + height + " " + currentPage);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.error("surfaceDestroyed called");
            // Returning true lets the TextureView release the texture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        /**
         * Any existing player is paused and released before a player for the new position is
         * built.
         */
        public void playVideoAt(int position) {
            // The old player is paused and released before a new one is built for the new position.
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            try {
                currentVideoPosition = position;
                Logger.error("playVideo a " + position);
                // Preparation failures are swallowed, so the page simply shows no playback.
                prepareVideo(getSurfaceAt(position), position);
            } catch (Exception e) {
            }
        }

        public void setCurrentVideoPosition(int currentVideoPosition) {
            this.currentVideoPosition = currentVideoPosition;
        }

        /**
         * Returns a new Surface wrapping the first TextureView child of the page at position, or
         * null if that page is not tracked, has been collected or has no TextureView.
         */
        private Surface getSurfaceAt(int position) {
            if (pageViews != null) {
                for (int i = 0; i < pageViews.size(); ++i) {
                    final int key = pageViews.keyAt(i);
                    if (position == key) {
                        ViewGroup primaryView = (ViewGroup) pageViews.get(key).get();
                        if (primaryView != null) {
                            for (int j = 0; j < primaryView.getChildCount(); ++j) {
                                View view = primaryView.getChildAt(j);
                                if (view != null && view instanceof TextureView) {
                                    Logger.error(key + "");
                                    SurfaceTexture surfaceTexture = ((TextureView) view).getSurfaceTexture();
                                    return new Surface(surfaceTexture);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Builds a fresh looping player for the item's path on the given surface, and resets the
         * paused and stopped flags. prepare() runs synchronously on the calling thread and throws
         * IOException for a bad source. Callers catch it.
         */
        private void prepareVideo(Surface surface, final int position) throws IOException {
            FlexibleItem flexibleItem = dataList.get(position);
            String videoPath = "";
            if (flexibleItem instanceof ImageItem) {
                videoPath = ((ImageItem) flexibleItem).path;
            }
            paused = false;
            stopped = false;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepare();
            // Calls the adapter's own setVolume with the fragment's stored volume, which is 0
            // until set.
            setVolume(volume);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The prepared callback and the size callback each set their own flag;
                    // playback starts in whichever one finds both flags true. Nothing happens if
                    // the position has no ready state, which onSurfaceTextureAvailable creates.
                    if (readyStates != null) {
                        if (readyStates.indexOfKey(position) > -1) {
                            if (isAppInBackground()) return;
                            VideoReadyState state = readyStates.get(position);
                            state.mediaPrepared = true;
                            readyStates.put(position, state);
                            if (state.mediaPrepared && state.sizeKnown) {
                                if (mediaPlayer != null) {
                                    Logger.error("");
                                    mediaPlayer.start();
                                    if (pageViews != null) {
                                        if (pageViews.indexOfKey(currentVideoPosition) > -1) {
                                            ViewGroup primaryView = (ViewGroup) pageViews.get(currentVideoPosition).get();
                                            if (primaryView != null) {
                                                for (int i = 0; i < primaryView.getChildCount(); ++i) {
                                                    View view = primaryView.getChildAt(i);
                                                    if (view != null && view instanceof TextureView) {
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Logger.error("called " + width + " " + height + " " + currentVideoPosition);
                    if (isAppInBackground()) return;
                    // A zero width or height is logged and does not mark the size as known.
                    if (width == 0 || height == 0) {
                        Logger.error("invalid video width(" + width + ") or height(" + height + ")");
                        return;
                    }
                    if (readyStates != null) {
                        if (readyStates.indexOfKey(position) > -1) {
                            VideoReadyState state = readyStates.get(position);
                            state.sizeKnown = true;
                            readyStates.put(position, state);
                            if (state.mediaPrepared && state.sizeKnown) {
                                if (mediaPlayer != null) {
                                    Logger.error("");
                                    mediaPlayer.start();
                                    if (pageViews != null) {
                                        if (pageViews.indexOfKey(currentVideoPosition) > -1) {
                                            ViewGroup primaryView = (ViewGroup) pageViews.get(currentVideoPosition).get();
                                            if (primaryView != null) {
                                                for (int i = 0; i < primaryView.getChildCount(); ++i) {
                                                    View view = primaryView.getChildAt(i);
                                                    if (view != null && view instanceof TextureView) {
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Music stream with looping, so the video repeats until it is paused, stopped or
            // released.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
        }

        /**
         * Clears every ready state, then stops and releases the player if one exists.
         */
        private void releasePlayer() {
            if (readyStates != null) readyStates.clear();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }

        /**
         * Resumes only a paused player whose current position has all three flags set. After a
         * stop, the player is prepared again first; if that fails, the method returns and the
         * player stays paused.
         */
        public void resumePlayback() {
            if (readyStates != null) {
                if (readyStates.indexOfKey(currentVideoPosition) > -1) {
                    VideoReadyState state = readyStates.get(currentVideoPosition);
                    if (state.surfaceReady && state.sizeKnown && state.mediaPrepared) {
                        if (mediaPlayer != null) {
                            if (paused) {
                                if (stopped) {
                                    try {
                                        mediaPlayer.prepare();
                                    } catch (IOException e) {
                                        return;
                                    }
                                    stopped = false;
                                }
                                mediaPlayer.start();
                                paused = false;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Pauses only when the current position is fully ready, so a half-ready video is left
         * running or unstarted.
         */
        public void pausePlayback() {
            if (readyStates != null) {
                if (readyStates.indexOfKey(currentVideoPosition) > -1) {
                    VideoReadyState state = readyStates.get(currentVideoPosition);
                    if (state.surfaceReady && state.sizeKnown && state.mediaPrepared) {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            paused = true;
                        }
                    }
                }
            }
        }

        /**
         * Stops the player under the same readiness rule, and marks it stopped so resumePlayback
         * calls prepare() before starting.
         */
        public void stopPlayback() {
            if (readyStates != null) {
                if (readyStates.indexOfKey(currentVideoPosition) > -1) {
                    VideoReadyState state = readyStates.get(currentVideoPosition);
                    if (state.surfaceReady && state.sizeKnown && state.mediaPrepared) {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            stopped = true;
                        }
                    }
                }
            }
        }

        public void setVolume(float volume) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
        }

        /**
         * Lets the next surface for the current video trigger preparation again.
         */
        public void resetFirstSurface() {
            firstSurface = true;
        }

        /**
         * Returns the bitmap shown in the page's R.id.image child when that drawable is a
         * BitmapDrawable. Returns null for video pages, untracked or collected pages, and images
         * not yet loaded.
         */
        public Bitmap getPageBitmap(int page) {
            if (pageViews != null) {
                if (pageViews.indexOfKey(page) > -1) {
                    ViewGroup primaryView = (ViewGroup) pageViews.get(page).get();
                    if (primaryView != null) {
                        for (int i = 0; i < primaryView.getChildCount(); ++i) {
                            View view = primaryView.getChildAt(i);
                            if (view != null && view instanceof ImageView) {
                                if (view.getId() == R.id.image) {
                                    ImageView imageView = (ImageView) view;
                                    if (imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable) {
                                        Logger.error("current image resize get!! " + page + " ");
                                        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

}
