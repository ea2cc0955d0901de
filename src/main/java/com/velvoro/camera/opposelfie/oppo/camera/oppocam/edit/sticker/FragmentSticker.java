/*
 * Runs the sticker-editing panel on top of a base sticker fragment. It loads sticker packages
 * through StickerManager, lists them in a horizontal package strip above a five-column sticker
 * grid, and adds the picked sticker bitmap to the base class's sticker view. Taps flow from the
 * package adapter into showDefaultStickers, selectSticker or handlePackageChosen, and from the two
 * grid adapters into applySticker or applyPackSticker. Three overlays share the panel: the sticker
 * grid, a lock/download prompt for add-on packs that are not installed, and an alpha seek bar. The
 * visibility of their views decides what back and dismiss close first. init must run in onCreate
 * before onCreateView, because initViews attaches the adapters that init builds.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.sticker.base.StickerFragment;
import com.elvaren.android.sticker.manager.StickerManager;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;

import java.util.ArrayList;

/**
 * Inherits preferences, recentStickers, stickerView, toastView, badgeView and panelListener from
 * StickerFragment, along with the hooks overridden below; none of these fields is declared in this
 * class.
 */
public class FragmentSticker extends StickerFragment
{
    public static final String TAG = "FragmentSticker";

    private ScaleImageView switchCamButton;

    /**
     * Set by the host through setSwitchCamListener; while it is null, taps on the switch-camera
     * button do nothing here.
     */
    private OnSwitchCamListener switchCamListener;

    /**
     * Theme and first-item mode are stored only in fields, not in fragment arguments, so they must
     * be set before the fragment is shown; applyTheme reads isWhite later, in showLayout.
     */
    public static FragmentSticker newInstance(boolean isWhite, boolean firstItemMode) {
        FragmentSticker fragmentSticker = new FragmentSticker();
        fragmentSticker.setWhiteTheme(isWhite);
        fragmentSticker.setFirstItemMode(firstItemMode);
        return fragmentSticker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate so the adapters exist before onCreateView calls initViews, which hands
        // them to the recyclers.
        init();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only on recreation: isWhite is read back from saved state, defaulting to true, and the
        // theme is reapplied because the views already exist at this point.
        if (savedInstanceState != null) {
            isWhite = savedInstanceState.getBoolean("isWhite", true);
            applyTheme(isWhite);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstaceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sticker, container, false);
        initViews(view);
        return view;
    }

    /**
     * Sized to the navigation bar height in adjustLayoutHeights and tinted together with the
     * recyclers in applyTheme.
     */
    private View softkeySpacer;

    private ConstraintLayout stickerLayout;
    /**
     * Fades in and out together with the sticker grid in setStickerListVisible (400 ms in, 300 ms
     * out).
     */
    private View shadowView;
    private RecyclerView packageRecycler;
    private RecyclerView stickerRecycler;
    private NumberSeekbar alphaSeekbar;

    /**
     * Download prompt for packs that are not installed; isLockShown tests its visibility, and
     * setLockVisible fades it.
     */
    private ConstraintLayout lockLayout;
    private TextView lockText;
    private ImageView lockIcon;

    private SharedPreferences.Editor prefsEditor;

    /**
     * Stays null until StickerManager's default-load callback fills it; updateStickerList returns
     * early while it is null or empty.
     */
    private ArrayList<StickerItem> stickerList;
    private StickerGroupAdapter packageAdapter;
    /**
     * The grid recycler swaps between stickerAdapter (one package's stickers) and historyAdapter
     * (recent sticker ids); each path checks getAdapter() before swapping, so rebinding happens
     * only on an actual change.
     */
    private StickerItemAdapter stickerAdapter;
    private StringStickerAdapter historyAdapter;

    /**
     * Horizontal strip of package rows; its row positions include the adapter's header rows, which
     * is why package indexes get getHeaderCount() added elsewhere.
     */
    private RecyclerView.LayoutManager packageLayoutManager
            = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {

    };

