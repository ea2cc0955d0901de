package com.elvaren.base.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-thread Handler. Messages go to handleMessage, which by default passes them to the
 * MessageCallback given at construction (held weakly, so a finished screen is not kept alive).
 */
public class MessageHandler extends Handler {

    public interface MessageCallback {
        void onMessage(Message msg);
    }

    private final WeakReference<MessageCallback> callback;

    public MessageHandler() {
        super(Looper.getMainLooper());
        // With no callback, messages do nothing unless a subclass overrides handleMessage.
        callback = null;
    }

    public MessageHandler(MessageCallback callback) {
        super(Looper.getMainLooper());
        // Held only weakly: the caller must keep the callback reachable, or messages are dropped
        // without notice once it is collected.
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback target = callback != null ? callback.get() : null;
        if (target != null) {
            target.onMessage(msg);
        }
    }
}
