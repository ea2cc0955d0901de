package com.velvoro.camera.opposelfie.oppo.camera.oppocam.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvaren.base.config.BaseSettings;
import com.elvaren.base.display.DisplayHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

/**
 * Process-wide singleton that derives screen layout values and writes them into the CameraSettings
 * and BaseSettings statics.
 */
public class ScreenLayoutHelper extends DisplayHelper
{
   private static ScreenLayoutHelper instance = null;

   private float textSize = 0;

   protected ScreenLayoutHelper(Context context)
   {
      super(context);

      textSize = super.getDimension(R.dimen.bottom_menu_default_font_size);
   }

   public static ScreenLayoutHelper getInstance(Context context)
   {
      synchronized (lock)
      {
         if (instance == null)
            instance = new ScreenLayoutHelper(context.getApplicationContext());

         return instance;
      }
   }

   public void refresh() {
      calculateLayout(false);
   }

   public void calculateLayout(boolean force)
   {
      // Every field set below depends on this size, so the measurement must run first.
      CameraSettings.screenSize = measureScreenSize(force);
      // The display area without the navigation bar, and the bar's height.
      CameraSettings.navigationHeight = getBarHeight();
      CameraSettings.displaySize = new android.graphics.Point(CameraSettings.screenSize.x,
            CameraSettings.screenSize.y - CameraSettings.navigationHeight);

      float origSw = CameraSettings.screenSize.x, origSh = CameraSettings.screenSize.y;

      // heights of a 4:3 and a 16:9 frame at the screen width
      int sw = (int)(origSw * 1.33333333333333);
      int sh = (int)(origSw * 1.77777777777778);

      // Extra height of a 16:9 frame over a 4:3 frame. For a 1080 px width, 1440 and 1920 give
      // 480.
      int offset = sh - sw;
      // Height over width. 2340/1080 ≈ 2.17 is long, 1920/1080 ≈ 1.78 is neither, 1280/960 ≈ 1.33
      // is short.
      float screenRatio = (float)CameraSettings.screenSize.y / CameraSettings.screenSize.x;

      // Both flags are cleared first so a repeat call never leaves a stale classification.
      CameraSettings.isLongScreen = false;
      CameraSettings.isShortScreen = false;
      if (screenRatio >= 1.8f) {
         CameraSettings.isLongScreen = true;
      } else if (screenRatio <= 1.4f) {
         CameraSettings.isShortScreen = true;
      }

      // Half the gap between the 4:3 height and the width. For a 1080 px width this is
      // (1440-1080)/2 = 180.
      CameraSettings.horizontalOffset = (float)(sw - origSw) / 2.0f;

      BaseSettings.menuHeight = (int)(dpToPx(15.0f) + dpToPx(25.0f));

      CameraSettings.horizontalOffset = CameraSettings.horizontalOffset;
      CameraSettings.topOffset = 0;
      Drawable shutter = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.camera_btn_shutter, null);
      CameraSettings.shutterHeight = shutter.getIntrinsicHeight();

      // The shutter height plus 5 dp of space above and below it.
      int height = Math.round(CameraSettings.shutterHeight + dpToPx(5.0f) * 2);
      if (CameraSettings.isShortScreen) {
         BaseSettings.bottomAreaHeight = height + BaseSettings.menuHeight;
      } else {
         // The space left under a 4:3 preview, capped at the 16:9 extra. A 1080×2340 screen gives
         // min(900, 480) = 480.
         BaseSettings.bottomAreaHeight = Math.min((int)(origSh - sw), offset);
      }

      // Uses bottomAreaHeight and menuHeight as just assigned above, so the order matters.
      CameraSettings.centerY = (CameraSettings.bottomAreaHeight / 2) + CameraSettings.menuHeight;
      // The camera screen's sizes: its bottom area under the preview (the shutter is half of it),
      // the mode bar as high as the menu, and the 4:3 preview at the screen width.
      CameraSettings.itemSize = CameraSettings.bottomAreaHeight;
      CameraSettings.barHeight = CameraSettings.menuHeight;
      CameraSettings.previewSize.set((int) origSw, sw);
      // New stickers start at the middle of that preview (the editor's sticker layer covers it).
      CameraSettings.startPoint = new android.graphics.Point((int) origSw / 2, sw / 2);

