/*
 * Both methods take their argument and return at once, without storing or reading it.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.offerwall;

import android.content.Context;
import android.os.Bundle;

public class StateCallbacks {

    public void attachContext(Context context) {

    }

    public void restoreState(Bundle savedInstanceState) {

    }

}
