/*
 * Shows the gallery's photos or videos as a grid split into date sections. An item opens into a
 * pager detail view, which in turn opens an image or video editor; the screen also deletes or
 * shares selections, switches folders from a bottom sheet and saves a video as a gif. MediaLoader
 * fills the shared items and folders lists, and message 11 plus the load callbacks push those
 * lists into FragmentGridAlbum. restoreSelectionState then wires the detail listeners and may open
 * the detail view at once. showFragment stacks the screens, handleBack unwinds them in a fixed
 * priority order, and pending flags count as visibility until committed transactions run.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.bottomsheet.BottomSheetLayout;
import com.elvaren.base.ui.bottomsheet.OnSheetDismissedListener;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.util.BaseAsyncTask;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.gif.GifMaker;
import com.elvaren.base.util.log.Logger;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdKey;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.InitTask;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.fragment.FragmentGuide;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditImage;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditVideo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.SaveFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.ShareFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.UriListener;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.MediaLoader;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.DrawableHolder;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FilterItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.MediaItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.ProgressWheel;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.SwitchButton;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click, long-click and detail-request listener for grid entries. The grid reports
 * adapter positions, and each handler resolves them through gridFragment.getItem rather than by
 * indexing items.
 */
public class ActivityAlbum extends CandyActivity implements ImageItem.OnDetailListener,
        FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {

    /**
     * Fired by loadAlbum(boolean, callback) after an all-album load has finished and
     * restoreSelectionState has run; the named-folder path never calls it.
     */
    public interface AlbumLoadCallback {
        void onFinished();
    }

    /**
     * Holds EventBus subscriptions. onPause calls clear(), which disposes every subscription in
     * it, including the InitTask one added in initGridFragment; onResume adds the AdKey
     * subscription again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Changed only by the header switch. Loaders ask for videos when fromVideo is set or this is
     * false, so images load only while fromVideo is false and this is true.
     */
    private boolean imageMode = true;
    private SwitchButton modeSwitch;
    private TextView emptyContentText;
    private ProgressBar loadingBar;
    /**
     * Name of the folder on screen. Comparing it with the static MediaLoader.allAlbumName decides
     * everywhere whether the all-media album (no setAlbumName on the loader) or a single folder is
     * loaded.
     */
    public String currentAlbumName;
    private ConstraintLayout menuLayout;
    private ConstraintLayout videoAlbumDetailLayout;
    private boolean fromVideo, fromCamera;
    private FragmentGridAlbum gridFragment;
    /**
     * Intent value, -1 when absent. Any other value turns navigation mode on;
     * setNavigationMode(false) resets it to -1 before it is passed to the image editor's
     * arguments.
     */
    private int navigation;
    protected AlbumFolderFragment folderFragment;
    /**
     * Date section headers filled by MediaLoader.setHeaders and rebuilt after deletions that clear
     * albums. An image's getPosition() minus one indexes this list.
     */
    private ArrayList<AlbumHeaderItem> folders;
    public ArrayList<FlexibleItem> items;
    public ArrayList<FilterItem> folderItems;
    /**
     * Next header number handed out when the delete task rebuilds sections; it restarts at 1 on
     * every rebuild.
     */
    private int folderIndex = 1;
    /**
     * Maps a section title to its header number during the rebuild, so every item with the same
     * title gets the same header.
     */
    private Map<String, Integer> folderIndexMap = new HashMap<>();
    private ScaleConstraintLayout adLayout, titleHeader;
    private ImageView adIcon, folderBackground;
    private TextView titleText;
    private int titleColor = -8925751;
    private int shareDrawableRes, deleteDrawableRes;
    private ScaleImageView finishButton, shareButton, deleteButton;
    private ProgressWheel progressWheel;
    /**
     * showFirstOne comes from the intent and makes the first finished load open the detail view
     * once. imageGetIntent marks picker mode, where a tap returns the file as the activity result.
     */
    private boolean showFirstOne, imageGetIntent;
    private boolean firstUse;
    private Animation fadeInAnimation, fadeOutAnimation;
    private boolean navigationMode;
    private FragmentGuide guideFragment;
    private View bottomMenuShadow;
    private MediaLoader albumLoader;
    private boolean deleteMode = false;
    private boolean shareMode = false;
    /**
     * A groupKey to open directly. While it is not -1 the menu and the grid start hidden, and
     * restoreSelectionState opens the detail view for the item carrying that groupKey.
     */
    private int pendingAlbumPosition = -1;
    /**
     * Grid positions that MediaLoader reported as lacking an ad. When an AdKey event for the album
     * line arrives, onResume's subscription refreshes those that are on screen.
     */
    private ArrayList<Integer> pendingAlbumPositions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        Intent i = getIntent();

        // Missing extras default to false, and navigation to -1, which leaves navigationMode off.
        if (i != null) {
            fromVideo = i.getBooleanExtra("fromVideo", false);
            fromCamera = i.getBooleanExtra("isFromCamera", false);
            imageGetIntent = i.getBooleanExtra("isImageGetIntent", false);
            showFirstOne = i.getBooleanExtra("showFirstOne", false);
            navigation = i.getIntExtra("navigation", -1);
            if (navigation != -1) {
                navigationMode = true;
            }
        }

        titleColor = getResources().getColor(R.color.text_color_with_icon_mint);
        shareDrawableRes = R.drawable.album_btn_share_sel;
        deleteDrawableRes = R.drawable.album_btn_delete_sel;

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setInterceptContentTouch(true);

        // The folder sheet peeks at a third of the screen height, for example 640 px on a 1920 px
        // tall screen. clickFolder later switches this to a fifth when fewer than three folders
        // exist.
        int size = CameraSettings.screenSize.y / 3;
        bottomSheet.setPeekSheetTranslation(size);
        // MediaLoader.allAlbumName is static and shared. Every later check against
        // currentAlbumName uses the label set here, so a mode change must reset both together, as
        // switchAlbumMode does.
        if (fromVideo) {
            MediaLoader.allAlbumName = getString(R.string.video_album_all);
        } else {
            MediaLoader.allAlbumName = getString(R.string.album_all);
        }
        currentAlbumName = MediaLoader.allAlbumName;

        progressWheel = (ProgressWheel) findViewById(R.id.pb_progress);

        menuLayout = (ConstraintLayout) findViewById(R.id.layout_menu);

        videoAlbumDetailLayout = (ConstraintLayout) findViewById(R.id.ly_video_album_detail);

        modeSwitch = (SwitchButton) findViewById(R.id.btn_mode_switch);
        // The checked state is set before the listener is attached, so this initial value does not
        // run switchAlbumMode and start a second load. Checked means images.
        if (fromCamera) {
            modeSwitch.setChecked(true);
        } else {
            modeSwitch.setChecked(false);
        }
        // In picker mode the switch is hidden and never wired, so the media type chosen here stays
        // fixed.
        if (!imageGetIntent) {
            modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) { // IMAGE
                        switchAlbumMode(true);
                    } else { // VIDEO
                        switchAlbumMode(false);
                    }
                }
            });
        } else {
            modeSwitch.setVisibility(View.GONE);
        }

        folderBackground = (ImageView) findViewById(R.id.iv_folder_background);

        emptyContentText = (TextView) findViewById(R.id.tv_empty_content);
        ScreenLayoutHelper.getInstance(this).applyTextPadding(isTabletMode(), R.dimen.di_12, new TextView[]{emptyContentText});
        // Stays hidden until a load finds no items; in video mode it uses the video text.
        emptyContentText.setVisibility(View.INVISIBLE);
        if (fromVideo) {
            emptyContentText.setText(R.string.album_empty_video);
        }

        fadeInAnimation = AnimationUtils.loadAnimation(ActivityAlbum.this, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeOutAnimation = AnimationUtils.loadAnimation(ActivityAlbum.this, R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //header
        titleHeader = (ScaleConstraintLayout) findViewById(R.id.btn_title_header);
        // The ids of the title header and the finish button are cases that onViewClick switches
        // on.
        titleHeader.setOnClickListener(this);
        titleText = (TextView) titleHeader.findViewById(R.id.tv_title_header);
        ScreenLayoutHelper layoutHelper = ScreenLayoutHelper.getInstance(this);
        layoutHelper.applyTextSize(titleText, R.dimen.album_grid_header_font_size);
        int h = (int) layoutHelper.getDimension(R.dimen.album_grid_header_height);
        ScreenLayoutHelper.setViewHeight(h, titleText);
        int pad = (int) layoutHelper.getDimension(R.dimen.album_grid_header_drawable_padding);
        titleText.setCompoundDrawablePadding(pad);
        layoutHelper.applyTextPadding(isTabletMode(), R.dimen.album_grid_header_font_size, new TextView[]{titleText});
        finishButton = (ScaleImageView) findViewById(R.id.btn_album_finish);
        finishButton.setOnClickListener(this);
        bottomMenuShadow = findViewById(R.id.v_bottom_menu_shadow);

        // initGridFragment starts the first load and installs the grid. initBottomViews must run
        // before setNavigationMode, because setNavigationMode touches deleteButton and
        // shareButton, which initBottomViews assigns.
        initGridFragment();
        initBottomViews();

        setNavigationMode(navigationMode);

        // Runs after setNavigationMode, which with navigation off shows the switch and re-enables
        // both buttons; picker mode needs them hidden and disabled again.
        if (imageGetIntent) {
            modeSwitch.setVisibility(View.GONE);

            deleteButton.setEnabled(false);
            deleteButton.setAlpha(0.2f);

            shareButton.setEnabled(false);
            shareButton.setAlpha(0.2f);
        }
    }

    /**
     * Switches between image and video browsing by flipping fromCamera and fromVideo, resetting
     * the shared all-album label and reloading the all album. The parameter shadows the field of
     * the same name, which stays unchanged, so the loaded media type follows fromVideo.
     */
    private void switchAlbumMode(boolean imageMode) {
        if (imageMode) {
            fromCamera = true;
            fromVideo = false;

            MediaLoader.allAlbumName = getString(R.string.album_all);
        } else {
            fromCamera = false;
            fromVideo = true;

            MediaLoader.allAlbumName = getString(R.string.video_album_all);
        }

        this.currentAlbumName = MediaLoader.allAlbumName;
        reloadAlbum(true);
    }

    /**
     * Wires the share and delete buttons and the ad box with its frame animation. It also sizes
     * the menu bar to half the bottom bar height and lifts the detail container above the bottom
     * bar and the ad bar.
     */
    private void initBottomViews(){
        menuLayout = (ConstraintLayout) findViewById(R.id.layout_menu);
        if (pendingAlbumPosition != -1) {
            menuLayout.setVisibility(View.INVISIBLE);
        }

        shareButton = (ScaleImageView) findViewById(R.id.btn_go_share);
        shareButton.setOnClickListener(this);

        deleteButton = (ScaleImageView) findViewById(R.id.btn_go_del);
        deleteButton.setOnClickListener(this);

        adLayout = (ScaleConstraintLayout) findViewById(R.id.layout_iconAdPresent);
        // The ad box shows only when CameraSettings.showGrid is on.
        final int visibility = !CameraSettings.showGrid ? View.GONE : View.VISIBLE;
        adLayout.setVisibility(visibility);
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure in analytics is logged and swallowed, so the ad is still shown.
                try {
                    EventTracker.getInstance(ActivityAlbum.this).logEvent("AdBox_Click", "AdBox", "Click", "Gallery");
                } catch (Exception e) {
                    Logger.error("sendFirebaseAnalytics error");
                }

                AdManager.getInstance().showAd(ActivityAlbum.this, "place_home_ad");
            }
        });

        adIcon = (ImageView) findViewById(R.id.iv_iconAdPresent);
        if (CameraSettings.isKoreaLocale) {
            adIcon.setBackgroundResource(R.drawable.ad1_animation_kr);
        } else {
            adIcon.setBackgroundResource(R.drawable.ad1_animation_eng);
        }
        adIcon.setVisibility(View.VISIBLE);

        // The background is cast to AnimationDrawable; any exception, such as a background of
        // another type, is logged and the screen carries on without the animation.
        try {
            if (adIcon != null) {
                AnimationDrawable frameAnimation = (AnimationDrawable) adIcon.getBackground();
                if (frameAnimation != null && !frameAnimation.isRunning()) {
                    frameAnimation.start();
                }
            }
        } catch (Exception e) {
            Logger.error("robin landing error : " + e.toString());
            e.printStackTrace();
        }

        ScreenLayoutHelper layoutHelper = ScreenLayoutHelper.getInstance(this);
        layoutHelper.setTopMargin(65);
        ScreenLayoutHelper.setViewHeight(CameraSettings.bottomBarHeight/2, menuLayout);

        // Example: with bottomBarHeight 200 and adBarHeight 150, the detail view ends 350 px above
        // the bottom edge.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) videoAlbumDetailLayout.getLayoutParams();
        params.bottomMargin = CameraSettings.bottomBarHeight + CameraSettings.adBarHeight;
        videoAlbumDetailLayout.setLayoutParams(params);

        if (layoutHelper.isTablet()) {
            float sp = layoutHelper.getDimension(R.dimen.bottom_btn_margin_tb);
            float adSize = layoutHelper.getDimension(R.dimen.bottom_btn_ad_size);
        }
    }

    /**
     * Navigation mode hides the media switch and disables share and delete at 20 % opacity.
     * Leaving it restores both buttons, shows the switch and forgets the navigation value.
     */
    private void setNavigationMode(boolean navigationMode) {
        this.navigationMode = navigationMode;

        if (navigationMode) {
            modeSwitch.setVisibility(View.GONE);

            deleteButton.setEnabled(false);
            deleteButton.setAlpha(0.2f);

            shareButton.setEnabled(false);
            shareButton.setAlpha(0.2f);
        } else {
            navigation = -1;

            modeSwitch.setVisibility(View.VISIBLE);

            deleteButton.setEnabled(true);
            deleteButton.setAlpha(1.0f);

            shareButton.setEnabled(true);
            shareButton.setAlpha(1.0f);
        }
    }

    private void initGridFragment() {
        try {
            // Runs the image loader at thread priority NORM_PRIORITY - 2, which is 3, with a
            // weak-reference memory cache whose bitmaps can be collected under memory pressure. An
            // exception from setup is reported to Crashlytics and the screen continues.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration
                    .Builder(ActivityAlbum.this)
                    .threadPriority(Thread.NORM_PRIORITY-2)
                    .memoryCache(new WeakMemoryCache())
                    .build();

            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        if (folders == null) {
            folders = new ArrayList<>();
        }
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        // Loading starts before the grid fragment exists. The handler for message 11 and
        // restoreSelectionState both check gridFragment for null, and restoreSelectionState hands
        // the complete list to the grid once the load ends.
        reloadAlbum(true);

        gridFragment = FragmentGridAlbum.newInstance(navigation);
        if (pendingAlbumPosition != -1) {
            gridFragment.setContentAlpha(0f);
        }
        // A transaction committed with commit() runs later, so the fragment's views may not exist
        // yet right after this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.ly_grid_album, gridFragment, "frag_grid_album")
                .commit();
        // When scrolling comes to rest, Glide's memory cache is cleared and trimmed and
        // ResourceRecycler releases what it holds, keeping memory low while thumbnails reload.
        gridFragment.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GlideApp.get(ActivityAlbum.this).clearMemory();
                    GlideApp.get(ActivityAlbum.this).trimMemory(TRIM_MEMORY_RUNNING_LOW);

                    ResourceRecycler.recycleAll();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        // Ads are requested only after AdManager is initialized; until then placement waits for
        // the InitTask event. That subscription sits in disposables, which onPause clears.
        if (AdManager.getInstance().isInitialized()) {
            initAdPlacement();
        } else {
            disposables.add(EventBus.getInstance().subscribe(InitTask.class, new Consumer<InitTask>() {
                @Override
                public void accept(InitTask initTask) throws Exception {
                    initAdPlacement();
                }
            }));
        }
    }

    /**
     * The album line ad is always requested. The full browser also preloads the save-done, save
     * and share placements, while picker mode asks only for the home ad, and only if it is not
     * ready yet.
     */
    private void initAdPlacement() {
        AdManager.getInstance().loadAds((Context) ActivityAlbum.this, "place_album_line");
        if (!imageGetIntent) {
            AdManager.getInstance().loadAds(this, "place_save_done");
            AdManager.getInstance().loadAds(this, "place_save", "place_share");
        } else {
            if (!AdManager.getInstance().isAdReady("place_home_ad")) {
                AdManager.getInstance().loadAds(this, "place_home_ad");
            }
        }
    }

    // Toggles delete mode: updates the delete button and, when leaving the mode, clears the grid selection.
    private void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        if (deleteButton != null) {
            // Entering the mode shows deleteDrawableRes, falling back to the plain icon if that
            // value is not positive, and scales the button to 110 % over 150 ms; leaving restores
            // the plain icon at 100 %.
            if (deleteMode) {
                if (deleteDrawableRes > 0) {
                    deleteButton.setImageDrawable(ContextCompat.getDrawable(this, deleteDrawableRes));
                } else {
                    deleteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_btn_delete));
                }
            } else {
                deleteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_btn_delete));
            }
            deleteButton.animate().scaleX(deleteMode ? 1.1f : 1.0f).scaleY(deleteMode ? 1.1f :  1.0f)
                    .setDuration(150).start();

        }
        // With the detail view open, message 12 ends delete mode after 3 s unless a second press
        // deletes first. Leaving the mode removes any queued 12, so a later entry is not cut
        // short.
        if (messageHandler != null) {
            if(deleteMode) {
                if (isDetailVisible()) {
                    messageHandler.sendEmptyMessageDelayed(12, 3000);
                }
            } else {
                messageHandler.removeMessages(12);
            }
        }

        // Leaving delete mode also unchecks and unhighlights every image, turns grid selection off
        // and redraws the grid.
        if (!deleteMode) {
            if (gridFragment != null && gridFragment.isSelectMode()) {
                clearSelection();
                gridFragment.setSelectMode(false);
                gridFragment.notifyDataChanged();
                if (gridFragment.getScrollListener() != null) {
                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                }
            }
        }
    }

    /**
     * Mirrors setDeleteMode for the share button, using message 13 for the 3 s timeout; a
     * shareDrawableRes of 0 keeps the plain icon.
     */
    private void setShareMode(boolean shareMode) {
        this.shareMode = shareMode;
        if (shareButton != null) {
            int rid = R.drawable.album_btn_share;

            if (shareMode) {
                if (shareDrawableRes != 0) {
                    rid = shareDrawableRes;
                }
            }

            shareButton.setImageDrawable(ContextCompat.getDrawable(this, rid));
            shareButton.animate().scaleX(shareMode ? 1.1f : 1.0f).scaleY(shareMode ? 1.1f : 1.0f)
                    .setDuration(150).start();
        }
        if (messageHandler != null) {
            if(shareMode) {
                if (isDetailVisible()) {
                    messageHandler.sendEmptyMessageDelayed(13, 3000);
                }
            } else {
                messageHandler.removeMessages(13);
            }
        }

        if (!shareMode) {
            if (gridFragment != null && gridFragment.isSelectMode()) {
                clearSelection();
                gridFragment.setSelectMode(false);
                gridFragment.notifyDataChanged();
                if (gridFragment.getScrollListener() != null) {
                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                }
            }
        }
    }

    private EditController.Listener loaderListener = new EditController.Listener() {
    };

    private MessageHandler messageHandler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            // 11 hands the current items to the grid, updates the title and hides the spinner. 12
            // and 13 are the delayed exits from delete and share mode, and they do nothing if that
            // mode was already left.
            switch (msg.what) {
                case 11:
                    if (gridFragment != null) {
                        gridFragment.setItems(ActivityAlbum.this.items);
                        updateTitle();
                    }
                    if (loadingBar != null) {
                        if(loadingBar.getVisibility() == View.VISIBLE){
                            loadingBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case 12:
                    if(deleteMode){
                        setDeleteMode(false);
                    }
                    break;
                case 13:
                    if(shareMode){
                        setShareMode(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    // Selects or deselects every item of a date section when its header's "select all" is clicked
    private AlbumHeaderItem.OnSelectAllClickListener selectAllListener = new AlbumHeaderItem.OnSelectAllClickListener() {
        @Override
        public void onSelectAllClick(int position) {
            if (gridFragment == null) {
                return;
            }

            // Walks forward from the header. If the header was fully checked, each image up to the
            // next header or the list end is unchecked, and selection stays on only while
            // hasCheckedItem still finds a checked image; otherwise all are checked and selection
            // turns on. Example: for [H1, img, img, H2], a click on H1 checks positions 1 and 2,
            // stops at H2 and marks H1 all checked. A header in the last position leaves the loop
            // empty.
            for (int i = position + 1; i < gridFragment.getItemCount(); i++) {
                AlbumHeaderItem header = (AlbumHeaderItem) gridFragment.getItem(position);

                if (header != null) {
                    if (header.isAllChecked()) {
                        if (gridFragment.getItem(i) instanceof ImageItem) {
                            gridFragment.removeSelection(i);
                            ((ImageItem) gridFragment.getItem(i)).checked = false;
                            gridFragment.notifyItemChanged(i);

                            if (i == gridFragment.getItemCount() - 1) {
                                // reached end
                                gridFragment.setSelectMode(hasCheckedItem());
                                header.setAllChecked(false);
                                gridFragment.notifyItemChanged(header.getPosition());
                            }
                        } else if (gridFragment.getItem(i) instanceof AlbumHeaderItem) {
                            // reached end
                            gridFragment.setSelectMode(hasCheckedItem());
                            header.setAllChecked(false);
                            gridFragment.notifyItemChanged(header.getPosition());
                            return;
                        }
                    } else {
                        if (gridFragment.getItem(i) instanceof ImageItem) {
                            gridFragment.addSelection(i);
                            ((ImageItem) gridFragment.getItem(i)).checked = true;
                            gridFragment.notifyItemChanged(i);

                            if (i == gridFragment.getItemCount() - 1) {
                                // reached end
                                gridFragment.setSelectMode(true);
                                header.setAllChecked(true);
                                gridFragment.notifyItemChanged(header.getPosition());
                            }
                        } else if (gridFragment.getItem(i) instanceof AlbumHeaderItem) {
                            // reached end
                            gridFragment.setSelectMode(true);
                            header.setAllChecked(true);
                            gridFragment.notifyItemChanged(header.getPosition());
                            return;
                        }
                    }
                }
            }
        }
    };


    /**
     * A title click opens the folder sheet. The switch sets imageMode and reloads, as the all
     * album only when the current folder is the all album. Both are gated by isClickAllowed.
     */
    private AlbumHeaderItem.OnHeaderActionListener headerActionListener = new AlbumHeaderItem.OnHeaderActionListener() {
        @Override
        public void onTitleClick() {
            if (!isClickAllowed()) {
                return;
            }
            clickFolder(null);
        }

        @Override
        public void onSwitchChanged(boolean isOn) {
            if (!isClickAllowed()) {
                return;
            }
            imageMode = isOn;
            reloadAlbum(currentAlbumName.equals(MediaLoader.allAlbumName));
        }
    };

    protected FragmentEditImage editImageFragment = null;
    /** The path of the photo last handed to the editor from a loaded detail page. */
    private String editorImagePath;

    /**
     * Whether the editor already holds this photo: handed over again (a page reloaded or selected
     * again), setBitmap would free it.
     */
    private boolean holdsPhoto(String path) {
        return path.equals(editorImagePath) && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled();
    }
    /**
     * True from the editor's commit until back or the save sheet closes it; isEditImageVisible
     * needs it because the fragment is not visible until the commit runs.
     */
    private boolean editImagePending = false;
    protected FragmentEditVideo editVideoFragment = null;
    /**
     * Same role for the video editor, cleared when back closes it.
     */
    private boolean editVideoPending = false;

    /**
     * Remembers the date of the first real item (groupKey not -1) in the all album, so loadAlbum
     * can pass it to the loader next time. Only one key is written: lastImageDate2 when that
     * item's duration is -1, lastVideoDate2 when it is 0 or more. Items with a duration below -1
     * are skipped, a named folder writes nothing, and dateTaken must parse as a long.
     */
    private void saveLastDates() {
        String name = this.currentAlbumName;
        if (name != null && !name.equals(MediaLoader.allAlbumName)) {
            return;
        }
        if (this.items != null && this.items.size() > 0) {
            for (int i = 0; i < this.items.size(); i++) {
                FlexibleItem item = this.items.get(i);
                if (item != null && item instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem) item;
                    if (imageItem.groupKey != -1) {
                        if (imageItem.duration == -1) {
                            if (prefsEditor != null) {
                                prefsEditor.putLong("lastImageDate2", Long.parseLong(imageItem.dateTaken)).apply();
                            }
                            return;
                        }
                        if (imageItem.duration > -1) {
                            if (prefsEditor != null) {
                                prefsEditor.putLong("lastVideoDate2", Long.parseLong(imageItem.dateTaken)).apply();
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the current folder and reports completion through callback, which only the all-album
     * path calls.
     */
    public void loadAlbum(AlbumLoadCallback callback) {
        loadAlbum(this.currentAlbumName.equals(MediaLoader.allAlbumName), callback);
    }

    /**
     * Empties the same items list object and hands it to a new loader to fill, after cancelling
     * any running one. Results arrive in two steps: onFirstItemLoaded posts message 11 so the grid
     * shows early entries, and onLoadFinished runs restoreSelectionState.
     */
    public void loadAlbum(final boolean allAlbum, final AlbumLoadCallback callback) {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        if (folders == null) folders = new ArrayList<>();

        setBottomLoading(false);
        // The spinner is skipped when the screen was opened from the camera.
        if (!fromCamera && loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        if (albumLoader != null) {
            albumLoader.cancel();
        }

        // Date hint for the loader: the saved last date for the current media type, otherwise
        // defDate2, otherwise Long.MAX_VALUE, which also stays when prefs is null. A stored
        // lastImageDate2 of 1500 is used as it is, while a missing one (-1) falls through to
        // defDate2.
        long current = Long.MAX_VALUE;
        if (this.prefs != null) {
            if (fromVideo) {
                current = prefs.getLong("lastVideoDate2", -1);
            } else {
                current = prefs.getLong("lastImageDate2", -1);
            }
            if (current == -1) {
                current = prefs.getLong("defDate2", Long.MAX_VALUE);
            }
        }
        // The all album leaves setAlbumName unset, collects the positions reported as missing an
        // ad, and fires callback; a named folder passes currentAlbumName instead. Ad rows are
        // requested only when showGrid is on and the album line ad is ready.
        if (allAlbum) {
            albumLoader = new MediaLoader(this);
            albumLoader
                    .setItemClass(ImageItem.class)
                    .setAd(CameraSettings.showGrid && AdManager.getInstance().isAdReady("place_album_line"),
                            MediaLoader.AddMode.fromOrdinal(CameraSettings.albumAdType))
                    .setItems(items)
                    .setSelectable(!navigationMode)
                    .setOnAdMissingListener(new AlbumItem.OnAdMissingListener() {
                        @Override
                        public void onAdMissing(int position) {
                            if(pendingAlbumPositions != null) {
                                pendingAlbumPositions.add(position);
                            }
                        }
                    })
                    .setHeaders(folders)
                    .setLastDate(current)
                    .setMediaType((fromVideo || !imageMode) ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES)
                    .setOnSelectAllClickListener(selectAllListener)
                    .setLoadCallback(new MediaLoader.OnLoadCallback() {
                        @Override
                        public void onFirstItemLoaded() {
                            if(messageHandler != null) {
                                // Message 11 hands the items loaded so far to the grid.
                                messageHandler.sendEmptyMessage(11);
                            }
                        }

                        @Override
                        public void onLoadFinished() {
                            restoreSelectionState();
                            if (callback != null) {
                                callback.onFinished();
                            }
                        }
                    }).load();
        } else {
            albumLoader = new MediaLoader(this);
            albumLoader
                    .setItemClass(ImageItem.class)
                    .setAd(CameraSettings.showGrid && AdManager.getInstance().isAdReady("place_album_line"),
                            MediaLoader.AddMode.fromOrdinal(CameraSettings.albumAdType))
                    .setItems(items)
                    .setSelectable(!navigationMode)
                    .setLastDate(current)
                    .setAlbumName(this.currentAlbumName)
                    .setHeaders(folders)
                    .setMediaType((fromVideo || !imageMode) ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES)
                    .setOnSelectAllClickListener(selectAllListener)
                    .setLoadCallback(new MediaLoader.OnLoadCallback() {
                        @Override
                        public void onFirstItemLoaded() {
                            if(messageHandler != null) {
                                messageHandler.sendEmptyMessage(11);
                            }
                        }

                        @Override
                        public void onLoadFinished() {
                            restoreSelectionState();
                        }
                    }).load();
        }
    }

    public void reloadAlbum(boolean allAlbum) {
        loadAlbum(allAlbum, null);
    }

    /**
     * Appends the next page to items with the same loader in CONTINUE mode, then pushes the list
     * to the grid. Nothing happens without a loader, when the loader reports no more, or while
     * items holds fewer than 90 entries, so a list under 90 is never extended here.
     */
    public void loadMoreItems() {
        MediaLoader loader = albumLoader;
        if (loader == null) return;
        if (!loader.hasMore()) return;
        ArrayList<FlexibleItem> item = items;

        if (item == null) return;
        if (item.size() < 90) return;
        albumLoader
                .setItemClass(ImageItem.class)
                .setItems(items)
                .setLoadMode(MediaLoader.LoadMode.CONTINUE)
                .setMediaType((fromVideo || !imageMode) ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES)
                .setLoadCallback(new MediaLoader.OnLoadCallback() {
                    @Override
                    public void onLoadFinished() {
                        if (gridFragment != null) {
                            gridFragment.setItems(ActivityAlbum.this.items);
                            updateTitle();
                        }
                    }

                    @Override
                    public void onFirstItemLoaded() {

                    }
                }).load();
    }

    private void showSelectImageToast() {
        setBottomToast(false, getString(R.string.select_image));
    }

    /**
     * Reads only the image bounds, without decoding pixels, and reports whether the width or the
     * height is exactly 512: a 512×300 image counts, and so does 513×512. An unreadable file
     * leaves both sizes at -1, so the result is false. onItemClick refuses to open such images.
     */
    protected boolean isSize512(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        return imageWidth == 512 || imageHeight == 512;
    }

    /**
     * Holds different indexes over time: a grid position from onItemClick, then the index in the
     * filtered detail list after showFragment, and an index into items after onItemSelected.
     * saveGifToStorage and shareSelectedItems read it as an index into items.
     */
    private int detailPosition;
    /**
     * True only during onDetailRequested; showFragment then opens the detail view without starting
     * an editor.
     */
    private boolean itemLongPressed;

    /**
     * Always returns false, and ignores entries whose groupKey is -1. Outside select mode, picker
     * mode returns the file Uri as the result and finishes, while normal mode opens the detail
     * view unless the editor is busy or the image has a 512 px side. In select mode the tap
     * toggles the item and refreshes its header's all-checked state.
     */
    @Override
    public boolean onItemClick(int position) {
        // Taps are ignored while the delete progress wheel shows.
        if (progressWheel != null && progressWheel.isShown()) {
            return false;
        }
        if (!isClickAllowed()) {
            return false;

        }
        if (gridFragment == null) {
            return false;
        }
        Object item = gridFragment.getItem(position);
        if (item != null && item instanceof ImageItem && ((ImageItem) item).groupKey == -1) {
            return false;
        }

        if (!gridFragment.isSelectMode()) {
            if (imageGetIntent) {
                if (item != null && item instanceof ImageItem) {
                    // The editor, if one exists, is released before the result is returned.
                    if (editImageFragment != null) {
                        editImageFragment.release();
                    }

                    Intent intent = new Intent();
                    intent.setData(Uri.fromFile(new File(((ImageItem) item).path)));

                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                if (editImageFragment != null && editImageFragment.isBusy()){
                    return false;
                }

                if ((item != null) && (item instanceof ImageItem)) {
                    try {
                        EventTracker.getInstance(this).logEvent("Album_Item_Click", "Click", "Position", "" + position);
                    } catch (Exception e) {
                        Logger.error("sendFirebaseAnalytics error");
                    }

                    ImageItem data = (ImageItem) item;
                    if (isSize512(data.path)) {
                        setBottomToast(true, "편집할 수 없는 이미지입니다");
                        return false;
                    }

                    // Navigation mode pauses the home menu ad before the detail view covers the
                    // screen.
                    if(navigationMode) {
                        AdManager.getInstance().pauseAd("place_home_menu");
                    }

                    detailPosition = position;

                    // Glide's memory is emptied and trimmed before the large detail images load.
                    GlideApp.get(this).clearMemory();
                    GlideApp.get(this).trimMemory(TRIM_MEMORY_MODERATE);
                    showFragment("frag_album_detail", false);
                }
            }
        } else {
            if (item != null && item instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) item;
                if (imageItem.checked) {
                    gridFragment.removeSelection(position);
                    imageItem.checked = false;
                } else {
                    gridFragment.addSelection(position);
                    imageItem.checked = true;
                }
                gridFragment.notifyItemChanged(position);
                // update the section header's "all selected" state
                int header = imageItem.getPosition() - 1;
                if (this.folders != null) {
                    // getPosition() is 1-based, so header number 2 is folders.get(1); the size
                    // check skips items whose header number lies past the list.
                    int folderSize = this.folders.size();
                    if (folderSize > header) {
                        AlbumHeaderItem folderItem = this.folders.get(header);
                        if (folderItem != null) {
                            folderItem.setAllChecked(hasVisibleItemAfter(folderItem.getPosition()));

                            if (!folderItem.isHidden()) {
                                gridFragment.notifyItemChanged(folderItem.getPosition());
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Animates the bottom menu's layout height between half the bottom bar height and the bottom
     * bar plus ad bar height over 200 ms. For 200 and 150 that runs from 100 to 350 px, or back.
     * Each frame writes the animated value, truncated to int, into the layout params.
     */
    private void animateMenuHeight(final boolean increase) {
        ValueAnimator va = null;

        if(increase) {
            va = ValueAnimator.ofFloat(CameraSettings.bottomBarHeight/2, CameraSettings.bottomBarHeight + CameraSettings.adBarHeight);
        } else {
            va = ValueAnimator.ofFloat(CameraSettings.bottomBarHeight + CameraSettings.adBarHeight, CameraSettings.bottomBarHeight/2);
        }

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float mul = (Float) animation.getAnimatedValue();
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) menuLayout.getLayoutParams();
                lp.height = (int)(mul);
                menuLayout.setLayoutParams(lp);

            }
        });

        va.setDuration(200);

        va.start();
    }

    // True when every image of the section after the given header position is checked
    private boolean hasVisibleItemAfter(int position) {
        if (gridFragment == null) return false;
        if (navigationMode) return false;

        // Stops at the first unchecked image (false), at the next header (true), or at an image in
        // the last position (true). Navigation mode, a missing grid or nothing after the header
        // yields false. Example: [H, checked, checked, H2] gives true, and [H, checked, unchecked]
        // gives false.
        for (int i = position + 1; i < gridFragment.getItemCount(); i++) {
            if (gridFragment.getItem(i) instanceof ImageItem) {
                if (!((ImageItem) gridFragment.getItem(i)).checked) {
                    return false;
                } else if (i == gridFragment.getItemCount() - 1){
                    return true;
                }
            } else if (gridFragment.getItem(i) instanceof AlbumHeaderItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * A long press starts select mode with the pressed image checked. It is ignored in picker or
     * navigation mode, while the progress wheel shows, when selection is already on, and for
     * entries whose groupKey is -1. The header refresh matches the one in onItemClick.
     */
    @Override
    public void onItemLongClick(int position) {
        if (imageGetIntent) {
            return;
        }
        if (navigationMode) {
            return;
        }
        if (progressWheel.isShown()) {
            return;
        }
        if (gridFragment == null) {
            return;
        }
        if (gridFragment.isSelectMode()) {
            return;
        }
        if (!isClickAllowed()) {
            return;
        }
        FlexibleItem object = gridFragment.getItem(position);
        if (object != null && object instanceof ImageItem) {
            ImageItem imageItem = (ImageItem) object;
            if (imageItem.groupKey == -1) {
                return;
            }
            imageItem.checked = true;
            gridFragment.addSelection(position);
            gridFragment.setSelectMode(true);
            gridFragment.notifyItemChanged(position);
            int header = imageItem.getPosition() - 1;
            if (this.folders != null) {
                int folderSize = this.folders.size();
                if (folderSize > header) {
                    AlbumHeaderItem folderItem = this.folders.get(header);
                    if (folderItem != null) {
                        folderItem.setAllChecked(hasVisibleItemAfter(folderItem.getPosition()));

                        if (!folderItem.isHidden()) {
                            gridFragment.notifyItemChanged(folderItem.getPosition());
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when a load finishes. It registers this activity as the detail listener on every image,
     * pushes the list to the grid and sets the empty text, may open the detail view directly, and
     * re-enables bottom loading after 500 ms.
     */
    private void restoreSelectionState() {
        if (items == null) return;
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                FlexibleItem curr = items.get(i);
                if (curr != null && curr instanceof ImageItem) {
                    ((ImageItem) curr).setOnDetailListener(this);
                }
            }

            if (gridFragment != null) {
                gridFragment.setItems(items);
                updateTitle();
            }

            if (emptyContentText != null) {
                emptyContentText.setVisibility(View.INVISIBLE);
            }
        } else {
            String name = this.currentAlbumName;
            if (name != null && !name.equals(MediaLoader.allAlbumName)) {
                if (gridFragment != null) {
                    gridFragment.setItems(items);
                    updateTitle();
                }
            } else {
                if (gridFragment != null) {
                    gridFragment.hideFragment();
                }
            }

            if (emptyContentText != null) {
                emptyContentText.setVisibility(View.VISIBLE);
            }
        }

        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
        if (gridFragment != null && gridFragment.getItems() != null) {
            // pendingAlbumPosition is a groupKey; the grid index of the matching item becomes
            // detailPosition. It takes priority over showFirstOne, which is used at most once.
            if (pendingAlbumPosition != -1) {
                for (int i = 0; i < items.size(); i++) {
                    FlexibleItem it = items.get(i);
                    if (it != null && it instanceof ImageItem && ((ImageItem) it).groupKey == pendingAlbumPosition) {
                        detailPosition = gridFragment.getItems().indexOf(it);
                        showFragment("frag_album_detail", false);
                        break;
                    }
                }
            } else if (showFirstOne) {
                showFirstOne = false;
                // The newest picture is assumed to sit at grid position 3 when each shot also
                // saved its original, and at 2 otherwise, past the leading non-media entries.
                detailPosition = CameraSettings.saveOriginal ? 3 : 2;

                GlideApp.get(this).clearMemory();
                GlideApp.get(this).trimMemory(TRIM_MEMORY_MODERATE);

                showFragment("frag_album_detail", false);
            }
        }

        if (messageHandler != null) {
            // loadAlbum turns bottom loading off at its start; it comes back 500 ms after the load
            // settles.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBottomLoading(true);
                }
            }, 500);
        }
    }

    /**
     * Always returns true, so the default back action never runs from here. Exactly one step is
     * taken, in this order: swallow while loading, close the guide, finish on first use, the save
     * and share sheets, delete or share mode, the image editor, the video editor, the detail view,
     * the folder sheet, grid selection, and finally finishAlbum.
     */
    @Override
    public boolean handleBack() {
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (isGuideVisible()) {
            guideFragment.requestExit();
            guideShowPending = false;
            return true;
        }

        if (firstUse) {
            finish();
        } else {
            // The save sheet handles back itself; when it reports the press as not handled, its ad
            // is paused.
            if (findSaveFragment() != null) {
                boolean handled = findSaveFragment().onBackPressed();
                if (!handled) {
                    AdManager.getInstance().pauseAd("place_save_done");
                }
                return true;
            }
            if (findShareFragment() != null) {
                findShareFragment().onBackPressed();
                return true;
            }
            if (deleteMode) {
                setDeleteMode(false);
            } else if (shareMode) {
                setShareMode(false);
            } else if (isEditImageVisible()) {
                Logger.error("");
                // returnToDetail means back should only show the menu again and reselect
                // detailPosition in the pager, keeping the editor and the detail view open.
                if (returnToDetail) {
                    if (menuLayout != null) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                    returnToDetail = false;
                    if (albumDetailFragment != null) {
                        albumDetailFragment.notifyItemSelected(detailPosition);
                    }

                    return true;
                }
                // The editor may consume back for its own panels; only otherwise does the album
                // close it.
                if (editImageFragment.onBackPressed()) {
                    return true;
                }
                // Clears the shared photo state filled when the photo went to the editor, and
                // restarts the ad box animation that was stopped when editing began.
                CameraSettings.isMirrored = false;
                CameraSettings.photoUri = null;
                CameraSettings.lastImagePath = null;
                try {
                    if (adIcon != null) {
                        AnimationDrawable frameAnimation = (AnimationDrawable) adIcon.getBackground();
                        if (frameAnimation != null && !frameAnimation.isRunning()) {
                            frameAnimation.start();
                        }
                    }
                } catch (Exception e) {
                    Logger.error("robin landing error : " + e.toString());
                    e.printStackTrace();
                }
                // An edited photo changes the gallery, so the album reloads.
                if (editImageFragment != null && editImageFragment.isEdited()) {
                    reloadAlbum(this.currentAlbumName.equals(MediaLoader.allAlbumName));
                }
                editImagePending = false;
                // returnToGrid closes the detail view as well and restores grid opacity and the
                // menu. With pendingAlbumPosition set the album finishes. Otherwise the detail
                // view closes unless it handles back itself, and its viewed flags are cleared.
                if (returnToGrid) {
                    if (isDetailVisible() && !albumDetailFragment.handleBack()) {
                        detailShown = false;
                        albumDetailFragment = null;
                    }
                    if (gridFragment != null) {
                        gridFragment.setContentAlpha(1.0f);
                    }
                    if (menuLayout != null) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                } else if (pendingAlbumPosition != -1) {
                    finishAlbum();
                } else if (isDetailVisible() && !albumDetailFragment.handleBack()) {
                    if (menuLayout != null && menuLayout.getVisibility() != View.VISIBLE) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }

                    clearDetailFlags();
                    detailShown = false;
                    albumDetailFragment = null;

                    if (gridFragment != null && gridFragment.getScrollListener() != null) {
                        gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                    }
                }
            } else {
                if (isEditVideoVisible()) {
                    // When dismissOnBack returns true, the video editor consumed the press.
                    // Otherwise the detail page is detached along with it and the video editor
                    // reference is dropped.
                    if (!editVideoFragment.dismissOnBack()) {
                        if (isDetailVisible()) {
                            albumDetailFragment.detachFragment();

                            if (menuLayout != null && menuLayout.getVisibility() != View.VISIBLE) {
                                menuLayout.setVisibility(View.VISIBLE);
                            }
                            clearDetailFlags();
                            detailShown = false;
                            albumDetailFragment = null;

                            if (gridFragment != null && gridFragment.getScrollListener() != null) {
                                gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                            }
                        }

                        editVideoPending = false;
                        editVideoFragment = null;
                    }
                    return true;
                }
                // Closing the detail view clears the viewed flags and, in video mode, shrinks the
                // menu back to its short height.
                if (isDetailVisible()) {
                    if (!albumDetailFragment.handleBack()) {
                        clearDetailFlags();

                        if (gridFragment != null && gridFragment.getScrollListener() != null) {
                            gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                        }
                        if (fromVideo) {
                            animateMenuHeight(false);
                        }
                        detailShown = false;

                        albumDetailFragment = null;
                    }
                } else if (isFolderVisible()) {
                    folderFragment.close();
                    folderPending = false;
                } else {
                    if (progressWheel.isShown()) {
                        return true;
                    }
                    if (gridFragment == null) {
                        return true;
                    }
                    // Back in select mode unchecks everything and redraws the headers instead of
                    // leaving.
                    if (gridFragment.isSelectMode()) {
                        if (gridFragment.getScrollListener() != null) {
                            gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                        }
                        gridFragment.setSelectMode(false);
                        refreshFolderSelection();

                        if (this.folders != null) {
                            for (int i = 0; i < folders.size(); i++) {
                                gridFragment.notifyItemChanged(folders.get(i).getPosition());
                            }
                        }
                    } else {
                        finishAlbum();
                    }
                }
            }
        }
        return true;
    }

    /**
     * The editor finished its edit: the album leaves the editor as back does once the editor lets
     * go (the album is reloaded when the photo was edited, and the viewer closes to the grid).
     */
    @Override
    public void finishEditing() {
        if (isEditImageVisible()) {
            handleBack();
        }
    }

    // Resets the viewed flag of the leading items and refreshes the grid
    private void clearDetailFlags() {
        // Stops at the first image that is not viewed, so only a leading run of viewed images is
        // reset; entries that are not images are passed over. Example: viewed, viewed, unviewed,
        // viewed resets only the first two.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                FlexibleItem curr = items.get(i);
                if (curr != null && curr instanceof ImageItem) {
                    try {
                        final ImageItem img = (ImageItem) curr;
                        if (!img.viewed) {
                            break;
                        }
                        img.viewed = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (gridFragment != null) {
                gridFragment.notifyDataChanged();
            }
        }
    }

    /**
     * Tears down in this order: stop listening to EditController, save the last date (it reads
     * items, so it runs before they are released), release and drop items, stop the ad animation,
     * release the editor and grid, clear Glide and the folder lists, cancel loading, delete edit
     * cache files, log, set a canceled result in picker mode, and finish.
     */
    private void finishAlbum() {
        Logger.error("finish");
        if (EditController.getInstance() != null) {
            EditController.getInstance().removeListener(this.loaderListener);
        }
        saveLastDates();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // Every item gets release() before the list is cleared and set to null, so items must
                // not be used after this point.
                items.get(i).release();
            }
            items.clear();
            items = null;
        }
        try {
            if (adIcon != null) {
                AnimationDrawable frameAnimation = (AnimationDrawable) adIcon.getBackground();
                if (frameAnimation != null && frameAnimation.isRunning()) {
                    frameAnimation.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bottomMenuShadow != null) {
            bottomMenuShadow.setVisibility(View.INVISIBLE);
        }

        if (editImageFragment != null) {
            editImageFragment.release();
            editImageFragment.detachFragment();
            editImageFragment = null;
        }

        if (gridFragment != null) {
            gridFragment.clearItems();
            gridFragment.detachFragment();
        }

        GlideApp.get(this).clearMemory();
        GlideApp.get(this).trimMemory(TRIM_MEMORY_MODERATE);

        if (EditController.getInstance() != null) {
            EditController.getInstance().removeListener(this.loaderListener);
        }

        if (this.folderItems != null) {
            this.folderItems.clear();
        }

        if (this.folders != null) {
            this.folders.clear();
            this.folders = null;
        }

        if (albumLoader != null) {
            albumLoader.cancel();
        }

        deleteCacheFiles();

        try {
            EventTracker.getInstance(this).logEvent("Album_Back", "Album", "Back", "");
        } catch (Exception e) {
            Logger.error("sendFirebaseAnalytics error");
        }
        if (imageGetIntent) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }


    /**
     * Unchecks and unhighlights every image without notifying the grid; callers redraw the grid
     * themselves.
     */
    private void clearSelection() {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            FlexibleItem curr = items.get(i);
            if (curr instanceof ImageItem) {
                ((ImageItem) curr).checked = false;
                ((ImageItem) curr).highlighted = false;
            }
        }
    }

    /**
     * Returns true as soon as one image is checked; items must be non-null.
     */
    private boolean hasCheckedItem() {
        for (int i = 0; i < items.size(); i++) {
            FlexibleItem curr = items.get(i);
            if (curr instanceof ImageItem) {
                if (((ImageItem) curr).checked) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unchecks each checked image and redraws its row by its index in the grid list, or the whole
     * grid when that list is missing. Every header row is redrawn too, so its all-checked display
     * updates.
     */
    private void refreshFolderSelection() {
        if (gridFragment == null) {
            return;
        }
        if (items == null) {
            return;
        }
        List<FlexibleItem> contents = gridFragment.getItems();
        for (int i = 0; i < items.size(); i++) {
            FlexibleItem curr = items.get(i);
            if (curr instanceof ImageItem && ((ImageItem) curr).checked) {
                ((ImageItem) curr).checked = false;
                ((ImageItem) curr).highlighted = false;
                if (contents != null) {
                    int index = contents.indexOf(curr);
                    gridFragment.notifyItemChanged(index);
                } else {
                    gridFragment.notifyDataChanged();
                }
                continue;
            }
            if (curr instanceof AlbumHeaderItem) {
                int index = contents.indexOf(curr);
                gridFragment.notifyItemChanged(index);
            }
        }
    }

    /**
     * Delete takes two presses. It first drops share mode; with no detail view and nothing
     * checked, it turns on select and delete mode and shows a hint. Once in delete mode with a
     * selection or an open detail view, the next press deletes. Picker mode ignores it.
     */
    public void clickDel(View v) {
        if (imageGetIntent) {
            return;
        }

        if (shareButton != null) {
            shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_btn_share));
            shareButton.setScaleX(1.0f);
            shareButton.setScaleY(1.0f);
        }
        shareMode = false;

        if (!isDetailVisible() && !isAnyItemChecked()) {
            showSelectImageToast();
            if (gridFragment != null) {
                gridFragment.setSelectMode(true);
            }
            setDeleteMode(true);
            return;
        }
        if (deleteMode) {
            deleteSelected();
        } else {
            setDeleteMode(true);
        }
    }

    /**
     * Deletes the checked images from MediaStore in the background, removes each deleted one from
     * items, and adjusts the section entries that follow it. The outcome reaches onDeleteFinished
     * on the main thread.
     */
    private class DeleteSelectedTask extends BaseAsyncTask<Void, Integer, Boolean> {
        /**
         * Runs on the caller's thread before execute, resetting the wheel to 0 and showing it.
         */
        public DeleteSelectedTask() {
            if(progressWheel != null) progressWheel.setProgress(0);
            if(progressWheel != null) progressWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Checked images are collected first, because items changes while deleting.
            ArrayList<ImageItem> checkedTemp = new ArrayList<ImageItem>();
            for (int i = 0; i < items.size(); i++) {
                FlexibleItem curr = items.get(i);
                if (curr instanceof ImageItem) {
                    if (((ImageItem) curr).checked) {
                        checkedTemp.add(((ImageItem) curr));
                    }
                }
            }
            // Progress spans 360 per run: with 4 items each step is 90, reported after each
            // successful delete as i times the step, so 0, 90, 180, 270.
            float progressPer = 360.f / checkedTemp.size();
            boolean albumRemoved = false;
            for (int i = 0; i < checkedTemp.size(); i++) {
                ImageItem item = checkedTemp.get(i);
                // Items whose groupKey is -99 or -999 are left alone. The others are deleted as a
                // Files id under the external volume, and observers of that Uri are notified.
                if (item.groupKey != -99 && item.groupKey != -999) {
                    try {
                        Uri delUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), item.groupKey);
                        int row = getContentResolver().delete(delUri, null, null);
                        getContentResolver().notifyChange(delUri, null);

                        // A delete that removes no row ends the task with false, leaving the
                        // remaining checked items in place; an exception only skips that one item.
                        if (row != 0) {

                            try {
                                publishProgress((int) (i * progressPer));
                            } catch (Exception e) {
                                Logger.error("content remove progress update error : "+e.getLocalizedMessage());
                            }

                            if (item.album != null) {
                                albumRemoved = true;
                            }
                            // Walks the entries after the deleted item while they are
                            // SelectableItem, skipping any that are not collapsible or whose
                            // position is neither the item's header nor 0. For a match, if the
                            // next entry has the same header the two are swapped and the walk goes
                            // on from there. Otherwise the match is removed, ending the walk, when
                            // it sits at index 1 or its position is 0.
                            int pos = items.indexOf(item);
                            int itemHeader = item.getPosition();
                            while (++pos < items.size()) {
                                FlexibleItem next = items.get(pos);
                                if (!(next instanceof SelectableItem)) {
                                    break;
                                }
                                SelectableItem headerCurrent = (SelectableItem) next;
                                if (headerCurrent.getPosition() != itemHeader && headerCurrent.getPosition() != 0
                                        || !headerCurrent.isCollapsible()) {
                                    continue;
                                }
                                int size = items.size();
                                int headerPos = pos + 1;
                                // keep the section when the following item still belongs to it
                                if (size > headerPos && ((SelectableItem) items.get(headerPos)).getPosition() == itemHeader) {
                                    Collections.swap(items, pos, headerPos);
                                    pos = headerPos;
                                    continue;
                                }
                                int before = pos - 2;
                                if (before < 0 || before >= 0 && ((SelectableItem) items.get(pos)).getPosition() != itemHeader) {
                                    items.remove(headerCurrent);
                                    break;
                                }
                            }
                            // The deleted image itself leaves items after the walk.
                            items.remove(item);
                            continue;
                        }
                        return false;
                    } catch (Exception e) {

                    }
                }
            }

            // When nothing is left in the current folder, its entries in the folder list, matched
            // by description, are dropped.
            if (items.size() == 0 && folderItems != null) {
                for (int i = folderItems.size() - 1; i >= 0; i--) {
                    // Counting downward, so removing an entry does not skip the one after it.
                    if (folderItems.get(i).getDescription().equals(currentAlbumName)) {
                        folderItems.remove(i);
                    }
                }
            }

            // Deleting an image that belonged to an album clears every image's album, drops every
            // entry that is neither an image nor an AlbumItem, and renumbers the sections.
            // Example: section titles A, A, B give headers 1 and 2 and positions 1, 1, 2. The new
            // headers go into folders only, not into items.
            if (albumRemoved) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    FlexibleItem curr = items.get(i);
                    if (curr instanceof ImageItem) {
                        ImageItem image = (ImageItem) curr;
                        if (image.album != null) {
                            image.album = null;
                        }
                    } else if (!(curr instanceof AlbumItem)) {
                        items.remove(i);
                    }
                }
                // rebuild the date headers
                if (folders != null && folderIndexMap != null) {
                    folderIndexMap.clear();
                    folders.clear();
                    // Header indices restart at 1. The item click code reads the header as
                    // folders.get(getPosition() - 1), so this numbering has to stay 1-based.
                    folderIndex = 1;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof SelectableItem) {
                            SelectableItem info = (SelectableItem) items.get(i);
                            String dateKey = info.getSectionTitle();
                            if (!folderIndexMap.containsKey(dateKey)) {
                                AlbumHeaderItem albumHeader = new AlbumHeaderItem(folderIndex, ActivityAlbum.this);
                                albumHeader.setSearchText(getResources().getString(R.string.gallery_today));
                                albumHeader.setTitle(dateKey);
                                albumHeader.setClickListener(ActivityAlbum.this.selectAllListener);
                                albumHeader.setSelectListener(ActivityAlbum.this.headerActionListener);
                                folders.add(albumHeader);
                                info.setPosition(folderIndex);
                                info.setHeader(albumHeader);
                                folderIndexMap.put(dateKey, folderIndex);
                                folderIndex++;
                            } else {
                                info.setPosition(folderIndexMap.get(dateKey));
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressWheel.setProgress(values[0]);
        }

        /**
         * A null result counts as success. If this is called off the main thread, the finish is
         * posted to it.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) {
                result = true;
            }
            if(Thread.currentThread() != Looper.getMainLooper().getThread()){
                final boolean finished = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDeleteFinished(finished);
                    }
                });
            } else {
                onDeleteFinished(result);
            }
        }
    }

    /**
     * Refuses while a delete is running or after items has been released. In the detail view, the
     * shown item is taken out of the pager and marked checked, so the task deletes it together
     * with any other checked images.
     */
    public void deleteSelected() {
        if (progressWheel != null && progressWheel.getVisibility() == View.VISIBLE) {
            return;
        }
        if (items == null) {
            return;
        }

        if (isDetailVisible()) {
            FlexibleItem item = albumDetailFragment.removeCurrentItem();
            if (item != null && item instanceof ImageItem) {
                ((ImageItem) item).checked = true;
            }
        }

        final DeleteSelectedTask task = new DeleteSelectedTask();
        task.execute();
    }

    /**
     * Set through setReturnToDetail; read and cleared by handleBack, and cleared when a page
     * enters edit mode.
     */
    private boolean returnToDetail = false;

    public void setReturnToDetail() {
        returnToDetail = true;
    }

    /**
     * Set through setReturnToGrid; makes back from the editor close the detail view too, and is
     * cleared when a page enters edit mode.
     */
    private boolean returnToGrid = false;

    public void setReturnToGrid() {
        returnToGrid = true;
    }

    private boolean isAnyItemChecked() {
        if (items == null) {
            return false;
        }
        if (gridFragment == null) {
            return false;
        }
        boolean anySelected = false;
        for (int i = 0; i < items.size(); i++) {
            FlexibleItem curr = items.get(i);
            if (curr instanceof ImageItem && ((ImageItem) curr).checked) {
                anySelected = true;
                break;
            }
        }
        return anySelected;
    }

    /**
     * Opens an item like a tap, but with itemLongPressed set, so showFragment shows the detail
     * view without an editor. The flag can be reset right afterwards because showFragment reads it
     * within the same call.
     */
    @Override
    public void onDetailRequested(int position) {
        itemLongPressed = true;
        onItemClick(position);
        itemLongPressed = false;
    }

    /**
     * Always leaves delete mode and hides the wheel. In the detail view, success refreshes the
     * grid while the pager still has items, and otherwise shows the empty text with an empty named
     * folder or a hidden grid. Failure there goes back, unchecks everything and shows a failure
     * toast. Outside the detail view, success gives the same empty or refreshed grid, and failure
     * only shows the toast.
     */
    private void onDeleteFinished(boolean success) {
        setDeleteMode(false);
        if (progressWheel != null) progressWheel.setVisibility(View.INVISIBLE);
        if (isDetailVisible()) {
            if (success) {
                ArrayList<FlexibleItem> filtered = albumDetailFragment.getDataList();
                if (filtered != null && filtered.size() != 0) {
                    if (gridFragment != null) {
                        gridFragment.setSelectMode(false);
                        gridFragment.setItems(items);
                        updateTitle();
                    }
                } else {
                    if (emptyContentText != null) {
                        emptyContentText.setVisibility(View.VISIBLE);
                    }

                    String name = this.currentAlbumName;
                    if (name != null && !name.equals(MediaLoader.allAlbumName)) {
                        if (gridFragment != null) {
                            gridFragment.setSelectMode(false);
                            gridFragment.setItems(items);
                            updateTitle();
                        }
                    } else {
                        if (gridFragment != null) {
                            gridFragment.hideFragment();
                        }
                    }
                }

                GlideApp.get(this).clearMemory();
            } else {
                handleBack();
                for (int i = 0; i < items.size(); i++) {
                    FlexibleItem curr = items.get(i);
                    if (curr instanceof ImageItem) {
                        if (((ImageItem) curr).checked) {
                            ((ImageItem) curr).checked = false;
                        }
                    }
                }
                if (gridFragment != null) {
                    gridFragment.setSelectMode(false);
                    gridFragment.setItems(items);
                }

                setBottomToast(true, getString(R.string.gallery_item_delete_fail));
            }
        } else if (success) {
            boolean noItems = items.size() < 1;
            if (noItems) {
                if (emptyContentText != null) {
                    emptyContentText.setVisibility(View.VISIBLE);
                }

                String name = this.currentAlbumName;
                if (name != null && !name.equals(MediaLoader.allAlbumName)) {
                    if (gridFragment != null) {
                        gridFragment.setSelectMode(false);
                        gridFragment.setItems(items);
                        updateTitle();
                    }
                } else {
                    if (gridFragment != null) {
                        gridFragment.hideFragment();
                    }
                }
            } else {
                if (gridFragment != null) {
                    gridFragment.setSelectMode(false);
                    gridFragment.setItems(items);
                    updateTitle();
                }
            }

            GlideApp.get(this).clearMemory();
        } else {
            setBottomToast(true, getString(R.string.gallery_item_delete_fail));
        }
    }

    private void updateTitle() {
        if (titleText != null) {
            titleText.setText(currentAlbumName);
        }
    }

    /**
     * Opening the folder sheet drops any grid selection and reloads the folder list. When the
     * sheet is already up, the call dismisses it instead, so the header acts as a toggle.
     */
    public void clickFolder(View v) {
        if (isGuideVisible()) {
            guideFragment.requestExit();
            guideShowPending = false;
        }

        if (gridFragment == null) {
            return;
        }

        if (gridFragment.isSelectMode()) {
            clearSelection();
            gridFragment.setSelectMode(false);
            gridFragment.notifyDataChanged();
        }

        if (this.folderItems == null) {
            this.folderItems = new ArrayList<>();
        } else {
            this.folderItems.clear();
        }
        if (isFolderShowing()) {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
                return;
            }
        }
        if (folderItems.size() == 0) {
            if (albumLoader == null) {
                albumLoader = new MediaLoader(this);
            }

            // The shared albumLoader is reconfigured for FilterItem folder entries, and loadAlbums
            // fills folderItems. When loading ends the open sheet gets the list, and the peek
            // becomes a fifth of the screen for fewer than three folders, else a third: 384 or 640
            // px on a 1920 px screen.
            albumLoader.setItemClass(FilterItem.class).setItems(this.folderItems)
                    .setMediaType((fromVideo || !imageMode) ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES)
                    .setCompleteListener(new MediaLoader.OnLoadedListener() {
                        @Override
                        public void onLoaded() {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.INVISIBLE);
                            }
                            if (isFolderShowing()) {
                                folderFragment.setFolders(folderItems, currentAlbumName, fromVideo);
                            }

                            if (folderItems != null && folderItems.size() < 3) {
                                int y = CameraSettings.screenSize.y;
                                bottomSheet.setPeekSheetTranslation(y / 5);
                            } else {
                                int y = CameraSettings.screenSize.y;
                                bottomSheet.setPeekSheetTranslation(y / 3);
                            }
                        }
                    }).loadAlbums();
        }

        // The sheet appears at once with the still-empty list, and the listener above fills it.
        showFragment("frag_folder", false);
    }

    private int albumIndex = -1;

    /**
     * A name equal to the all-album label reloads the all album, and any other name loads that
     * folder; the index is stored and not read elsewhere in the class.
     */
    public void setAlbumName(int index, String name) {
        Logger.error("name : " + name);
        this.albumIndex = index;
        this.currentAlbumName = name;

        reloadAlbum(name.equals(MediaLoader.allAlbumName));
    }

    /**
     * Marks the detail view as shown from the moment its transaction is committed, because
     * isVisible stays false until the commit has run.
     */
    private boolean detailShown = false;

    /**
     * Works like clickDel but for sharing. It drops delete mode, and enters select and share mode
     * with a hint when nothing is selected outside the detail view. It opens the share sheet when
     * images are checked, a video detail is open, or share mode is already on; otherwise it only
     * turns on share mode.
     */
    public void startShare() {
        if (imageGetIntent) {
            return;
        }

        if (deleteButton != null) {
            deleteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_btn_delete));
            deleteButton.setScaleX(1.f);
            deleteButton.setScaleY(1.f);
        }
        deleteMode = false;

        if (!isDetailVisible() && !isAnyItemChecked()) {
            showSelectImageToast();
            if (gridFragment != null) {
                gridFragment.setSelectMode(true);
            }
            setShareMode(true);
            return;
        }
        if (isAnyItemChecked()) {
            // "..." means no preselected app, so shareItem and shareSelectedItems use a chooser
            // instead of setPackage.
            shareTarget = "...";

            try {
                EventTracker.getInstance(this).logEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.error("sendFirebaseAnalytics error");
            }

            openShareSheet(true);
        } else if (fromVideo && isDetailVisible()) {
            shareTarget = "...";

            try {
                EventTracker.getInstance(this).logEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.error("sendFirebaseAnalytics error");
            }

            openShareSheet(true);
        } else if (shareMode) {
            shareTarget = "...";

            try {
                EventTracker.getInstance(this).logEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.error("sendFirebaseAnalytics error");
            }

            openShareSheet(true);
        } else {
            setShareMode(true);
        }
    }

    private String shareTarget;

    /**
     * Shows the share sheet; the app picked there sets shareTarget and runs shareSelectedItems.
     */
    private void openShareSheet(boolean showOthers) {
        showShareFragment();
    }

    private void shareItem(MediaItem item) {
        Intent share = new Intent();
        if (item.type == 1) { // IMAGE
            share.setType("image/*");
        } else { // VIDEO
            share.setType("video/*");
        }
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, item.uri);
        share.putExtra(Intent.EXTRA_TEXT, shareTarget.equals("com.naver.android.pholar")
                ? "#캔디카메라" :
                CameraSettings.isTimerOn ? "#candycamera #candycam #noahcamera" : "#candycamera #candycam");
        if (!shareTarget.equals("...")) {
            share.setPackage(shareTarget);

            try {
                startActivity(share);
            } catch (Exception e) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + shareTarget));
                startActivity(marketIntent);
            }
        } else {
            startActivity(Intent.createChooser(share, "Choose"));
        }
    }

    // Converts the video shown in the detail view into a gif in the cache directory
    public void saveGifToStorage() {
        if (this.items == null) return;
        // Works only while the detail view is open and detailPosition lies inside items; an item
        // counts as a video when its duration is above -1.
        if (detailPosition >= 0 && detailPosition < this.items.size()) {
            if (isDetailVisible()) {
                final FlexibleItem a = this.items.get(detailPosition);
                if (a instanceof ImageItem) {
                    final MediaItem b = new MediaItem();

                    Uri baseUri = MediaStore.Files.getContentUri("external");
                    b.uri = ContentUris.withAppendedId(baseUri, ((ImageItem) a).groupKey);
                    b.type = (((ImageItem) a).duration > -1) ? 3 : 1;
                    // only videos can be saved as gif
                    if (b.type == 3) {
                        Observable.create(new ObservableOnSubscribe<String>() {

                            @Override
                            public void subscribe(final ObservableEmitter<String> e) throws Exception {

                                // The gif takes the file's base name: /dir/clip01.mp4 gives
                                // clip01.gif. A name with no dot after the last slash makes
                                // substring throw, and that exception reaches onError.
                                final String gifName = ((ImageItem) a).path.substring(
                                        ((ImageItem) a).path.lastIndexOf("/")+1,
                                        ((ImageItem) a).path.lastIndexOf(".")
                                ) + ".gif";
                                // Conversion runs on an io thread. The listener emits the name
                                // when it reports callback code 9999, a false return from make
                                // emits an error, and the frame range runs from 0 to duration ×
                                // 1000.
                                GifMaker gifMaker = new GifMaker(2);
                                gifMaker.setListener(new GifMaker.OnProgressListener() {
                                    @Override
                                    public void onProgress(int callback, int percent) {
                                        Logger.error("roagif save end : " + callback + " " + percent);
                                        if (callback == 9999) {
                                            e.onNext(gifName);
                                        }
                                    }
                                });
                                File cachePath = new File(CameraSettings.cacheDirPath);
                                if (!cachePath.exists()) cachePath.mkdirs();
                                if (!gifMaker.make(ActivityAlbum.this, b.uri,
                                        0L, ((ImageItem) a).duration * 1000L, 400L,
                                        CameraSettings.cacheDirPath + gifName,
                                        CameraSettings.cacheDirPath)) {
                                    e.onError(new Exception("fail"));
                                }
                                Logger.error("roagif save start " + ((ImageItem) a).duration * 1000L + " " + gifName);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                            @Override
                            public void onNext(String result) {
                                onSaveFinished(result);
                            }

                            // The spinner shows on subscribe and hides on success or error.
                            @Override
                            public void onSubscribe(Disposable d) {

                                if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);

                            }

                            // On success the gif in the cache directory is registered with
                            // MediaStore under the current time, and a toast confirms it.
                            public void onSaveFinished(String filename) {
                                if(loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                                insertGifIntoMedia(getContentResolver(), filename, filename, System.currentTimeMillis(), (CameraSettings.cacheDirPath+filename));
                                setBottomToast(false, getString(R.string.gif_saved));
                            }

                            @Override
                            public void onError(Throwable error) {
                                if(loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Adds an image/gif row whose title and display name are both the file name, with DATA
     * pointing at the file and all three date columns set to time. Returns the Uri the resolver
     * gives the new row.
     */
    private Uri insertGifIntoMedia(final ContentResolver cr, final String filename,
                                   final String desc, final long time, String filePath) {
        ContentValues v = new ContentValues();

        v.put(MediaStore.Images.Media.TITLE, filename);
        v.put(MediaStore.Images.Media.DISPLAY_NAME, desc);
        v.put(MediaStore.Images.Media.DATE_TAKEN, time);
        v.put(MediaStore.Images.Media.DATE_ADDED, time);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, time);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        v.put(MediaStore.Images.Media.DATA, filePath);

        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private void shareSelectedItems() {
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        ArrayList<Uri> ulist = new ArrayList<>();
        boolean containsVideos = false;
        if (this.isDetailVisible()) {
            // share only the item shown in the detail view
            if (this.items.size() > detailPosition) {
                final FlexibleItem a = this.items.get(detailPosition);
                if (a instanceof ImageItem) {
                    final MediaItem b = new MediaItem();
                    Uri baseUri = MediaStore.Files.getContentUri("external");
                    b.uri = ContentUris.withAppendedId(baseUri, ((ImageItem) a).groupKey);
                    b.type = (((ImageItem) a).duration > -1) ? 3 : 1;
                    mediaItems.add(b);
                    ulist.add(b.uri);
                    if (b.type == 3) {
                        containsVideos = true;
                    }
                }
            }
        } else {
            for (int i = 0; i < this.items.size(); i++) {
                FlexibleItem item = this.items.get(i);
                if (item instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem) item;
                    if (imageItem.checked) {
                        MediaItem b = new MediaItem();
                        b.uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), imageItem.groupKey);
                        b.type = (imageItem.duration > -1) ? 3 : 1;
                        mediaItems.add(b);
                        ulist.add(b.uri);
                        if (b.type == 3) {
                            containsVideos = true;
                        }
                    }
                }
            }
        }
        if (mediaItems.size() > 1 && shareTarget.equals("...")) {
            Intent share = new Intent();
            share.setType(containsVideos ? "*/*" : "image/*");
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ulist);
            startActivity(Intent.createChooser(share, "Choose"));
        } else if (mediaItems.size() > 1) {
            Intent share = new Intent();
            if (containsVideos) {
                share.setType("*/*");
            } else {
                share.setType("image/*");
            }
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ulist);
            if (!shareTarget.equals("...")) {
                share.setPackage(shareTarget);
            }

            try {
                startActivity(share);
            } catch (Exception e) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + shareTarget));
                startActivity(marketIntent);
            }
        } else {
            if (mediaItems.size() <= 0) {
                showSelectImageToast();
                if(gridFragment != null) {
                    gridFragment.setSelectMode(true);
                }
                return;
            }
            shareItem(mediaItems.get(0));
        }
    }

    /**
     * Only animated rotations apply: the buttons, ad icon, open editors, detail info and grid
     * items turn to finalDegree over 250 ms.
     */
    @Override
    protected void onRotate(int oldDegree, int newDegree, int rotatedScreen, float finalDegree, boolean animatable) {
        if (animatable) {
            if (adIcon != null && adIcon.getVisibility() == View.VISIBLE) {
                adIcon.animate().setDuration(250).rotation(finalDegree);
            }

            if (shareButton != null) {
                shareButton.animate().setDuration(250).rotation(finalDegree);
            }

            if (deleteButton != null) {
                deleteButton.animate().setDuration(250).rotation(finalDegree);
            }

            if (isEditImageVisible()) {
                editImageFragment.rotateViews(finalDegree);
            }

            if (isEditVideoVisible()) {
                editVideoFragment.rotateButtons(finalDegree, 250);
            }

            if (isDetailVisible()) {
                albumDetailFragment.animateInfoRotation(finalDegree, 250);
            }

            if (gridFragment != null) {
                gridFragment.rotateItems(finalDegree);
            }
        }
    }

    protected FragmentAlbumDetail albumDetailFragment = null;
    private boolean isDetailVisible() {
        return albumDetailFragment != null && (albumDetailFragment.isVisible() || detailShown);
    }

    /**
     * folderPending plays the same role for the folder sheet; it is set on show and cleared on
     * dismiss or back.
     */
    private boolean isFolderVisible() {
        return folderFragment != null && (folderFragment.isVisible() || folderPending);
    }

    /**
     * Opens one screen by tag, each time on a new transaction. The editors and the detail view are
     * created once and later only shown again if hidden, while the folder sheet is new on every
     * call. commitAllowingStateLoss runs later, so the pending flags set here mark screens as
     * visible before the commit runs.
     */
    protected void showFragment(String tag, boolean firstInit) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (tag) {
            // The video editor forwards volume changes to the detail player divided by 100, so 50
            // becomes 0.5.
            case "frag_edit_video":
                if (editVideoFragment == null) {
                    this.editVideoFragment = new FragmentEditVideo();
                    this.editVideoFragment.setStartPointListener(new FragmentEditVideo.StartPointListener() {
                        @Override
                        public void onVolumeChanged(int startPoint) {
                            if(albumDetailFragment != null) {
                                albumDetailFragment.setVolume(startPoint / 100.f);
                            }
                        }
                    });

                    transaction.replace(R.id.ly_edit_video, this.editVideoFragment, tag);
                    transaction.commitAllowingStateLoss();

                    editVideoPending = true;
                }
                break;
            // The image editor is told it runs inside the album and gets firstUse and navigation
            // as arguments; its save and share callbacks open the matching sheets. Every call also
            // sets the edit scale and the detail view's swipe-lock callback, and leaves navigation
            // mode so share and delete become usable.
            case "TAG_FRAG_EDIT": {
                if (editImageFragment == null) {
                    this.editImageFragment = new FragmentEditImage();
                    this.editImageFragment.setListener(new UriListener() {
                        @Override
                        public void onSaved(Uri uri) {
                            showSaveFragment(uri);
                        }

                        @Override
                        public void onShared(Uri uri) {
                            showShareFragment();
                        }
                    });
                    Bundle args = new Bundle();
                    args.putBoolean("isFromAlbum", true);

                    args.putBoolean("isFromAlbumCamera", false);
                    args.putBoolean("isFirstUse", firstUse);
                    args.putInt("navigation", navigation);

                    this.editImageFragment.setArguments(args);
                    transaction.replace(R.id.ly_edit, this.editImageFragment, tag);
                    transaction.commitAllowingStateLoss();
                } else if (this.editImageFragment.isHidden()) {
                    transaction.show(this.editImageFragment);
                    transaction.commitAllowingStateLoss();
                }
                this.editImageFragment.setEditScale((float) defaultScale);
                if (albumDetailFragment != null) {
                    this.editImageFragment.setEditCallback(albumDetailFragment.getSwipeLockCallback());
                }
                editImagePending = true;
                setNavigationMode(false);
                break;
            }
            // A dismiss listener is added on every opening; on dismiss the backdrop fades out, the
            // pending flag clears and the folder fragment refreshes.
            case "frag_folder":
                this.folderFragment = new AlbumFolderFragment();
                this.folderFragment.showIn(transaction, R.id.bottomsheet);
                this.folderFragment.setFolders(this.folderItems, currentAlbumName, fromVideo);
                this.folderPending = true;
                bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout layout) {
                        Logger.error("");
                        if (folderBackground != null) {
                            folderBackground.clearAnimation();
                            if(folderBackground.getVisibility() == View.VISIBLE) {
                                folderBackground.setVisibility(View.INVISIBLE);
                                folderBackground.startAnimation(AnimationUtils.loadAnimation(ActivityAlbum.this, R.anim.fade_out));
                            }
                        }
                        folderPending = false;
                        if (folderFragment != null) {
                            folderFragment.refresh();
                        }
                    }
                });
                folderBackground.setVisibility(View.VISIBLE);
                folderBackground.startAnimation(AnimationUtils.loadAnimation(ActivityAlbum.this, R.anim.fade_in));
                break;
            case "frag_album_detail": {
                // The pager gets a copy of the grid list without disabled entries and ad-supported
                // album entries, so positions shift. If only Y is removed from [X, Y, Z], a
                // detailPosition of 2 (Z) becomes 1. An empty grid list returns without
                // committing.
                List<FlexibleItem> gridItems = this.gridFragment.getItems();
                if (gridItems != null && !gridItems.isEmpty()) {
                    ArrayList<FlexibleItem> inject = new ArrayList<>(gridItems);
                    Logger.error("remove before " + gridItems.size() + " " + inject.size());
                    // keep only items the detail pager can show
                    for (int i = inject.size() - 1; i >= 0; i--) {
                        if (!inject.get(i).isEnabled()) {
                            inject.remove(i);
                        } else if (inject.get(i) instanceof AlbumItem && ((AlbumItem) inject.get(i)).isAdSupported()) {
                            inject.remove(i);
                        } else if (inject.get(i) instanceof ImageItem) {
                        }
                    }
                    Logger.error("remove after " + gridItems.size() + " " + inject.size());
                    // translate the grid position into the filtered list position
                    FlexibleItem currentItem = gridItems.get(detailPosition);
                    detailPosition = inject.indexOf(currentItem);

                    if (this.albumDetailFragment == null) {
                        this.albumDetailFragment = new FragmentAlbumDetail();
                        this.albumDetailFragment.setTapListener(new FragmentAlbumDetail.TapListener() {
                            @Override
                            public void onTapToggle(boolean visible) {
                                if (!visible) {
                                    handleBack();
                                }
                            }
                        });
                        this.albumDetailFragment.setCallback(new FragmentAlbumDetail.DetailCallback() {
                            @Override
                            public void onItemSelected(boolean editMode, int frames, String outputPath, String imagePath, String videoPath, int imagePosition) {
                                if (imagePosition != -1 && imagePath != null) {
                                    int found = imagePosition;
                                    while (true) {
                                        if (found >= items.size()) {
                                            found = -1;
                                            break;
                                        }
                                        if (items.get(found) instanceof ImageItem
                                                && imagePath.equals(((ImageItem) items.get(found)).getPath())) {
                                            break;
                                        }
                                        found++;
                                    }
                                    if (found > -1) {
                                        detailPosition = found;
                                    }
                                    // Entering edit mode stops the ad animation and resets both
                                    // return flags. If the editor is open and not yet holding this
                                    // photo, the shared photo settings are filled, the editor is
                                    // reset, the logo refreshes once save info is checked, and the
                                    // page bitmap is handed over. Otherwise only the paths are
                                    // recorded; leaving edit mode sends back to an open editor.
                                    if (editMode) {
                                        try {
                                            if (adIcon != null) {
                                                AnimationDrawable frameAnimation = (AnimationDrawable) adIcon.getBackground();
                                                if (frameAnimation != null && frameAnimation.isRunning()) {
                                                    frameAnimation.stop();
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.error("robin landing error : " + e.toString());
                                            e.printStackTrace();
                                        }

                                        returnToDetail = false;
                                        returnToGrid = false;
                                        if (isEditImageVisible() && !holdsPhoto(imagePath)) {
                                            CameraSettings.isMirrored = true;
                                            CameraSettings.photoUri = Uri.parse("file://" + imagePath);
                                            CameraSettings.frameCount = frames;
                                            CameraSettings.lastImagePath = imagePath;
                                            CameraSettings.outputPath = outputPath;
                                            CameraSettings.tempPath = videoPath;
                                            CameraSettings.videoPath = CameraSettings.tempPath;

                                            ActivityAlbum.this.editImageFragment.resetEdit();
                                            LogoDateManager.getInstance(ActivityAlbum.this).checkSaveInfo(new LogoDateManager.OnSaveListener() {
                                                @Override
                                                public void onSaved() {
                                                    ActivityAlbum.this.editImageFragment.refreshLogo();
                                                }
                                            });

                                            if (albumDetailFragment != null) {
                                                Bitmap bitmap = albumDetailFragment.getPageBitmap(imagePosition);
                                                if(bitmap != null && !bitmap.isRecycled()) {

                                                    Logger.error("morgan current image resize set : " + bitmap.getWidth() + " " + bitmap.getHeight());

                                                    editImageFragment.setBitmap(bitmap);
                                                    editorImagePath = imagePath;
                                                }
                                            }
                                        } else {
                                            CameraSettings.photoUri = Uri.parse("file://" + imagePath);
                                            CameraSettings.frameCount = frames;
                                            CameraSettings.lastImagePath = imagePath;
                                            CameraSettings.outputPath = outputPath;
                                            CameraSettings.tempPath = videoPath;
                                            CameraSettings.videoPath = CameraSettings.tempPath;
                                        }
                                    } else if (isEditImageVisible()) {
                                        editImageFragment.onBackPressed();
                                    }
                                }
                            }

                            @Override
                            public void onImageLoaded(int adapterPosition, Bitmap bitmap, ImageItem data) {
                                if (isDetailVisible() && albumDetailFragment.getCurrentPage() == adapterPosition
                                        && isEditImageVisible() && bitmap != null && !bitmap.isRecycled()) {
                                    if (data != null && holdsPhoto(data.path)) {
                                        return;
                                    }
                                    editorImagePath = data != null ? data.path : null;
                                    if (data != null) {
                                        CameraSettings.photoUri = Uri.parse("file://" + data.path);
                                        CameraSettings.frameCount = data.groupKey;
                                        CameraSettings.lastImagePath = data.path;
                                        CameraSettings.outputPath = data.title;
                                        CameraSettings.tempPath = data.dateTaken;
                                        CameraSettings.videoPath = CameraSettings.tempPath;
                                    }
                                    Logger.error("morgan current image resize set : "+bitmap.getWidth() + " "+bitmap.getHeight());
                                    editImageFragment.setBitmap(bitmap);
                                }
                            }
                        });
                        this.albumDetailFragment.setData(inject, detailPosition);
                        transaction.replace(R.id.ly_video_album_detail, this.albumDetailFragment, tag);
                        transaction.commitAllowingStateLoss();
                    } else if (this.albumDetailFragment.isHidden()) {
                        transaction.show(this.albumDetailFragment);
                        transaction.commitAllowingStateLoss();
                    }

                    // Set before the transaction has run, so isDetailVisible already reports true.
                    detailShown = true;
                    if (gridFragment != null && gridFragment.getScrollListener() != null) {
                        gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                    }

                    // items opened through onDetailRequested skip the editor
                    if(currentItem != null && currentItem instanceof ImageItem && !itemLongPressed){
                        // A duration of -1 opens the image editor and any other value the video
                        // editor; the menu is hidden behind either.
                        if(((ImageItem) currentItem).duration == -1) {
                            showFragment("TAG_FRAG_EDIT", false);
                        } else {
                            showFragment("frag_edit_video", false);
                        }

                        if(menuLayout != null) menuLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                return;
            }
            // The guide container is made visible and takes every touch. A touch that the guide
            // accepts as an exit clears the pending flag and removes the touch listener, and the
            // container hides when the exit animation ends. commitNowAllowingStateLoss runs the
            // transaction at once.
            case "frag_guide":
                if (this.guideFragment == null) {
                    final ConstraintLayout a = (ConstraintLayout) findViewById(R.id.ly_fragment_guide); // guide fragment container
                    this.guideFragment = new FragmentGuide();
                    this.guideFragment.setOnGuideFinishListener(new FragmentGuide.OnGuideFinishListener() {
                        @Override
                        public void onGuideFinishAnimation(boolean performed) {
                            if(a != null) a.setVisibility(View.GONE);
                        }
                    });
                    this.guideFragment.setGuideState(FragmentGuide.GuideState.ALBUM_CHOOSE_DIRECTORY);

                    a.setVisibility(View.VISIBLE);
                    a.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(ActivityAlbum.this.guideFragment != null && ActivityAlbum.this.guideFragment.requestExit()) {
                                ActivityAlbum.this.guideShowPending = false;
                                a.setOnTouchListener(null);
                            }
                            return true;
                        }
                    });

                    getSupportFragmentManager().beginTransaction().replace(R.id.ly_fragment_guide, this.guideFragment, tag)
                            .commitNowAllowingStateLoss();
                    guideShowPending = true;
                }
                break;
            default:
                break;
        }
    }

    protected BottomSheetLayout bottomSheet;
    protected boolean folderPending = false;

    /**
     * editImagePending covers the time between the commit and the fragment becoming visible.
     */
    protected boolean isEditImageVisible() {
        return editImageFragment != null && (editImageFragment.isVisible() || editImagePending);
    }

    private boolean isEditVideoVisible() {
        return editVideoFragment != null && (editVideoFragment.isVisible() || editVideoPending);
    }

    protected boolean isFolderShowing() {
        return folderFragment != null && (folderFragment.isVisible() || folderPending);
    }

    /**
     * Deletes the files listed directly inside filesDir/albumEdit on a background thread. The
     * listing happens on the calling thread, and the delete loop locks on the activity.
     */
    private void deleteCacheFiles() {
        String path = this.getFilesDir() + File.separator + "albumEdit";
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            final File[] fileAttr = file.listFiles();
            if (fileAttr == null) {
                return;
            }
            if (fileAttr.length > 0) {
                Thread deleteCache = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ActivityAlbum.this) {
                            for (File temp : fileAttr) {
                                if (temp != null && temp.exists()) {
                                    Logger.error("delete : " + temp.getName());
                                    temp.delete();
                                }
                            }
                        }
                    }
                });
                deleteCache.start();
            }
        }
    }

    private boolean guideShowPending = false;

    private boolean isGuideVisible() {
        return guideFragment != null && (guideFragment.isVisible() || guideShowPending);
    }

    /**
     * Shows the save result sheet for uri. Its actions switch to sharing, close the editor and the
     * detail view to return to the grid, finish the album (with result code 2000 when opened from
     * the camera or video), or just close the sheet and pause its ad.
     */
    private void showSaveFragment(final Uri uri) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_save, SaveFragment.newInstance(uri, new SaveFragment.SaveListener() {
            @Override
            public void onShare() {
                if(findSaveFragment() != null) findSaveFragment().remove();
                showShareFragment();
            }

            @Override
            public void onEditMore() {
                if(findSaveFragment() != null) findSaveFragment().remove();
                if(editImageFragment != null){
                    editImageFragment.detachFragment();

                    CameraSettings.isMirrored = false;
                    CameraSettings.photoUri = null;
                    CameraSettings.lastImagePath = null;
                    try {
                        if (adIcon != null) {
                            AnimationDrawable frameAnimation = (AnimationDrawable) adIcon.getBackground();
                            if (frameAnimation != null && !frameAnimation.isRunning()) {
                                frameAnimation.start();
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("robin landing error : " + e.toString());
                        e.printStackTrace();
                    }
                    // isEdited is read after the detach but before the reference is cleared, so an
                    // edited photo still triggers the reload.
                    if (editImageFragment != null && editImageFragment.isEdited()) {
                        reloadAlbum(currentAlbumName.equals(MediaLoader.allAlbumName));
                    }
                    editImageFragment = null;
                    editImagePending = false;
                    if (albumDetailFragment != null) {
                        albumDetailFragment.detachFragment();

                        clearDetailFlags();

                        if (gridFragment != null && gridFragment.getScrollListener() != null) {
                            gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                        }
                        if (fromVideo) {
                            animateMenuHeight(false);
                        }
                        detailShown = false;

                        albumDetailFragment = null;
                    }
                    if (menuLayout != null) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onHome() {
                if(findSaveFragment() != null) findSaveFragment().remove();
                if(fromCamera || fromVideo) {
                    ActivityAlbum.this.setResult(2000);
                }
                finishAlbum();
            }

            @Override
            public void onBack() {
                if(findSaveFragment() != null) findSaveFragment().remove();
                AdManager.getInstance().pauseAd("place_save_done");
            }
        }), SaveFragment.TAG).commitNowAllowingStateLoss();
    }

    /**
     * Replaces the share sheet and runs the transaction at once; picking an app stores its label
     * in shareTarget and shares the current selection.
     */
    private void showShareFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_share,
                ShareFragment.newInstance(new ShareFragment.ShareListener() {
                    @Override
                    public void onAppSelected(DrawableHolder holder) {
                        try {
                            EventTracker.getInstance(ActivityAlbum.this).logEvent("Share_Clcik", "Share", "Click", "Gallery");
                        } catch (Exception e) {
                            Logger.error("sendFirebaseAnalytics error");
                        }

                        shareTarget = holder.getLabel();
                        shareSelectedItems();
                    }
                }), ShareFragment.TAG)
                .commitNowAllowingStateLoss();
    }

    /**
     * Finds the sheet by tag in the fragment manager, and returns null when it is absent or of
     * another type.
     */
    private SaveFragment findSaveFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(SaveFragment.TAG);
        if (f != null && (f instanceof SaveFragment)) {
            return (SaveFragment) f;
        }
        return null;
    }

    private ShareFragment findShareFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        if (f != null && (f instanceof ShareFragment)) {
            return (ShareFragment) f;
        }
        return null;
    }

    /**
     * Stops the album's ad placements and shuts down the image loader set up in initGridFragment,
     * clearing its memory cache first.
     */
    @Override
    protected void onDestroy() {
        AdManager.getInstance().stopAds("place_save_done", "place_album_line", "place_save", "place_share");

        if (ImageLoader.getInstance() != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().destroy();
        }
        super.onDestroy();
    }

    /**
     * Each resume subscribes again, because onPause clears disposables. When an AdKey for the
     * album line arrives, positions recorded as missing an ad are redrawn if they are on screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestResumeDelay = 1200L;
        disposables.add(EventBus.getInstance().subscribe(AdKey.class, new Consumer<AdKey>() {
            @Override
            public void accept(AdKey adEvent) throws Exception {
                if (adEvent.matches("place_album_line") && gridFragment != null
                        && pendingAlbumPositions != null && !pendingAlbumPositions.isEmpty()) {
                    for (int i : pendingAlbumPositions) {
                        gridFragment.notifyItemChangedIfVisible(i);
                    }
                }
            }
        }));
    }

    /**
     * clear disposes every subscription, including an InitTask one still waiting, so ads not
     * initialized before the first pause are not placed from that event.
     */
    @Override
    protected void onPause() {
        super.onPause();
        disposables.clear();
    }

    /**
     * Only request code 1003 is forwarded, and only to an existing image editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error("robin acresult : "+requestCode+" / "+resultCode);
        if(requestCode == 1003) {
            if(editImageFragment != null) editImageFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Taps are dropped while the spinner or the delete wheel shows, and any tap first dismisses an
     * open guide. Finish and title require isClickAllowed, and finish goes through onBackPressed.
     */
    @Override
    protected void onViewClick(View v) {
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (progressWheel != null && progressWheel.getVisibility() == View.VISIBLE) {
            return;
        }

        if(isGuideVisible()){
            guideFragment.requestExit();
            guideShowPending = false;
        }

        switch (v.getId()) {
            case R.id.btn_album_finish:
                if (!isClickAllowed()) {
                    return;
                }
                onBackPressed();
                break;
            case R.id.btn_go_del:
                clickDel(v);
                break;
            case R.id.btn_go_share:
                startShare();
                break;
            case R.id.btn_title_header:
                if (!isClickAllowed()) {
                    return;
                }
                clickFolder(null);
                break;
            default:
                break;
        }
    }
}
