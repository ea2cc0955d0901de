/*
 * A fixed, non-interactive header row that shows a title in a FlexibleAdapter list. The adapter
 * calls createViewHolder, which inflates the header layout into a SettingHeaderViewHolder that
 * styles the title once. It then calls bindItem, which only writes this item's title into that
 * holder. Two items are equal only when both titles are non-null and match.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;

import java.util.List;

public class SettingHeaderItem extends AbstractFlexibleItem implements IHeader
{
   @Override
   public void bindItem(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
   {
      // The cast relies on the adapter passing back a holder made by createViewHolder.
      bindToHolder(adapter, (SettingHeaderViewHolder)holder, position, payloads);
   }

   @Override
   public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent)
   {
      return newViewHolder(adapter, inflater, parent);
   }

   private String title;

   public SettingHeaderItem()
   {
      super();
      this.title = null;

      // NOT selectable
      setSelectable(false);
      // Disabled and not draggable, so the header cannot be clicked or moved like the setting rows
      // around it.
      setEnabled(false);
      setDraggable(false);
   }

   public SettingHeaderItem(String title)
   {
      this();

      this.title = title;
   }
   public SettingHeaderViewHolder newViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent)
   {
      // attachToRoot is false because the RecyclerView attaches the row itself.
      return new SettingHeaderViewHolder(LayoutInflater.from(parent.getContext())
              .inflate(getLayoutId(), parent, false), adapter);
   }

   @Override
   public int getLayoutId()
   {
      return R.layout.line_setting_header;
   }

   public void bindToHolder(FlexibleAdapter adapter, SettingHeaderViewHolder holder, int position, List payloads)
   {
      // A null title, as from the no-argument constructor, shows as empty text.
      holder.titleView.setText(title);
   }

   @Override
   public boolean equals(Object o)
   {
      if (o != null && o instanceof SettingHeaderItem)
      {
         String t = ((SettingHeaderItem)o).title;
         // A null title never counts as equal, not even to the same item.
         if (t != null && t.equals(title))
            return true;
      }

      return false;
   }

   public class SettingHeaderViewHolder extends FlexibleViewHolder
   {
      protected TextView titleView;

      public SettingHeaderViewHolder(View view, FlexibleAdapter adapter)
      {
         super(view, adapter, true);

         RelativeLayout headerLayout = view.findViewById(R.id.ly_navigation_header);
         // Both ids must exist in line_setting_header, or this lookup chain fails with a null
         // reference.
         titleView = headerLayout.findViewById(R.id.tv_navi_head_title);

         ScreenLayoutHelper h = ScreenLayoutHelper.getInstance(view.getContext());
         h.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.main_page_setting_header_font_size,
                 new TextView[]{titleView});
         // Set after applyTextStyle so the title stays bold.
         titleView.setTypeface(ContextUtil.getTypeface(view.getContext()), Typeface.BOLD);

         if (h.useDimenLayout())
         {
            // The cast holds because a child of a RelativeLayout gets margin-capable layout
            // params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();
            int dp = (int)h.getDimension(R.dimen.main_page_setting_header_height);
            params.height = dp;
            dp = (int)h.getDimension(R.dimen.main_page_navigation_header_margin_top);
            params.topMargin = dp;

            // The params are set back so the view lays itself out with the new height and margin.
            titleView.setLayoutParams(params);
         }
      }
   }
}
