/*
 * Shows one of three banner layouts, cycling A, B, C across successive creations through an index
 * kept in preferences. Type C plays a GIF through Glide. Type A loops a four-step hand movement,
 * and type B widens a line from zero to the measured width of advIcon. The animation starts after
 * layout through a post on root, restarts in onResume and is cancelled in onPause. The resumed
 * flag and currentAnimator are shared by the lifecycle methods and A's end listener, which uses
 * them to decide whether to loop again.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.elvaren.base.display.DisplayHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

public class TopAdvFragment extends CandyFragment {
    private ConstraintLayout layoutTypeA;
    private ConstraintLayout layoutTypeB;
    private ConstraintLayout layoutTypeC;
    private ImageView typeCImage;
    private ImageView contactIcon, allIcon, advIcon, attIcon, textIcon, handIcon, lineIcon;
    private AdType adType;

    /**
     * Read by A's end listener so that the loop restarts only while the fragment is resumed.
     */
    private boolean resumed = true;
    /**
     * Stays null for type C; onDestroy sets it back to null.
     */
    private Animator currentAnimator;

    public static TopAdvFragment newInstance() {
        return new TopAdvFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_top_adv;
    }

    @Override
    protected void findViews(View root) {
        layoutTypeB = root.findViewById(R.id.layout_type_b);
        contactIcon = root.findViewById(R.id.iv_type_b_contact);
        allIcon = root.findViewById(R.id.iv_type_b_all);
        advIcon = root.findViewById(R.id.iv_type_b_adv);
        attIcon = root.findViewById(R.id.iv_type_b_att);
        layoutTypeA = root.findViewById(R.id.layout_type_a);
        textIcon = root.findViewById(R.id.iv_type_a_text);
        handIcon = root.findViewById(R.id.iv_type_a_hand);
        lineIcon = root.findViewById(R.id.iv_type_b_line);
        layoutTypeC = root.findViewById(R.id.layout_type_c);
        typeCImage = root.findViewById(R.id.iv_type_c);
    }

    @Override
    protected void init() {
        // Each call advances the stored index, so the next creation shows the next type.
        adType = nextAdType();
        layoutTypeA.setVisibility(adType == AdType.A ? View.VISIBLE : View.GONE);
        layoutTypeB.setVisibility(adType == AdType.B ? View.VISIBLE : View.GONE);
        layoutTypeC.setVisibility(adType == AdType.C ? View.VISIBLE : View.GONE);
        // Posted so that the views are laid out first; type B reads advIcon.getWidth(), which is 0
        // before layout.
        root.post(TopAdvFragment.this::playAd);
    }

    private void playAd() {
        if (adType == AdType.C) {
            GlideApp.with(TopAdvFragment.this)
                    .asGif()
                    .load(R.raw.main_ad_c)
                    .into(typeCImage);
        } else {
            currentAnimator = createAdAnimator();
            if (currentAnimator != null) {
                currentAnimator.start();
            }
        }
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        // No entry animation runs: both hooks are called at once and the listener is not used.
        onPreEnterAnim();
        onPostEnterAnim();
    }

    // Returns the stored ad type and stores the following one for the next time.
    private AdType nextAdType() {
        // Falls back to A when no preferences are available, and nothing is stored in that case.
        AdType adType = AdType.A;
        if (getPref() != null) {
            int type = getPref().getInt("pref_adv_type", 0);
            adType = AdType.values()[type];
            // Cycles 0, 1, 2 and back to 0. For example, stored 2 returns C and stores 0, while
            // stored 0 returns A and stores 1.
            type = type < 2 ? type + 1 : 0;
            getPref().edit().putInt("pref_adv_type", type).apply();
        }
        return adType;
    }

    private Animator createAdAnimator() {
        Animator animator = null;
        switch (adType) {
            case A:
                AnimatorSet handAnimSet = new AnimatorSet();
                animator = handAnimSet;

                DisplayHelper dh = DisplayHelper.getInstance(getContext());
                // On a display with density 2, this gives 20 px across and 14 px up.
                final int moveX = (int) dh.dpToPx(10.0f);
                int moveY = (int) dh.dpToPx(7.0f);
                // These property names are only keys for getAnimatedValue; no view property is
                // animated directly.
                final PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofInt("pvhX1", 0, moveX);
                final PropertyValuesHolder pvhY1 = PropertyValuesHolder.ofInt("pvhY1", 0, -moveY);
                final PropertyValuesHolder pvhX2 = PropertyValuesHolder.ofInt("pvhX2", moveX, 0);
                final PropertyValuesHolder pvhY2 = PropertyValuesHolder.ofInt("pvhY2", -moveY, 0);
                // One set is shared by all four listeners; each update clones the current layout
                // first, so only the hand's translation changes.
                ConstraintSet set = new ConstraintSet();

                ValueAnimator forwardAnim = ValueAnimator.ofPropertyValuesHolder(pvhX1, pvhY1);
                forwardAnim.addUpdateListener(v -> moveHandForward(pvhX1, pvhY1, set, v));
                forwardAnim.setDuration(300);
                forwardAnim.setInterpolator(new DecelerateInterpolator());

                ValueAnimator backwardAnim = ValueAnimator.ofPropertyValuesHolder(pvhX2, pvhY2);
                backwardAnim.addUpdateListener(v -> moveHandBackward(pvhX2, pvhY2, set, v));
                backwardAnim.setDuration(300);
                backwardAnim.setInterpolator(new AccelerateInterpolator());

                ValueAnimator resetAnim = ValueAnimator.ofPropertyValuesHolder(pvhX1, pvhY1);
                resetAnim.addUpdateListener(v -> moveHandReset(pvhX1, pvhY1, set, v));
                resetAnim.setDuration(300);
                resetAnim.setInterpolator(new DecelerateInterpolator());

                ValueAnimator initialAnim = ValueAnimator.ofPropertyValuesHolder(pvhX2, pvhY2);
                initialAnim.addUpdateListener(v -> moveHandInitial(pvhX2, pvhY2, set, v));
                initialAnim.setDuration(300);
                initialAnim.setInterpolator(new AccelerateInterpolator());
                initialAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                    }
                });

                // The hand goes from (moveX, -moveY) to rest, back out, back to rest and out
                // again, ending where the next loop begins. That is 1200 ms of movement after a
                // 1000 ms delay, and the delay recurs on every restart.
                handAnimSet.playSequentially(initialAnim, resetAnim, backwardAnim, forwardAnim);
                handAnimSet.setStartDelay(1000);
                handAnimSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        // Animator.cancel also calls onAnimationEnd, so the resumed check is what
                        // stops onPause's cancel from restarting the loop.
                        if (currentAnimator != null && resumed) {
                            currentAnimator.start();
                        }
                    }
                });
                break;
            case B:
                // The line grows over 500 ms after a 1000 ms delay. B has no restart listener, so
                // it plays once per start, though each onResume replays it.
                animator = ValueAnimator.ofInt(0, advIcon.getWidth());
                animator.setStartDelay(1000);
                ((ValueAnimator) animator).setDuration(500);
                animator.setInterpolator(new DecelerateInterpolator());
                final ConstraintSet set2 = new ConstraintSet();
                ((ValueAnimator) animator).addUpdateListener(v -> resizeLine(set2, v));
                break;
        }

        return animator;
    }

    /**
     * Reads the two named values and applies them as the hand's translation through the shared
     * ConstraintSet; the other three move methods do the same with their own holders.
     */
    private void moveHandForward(PropertyValuesHolder pvhX, PropertyValuesHolder pvhY, ConstraintSet set, ValueAnimator valueAnimator) {
        int x = (int) valueAnimator.getAnimatedValue(pvhX.getPropertyName());
        int y = (int) valueAnimator.getAnimatedValue(pvhY.getPropertyName());
        set.clone(layoutTypeA);
        set.setTranslationX(handIcon.getId(), x);
        set.setTranslationY(handIcon.getId(), y);
        set.applyTo(layoutTypeA);
    }

    private void moveHandBackward(PropertyValuesHolder pvhX, PropertyValuesHolder pvhY, ConstraintSet set, ValueAnimator valueAnimator) {
        int x = (int) valueAnimator.getAnimatedValue(pvhX.getPropertyName());
        int y = (int) valueAnimator.getAnimatedValue(pvhY.getPropertyName());
        set.clone(layoutTypeA);
        set.setTranslationX(handIcon.getId(), x);
        set.setTranslationY(handIcon.getId(), y);
        set.applyTo(layoutTypeA);
    }

    private void moveHandReset(PropertyValuesHolder pvhX, PropertyValuesHolder pvhY, ConstraintSet set, ValueAnimator valueAnimator) {
        int x = (int) valueAnimator.getAnimatedValue(pvhX.getPropertyName());
        int y = (int) valueAnimator.getAnimatedValue(pvhY.getPropertyName());
        set.clone(layoutTypeA);
        set.setTranslationX(handIcon.getId(), x);
        set.setTranslationY(handIcon.getId(), y);
        set.applyTo(layoutTypeA);
    }

    private void moveHandInitial(PropertyValuesHolder pvhX, PropertyValuesHolder pvhY, ConstraintSet set, ValueAnimator valueAnimator) {
        int x = (int) valueAnimator.getAnimatedValue(pvhX.getPropertyName());
        int y = (int) valueAnimator.getAnimatedValue(pvhY.getPropertyName());
        set.clone(layoutTypeA);
        set.setTranslationX(handIcon.getId(), x);
        set.setTranslationY(handIcon.getId(), y);
        set.applyTo(layoutTypeA);
    }

    /**
     * Sets the line's width constraint to the current animated value, cloning layoutTypeB first so
     * that no other constraint changes.
     */
    private void resizeLine(ConstraintSet set, ValueAnimator valueAnimator) {
        int width = (int) valueAnimator.getAnimatedValue();
        set.clone(layoutTypeB);
        set.constrainWidth(lineIcon.getId(), width);
        set.applyTo(layoutTypeB);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (currentAnimator != null) {
            // Restarting a cancelled animator replays it from its start values, including any
            // start delay.
            currentAnimator.start();
        }
    }

    @Override
    public void onPause() {
        // Cleared before the cancel below, because cancel fires the end listener, which checks
        // this flag.
        resumed = false;
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentAnimator != null) {
            currentAnimator.cancel();
            // Listeners are removed so that nothing still holding the animator can call back into
            // this fragment.
            currentAnimator.removeAllListeners();
            currentAnimator = null;
        }
        // Stops Glide work tied to this fragment, such as the type C GIF.
        GlideApp.with(TopAdvFragment.this).onDestroy();
    }

    /**
     * Declaration order matters: the stored index 0, 1 or 2 is used as an ordinal into values().
     */
    private enum AdType {
        A, B, C
    }
}
