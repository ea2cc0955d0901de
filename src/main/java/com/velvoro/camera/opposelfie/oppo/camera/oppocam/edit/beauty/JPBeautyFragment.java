/*
 * Abstract base for the photo beauty-editing fragments: it binds the shared bottom bar, seek bars
 * and reset/original/move/undo-redo controls, fits a preview size to the screen, and animates the
 * bar and buttons in and out. A bitmap handed in through setBitmap is used by findViews to size
 * the preview, so it has to arrive before the view is built. Once views exist, a posted check
 * compares this bitmap and CameraSettings.lastBitmap, detaching the fragment and reporting through
 * the FailureListener if either is gone. Shared flags such as animating, exiting and blocked gate
 * clicks and button animations. Subclasses supply releaseResources and onAnimationStateChanged,
 * and the exit animation ends by removing the fragment from whichever manager holds it.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FailureListener;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditImage;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;

/**
 * Holds the state and view wiring common to every beauty tool; concrete tools inherit the seek
 * bars, the button show and hide logic and the enter and exit animations, and implement the two
 * abstract hooks.
 */
public abstract class JPBeautyFragment extends CandyFragment implements BeautyCallbacks {
    /**
     * Set only through setBitmapWithFlags, alongside the bitmap it arrives with.
     */
    protected boolean notified;
    /**
     * True when setBitmapWithText got non-null text; findViews then shows the progress bar instead
     * of calling layoutViews.
     */
    protected boolean loading;
    /**
     * True while a slide-in or slide-out animation runs on the buttons; showButtons(true) and
     * hideButtons(true) back off while it is set.
     */
    protected boolean animating;
    protected boolean finished;
    /**
     * When set, onClickView ignores every click before reaching the superclass handler.
     */
    protected boolean blocked;
    /**
     * True between the start and end of the exit animation; clicks are ignored and onBackPressed
     * will not call remove() again meanwhile.
     */
    protected boolean exiting;
    protected boolean undoRedoEnabled;
    protected boolean moveMode;
    /**
     * Must be true for hideButtons to slide the buttons out, and for toggleMoveMode to slide them
     * back in.
     */
    protected boolean autoHide;
    protected boolean viewsInitialized;
    protected boolean modified;
    protected int thumbDrawableRes;
    protected int progressDrawableRes;
    protected int undoDrawableRes;
    protected int redoDrawableRes;
    protected int okDrawableRes;
    protected int moveDrawableRes;
    protected String className;
    protected ScreenLayoutHelper helper;
    protected Bitmap bitmap;
    /**
     * Width and height of the preview in pixels, filled by findViews from the bitmap and the
     * screen metrics.
     */
    protected int[] previewSize;
    protected FailureListener editListener;
    protected FragmentEditImage editFragment;
    protected SharedPreferences preferences;
    protected SharedPreferences.Editor preferencesEditor;
    protected Animation slideInAnim;
    protected Animation slideOutAnim;
    protected ViewGroup bottomLayout;
    protected Button resetButton;
    protected Button originalButton;
    protected StartPointSeekBar balanceSeekBar;
    protected SeekBar valueSeekBar;
    protected TextView amountText;
    protected ScaleTextView toggleText;
    protected Button moveButton;
    protected ProgressBar progressBar;
    protected ConstraintLayout undoLayout;
    protected ImageView undoIcon;
    protected ConstraintLayout redoLayout;
    protected ImageView redoIcon;
    protected ConstraintLayout undoRedoLayout;
    /**
     * Stored by setRotationParams and applied to the buttons when enterAnim runs.
     */
    private float rotation;
    /**
     * 0.8 for a quarter or three-quarter turn, 1 otherwise; rotateWithScale hands it on to
     * rotateButtons.
     */
    private float scaleFactor;
    private int duration;
    /**
     * Translate the bottom bar along Y between CameraSettings.centerY and 0 over 300 ms; built in
     * findViews and cleared in onDestroyView.
     */
    private Animator enterAnimator;
    private Animator exitAnimator;
    private FragmentEditImage.OnToggleListener editImageListener;
    /**
     * Run when the user confirms the reset dialog; null means confirming only dismisses it.
     */
    private Runnable resetAction;
    private CandyDialog dialog;

