/*
 * Shows the bottom controls for a video in the album detail screen: delete, share, save-GIF and
 * cancel buttons, a volume seek bar and an animated ad box. The view is inflated once and kept in
 * rootView. Every onCreateView call binds the views again and applies sizes taken from
 * CameraSettings. Volume changes go to a StartPointListener that the host sets. Button clicks go
 * through onClickView to the host activity, and the ad box opens an ad. The ad icon's frame
 * animation starts in onViewCreated and stops in onDetach.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;

public class FragmentEditVideo extends EditFragment {

    private ImageView ivIconAdPresent;
    private ScaleConstraintLayout layoutIconAdPresent;
    private ConstraintLayout layoutBottom;
    private ConstraintLayout layoutBottomOx;
    private StartPointSeekBar sbVolume;
    private TextView tvVolume;

    private ScaleImageView btnEditCancel;
    private ScaleImageView btnSaveGif;

    /**
     * Receives volume changes from sbVolume. When it is null, the seek bar changes are dropped.
     */
    private StartPointListener startPointListener;

    private void initialize() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    /**
     * The seek bar callback reads this field on every change, so it can be set before or after the
     * views exist.
     */
    public void setStartPointListener(StartPointListener listener) {
        this.startPointListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation happens only when rootView is still null. Later calls reuse the same view
        // tree, binding its listeners again and applying the sizes again.
        if (rootView == null) {
            View view = inflater.inflate(R.layout.fragment_edit_video, container, false);
            rootView = view;
            bindViews(view);
            updateLayoutSizes();
            return rootView;
        }
        bindViews(rootView);
        updateLayoutSizes();
        return rootView;
    }

    /**
     * Null until the first onCreateView, then kept for the life of this fragment instance.
     */
    private View rootView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Korea locale flag picks which of the two ad animation drawables is shown.
        if (ivIconAdPresent != null) {
            if (CameraSettings.isKoreaLocale) {
                ivIconAdPresent.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                ivIconAdPresent.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }
        // Fades the root from alpha 0 to 1 over 300 ms each time the view is created;
        // clearAnimation first drops any animation still attached.
        if(rootView!=null){
            rootView.clearAnimation();
            rootView.setAlpha(0F);
            rootView.animate().alpha(1.0F).setDuration(300).start();
        }

        try {
            if(ivIconAdPresent!=null){
                // The cast assumes the background set above is an AnimationDrawable; any exception
                // is caught so view creation goes on without the animation.
                AnimationDrawable animationDrawable = (AnimationDrawable) ivIconAdPresent.getBackground();
                // The isRunning check avoids restarting an animation that is already playing when
                // the cached view is shown again.
                if(animationDrawable!=null && !animationDrawable.isRunning()) {
                    animationDrawable.start();
                }}
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The listeners are set without null checks, so every id looked up here is expected to exist
     * in the layout.
     */
    private void bindViews(View parentView) {
        if(parentView==null) return;
        layoutBottomOx  = parentView.findViewById(R.id.layout_bottom_ox);
        btnEditCancel = parentView.findViewById(R.id.btn_edit_cancel);
        layoutBottom = parentView.findViewById(R.id.layout_bottom);
        sbVolume = parentView.findViewById(R.id.sb_volume);
        tvVolume = parentView.findViewById(R.id.tv_volume);
        layoutIconAdPresent = parentView.findViewById(R.id.layout_iconAdPresent);
        ivIconAdPresent = parentView.findViewById(R.id.iv_iconAdPresent);
        // The delete button is kept in applyButton and the share button in backButton; onClickView
        // dispatches by view id, not by field.
        applyButton = parentView.findViewById(R.id.btn_delete);
        backButton = parentView.findViewById(R.id.btn_share);
        btnSaveGif= parentView.findViewById(R.id.btn_save_gif);
        btnEditCancel.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        btnSaveGif.setOnClickListener(this);
        // The anonymous listener set below replaces this one, so ad-box clicks never reach
        // onClickView.
        layoutIconAdPresent.setOnClickListener(this);
        // dark thumb and range on the white bar, as the editor's strength bar
        sbVolume.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb_b));
        sbVolume.setRangeColor(0xFF454545);
        sbVolume.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar StartPointSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar StartPointSeekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar StartPointSeekBar, double progress) {
                if (startPointListener != null) {
                    // The double progress is cut toward zero: 37.8 becomes 37 and -2.6 becomes -2.
                    startPointListener.onVolumeChanged((int) progress);
                }
            }
        });
        layoutIconAdPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                // A failure in analytics is only logged, so the ad is still shown.
                try {
                    EventTracker.getInstance(getActivity()).logEvent("AdBox_Click", "AdBox", "Click", "Gallery_detail", "Video", null);
                } catch (Exception e) {
                    Logger.error("sendFirebaseAnalytics error");
                }
                AdManager.getInstance().showAd(getActivity(), "place_home_ad");

            }
        });
    }

    /**
     * Sizes are written into the existing layout params from CameraSettings. The ad box width is
     * one fifth of the screen width, so a 1080 px screen gives 216.
     */
    private void updateLayoutSizes() {
        ScreenLayoutHelper screenLayoutHelper =  ScreenLayoutHelper.getInstance(getActivity());
        if(layoutBottomOx!=null) layoutBottomOx.getLayoutParams().height = CameraSettings.bottomOxHeight;
        if(layoutBottom!=null) layoutBottom.getLayoutParams().height = CameraSettings.bottomLayoutHeight;
        if(layoutIconAdPresent!=null) layoutIconAdPresent.getLayoutParams().width = CameraSettings.screenSize.x / 5;
        try {
            // Padding is half the horizontal offset minus half the delete icon's height. For
            // example, an offset of 200 and an icon height of 96 give 100 - 48 = 52 px on each
            // side. A negative result is passed on as is.
            int aMargin = (int)(CameraSettings.horizontalOffset / 2f) - ContextCompat.getDrawable(getActivity(), R.drawable.edit_btn_delete).getIntrinsicHeight()/ 2;
            applyButton.setPadding(aMargin,aMargin,aMargin,aMargin);
            backButton.setPadding(aMargin,aMargin,aMargin,aMargin);
            btnSaveGif.setPadding(aMargin,aMargin,aMargin,aMargin);
        }catch (Exception e){
            e.printStackTrace();
        }
        int wh =(int) screenLayoutHelper.getDimension(R.dimen.fragment_edit_ad_size);
        // The ad icon is made square, both sides taken from the same dimension resource.
        ScreenLayoutHelper.setViewSize(wh, wh,ivIconAdPresent);
    }

    /**
     * Detaches this fragment and always returns false.
     */
    public boolean dismissOnBack() {
        detachFragment();
        return false;
    }

    @Override
    protected void onClickView(View v) {
        // The base class handles the click first. The cases below act only when the host is the
        // right activity type, and other hosts are ignored.
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_edit_cancel:
                if (getActivity() == null || !(getActivity() instanceof CandyActivity)) return;
                ((CandyActivity) getActivity()).cancelEdit();
                break;
            case R.id.btn_delete:
                showConfirmDialog();
                break;
            case R.id.btn_share:
                confirmExit();
                break;
            case R.id.btn_save_gif:
                if (getActivity() == null || !(getActivity() instanceof ActivityAlbum)) return;
                ((ActivityAlbum) getActivity()).saveGifToStorage();
                break;
        }
    }

    /**
     * Animates the share, delete and save-GIF buttons to an absolute rotation over duration ms.
     * The cancel button is not rotated.
     */
    public void rotateButtons(float angle, int duration) {
        if (backButton!=null) backButton.animate().setDuration(duration).rotation(angle);
        if (applyButton!=null) applyButton.animate().setDuration(duration).rotation(angle);
        if (btnSaveGif!=null) btnSaveGif.animate().setDuration(duration).rotation(angle);
    }

    @Override
    protected void onConfirmed() {
        // Deletes the selected album items, but only when hosted by ActivityAlbum.
        super.onConfirmed();
        if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).deleteSelected();
        }
    }

    @Override
    protected void onExit() {
        // Starts sharing, but only when hosted by ActivityAlbum.
        super.onExit();
        if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).startShare();
        }
    }

    @Override
    public void onDetach() {
        // Stops the ad animation before the base detach runs. A background that is not an
        // AnimationDrawable is caught here, as in onViewCreated.
        try {
            if(ivIconAdPresent!=null){
                AnimationDrawable animationDrawable = (AnimationDrawable) ivIconAdPresent.getBackground();
                if(animationDrawable!=null && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }}
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    /**
     * Implemented by the host to receive the volume from sbVolume, cut to an int.
     */
    public interface StartPointListener {
        void onVolumeChanged(int volume);
    }
}
