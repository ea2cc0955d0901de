/*
 * Shows one shot mode as a pager page: a title whose color reflects selection, plus a badge, and
 * it reports taps to a listener by page position. The owning adapter assigns the position and
 * pushes selection state through setSelectionState or setSelection, and those calls may arrive
 * before the view exists. The state is therefore kept in fields and in the ShotModeConfig, and
 * refresh applies it once onCreateView has found the views.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.LetterSpacingAutoFitTextView;

public class CameraPageFragment extends Fragment{
    private LetterSpacingAutoFitTextView textView;
    private ImageView newBadge;
    private PageClickListener listener;
    private boolean selected;
    private int selectedPosition;
    private PictureRatio ratio;

    private ShotModeConfig item;

    private int position;

    /**
     * The config is set directly on the instance, and every other method reads it from this field.
     */
    public static CameraPageFragment newInstance(ShotModeConfig item) {
        CameraPageFragment fragment = new CameraPageFragment();
        fragment.setItem(item);

        return fragment;
    }

    private void setItem(ShotModeConfig item) {
        this.item = item;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_camera_camera, container, false);
        textView = (LetterSpacingAutoFitTextView) view.findViewById(R.id.textView);
        newBadge = (ImageView) view.findViewById(R.id.iv_new);
        // Hands the context's text scale and the main button size dimension to the layout helper,
        // which sizes the title.
        ScreenLayoutHelper.getInstance(view.getContext()).applyTextSize(ContextUtil.getTextScale(getContext()), R.dimen.main_btn_text_size, new TextView[]{textView});
        // Draws the title and colors first, then reapplies any selection stored before the view
        // existed; while the stored ratio is null, the item's selected flag is left as it was.
        refresh();
        setSelection(selectedPosition, ratio);


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPageClick(position);
                }
            }
        });
        return view;
    }

    private int activeColor = 0xFF000000;
    private int inactiveColor = 0x7F454545;

    private int activeHighlight = 0xffffffff;
    private int inactiveHighlight = 0x99ffffff | 0xfa1d34;

    private int currentColor = activeColor;

    /**
     * Picks one of four colors from two flags: the item's selected flag chooses active or
     * inactive, and this fragment's selected flag (the adapter's flipped state) chooses the
     * highlight variant. For example, a selected item with the flag false gets activeColor. Null
     * views are skipped, so this can run before onCreateView.
     */
    private void refresh() {
        if (item != null) {
            if (textView != null) {
                textView.setText(item.getTitle());

                if (item.isSelected()) {
                    currentColor = selected ? activeHighlight : activeColor;
                } else {
                    currentColor = selected ? inactiveHighlight : inactiveColor;
                }
                textView.setTextColor(currentColor);

            }

            if (newBadge != null) {
                // The badge shows while the item reports enabled and is removed from layout
                // otherwise.
                newBadge.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
            }
        }
    }

    public interface PageClickListener {
        void onPageClick(int position);
    }

    public void setListener(PageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Set by the adapter in getItem; setSelection compares it against selectedPosition, and a
     * click reports it.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    /**
     * Marks the item selected only when a ratio is given and the positions match, e.g.
     * selectedPosition 2 on the page at position 2. The position and ratio are stored either way,
     * so onCreateView can reapply them.
     */
    public void setSelection(int selectedPosition, PictureRatio ratio) {
        if (ratio != null) {
            item.setSelected(selectedPosition == position);
        }

        this.selectedPosition = selectedPosition;
        this.ratio = ratio;

        refresh();
    }

    /**
     * Unlike setSelection, this always rewrites the item's selected flag, and it stores the
     * highlight flag that refresh reads.
     */
    public void setSelectionState(int selectedPosition, boolean selected) {

        item.setSelected(selectedPosition == position);
        this.selectedPosition = selectedPosition;
        this.selected = selected;

        refresh();
    }
}
