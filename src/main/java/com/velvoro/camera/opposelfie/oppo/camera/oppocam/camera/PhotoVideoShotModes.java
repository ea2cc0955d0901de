/*
 * Provides two shot-mode pages, photo and then video, each built from its own ShotModeConfig and
 * given the same click listener. List order sets the page order.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.app.Activity;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoVideoShotModes implements ShotModeProvider {
    @Override
    public List<CameraPageFragment> getShotModes(Activity activity,
                                                 CameraPageFragment.PageClickListener listener) {
        List<CameraPageFragment> shotModes = new ArrayList<>();

        // A new config is made for each page, so the pages do not share state.
        ShotModeConfig config = new ShotModeConfig();
        config.setTitle(activity.getString(R.string.camera_shot_mode_photo));
        config.setSelected(true);
        CameraPageFragment fragment = CameraPageFragment.newInstance(config);
        fragment.setListener(listener);
        shotModes.add(fragment);

        config = new ShotModeConfig();
        config.setTitle(activity.getString(R.string.camera_shot_mode_video));
        // Both configs are marked selected, not only the photo one.
        config.setSelected(true);
        fragment = CameraPageFragment.newInstance(config);
        fragment.setListener(listener);
        shotModes.add(fragment);

        return shotModes;
    }
}
