/*
 * Reads a whole asset into memory in fixed chunks and decodes it as UTF-8, returning null on bad
 * input or any read error.
 */
package com.elvaren.base.util;

import android.content.Context;

import com.elvaren.base.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads text files from the app's assets.
 */
public class AssetUtil {

    /**
     * The whole asset as UTF-8 text, or null when it cannot be read.
     */
    public static String readAsset(Context context, String fileName) {
        // With no context or name there is nothing to open.
        if (context == null || fileName == null) {
            return null;
        }
        InputStream input = null;
        try {
            input = context.getAssets().open(fileName);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // The bytes are decoded only once all of them are read, so a multi-byte character
            // split across two chunks still decodes correctly.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error("readAsset " + fileName + " : " + e);
            return null;
        } finally {
            // The stream is closed on every path, and a failed close is ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
