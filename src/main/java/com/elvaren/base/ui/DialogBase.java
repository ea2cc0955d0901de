package com.elvaren.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;

/**
 * Full-screen dialog with a message card: optional caution icon, title, message and a
 * positive / negative button pair reported to a DialogResultListener. The card comes from
 * dialog_base, whose content part a subclass can replace (getChideLayoutRes) for CUSTOM dialogs,
 * or from a whole layout given with setLayoutView.
 */
public class DialogBase extends Dialog {

    public interface DialogResultListener {
        void onResultPositive(DialogBase dialog);

        void onResultNegative(DialogBase dialog);
    }

    /**
     * ALERT uses the built-in card; CUSTOM lets the subclass supply the card's content.
     */
    public enum DialogType {
        ALERT, CUSTOM
    }

    protected DialogType mAlertType = DialogType.ALERT;
    protected String mCustomTypeName;
    /**
     * 0 means no caution icon; onCreate then hides the icon view.
     */
    protected int mCautionIconID = 0;
    protected DialogResultListener mOnDialogResult;
    protected DisplayHelper mDisHelper;

    protected View ly_dialog_root;
    protected ViewGroup ly_dialog;
    protected ImageView iv_caution;
    protected TextView tv_title;
    protected TextView tv_msg;
    protected View btn_posi;
    protected View btn_nega;

    private CharSequence mTitle;
    private CharSequence mMessage;
    private CharSequence mPositiveText;
    private CharSequence mNegativeText;
    private int mPositiveTextRes = 0;
    private int mNegativeTextRes = 0;
    @LayoutRes
    private int mLayoutRes = 0;

    public DialogBase(Context context) {
        super(context);
        mDisHelper = DisplayHelper.getInstance(context);
    }

    public DialogBase(Context context, CharSequence message, DialogResultListener onDialogResult) {
        this(context);
        // This constructor puts its only text in the title view. The message view gets no text and
        // is hidden.
        mTitle = message;
        mOnDialogResult = onDialogResult;
    }

