/*
 * Runs the sticker editing panel: a horizontal package strip, a grid showing either one package's
 * stickers or the recent-sticker history, an alpha slider, and a lock overlay that asks the user
 * to install a sticker pack from the store. init builds the three adapters and wires their click
 * listeners, initViews binds the views, and onViewCreated sizes them and chooses what the grid
 * shows first. Package taps go to showSticker, refreshHistoryList or selectPackage, and sticker
 * taps go to applySticker or applyPackSticker, which add a bitmap and close the grid. The
 * visibility helpers share fade animations and the lockAnimating flag, and closing the grid or the
 * lock overlay also clears the package strip selection with -1.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.sticker.base.StickerFragment;
import com.elvaren.android.sticker.manager.StickerManager;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;

/**
 * Fields such as stickerView, recentStickers, bottomView and panelListener come from
 * StickerFragment; this class assigns only stickers and toastView itself and reads the rest.
 */
public class FragmentStickerEdit extends StickerFragment {

    private RecyclerView.LayoutManager packageLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {

    };
    private RecyclerView.LayoutManager stickerLayoutManager = new GridLayoutManager(getActivity(), 4) {

    };
    /**
     * True while the lock overlay is fading in or out; selectPackage ignores taps while it is set,
     * so a second tap cannot start a new fade halfway through the first.
     */
    private boolean lockAnimating = false;
    private StickerGroupAdapter packageAdapter;
    private RecyclerView packageList;
    private NumberSeekbar alphaSeekbar;
    private ConstraintLayout panelLayout;
    private StickerItemAdapter stickerAdapter;
    private RecyclerView stickerList;
    private View shadowView;
    private StringStickerAdapter historyAdapter;
    private TextView lockText;
    private ImageView lockIcon;
    private ConstraintLayout lockLayout;
    private View dummySoftkey;
    /**
     * Distance the panel travels to leave the screen when the sticker grid is open: 60% of the
     * screen width plus the package strip height and margin. With a width of 1080, a strip of 150
     * and a margin of 20, it is 648 + 150 + 20 = 818.
     */
    private int hiddenOffset;
    /**
     * Distance used by hideLayout when the grid is closed, which moves the panel down by the
     * package strip and its margin. With the numbers above it is 170.
     */
    private int shownOffset;
    private ScreenLayoutHelper uiScaler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adapters and offsets are built here, before onCreateView, so initViews can attach
        // adapters that already exist.
        init();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_sticker, container, false);
        initViews(layout);
        return layout;
    }

    @Override
    protected void init() {
        super.init();
        // The load callback may arrive after the adapters exist; it only refreshes them, because
        // they hold the same lists that getStickers returns just below.
        StickerManager.load(getContext(), new StickerManager.StickerLoadListener() {
            @Override
            public void onDefaultComplete() {
                FragmentStickerEdit.this.packageAdapter.notifyDataSetChanged();
                FragmentStickerEdit.this.stickerAdapter.notifyDataSetChanged();
                FragmentStickerEdit.this.historyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDefaultError(String error) {
                Logger.error("mika sticker error : " + error);
            }
        });
        this.stickers = StickerManager.getStickers();

        // The package adapter shares the stickers and recentStickers lists with this fragment, not
        // copies of them.
        this.packageAdapter = new StickerGroupAdapter(this.stickers, this.recentStickers);
        // Signature of onRecentSelected: the group index belongs to the strip, so every branch
        // passes it straight to selectPosition to highlight the tapped entry.
        this.packageAdapter.setRecentAlternate(true);
        this.packageAdapter.setStickerListener(new StickerGroupAdapter.GroupClickListener() {
            @Override
            public void onRecentSelected(int group) {
                FragmentStickerEdit.this.refreshHistoryList();
                if (FragmentStickerEdit.this.packageAdapter != null) {
                    FragmentStickerEdit.this.packageAdapter.selectPosition(group);
                }
            }

            @Override
            public void onStickerSelected(StickerItem stickerItem, int group) {
                FragmentStickerEdit.this.showSticker(stickerItem);
                if (FragmentStickerEdit.this.packageAdapter != null) {
                    FragmentStickerEdit.this.packageAdapter.selectPosition(group);
                }
            }

            @Override
            public void onLockedSelected(String packageName, int position) {
                FragmentStickerEdit.this.selectPackage(packageName);
                if (FragmentStickerEdit.this.packageAdapter != null) {
                    FragmentStickerEdit.this.packageAdapter.selectPosition(position);
                }
            }
        });

        // Grid taps and history taps both go to the same two apply methods, so a sticker behaves
        // the same whether it is picked from a package or from the recent list.
        this.stickerAdapter = new StickerItemAdapter();
        this.stickerAdapter.setListener(new StickerItemAdapter.ItemClickListener() {
            @Override
            public void onStickerClick(String sticker) {
                FragmentStickerEdit.this.applySticker(sticker);
            }

            @Override
            public void onPackStickerClick(String packageName, String sticker) {
                FragmentStickerEdit.this.applyPackSticker(packageName, sticker);
            }
        });

        this.historyAdapter = new StringStickerAdapter();
        this.historyAdapter.setListener(new StringStickerAdapter.StringClickListener() {
            @Override
            public void onStickerClick(String sticker) {
                FragmentStickerEdit.this.applySticker(sticker);
            }

            @Override
            public void onExpackClick(String packageName, String sticker) {
                FragmentStickerEdit.this.applyPackSticker(packageName, sticker);
            }
        });

        this.uiScaler = ScreenLayoutHelper.getInstance(getActivity());
        // Computed from CameraSettings at init time, so later changes to screenSize or the strip
        // size do not move these offsets.
        this.hiddenOffset = (int) ((((float) CameraSettings.screenSize.x) * 0.6f) + ((float) CameraSettings.packageListHeight) + ((float) CameraSettings.packageListMargin));
        this.shownOffset = CameraSettings.packageListHeight + CameraSettings.packageListMargin;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        this.dummySoftkey = view.findViewById(R.id.dummy_softkey);
        this.toastView = (TextView) view.findViewById(R.id.tv_toast);
        ViewGroup.LayoutParams lp = this.toastView.getLayoutParams();
        // The toast strip takes the height CameraSettings gives as horizontalOffset; the params
        // object is changed in place before the first layout pass.
        lp.height = (int) CameraSettings.horizontalOffset;
        ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.ly_sticker);
        this.panelLayout = constraintLayout;
        this.shadowView = this.panelLayout.findViewById(R.id.view_shadow);
        this.packageList = (RecyclerView) this.panelLayout.findViewById(R.id.rv_package_list);
        this.packageList.setLayoutManager(this.packageLayoutManager);
        this.packageList.setAdapter(this.packageAdapter);
        this.stickerList = (RecyclerView) this.panelLayout.findViewById(R.id.rv_sticker_list);
        this.stickerList.setLayoutManager(this.stickerLayoutManager);
        this.stickerList.setAdapter(this.stickerAdapter);
        this.alphaSeekbar = (NumberSeekbar) this.panelLayout.findViewById(R.id.sb_alpha);
        // Starts at 100%, which matches a fully opaque sticker before updateAlphaSeekbar reads the
        // real value.
        this.alphaSeekbar.setValue(100.0d);
        this.alphaSeekbar.setTypeface(ContextUtil.getTypeface(getContext()));
        this.alphaSeekbar.setFontSize(40.0f);
        this.alphaSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        // This call replaces the fixed size of 40 set a few lines above, so the scaled size is the
        // one that applies.
        this.alphaSeekbar.setFontSize(uiScaler.scaleTextSize(11.0f));
        this.alphaSeekbar.setSuffix("%");
        this.alphaSeekbar.setMagnetic(false);
        this.alphaSeekbar.setRangeColor(-1);
        this.alphaSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar slider) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar slider, double number) {
                if (FragmentStickerEdit.this.stickerView != null) {
                    FragmentStickerEdit.this.stickerView.setAlphaImage((int) ((number * 255.0d) * 0.0099999997764825821d));
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar slider) {
            }
        });

        this.lockLayout = (ConstraintLayout) this.panelLayout.findViewById(R.id.ly_lock);
        this.lockText = (TextView) this.lockLayout.findViewById(R.id.tv_lock);
        this.lockIcon = (ImageView) this.lockLayout.findViewById(R.id.iv_lock);
    }

    /**
     * Applies CameraSettings sizes to views inflated from the layout. Each block checks for null,
     * so it does nothing for views that initViews did not find.
     */
    private void layoutViews() {
        if (this.dummySoftkey != null) {
            this.dummySoftkey.getLayoutParams().height = 0;
        }

        if (this.packageList != null) {
            ConstraintLayout.LayoutParams packageListLayoutParams = (ConstraintLayout.LayoutParams) this.packageList.getLayoutParams();

            // Removes any ratio constraint so the fixed height from CameraSettings takes effect
            // instead of a size derived from the width.
            packageListLayoutParams.dimensionRatio = null;
            packageListLayoutParams.height = CameraSettings.packageListHeight;
            packageListLayoutParams.bottomMargin = CameraSettings.packageListMargin;
            packageListLayoutParams.goneBottomMargin = CameraSettings.packageListMargin;
            this.packageList.setLayoutParams(packageListLayoutParams);
            this.packageList.setBackgroundColor(-1);
        }

        if (this.stickerList != null) {

            this.stickerList.setBackgroundColor(0x70DFDFDF);
        }

        if (this.lockText != null) {
            // The lock label is 18% of the screen width (0.6 × 0.3); with a width of 1080 that is
            // 194 after truncation.
            this.lockText.getLayoutParams().height = (int) (((float) CameraSettings.screenSize.x) * 0.6f * 0.3f);
        }

        if (this.lockIcon != null) {
            // The pack preview image is 59.5% of the screen width, for example 642 px on a screen
            // 1080 wide.
            this.lockIcon.getLayoutParams().height = (int) (((float) CameraSettings.screenSize.x) * 0.595f);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutViews();

        // When recent stickers exist, the grid opens on the history list and the strip highlights
        // position 0. Otherwise it opens on the package StickerManager reports as selected.
        if (this.recentStickers != null && this.recentStickers.size() > 0) {
            if (!(this.historyAdapter == null || this.stickerList == null)) {
                if (!isStickerListVisible()) {
                    setStickerListVisible(true);
                }
                if (this.stickerList.getAdapter() != this.historyAdapter) {
                    this.stickerList.setAdapter(this.historyAdapter);
                }
                this.historyAdapter.setStickerIds(this.recentStickers);
                this.historyAdapter.notifyDataSetChanged();

                if (this.packageAdapter != null) {
                    this.packageAdapter.selectPosition(0);
                    this.packageAdapter.notifyDataSetChanged();
                }
            }
        } else if (this.stickerAdapter != null && this.stickerList != null) {
            // With no packages loaded there is nothing to show, so the method returns early and
            // skips the bottomView slide-in below.
            if (this.stickers == null || this.stickers.size() <= 0) {
                return;
            }
            if (!isStickerListVisible()) {
                setStickerListVisible(true);
            }

            if (this.stickerList.getAdapter() != this.stickerAdapter) {
                this.stickerList.setAdapter(this.stickerAdapter);
            }

            // A negative index from StickerManager falls back to the first package. The strip
            // position adds the header count, so index 2 with one header highlights position 3.
            int selectedIndex = StickerManager.getSelectedIndex();

            if (StickerManager.getSelectedIndex() < 0) {
                selectedIndex = 0;
            }

            this.stickerAdapter.setSticker(this.stickers.get(selectedIndex));
            this.stickerAdapter.notifyDataSetChanged();
            if (this.packageAdapter != null) {
                this.packageAdapter.selectPosition(selectedIndex + this.packageAdapter.getHeaderCount());
                this.packageAdapter.notifyDataSetChanged();
            }
        }

        if (this.bottomView != null) {
            // Starts the bottom view a full screen height below its place and slides it up over
            // 200 ms.
            this.bottomView.setTranslationY(CameraSettings.screenSize.y);
            this.bottomView.animate().translationY(0.0f).setDuration(200).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 8773..8775 come from the store pages opened for packs 1..3
        boolean bFreeStickerInstalled = false;
        // The installed check runs only for the three known request codes; any other code leaves
        // the flag false and the method does nothing more.
        if (requestCode == 8773) {
            bFreeStickerInstalled = isPackageInstalled(getActivity(), "com.elvaren.android.sticker.pack1");
        } else if (requestCode == 8774) {
            bFreeStickerInstalled = isPackageInstalled(getActivity(), "com.elvaren.android.sticker.pack2");
        } else if (requestCode == 8775) {
            bFreeStickerInstalled = isPackageInstalled(getActivity(), "com.elvaren.android.sticker.pack3");
        }
        // Once the pack is installed, the highlight is cleared and the install overlay closes, so
        // the user is not left looking at a lock for a pack they now have.
        if (bFreeStickerInstalled) {
            if (this.packageAdapter != null) {
                this.packageAdapter.selectPosition(-1);
            }
            if (isLockLayoutVisible()) {
                setDownloadVisible(false);
            }
        }
    }

    /**
     * Closes the grid and the lock overlay before showing the slider, so only one of the three
     * occupies the panel.
     */
    @Override
    protected void toggleAlphaSeekbar() {
        super.toggleAlphaSeekbar();
        if (this.alphaSeekbar != null) {
            if (isStickerListVisible()) {
                setStickerListVisible(false);
            }
            if (isLockLayoutVisible()) {
                setDownloadVisible(false);
            }
            setSeekbarVisible(true);
        }
    }

    @Override
    protected void updateAlphaSeekbar() {
        super.updateAlphaSeekbar();
        if (this.alphaSeekbar != null) {
            // Maps the sticker's 0..255 alpha back to a whole percentage by truncating. An alpha
            // of 127 gives 127 / 255 × 100 = 49.8, shown as 49.
            this.alphaSeekbar.setValue((double) ((int) ((this.stickerView.getCurAlpha() / 255.0f) * 100.0f)));
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isLockLayoutVisible()) {
            setDownloadVisible(false);
            return true;
        } else if (isStickerListVisible()) {
            setStickerListVisible(false);
            return true;
        } else if (isSeekbarVisible()) {
            this.alphaSeekbar.setVisibility(View.GONE);
            return true;
        } else if (isVisible()) {
            hideLayout();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Swaps the grid to the history adapter only when it is not already attached, which avoids
     * resetting the RecyclerView. It then reloads the recent list and makes sure the grid is
     * showing while the lock overlay is closed.
     */
    private void refreshHistoryList() {
        if (this.historyAdapter != null) {
            if (!(this.stickerList == null || this.stickerList.getAdapter() == this.historyAdapter)) {
                this.stickerList.setAdapter(this.historyAdapter);
            }
            this.historyAdapter.setStickerIds(this.recentStickers);
            this.historyAdapter.notifyDataSetChanged();

            if (!isStickerListVisible()) {
                setStickerListVisible(true);
            }
            if (isLockLayoutVisible()) {
                setDownloadVisible(false);
            }
        }
    }

    /**
     * Opens a package's stickers in the grid, first closing the slider and the lock overlay so the
     * grid is the only open layer.
     */
    private void showSticker(StickerItem item) {
        if (this.stickerAdapter != null) {
            if (isSeekbarVisible()) {
                setSeekbarVisible(false);
            }
            if (isLockLayoutVisible()) {
                setDownloadVisible(false);
            }
            if (!(this.stickerList == null || this.stickerList.getAdapter() == this.stickerAdapter)) {
                this.stickerList.setAdapter(this.stickerAdapter);
            }
            this.stickerAdapter.setSticker(item);
            this.stickerAdapter.notifyDataSetChanged();
            if (!isStickerListVisible()) {
                setStickerListVisible(true);
            }
        }
    }

    private void selectPackage(String packageName) {
        // A null or empty name, or a lock fade still in progress, makes the tap do nothing. The
        // grid closes in every other case, but the overlay opens only for packs that are not
        // installed.
        if (packageName != null && !packageName.isEmpty() && !this.lockAnimating) {
            if (isStickerListVisible()) {
                setStickerListVisible(false);
            }
            if (!isPackageInstalled(getActivity(), packageName)) {
                showDownloadButton(packageName);
                if (!isLockLayoutVisible()) {
                    setDownloadVisible(true);
                }
            }
        }
    }

    @Override
    protected boolean applySticker(String sticker) {
        // The base call's result decides the path: when it returns false, the sticker is decoded
        // from this app's resources, added, and the grid closes, and the method returns true.
        if (!super.applySticker(sticker)) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), getStickerResId(getActivity(), sticker));
            addSticker(bmp, sticker);
            setStickerListVisible(false);
            return true;
        }

        return false;
    }

    @Override
    protected boolean applyPackSticker(String package_name, String sticker) {
        if (!super.applySticker(sticker)) {
            try {
                // Drawables come from the pack's own installed APK, looked up by name. If the pack
                // is not installed, NameNotFoundException is logged and no sticker is added.
                Resources res = getActivity().getPackageManager().getResourcesForApplication(package_name);
                Bitmap bmp = BitmapFactory.decodeResource(res, res.getIdentifier(sticker, "drawable", package_name));
                addPackSticker(bmp, package_name, sticker);
                setStickerListVisible(false);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("mika sticker click ex itme e : " + e);
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void showLayout() {
        super.showLayout();
        if (this.panelLayout != null) {
            // Jumps to the hidden offset and slides up over 300 ms. The listener is set to null
            // because ViewPropertyAnimator keeps its listener between animations, and the one from
            // hideLayout would otherwise fire onHideStart and onHideEnd during a show.
            this.panelLayout.setTranslationY((float) this.hiddenOffset);
            this.panelLayout.animate().setListener(null).translationY(0.0f).setDuration(300).start();
        }
    }

    @Override
    protected void onStickersChanged() {
        super.onStickersChanged();

        if (this.packageAdapter != null) {
            this.packageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPackageUpdated(int stickerIndex) {
        super.onPackageUpdated(stickerIndex);

        if (this.packageAdapter != null) {
            // Offsets by the strip's header count so that package index 0 refreshes the first
            // package entry rather than a header.
            this.packageAdapter.notifyItemChanged(this.packageAdapter.getHeaderCount() + stickerIndex);
        }
    }

    @Override
    protected void scrollToPackage(int stickerIndex) {
        super.scrollToPackage(stickerIndex);

        if (this.packageList != null) {
            this.packageList.smoothScrollToPosition(stickerIndex);
        }
    }

    @Override
    protected void clearAll() {
        super.clearAll();

        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
        }
        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }
        // Finishes editing only when a sticker is selected, so an empty canvas is left untouched.
        if (hasSelection() && this.stickerView != null) {
            this.stickerView.finishEditing();
        }
        if (isLockLayoutVisible()) {
            setDownloadVisible(false);
        }
        if (this.packageAdapter != null) {
            this.packageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The grid and its shadow fade together over 200 ms. Both views must exist, otherwise nothing
     * changes.
     */
    private void setStickerListVisible(boolean visible) {
        if (this.stickerList != null && this.shadowView != null) {
            this.stickerList.clearAnimation();
            this.shadowView.clearAnimation();
            if (visible) {
                this.shadowView.setVisibility(View.VISIBLE);
                // The listener is reset to null so that a GONE listener left over from an earlier
                // hide cannot hide the view at the end of this fade-in.
                this.shadowView.animate().setListener(null).alpha(1.0f).setDuration(200).start();
                this.stickerList.setVisibility(View.VISIBLE);
                this.stickerList.animate().setListener(null).alpha(1.0f).setDuration(200).start();
                return;
            }
            // Views become GONE only when the fade ends, so isStickerListVisible still reports
            // true during the 200 ms fade-out.
            this.shadowView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    FragmentStickerEdit.this.shadowView.setVisibility(View.GONE);
                }
            }).start();
            this.stickerList.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    FragmentStickerEdit.this.stickerList.setVisibility(View.GONE);
                }
            }).start();
            // Closing the grid also removes the strip highlight, because no package's content is
            // shown any more.
            if (this.packageAdapter != null) {
                this.packageAdapter.selectPosition(-1);
            }
        }
    }

    private void showDownloadButton(final String packageName) {
        // The last character of the package name selects the preview image and the digit put in
        // place of "?" in the label. A name ending in anything other than 1, 2 or 3 keeps an empty
        // digit and the previous image.
        String number = "";

        if (packageName.endsWith("1")) {
            number = "1";
            if (this.lockIcon != null) {
                this.lockIcon.setImageResource(R.drawable.img_pack1_ex);
            }
        } else if (packageName.endsWith("2")) {
            number = "2";
            if (this.lockIcon != null) {
                this.lockIcon.setImageResource(R.drawable.img_pack2_ex);
            }
        } else if (packageName.endsWith("3")) {
            number = "3";
            if (this.lockIcon != null) {
                this.lockIcon.setImageResource(R.drawable.img_pack3_ex);
            }
        }
        if (this.lockText != null) {
            String title = getActivity().getResources().getString(R.string.sticker_download).replace("?", number);
            this.lockText.setText(title);
            this.lockText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rechecks installation at click time. A missing pack opens its store page
                    // with a request code that onActivityResult maps back to the pack; if it is
                    // already installed, the overlay simply closes.
                    if (!FragmentStickerEdit.this.isPackageInstalled(FragmentStickerEdit.this.getActivity(), packageName)) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        if (packageName.endsWith("1")) {
                            FragmentStickerEdit.this.startActivityForResult(intent, 8773);
                        } else if (packageName.endsWith("2")) {
                            FragmentStickerEdit.this.startActivityForResult(intent, 8774);
                        } else if (packageName.endsWith("3")) {
                            FragmentStickerEdit.this.startActivityForResult(intent, 8775);
                        }
                    } else if (FragmentStickerEdit.this.isLockLayoutVisible()) {
                        FragmentStickerEdit.this.setDownloadVisible(false);
                    }
                }
            });
        }
    }

    private boolean isStickerSelected() {
        if (this.stickerView != null) {
            return this.stickerView.isStickerSelected();
        }
        return false;
    }

    private void clearSelection() {
        if (this.stickerView != null) {
            this.stickerView.clearSelection();
        }
    }

    @Override
    public boolean handleBack() {
        if (isStickerSelected()) {
            clearSelection();
        } else if (isSeekbarVisible()) {
            setSeekbarVisible(false);
        } else if (isLockLayoutVisible()) {
            setDownloadVisible(false);
        } else if (isStickerListVisible()) {
            setStickerListVisible(false);
        } else {
            hideLayout();
        }

        return true;
    }

    /**
     * Switches visibility at once with no fade and does not check alphaSeekbar for null, so it
     * must run only after initViews.
     */
    private void setSeekbarVisible(boolean visible) {
        if (visible) {
            this.alphaSeekbar.setVisibility(View.VISIBLE);
        } else {
            this.alphaSeekbar.setVisibility(View.GONE);
        }
    }

    private void setDownloadVisible(boolean visible) {
        if (visible) {
            if (this.lockLayout != null) {
                // Sets the flag before the 300 ms fade and clears it in onAnimationEnd, which is
                // what makes selectPackage ignore taps during the fade.
                this.lockAnimating = true;
                this.lockLayout.setVisibility(View.VISIBLE);
                this.lockLayout.setAlpha(0.0f);
                this.lockLayout.clearAnimation();
                this.lockLayout.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        FragmentStickerEdit.this.lockAnimating = false;
                    }
                }).start();
            }
        } else {
            if (this.lockLayout != null) {
                this.lockAnimating = true;
                // Forces the overlay visible at full opacity so the fade-out always starts from 1
                // and is seen. The overlay becomes GONE only at the end, so isLockLayoutVisible
                // stays true during the fade.
                this.lockLayout.setVisibility(View.VISIBLE);
                this.lockLayout.setAlpha(1.0f);
                this.lockLayout.clearAnimation();
                this.lockLayout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (FragmentStickerEdit.this.lockLayout != null) {
                            FragmentStickerEdit.this.lockLayout.setVisibility(View.GONE);
                        }
                        FragmentStickerEdit.this.lockAnimating = false;
                    }
                }).start();
            }
            if (this.packageAdapter != null) {
                this.packageAdapter.selectPosition(-1);
            }
        }

    }

    public boolean isStickerListVisible() {
        // A value of 0 is View.VISIBLE. INVISIBLE and GONE both count as not shown, and a view
        // that was never bound also counts as not shown.
        return this.stickerList != null && this.stickerList.getVisibility() == 0;
    }

    public boolean isSeekbarVisible() {
        return this.alphaSeekbar != null && this.alphaSeekbar.getVisibility() == 0;
    }

    public boolean isLockLayoutVisible() {
        return this.lockLayout != null && this.lockLayout.getVisibility() == 0;
    }

    @Override
    public void hideLayout() {
        if (this.panelLayout != null) {
            // Moves the panel down farther when the grid is open, so the taller content leaves the
            // screen too. Handles are hidden and listeners notified when the slide starts.
            this.panelLayout.animate().translationY((float) (isStickerListVisible() ? this.hiddenOffset : this.shownOffset)).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (FragmentStickerEdit.this.stickerView != null) {
                        FragmentStickerEdit.this.stickerView.hideHandles();
                    }
                    if (FragmentStickerEdit.this.panelListener != null) {
                        FragmentStickerEdit.this.panelListener.onHideStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onAnimationFinished(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // A cancelled slide still reports onHideEnd, so listeners always see a
                    // matching end for each start.
                    onAnimationFinished(animation);
                }

                private void onAnimationFinished(Animator animation) {
                    if (FragmentStickerEdit.this.panelListener != null) {
                        FragmentStickerEdit.this.panelListener.onHideEnd();
                    }
                    // Removes this listener from the finished animator so it cannot fire again.
                    animation.removeAllListeners();
                }
            }).start();
        }
        // The base hideLayout runs right after the slide starts, not after it ends.
        super.hideLayout();
    }
}