    /**
     * Most lifecycle callbacks below only log an empty message and defer to the superclass;
     * onCreate does not log, and onDestroyView is the one that does real cleanup.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.error("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.error("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.error("");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.error("");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.error("");
    }

    @Override
    public void onDestroy() {
        Logger.error("");
        super.onDestroy();
    }

    /**
     * Subclasses release their own resources first, while the views still exist; the animations,
     * dialog and reset action are then dropped so they keep no references to the dead view, and
     * the view tree is recycled before the superclass tears it down.
     */
    @Override
    public void onDestroyView() {
        Logger.error("");
        releaseResources();
        enterAnimator = null;
        exitAnimator = null;
        slideInAnim = null;
        slideOutAnim = null;
        dialog = null;
        resetAction = null;
        BitmapUtil.recycleViews(root);
        ResourceRecycler.recycleAll();
        super.onDestroyView();
    }

    /**
     * Called at the start of onDestroyView, before the views are recycled.
     */
    protected abstract void releaseResources();

    @Override
    public void onDetach() {
        Logger.error("");
        super.onDetach();
    }

    /**
     * Only stores the values; nothing rotates until enterAnim passes them to rotateWithScale.
     */
    public void setRotationParams(float rotation, int duration) {
        this.rotation = rotation;
        this.duration = duration;
    }

    /**
     * Compares the absolute angle, so -90 and 270 both count as sideways: rotation -90 gives
     * scaleFactor 0.8, while 0 or 180 gives 1.
     */
    public void rotateWithScale(float rotation, int duration) {
        if (Math.abs(rotation) == 90 || Math.abs(rotation) == 270) {
            scaleFactor = 0.8f;
        } else {
            scaleFactor = 1;
        }
        rotateButtons(rotation, duration, scaleFactor);
    }

