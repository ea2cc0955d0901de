package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The camera's filter strip and filter settings screen, from home's camera button.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterUiTest {

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 1600);
    }

    private static View findRow(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void cameraStripAppliesAndFavouritesFilters() throws Exception {
        Activity camera = CameraScreenTest.openCamera().top();
        camera.findViewById(R.id.btn_filter).performClick();
        AppHost.idle();

        RecyclerView strip = camera.findViewById(R.id.rv_filter);
        layout(strip);
        // store row + Original + a header and the filters of each of the 7 packs
        assertEquals(1 + 1 + 7 + 42, strip.getAdapter().getItemCount());

        findRow(strip, R.id.tv_filter, "Clear").findViewById(R.id.btn_filter).performClick();
        AppHost.idle();
        assertEquals("Clear", ((TextView) camera.findViewById(R.id.tv_filter_label)).getText().toString());

        // a second tap on the selected filter makes it a favourite: a header and the filter join the list
        layout(strip);
        findRow(strip, R.id.tv_filter, "Clear").findViewById(R.id.btn_filter).performClick();
        AppHost.idle();
        assertEquals(1 + 1 + 8 + 43, strip.getAdapter().getItemCount());
    }

    @Test
    public void cameraFilterSettingsPickAFilter() throws Exception {
        Activity camera = CameraScreenTest.openCamera().top();
        camera.findViewById(R.id.btn_filter_setting).performClick();
        AppHost.idle();

        RecyclerView list = camera.findViewById(R.id.rv_filter_setting);
        layout(list);
        findRow(list, R.id.tv_filter, "Soft").performClick();
        AppHost.idle();
        assertEquals("Soft · Basic", ((TextView) camera.findViewById(R.id.tv_filter_name)).getText().toString());

        camera.findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
        assertEquals("Soft", ((TextView) camera.findViewById(R.id.tv_filter_label)).getText().toString());
    }
}