    /**
     * The first text is shown large (title line), the second below it.
     */
    public DialogBase(Context context, CharSequence title, CharSequence message, DialogResultListener onDialogResult) {
        this(context);
        mTitle = title;
        mMessage = message;
        mOnDialogResult = onDialogResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the platform rejects window features requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated with no parent, so the root's own layout parameters are dropped. The window is
        // stretched to full screen below.
        View content = LayoutInflater.from(getContext()).inflate(mLayoutRes != 0 ? mLayoutRes : R.layout.dialog_base, null);
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            // With a transparent background the layout's root shows through the full-screen window
            // instead of the dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        ly_dialog_root = findViewById(R.id.ly_dialog_root);
        ly_dialog = findViewById(R.id.ly_dialog);

        // A CUSTOM dialog puts its own content layout in place of the built-in one.
        int childLayout = getChideLayoutRes();
        ViewGroup contentHolder = findViewById(R.id.ly_dialog_content);
        // Needs all three: the CUSTOM type, a layout from getChideLayoutRes and a content holder
        // in the inflated layout. Otherwise the built-in content stays.
        if (mAlertType == DialogType.CUSTOM && childLayout != -1 && contentHolder != null) {
            contentHolder.removeAllViews();
            LayoutInflater.from(getContext()).inflate(childLayout, contentHolder, true);
        }

        // Looked up after the content swap, so these may come from the subclass's layout. Any of
        // them may be null, and every use below checks.
        iv_caution = findViewById(R.id.iv_caution);
        tv_title = findViewById(R.id.tv_title);
        tv_msg = findViewById(R.id.tv_msg);
        btn_posi = findViewById(R.id.btn_posi);
        btn_nega = findViewById(R.id.btn_nega);

        // A null or empty text hides its view.
        setText(tv_title, mTitle);
        setText(tv_msg, mMessage);
        setButtonText(btn_posi, mPositiveText, mPositiveTextRes);
        setButtonText(btn_nega, mNegativeText, mNegativeTextRes);

        if (btn_posi != null) {
            btn_posi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener set, the listener decides whether to dismiss. Without one,
                    // the button just dismisses.
                    if (mOnDialogResult != null) {
                        mOnDialogResult.onResultPositive(DialogBase.this);
                    } else {
                        dismiss();
                    }
                }
            });
        }
        if (btn_nega != null) {
            btn_nega.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnDialogResult != null) {
                        mOnDialogResult.onResultNegative(DialogBase.this);
                    } else {
                        dismiss();
                    }
                }
            });
        }

        // The hooks run after the views are bound and the texts set, so they can change what was
        // set above.
        onInitLayout();
        onCreatedView();

        // Applied after the hooks: a stored id of 0 hides the icon even if a hook showed it.
        if (iv_caution != null) {
            if (mCautionIconID != 0) {
                iv_caution.setImageResource(mCautionIconID);
                iv_caution.setVisibility(View.VISIBLE);
            } else {
                iv_caution.setVisibility(View.GONE);
            }
        }

        resizeLayout();
        // Only for a layout given with setLayoutView.
        if (mLayoutRes != 0) {
            resizeCustomResizeLayout(content);
        }
    }

    private static void setText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        if (text == null || text.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static void setButtonText(View button, CharSequence text, int textRes) {
        if (!(button instanceof TextView)) {
            return;
        }
        // A text given as a CharSequence wins over a resource id. With neither, the layout's own
        // label stays.
        if (text != null) {
            ((TextView) button).setText(text);
        } else if (textRes != 0) {
            ((TextView) button).setText(textRes);
        }
    }

    // ---- hooks ----

    /**
     * The views are bound; subclasses adjust the layout here.
     */
    protected void onInitLayout() {
    }

    /**
     * Runs after onInitLayout, before the caution icon is applied.
     */
    protected void onCreatedView() {
    }

    /**
     * Sizes the card's views for this screen.
     */
    protected void resizeLayout() {
    }

    /**
     * Sizes the views of a layout given with setLayoutView.
     */
    protected void resizeCustomResizeLayout(View customLayout) {
    }

    /**
     * Layout that replaces the card's content in a CUSTOM dialog, or -1 for the built-in content.
     */
    @LayoutRes
    protected int getChideLayoutRes() {
        // -1, not 0, means no layout, because onCreate checks against -1.
        return -1;
    }

    /**
     * Pixel size of a dimen, scaled to this screen.
     */
    protected int getSize(int dimenRes) {
        // Rounded to whole pixels.
        return Math.round(mDisHelper.getScaledDimension(dimenRes));
    }

    // ---- setters (chainable) ----

    /**
     * A whole dialog layout used instead of dialog_base; it holds its own ly_dialog and buttons.
     */
    public DialogBase setLayoutView(@LayoutRes int layoutRes) {
        // Read only in onCreate, so it must be set before the dialog is first shown.
        mLayoutRes = layoutRes;
        return this;
    }

    public DialogBase setDialogType(DialogType type) {
        // Also read only in onCreate; changing it after the first show has no effect.
        mAlertType = type;
        return this;
    }

    public DialogBase setCustomType(String customType) {
        mCustomTypeName = customType;
        return this;
    }

    public DialogBase setAlertButtonPosi(int textRes) {
        mPositiveTextRes = textRes;
        mPositiveText = null;
        // Before onCreate, btn_posi is null and this only stores the id. Afterwards it also
        // relabels the button.
        setButtonText(btn_posi, null, textRes);
        return this;
    }

    public DialogBase setAlertButtonPosi(String text) {
        mPositiveText = text;
        setButtonText(btn_posi, text, 0);
        return this;
    }

    public DialogBase setAlertButtonNega(int textRes) {
        mNegativeTextRes = textRes;
        mNegativeText = null;
        setButtonText(btn_nega, null, textRes);
        return this;
    }

    public DialogBase setAlertButtonNega(String text) {
        mNegativeText = text;
        setButtonText(btn_nega, text, 0);
        return this;
    }

    public DialogBase setCautionIcon(int drawableRes) {
        // Before onCreate this only stores the id; onCreate then shows or hides the icon from it.
        mCautionIconID = drawableRes;
        if (iv_caution != null) {
            iv_caution.setImageResource(drawableRes);
            iv_caution.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public DialogBase setOnDialogResult(DialogResultListener listener) {
        // Read at click time. Setting null makes both buttons just dismiss.
        mOnDialogResult = listener;
        return this;
    }
}
