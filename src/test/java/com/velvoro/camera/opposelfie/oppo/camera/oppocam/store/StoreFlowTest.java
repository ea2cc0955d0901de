/*
 * Builds StoreActivity on its own under Robolectric, without home, an account or a server. It lays
 * out the pack list at a fixed size, checks that it holds three packs with Blue Hawaii first, and
 * opens that pack's detail. It then checks that the detail's buy button, with no signed-in user,
 * starts SignUpActivity.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The filter store: the pack list comes from store_item.json, a tap opens the pack's detail, and
 * buying without an account sends the user to the sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFlowTest {

    /**
     * Fixed 1080 by 1920 size, so getChildAt finds laid-out rows.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void storeListsPacksAndBuyingAsksForSignUp() {
        // setup() takes the activity through create, start and resume; the idle below runs work
        // posted during those steps before views are read.
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
        StoreActivity store = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = store.findViewById(R.id.rv_filter);
        layout(list);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertNotNull(first);
        assertEquals("Blue Hawaii", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());

        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View detail = store.findViewById(R.id.frame_item_detail);
        TextView name = detail.findViewById(R.id.tv_name);
        assertEquals("Blue Hawaii", name.getText().toString());
        TextView download = detail.findViewById(R.id.tv_download);
        // Printed for the run log only; it asserts nothing.
        System.out.println("Store detail: " + name.getText() + " / " + download.getText());

        detail.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the shadow and not followed, so the sign-up screen itself never starts.
        Intent next = shadowOf(store).getNextStartedActivity();
        assertNotNull(next);
        System.out.println("Buy without account opens: " + next.getComponent().getClassName());
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
    }
}
