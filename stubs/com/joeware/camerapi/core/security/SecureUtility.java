// Stand-in for the vendor SDK com.joeware.camerapi.core.security.SecureUtility: only the hex
// encoding the sign-in client calls, done for real.
package com.joeware.camerapi.core.security;

public final class SecureUtility {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private SecureUtility() {
    }

    /** Lower-case hex of the bytes, two digits per byte; null gives null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }
}
