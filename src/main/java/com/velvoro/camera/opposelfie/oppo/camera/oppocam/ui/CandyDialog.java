/*
 * Dialog built on DialogBase that adds custom layouts chosen by a CustomType: a candy-induce
 * layout and a face-detection-failure message. getChideLayoutRes, onCreatedView, resizeLayout and
 * onTouchEvent all branch on mCustomType, and only when the base alert type is CUSTOM. For that
 * reason setCustomType needs to run before those methods do. Back presses are routed to the
 * listener's negative result. The auto-beauty flag from the constructor picks which failure
 * message is shown.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.analytics.ColorHelper;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

public class CandyDialog extends DialogBase {
    /**
     * setCustomType uses valueOf, so the strings passed to it must match these names exactly.
     * CUSTOM, the default, selects no extra layout.
     */
    public enum CustomType {
        CUSTOM,
        CANDY_INDUCE, FACE_DETECT_FAILED,
    }

    protected CustomType mCustomType = CustomType.CUSTOM;
    /**
     * Set only by the boolean constructor. It chooses between the two failure message strings.
     */
    private boolean mIsAutoBeauty = false;
    /**
     * When true, back presses take the base dialog's default path instead of reporting a negative
     * result.
     */
    private boolean isSkipNegative = false;

    public CandyDialog(Context context) {
        super(context);
    }

    public CandyDialog(Context context, String message, DialogResultListener onDialogResult) {
        super(context, message, onDialogResult);
    }

    public CandyDialog(Context context, String message, String subMessage, DialogResultListener onDialogResult) {
        super(context, message, subMessage, onDialogResult);
    }

    public CandyDialog(Context context, Spanned message, DialogResultListener onDialogResult) {
        super(context, message, onDialogResult);
    }

    public CandyDialog(Context context, Spanned message, Spanned subMessage, DialogResultListener onDialogResult) {
        super(context, message, subMessage, onDialogResult);
    }

    public CandyDialog(Context context, Spanned title, String message, DialogResultListener onDialogResult) {
        super(context, title, message, onDialogResult);
    }

    public CandyDialog(Context context, String title, Spanned message, DialogResultListener onDialogResult) {
        super(context, title, message, onDialogResult);
    }

    public CandyDialog(Context context, boolean autoBeauty){
        super(context);
        mIsAutoBeauty = autoBeauty;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreatedView() {
        super.onCreatedView();

        // Setup for the face-detect failure type: it sets the caution icon, fixes the dialog
        // height to the sum of the two CameraSettings heights, and fills the message view with
        // HTML-styled text.
        if (mAlertType == DialogType.CUSTOM) {
            if (mCustomType == CustomType.FACE_DETECT_FAILED) {
                mCautionIconID = R.drawable.edit_ic_failed;
                if(ly_dialog != null){
                    ViewGroup.LayoutParams lp = ly_dialog.getLayoutParams();
                    lp.height = CameraSettings.dialogTopHeight + CameraSettings.dialogBottomHeight;
                }
                Spanned sp;
                // Auto-beauty mode uses the edit_failed_detect_face string; otherwise the
                // face_detect_failed string is used.
                if(mIsAutoBeauty)
                    sp = ColorHelper.getHtmlString(getContext(), R.string.edit_failed_detect_face,null);
                else
                    sp = ColorHelper.getHtmlString(getContext(), R.string.face_detect_failed,null);

                TextView dialogTitle = (TextView) ly_dialog.findViewById(R.id.tv_face_detect_failed);
                dialogTitle.setText(sp, TextView.BufferType.SPANNABLE);

                mDisHelper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{dialogTitle});
                // Uniform padding is added only when the display helper reports that resizing is
                // needed.
                if (mDisHelper.isResizeNeeded()) {
                    int padding = (int) mDisHelper.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
                    ly_dialog.setPadding(padding,padding,padding,padding);
                }
            }
        }

    }

    public void setSkipNegative(boolean skip) {
        isSkipNegative = skip;
    }

    /**
     * Disables the negative (overwrite) button; call after show(), once the buttons exist.
     */
    public void setBlockOverwrite() {
        if (btn_nega != null) {
            btn_nega.setEnabled(false);
            btn_nega.setAlpha(0.4f);
        }
    }

    @Override
    public void onBackPressed() {
        // With skipping on, or with no listener, the default behaviour runs. Otherwise the
        // listener's negative callback replaces it and super is not called, so any dismissal is
        // left to the listener.
        if (isSkipNegative || mOnDialogResult == null) {
            super.onBackPressed();
            return;
        }
        mOnDialogResult.onResultNegative(this);
    }

    @Override
    protected int getChideLayoutRes() {
        // Returns -1 when no custom layout applies: either the alert type is not CUSTOM or the
        // custom type is CustomType.CUSTOM.
        if (mAlertType == DialogType.CUSTOM) {
            switch (mCustomType) {
                case CANDY_INDUCE:
                    return R.layout.custom_dialog_candy_induce;
                case FACE_DETECT_FAILED:
                    return R.layout.custom_face_detect_failed;
                default:
                    break;
            }
        }
        return -1;

    }

    @Override
    public DialogBase setCustomType(String customType) {
        // valueOf runs before the base class records the type. It throws IllegalArgumentException
        // for an unknown name, for example "candy_induce" fails while "CANDY_INDUCE" works, and
        // NullPointerException for null.
        mCustomType = CustomType.valueOf(customType);
        return super.setCustomType(customType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAlertType == DialogType.CUSTOM) {
            // In the failure variant any touch event on the dialog dismisses it, and the event
            // still reaches the base handler.
            if (mCustomType == CustomType.FACE_DETECT_FAILED) {
                dismiss();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onInitLayout() {
        super.onInitLayout();
        if((getContext() != null)&&(ly_dialog_root!=null)) {
            // Adjusts the dummy_softkey placeholder view once the root layout exists.
            DisplayHelper.adjustSoftkeyView(0, findViewById(R.id.dummy_softkey));
        }
    }

    @Override
    protected void resizeLayout() {
        super.resizeLayout();

        // Dispatches to the per-type resize after the base class's pass.
        if (mAlertType == DialogType.CUSTOM) {
            switch (mCustomType) {
                case CANDY_INDUCE:
                    resizeCandyInduce();
                    break;
                case FACE_DETECT_FAILED:
                    resizeFaceDetectFailed();
                    break;
                default:
                    break;
            }
        }

    }

    private void resizeCandyInduce(){

        // The title, the message and both buttons get the shared typeface with type-specific
        // sizes. The buttons are styled only when they exist and are TextViews.
        mDisHelper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.custom_dialog_induce_title_text_size, new TextView[]{tv_title});

        mDisHelper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.custom_dialog_induce_message_text_size, new TextView[]{tv_msg});
        if (btn_nega != null && btn_nega instanceof TextView) {
            mDisHelper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView) btn_nega});
        }

        if (btn_posi != null && btn_posi instanceof TextView) {
            mDisHelper.applyTextStyle(ContextUtil.getTypeface(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView) btn_posi});
        }

        // Margins are overridden only on displays that need resizing. The content wrapper is
        // null-checked, but the caution icon and the title are used without a check.
        if(mDisHelper.isResizeNeeded()){
            ViewGroup.MarginLayoutParams layoutParams;

            LinearLayout contentLayout = (LinearLayout) ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
            if (contentLayout != null) {
                layoutParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
                layoutParams.topMargin = getSize(R.dimen.custom_dialog_induce_wrapper_margin_top);
                layoutParams.leftMargin = layoutParams.rightMargin = getSize(R.dimen.custom_dialog_induce_wrapper_margin_lr);
                layoutParams.bottomMargin = getSize(R.dimen.custom_dialog_induce_margin_bottom);
                contentLayout.setLayoutParams(layoutParams);
            }

            layoutParams = (ViewGroup.MarginLayoutParams) iv_caution.getLayoutParams();
            layoutParams.bottomMargin = getSize(R.dimen.custom_dialog_induce_icon_margin_bottom);
            iv_caution.setLayoutParams(layoutParams);

            layoutParams = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
            layoutParams.bottomMargin = getSize(R.dimen.custom_dialog_induce_title_margin_bottom);
            tv_title.setLayoutParams(layoutParams);
        }
    }

    private void resizeFaceDetectFailed(){
    }
}
