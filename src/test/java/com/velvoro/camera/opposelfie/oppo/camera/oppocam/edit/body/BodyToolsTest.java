/*
 * Robolectric tests that drive each body tool through ToolFlow. Each test opens a flow on the
 * gradient image with the body button, then opens one tool by its button id and fragment tag. It
 * then acts on that tool's views with item clicks, slider moves, strokes or presses, confirms, and
 * checks the confirmed bitmap against flow.before around a point given as image fractions with a
 * radius. Every test builds its own flow, so only the default shared preferences are read outside
 * it.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.ToolFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The body tools from the app's start: home's body button, the album, the photo, the
 * editor's body menu, the tool's button, a user's touches and slides, OK, save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BodyToolsTest {

    /**
     * Casts the tool to JPBeautyFragment and moves its sb_value slider, so it only fits tools
     * whose fragment is that type; every caller passes 0.8 as the fraction.
     */
    private static Bitmap slideAndConfirm(ToolFlow flow, int button, String tag, float fraction) {
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(button, tag);
        ToolFlow.slide(tool.getView().findViewById(R.id.sb_value), fraction);
        return flow.confirm();
    }

    private static void tapItem(FragmentAbs abs, int position) {
        RecyclerView list = abs.getView().findViewById(R.id.list_abs);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is scrolled first and given 300 ms to lay out; the assertNotNull then reports a
        // missing row by position instead of failing with a NullPointerException.
        list.scrollToPosition(position);
        ToolFlow.settle(300);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("item " + position, holder);
        holder.itemView.performClick();
        // The 500 ms wait lets the chosen overlay reach the photo before the caller confirms.
        ToolFlow.settle(500);
    }

    @Test
    public void absOverlayIsDrawnOnThePhoto() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_body);
        FragmentAbs abs = (FragmentAbs) flow.tool(R.id.btn_male_abs, "frag_male_abs");
        tapItem(abs, 1);
        // Item 1 must change the image within a radius of 0.05 around its centre (0.5, 0.5).
        flow.assertEditedAround(flow.confirm(), 0.5f, 0.5f, 0.05f);
    }

    @Test
    public void lockedOverlayUnlocksAfterTheAdAndApplies() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_body);
        FragmentAbs abs = (FragmentAbs) flow.tool(R.id.btn_pecs, "frag_chest");
        // Precondition: item 5 starts locked; a missing key also reads as locked, because the
        // default is true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("PECSlock5", true));
        RecyclerView list = abs.getView().findViewById(R.id.list_abs);
        list.scrollToPosition(5);
        // Unlike tapItem, this has no null check, so a row that is not laid out fails here with a
        // NullPointerException.
        AppHost.idle();
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        // the download screen with its ad runs (the host plays animations at once) and unlocks
        ToolFlow.settle(4000);
        // The unlock is read from the same preference key, which must now be false.
        assertFalse("unlocked", PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("PECSlock5", true));
        assertEquals("the download screen is gone", null, abs.getChildFragmentManager().findFragmentByTag("DownloadWithAdFragment"));
        flow.assertEditedAround(flow.confirm(), 0.5f, 0.5f, 0.05f);
    }

    @Test
    public void bustIsEnlarged() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_body);
        Bitmap after = slideAndConfirm(flow, R.id.btn_sexy, "frag_breast", 0.8f);
        flow.assertEditedAround(after, 0.38f, 0.45f, 0.08f);
    }

    /** The system cancels the original button's touch (no lift): the slider works again. */
    @Test
    public void bustSliderWorksAfterTheOriginalButtonsTouchIsCancelled() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_body);
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(R.id.btn_sexy, "frag_breast");
        View original = tool.getView().findViewById(R.id.btn_original);
        ToolFlow.press(original, true);
        // The cancel reuses t as both down time and event time, and its position (5, 5) is inside
        // the button; no ACTION_UP is ever sent.
        long t = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 5, 0);
        original.dispatchTouchEvent(cancel);
        // The event goes back to the pool after dispatch and must not be touched again.
        cancel.recycle();
        ToolFlow.slide(tool.getView().findViewById(R.id.sb_value), 0.8f);
        flow.assertEditedAround(flow.confirm(), 0.38f, 0.45f, 0.08f);
    }

    @Test
    public void hipsAreWidened() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_body);
        Bitmap after = slideAndConfirm(flow, R.id.btn_pelvis, "frag_pelvis", 0.8f);
        flow.assertEditedAround(after, 0.3f, 0.66f, 0.1f);
    }

    @Test
    public void waistIsNarrowed() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_body);
        Bitmap after = slideAndConfirm(flow, R.id.btn_waist, "frag_waist", 0.8f);
        flow.assertEditedAround(after, 0.3f, 0.5f, 0.1f);
    }

    /** Skin tone darkens under the stroke; undo drops the last stroke, redo brings it back. */
    @Test
    public void skintoneDarkensWithUndoAndRedo() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_body);
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(R.id.btn_skintone, "frag_skintone");
        View view = tool.getView().findViewById(R.id.layout_skintone);
        // Two strokes across the same x range (0.3 to 0.7), one at 0.4 and one at 0.6 in the
        // second coordinate.
        ToolFlow.stroke(view, 0.3f, 0.4f, 0.5f, 0.4f, 0.7f, 0.4f);
        ToolFlow.stroke(view, 0.3f, 0.6f, 0.5f, 0.6f, 0.7f, 0.6f);
        View undo = tool.getView().findViewById(R.id.btn_undo);
        View redo = tool.getView().findViewById(R.id.btn_redo);
        // Each true/false press pair is one tap: two undos remove both strokes, then one redo
        // restores the first.
        ToolFlow.press(undo, true);
        ToolFlow.press(undo, false);
        ToolFlow.press(undo, true);
        ToolFlow.press(undo, false);
        ToolFlow.press(redo, true);
        ToolFlow.press(redo, false);
        // The copy gives a fixed ARGB_8888 bitmap for the pixel comparisons below.
        Bitmap after = flow.confirm().copy(Bitmap.Config.ARGB_8888, false);
        // Mean difference around (0.5, 0.7) with radius 0.05 must be 0 within 0.01.
        assertEquals("second stroke undone", 0, ToolFlow.meanDiffAround(flow.before, after, 0.5f, 0.7f, 0.05f), 0.01);
        flow.assertEditedAround(after, 0.5f, 0.3f, 0.05f);
    }

    /** Longer legs: the rows between the handles are stretched, so the photo gets taller. */
    @Test
    public void springStretchesTheLegs() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_body);
        Bitmap after = slideAndConfirm(flow, R.id.btn_spring, "frag_spring", 0.8f).copy(Bitmap.Config.ARGB_8888, false);
        System.out.println("spring " + flow.before.getWidth() + "x" + flow.before.getHeight() + " -> " + after.getWidth() + "x" + after.getHeight());
        // This width check must pass before the crop below, which takes after's width from
        // flow.before.
        assertEquals(flow.before.getWidth(), after.getWidth());
        // At least 11 extra rows are required, so a stretch of only a pixel or two fails.
        assertTrue("taller", after.getHeight() > flow.before.getHeight() + 10);
        Bitmap top = Bitmap.createBitmap(after, 0, 0, after.getWidth(), 40);
        // The first 40 rows of both images must match within 0.01, because the stretch only
        // touches the band between the handles.
        assertEquals("rows above the band unchanged", 0, ToolFlow.meanDiff(Bitmap.createBitmap(flow.before, 0, 0, after.getWidth(), 40), top, 0, 0, 1, 1), 0.01);
        Bitmap saved = flow.save();
        // Saving must keep the stretched height that confirm produced.
        assertEquals(after.getHeight(), saved.getHeight());
    }
}
