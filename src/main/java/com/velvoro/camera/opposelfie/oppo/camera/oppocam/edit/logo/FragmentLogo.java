/*
 * Shows a slide-up bottom panel with a two-column grid of date stamps taken from LogoDateManager,
 * and reports the chosen stamp as a Drawable. Grid position 0 stands for no stamp, so positions
 * map one lower into the manager's drawable list. An overlay text view covers the grid when a
 * stamp is already attached or when disabledOff is set. onCreate loads the animations,
 * onCreateView builds the grid hidden, and onActivityCreated slides it up. Hiding plays the
 * slide-down, whose end removes the fragment, and onDestroyView then releases views and saves the
 * manager's history.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;

public class FragmentLogo extends CandyFragment implements OnClickRippleListener {
    @Override
    protected void findViews(View root) {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_logo;
    }

    public interface HideListener {
        void onHide();
    }

    public interface LogoSelectedListener {
        void onLogoSelected(Drawable drawable);
    }

    private AdapterListener adapterListener = new AdapterListener() {
    };
    private boolean alreadyAttached;
    private AnimationStartListener animationStartListener = null;
    /**
     * Used in milliseconds as the length of both the slide-up and slide-down animations.
     */
    private final int animationDuration = 250;
    /**
     * Position 0 (or less) clears the selection to -1 and reports a null drawable; position n
     * selects index n-1. For example, position 3 reports the drawable at index 2. The index is
     * always updated, but the listener is not called while a stamp is already attached.
     */
    private LogoAdapter.ItemSelectListener adapterClickListener = new LogoAdapter.ItemSelectListener() {
        @Override
        public void onItemSelected(int itemPosition) {
            if (itemPosition <= 0) {
                selectedIndex = -1;
            } else {
                selectedIndex = itemPosition - 1;
            }
            if (logoSelectedListener != null && logoManager != null && !alreadyAttached) {
                logoSelectedListener.onLogoSelected(itemPosition <= 0 ? null : (Drawable) logoManager.getDateDrawables().get(itemPosition - 1));
            }
        }
    };
    private ConstraintLayout containerLayout;
    private TextView disableText;
    private final int disabledColor;
    private boolean disabledOff;
    private final int enabledColor;
    private View fragmentView;
    private GridLayoutManager layoutManager;
    private View rootView;
    private LogoAdapter logoAdapter;
    private RecyclerView logoList;
    private LogoDateManager logoManager;
    private LogoSelectedListener logoSelectedListener;
    /**
     * Starts as WATERMARK in the constructor, so the DATE_TIME call in onCreateView passes
     * applyLogoType's change check.
     */
    private LogoType logoType;
    private HideListener hideListener;
    private boolean hidden;
    @Override
    protected void init(){}
    private Animation slideDownAnimation;
    private Animation slideUpAnimation;
    private int position;
    private ImageView previewImage;
    /**
     * -1 means no stamp; otherwise it is a zero-based index into the manager's date drawables.
     */
    private int selectedIndex;
    private String searchText;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private ScreenLayoutHelper screenLayoutHelper;

    public enum DisableReason {
        DISABLE_OFF,
        DISABLE_ALREADY_ATTACHED
    }

    public enum LogoType {
        DATE_TIME,
        WATERMARK
    }

    public interface AdapterListener {
    }

    public interface AnimationStartListener {
        void onStart();
    }


    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public FragmentLogo() {
        rootView = null;
        disabledColor = -6710887;
        enabledColor = -3026479;
        logoType = LogoType.WATERMARK;
        fragmentView = null;
        position = 0;
        logoSelectedListener = null;
        hideListener = null;
        hidden = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-up end marks the layout complete and scrolls the grid to the top; its start
        // notifies animationStartListener.
        slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        slideUpAnimation.setDuration((long) animationDuration);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentLogo.this.mIsLayoutComplete = true;
                logoList.scrollToPosition(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (animationStartListener != null) {
                    animationStartListener.onStart();
                }
            }
        });
        slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        slideDownAnimation.setDuration((long) animationDuration);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of the slide-down the fragment is removed, then the view's animation
                // is cleared and the view made invisible so it does not reappear.
                remove();
                if (fragmentView != null) {
                    fragmentView.clearAnimation();
                    fragmentView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without an attached activity no view is built and null is returned.
        if (getActivity() == null) {
            if (!(getActivity() == null || getActivity().getFragmentManager() == null || getActivity().getFragmentManager().beginTransaction() == null)) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
            return null;
        }
        screenLayoutHelper = ScreenLayoutHelper.getInstance(getContext());
        logoManager = LogoDateManager.getInstance(getContext());
        fragmentView = inflater.inflate(R.layout.fragment_logo, container, false);
        fragmentView.setFocusableInTouchMode(true);
        fragmentView.requestFocus();
        // Starting invisible lets showLogoPanel's not-visible check pass, so the first show plays
        // the slide-up.
        fragmentView.setVisibility(View.INVISIBLE);
        disableText = (TextView) fragmentView.findViewById(R.id.tv_disable);
        disableText.setTypeface(ContextUtil.getTypeface(getContext()));
        // Swallows touches so the list below stays unreachable while disabled
        disableText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setAutoMeasureEnabled(false);
        // The overlay and the grid both get half the screen height minus panelOffset, so the
        // overlay covers the grid exactly. For example, a 1920 screen with offset 160 gives 800.
        ScreenLayoutHelper.setViewHeight(CameraSettings.screenSize.y / 2 - CameraSettings.panelOffset, disableText);
        // disabledOff is read only at this point; setDisabledOff later changes the overlay but not
        // the adapter.
        logoAdapter = new LogoAdapter(getContext(), logoManager, disabledOff);
        logoAdapter.setSelectListener(adapterClickListener);
        logoAdapter.setLogoListener(adapterListener);
        logoList = (RecyclerView) fragmentView.findViewById(R.id.rv_logo);
        // A zero change duration makes item updates such as a selection change appear at once,
        // without the change animation.
        logoList.getItemAnimator().setChangeDuration(0);
        ScreenLayoutHelper.setViewHeight(CameraSettings.screenSize.y / 2 - CameraSettings.panelOffset, logoList);
        logoList.setLayoutManager(layoutManager);
        logoList.setAdapter(logoAdapter);
        logoList.setHasFixedSize(true);
        // The panel shows the date stamps: selects the current one and shows the disable message.
        applyLogoType(LogoType.DATE_TIME);
        // searchText must be set through setSearchText before the view is created for it to reach
        // readShotDate.
        if (logoManager != null) {
            logoManager.readShotDate(searchText);
            logoManager.refreshAllDates();
        }
        return fragmentView;
    }

    /**
     * Only DISABLE_ALREADY_ATTACHED sets the text; for DISABLE_OFF the text already in the view is
     * kept. In either case the grid scrolls back to the top.
     */
    private void showDisableMessage(TextView disableText, DisableReason disableReason) {
        if (disableText != null) {
            switch (disableReason) {
                case DISABLE_ALREADY_ATTACHED:
                    disableText.setText(getString(R.string.watermark_already_applied));
                    break;
            }
            disableText.setVisibility(View.VISIBLE);
            if (logoList != null) {
                logoList.scrollToPosition(0);
            }
        }
    }

    private void hideDisableMessage(TextView disableText) {
        if (disableText != null) {
            disableText.setVisibility(View.GONE);
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isDisabledOff() {
        return disabledOff;
    }

    /**
     * When called before onCreateView, disableText is null so the overlay is untouched;
     * applyLogoType shows it later from the stored flag.
     */
    public void setDisabledOff(boolean disabledOff) {
        this.disabledOff = disabledOff;
        if (this.disabledOff) {
            showDisableMessage(disableText, DisableReason.DISABLE_OFF);
        } else {
            hideDisableMessage(disableText);
        }
    }

    /**
     * Before the adapter exists the flag is not even stored. After that, while a stamp is attached
     * the adapter's select listener is removed, so taps no longer reach adapterClickListener.
     */
    public void setAlreadyAttached(boolean alreadyAttached) {
        if (logoAdapter != null) {
            this.alreadyAttached = alreadyAttached;
            if (this.alreadyAttached) {
                showDisableMessage(disableText, DisableReason.DISABLE_ALREADY_ATTACHED);
            } else {
                hideDisableMessage(disableText);
            }
            logoAdapter.setSelectListener(this.alreadyAttached ? null : adapterClickListener);
        }
    }

    public boolean isAlreadyAttached() {
        return alreadyAttached;
    }

    public void setLogoSelectedListener(LogoSelectedListener logoSelectedListener) {
        this.logoSelectedListener = logoSelectedListener;
    }

    public void setHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    /**
     * Does nothing when the type is unchanged, and only DATE_TIME has an effect. Both branches
     * give i the value of selectedIndex. The adapter's enabled state is set to alreadyAttached.
     * For the overlay, the already-attached message takes precedence over disabledOff, and it is
     * hidden only when neither flag is set.
     */
    private void applyLogoType(LogoType logoType) {
        if (this.logoType == null || this.logoType != logoType) {
            this.logoType = logoType;
            switch (logoType) {
                case DATE_TIME:
                    if (!(logoList == null || this.logoAdapter == null)) {
                        int i;
                        LogoAdapter logoAdapter = this.logoAdapter;
                        if (selectedIndex == -1) {
                            i = -1;
                        } else {
                            i = selectedIndex;
                        }
                        logoAdapter.selectPosition(i);
                        logoAdapter.setEnabled(alreadyAttached);
                    }
                    if (alreadyAttached) {
                        showDisableMessage(disableText, DisableReason.DISABLE_ALREADY_ATTACHED);
                        return;
                    } else if (disabledOff) {
                        showDisableMessage(disableText, DisableReason.DISABLE_OFF);
                        return;
                    } else {
                        hideDisableMessage(disableText);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void onClickRipple(View view) {
        onClickView(view);
    }

    /**
     * Detaches the preview and container from their parents and notifies hideListener once before
     * dropping it. It then cancels both animations, recycles the view's bitmaps, and saves history
     * before releasing the manager.
     */
    @Override
    public void onDestroyView() {
        Logger.logExecute();
        if (!(previewImage == null || previewImage.getParent() == null)) {
            ((ViewGroup) previewImage.getParent()).removeView(previewImage);
            previewImage = null;
        }
        if (!(containerLayout == null || containerLayout.getParent() == null)) {
            ((ViewGroup) containerLayout.getParent()).removeView(containerLayout);
            containerLayout = null;
        }
        if (hideListener != null) {
            hideListener.onHide();
            hideListener = null;
        }
        if (slideUpAnimation != null) {
            slideUpAnimation.cancel();
            slideUpAnimation = null;
        }
        if (slideDownAnimation != null) {
            slideDownAnimation.cancel();
            slideDownAnimation = null;
        }
        if (fragmentView != null) {
            BitmapUtil.recycleViews(fragmentView);
            fragmentView = null;
        }
        if (logoManager != null) {
            logoManager.saveHistory();
            logoManager = null;
        }
        logoSelectedListener = null;
        preferencesEditor = null;
        preferences = null;
        ResourceRecycler.recycleAll();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The panel slides up as soon as the activity exists.
        showLogoPanel();
    }

    /**
     * Back is always consumed here; it only starts the hide animation.
     */
    @Override
    public boolean onBackPressed() {
        hideLogoPanel();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideLogoPanel();
        } else {
            showLogoPanel();
        }
    }

    /**
     * hideListener is notified on every call, even when the panel is already hidden. The
     * slide-down, whose end removes the fragment, only starts while the view is visible.
     */
    public void hideLogoPanel() {
        if (hideListener != null) {
            hideListener.onHide();
        }
        if (fragmentView != null && fragmentView.getVisibility() == View.VISIBLE) {
            fragmentView.startAnimation(slideDownAnimation);
        }
    }

    /**
     * The view is made visible before the slide-up starts, so the animation can be seen; an
     * already visible panel is left as it is.
     */
    public void showLogoPanel() {
        if (fragmentView != null && fragmentView.getVisibility() != View.VISIBLE) {
            fragmentView.setVisibility(View.VISIBLE);
            fragmentView.startAnimation(slideUpAnimation);
        }
    }

    public void setSearchText(String text) {
        searchText = text;
    }

    public void setAnimationStartListener(AnimationStartListener listener) {
        animationStartListener = listener;
    }

    /**
     * Returns 0 when no view has been created or after it has been destroyed.
     */
    public float getLogoY() {
        if (fragmentView != null) {
            return fragmentView.getY();
        }
        return 0.0f;
    }
}
