package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;

/**
 * The older result card after a shot: a small picture of the shot (tap it to open the album),
 * with share, delete and ad buttons. Each button reports its id with the saved picture's path
 * and the path of the second (original) picture of the same shot.
 */
public class FragmentLandingOld extends CandyFragment {

    public static final String TAG = FragmentLandingOld.class.getSimpleName();
    private static final String KEY_DATE = "date";

    private ImageView resultView;
    private Bitmap pendingResult;
    private FragmentLanding.OnClickCallback callback;
    private String imagePath;
    private String secondImagePath;

    /**
     * The paths follow the capture time, as the saved picture's name does.
     */
    public static FragmentLandingOld newInstance(long date) {
        FragmentLandingOld fragment = new FragmentLandingOld();
        Bundle args = new Bundle();
        args.putLong(KEY_DATE, date);
        fragment.setArguments(args);
        // Set directly for speed and rebuilt from the date in init, because fields are lost when
        // the fragment is recreated from its arguments.
        fragment.imagePath = CameraUtils.getImageFilePath(date);
        fragment.secondImagePath = CameraUtils.getSecondImageFilePath(date);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_landing_old;
    }

    @Override
    protected void findViews(View v) {
        resultView = v.findViewById(R.id.tev_image);
        resultView.setOnClickListener(this);
        v.findViewById(R.id.btn_share).setOnClickListener(this);
        v.findViewById(R.id.btn_delete).setOnClickListener(this);
        v.findViewById(R.id.btn_ad).setOnClickListener(this);
    }

    @Override
    protected void init() {
        // After recreation only the arguments survive. The paths come back from the same date, and
        // a missing date reads as 0.
        if (imagePath == null && getArguments() != null) {
            long date = getArguments().getLong(KEY_DATE);
            imagePath = CameraUtils.getImageFilePath(date);
            secondImagePath = CameraUtils.getSecondImageFilePath(date);
        }
        // Shows a bitmap handed over before the view existed.
        if (pendingResult != null) {
            resultView.setImageBitmap(pendingResult);
        }
    }

    /**
     * Shows the shot; before the view exists the bitmap is kept until it does.
     */
    public void showResult(Bitmap bitmap) {
        // Kept even once shown, so a recreated view can show it again.
        pendingResult = bitmap;
        if (resultView != null) {
            resultView.setImageBitmap(bitmap);
        }
    }

    public void setCallback(FragmentLanding.OnClickCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onClickView(View v) {
        // The image, share, delete and ad buttons all report through this one callback by view id.
        // Clicks before setCallback are dropped.
        super.onClickView(v);
        if (callback != null) {
            callback.onClickView(v.getId(), imagePath, secondImagePath);
        }
    }

    @Override
    public void onDestroy() {
        if (resultView != null) {
            // Only references are dropped here; the bitmap itself is not recycled.
            resultView.setImageDrawable(null);
        }
        pendingResult = null;
        super.onDestroy();
    }
}