    /**
     * Rotates the toggle, move, original and reset buttons over the given duration, skipping any
     * that were not found. Returns early when the fragment has no view yet, and prints any
     * exception from the view animators instead of throwing it.
     */
    protected void rotateButtons(float rotation, int duration, float scale) {
        if (getView() == null) return;
        try {
            if (toggleText != null) {
                toggleText.animate().setDuration(duration).rotation(rotation);
            }
            if (moveButton != null) {
                moveButton.animate().setDuration(duration).rotation(rotation);
            }
            if (originalButton != null) {
                originalButton.animate().setDuration(duration).rotation(rotation);
            }
            if (resetButton != null) {
                resetButton.animate().setDuration(duration).rotation(rotation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmap check is posted, so it runs on the UI thread after the current layout work has
     * finished.
     */
    protected void layoutViews(View root) {
        root.post(() -> detachIfBitmapInvalid());

        int margin = (int) helper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
        helper.getDimension(R.dimen.seekbar_thumb_offset);
        int padding = (int) helper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
        // Seek bars take 70% of the screen width, e.g. 1080 px gives 756; if the screen size is
        // not yet known the width stays 0.
        int width = 0;
        if (CameraSettings.screenSize != null) {
            width = (int) (CameraSettings.screenSize.x * .7f);
        }
        if (valueSeekBar != null) {
            ViewGroup.LayoutParams params = valueSeekBar.getLayoutParams();
            params.width = width;
            valueSeekBar.setLayoutParams(params);
            valueSeekBar.setPadding(padding, margin, padding, margin);
        }
        if (balanceSeekBar != null) {
            ViewGroup.LayoutParams params = balanceSeekBar.getLayoutParams();
            params.width = width;
            balanceSeekBar.setLayoutParams(params);
            // The balance bar gets twice the vertical margin on top, and its horizontal inset goes
            // through setLRPadding rather than plain padding.
            balanceSeekBar.setPadding(0, margin * 2, 0, margin);
            balanceSeekBar.setLRPadding(padding);
        }
        // The bottom bar takes the shared bottom-bar height and is raised above its siblings so
        // the preview cannot cover it.
        if (bottomLayout != null) {
            ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
            params.height = CameraSettings.bottomBarHeight;
            bottomLayout.setLayoutParams(params);
            bottomLayout.bringToFront();
        }
    }

    /**
     * Detaches first and then calls onFailed, so the listener sees a fragment that is already
     * being removed; a null listener only skips the report.
     */
    private void detachIfBitmapInvalid() {
        if (!isBitmapValid()) {
            detachFragment();
            if (editListener != null) {
                editListener.onFailed();
            }
        }
    }

    /**
     * Must run after setBitmap, because the preview size below is computed from the bitmap field.
     * Besides binding views, it builds both animations, looks up the edit fragment and opens the
     * preferences editor.
     */
    @Override
    protected void findViews(View root) {
        if (getActivity() == null) {
            Logger.error("start get acitivity is null");
        }

        if (previewSize != null) {
            Logger.error("width : " + previewSize[0] + " height : " + previewSize[1]);
        }

        // Posted like the check in layoutViews, so it runs after findViews returns and validates
        // the bitmaps once the view is in place.
        root.post(() -> onReselected());
        helper = ScreenLayoutHelper.getInstance(getContext());
        thumbDrawableRes = R.drawable.draw_thumb_effect;
        progressDrawableRes = R.drawable.progress_effect_horizon;
        undoDrawableRes = R.drawable.edit_btn_undo_sel;
        redoDrawableRes = R.drawable.edit_btn_redo_sel;
        okDrawableRes = R.drawable.btn_ic_ok;

        // The cast is guarded, so a layout whose bottom view is not a ViewGroup leaves
        // bottomLayout null instead of crashing here.
        try {
            bottomLayout = (ViewGroup) root.findViewById(R.id.layout_bottom);
            // An empty listener still makes the bar clickable, so taps on it are consumed and do
            // not reach views behind it.
            bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        originalButton = (Button) root.findViewById(R.id.btn_original);
        undoLayout = (ConstraintLayout) root.findViewById(R.id.btn_undo);
        redoLayout = (ConstraintLayout) root.findViewById(R.id.btn_redo);
        undoRedoLayout = (ConstraintLayout) root.findViewById(R.id.layout_undo_redo);
        toggleText = (ScaleTextView) root.findViewById(R.id.btn_toggle);
        undoIcon = (ImageView) root.findViewById(R.id.iv_undo);
        redoIcon = (ImageView) root.findViewById(R.id.iv_redo);
        moveButton = (Button) root.findViewById(R.id.btn_move);
        progressBar = (ProgressBar) root.findViewById(R.id.pb_beauty);
        amountText = (TextView) root.findViewById(R.id.tv_amount);
        if (amountText != null) {
            helper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen
                    .fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText});
        }
        // A layout whose sb_value is not a plain SeekBar leaves valueSeekBar null, and every later
        // use checks for that.
        try {
            valueSeekBar = (SeekBar) root.findViewById(R.id.sb_value);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        resetButton = (Button) root.findViewById(R.id.btn_reset);
        if (bottomLayout != null) {
            ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
            params.height = CameraSettings.bottomBarHeight;
            bottomLayout.setAlpha(1);
        } else {
            View rootLayout = root.findViewById(R.id.layout_bottom);
            rootLayout.setAlpha(1);
        }
        if (resetButton != null) {
            resetButton.setOnClickListener(this);
            resetButton.setBackgroundResource(R.drawable.draw_icon_reset);
            helper.styleButton(resetButton);
        }
        if (valueSeekBar != null) {
            valueSeekBar.setThumb(ContextCompat.getDrawable(getContext(), thumbDrawableRes));
            valueSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), progressDrawableRes));
        }
        balanceSeekBar = (StartPointSeekBar) root.findViewById(R.id.sb_balance);
        if (balanceSeekBar != null) {
            // The balance bar starts from 0 each time the views are built.
            balanceSeekBar.setValue(0);
        }

        // Fit the preview to the screen width and to the space above the bottom bar
        previewSize = new int[2];
        int height = CameraSettings.screenSize.y - CameraSettings.bottomBarHeight;
        int width = CameraSettings.screenSize.x;

        // First the bitmap is scaled to fill the height above the bottom bar. Example with a
        // 1080x1920 screen and a 240 px bar: the target height is 1680, and a 3000x4000 bitmap
        // gives ratio 4000/1680 ≈ 2.381 and preview 1260x1680.
        if (bitmap != null && !bitmap.isRecycled()) {
            if (bitmap.getHeight() != height) {
                float ratio = bitmap.getHeight() / (float) height;
                previewSize[0] = (int) (bitmap.getWidth() / ratio);
                previewSize[1] = (int) (bitmap.getHeight() / ratio);
            } else {
                previewSize[0] = bitmap.getWidth();
                previewSize[1] = bitmap.getHeight();
            }
        } else {
            previewSize[0] = CameraSettings.screenSize.x;
            previewSize[1] = CameraSettings.screenSize.y;
        }

        // Next, anything wider than the screen is scaled down to its width: 1260x1680 gives ratio
        // 1260/1080 ≈ 1.167 and becomes 1080x1440.
        if (previewSize[0] > width) {
            float ratio = previewSize[0] / (float) width;
            previewSize[0] = (int) (previewSize[0] / ratio);
            previewSize[1] = (int) (previewSize[1] / ratio);
        }

        // Last, the height may not exceed the space between toolbar and bottom bar. With a 120 px
        // toolbar that is 1560, so 1080x1440 stays put, while 420x1680 is scaled by 1560/1680 ≈
        // 0.929 to 390x1560; the compound assignment truncates each product back to int.
        int newHeight = CameraSettings.screenSize.y - CameraSettings.bottomBarHeight - CameraSettings.toolbarHeight;
        if (previewSize != null && previewSize[1] > newHeight) {
            float ratio = newHeight / (float) previewSize[1];
            previewSize[0] *= ratio;
            previewSize[1] *= ratio;
        }
        // While sliding in, the buttons are hidden at the start and made visible at the end, so
        // they only appear once the motion is done; the undo/redo group takes part only when
        // undo/redo is enabled.
        slideInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_top_beauty);
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (resetButton != null) {
                    resetButton.setVisibility(View.INVISIBLE);
                }
                if (originalButton != null) {
                    originalButton.setVisibility(View.INVISIBLE);
                }
                if (undoRedoEnabled && undoRedoLayout != null) {
                    undoRedoLayout.setVisibility(View.INVISIBLE);
                }
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (resetButton != null) {
                    resetButton.setVisibility(View.VISIBLE);
                }
                if (originalButton != null) {
                    originalButton.setVisibility(View.VISIBLE);
                }
                if (undoRedoEnabled && undoRedoLayout != null) {
                    undoRedoLayout.setVisibility(View.VISIBLE);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // While sliding out, the buttons stay visible until the end and are then hidden; unlike
        // slide-in, this hides the undo/redo group whether or not undo/redo is enabled.
        slideOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_top_beauty);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (resetButton != null) {
                    resetButton.setVisibility(View.INVISIBLE);
                }
                if (originalButton != null) {
                    originalButton.setVisibility(View.INVISIBLE);
                }
                if (undoRedoLayout != null) {
                    undoRedoLayout.setVisibility(View.INVISIBLE);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The edit fragment is looked up by tag in the activity's manager; if the activity is gone
        // or nothing carries that tag, editFragment stays null and propagateToEditImage does
        // nothing.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            editFragment = (FragmentEditImage) getActivity().getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        }

        // With dimension-based layout, move, original and reset get the same square size and the
        // same top and right margins, so the three line up.
        if (helper.useDimenLayout()) {
            int size = (int) helper.getDimension(R.dimen.fragment_edit_beauty_btn_move_size);
            int tb = (int) helper.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_tb);
            int lr = (int) helper.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_lr);
            if (moveButton != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) moveButton.getLayoutParams();
                params.width = size;
                params.height = size;
                params.topMargin = tb;
                params.rightMargin = lr;
                moveButton.setLayoutParams(params);
            }
            if (originalButton != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) originalButton.getLayoutParams();
                params.width = size;
                params.height = size;
                params.topMargin = tb;
                params.rightMargin = lr;
                originalButton.setLayoutParams(params);
            }
            if (resetButton != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) resetButton.getLayoutParams();
                params.width = size;
                params.height = size;
                params.topMargin = tb;
                params.rightMargin = lr;
                resetButton.setLayoutParams(params);
            }
            if (undoRedoLayout != null) {
                int undoRedoWrapperSize = (int) helper.getDimension(R.dimen.fragment_edit_beauty_recent_undo_redo_wrapper_layout_width);
                int undoRedoWrapperheight = (int) helper.getDimension(R.dimen.original_button_width);
                int undoRedoWrapperRightMargin = (int) helper.getDimension(R.dimen.fragment_edit_beauty_recent_undo_redo_wrapper_layout_margin_right);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) undoRedoLayout.getLayoutParams();
                params.width = undoRedoWrapperSize;
                params.height = undoRedoWrapperheight;
                params.topMargin = undoRedoWrapperRightMargin;
                undoRedoLayout.setLayoutParams(params);
            }
        }
        if (originalButton != null) {
            helper.styleButton(originalButton);
        }
        if (moveButton != null) {
            helper.styleButton(moveButton);
        }

        // While loading, seek-bar and bottom-bar layout is skipped here and the progress bar is
        // shown instead.
        if (!loading) {
            layoutViews(root);
        } else if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The bar enters from CameraSettings.centerY up to its resting place at 0 and exits the
        // same way in reverse, each over 300 ms.
        enterAnimator = ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y,
                new float[]{CameraSettings.centerY, 0});
        enterAnimator.setDuration(300);
        exitAnimator = ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y,
                new float[]{0, CameraSettings.centerY});
        exitAnimator.setDuration(300);
        preferences = getContext().getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    /**
     * Performs the same check as detachIfBitmapInvalid: if either bitmap is missing or recycled,
     * it detaches and reports failure.
     */
    private void onReselected() {
        if (!isBitmapValid()) {
            detachFragment();
            if (editListener != null) {
                editListener.onFailed();
            }
        }
    }

    /**
     * Builds a confirmation dialog for reset. The message is turned into HTML by replacing each
     * period with an opening font tag and each comma with a closing one, so the text between them
     * takes the given color. Confirming runs the action first and then dismisses; cancelling only
     * dismisses; both clear the dialog field.
     */
    private void showResetDialog(final Runnable action) {
        String title = getString(R.string.beauty_reset_title);

        String message = getString(R.string.coll_reset);
        message = message.replace(".", "<font color='#454545'>").replace(",", "</font>");
        String finalMessage = message;
        DialogBase.DialogResultListener resultListener = new DialogBase.DialogResultListener() {
            @Override
            public void onResultPositive(DialogBase dialogBase) {
                if (action != null) {
                    action.run();
                }
                dialogBase.dismiss();
                dialog = null;
            }

            @Override
            public void onResultNegative(DialogBase dialogBase) {
                dialogBase.dismiss();
                dialog = null;
            }
        };
        CandyDialog resetDialog = new CandyDialog(getActivity(), title, Html.fromHtml(finalMessage), resultListener) {
            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }

            // After the base layout is built, the dummy soft-key view collapses to zero height and
            // the dialog body takes the combined height of the bottom bar and toolbar.
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                View view = findViewById(R.id.dummy_softkey);
                if (view != null) {
                    view.getLayoutParams().height = 0;
                }
                if (ly_dialog != null) {
                    ly_dialog.getLayoutParams().height = CameraSettings.bottomBarHeight + CameraSettings.toolbarHeight;
                }
            }
        };
        resetDialog.setDialogType(DialogBase.DialogType.CUSTOM);
        resetDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        resetDialog.show();
    }

    /** Whether the picture has changes not yet applied; a reset clears it. */
    protected void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setResetAction(Runnable resetAction) {
        this.resetAction = resetAction;
    }

    /**
     * Blocked and exiting are checked before the superclass handler, so a click during either
     * state does nothing at all. Reset opens the dialog with the current resetAction; the guide
     * view acts like the back key.
     */
    @Override
    protected void onClickView(View v) {
        if (blocked) return;
        if (exiting) return;

        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_reset:
                showResetDialog(resetAction);
                break;
            case R.id.ly_guide:
                onBackPressed();
        }
    }

    public void setEditListener(FailureListener editListener) {
        this.editListener = editListener;
    }

    /**
     * Records the notified flag, then passes on to setBitmapWithText.
     */
    public void setBitmapWithFlags(Bitmap bitmap, boolean flipX, boolean notified, String text) {
        this.notified = notified;
        setBitmapWithText(bitmap, flipX, text);
    }

    /**
     * Non-null text, even an empty string, marks the fragment as loading; null text leaves the
     * flag as it was.
     */
    public void setBitmapWithText(Bitmap bitmap, boolean flipX, String text) {
        if (text != null) {
            loading = true;
        }
        setBitmap(bitmap, flipX);
    }

    /**
     * A null bitmap is reported to a JPActivity host through onLoadFailed, and otherwise detaches
     * the fragment; either way the field is still assigned, so it may end up null.
     */
    public void setBitmap(Bitmap bitmap, boolean flipX) {
        if (bitmap == null) {
            if (getActivity() != null && getActivity() instanceof JPActivity) {
                ((JPActivity) getActivity()).onLoadFailed();
            } else {
                detachFragment();
            }
        }
        this.bitmap = bitmap;
    }

    /**
     * The drag, value, rect and cancel callbacks do nothing here; subclasses override the ones
     * they need.
     */
    @Override
    public void onStartDrag() {

    }

    @Override
    public void onStopDrag() {

    }

    @Override
    public void onValueChanged(int value, int length) {

    }

    @Override
    public void onRectChanged(int x2, int y2, int width, int height) {

    }

    @Override
    public void onCancel() {

    }

    /**
     * Without force, the animating flag is cleared first, so the slide-out starts even over a
     * running animation; with force, a running animation leaves the buttons alone. Nothing happens
     * unless autoHide is set and slideOutAnim exists.
     */
    protected void hideButtons(boolean force) {
        if (!force) {
            animating = false;
        }
        if (!animating && autoHide && slideOutAnim != null) {
            if (resetButton != null) {
                resetButton.clearAnimation();
                resetButton.startAnimation(slideOutAnim);
            }
            if (originalButton != null) {
                originalButton.clearAnimation();
                originalButton.startAnimation(slideOutAnim);
            }
            if (undoRedoLayout != null && undoRedoEnabled) {
                undoRedoLayout.clearAnimation();
                undoRedoLayout.startAnimation(slideOutAnim);
            }
        }
    }

    /**
     * With force, it returns without animating if any button is already visible or an animation is
     * running, so a forced call never restarts a shown bar. Without force it always clears and
     * restarts the slide-in on each button present.
     */
    protected void showButtons(boolean force) {
        if (force) {
            if (originalButton != null && originalButton.getVisibility()
                    == View.VISIBLE) {
                return;
            }
            if (undoRedoLayout != null && undoRedoEnabled && undoRedoLayout.getVisibility()
                    == View.VISIBLE) {
                return;
            }
            if (resetButton != null && resetButton.getVisibility()
                    == View.VISIBLE) {
                return;
            }
            if (animating) {
                return;
            }
        }
        if (originalButton != null) {
            originalButton.clearAnimation();
            originalButton.startAnimation(slideInAnim);
        }
        if (undoRedoLayout != null && undoRedoEnabled) {
            undoRedoLayout.clearAnimation();
            undoRedoLayout.startAnimation(slideInAnim);
        }
        if (resetButton != null) {
            resetButton.clearAnimation();
            resetButton.startAnimation(slideInAnim);
        }
    }

    /**
     * Hands the move mode to the edit fragment found in findViews; a null editFragment means the
     * call is dropped.
     */
    protected void propagateToEditImage(boolean moveMode) {
        if (editFragment != null) {
            editFragment.setMoveMode(moveMode);
        }
    }

    protected void setUndoRedoEnabled(boolean undoRedoEnabled) {
        this.undoRedoEnabled = undoRedoEnabled;
    }

    /**
     * The && inside the first parentheses binds tighter than ||, so a transform-only tool skips
     * its own bitmap check but still needs CameraSettings.lastBitmap.
     */
    protected boolean isBitmapValid() {
        // Both this fragment's bitmap and the shared CameraSettings.lastBitmap must be present and
        // not recycled; a transform-only tool (rotate) holds no bitmap of its own.
        return (isTransformOnly() || bitmap != null && !bitmap.isRecycled())
                && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled();
    }

    /** True for a tool that only turns or flips the whole picture and is given no bitmap. */
    protected boolean isTransformOnly() {
        return false;
    }

    /**
     * The finished flag also decides what onBackPressed does.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * When not finished it returns false with no other effect. When finished it calls remove()
     * unless the exit animation is already running, and it also returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (!isFinished()) {
            return false;
        } else {
            if (!isFinished()) return true;

            if (!exiting) remove();
            return false;
        }
    }

    /**
     * Entering move mode swaps in the selected icon and slides the buttons out unforced; leaving
     * it restores the plain icon and slides them back in only when autoHide is set. The listener
     * is told the new mode after the switch.
     */
    protected void toggleMoveMode() {
        if (moveMode) {
            moveMode = false;
            if (moveButton != null) {
                moveButton.setBackgroundResource(R.drawable.edit_btn_move);
            }
            if (autoHide) {
                showButtons(false);
            }
        } else {
            moveMode = true;
            if (moveButton != null) {
                moveButton.setBackgroundResource(R.drawable.edit_btn_move_sel);
            }
            hideButtons(false);
        }
        if (editImageListener != null) {
            editImageListener.onResult(moveMode);
        }
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setEditImageListener(FragmentEditImage.OnToggleListener editImageListener) {
        this.editImageListener = editImageListener;
    }

    /**
     * The simple class name is worked out on the first call and cached in className, so later
     * posts reuse it; each post carries that name with the given width and height.
     */
    protected void postFragmentEvent(int width, int height) {
        if (className == null) className = this.getClass().getSimpleName();
        EventBus.getInstance().post(new FragmentEditImage.ItemInfo(className, width, height));
    }

    /**
     * Called with true when the exit animation starts and with false when it ends.
     */
    protected abstract void onAnimationStateChanged(boolean start);

    @Override
    public void detachFragment() {
        remove();
    }

    /**
     * Applies the rotation stored by setRotationParams before the bar slides in; if findViews has
     * not built the animator, only the rotation runs.
     */
    @Override
    protected void enterAnim() {

        rotateWithScale(rotation, duration);
        if (enterAnimator != null) enterAnimator.start();
    }

    /**
     * At the start the exiting flag is raised and the subclass told, which blocks clicks and a
     * second remove from onBackPressed. At the end the flag is cleared and the fragment is removed
     * at once with commitNow, through the parent fragment's child manager when nested, otherwise
     * through the activity's manager. Any failure of that transaction is printed, not thrown.
     */
    @Override
    protected void exitAnim(AnimatorListenerAdapter l) {
        if (exitAnimator != null) {
            exitAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    exiting = false;
                    onAnimationStateChanged(exiting);
                    try {
                        if (getParentFragment() != null) {
                            getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                        } else if (getActivity() != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    exiting = true;
                    onAnimationStateChanged(exiting);
                }
            });
            exitAnimator.start();
        }
    }
}
