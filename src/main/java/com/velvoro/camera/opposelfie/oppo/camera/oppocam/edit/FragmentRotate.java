/*
 * Turns the edit view's pending rotation and flip flags into real pixels and lets the user set
 * those flags through four buttons. Button clicks only change the bound EngineView's rotation and
 * flip state and refresh it. process later reads that state, rotates and flips the bitmap through
 * ImageNativeLibrary, and hands the result to both the EditController and the view. It then resets
 * the view to NORMAL with no flips. bind must run before process or any click, since both read the
 * bound view and controller.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joeware.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

public class FragmentRotate extends JPBeautyFragment {
    private EditController editController;
    private EngineView editView;

    private LinearLayout rotateBottomLayout;
    private ScaleRelativeLayout rotateCcwButton, rotateCwButton, flipLeftButton, flipTopButton;
    private TextView rotateCcwLabel, rotateCwLabel, flipLeftLabel, flipTopLabel;

    /**
     * Snapshot of the view's transform taken when rotateBitmap starts, then set back to NORMAL and
     * no flips once the pixels carry the transform; onClickView reads the view itself, never these
     * fields.
     */
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public static FragmentRotate newInstance() {
        return new FragmentRotate();
    }

    @Override
    protected void init() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_rotate;
    }

    @Override
    protected boolean isTransformOnly() {
        return true;
    }

    @Override
    protected void onAnimationStateChanged(boolean animating) {

    }

    @Override
    protected void layoutViews(View view) {
        // Each button passes this fragment as its click listener, so all four taps arrive in
        // onClickView and are told apart by view id.
        rotateBottomLayout = (LinearLayout) root.findViewById(R.id.layout_bottom);
        rotateCcwButton = (ScaleRelativeLayout) root.findViewById(R.id.btn_rotate_ccw);
        rotateCcwButton.setOnClickListener(this);
        rotateCwButton = (ScaleRelativeLayout) root.findViewById(R.id.btn_rotate_cw);
        rotateCwButton.setOnClickListener(this);
        flipLeftButton = (ScaleRelativeLayout) root.findViewById(R.id.btn_flip_left);
        flipLeftButton.setOnClickListener(this);
        flipTopButton = (ScaleRelativeLayout) root.findViewById(R.id.btn_flip_top);
        flipTopButton.setOnClickListener(this);

        rotateCcwLabel = (TextView) root.findViewById(R.id.ro_rotate_ccw);
        rotateCwLabel = (TextView) root.findViewById(R.id.ro_rotate_cw);
        flipLeftLabel = (TextView) root.findViewById(R.id.ro_flip_left);
        flipTopLabel = (TextView) root.findViewById(R.id.ro_flip_top);

        // Gives the four labels the app typeface and the bottom menu font size in one call.
        ScreenLayoutHelper.getInstance(getContext()).applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.bottom_menu_default_font_size, new TextView[]{rotateCcwLabel, rotateCwLabel, flipLeftLabel, flipTopLabel});


        // Sets bottom menu height
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rotateBottomLayout.getLayoutParams();
        // The bar height comes from the shared CameraSettings.bottomMenuHeight value instead of
        // the layout file.
        lp.height = CameraSettings.bottomMenuHeight;
        rotateBottomLayout.setLayoutParams(lp);
        rotateBottomLayout.setBackgroundColor(Color.WHITE);

        // Raised only after every view has been found and wired.
        finished = true;
        Logger.error("end");
    }

    /**
     * Nothing runs until the Single is subscribed. An exception thrown inside rotateBitmap reaches
     * the subscriber's onError through Single.create instead of escaping.
     */
    public Single<Bitmap> process(final Bitmap bitmap) {
        return Single.create(emitter -> rotateBitmap(bitmap, emitter));
    }

    /**
     * Reads the view's rotation and flip flags and applies the same transform to the pixels with
     * the native library. It then installs the result and clears the view's transform so it is not
     * shown twice.
     */
    private void rotateBitmap(final Bitmap bitmap, SingleEmitter<Bitmap> emitter) throws Exception {
        rotation = editView.getIRotation();
        flipHorizontal = editView.isFlipHorizontal();
        flipVertical = editView.isFlipVertical();

        // ImageNativeLibrary init
        ImageNativeLibrary imageNativeLibrary = new ImageNativeLibrary(bitmap);
        // The input bitmap is recycled as soon as the native library has been built from it, so a
        // caller must not draw or reuse the bitmap it passed to process.
        bitmap.recycle();
        ResourceRecycler.recycleAll();

        // Only 0, 90, 180 and 270 are handled; any other degree value leaves the image as it was.
        switch (editView.getIRotation().toDegrees()) {
            case 0:
                if (editView.isFlipHorizontal())
                    imageNativeLibrary.flipHorizontal();
                if (editView.isFlipVertical())
                    imageNativeLibrary.flipVertical();
                break;
            // After a quarter turn a single flag is applied on the other axis. For example, with
            // 90 degrees and only flipHorizontal set, the else branch skips flipHorizontal and
            // calls flipVertical. With both flags set, both flips run unchanged.
            case 90:
                imageNativeLibrary.rotate90();
                if (editView.isFlipHorizontal() && editView.isFlipVertical()) {
                    imageNativeLibrary.flipHorizontal();
                    imageNativeLibrary.flipVertical();
                } else if (editView.isFlipHorizontal() || editView.isFlipVertical()) {
                    if (!editView.isFlipHorizontal()) {
                        imageNativeLibrary.flipHorizontal();
                    }
                    if (!editView.isFlipVertical()) {
                        imageNativeLibrary.flipVertical();
                    }
                }
                break;
            case 180:
                // A half turn keeps the axes, so each flag is applied to its own axis.
                imageNativeLibrary.rotate180();
                if (editView.isFlipHorizontal()) {
                    imageNativeLibrary.flipHorizontal();
                }
                if (editView.isFlipVertical()) {
                    imageNativeLibrary.flipVertical();
                }
                break;
            case 270:
                // Same axis swap as the 90 degree case.
                imageNativeLibrary.rotate270();
                if (editView.isFlipHorizontal() && editView.isFlipVertical()) {
                    imageNativeLibrary.flipHorizontal();
                    imageNativeLibrary.flipVertical();
                } else if (editView.isFlipHorizontal() || editView.isFlipVertical()) {
                    if (!editView.isFlipHorizontal()) {
                        imageNativeLibrary.flipHorizontal();
                    }
                    if (!editView.isFlipVertical()) {
                        imageNativeLibrary.flipVertical();
                    }
                }
                break;
        }

        // The new bitmap becomes the controller's working image and the view's displayed image.
        Bitmap newBitmap = imageNativeLibrary.getBitmap();
        editController.setBitmap(newBitmap);
        editView.setImage(newBitmap);
        // The new pixels already hold the rotation and flips, so the view's transform is cleared.
        // Without this the view would apply the same transform again on screen.
        rotation = Rotation.NORMAL;
        flipHorizontal = false;
        flipVertical = false;
        editView.setRotationAndFlip(rotation, flipHorizontal, flipVertical);

        emitter.onSuccess(newBitmap);
    }

    /**
     * Must be called before process or any button click. Clicks do nothing while editView is
     * null, and applyRotation dereferences it directly.
     */
    public void bind(EngineView editView, EditController editController) {
        this.editView = editView;
        this.editController = editController;
    }

    /**
     * Each button rewrites the view's rotation or flip state. Pixels are only changed later, in
     * process.
     */
    @Override
    protected void onClickView(View view) {
        if (blocked) {
            return;
        }

        if (exiting) {
            return;
        }

        super.onClickView(view);
        autoHide = true;
        if (editView == null)
            return;


        switch (view.getId()) {
            case R.id.btn_rotate_ccw:
                // The local variable shadows the rotation field, which stays unchanged.
                // Counter-clockwise steps back 90 degrees and wraps: NORMAL goes to ROTATION_270,
                // and ROTATION_90 goes back to NORMAL.
                Rotation rotation = editView.getIRotation();
                switch (rotation) {
                    case NORMAL:
                        rotation = Rotation.ROTATION_270;
                        break;
                    case ROTATION_90:
                        rotation = Rotation.NORMAL;
                        break;
                    case ROTATION_180:
                        rotation = Rotation.ROTATION_90;
                        break;
                    case ROTATION_270:
                        rotation = Rotation.ROTATION_180;
                        break;
                }
                editView.setRotation(rotation);
                editView.refresh();
                break;
            case R.id.btn_rotate_cw:
                // Clockwise steps forward 90 degrees and wraps: ROTATION_270 goes to NORMAL.
                Rotation rotation2 = editView.getIRotation();
                switch (rotation2) {
                    case NORMAL:
                        rotation2 = Rotation.ROTATION_90;
                        break;
                    case ROTATION_90:
                        rotation2 = Rotation.ROTATION_180;
                        break;
                    case ROTATION_180:
                        rotation2 = Rotation.ROTATION_270;
                        break;
                    case ROTATION_270:
                        rotation2 = Rotation.NORMAL;
                        break;
                }
                editView.setRotation(rotation2);
                editView.refresh();
                break;
            case R.id.btn_flip_left:
                boolean flipHoriz = editView.isFlipHorizontal();
                boolean flipVert = editView.isFlipVertical();
                // Which flag is toggled depends on the current rotation. At NORMAL or 180 this
                // button toggles the horizontal flag; at 90 or 270 it toggles the vertical one.
                // The rotation itself is passed back unchanged.
                switch (editView.getIRotation()) {
                    case NORMAL:
                    case ROTATION_180:
                        flipHoriz = !flipHoriz;
                        break;
                    case ROTATION_90:
                    case ROTATION_270:
                        flipVert = !flipVert;
                        break;
                }
                editView.setRotationAndFlip(editView.getIRotation(), flipHoriz, flipVert);
                editView.refresh();
                break;
            case R.id.btn_flip_top:
                boolean flipHoriz2 = editView.isFlipHorizontal();
                boolean flipVert2 = editView.isFlipVertical();
                // Mirror of the left-flip case: at NORMAL or 180 it toggles the vertical flag, and
                // at 90 or 270 it toggles the horizontal one.
                switch (editView.getIRotation()) {
                    case NORMAL:
                    case ROTATION_180:
                        flipVert2 = !flipVert2;
                        break;
                    case ROTATION_90:
                    case ROTATION_270:
                        flipHoriz2 = !flipHoriz2;
                        break;
                }
                editView.setRotationAndFlip(editView.getIRotation(), flipHoriz2, flipVert2);
                editView.refresh();
                break;
        }
    }

    @Override
    protected void rotateButtons(float rotation, int duration, float referenceRotation) {
        super.rotateButtons(rotation, duration, referenceRotation);
        // The views may not exist yet, or may already be gone, when an orientation change arrives,
        // so the four buttons are only animated while the fragment's view exists.
        if (getView() == null) {
            return;
        }

        try {
            // All four buttons turn to the same angle over the given duration. Any exception is
            // printed and does not stop the caller.
            rotateCcwButton.animate().setDuration(duration).rotation(rotation);
            rotateCwButton.animate().setDuration(duration).rotation(rotation);
            flipLeftButton.animate().setDuration(duration).rotation(rotation);
            flipTopButton.animate().setDuration(duration).rotation(rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void releaseResources() {

        // Bitmaps held by the inflated views are recycled first, then everything registered with
        // ResourceRecycler.
        if (root != null)
            BitmapUtil.recycleViews(root);

        ResourceRecycler.recycleAll();
    }
}
