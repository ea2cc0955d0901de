package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvaren.android.filter.FilterRepository;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentFilterExperience;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The filter experience screen (opened from the settings): it loads the packs, shows the
 * experience fragment, and Back closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterExActivityTest {

    @Test
    public void opensWithPacksAndBackCloses() {
        FilterExActivity activity = Robolectric.buildActivity(FilterExActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FilterRepository.instance.hasGroups());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG)
                instanceof FragmentFilterExperience);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Filter experience closed by Back: " + activity.isFinishing());
        assertTrue(activity.isFinishing());
    }
}
