/*
 * Shows a bottom sheet of share targets, each an icon over a label, and reports the tapped target
 * to a caller-supplied ShareListener as its DrawableHolder. Targets come from ShareAppManager's
 * cached list. If that list is empty, they come from a load run on the io scheduler and delivered
 * on the main thread. At most five are added to the first row. The "place_share" ad view is placed
 * at once or when a matching AdKey event arrives. Entry and exit fade and slide the sheet over 300
 * ms, and onDestroy clears the subscription and releases ShareAppManager.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdKey;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.DrawableHolder;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.ShareAppManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends CandyFragment {

    public static final String TAG = "ShareFragment";


    /**
     * The sheet that the enter and exit animations fade and move.
     */
    private ConstraintLayout bottomLayout;
    private ScaleImageView closeButton;
    private LinearLayout appLayoutOne;
    private LinearLayout appLayoutTwo;
    /**
     * Set in init, and the target-view builders read it, so targets can only be built after init
     * has run.
     */
    private DisplayHelper dpConverter;
    private ShareListener listener;
    /**
     * Holds the EventBus subscription, which onDestroy clears.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Made visible by showCachedView once an ad view is added.
     */
    private FrameLayout adContainer;
    /**
     * Fades together with the sheet but is never translated.
     */
    private View backgroundView;
    /**
     * Set when init runs without a context, so that onAttach performs the load instead.
     */
    private boolean pendingLoad;

    /**
     * The listener can only be supplied here; with a null listener, taps on targets do nothing.
     */
    public static ShareFragment newInstance(ShareListener listener) {
        ShareFragment fragment = new ShareFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_share;
    }

    /**
     * Receives the DrawableHolder of the tapped target.
     */
    public interface ShareListener {
        void onAppSelected(DrawableHolder holder);
    }

    private void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    protected void findViews(View root) {
        bottomLayout = root.findViewById(R.id.layout_bottom);
        closeButton = root.findViewById(R.id.btn_back);
        appLayoutTwo = root.findViewById(R.id.layout_app_2);
        appLayoutOne = root.findViewById(R.id.layout_app_1);
        adContainer = root.findViewById(R.id.frame_ad);
        backgroundView = root.findViewById(R.id.view_background);
    }

    @Override
    protected void init() {
        // The subscription comes before the cache check, so an ad that becomes ready after the
        // check is still shown.
        disposables.add(EventBus.getInstance().subscribe(AdKey.class, event -> onPlaceEvent(event)));
        dpConverter = DisplayHelper.getInstance(getActivity());

        // A cached ad view is shown now; otherwise inspectAd is called, and the view arrives
        // through onPlaceEvent.
        if (hasCachedView()) {
            showCachedView();
        } else {
            AdManager.getInstance().inspectAd(getContext(), "place_share");
        }

        closeButton.setOnClickListener(v -> onCloseClicked(v));

        // Without a context the share targets are loaded once the fragment is attached
        if (getContext() != null) {
            loadShareTargets();
        } else {
            pendingLoad = true;
        }
    }

    /**
     * Only the "place_share" key triggers showing the ad; events for other slots are ignored.
     */
    private void onPlaceEvent(AdKey adKey) throws Exception{
        if (adKey.matches("place_share")) {
            showCachedView();
        }
    }

    /**
     * Closes the sheet without notifying the listener.
     */
    private void onCloseClicked(View view) {
        remove();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Completes a load that init deferred because no context was available.
        if (pendingLoad) {
            loadShareTargets();
        }
    }

    /**
     * Uses the cached list when it has at least one entry. Otherwise it loads on the io scheduler
     * and populates on the main thread, since views must be created on the UI thread. With neither
     * a cached list nor an activity, the fragment removes itself.
     */
    private void loadShareTargets() {
        ArrayList<DrawableHolder> holderList = ShareAppManager.getInstance().getShareItems();
        if (holderList != null && holderList.size() > 0) {
            populateShareTargets(holderList);
        } else if (getActivity() != null) {
            ShareAppManager.getInstance().loadShareItems(getActivity().getApplicationContext(), CameraSettings.isKoreaLocale).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ArrayList<DrawableHolder>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ArrayList<DrawableHolder> drawableHolders) {
                    onLoaded(drawableHolders);
                }

                // Skips populating if the fragment has lost its context while the load ran,
                // because getString and view creation need one.
                public void onLoaded(ArrayList<DrawableHolder> list) {
                    if (getContext() != null)
                        populateShareTargets(list);
                }

                @Override
                public void onError(Throwable e) {
                    // A failed load is only logged, and the rows stay empty.
                    Logger.error("load share error : " + e.getLocalizedMessage());
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            remove();
        }
    }

    /**
     * Runs the base teardown, then ends the EventBus subscription and calls release on
     * ShareAppManager when an instance exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
        if (ShareAppManager.getInstance() != null)
            ShareAppManager.getInstance().release();
    }

    /**
     * Maps each holder's label to a bundled icon and string, comparing case-insensitively against
     * package names. A label that matches none leaves resId at -1 and the label empty. When the
     * holder carries its own icon, that icon is used instead. Labels are resolved for every entry,
     * but views are added only for indices 0 to 4. For example, a list of seven holders yields
     * five views.
     */
    private void populateShareTargets(List<DrawableHolder> holderList) {
        if (holderList != null && holderList.size() > 0) {
            for (int i = 0; i < holderList.size(); i++) {
                String label = "";
                int resId = -1;
                Drawable icon = holderList.get(i).getIcon();
                if (holderList.get(i).getLabel().equalsIgnoreCase("com.kakao.talk")) {
                    resId = R.drawable.share_ic_kakaotalk;
                    label = getString(R.string.share_kakaotalk);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.instagram.android")) {
                    resId = R.drawable.share_ic_insta;
                    label = getString(R.string.share_instagram);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.facebook.katana")) {
                    resId = R.drawable.share_ic_facebook;
                    label = getString(R.string.share_facebook);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.kakao.story")) {
                    resId = R.drawable.share_ic_kakaostory;
                    label = getString(R.string.share_kakaostory);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.pinterest")) {
                    resId = R.drawable.share_ic_pinterest;
                    label = getString(R.string.share_pinterest);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.facebook.orca")) {
                    resId = R.drawable.share_ic_orca;
                    label = getString(R.string.share_facebook_orca);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.twitter.android")) {
                    resId = R.drawable.share_ic_twitter;
                    label = getString(R.string.share_twitter);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.whatsapp")) {
                    resId = R.drawable.share_ic_whatsapp;
                    label = getString(R.string.share_whatapp);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.tumblr")) {
                    resId = R.drawable.share_ic_tumblr;
                    label = getString(R.string.share_tumblr);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.tencent.minihd.qq")) {
                    resId = R.drawable.share_ic_tencent;
                    label = getString(R.string.share_tencent_qq);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.tencent.mm")) {
                    resId = R.drawable.share_ic_wechat;
                    label = getString(R.string.share_tencent);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("jp.naver.line.android")) {
                    resId = R.drawable.share_ic_line;
                    label = getString(R.string.share_line);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("com.google.android.apps.plus")) {
                    resId = R.drawable.share_ic_googleplus;
                    label = getString(R.string.share_google_plus);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase("...")) {
                    resId = R.drawable.share_ic_more;
                    label = getString(R.string.share_more);
                } else if (holderList.get(i).getLabel().equalsIgnoreCase(ShareAppManager.getInstance().getSmsPackage())) {
                    resId = R.drawable.share_ic_sms;
                    label = getString(R.string.share_sms);
                }

                // Only the first five targets are shown
                if (i < 5) {
                    // The row is made visible as soon as at least one target has been added.
                    if (appLayoutOne != null) {
                        ViewGroup viewGroup;
                        // A null holder icon falls back to the bundled resource, which is -1 when
                        // the label matched nothing.
                        if (icon != null)
                            viewGroup = createTargetViewFromDrawable(label, icon, i);
                        else
                            viewGroup = createTargetView(label, resId, i);
                        // The click handler receives the same list the views were built from, so
                        // tag indices line up with its entries.
                        viewGroup.setOnClickListener(v -> onTargetClicked(holderList, v));
                        appLayoutOne.addView(viewGroup);
                        if (appLayoutOne.getVisibility() != View.VISIBLE) {
                            appLayoutOne.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the index stored as the view's tag and checks it against the list bounds and for a
     * null entry before notifying the listener.
     */
    private void onTargetClicked(List holderList, View view) {
        if (listener != null) {
            int index = (int) view.getTag();
            if (index >= 0 && holderList.size() > index && holderList.get(index) != null)
                listener.onAppSelected((DrawableHolder) holderList.get(index));
        }
    }

    private boolean hasCachedView() {
        View view = AdManager.getInstance().getAdView(getContext(), "place_share");
        return view != null;
    }

    /**
     * Divides the screen width, minus 20 dp on each side, into five equal cells. If dpToPx(20)
     * gives 60 px on a 1080 px wide screen, each cell is (1080 - 120) / 5 = 192 px. Height, icon
     * size, text-box height and top margin come from 92, 36, 12 and 6 scaled through
     * ScreenLayoutHelper.
     */
    private ViewGroup createTargetView(String label, int resId, int index) {
        int width = (int) ((CameraSettings.screenSize.x - 2 * dpConverter.dpToPx(20)) / 5f);
        int height = (int) ScreenLayoutHelper.getInstance(getContext()).getScaledSize(92);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setVerticalGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(getActivity());
        int imageSize = (int) ScreenLayoutHelper.getInstance(getContext()).getScaledSize(36f);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(resId);
        linearLayout.addView(imageView);

        TextView textView = new TextView(getActivity());
        int textSize = (int) ScreenLayoutHelper.getInstance(getContext()).getScaledSize(12f);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textSize);
        textParam.topMargin = (int) ScreenLayoutHelper.getInstance(getContext()).getScaledSize(6f);
        textView.setLayoutParams(textParam);
        textView.setText(label);
        textView.setTextColor(Color.parseColor("#454545"));
        textView.setGravity(Gravity.CENTER);
        // The text is set to 9 dp, independent of the scaled height of its box.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        textView.setTypeface(ContextUtil.getTypeface(getContext()));
        linearLayout.addView(textView);

        // The index tag is what onTargetClicked reads back to find the holder.
        linearLayout.setTag(index);
        return linearLayout;
    }

    /**
     * Builds the same cell as createTargetView, except the icon comes from the holder's Drawable
     * rather than a resource id.
     */
    private ViewGroup createTargetViewFromDrawable(String label, Drawable drawable, int index) {
        int width = (int) ((CameraSettings.screenSize.x - 2 * dpConverter.dpToPx(20)) / 5f);
        int height = (int) ScreenLayoutHelper.getInstance(getContext()).getScaledSize(92);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setVerticalGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(getActivity());
        int imageSize = (int) ScreenLayoutHelper.getInstance(getContext()).getScaledSize(36f);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(drawable);
        linearLayout.addView(imageView);

        TextView textView = new TextView(getActivity());
        int textSize = (int) ScreenLayoutHelper.getInstance(getContext()).getScaledSize(12f);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textSize);
        textParam.topMargin = (int) ScreenLayoutHelper.getInstance(getContext()).getScaledSize(6f);
        textView.setLayoutParams(textParam);
        textView.setText(label);
        textView.setTextColor(Color.parseColor("#454545"));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        textView.setTypeface(ContextUtil.getTypeface(getContext()));
        linearLayout.addView(textView);

        linearLayout.setTag(index);
        return linearLayout;
    }

    /**
     * Removes the fragment, then returns the base result.
     */
    @Override
    public boolean onBackPressed() {
        remove();
        return super.onBackPressed();
    }

    /**
     * Animates alpha from 0 to 1 and the downward offset from 300 to 0 over 300 ms. A caller
     * listener, when given, is added before the listener that calls onPostEnterAnim. alpha_pvh and
     * trans_pvh are not view properties: the ValueAnimator only interpolates them, and
     * applyEnterFrame reads them back by name.
     */
    @Override
    protected void enterAnim(AnimatorListenerAdapter animatorListener) {
        onPreEnterAnim();
        // The start values are set before the animator runs, so the sheet is not seen at rest
        // before the first frame.
        bottomLayout.setAlpha(0);
        bottomLayout.setTranslationY(300);
        final PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha_pvh", 0, 1);
        final PropertyValuesHolder trans = PropertyValuesHolder.ofFloat("trans_pvh", 300, 0);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alpha, trans);
        animator.addUpdateListener(valueAnimator -> applyEnterFrame(alpha, trans, valueAnimator));
        animator.setDuration(300);
        if (animatorListener != null)
            animator.addListener(animatorListener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
            }
        });
        animator.start();

    }

    /**
     * Background and sheet share one alpha, so they fade together; only the sheet moves.
     */
    private void applyEnterFrame(PropertyValuesHolder alpha, PropertyValuesHolder trans, ValueAnimator valueAnimator) {
        float alphaValue = (float) valueAnimator.getAnimatedValue(alpha.getPropertyName());
        float transValue = (float) valueAnimator.getAnimatedValue(trans.getPropertyName());
        backgroundView.setAlpha(alphaValue);
        bottomLayout.setAlpha(alphaValue);
        bottomLayout.setTranslationY(transValue);
    }

    /**
     * Starts from root's current alpha and offset and ends at 0 and 300 px. Each frame is applied
     * to the background and bottom layout through applyExitFrame.
     */
    @Override
    protected void exitAnim(AnimatorListenerAdapter animatorListener) {
        final PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0);
        final PropertyValuesHolder trans = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alpha, trans);
        animator.addUpdateListener(valueAnimator -> applyExitFrame(alpha, trans, valueAnimator));
        animator.setDuration(300);
        animator.addListener(animatorListener);
        animator.start();
    }

    /**
     * Applies the exit values to the same two views that applyEnterFrame uses.
     */
    private void applyExitFrame(PropertyValuesHolder alpha, PropertyValuesHolder trans, ValueAnimator valueAnimator) {
        float alphaValue = (float) valueAnimator.getAnimatedValue(alpha.getPropertyName());
        float transValue = (float) valueAnimator.getAnimatedValue(trans.getPropertyName());
        backgroundView.setAlpha(alphaValue);
        bottomLayout.setAlpha(alphaValue);
        bottomLayout.setTranslationY(transValue);
    }

    /**
     * Follows the same steps as SaveFragment's version, and also makes the container visible once
     * the ad view is added.
     */
    private void showCachedView() {
        View view = AdManager.getInstance().getAdView(getContext(), "place_share");
        if (view != null) {
            try {
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView tvText = view.findViewById(R.id.tv_text);
            if (tvText != null) {
                if (tvText.getText() == null || tvText.getText().length() <= 0) {
                    tvText.setVisibility(View.GONE);
                }
            }

            if (adContainer != null && adContainer.indexOfChild(view) == -1) {
                try {
                    ViewParent parent = view.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                    adContainer.addView(view);
                    adContainer.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
