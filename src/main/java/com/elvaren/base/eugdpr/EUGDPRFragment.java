/*
 * Base fragment for a full-screen consent dialog shown over the app. onCreateView inflates the
 * layout and binds its views in initViews. It then appends two fixed title/description pairs to
 * the content column and calls the subclass hook initContent, which may add more. The view fades
 * in after its first layout, and fades out before detachFragment removes the fragment. Subclasses
 * supply the heading and may swap the layout, which must still contain every view id that
 * initViews looks up.
 */
package com.elvaren.base.eugdpr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.BaseFragment;

/**
 * 앱 최초 실행시 띄워지는 동의창을 만들기 위한 Fragment
 */
public abstract class EUGDPRFragment extends BaseFragment {
    // data
    private int backgroundColor = Integer.MAX_VALUE;
    /**
     * A clickable backdrop consumes touches, so they do not reach the views behind the dialog.
     */
    private boolean clickable = true;
    /**
     * While this is empty, tapping the learn-more link does nothing.
     */
    private String learnMoreUrl = "";

    // view
    protected View rootView;
    private View background;

    protected View mainBackground;
    protected ImageView cautionIcon;
    protected LinearLayout contentLayout;
    protected TextView titleView;
    protected TextView agreeButton;
    protected TextView learnMoreView;

    private View.OnClickListener agreeListener;

    protected DisplayHelper sizeHelper;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        // The listener removes itself on its first call, so the fade-in runs once. Before Jelly
        // Bean, only the older remove method exists.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                fadeIn();
            }
        });

        // Must run before addTitle and addContent, which need the sizeHelper and contentLayout set
        // here.
        initViews();

        // 동의창에 들어갈 실제 내용은 여기에 정리한다.
        addTitle(getString(R.string.eu_1_title));
        addContent(getString(R.string.eu_1_content));
        addTitle(getString(R.string.eu_2_title));
        addContent(getString(R.string.eu_2_content));

        // Runs after the fixed sections, so anything the subclass adds to contentLayout appears
        // below them.
        initContent();
        return rootView;
    }

    private void fadeIn() {
        // Alpha is zeroed first so the dialog is not seen fully drawn before the 300 ms animation
        // starts.
        rootView.setAlpha(0);
        ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0f, 1f);
        anim.setDuration(300);
        anim.start();
    }

    protected void initViews() {
        // 뒷 배경
        background = rootView.findViewById(R.id.bg);
        background.setBackgroundColor(backgroundColor);
        background.setClickable(clickable);

        // 중간의 박스 배경
        mainBackground = rootView.findViewById(R.id.view_main_background);

        cautionIcon = (ImageView) rootView.findViewById(R.id.iv_caution);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_content);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        agreeButton = (TextView) rootView.findViewById(R.id.btn_agree);
        learnMoreView = (TextView) rootView.findViewById(R.id.tv_learn_more);

        sizeHelper = DisplayHelper.getInstance(getActivity());

        titleView.setText(getTitle());

        // The field is read at click time, so setAgreeListener can be called before or after the
        // views exist. With no listener set, the tap is ignored.
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeListener != null) {
                    agreeListener.onClick(v);
                }
            }
        });
        learnMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs an attached activity and a non-empty URL; the link opens in whatever app
                // handles ACTION_VIEW.
                if (getActivity() != null && !learnMoreUrl.isEmpty()) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreUrl)));
                }
            }
        });
    }

    /**
     * Overriding layouts must keep the ids bg, view_main_background, iv_caution, layout_content,
     * tv_title, btn_agree and tv_learn_more, with matching view types, or initViews fails.
     */
    @LayoutRes
    protected int getLayoutResId() {
        return R.layout.euro_consent_fragment;
    }

    protected abstract String getTitle();

    protected abstract void initContent();

    /**
     * 전면에 표시되는 제목 항목.
     *
     * @param title
     */
    protected void addTitle(String title) {
        TextView titleView = new TextView(getActivity(), null, R.style.Alert_Title);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Six dp is converted into pixels for the current screen density.
        params.topMargin = sizeHelper.dpToPx(6);
        titleView.setLayoutParams(params);

        // The Context-free setTextAppearance exists only from API 23, so older versions use the
        // deprecated overload.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            titleView.setTextAppearance(R.style.Alert_Title);
        } else {
            titleView.setTextAppearance(getActivity(), R.style.Alert_Title);
        }

        titleView.setText(title);
        // Without a content layout, the view is built but never shown.
        if (contentLayout != null) {
            contentLayout.addView(titleView);
        }
    }

    /**
     * 전면에 표시되는 제목 아래에 설명 항목.
     *
     * @param content
     */
    protected void addContent(String content) {
        // Same steps as addTitle, using the hint style for description text.
        TextView contentView = new TextView(getActivity(), null, R.style.Alert_Hint);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = sizeHelper.dpToPx(6);
        contentView.setLayoutParams(params);

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            contentView.setTextAppearance(R.style.Alert_Hint);
        } else {
            contentView.setTextAppearance(getActivity(), R.style.Alert_Hint);
        }
        contentView.setText(content);
        if (contentLayout != null) {
            contentLayout.addView(contentView);
        }
    }

    /**
     * GDPR을 동의 했을때 반응효과를 구성되도록 한다.
     *
     * @param agreeListener
     */
    public void setAgreeListener(View.OnClickListener agreeListener) {
        this.agreeListener = agreeListener;
    }

    @Override
    public void detachFragment() {
        fadeOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The activity can be gone by the time the animation ends, and the catch keeps
                // that from crashing. commitAllowingStateLoss lets the removal go through even
                // after state has been saved.
                try {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(EUGDPRFragment.this)
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void fadeOut(AnimatorListenerAdapter listener) {
        rootView.setAlpha(0);
        ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0f);
        anim.setDuration(300);
        // The listener is attached before start, so its onAnimationEnd, and with it the removal,
        // fires after the 300 ms fade.
        anim.addListener(listener);
        anim.start();
    }

}