      // Dialog card: a body above the row of buttons; the update dialog adds a "don't show
      // again" row of dialogHeightOffset.
      CameraSettings.dialogButtonHeight = (int) getDimension(R.dimen.custom_dialog_button_height);
      CameraSettings.dialogBodyHeight = (int) getDimension(R.dimen.custom_dialog_body_height);
      CameraSettings.dialogTopHeight = CameraSettings.dialogBodyHeight;
      CameraSettings.dialogBottomHeight = CameraSettings.dialogButtonHeight;
      CameraSettings.dialogHeight = CameraSettings.dialogBodyHeight + CameraSettings.dialogButtonHeight;
      CameraSettings.dialogHeightOffset = (int) getDimension(R.dimen.custom_dialog_option_row_height);

      // The editor's bars (layout_edit_fragment): the tab row and the cancel/OK bar that slides
      // over it are both barHeight high (panelHeight + barHeight is twice that, the tool strips'
      // height); the whitening, out-focus and skin panels are edit_panel_height.
      int editBar = (int) getDimension(R.dimen.edit_bar_height);
      CameraSettings.panelHeight = CameraSettings.barHeight;
      CameraSettings.fullHeight = CameraSettings.panelHeight + CameraSettings.barHeight;
      CameraSettings.bottomPanelHeight = (int) getDimension(R.dimen.edit_panel_height);
      CameraSettings.toolbarHeight = editBar;
      CameraSettings.bottomButtonsHeight = editBar;
      CameraSettings.bottomOxHeight = editBar;
      // The tools' bottom bar (sliders, amount, balance, overlay list; the eyes, rotate, tilt and
      // crop bars and the cancel/OK bar's slide use it too), the album's menu (half of it), and the
      // abs list; a tool's bar stands the cancel/OK bar's height (bottomSpaceHeight) above the
      // screen's bottom where its layout keeps that space.
      CameraSettings.bottomBarHeight = (int) getDimension(R.dimen.beauty_bottom_bar_height);
      CameraSettings.bottomLayoutHeight = CameraSettings.bottomBarHeight;
      CameraSettings.bottomHeight = CameraSettings.bottomBarHeight;
      CameraSettings.bottomMenuHeight = CameraSettings.bottomBarHeight;
      CameraSettings.absListHeight = (int) getDimension(R.dimen.beauty_abs_list_height);
      CameraSettings.bottomSpaceHeight = CameraSettings.barHeight;
      // The sticker panel's pack strip (the 6:1 strip of fragment_sticker) stands above the
      // cancel/OK bar.
      CameraSettings.packageListHeight = (int) origSw / 6;
      CameraSettings.packageListMargin = CameraSettings.barHeight;
      // The camera's sticker panel: its toast band is as high as the editor's sticker panel's
      // (horizontalOffset), and it keeps the navigation bar's height free under it.
      CameraSettings.toastHeight = CameraSettings.horizontalOffset;
      CameraSettings.navigationBarHeight = CameraSettings.navigationHeight;
      // The editor's and the viewer's dialogs (custom_dialog_candy_edit in a dialog card): the exit
      // dialog and the video delete confirmation are the card's body above its row of buttons;
      // the save dialog is the card's body and the tools' reset dialogs the tool's bar, each with
      // the tool bar's height (softKeyHeight, toolbarHeight) added.
      CameraSettings.displayHeight = CameraSettings.dialogBodyHeight;
      CameraSettings.softKeyHeight = CameraSettings.toolbarHeight;
      CameraSettings.dialogTopInset = CameraSettings.dialogBodyHeight;
      CameraSettings.dialogBottomInset = CameraSettings.dialogButtonHeight;
      CameraSettings.MARGIN_STATUS_BAR = CameraSettings.dialogBodyHeight;
      CameraSettings.MARGIN_BOTTOM = CameraSettings.dialogButtonHeight;

