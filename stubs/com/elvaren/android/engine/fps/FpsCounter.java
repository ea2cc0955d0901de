// Stand-in for the GL camera engine's frame counter (com.elvaren.android.engine): the preview view
// calls tick() for every frame drawn and the listener hears the frames of each second.
package com.elvaren.android.engine.fps;

import android.os.SystemClock;

public class FpsCounter {

    public interface FpsListener {
        void onFps(int fps);
    }

    private final FpsListener listener;
    private long windowStart = -1;
    private int frames;

    public FpsCounter(FpsListener listener) {
        this.listener = listener;
    }

    public void tick() {
        long now = SystemClock.uptimeMillis();
        if (windowStart < 0) {
            windowStart = now;
        }
        frames++;
        if (now - windowStart >= 1000L) {
            if (listener != null) {
                listener.onFps(frames);
            }
            frames = 0;
            windowStart = now;
        }
    }
}
