/*
 * Builds the ordered list of shot-mode page fragments, each wired to the given listener.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.app.Activity;

import java.util.List;

public interface ShotModeProvider {

    List<CameraPageFragment> getShotModes(Activity activity,
                                          CameraPageFragment.PageClickListener listener);

}
