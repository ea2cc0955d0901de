// Stand-in for the GL camera/filter engine's texture view (com.elvaren.android.engine), the view
// class the editor layouts hold. It clears to its colour and tells the handler when its surface
// has a size or is shown again (message 5859).
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.elvaren.base.util.MessageHandler;

public class GLTextureBase extends EngineView {

    /** Engine message: the surface is ready with its size. */
    public static final int MSG_SURFACE_CHANGED = 5859;

    public GLTextureBase(Context context) {
        super(context);
    }

    public GLTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Background colour, components 0 to 1. */
    public void setClearColor(float red, float green, float blue) {
        setBackgroundColor(Color.rgb(Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255)));
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
        if (getWidth() > 0 && getHeight() > 0 && handler != null) {
            handler.sendEmptyMessage(MSG_SURFACE_CHANGED);
        }
    }

    /** Clears the picture from the view. */
    public void clearFrame() {
        setImage(null);
    }

    /** A view shown again has its surface again, as a GL surface does, and tells the handler. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && isShown() && getWidth() > 0 && getHeight() > 0 && handler != null) {
            handler.sendEmptyMessage(MSG_SURFACE_CHANGED);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && handler != null) {
            handler.sendEmptyMessage(MSG_SURFACE_CHANGED);
        }
    }
}
