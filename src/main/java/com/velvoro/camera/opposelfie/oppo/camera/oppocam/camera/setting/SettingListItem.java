/*
 * Turns one settings entry into a row of a flexible RecyclerView adapter, choosing the layout and
 * view holder from the entry's numeric type and filling the row from the wrapped setting.
 * getLayoutId and createItemViewHolder map types 1 and 2 to a checkbox/toggle row, 3 to a button
 * row, 4 to a date logo row and 5 to a version row, and any other type or a null setting falls
 * back to the switch row. bindItemViewHolder hands the setting to the holder, and the holder's tap
 * handlers call back into it through performAction, applyValue, applyBoolean or handleSelection.
 * The logo row reads and writes the static CameraSettings.lastIndex and
 * CameraSettings.isFlashEnabled, and the item keeps the row's Context from bind time for building
 * drawables and toggling consent later.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.eugdpr.GdprConsent;
import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoAdapter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.SwitchButton;

import java.util.List;

/**
 * Implements ISectionable so the adapter can group the row under a header, and equality follows
 * the wrapped setting instance rather than this object.
 */
public class SettingListItem extends AbstractFlexibleItem implements ISectionable {
    /**
     * getLayoutId and createItemViewHolder treat a null setting as a plain switch row; the bind
     * branches read its title, type, lock state and callbacks directly.
     */
    private FragmentSetting.SettingItem setting;
    /**
     * Last date drawable shown on the logo row. It is kept across binds, so when the logo manager
     * has no entry at CameraSettings.lastIndex, the drawable cached by an earlier bind or
     * selection is shown again.
     */
    private TextDrawableFactory.TextDrawable logoDrawable;
    /**
     * Taken from the holder's content view in bindItemViewHolder, so it stays null until the first
     * bind; sizeViewToResource, the date drawable factory and onPrivacyClick all read it.
     */
    private Context context;
    /**
     * Assigned by the adapter through setHeader and handed back unchanged by getHeader.
     */
    private IHeader header;