      int padding = dpToPx(15);
      height = CameraSettings.shutterHeight;
      int maxHeight = CameraSettings.bottomAreaHeight / 2 + padding;
      if (height > maxHeight) {
         // Only ever set to true here, never reset, so once set it stays true for the life of the
         // process.
         CameraSettings.hasBottomBar = true;
      }
   }

   public void applyPadding(int paddingSize, TextPaddingMode mode, float fontSize, TextView... controls)
   {
      if (controls == null || controls.length <= 0)
         return;

      // -1 leaves the text size unchanged, -2 selects the default menu font size
      if (this.keepDefaultTextSize || fontSize == -1.0f)
         fontSize = -1.0f;
      else if (fontSize == -2.0f)
         fontSize = this.textSize;
      else
         fontSize = super.scaleTextSize(fontSize);

      switch (mode)
      {
         case NONE:
            for (TextView t : controls)
               setTextSizePx(t, fontSize);
            break;
         case PADDING_LEFT:
            for (TextView t : controls)
            {
               setTextSizePx(t, fontSize);
               t.setPadding(paddingSize, t.getPaddingTop(), t.getPaddingRight(), t.getPaddingBottom());
            }
            break;
         case PADDING_RIGHT:
            for (TextView t : controls)
            {
               setTextSizePx(t, fontSize);
               t.setPadding(t.getPaddingLeft(), t.getPaddingTop(), paddingSize, t.getPaddingBottom());
            }
            break;
         case MARGIN_TOP_AND_BOTTOM:
            for (TextView t : controls)
            {
               setTextSizePx(t, fontSize);

               // Needs MarginLayoutParams from the parent, or the cast throws ClassCastException.
               ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)t.getLayoutParams();
               params.topMargin = paddingSize;
               params.bottomMargin = paddingSize;
               t.setLayoutParams(params);
            }
            break;
      }
   }

   /**
    * Text size from a dimen for each view; on tablets the layout's own size is kept.
    */
   public void applyTextPadding(boolean isTablet, int dimenRes, TextView[] controls)
   {
      applyPadding(0, TextPaddingMode.NONE, isTablet ? -1.0f : getDimension(dimenRes), controls);
   }

   /**
    * Space kept above the screen content, in dp.
    */
   public void setTopMargin(int dp)
   {
      CameraSettings.topMargin = dpToPx((float) dp);
   }

   /**
    * The system navigation bar was shown or hidden: the usable screen changed, so the layout
    * values are worked out again.
    */
   public void setNavigationHidden(boolean hidden)
   {
      calculateLayout(true);
   }

   /**
    * Whether ad spaces are laid out (CameraSettings.showGrid carries the ads switch).
    */
   public boolean isAdEnabled()
   {
      return CameraSettings.showGrid;
   }

   public void styleButton(Button button)
   {
      if (super.useDimenLayout() == false)
         return;

      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)button.getLayoutParams();
      int size = (int)super.getDimension(R.dimen.original_button_width);
      params.width = size;
      // The height also uses the width dimen, so the button always comes out square.
      size = (int)super.getDimension(R.dimen.original_button_width);
      params.height = size;

      size = (int)super.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_tb);
      params.topMargin = size;
      size = (int)super.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_lr);
      params.rightMargin = size;
      button.setLayoutParams(params);
   }

   public float getScreenAspectRatio(Context context)
   {
      // A missing or zero-sized screenSize is measured again first, so the division below never
      // divides by zero.
      if (CameraSettings.screenSize == null || CameraSettings.screenSize.x == 0 || CameraSettings.screenSize.y == 0)
         CameraSettings.screenSize = getScreenSize();

      int barHeight = 0;
      DisplayHelper helper = DisplayHelper.getInstance(context);

      barHeight += helper.getBarHeight();

      // The bar height is added back, so the ratio covers the full display, not just the usable
      // area.
      float h = CameraSettings.screenSize.y + barHeight;
      return h / CameraSettings.screenSize.x;
   }

   public static enum TextPaddingMode
   {
      NONE, PADDING_LEFT, PADDING_RIGHT, MARGIN_TOP_AND_BOTTOM
   }
}
