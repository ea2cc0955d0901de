// Stand-in for the unknown vendor SDK com.sina.ZAndroidSDK (not available; nothing in the tree
// shows what it does). Plain stand-in: init does nothing.
package com.sina;

import android.app.Activity;

public class ZAndroidSDK {

    public static void init(Activity activity) {
    }
}
