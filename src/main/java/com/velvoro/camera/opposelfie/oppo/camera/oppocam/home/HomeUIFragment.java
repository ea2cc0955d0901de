/*
 * Builds the home screen. It binds the buttons and a feature list, sends their clicks to a
 * HomeEventListener, and shows either a curation child fragment or the store fragment, depending
 * on CameraSettings.isReady(). Feature items load asynchronously after layout completes:
 * onLayoutComplete calls loadItems, whose Observer fills featureItems and then calls setItems to
 * build the adapter. A single feed ad row is inserted through addFeedAd. The ad signal can arrive,
 * by EventBus or in init, before the adapter exists, so feedAdPending remembers it and setItems
 * replays it. The EventBus subscription is held in disposables and cleared in onDestroy.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdKey;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item.FeatureItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item.HomeAdItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.offerwall.OfferwallManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.DownloadWithAdFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class HomeUIFragment extends CandyFragment implements BackPressHandler {
    public static String TAG = "HomeUIFragment";
    /**
     * May be null. It is set through newInstance or setListener, or filled from the activity in
     * onAttachFragment, so every use below is null-checked.
     */
    private HomeEventListener listener;
    private HomeScrollView scrollView;
    private ConstraintLayout mainLayout;
    private FrameLayout titleFrame;
    private ConstraintLayout mainButtonLayout;
    /**
     * Null until the first load's onSubscribe creates it. A reload clears and refills the same
     * list instance, and getItemCode searches it by position.
     */
    private List<FeatureItem> featureItems;
    private FlexibleAdapter<FeatureItem> adapter;
    private RecyclerView items;
    /**
     * Set when addFeedAd runs before setItems has built the adapter. setItems clears it and
     * retries the insert.
     */
    private boolean feedAdPending;
    private TextView adText;
    private ImageView adIcon;
    private LottieAnimationView candyStoreIcon;
    private ImageView candyStoreNewIcon;

    private ScaleImageView filterButton;
    private TextView filterText;
    private ScaleConstraintLayout adButton;
    private ScaleImageView cameraButton;
    private TextView cameraText;
    private ScaleImageView bodyButton;
    private TextView bodyText;
    private ScaleImageView beautyButton;
    private TextView beautyText;
    private ScaleImageView galleryButton;
    private TextView galleryText;
    private ScaleImageView settingButton;

    /**
     * Holds the EventBus subscription made in init so that onDestroy can stop delivery to this
     * fragment.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Used only when CameraSettings.isReady() is true, to show the store fragment.
     */
    private OfferwallManager candyChargeHelper = new OfferwallManager();

    /**
     * The listener is set on the instance rather than passed through fragment arguments, so a
     * fragment recreated by the system starts with a null listener. onAttachFragment then falls
     * back to the activity.
     */
    public static HomeUIFragment newInstance(HomeEventListener listener) {
        HomeUIFragment homeUiFragment = new HomeUIFragment();
        homeUiFragment.setListener(listener);
        return homeUiFragment;
    }

    public void setListener(HomeEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void findViews(View view) {
        // Each button and its text label both register this fragment as their click listener, so
        // onClickView handles the pair of ids in one case.
        this.scrollView = (HomeScrollView) view.findViewById(R.id.main_scroll_view);
        this.mainLayout = (ConstraintLayout) view.findViewById(R.id.main_layout);
        this.titleFrame = (FrameLayout) view.findViewById(R.id.frame_title);

        this.settingButton = (ScaleImageView) view.findViewById(R.id.btn_setting);
        this.settingButton.setOnClickListener(this);

        this.mainButtonLayout = (ConstraintLayout) view.findViewById(R.id.layout_main_button);

        this.galleryButton = (ScaleImageView) view.findViewById(R.id.btn_gallery);
        this.galleryButton.setOnClickListener(this);
        this.galleryText = (TextView) view.findViewById(R.id.tv_gallery);
        this.galleryText.setOnClickListener(this);
        this.galleryText.setTypeface(ContextUtil.getTypeface(getContext()));

        this.filterButton = (ScaleImageView) view.findViewById(R.id.btn_filter);
        this.filterButton.setOnClickListener(this);
        this.filterText = (TextView) view.findViewById(R.id.tv_filter);
        this.filterText.setOnClickListener(this);
        this.filterText.setTypeface(ContextUtil.getTypeface(getContext()));

        this.adButton = (ScaleConstraintLayout) view.findViewById(R.id.btn_ad);
        this.adButton.setOnClickListener(this);
        this.adText = (TextView) view.findViewById(R.id.tv_ad);
        this.adText.setOnClickListener(this);
        this.adText.setTypeface(ContextUtil.getTypeface(getContext()));
        this.adIcon = (ImageView) view.findViewById(R.id.iv_ad);
        if ("playStore".equals("ldu")) {
            this.adIcon.setImageResource(R.drawable.main_btn_setting_b);
            this.adText.setText(R.string.text_setting);
        }
        this.candyStoreIcon = (LottieAnimationView) view.findViewById(R.id.iv_candy_store);
        this.candyStoreNewIcon = (ImageView) view.findViewById(R.id.iv_candy_store_new);

        this.bodyButton = (ScaleImageView) view.findViewById(R.id.btn_body);
        this.bodyButton.setOnClickListener(this);
        this.bodyText = (TextView) view.findViewById(R.id.tv_body);
        this.bodyText.setOnClickListener(this);
        this.bodyText.setTypeface(ContextUtil.getTypeface(getContext()));

        this.beautyButton = (ScaleImageView) view.findViewById(R.id.btn_beauty);
        this.beautyButton.setOnClickListener(this);
        this.beautyText = (TextView) view.findViewById(R.id.tv_beauty);
        this.beautyText.setOnClickListener(this);
        this.beautyText.setTypeface(ContextUtil.getTypeface(getContext()));

        this.cameraButton = (ScaleImageView) view.findViewById(R.id.btn_camera);
        this.cameraButton.setOnClickListener(this);
        this.cameraText = (TextView) view.findViewById(R.id.tv_camera);
        this.cameraText.setOnClickListener(this);
        this.cameraText.setTypeface(ContextUtil.getTypeface(getContext()));

        // Only looked up here. init sets its layout manager and nested-scrolling flag, and
        // setItems attaches the adapter.
        this.items = view.findViewById(R.id.recycler_view);
    }

    @Override
    protected void init() {

        // Every AdKey event on the bus goes to onFeatureEvent until disposables is cleared.
        disposables.add(EventBus.getInstance().subscribe(AdKey.class, adKey -> onFeatureEvent(adKey)));
        // If ads are already initialised, the feed ad may exist now rather than arriving as an
        // event. When the adapter has not been built yet, addFeedAd only sets feedAdPending.
        if (AdManager.getInstance().isInitialized()) {
            if (isFeedAdAvailable())
                addFeedAd();
        }
        showCurationFragment();


        // Nested scrolling is turned off so the list scrolls as part of the enclosing
        // HomeScrollView instead of on its own.
        items.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        items.setLayoutManager(layoutManager);
    }

    /**
     * Only the "place_home_feed" key leads to an insert. Events for any other key are ignored.
     */
    private void onFeatureEvent(AdKey adKey) throws Exception {
        if (adKey.matches("place_home_feed")) {
            addFeedAd();
        }
    }

    /**
     * Not ready: shows the curation fragment in frame_title and keeps the ad icon. Ready: shows
     * the store icons and hands off to OfferwallManager.
     */
    private void showCurationFragment() {
        if (!CameraSettings.isReady()) {
            adIcon.setVisibility(View.VISIBLE);
            candyStoreNewIcon.setVisibility(View.GONE);
            candyStoreIcon.setVisibility(View.GONE);

            // Curation items are routed three ways. The filter-download item may start a download,
            // the edit-filter item calls onSubtitleChanged, and every other id is forwarded with
            // onItemToggled(itemID, true).
            final HomeCurationFragment fragment = HomeCurationFragment.newInstance(new HomeCurationFragment.CurationListener() {

                @Override
                public void onCurationNavigate(String itemID) {
                    if (itemID.equals("ITEM_FEATURE_FILTER_DOWNLOAD")) {


                        // The pref flag records a finished download. Once it is true, later taps
                        // skip the download fragment and go straight to onAdResult(false, 10004,
                        // null).
                        if (getPref().getBoolean("isAvailableBannerFilter2", false)) {
                            if (listener != null) listener.onAdResult(false, 10004, null);
                        } else {
                            int resId = R.drawable.filter_thumb_100_in02;

                            // The fragment is added under its simple class name, which is the tag
                            // getDownloadFragment later looks up for back handling.
                            DownloadWithAdFragment downloadFragment = DownloadWithAdFragment.newFragment(resId, "place_edit_abs_sticker_download");
                            downloadFragment.setDownloadCompleteListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // getPref may return null when the animation ends after the
                                    // fragment has lost its context, so the flag is only written
                                    // when it is available.
                                    if (getPref() != null) {
                                        getPref().edit().putBoolean("isAvailableBannerFilter2", true).apply();
                                        // Reloads the curation content so that it reflects the
                                        // filter the completed download just unlocked.
                                        if (getCurationFragment() != null)
                                            getCurationFragment().loadCuration();
                                    }
                                }
                            });
                            // After the download fragment is removed, the same onAdResult call is
                            // made as on the already-unlocked path, so both paths end the same
                            // way.
                            downloadFragment.setRemoveFragmentListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (listener != null) listener.onAdResult(false, 10004, null);
                                }
                            });
                            // The commit is asynchronous and allowed after state saving. The
                            // transaction can be lost if the state is restored later.
                            getChildFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.ly_download, downloadFragment, DownloadWithAdFragment.class.getSimpleName())
                                    .commitAllowingStateLoss();

                        }
                    } else if (itemID.equals("ITEM_EDIT_FILTER")) {
                        if (listener != null) listener.onSubtitleChanged(null);
                    } else {
                        if (listener != null) listener.onItemToggled(itemID, true);

                    }

                }

                @Override
                public void onCurationClick() {
                    onCurationClosed();
                }
            });

            // commitNow runs synchronously, so getCurationFragment can find the fragment by its
            // tag as soon as this method returns.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_title, fragment, HomeCurationFragment.class.getSimpleName())
                    .commitNowAllowingStateLoss();
        } else {
            // In ready mode the ad icon is swapped for the animated store icon and its "new"
            // badge, and the label is changed to the candy-charge text.
            adIcon.setVisibility(View.GONE);
            candyStoreNewIcon.setVisibility(View.VISIBLE);
            candyStoreIcon.setVisibility(View.VISIBLE);
            adText.setText(R.string.home_btn_candy_charge);
            candyChargeHelper.showStoreFragment(HomeUIFragment.this, getActivity());
        }
    }

    /**
     * Returns null whenever no curation fragment has been added, as in the ready branch of
     * showCurationFragment.
     */
    public HomeCurationFragment getCurationFragment() {

        return (HomeCurationFragment) getChildFragmentManager()
                .findFragmentByTag(HomeCurationFragment.class.getSimpleName());

    }

    /**
     * Returns without loading when the fragment has no context, for example once it is detached.
     */
    private void loadItems() {
        if (getContext() == null)
            return;

        new HomeRepository(getContext()).loadFeatures(getContext())
                .subscribe(new Observer<FeatureItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("generateDataSet onSubscribe");
                        // The list is reset at subscription time, so a repeated load replaces the
                        // earlier items instead of appending to them.
                        if (featureItems == null) {
                            featureItems = new ArrayList<>();
                        } else {
                            featureItems.clear();
                        }
                    }

                    @Override
                    public void onNext(FeatureItem item) {
                        Logger.debug("generateDataSet onNext : " + item.getCode());
                        if (featureItems != null)
                            featureItems.add(item);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged. setItems is not called, so the adapter keeps its
                        // previous state and a pending feed ad stays pending.
                        Logger.error("generateDataSet onError : " + e.toString());
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("generateDataSet onComplete");
                        // Runs only after the stream completes successfully, handing the fully
                        // built list to the adapter at once.
                        setItems(featureItems);
                    }
                });

    }

    public void setItems(List<FeatureItem> items) {
        // A new adapter is built on each call. Item clicks are routed to onItemClick, and headers
        // are shown from the start.
        adapter = new FlexibleAdapter<>(items, (FlexibleAdapter.OnItemClickListener) this::onItemClick)
                .setDisplayHeadersAtStartUp(true);

        this.items.setAdapter(adapter);

        // Replays an ad insert that was requested before this adapter existed.
        if (feedAdPending) {
            feedAdPending = false;
            addFeedAd();
        }

        // The isAnimating check keeps a repeated setItems call from restarting the store icon's
        // animation midway.
        if (candyStoreIcon != null && !candyStoreIcon.isAnimating())
            candyStoreIcon.playAnimation();
    }

    private void addFeedAd() {
        // The list counts as not loaded until setItems built the adapter (featureItems already
        // exists while the load is running).
        if (featureItems == null || adapter == null) {
            feedAdPending = true;
            return;
        }

        // The stored index is shifted by one. With the default of 0 the ad goes in at position 1,
        // just after the first item. A stored 2 puts it at position 3.
        int feedIndex = getPref().getInt("pref_main_feed_ad_index", 0);
        feedIndex = feedIndex + 1;


        feedAdPending = false;
        // The insert needs more items than the target position. At position 3, at least 4 items
        // are required. Because feedAdPending is already cleared, a skipped insert waits for
        // another ad event or setItems call. A stored value below -1 makes the index negative and
        // is also skipped.
        if (adapter == null || feedIndex < 0 || adapter.getItemCount() <= feedIndex)
            return;
        // The count of items with the ad layout keeps the list to one ad row, so repeated ad
        // events never add a second row.
        int cnt = adapter.getItemCountOfTypes(R.layout.home_item_ad);
        if (cnt == 0) {
            HomeAdItem adItem = new HomeAdItem(null, "ITEM_MAIN_FEED_AD");
            adapter.addItem(feedIndex, adItem);
        }
    }

    /**
     * Back is consumed only while a download fragment is present, by asking it to remove itself.
     * Returning false leaves back handling to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (getDownloadFragment() != null) {
            getDownloadFragment().remove();
            return true;
        }


        return false;
    }

    @Override
    protected void onClickView(View v) {
        if (v == null) {
            return;
        }
        // Button and label ids share each case, so tapping either one gives the same listener
        // call.
        switch (v.getId()) {
            case R.id.btn_ad:
            case R.id.tv_ad:
                if (listener != null) {
                    if ("playStore".equals("ldu")) {
                        listener.checkSavePath();
                    } else {
                        listener.refreshStorageStatus();
                    }
                }
                break;
            case R.id.btn_filter:
            case R.id.tv_filter:
                if (listener != null) {
                    listener.onSubtitleChanged(null);
                }

                break;
            case R.id.btn_camera:
            case R.id.tv_camera:
                if (listener != null) {
                    listener.onFlagChanged(false);
                }
                break;
            case R.id.btn_beauty:
            case R.id.tv_beauty:
                if (listener != null) {
                    listener.onItemToggled(null, false);
                }
                break;
            case R.id.btn_body:
            case R.id.tv_body:
                if (listener != null) {
                    listener.canWriteToPath(null);
                }
                break;
            case R.id.btn_gallery:
            case R.id.tv_gallery:
                if (listener != null) {
                    listener.showUpdateDialog();
                }
                break;
            case R.id.btn_setting:
                if (listener != null)
                    listener.checkSavePath();
                break;
        }
    }

    /**
     * getItem returns null for a position the adapter doesn't hold, and the click is then reported
     * as not handled.
     */
    private boolean onItemClick(View view, int position) {
        final FeatureItem item = adapter.getItem(position);
        if (item == null)
            return false;

        if (listener != null) {
            // Reports the item's code with false, unlike the curation path, which passes true. The
            // click counts as handled only when a listener exists.
            listener.onItemToggled(item.getCode(), false);
            return true;
        }
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home_ui;
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    /**
     * Loading waits until layout is complete, so setItems only ever attaches an adapter to a
     * RecyclerView that has already been laid out.
     */
    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();
        loadItems();
    }

    private void onCurationClosed() {
        // show InsufficientStorageDialog
        if (listener != null)
            listener.showInsufficientStorageDialog();
    }

    /**
     * The feed ad counts as available only when AdManager already returns a view for the
     * "place_home_feed" key.
     */
    private boolean isFeedAdAvailable() {
        return AdManager.getInstance().getAdView(getContext(), "place_home_feed") != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear() disposes the EventBus subscription, so no AdKey event reaches addFeedAd after
        // destruction.
        disposables.clear();
    }

    private DownloadWithAdFragment getDownloadFragment() {
        return (DownloadWithAdFragment) getChildFragmentManager()
                .findFragmentByTag(DownloadWithAdFragment.class.getSimpleName());
    }

    @Override
    public int getItemCode(String code) {
        if (featureItems != null) {
            for (int i = 0; i < featureItems.size(); i++) {
                FeatureItem item = featureItems.get(i);
                if (item.getCode().equals(code)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (listener == null)
            if (getActivity() != null && getActivity() instanceof HomeEventListener) {
                listener = (HomeEventListener) getActivity();
            }
    }
}
