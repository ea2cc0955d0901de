package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.View;
import android.widget.TextView;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.StorageUtils;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback, StartPointSeekBar.OnSeekBarChangeListener {
    private static final int SAVE_ANIM_DURATION = 250;
    private ConstraintLayout outfocusPanel;

    private ConstraintLayout bottomPanel;
    private boolean needsRefresh = false;
    private JPBeautyFragment beautyFragment;
    private GestureDetector gestureDetector;
    private ScaleTextView doneView;
    private TextView filterFavorText;
    private TextView filterLabelSubText;
    private boolean editing = false;

    private ScaleTextView titleText2;

    private boolean fromEdit;
    private boolean canSave;


    private boolean hasActiveTool;
    private boolean isAnimating;

    private ScaleTextView blurLabel;
    private ScaleTextView blurLabel2;
    private ScaleTextView confirmButton;
    private ScaleTextView infoLabel;

    private View rootView;
    private Bitmap bitmap;

    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }



    public interface FinishListener {
        void onFinish();
    }


    private SaveState saveState;

    {
        saveState = SaveState.SAVED;
    }


    public interface OnToggleListener {
        void onResult(boolean on);
    }

    public interface PanelListener {
        void onStart2();

        void onCancel();
    }

    public interface ConfirmCancelListener {
        void onShow();

        void onHide();
    }

    /**
     * Null is ignored and leaves both the UI and the stored state unchanged.
     */
    public void setSaveState(SaveState need) {
        if (need == null) {
            return;
        }
        if (mIsLayoutComplete) {
            switch (need) {
                case SAVED:
                    setSaveButtonShown(false);
                    fadeSaveHint(false);
                    editing = false;
                    break;
                case NEED_SAVE:
                    setSaveButtonShown(false);
                    fadeSaveHint(true);
                    editing = false;
                    break;
                case EDIT:
                    setSaveButtonShown(true);
                    fadeSaveHint(false);
                    editing = true;
                    break;
            }
        }
        // Entering EDIT keeps a pending NEED_SAVE state
        if (!(need == SaveState.EDIT && saveState == SaveState.NEED_SAVE)) {
            saveState = need;
        }

    }

    /**
     * Does nothing when the hint is already in the requested visibility, so repeated calls with
     * the same value never restart the fade.
     */
    private void fadeSaveHint(final boolean visible) {
        if (titleText2 == null) return;
        if (visible) {
            if (titleText2.getVisibility() == View.VISIBLE) {
                return;
            }
        } else {
            if (titleText2.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        // Any running animation is cleared and alpha reset to 1 before the new fade, so a fade-in
        // starts from 0 and a fade-out starts from fully opaque.
        titleText2.clearAnimation();
        titleText2.setVisibility(View.VISIBLE);
        titleText2.setAlpha(1f);

        ObjectAnimator animator;
        if (visible) {
            animator = ObjectAnimator.ofFloat(titleText2, View.ALPHA, 0, 1);
        } else {
            animator = ObjectAnimator.ofFloat(titleText2, View.ALPHA, 1, 0);
        }
        animator.setDuration(SAVE_ANIM_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only a fade-out hides the view; a fade-in leaves it VISIBLE at alpha 1.
                if (!visible) {
                    titleText2.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }


    private void setSaveButtonShown(final boolean show) {
        slideBottomPanel(show, R.drawable.album_btn_ok);
    }

    /**
     * Slides the panel between translationY 0 (shown) and CameraSettings.bottomMenuHeight
     * (hidden); resId is not used by this method.
     */
    private void slideBottomPanel(final boolean in, int resId) {
        final int trans = CameraSettings.bottomMenuHeight;

        if (in) {
            // A slide-in from a panel already at rest (0) first jumps it off screen so the
            // animation from trans to 0 is visible.
            if (bottomPanel != null && bottomPanel.getTranslationY() == 0) {
                bottomPanel.setTranslationY(trans);
            }
        } else {
            // A slide-out is skipped unless the panel is exactly at 0; a panel that is already
            // offset, or mid-slide, is left where it is.
            if (bottomPanel != null && bottomPanel.getTranslationY() != 0) {
                return;
            }
        }


        if (bottomPanel != null && bottomPanel.getVisibility() != View.VISIBLE) {
            bottomPanel.setVisibility(View.VISIBLE);
        }


        ValueAnimator animator;
        if (in) {
            animator = ValueAnimator.ofFloat(trans, 0);
        } else {
            animator = ValueAnimator.ofFloat(0, trans);
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                if (bottomPanel != null) {
                    bottomPanel.setTranslationY(val);
                }
            }
        });
        // Buttons are disabled while the panel moves and re-enabled on both end and cancel, so a
        // cancelled slide never leaves them disabled.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                onAnimationFinished();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onAnimationFinished();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setButtonEnabled(false);
                isAnimating = true;
            }

            private void onAnimationFinished() {
                setButtonEnabled(true);
                isAnimating = false;
            }
        });

        animator.setDuration(SAVE_ANIM_DURATION);
        animator.start();
    }

    /**
     * No dialog is shown while the beauty fragment is blocked or a tool is active.
     */
    private void showSaveDialog() {
        if ((beautyFragment != null && beautyFragment.isBlocked()) || hasActiveTool) return;

        // Overwriting is blocked when the save path lies on secondary storage
        final boolean isSecondarySDCard = CameraSettings.savePath != null
                && !CameraSettings.savePath.isEmpty()
                && !StorageUtils.getSecondaryStoragePath(getActivity()).isEmpty()
                && CameraSettings.savePath.contains(StorageUtils.getSecondaryStoragePath(getActivity()));

        Spanned msg;
        // Periods and commas are stripped from the localized message before it is parsed as HTML.
        msg = Html.fromHtml(getString(R.string.edit_save_new_file).replace(".", "").replace(",", ""));

        CandyDialog dialog = new CandyDialog(getContext(), msg,
                new DialogBase.DialogResultListener() {
                    @Override
                    public void onResultPositive(DialogBase dialog) {
                        // needsRefresh is assigned just before it is tested, so the positive
                        // button always calls startSave and the negative button always calls
                        // saveEditedImage.
                        needsRefresh = true;
                        if (needsRefresh) {
                            startSave();
                        } else {
                            saveEditedImage();
                        }
                        // Either choice clears fromEdit and marks the edit as saved globally
                        // before the dialog closes.
                        fromEdit = false;
                        CameraSettings.editSaved = true;
                        dialog.dismiss();
                    }

                    @Override
                    public void onResultNegative(DialogBase dialog) {
                        needsRefresh = false;
                        if (needsRefresh) {
                            startSave();
                        } else {
                            saveEditedImage();
                        }
                        fromEdit = false;
                        CameraSettings.editSaved = true;
                        needsRefresh = false;
                        dialog.dismiss();
                    }
                }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                View softKey = findViewById(R.id.dummy_softkey);
                if (softKey != null) {
                    softKey.getLayoutParams().height = 0;
                }
                if (ly_dialog != null) {
                    // The dialog is stretched over the full display plus soft-key height, with the
                    // soft-key spacer collapsed to 0.
                    ly_dialog.getLayoutParams().height = CameraSettings.displayHeight + CameraSettings.softKeyHeight;
                }
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };

        // The negative button is the overwrite action; it is blocked after show() when the save
        // path lies on secondary storage.
        dialog.setSkipNegative(true);
        dialog.setDialogType(DialogBase.DialogType.CUSTOM);
        dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        dialog.setAlertButtonPosi(getString(R.string.edit_new_file)).setAlertButtonNega(getString(R.string.edit_overwrite));
        dialog.show();
        if (isSecondarySDCard) {
            dialog.setBlockOverwrite();
        }
    }

    /**
     * Flags the image as edited but unsaved: save is disabled, the global saved flag is cleared
     * and the NEED_SAVE hint is shown.
     */
    private void markNeedSave() {
        fromEdit = true;
        canSave = false;
        CameraSettings.editSaved = false;
        setSaveState(SaveState.NEED_SAVE);
        setRippleListeners(true);
    }


    /**
     * Holds a label with a start and end value; the values are stored as given, with no ordering
     * check between start and end.
     */
    public static class ItemInfo {
        private String label;
        private int start, end;

        public ItemInfo(String label, int start, int end) {
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public String getLabel() {
            return label;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }
    }
}
