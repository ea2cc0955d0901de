/*
 * Wraps a key string and tests other strings for exact, case-sensitive equality.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2;

public class AdKey {
    private final String key;

    public AdKey(String key) {
        this.key = key;
    }

    public boolean matches(String other) {
        return this.key.equals(other);
    }
}
