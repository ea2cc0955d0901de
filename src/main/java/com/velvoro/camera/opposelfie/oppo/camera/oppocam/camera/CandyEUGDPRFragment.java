/*
 * Screen for EU GDPR consent built on EUGDPRFragment: it supplies the title and the agree button
 * listener, and adds no content of its own.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.view.View;

import com.elvaren.base.eugdpr.EUGDPRFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

public class CandyEUGDPRFragment extends EUGDPRFragment {

    public static final String TAG = CandyEUGDPRFragment.class.getSimpleName();

    /**
     * Stores the given listener as the agree handler before the fragment is shown.
     */
    public static CandyEUGDPRFragment newInstance(View.OnClickListener l) {
        CandyEUGDPRFragment fragment = new CandyEUGDPRFragment();
        fragment.setAgreeListener(l);
        return fragment;
    }

    @Override
    protected void initContent() {
    }

    @Override
    protected String getTitle() {
        return getString(R.string.eu_title);
    }
}
