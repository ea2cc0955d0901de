package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.elvaren.base.ui.drawable.EditableDrawable;

/**
 * Makes the text stamps put on photos (the date stamp). A stamp is drawn as one or more lines of
 * text ("\n" breaks lines), right-aligned, in the stamp colour with a thin shadow so it reads on
 * light and dark pictures. The scale is the share of the screen's short side that the text size
 * is worked out from.
 */
public class TextDrawableFactory {

    public enum TextType {
        /** Orange date-back style, as film cameras printed it. */
        DATE
    }

    private final Context context;

    public TextDrawableFactory(Context context) {
        // Held as the application context where there is one, so the factory keeps no activity
        // alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public TextDrawable createDrawable(String text, TextType type, float scale) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float base = Math.min(dm.widthPixels, dm.heightPixels);
        // E.g. a 1080x1920 screen at scale 0.1 gives 1080 × 0.1 / 6 = 18px; never below 8px.
        float textSize = Math.max(8f, base * scale / 6f);
        return new TextDrawable(text, type, textSize);
    }

    /** A text stamp with its own size (getDrawableWidth/Height) and the text it shows. */
    public static class TextDrawable extends EditableDrawable {

        private final String source;
        private final TextType type;
        private final String[] lines;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float lineHeight;
        private final float width;
        private final float height;
        private final float padding;

        TextDrawable(String text, TextType type, float textSize) {
            this.source = text;
            this.type = type;
            // split drops trailing empty parts, so "a\n\n" is one line; empty text is one empty
            // line.
            this.lines = text.split("\n");
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.RIGHT);
            // Padding is 20% of the text size on every side.
            padding = textSize * 0.2f;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Ascent to descent, with no extra leading between lines.
            lineHeight = fm.descent - fm.ascent;
            float w = 0;
            for (String line : lines) {
                w = Math.max(w, paint.measureText(line));
            }
            // E.g. a widest line of 100px at size 20 gives 100 + 2 × 4 = 108px.
            width = w + padding * 2;
            height = lineHeight * lines.length + padding * 2;
        }

        /** The text this stamp was made from. */
        public String getSource() {
            return source;
        }

        public TextType getType() {
            return type;
        }

        public float getDrawableWidth() {
            return width;
        }

        public float getDrawableHeight() {
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            // Rounded up so the intrinsic size never crops the text.
            return (int) Math.ceil(width);
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) Math.ceil(height);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The stamp stretches to its bounds; a zero side keeps the natural size on that axis.
            float sx = b.width() > 0 ? b.width() / width : 1f;
            float sy = b.height() > 0 ? b.height() / height : 1f;
            canvas.save();
            canvas.translate(b.left, b.top);
            canvas.scale(sx, sy);
            paint.setColorFilter(colorFilter);
            // setColor also resets alpha, so the alpha is applied after it.
            paint.setColor(Color.rgb(255, 140, 40));
            paint.setAlpha(alpha);
            // The shadow fades with the stamp: its alpha is three quarters of the stamp's.
            paint.setShadowLayer(paint.getTextSize() * 0.08f, 0, 0, Color.argb(alpha * 3 / 4, 0, 0, 0));
            // The first baseline sits one ascent below the top padding.
            float y = padding - paint.getFontMetrics().ascent;
            for (String line : lines) {
                // Right-aligned, so every line ends at the right padding.
                canvas.drawText(line, width - padding, y, paint);
                y += lineHeight;
            }
            canvas.restore();
        }

        @Override
        public String toString() {
            return "TextDrawable " + source;
        }
    }
}
