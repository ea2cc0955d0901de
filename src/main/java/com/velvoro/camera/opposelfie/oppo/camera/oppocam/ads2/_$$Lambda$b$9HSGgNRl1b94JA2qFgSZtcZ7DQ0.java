/*
 * Captures an AdManager and a string as final fields that the constructor sets once.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2;

public final class _$$Lambda$b$9HSGgNRl1b94JA2qFgSZtcZ7DQ0 {
    private final AdManager f$0;
    private final String f$1;

    public _$$Lambda$b$9HSGgNRl1b94JA2qFgSZtcZ7DQ0(AdManager adManager, String str) {
        this.f$0 = adManager;
        this.f$1 = str;
    }
}