    @Override
    public void bindItem(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast holds because createViewHolder only hands out FlexibleViewHolder subclasses
        // built in createItemViewHolder.
        this.bindItemViewHolder(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return this.createItemViewHolder(adapter, inflater, parent);
    }

    public SettingListItem(FragmentSetting.SettingItem setting){
        this.setting = setting;
    }

    public FragmentSetting.SettingItem getSetting(){
        return this.setting;
    }

    @Override
    public int getLayoutId() {
        if(setting != null){
            // This mapping must agree with createItemViewHolder, because each holder looks up view
            // ids that exist only in its own layout. For example, type 3 inflates
            // line_setting_item_button, where ButtonViewHolder finds btn_withdraw.
            switch (setting.getType()){
                case 1:
                case 2:
                    return R.layout.line_setting_item;
                case 3:
                    return R.layout.line_setting_item_button;
                case 4:
                    return R.layout.line_setting_item_logo;
                case 5:
                    return R.layout.line_setting_item_version;
                default:
                    return R.layout.line_setting_item;
            }
        }else {
            return R.layout.line_setting_item;
        }
    }

    /**
     * Builds the holder that matches the layout from getLayoutId(). Types 1 and 2 share SwitchViewHolder,
     * and bindItemViewHolder later shows either the checkbox or the toggle.
     */
    public FlexibleViewHolder createItemViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if(this.setting != null){
            switch (this.setting.getType()){
                case 1:
                case 2:
                    // Inflating with attachToRoot false gives the row the parent's layout params
                    // but leaves attaching it to the RecyclerView.
                    return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false), adapter);
                case 3:
                    return new ButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false), adapter);
                case 4:
                    return new LogoViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false), adapter);
                case 5:
                    return new VersionViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false), adapter);
                default:
                    return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false), adapter);
            }
        }else {
            return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false), adapter);
        }
    }

    /**
     * Branches on the runtime class of the holder rather than on the setting type, so the holder
     * built in createItemViewHolder decides which views get filled.
     */
    public void bindItemViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        if(holder != null && holder.getContentView() != null){
            // Cached on every bind so that callbacks registered later, such as the logo selection
            // and the privacy click, have a Context to work with.
            this.context = holder.getContentView().getContext();
        }
        if(holder instanceof SwitchViewHolder){
            final SwitchViewHolder h = ((SwitchViewHolder)holder);
            // The holder keeps the setting so its tap listener acts on whichever setting is bound
            // now; a recycled holder gets the new one on each bind.
            h.setting = this.setting;
            // HTML text, when present, takes priority over the plain title.
            if(this.setting.getHtmlText() == null){
                h.titleText.setText(this.setting.getTitle());
            }else {
                h.titleText.setText(this.setting.getHtmlText());
            }
            if(this.setting.getValueText() != null){
                // Visibility is set in both branches because a recycled holder may still show the
                // hint of the row it showed before.
                h.hintText.setVisibility(View.VISIBLE);
                h.hintText.setText(this.setting.getValueText());
            }else {
                h.hintText.setVisibility(View.GONE);
            }
            if(this.setting.getIcon() != null){
                h.hintImage.setImageDrawable(this.setting.getIcon());
                h.hintImage.setVisibility(View.VISIBLE);
            }else {
                // The drawable is cleared as well as hidden, so a recycled row does not keep an
                // icon from another setting.
                h.hintImage.setImageDrawable(null);
                h.hintImage.setVisibility(View.GONE);
            }
            // A locked row is dimmed to 20% opacity and disabled; the else branch restores full
            // opacity, which recycled rows need after showing a locked setting.
            if(this.setting.isLocked()){
                h.rippleLayout.setAlpha(0.2f);
                h.rippleLayout.setEnabled(false);
                h.titleText.setEnabled(false);
            }else {
                h.rippleLayout.setAlpha(1f);
                h.rippleLayout.setEnabled(true);
                h.titleText.setEnabled(true);
            }
            // Type 1 shows the checkbox, type 2 the toggle, and any other type routed to this
            // holder hides both. Both controls were disabled in the constructor, so their state
            // changes only through the row tap handler.
            switch (this.setting.getType()){
                case 1:
                    h.checkBox.setButtonDrawable(R.drawable.draw_cb_setting);
                    h.checkBox.setVisibility(View.VISIBLE);
                    h.toggle.setVisibility(View.GONE);
                    h.checkBox.setChecked(this.setting.isSelected());
                    break;
                case 2:
                    h.checkBox.setVisibility(View.GONE);
                    h.toggle.setVisibility(View.VISIBLE);
                    // SwitchButton draws checked as on (slider at the right), so the switch shows
                    // isEnabledState() as it is.
                    h.toggle.setCheckedNotAnimation(this.setting.isEnabledState());
                    // The toggle's frame, state, mask and slider drawables are set on every bind,
                    // after its checked state.
                    h.toggle.setDrawableResIds(R.drawable.setting_switch_frame, R.drawable.setting_switch_state_normal, R.drawable.setting_switch_state_mask, R.drawable.setting_selector_switch_slider);
                    break;
                default:
                    h.checkBox.setVisibility(View.GONE);
                    h.toggle.setVisibility(View.GONE);
                    break;
            }
        }else if(holder instanceof ButtonViewHolder){
            final ButtonViewHolder h = ((ButtonViewHolder)holder);
            h.setting = this.setting;
            // Same title, hint, icon and lock handling as the switch row, repeated for the button
            // row's own views.
            if(this.setting.getHtmlText() == null){
                h.titleText.setText(this.setting.getTitle());
            }else {
                h.titleText.setText(this.setting.getHtmlText());
            }
            if(this.setting.getValueText() != null){
                h.hintText.setVisibility(View.VISIBLE);
                h.hintText.setText(this.setting.getValueText());
            }else {
                h.hintText.setVisibility(View.GONE);
            }

            // The withdraw button appears only on the "privacy" row, matched case-insensitively,
            // and only when GdprConsent.isEea(). On the privacy row, when consent is not
            // required, the visibility is left as it was.
            if(this.setting.getKey().equalsIgnoreCase("privacy")){
                if(GdprConsent.isEea()){
                    h.withdrawButton.setVisibility(View.VISIBLE);
                    // The listener closes over this holder, so onPrivacyClick updates the button
                    // that was tapped.
                    h.withdrawButton.setOnClickListener((v) -> {
                        onPrivacyClick(h, v);
                    });
                }
            }else {
                h.withdrawButton.setVisibility(View.GONE);
            }

            if(this.setting.getIcon() != null){
                h.hintImage.setImageDrawable(this.setting.getIcon());
                h.hintImage.setVisibility(View.VISIBLE);
            }else {
                h.hintImage.setImageDrawable(null);
                h.hintImage.setVisibility(View.GONE);
            }

            if(this.setting.isLocked()){
                h.rippleLayout.setAlpha(0.2f);
                h.rippleLayout.setEnabled(false);
                h.titleText.setEnabled(false);
            }else {
                h.rippleLayout.setAlpha(1f);
                h.rippleLayout.setEnabled(true);
                h.titleText.setEnabled(true);
            }
        }else if(holder instanceof LogoViewHolder){
            final LogoViewHolder h = ((LogoViewHolder)holder);
            h.setting = this.setting;
            // The date button is shown for every logo row; the branch below only decides what
            // image and label it carries.
            h.selectDateButton.setVisibility(View.VISIBLE);
            // The localized label is used when a Context was cached, and a literal English label
            // otherwise.
            if(context != null){
                h.dateText.setText(context.getResources().getString(R.string.watermark_date));
            }else {
                h.dateText.setText("Timestamp");
            }
            LogoDateManager logoManager = h.setting.getLogoManager();
            // A lastIndex above -1 means a date logo was chosen earlier. With lastIndex 2 and
            // three date drawables, entry 2 is shown; with only two drawables, the check fails and
            // the cached logoDrawable, if any, is shown instead.
            if(CameraSettings.lastIndex > -1){
                if(logoManager != null && logoManager.getDateDrawables() != null && logoManager.getDateDrawables().size() > CameraSettings.lastIndex){
                    logoDrawable = (TextDrawableFactory.TextDrawable) logoManager.getDateDrawables().get(CameraSettings.lastIndex);
                }
                if(logoDrawable != null){
                    logoDrawable.clearColorFilter();
                    h.selectDateButton.setImageDrawable(logoDrawable);
                    sizeViewToDrawable(h.selectDateButton, logoDrawable);
                }
                // The label hides whenever an index is stored, even if no drawable could be found
                // for it.
                h.dateText.setVisibility(View.GONE);
            }else {
                // With no stored index, the placeholder image and the label are shown.
                h.selectDateButton.setImageResource(R.drawable.setting_logo_none);
                h.dateText.setVisibility(View.VISIBLE);
            }
            // The callback closes over this holder and the logoManager read during this bind, so a
            // selection updates this row and that manager.
            h.setting.setLogoCallback(new LogoAdapter.ItemSelectListener() {
                @Override
                public void onItemSelected(int position) {
                    // Position 0 clears the date logo, any other position selects entry position - 1
                    if(position == 0){
                        // Clearing the logo also turns CameraSettings.isFlashEnabled off, and
                        // choosing any entry turns it on.
                        CameraSettings.isFlashEnabled = false;
                        CameraSettings.lastIndex = -1;
                        ((LogoViewHolder)holder).selectDateButton.setImageResource(R.drawable.setting_logo_none);
                        ((LogoViewHolder)holder).dateText.setVisibility(View.VISIBLE);
                        sizeViewToResource(((LogoViewHolder)holder).selectDateButton, R.drawable.setting_logo_none);
                    }else {
                        CameraSettings.isFlashEnabled = true;
                        // The size check guards the position - 1 lookup: position 3 needs at least
                        // three date drawables. If it fails, the image stays as it was, but
                        // lastIndex below is still updated.
                        if(logoManager != null && logoManager.getDateDrawables() != null && logoManager.getDateDrawables().size() > position - 1){
                            TextDrawableFactory.TextDrawable drawable = (TextDrawableFactory.TextDrawable) logoManager.getDateDrawables().get(position - 1);
                            if(drawable != null){
                                // A new drawable is built from the chosen entry's source through
                                // the factory, using the cached context, instead of reusing the
                                // list's drawable directly.
                                logoDrawable = new TextDrawableFactory(context).createDrawable(drawable.getSource(), TextDrawableFactory.TextType.DATE, 0.3f);
                                if(logoDrawable != null){
                                    logoDrawable.clearColorFilter();
                                    ((LogoViewHolder)holder).selectDateButton.setImageDrawable(logoDrawable);
                                    sizeViewToDrawable(((LogoViewHolder)holder).selectDateButton, logoDrawable);
                                }
                            }
                        }
                        // Example: choosing position 3 stores lastIndex 2, which the next bind
                        // uses to pick entry 2.
                        CameraSettings.lastIndex = position - 1;
                        ((LogoViewHolder)holder).dateText.setVisibility(View.GONE);
                    }
                    // The new choice is persisted in both branches, before the panel is hidden.
                    if(logoManager != null){
                        logoManager.persistSettings();
                    }
                    ((LogoViewHolder)holder).setting.hideLogoPanel();
                }
            });
        }else if(holder instanceof VersionViewHolder){
            ((VersionViewHolder)holder).versionView.setText("5.4.22-play");
        }
    }

    /**
     * toggleConsent returns the new consent state; true switches the button to its withdraw look,
     * and the same flag goes to notifyPanelVisibility. The holder cast holds because this is only
     * registered from the ButtonViewHolder branch.
     */
    private void onPrivacyClick(FlexibleViewHolder holder, View v){
        boolean isWithDraw = GdprConsent.toggleConsent(context);
        ((ButtonViewHolder)holder).updateWithdrawState(isWithDraw);
        setting.notifyPanelVisibility(isWithDraw);
    }

    @Override
    public boolean equals(Object o) {
        // Two items wrapping the same setting instance are equal even if they are distinct
        // objects, so adapter lookups find a row by its setting.
        return o instanceof SettingListItem && ((SettingListItem) o).setting == setting;
    }

    @Override
    public IHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(IHeader header) {
        this.header = header;
    }

    /**
     * Resizes a view to fit a drawable; the view's layout params must be
     * ConstraintLayout.LayoutParams, so it must sit in a ConstraintLayout.
     */
    private void sizeViewToDrawable(View view, Drawable drawable){
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        if(drawable instanceof TextDrawableFactory.TextDrawable){
            // A TextDrawable reports its own float size, which is truncated to whole pixels here;
            // other drawables use their intrinsic size.
            layoutParams.width = (int)((TextDrawableFactory.TextDrawable)drawable).getDrawableWidth();
            layoutParams.height = (int)((TextDrawableFactory.TextDrawable)drawable).getDrawableHeight();
        }else {
            layoutParams.width = drawable.getIntrinsicWidth();
            layoutParams.height = drawable.getIntrinsicHeight();
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Does nothing while context is null, so before the first bind the view keeps its previous
     * size.
     */
    private void sizeViewToResource(View view, int resId){
        if(context != null){
            final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, null);
            layoutParams.width = drawable.getIntrinsicWidth();
            layoutParams.height = drawable.getIntrinsicHeight();
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Holder for types 1 and 2 and the fallback row. It finds its views once, and the ripple row
     * is the only tap target, updating the checkbox or toggle through the bound setting.
     */
    public class SwitchViewHolder extends FlexibleViewHolder {
        private FragmentSetting.SettingItem setting = null;
        private TextView titleText, hintText;
        private ImageView hintImage;
        private SwitchButton toggle;
        private CheckBox checkBox;
        private ConstraintLayout container;
        private RippleConstraintLayout rippleLayout;

        public SwitchViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Each lookup assumes the inflated layout contains the id; the line_setting_item
            // layout from getLayoutId is the one inflated here.
            container  = (ConstraintLayout) this.itemView.findViewById(R.id.layout_item);
            rippleLayout = (RippleConstraintLayout) this.itemView.findViewById(R.id.btn_item);
            rippleLayout.setRippleDelayClick(false);
            rippleLayout.setRippleColor(0x903C3C3C);
            titleText = (TextView) this.itemView.findViewById(R.id.tv_setting_item_title);
            hintText = (TextView) this.itemView.findViewById(R.id.tv_setting_item_hint);
            hintImage = (ImageView)this.itemView.findViewById(R.id.iv_setting_hint);
            toggle = (SwitchButton) this.itemView.findViewById(R.id.btn_setting_switch);
            checkBox = (CheckBox) this.itemView.findViewById(R.id.btn_setting_check);
            titleText.setTypeface(ContextUtil.getTypeface(view.getContext()));
            hintText.setTypeface(ContextUtil.getTypeface(view.getContext()));

            // Both controls are disabled so they do not change state on their own; the row tap
            // below sets their state from the setting.
            toggle.setEnabled(false);
            checkBox.setEnabled(false);

            rippleLayout.setOnClickRippleListener(new OnClickRippleListener() {
                @Override
                public void onClickRipple(View view) {
                    // performAction runs first on every tap, before the checkbox or toggle is
                    // updated.
                    if(setting != null){
                        setting.performAction();
                    }
                    if(checkBox != null && checkBox.getVisibility() == View.VISIBLE && setting != null){
                        // The checkbox shows whatever applyValue returns when given the current
                        // checked state, so the setting decides the new value.
                        checkBox.setChecked(setting.applyValue(checkBox.isChecked()));
                    }
                    if(toggle != null && toggle.getVisibility() == View.VISIBLE){
                        // Example: toggle off gives expected true; if applyBoolean(true) returns
                        // false the toggle stays off, otherwise it turns on.
                        boolean expected = !toggle.isChecked();
                        if(setting != null){
                            // The toggle only flips when the setting accepts the change;
                            // the new checked state is the setting's new value
                            boolean newValue = expected;
                            boolean result = setting.applyBoolean(newValue);
                            if(result){
                                toggle.setChecked(expected);
                            }
                        }else {
                            // With no setting bound, the toggle flips without any check.
                            toggle.setChecked(expected);
                        }
                    }
                }
            });

            // Text styles come from a shared screen helper, and compact layouts also get a scaled
            // row height and paddings.
            ScreenLayoutHelper manager = ScreenLayoutHelper.getInstance(view.getContext());
            manager.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.main_page_setting_element_header_font_size, new TextView[]{titleText});
            manager.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.main_page_setting_element_hint_font_size, new TextView[]{hintText});
            if(manager.isCompactLayout()){
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                params.height = (int) manager.getScaledDimension(R.dimen.setting_item_height);
                container.setLayoutParams(params);
                // Each setPadding call changes one side and passes the other three through
                // unchanged.
                hintImage.setPadding(hintImage.getPaddingLeft(), (int)manager.getScaledDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top), hintImage.getPaddingRight(), hintImage.getPaddingBottom());
                rippleLayout.setPadding((int)manager.getScaledDimension(R.dimen.main_page_navigation_content_lpadding), rippleLayout.getPaddingTop(), rippleLayout.getPaddingRight(), rippleLayout.getPaddingBottom());
                checkBox.setPadding(checkBox.getPaddingLeft(), checkBox.getPaddingTop(), (int)manager.getScaledDimension(R.dimen.main_page_setting_element_padding_right), checkBox.getPaddingBottom());
            }
        }
    }

    /**
     * Holder for the date logo row. A press shrinks the logo and label, and a tap passes a
     * selection to the bound setting, whose logo callback later updates this row.
     */
    public class LogoViewHolder extends FlexibleViewHolder {
        private ImageView selectDateButton;
        private FragmentSetting.SettingItem setting = null;
        private TextView dateText;
        private ConstraintLayout container;

        public LogoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            container = (ConstraintLayout) this.itemView.findViewById(R.id.layout_item);
            selectDateButton = (ImageView) this.itemView.findViewById(R.id.btn_select_date);
            dateText = (TextView) this.itemView.findViewById(R.id.tv_date);
            final ScreenLayoutHelper manager = ScreenLayoutHelper.getInstance(view.getContext());
            // An aspect ratio below 1 uses the helper's scaled size, otherwise the raw resource
            // dimension; both are in pixels, hence COMPLEX_UNIT_PX below.
            float textSize = manager.getAspectRatio() < 1f ? manager.getScaledDimension(R.dimen.main_page_setting_element_logo_font_size) : view.getResources().getDimension(R.dimen.main_page_setting_element_logo_font_size);
            dateText.setTypeface(ContextUtil.getTypeface(view.getContext()));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // The touch listener returns false, so the click listener still receives the tap.
            container.setOnTouchListener(touchListener);
            container.setOnClickListener(clickListener);
            if(manager.isCompactLayout()){
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                params.height = (int) manager.getScaledDimension(R.dimen.setting_item_height);
                container.setLayoutParams(params);
                int tb = (int)manager.getScaledDimension(R.dimen.main_page_setting_element_functional_logo_padding_tb);
                ViewGroup.MarginLayoutParams dateButtonParams = (ViewGroup.MarginLayoutParams) selectDateButton.getLayoutParams();
                // The same scaled value is used as the margin on all four sides of the date
                // button.
                dateButtonParams.setMargins(tb, tb, tb, tb);
                selectDateButton.setLayoutParams(dateButtonParams);
            }
        }

        // Shrinks the date logo while it is pressed
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK removes pointer index bits, so the checks work for multi-touch
                // events too. Down shrinks to 80%, up or cancel restores full size.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if(selectDateButton != null){
                            selectDateButton.setScaleX(0.8f);
                            selectDateButton.setScaleY(0.8f);
                        }
                        if(dateText != null){
                            dateText.setScaleX(0.8f);
                            dateText.setScaleY(0.8f);
                        }
                        break;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(selectDateButton != null){
                            selectDateButton.setScaleX(1f);
                            selectDateButton.setScaleY(1f);
                        }
                        if(dateText != null){
                            dateText.setScaleX(1f);
                            dateText.setScaleY(1f);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the container's click handling
                // still runs.
                return false;
            }
        };

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(setting != null){
                    // A tap anywhere on the row passes 1 to the setting's handleSelection.
                    setting.handleSelection(1);
                }
            }
        };
    }

    /**
     * Holder for type 3 rows: a ripple row that calls performAction, plus a withdraw button that
     * only the bind step wires up, for the privacy row.
     */
    public class ButtonViewHolder extends FlexibleViewHolder {
        private FragmentSetting.SettingItem setting = null;
        private TextView titleText, hintText;
        private ImageView hintImage;
        private ConstraintLayout container;
        private RippleConstraintLayout rippleLayout;
        private ScaleTextView withdrawButton;

        public ButtonViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            container  = (ConstraintLayout) this.itemView.findViewById(R.id.layout_item);
            rippleLayout = (RippleConstraintLayout) this.itemView.findViewById(R.id.btn_item);
            rippleLayout.setRippleColor(0x903C3C3C);
            titleText = (TextView) this.itemView.findViewById(R.id.tv_setting_item_title);
            hintText = (TextView) this.itemView.findViewById(R.id.tv_setting_item_hint);
            hintImage = (ImageView)this.itemView.findViewById(R.id.iv_setting_hint);
            withdrawButton = (ScaleTextView) this.itemView.findViewById(R.id.btn_withdraw);
            withdrawButton.setTypeface(ContextUtil.getTypeface(view.getContext()));
            // SettingListItem.this.context is still null if no bind has happened yet, because
            // holders are created before their first bind: the row's own context is read.
            updateWithdrawState(GdprConsent.hasConsent(view.getContext()));
            titleText.setTypeface(ContextUtil.getTypeface(view.getContext()));
            hintText.setTypeface(ContextUtil.getTypeface(view.getContext()));

            rippleLayout.setOnClickRippleListener(new OnClickRippleListener() {
                @Override
                public void onClickRipple(View view) {
                    // A row tap only calls performAction; the withdraw button has its own
                    // listener, set during bind.
                    if(setting != null){
                        setting.performAction();
                    }
                }
            });

            ScreenLayoutHelper manager = ScreenLayoutHelper.getInstance(view.getContext());
            manager.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.main_page_setting_element_header_font_size, new TextView[]{titleText});
            manager.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.main_page_setting_element_hint_font_size, new TextView[]{hintText});
            // Compact layouts get the same height and padding changes as the switch row, minus the
            // checkbox padding.
            if(manager.isCompactLayout()){
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                params.height = (int) manager.getScaledDimension(R.dimen.setting_item_height);
                container.setLayoutParams(params);
                hintImage.setPadding(hintImage.getPaddingLeft(), (int)manager.getScaledDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top), hintImage.getPaddingRight(), hintImage.getPaddingBottom());
                rippleLayout.setPadding((int)manager.getScaledDimension(R.dimen.main_page_navigation_content_lpadding), rippleLayout.getPaddingTop(), rippleLayout.getPaddingRight(), rippleLayout.getPaddingBottom());
            }
        }

        /**
         * True gives the withdraw label, a gray text color and 30% opacity; false gives the accept
         * label, CameraSettings.colorDark and full opacity. It runs at construction with the
         * stored consent and after each toggle.
         */
        private void updateWithdrawState(boolean isWithDraw){
            withdrawButton.setText(isWithDraw ? R.string.eugdpr_withdraw : R.string.eugdpr_accept);
            withdrawButton.setTextColor(isWithDraw ? Color.parseColor("#757575") : CameraSettings.colorDark);
            withdrawButton.setAlpha(isWithDraw ? 0.3f : 1f);
        }
    }

    /**
     * Holder for the version row; the title id comes from the engine library's R class, not this
     * app's.
     */
    public class VersionViewHolder extends FlexibleViewHolder {
        private TextView titleView, versionView;

        public VersionViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            titleView = (TextView) this.itemView.findViewById(com.elvaren.android.engine.R.id.tv_title);
            versionView = (TextView) this.itemView.findViewById(R.id.tv_version);
            titleView.setTypeface(ContextUtil.getTypeface(view.getContext()));
            versionView.setTypeface(ContextUtil.getTypeface(view.getContext()));

            ScreenLayoutHelper manager = ScreenLayoutHelper.getInstance(view.getContext());
            manager.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.main_page_setting_element_header_font_size, new TextView[]{titleView});
            // The version text deliberately uses the header font size, the same as the title.
            manager.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.main_page_setting_element_header_font_size, new TextView[]{versionView});
        }
    }
}
