// Stand-in for the unknown vendor SDK class com.sina.A (not available; its real name and job are
// unknown, the call site only shows A.f(activity)). Plain stand-in: f does nothing.
package com.sina;

import android.app.Activity;

public class A {

    public static void f(Activity activity) {
    }
}
