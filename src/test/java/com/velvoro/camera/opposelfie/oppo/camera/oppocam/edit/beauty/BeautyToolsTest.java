/*
 * Tests the editor's beauty tools from the app's start. Each test opens a fresh ToolFlow on a
 * generated picture through the beauty button, opens one tool by its button and fragment tag, and
 * acts on it through slides, touches, strokes or presses. It then confirms and compares the result
 * with flow.before near fractional picture points. The slider tests share slideAndConfirm. The
 * brush tests also draw the tool's view to check what it shows before confirming. The auto-beauty
 * test uses a face-like picture and a host shadow for the platform face detector, since it needs a
 * real face to find.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The beauty tools from the app's start: home's beauty button, the album, the photo, the
 * editor's beauty menu, the tool's button, a user's touches and slides, OK, save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyToolsTest {

    /**
     * Opens the tool, drags its strength bar (sb_value) to the given fraction of its length, then
     * confirms; returns the picture as the editor holds it after OK.
     */
    private static Bitmap slideAndConfirm(ToolFlow flow, int button, String tag, float fraction) {
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(button, tag);
        ToolFlow.slide(tool.getView().findViewById(R.id.sb_value), fraction);
        return flow.confirm();
    }

    @Test
    public void faceLiftPushesTheJawIn() throws Exception {
        // Every test opens its own flow, so no edits carry over between tests.
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        Bitmap after = slideAndConfirm(flow, R.id.btn_facelift, "frag_facelift", 0.9f);
        flow.assertEditedAround(after, 0.3f, 0.62f, 0.1f);
    }

    @Test
    public void biggerEyesMagnifyBothEyes() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        Bitmap after = slideAndConfirm(flow, R.id.btn_bulge_eye, "frag_eye", 0.8f);
        // The right eye is checked here with a mean-difference threshold of 2; assertEditedAround
        // covers the left eye at 0.36.
        assertTrue(ToolFlow.meanDiffAround(flow.before, after, 0.64f, 0.42f, 0.08f) > 2);
        flow.assertEditedAround(after, 0.36f, 0.42f, 0.08f);
    }

    @Test
    public void biggerEyesResetThenBalanceKeepsEyesUnchanged() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(R.id.btn_bulge_eye, "frag_eye");
        ToolFlow.slide(tool.getView().findViewById(R.id.sb_value), 0.8f);
        // Reset asks first; the positive button below confirms it, and the strength bar then reads
        // zero.
        tool.getView().findViewById(R.id.btn_reset).performClick();
        ToolFlow.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
        ToolFlow.settle(300);
        // the strength bar shows zero now: a balance change must not bring the old strength back
        View balance = tool.getView().findViewById(R.id.sb_balance);
        // Drags from the balance bar's centre to 80% of its width, moving the balance away from
        // where it started.
        ToolFlow.touch(balance, balance.getWidth() / 2f, balance.getHeight() / 2f, balance.getWidth() * 0.8f, balance.getHeight() / 2f);
        ToolFlow.settle(500);
        Bitmap after = flow.confirm();
        // A tolerance of 0.01 means the eye regions must be unchanged, as if the tool had never
        // been used.
        assertEquals("left eye", 0, ToolFlow.meanDiffAround(flow.before, after, 0.36f, 0.42f, 0.08f), 0.01);
        assertEquals("right eye", 0, ToolFlow.meanDiffAround(flow.before, after, 0.64f, 0.42f, 0.08f), 0.01);
    }

    @Test
    public void noseIsNarrowed() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        Bitmap after = slideAndConfirm(flow, R.id.btn_noselift, "frag_nose", 0.8f);
        flow.assertEditedAround(after, 0.5f, 0.55f, 0.08f);
    }

    @Test
    public void smileLiftsTheMouthCorners() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        Bitmap after = slideAndConfirm(flow, R.id.btn_smile, "frag_smile", 0.8f);
        flow.assertEditedAround(after, 0.42f, 0.7f, 0.06f);
    }

    @Test
    public void darkCircleBrushLightensUnderTheStroke() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(R.id.btn_darkcircle, "frag_darkcircle");
        // One horizontal stroke at half height, from 0.3 to 0.7 of the view's width; the check at
        // (0.5, 0.5) lies under its middle.
        ToolFlow.stroke(tool.getView().findViewById(R.id.layout_darkcircle), 0.3f, 0.5f, 0.5f, 0.5f, 0.7f, 0.5f);
        flow.assertEditedAround(flow.confirm(), 0.5f, 0.5f, 0.05f);
    }

    @Test
    public void blemishBrushSmoothsUnderTheStroke() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(R.id.btn_remove_mean, "frag_blur");
        ToolFlow.stroke(tool.getView().findViewById(R.id.layout_blur), 0.3f, 0.5f, 0.5f, 0.5f, 0.7f, 0.5f);
        flow.assertEditedAround(flow.confirm(), 0.5f, 0.5f, 0.05f);
    }

    /** A face-like picture: a skin oval on a dark ground, with dark eyes, brows and a mouth. */
    private static Bitmap face() {
        // The skin oval spans x 100..220 and y 30..210; eyes, brows, mouth and nose are drawn
        // inside it so a detector can find a face.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xff303848);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xffe8b896);
        c.drawOval(100, 30, 220, 210, p);
        p.setColor(0xff201818);
        c.drawOval(126, 92, 150, 104, p);
        c.drawOval(170, 92, 194, 104, p);
        c.drawRect(124, 80, 152, 84, p);
        c.drawRect(168, 80, 196, 84, p);
        p.setColor(0xff9a4a4a);
        c.drawOval(138, 158, 182, 170, p);
        p.setColor(0xffc89070);
        c.drawOval(152, 118, 168, 140, p);
        return b;
    }

    /** Runs the platform FaceDetector, whose native part the host lacks (HostFaceDetector does it). */
    @Test
    @org.robolectric.annotation.Config(shadows = com.velvoro.camera.opposelfie.oppo.camera.oppocam.HostFaceDetector.class)
    public void autoBeautyFindsTheFaceAndReshapesIt() throws Exception {
        // Uses face() rather than the gradient, because automatic beauty only reshapes where it
        // detects a face.
        ToolFlow flow = ToolFlow.open(face(), R.id.btn_beauty);
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(R.id.btn_beauty_automation, "frag_autobeauty");
        // 2000 steps leave time for face detection to finish before the bigger-eye bar is moved.
        ToolFlow.settle(2000);
        ToolFlow.slide(tool.getView().findViewById(R.id.sb_bigeye), 0.9f);
        Bitmap after = flow.confirm();
        // The point matches the drawn eyes: their ovals span y 92..104, middle 98, and 98/240 ≈
        // 0.41; the midpoint between the eye centres 138 and 182 is x 160, and 160/320 = 0.5.
        flow.assertEditedAround(after, 0.5f, 0.41f, 0.12f);
    }

    private static Bitmap drawn(View v) {
        // Renders the view at its current size, so the test compares what the tool shows rather
        // than the saved result. Bitmap.createBitmap throws if the view has zero width or height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The first-use guide, undo, redo and hold-to-compare of a tool, on the blemish brush. */
    @Test
    public void undoRedoAndHoldToCompare() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(R.id.btn_remove_mean, "frag_blur");
        assertTrue("the tool's first-use guide shows", flow.guideShown);
        View view = tool.getView().findViewById(R.id.layout_blur);
        // Snapshot before any stroke, for the hold-to-compare check.
        Bitmap untouched = drawn(view);
        ToolFlow.stroke(view, 0.3f, 0.4f, 0.5f, 0.4f, 0.7f, 0.4f);
        ToolFlow.stroke(view, 0.3f, 0.6f, 0.5f, 0.6f, 0.7f, 0.6f);
        Bitmap both = drawn(view);
        // hold-to-compare shows the untouched photo while held
        ToolFlow.press(tool.getView().findViewById(R.id.btn_original), true);
        // While the compare button is held, the whole view (region 0,0 to 1,1) must match the
        // untouched snapshot exactly.
        assertEquals(0, ToolFlow.meanDiff(untouched, drawn(view), 0, 0, 1, 1), 0.01);
        ToolFlow.press(tool.getView().findViewById(R.id.btn_original), false);
        assertEquals(0, ToolFlow.meanDiff(both, drawn(view), 0, 0, 1, 1), 0.01);
        // undo twice drops both strokes, redo brings the first back
        View undo = tool.getView().findViewById(R.id.btn_undo);
        // Each true/false pair is one press and release; two undos remove both strokes.
        ToolFlow.press(undo, true);
        ToolFlow.press(undo, false);
        ToolFlow.press(undo, true);
        ToolFlow.press(undo, false);
        View redo = tool.getView().findViewById(R.id.btn_redo);
        ToolFlow.press(redo, true);
        ToolFlow.press(redo, false);
        Bitmap after = flow.confirm();
        // The test expects the view's 0.4 and 0.6 strokes at picture heights 0.3 and 0.7: the
        // redone first stroke changed the picture, the still-undone second did not.
        assertTrue(ToolFlow.meanDiffAround(flow.before, after, 0.5f, 0.3f, 0.05f) > 2);
        assertEquals(0, ToolFlow.meanDiffAround(flow.before, after, 0.5f, 0.7f, 0.05f), 0.01);
    }

    /** Move mode hands the touches to the editor; reset asks (title above message) and drops the edits. */
    @Test
    public void moveModeAndResetDialog() throws Exception {
        ToolFlow flow = ToolFlow.open(ToolFlow.gradient(), R.id.btn_beauty);
        JPBeautyFragment tool = (JPBeautyFragment) flow.tool(R.id.btn_remove_mean, "frag_blur");
        View view = tool.getView().findViewById(R.id.layout_blur);
        // In move mode the next stroke goes to the editor instead of the brush, which is why
        // region 0.3 stays unchanged below.
        tool.getView().findViewById(R.id.btn_move).performClick();
        ToolFlow.settle(300);
        ToolFlow.stroke(view, 0.3f, 0.4f, 0.5f, 0.4f, 0.7f, 0.4f);
        // back leaves move mode and keeps the tool
        assertTrue(tool.onBackPressed());
        ToolFlow.stroke(view, 0.3f, 0.6f, 0.5f, 0.6f, 0.7f, 0.6f);
        tool.getView().findViewById(R.id.btn_reset).performClick();
        ToolFlow.settle(300);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(flow.edit.getString(R.string.beauty_reset_title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // The negative button cancels the reset, so the stroke made after leaving move mode is
        // kept.
        dialog.findViewById(R.id.btn_nega).performClick();
        ToolFlow.settle(300);
        Bitmap kept = flow.confirm();
        assertEquals("no stroke in move mode", 0, ToolFlow.meanDiffAround(flow.before, kept, 0.5f, 0.3f, 0.05f), 0.01);
        assertTrue("stroke after back, kept by a cancelled reset", ToolFlow.meanDiffAround(flow.before, kept, 0.5f, 0.7f, 0.05f) > 2);

        // The confirmed picture, with its one kept stroke, is the baseline for the second round.
        Bitmap start = kept.copy(Bitmap.Config.ARGB_8888, false);
        tool = (JPBeautyFragment) flow.tool(R.id.btn_remove_mean, "frag_blur");
        ToolFlow.stroke(tool.getView().findViewById(R.id.layout_blur), 0.3f, 0.4f, 0.5f, 0.4f, 0.7f, 0.4f);
        tool.getView().findViewById(R.id.btn_reset).performClick();
        ToolFlow.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
        ToolFlow.settle(300);
        // Confirmed reset drops only this round's stroke; the picture must match the baseline in
        // every pixel.
        assertEquals("reset drops the stroke", 0, ToolFlow.meanDiff(start, flow.confirm(), 0, 0, 1, 1), 0.01);
    }
}
