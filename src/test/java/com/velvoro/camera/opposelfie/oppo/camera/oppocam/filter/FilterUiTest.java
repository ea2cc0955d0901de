/*
 * Drives the filter UI on a camera screen opened through CameraScreenTest.openCamera. Before any
 * rows are looked up, the tests give each list a fixed layout, then click or touch views and call
 * AppHost.idle so queued work finishes. The filter label under the preview is the shared check: a
 * tap in the strip, a choice in the settings screen and a swipe on the touch layer must each
 * change it. The strip test also reads the live strength back from FilterEffect.FilterEffectHolder
 * and counts adapter items to see a favourite join the list.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
 * The camera's filter strip, swipes and filter settings screen, from home's camera button.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterUiTest {

    /**
     * A RecyclerView has no child rows until it is measured and laid out, so this forces an exact
     * 2000 by 1600 pixel layout before findRow searches it.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 1600);
    }

    /**
     * Searches only the rows that are currently attached, matching each row's label by content; it
     * returns null when no attached row shows that text.
     */
    private static View findRow(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Opens the strip, applies the Clear filter, drags the strength bar, then taps Clear again to
     * make it a favourite.
     */
    @Test
    public void cameraStripAppliesAndFavouritesFilters() throws Exception {
        Activity camera = CameraScreenTest.openCamera().top();
        // The filter button shows the strip; AppHost.idle lets its adapter fill before the count
        // is checked.
        camera.findViewById(R.id.btn_filter).performClick();
        AppHost.idle();

        RecyclerView strip = camera.findViewById(R.id.rv_filter);
        layout(strip);
        // store row + Original + a header and the filters of each of the 7 packs
        assertEquals(1 + 1 + 7 + 42, strip.getAdapter().getItemCount());

        // The tap goes to the row's own button rather than to the row, and applying the filter
        // updates the camera's label.
        findRow(strip, R.id.tv_filter, "Clear").findViewById(R.id.btn_filter).performClick();
        AppHost.idle();
        assertEquals("Clear", ((TextView) camera.findViewById(R.id.tv_filter_label)).getText().toString());

        // the strength bar under the strip sets the live filter's strength
        com.elvaren.base.ui.StartPointSeekBar bar = camera.findViewById(R.id.sb_strength);
        assertTrue(bar.isShown());
        // All three touch events share the bar's middle height, so only x changes between them.
        float y = bar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Down at half the bar's width, then a move and an up at 30%, drags the thumb below its
        // starting point within 100 ms of event time.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, bar.getWidth() * 0.5f, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, bar.getWidth() * 0.3f, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, bar.getWidth() * 0.3f, y, 0));
        AppHost.idle();
        // The value is read from the effect's holder, which shows that the bar acted on the live
        // filter and not only on its own view.
        int strength = FilterEffect.FilterEffectHolder.getInstance().getStrength();
        assertTrue(strength < 100);
        // The bar's progress and the effect's strength must match exactly.
        assertEquals(bar.getProgress(), strength);

        // a second tap on the selected filter makes it a favourite: a header and the filter join the list
        layout(strip);
        // Clear is already selected at this point, so this second tap takes the favourite path
        // instead of applying the filter again.
        findRow(strip, R.id.tv_filter, "Clear").findViewById(R.id.btn_filter).performClick();
        AppHost.idle();
        // Adding the favourite grows the count from 51 to 53: one more header and one more filter
        // entry.
        assertEquals(1 + 1 + 8 + 43, strip.getAdapter().getItemCount());
    }

    /**
     * Picks a filter in the settings list, checks the preview name, and confirms the choice with
     * OK.
     */
    @Test
    public void cameraFilterSettingsPickAFilter() throws Exception {
        Activity camera = CameraScreenTest.openCamera().top();
        camera.findViewById(R.id.btn_filter_setting).performClick();
        AppHost.idle();

        RecyclerView list = camera.findViewById(R.id.rv_filter_setting);
        layout(list);
        // Here the whole row is clicked, unlike the strip, where the row's button is clicked.
        findRow(list, R.id.tv_filter, "Soft").performClick();
        AppHost.idle();
        // The preview name joins the filter name and its group with a middle dot.
        assertEquals("Soft · Basic", ((TextView) camera.findViewById(R.id.tv_filter_name)).getText().toString());

        camera.findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
        // The label under the preview changes only after OK is pressed.
        assertEquals("Soft", ((TextView) camera.findViewById(R.id.tv_filter_label)).getText().toString());
    }

    /** A quick horizontal swipe across the camera's touch layer. */
    private static void swipe(Activity camera, float fromX, float toX) {
        // The touch layer receives the events directly, so the swipe is judged only on x, at y =
        // 500.
        View touch = camera.findViewById(R.id.layout_touch);
        long t = android.os.SystemClock.uptimeMillis();
        // Down, a midpoint move and an up, 20 ms apart, make a fast fling from fromX to toX.
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, 500, 0));
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, toX, 500, 0));
        AppHost.idle();
    }

    /**
     * A swipe one way changes the filter label, and a swipe the other way must restore the first
     * label.
     */
    @Test
    public void swipesOnThePreviewTurnToTheNextAndPreviousFilter() throws Exception {
        Activity camera = CameraScreenTest.openCamera().top();
        TextView label = camera.findViewById(R.id.tv_filter_label);
        String start = label.getText().toString();
        // Moving the finger from x = 600 to x = 100 goes right to left, which turns to the next
        // filter.
        swipe(camera, 600, 100);
        String next = label.getText().toString();
        assertNotEquals(start, next);
        // Moving from x = 100 back to x = 600 reverses the step, so the label returns to where it
        // started.
        swipe(camera, 100, 600);
        assertEquals(start, label.getText().toString());
    }
}
