/*
 * Serves a fixed list of prebuilt page fragments to a ViewPager and keeps them in sync with one
 * current position and a flipped flag. updateState pushes that pair to every page, and getItem and
 * getItemPosition reapply it whenever the pager fetches or rechecks a page.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class CameraPagerAdapter extends FragmentStatePagerAdapter {
    private List<CameraPageFragment> pages;

    private int currentPosition = 0;
    private boolean flipped = false;

    public CameraPagerAdapter(FragmentManager fm, @NonNull List<CameraPageFragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        CameraPageFragment fragment = pages.get(position);
        fragment.setPosition(position);
        // The page index is stamped before the state is applied, because setSelectionState
        // compares against it.
        fragment.setSelectionState(currentPosition, flipped);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        CameraPageFragment fragment = (CameraPageFragment) object;
        if (fragment != null) {
            fragment.setSelectionState(currentPosition, flipped);
        }

        // The default result keeps existing pages in place, so refreshing the state above is the
        // only effect.
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public void updateState(int position, boolean flipped) {
        this.flipped = flipped;
        currentPosition = position;
        for (CameraPageFragment page : pages) {
            page.setSelectionState(currentPosition, flipped);
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}