    /**
     * Five stickers per row in the grid.
     */
    private RecyclerView.LayoutManager stickerLayoutManager
            = new GridLayoutManager(getActivity(), 5) {

    };

    private ScreenLayoutHelper displayHelper;
    /**
     * Slide distances for showLayout (start offset) and for hideLayout/dismissLayout (end offset),
     * worked out in init.
     */
    private int topOffset;
    private int bottomOffset;

    /**
     * True while the lock prompt fades; handlePackageChosen ignores taps during this time so a
     * fade is not restarted halfway.
     */
    private boolean lockAnimating = false;
    /**
     * Set after the first global layout of the grid has placed the switch-camera button, so the
     * layout listener is added only once.
     */
    private boolean layoutListenerDone = false;
    /**
     * When false, adjustLayoutHeights leaves the spacer at its inflated height.
     */
    private boolean softkeySpacerEnabled = true;
    private boolean isWhite = true;
    /**
     * When true, updateStickerList always opens the selected package's grid and never the
     * recent-sticker history.
     */
    private boolean showFirstItem = false;

    @Override
    protected void init()
    {
        // Runs first; the base fields preferences and recentStickers are read right after.
        super.init();

        prefsEditor = preferences.edit();

        // stickerList has no value yet at this point; the real list is passed in later through
        // setStickers when loading completes.
        packageAdapter = new StickerGroupAdapter(stickerList, recentStickers);
        packageAdapter.setStickerListener(new StickerGroupAdapter.GroupClickListener()
        {
            @Override
            public void onRecentSelected(int position) {
                // Row 0 is the recent entry: only that row opens the history grid, while
                // selectPosition below runs for any position.
                if (position == 0) {
                    showDefaultStickers();
                }

                if (packageAdapter != null) {
                    packageAdapter.selectPosition(position);
                }
            }

            @Override
            public void onStickerSelected(StickerItem stickerItem, int position) {
                // A bundled package row: its stickers open in the grid.
                selectSticker(stickerItem);
                if (packageAdapter != null) {
                    packageAdapter.selectPosition(position);
                }
            }

            @Override
            public void onLockedSelected(String packageName, int position) {
                // A row for an add-on pack: handlePackageChosen shows the lock prompt if the
                // pack's app is not installed.
                handlePackageChosen(packageName);
                if (packageAdapter != null) {
                    packageAdapter.selectPosition(position);
                }
            }
        });

        stickerAdapter = new StickerItemAdapter();
        stickerAdapter.setListener(new StickerItemAdapter.ItemClickListener()
        {
            @Override
            public void onStickerClick(String packageName) {
                // Grid taps go either to a bundled sticker by name or to a sticker inside an
                // installed pack app.
                FragmentSticker.this.applySticker(packageName);
            }

            @Override
            public void onPackStickerClick(String packageName, String icon) {
                FragmentSticker.this.applyPackSticker(packageName, icon);
            }
        });

        historyAdapter = new StringStickerAdapter();
        historyAdapter.setListener(new StringStickerAdapter.StringClickListener()
        {
            @Override
            public void onStickerClick(String packageName) {
                // History entries use the same two paths as the package grid, so recent stickers
                // from packs load from the pack app again.
                FragmentSticker.this.applySticker(packageName);
            }

            @Override
            public void onExpackClick(String packageName, String stickerPackage) {
                FragmentSticker.this.applyPackSticker(packageName, stickerPackage);
            }
        });

        // Used for dp-to-pixel conversion and text scaling.
        displayHelper = ScreenLayoutHelper.getInstance(getActivity());
        // The cast applies to the sum before the nav bar height is added. Example: width 1080 and
        // nav bar 126 give 648 + 180.036 = 828.036, truncated to 828, plus 126 = 954 px.
        topOffset = (int)(CameraSettings.screenSize.x * 0.6F
                + CameraSettings.screenSize.x * 0.1667F) + CameraSettings.navigationBarHeight;
        // Same example: (int)(1080 × 0.1667) = 180, plus 126 = 306 px, the distance the panel
        // slides down when hidden.
        bottomOffset = ((int)(CameraSettings.screenSize.x * 0.1667F) + CameraSettings.navigationBarHeight);

        // StickerManager reports through a listener. On success the list is fetched, the grid is
        // refreshed, and then the package strip gets the list and is fully redrawn.
        StickerManager.load(getContext(), new StickerManager.StickerLoadListener()
        {
            @Override
            public void onDefaultComplete() {
                Logger.error("robin onDefaultComplete");
                stickerList = StickerManager.getStickers();
                // Runs before packageAdapter.setStickers, so the selected row is set first, and
                // the notifyDataSetChanged below redraws the strip with the new list.
                updateStickerList();
                packageAdapter.setStickers(stickerList);
                packageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDefaultError(String msg) {
                Logger.error("robin onDefaultError");
                Logger.error("robin sticker error : " + msg);
            }
        });
    }

    @Override
    protected void initViews(View view)
    {
        // Called from onCreateView with the freshly inflated layout.
        super.initViews(view);

        softkeySpacer = view.findViewById(R.id.dummy_softkey);

        toastView = view.findViewById(R.id.tv_toast);
        // toastView belongs to the base class; its height comes from CameraSettings and its
        // background is set to a solid red.
        toastView.getLayoutParams().height = (int)CameraSettings.toastHeight;
        toastView.setBackgroundColor(Color.parseColor("#ff4444"));

        stickerLayout = view.findViewById(R.id.ly_sticker);
        shadowView = stickerLayout.findViewById(R.id.view_shadow);
        packageRecycler = stickerLayout.findViewById(R.id.rv_package_list);
        // Adapters built in init are attached here; had init not run, these would be null.
        packageRecycler.setLayoutManager(packageLayoutManager);
        packageRecycler.setAdapter(packageAdapter);
        stickerRecycler = stickerLayout.findViewById(R.id.rv_sticker_list);
        stickerRecycler.setLayoutManager(stickerLayoutManager);
        stickerRecycler.setAdapter(stickerAdapter);
        alphaSeekbar = stickerLayout.findViewById(R.id.sb_alpha);
        // Starts at 100 %, which matches a sticker drawn at full alpha 255.
        alphaSeekbar.setValue(100d);
        alphaSeekbar.setTypeface(ContextUtil.getTypeface(getContext()));
        alphaSeekbar.setFontSize(40);
        alphaSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        alphaSeekbar.setFontSize(displayHelper.scaleTextSize(11));
        alphaSeekbar.setSuffix("%");
        alphaSeekbar.setMagnetic(false);
        alphaSeekbar.setRangeColor(Color.WHITE);
        alphaSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar startPointSeekBar) {
                // nothing
            }

            @Override
            public void onProgressChanged(StartPointSeekBar startPointSeekBar, double progress) {
                if (stickerView != null) {
                    stickerView.setAlphaImage((int)(255 * progress * 0.01f));
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar) {
                // nothing
            }
        });

        lockLayout = stickerLayout.findViewById(R.id.ly_lock);
        lockText = lockLayout.findViewById(R.id.tv_lock);
        lockIcon = lockLayout.findViewById(R.id.iv_lock);

        // The button starts hidden and appears only together with the grid. Its click reaches
        // onClickView through the listener the base class implements.
        switchCamButton = stickerLayout.findViewById(R.id.btn_switch_cam);
        switchCamButton.setVisibility(View.GONE);
        switchCamButton.setOnClickListener(this);

        preferences.getInt("newBeautyLevel", 3);
    }

    private void adjustLayoutHeights()
    {
        if (softkeySpacer != null) {
            if (!softkeySpacerEnabled) {
                // no need to do anything
            } else {
                // set height
                softkeySpacer.getLayoutParams().height = CameraSettings.navigationBarHeight;
            }
        }

        if (lockText != null) {
            lockText.getLayoutParams().height = (int) (CameraSettings.screenSize.x * 0.6F * 0.3F);
        }

        if (lockIcon != null) {
            lockIcon.getLayoutParams().height = (int) (CameraSettings.screenSize.x * 0.595F);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        adjustLayoutHeights();
    }

    /**
     * Decides what the grid shows once stickers load. In first-item mode it always opens the
     * selected package. Otherwise it shows the recent history when any recent sticker exists, and
     * falls back to the selected package when there is none.
     */
    private void updateStickerList() {
        Logger.debug("robin set first item : " + showFirstItem);
        if (showFirstItem) {
            if (stickerAdapter == null || stickerRecycler == null
                    || stickerList == null || stickerList.size() <= 0) {
                return;
            }
            if (!isStickerListShown()) {
                setStickerListVisible(true);
            }

            if (stickerRecycler.getAdapter() != stickerAdapter) {
                stickerRecycler.setAdapter(stickerAdapter);
            }

            // getSelectedIndex is used directly as an index into stickerList; a negative value
            // means nothing is selected and becomes 0.
            int position = StickerManager.getSelectedIndex();
            if (StickerManager.getSelectedIndex() < 0) {
                position = 0;
            }

            stickerAdapter.setSticker(stickerList.get(position));
            stickerAdapter.notifyDataSetChanged();

            if (packageAdapter != null) {
                // A list index becomes a strip row by adding the header rows; for example, index 2
                // with a header count of 1 selects row 3.
                packageAdapter.selectPosition(position + packageAdapter.getHeaderCount());
                packageAdapter.notifyDataSetChanged();
            }
        } else {
            if (recentStickers != null && recentStickers.size() > 0) {
                if (historyAdapter == null || stickerRecycler == null) {
                    return;
                }
                if (!isStickerListShown()) {
                    setStickerListVisible(true);
                }

                if (stickerRecycler.getAdapter() != historyAdapter) {
                    stickerRecycler.setAdapter(historyAdapter);
                }

                historyAdapter.setStickerIds(recentStickers);
                historyAdapter.notifyDataSetChanged();

                if (packageAdapter != null) {
                    // Row 0 is the recent entry, matching the history now shown in the grid.
                    packageAdapter.selectPosition(0);
                    packageAdapter.notifyDataSetChanged();
                }
            } else {
                if (stickerAdapter == null || stickerRecycler == null
                        || stickerList == null || stickerList.size() <= 0) {
                    return;
                }
                if (!isStickerListShown()) {
                    setStickerListVisible(true);
                }

                if (stickerRecycler.getAdapter() != stickerAdapter) {
                    stickerRecycler.setAdapter(stickerAdapter);
                }

                int position = StickerManager.getSelectedIndex();
                if (StickerManager.getSelectedIndex() < 0) {
                    position = 0;
                }

                stickerAdapter.setSticker(stickerList.get(position));
                stickerAdapter.notifyDataSetChanged();

                if (packageAdapter != null) {
                    packageAdapter.selectPosition(position + packageAdapter.getHeaderCount());
                    packageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void showLayout() {
        super.showLayout();
        if (stickerLayout != null) {
            applyTheme(isWhite);
            stickerLayout.setTranslationY(topOffset);
            stickerLayout.animate().setListener(null).translationY(0).setDuration(300).start();
        }
    }

    @Override
    protected void toggleAlphaSeekbar() {
        super.toggleAlphaSeekbar();

        if (alphaSeekbar != null) {
            if (isStickerListShown()) {
                setStickerListVisible(false);
            }

            if (isLockShown()) {
                setLockVisible(false);
            }

            setSeekbarVisible(!isSeekbarShown());
        }
    }

    @Override
    protected void updateAlphaSeekbar() {
        super.updateAlphaSeekbar();

        if (alphaSeekbar != null) {
            // The inverse of the seek-bar mapping, with truncation: alpha 127 gives 127 / 255 ×
            // 100 = 49.8, shown as 49.
            alphaSeekbar.setValue((int)(stickerView.getCurAlpha() / 255f * 100));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        boolean updatePackage = false;

        if (requestCode == 8773) {
            updatePackage = isPackageInstalled(getActivity(), "com.elvaren.android.sticker.pack1");
        } else if (requestCode == 8774) {
            updatePackage = isPackageInstalled(getActivity(), "com.elvaren.android.sticker.pack2");
        } else if (requestCode == 8775) {
            updatePackage = isPackageInstalled(getActivity(), "com.elvaren.android.sticker.pack3");
        }

        if (updatePackage) {
            if (packageAdapter != null) {
                packageAdapter.selectPosition(-1);
            }

            if (isLockShown()) {
                setLockVisible(false);
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        if (isLockShown()) {
            setLockVisible(false);
            return true;
        } else if (isStickerListShown()) {
            setStickerListVisible(false);
            return true;
        } else if (isSeekbarShown()) {
            alphaSeekbar.setVisibility(View.GONE);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    private void showDefaultStickers()
    {
        if (historyAdapter == null) {
            return;
        }

        if (stickerRecycler != null && stickerRecycler.getAdapter() != historyAdapter) {
            stickerRecycler.setAdapter(historyAdapter);
        }

        historyAdapter.setStickerIds(recentStickers);
        historyAdapter.notifyDataSetChanged();

        if (!isStickerListShown()) {
            setStickerListVisible(true);
        }

        if (isLockShown()) {
            setLockVisible(false);
        }
    }

    private void selectSticker(StickerItem stickerItem)
    {
        if (stickerAdapter == null) {
            return;
        }

        if (isSeekbarShown()) {
            setSeekbarVisible(false);
        }

        if (isLockShown()) {
            setLockVisible(false);
        }

        if (stickerRecycler != null) {
            if (stickerRecycler.getAdapter() != stickerAdapter) {
                stickerRecycler.setAdapter(stickerAdapter);
            }
            stickerRecycler.scrollToPosition(0);
        }
        stickerAdapter.setSticker(stickerItem);
        stickerAdapter.notifyDataSetChanged();

        if (!isStickerListShown()) {
            setStickerListVisible(true);
        }
    }

    private void handlePackageChosen(String packageChosen)
    {
        if (packageChosen == null || packageChosen.isEmpty() || lockAnimating) {
            return;
        }

        // hide sticker scroll
        if (isStickerListShown()) {
            setStickerListVisible(false);
        }

        // is sticker pack installed?
        if (!isPackageInstalled(getActivity(), packageChosen)) {
            // show lock
            showDownloadButton(packageChosen);
            if (!isLockShown()) {
                setLockVisible(true);
            }
        }
    }

    @Override
    protected boolean applySticker(String str) {
        if (!super.applySticker(str)) {
            addSticker(BitmapFactory.decodeResource(getResources(), getStickerResId(getActivity(), str)), str);
            setStickerListVisible(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
    }

    @Override
    protected boolean applyPackSticker(String packageName, String stickerId)
    {
        if (!super.applySticker(stickerId)) {
            try {
                Resources resources = getActivity().getPackageManager().getResourcesForApplication(packageName);
                addPackSticker(BitmapFactory.decodeResource(resources,
                        resources.getIdentifier(stickerId, "drawable", packageName)), packageName, stickerId);
                setStickerListVisible(false);
            } catch (PackageManager.NameNotFoundException ex) {
                Logger.error("robin sticker click ex itme e : " + ex);
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onStickersChanged() {
        super.onStickersChanged();
        if (packageAdapter != null) {
            packageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPackageUpdated(int packageIndex) {
        super.onPackageUpdated(packageIndex);
        if (packageAdapter != null) {
            packageAdapter.notifyItemChanged(packageIndex + packageAdapter.getHeaderCount());
        }
    }

    @Override
    protected void scrollToPackage(int position) {
        super.scrollToPackage(position);

        if (packageRecycler != null) {
            // The position is passed to the strip as is, with no header offset added.
            packageRecycler.smoothScrollToPosition(position);
        }
    }

    @Override
    protected void clearAll() {
        super.clearAll();

        if (isSeekbarShown()) {
            setSeekbarVisible(false);
        }

        if (isStickerListShown()) {
            setStickerListVisible(false);
        }

        if (hasSelection() && stickerView != null) {
            stickerView.clearSelection();
        }

        if (isLockShown()) {
            setLockVisible(false);
        }

        if (packageAdapter != null) {
            packageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing until both views exist. Showing sets VISIBLE at once; hiding fades first and
     * sets GONE in the end callback, so isStickerListShown stays true for those 300 ms. Hiding
     * also clears the strip selection.
     */
    public void setStickerListVisible(boolean isVisible) {
        if (stickerRecycler == null || shadowView == null) {
            return;
        }

        stickerRecycler.clearAnimation();
        shadowView.clearAnimation();

        if (isVisible) {
            shadowView.setVisibility(View.VISIBLE);
            // setListener(null) removes a pending hide listener that would otherwise set the view
            // GONE after this fade-in.
            shadowView.animate().setListener(null).alpha(1).setDuration(400)
                    .start();
            stickerRecycler.setVisibility(View.VISIBLE);

            // On the first show, a one-shot layout listener waits until the grid has a measured
            // height. It then places the switch-camera button 15 dp from the right and 12 dp above
            // the grid, and removes itself, using the older method name before API 16.
            if (!layoutListenerDone) {
                stickerRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (switchCamButton != null) {
                            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)switchCamButton.getLayoutParams();
                            lp.rightMargin = displayHelper.dpToPx(15);
                            lp.bottomMargin = stickerRecycler.getHeight() + displayHelper.dpToPx(12);
                            switchCamButton.setLayoutParams(lp);
                        }
                        layoutListenerDone = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            stickerRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            stickerRecycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }

            stickerRecycler.animate().setListener(null).alpha(1).setDuration(300).start();

            if (switchCamButton != null) {
                switchCamButton.setVisibility(View.VISIBLE);
                switchCamButton.animate().setListener(null).alpha(1).setDuration(300).start();
            }
        } else {
            shadowView.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    shadowView.setVisibility(View.GONE);
                }
            }).start();

            stickerRecycler.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    stickerRecycler.setVisibility(View.GONE);
                }
            }).start();

            // The button fades only if it is visible, so a button that was never shown gets no end
            // callback.
            if (switchCamButton != null && switchCamButton.getVisibility() == View.VISIBLE) {
                switchCamButton.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        switchCamButton.setVisibility(View.GONE);
                    }
                }).start();
            }

            if (packageAdapter != null) {
                packageAdapter.selectPosition(-1);
            }
        }
    }

    /**
     * The last character of the package name picks both the lock image and the index put into the
     * download text. Any other ending leaves the index empty and the icon unchanged.
     */
    private void showDownloadButton(String packageName) {
        String index = "";
        if (packageName.endsWith("1")) {
            index = "1";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack1_ex);
            }
        } else if (packageName.endsWith("2")) {
            index = "2";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack2_ex);
            }
        } else if (packageName.endsWith("3")) {
            index = "3";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack3_ex);
            }
        }

        if (lockText != null) {
            String textString = getActivity().getResources().getString(R.string.sticker_download);
            // The string resource holds a "?" placeholder that is replaced by the pack index.
            textString = textString.replace("?", index);
            lockText.setText(textString);
            // Checks installation again at tap time: if the pack is still missing, it opens its
            // store details page with a request code matched to its suffix for onActivityResult;
            // otherwise it just closes the prompt.
            lockText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // check if app is installed
                    if (!isPackageInstalled(getActivity(), packageName)) {
                        // open the pack in the store
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id="
                                + packageName));

                        if (packageName.endsWith("1")) {
                            startActivityForResult(intent, 8773);
                        } else if (packageName.endsWith("2")) {
                            startActivityForResult(intent, 8774);
                        } else if (packageName.endsWith("3")) {
                            startActivityForResult(intent, 8775);
                        }
                    } else {
                        if (isLockShown()) {
                            setLockVisible(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Both directions force VISIBLE and a fixed starting alpha before animating, so each fade
     * starts from a known state. lockAnimating stays true until the fade ends.
     */
    private void setLockVisible(boolean isVisible) {
        if (isVisible) {
            if (lockLayout != null) {
                lockAnimating = true;
                lockLayout.setVisibility(View.VISIBLE);
                lockLayout.setAlpha(0f);
                lockLayout.clearAnimation();
                lockLayout.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        lockAnimating = false;
                    }
                }).start();
            }
        } else {
            if (lockLayout != null) {
                lockAnimating = true;
                lockLayout.setVisibility(View.VISIBLE);
                lockLayout.setAlpha(1f);
                lockLayout.clearAnimation();
                lockLayout.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (lockLayout != null) {
                            lockLayout.setVisibility(View.GONE);
                        }
                        lockAnimating = false;
                    }
                }).start();
            }

            // The strip selection is cleared on hide even when lockLayout is null.
            if (packageAdapter != null) {
                packageAdapter.selectPosition(-1);
            }
        }
    }

    @Override
    public boolean dismissOverlay() {
        if (isSeekbarShown()) {
            setSeekbarVisible(false);
            return true;
        } else if (isLockShown()) {
            setLockVisible(false);
            return true;
        } else if (isStickerListShown()) {
            setStickerListVisible(false);
            return true;
        } else {
            return super.dismissOverlay();
        }
    }

    /**
     * Dereferences alphaSeekbar directly; each call in this file runs either inside an
     * alphaSeekbar null check or after isSeekbarShown returned true, which implies it exists.
     */
    private void setSeekbarVisible(boolean isVisible) {
        if (isVisible) {
            alphaSeekbar.setVisibility(View.VISIBLE);
        } else {
            alphaSeekbar.setVisibility(View.GONE);
        }
    }

    /**
     * These checks test only for VISIBLE, so a view still fading out counts as shown until its end
     * callback sets GONE.
     */
    public boolean isStickerListShown() {
        return stickerRecycler != null
                && stickerRecycler.getVisibility() == View.VISIBLE;
    }

    public boolean isLockShown() {
        return lockLayout != null
                && lockLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isSeekbarShown() {
        return alphaSeekbar != null
                && alphaSeekbar.getVisibility() == View.VISIBLE;
    }

    /**
     * badgeView belongs to the base class and is not changed in this file.
     */
    public boolean isBadgeShown() {
        return badgeView != null
               && badgeView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideLayout() {
        if (stickerLayout != null) {
            stickerLayout.animate().translationY(bottomOffset).setDuration(300)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            super.onAnimationCancel(animation);
                            finishHide(animation);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            finishHide(animation);
                        }

                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            super.onAnimationStart(animation);
                            if (stickerView != null) {
                                stickerView.hideHandles();
                            }
                            if (panelListener != null) {
                                panelListener.onHideStart();
                            }
                        }

                        private void finishHide(Animator animation) {
                            if (panelListener != null) {
                                panelListener.onHideEnd();
                            }
                            animation.removeAllListeners();
                        }
                    }).start();
        }
        super.hideLayout();
    }

    @Override
    public void dismissLayout() {
        if (stickerLayout != null) {
            stickerLayout.animate().translationY(bottomOffset).setDuration(300).start();
            if (panelListener != null) {
                panelListener.onHidden();
            }
        }
        super.dismissLayout();
    }

    /**
     * Only stores the flag; it takes effect at the next applyTheme call, which showLayout makes.
     */
    public void setWhiteTheme(boolean isWhite) {
        this.isWhite = isWhite;
    }

    private void setFirstItemMode(boolean showFirstItem) {
        this.showFirstItem = showFirstItem;
    }

    /**
     * The light theme uses translucent white backgrounds with the dark-gray seek-bar style
     * (applySeekbarTheme(false)); the dark theme uses translucent black with the white style. Row
     * 0, the recent entry, is redrawn with a different recent-row style for each theme.
     */
    public void applyTheme(boolean isWhite) {
        if (isWhite) {
            // alpha seekbar
            applySeekbarTheme(false);

            // package adapter
            if (packageAdapter != null) {
                packageAdapter.setRecentAlternate(true);
                packageAdapter.notifyItemChanged(0);
            }

            // softkey spacer
            if (softkeySpacer != null) {
                softkeySpacer.setBackgroundColor(0x80FFFFFF);
            }

            // package recycler
            if (packageRecycler != null) {
                packageRecycler.setBackgroundColor(0x80FFFFFF);
            }

            // sticker recycler
            if (stickerRecycler != null) {
                stickerRecycler.setBackgroundColor(0x70DFDFDF);
            }

        } else {
            // alpha seekbar
            applySeekbarTheme(true);

            // package adapter
            if (packageAdapter != null) {
                packageAdapter.setRecentAlternate(false);
                packageAdapter.notifyItemChanged(0);
            }

            // softkey spacer
            if (softkeySpacer != null) {
                softkeySpacer.setBackgroundColor(0x80000000);
            }

            // package recycler
            if (packageRecycler != null) {
                packageRecycler.setBackgroundColor(0x80000000);
            }

            // sticker recycler
            if (stickerRecycler != null) {
                stickerRecycler.setBackgroundColor(0x70000000);
            }
        }
    }

    /**
     * True gives a translucent white background with white range and untinted thumbs; false tints
     * range, thumb and peek thumb dark gray with SRC_ATOP so only their drawn pixels change.
     * invalidate redraws with the new colors.
     */
    private void applySeekbarTheme(boolean isWhite) {
        if (alphaSeekbar != null) {
            Drawable thumb = alphaSeekbar.getThumb();
            Drawable peekThumb = alphaSeekbar.getPeekDrawable();
            if (isWhite) {
                // set background
                alphaSeekbar.setBackgroundColor(0x77FFFFFF);

                // set range color
                alphaSeekbar.setRangeColor(Color.WHITE);

                // reset thumb color
                if (thumb != null) {
                    thumb.clearColorFilter();
                }

                // reset peek thumb color
                if (peekThumb != null) {
                    peekThumb.clearColorFilter();
                }
            } else {
                // set background
                alphaSeekbar.setBackgroundColor(0x4D454545);

                // set range color
                alphaSeekbar.setRangeColor(0xFF454545);

                // set thumb color
                if (thumb != null) {
                    thumb.setColorFilter(0xFF454545, PorterDuff.Mode.SRC_ATOP);
                }

                // set peek thumb color
                if (peekThumb != null) {
                    peekThumb.setColorFilter(0xFF454545, PorterDuff.Mode.SRC_ATOP);
                }
            }
            alphaSeekbar.invalidate();
        }
    }

    @Override
    protected void onClickView(View v) {
        // The base class handles the click first; here only the switch-camera button is forwarded
        // to the host listener.
        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_switch_cam: {
                if (switchCamListener != null) {
                    switchCamListener.onSwitchCamClick();
                }
            } break;
        }
    }

    // used for showing/hiding sticker fragment
    public void showStickerFragment() {
        // Uses the parent's child fragment manager when this fragment is nested, and the
        // activity's manager otherwise. commitNow applies the change synchronously, and any
        // exception is printed rather than thrown.
        try {
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .show(asFragment())
                        .commitNow();
            } else {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .show(asFragment())
                        .commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideStickerFragment() {
        // Mirrors showStickerFragment, hiding the fragment with the same choice of fragment
        // manager.
        try {
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .hide(asFragment())
                        .commitNow();
            } else {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .hide(asFragment())
                        .commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FragmentSticker asFragment() {
        return this;
    }

    /**
     * Implemented by the host to react to the switch-camera button.
     */
    public interface OnSwitchCamListener {
        void onSwitchCamClick();
    }

    // The host (the camera) sets what btn_switch_cam does.
    public void setSwitchCamListener(OnSwitchCamListener switchCamListener) {
        this.switchCamListener = switchCamListener;
    }
}
