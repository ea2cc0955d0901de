/*
 * Makes an animated GIF from a stretch of video. make pulls frames at startMs, startMs +
 * intervalMs and so on, and the first frame it can read sets the output size and triggers
 * writeHeader. writeFrame maps each scaled frame's pixels to the fixed palette and hands the index
 * bytes to a fresh LzwEncoder. The listener gets a percent after each frame and PROGRESS_DONE once
 * the trailer is written; the retriever and stream are closed on every path.
 */
package com.elvaren.base.util.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.elvaren.base.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Turns a stretch of a video into an animated GIF: frames are taken at a fixed interval, shrunk,
 * mapped to a fixed 216-colour palette and LZW-compressed.
 */
public class GifMaker {

    /**
     * Progress code of a frame written (percent done) and of the finished file.
     */
    public static final int PROGRESS_FRAME = 1;
    public static final int PROGRESS_DONE = 9999;

    public interface OnProgressListener {
        void onProgress(int callback, int percent);
    }

    private final int sampleSize;
    private OnProgressListener listener;

    /**
     * @param sampleSize frames are shrunk by this factor on each side (1 keeps the video size)
     */
    public GifMaker(int sampleSize) {
        // Zero or a negative value becomes 1, so the size division in make never divides by zero.
        this.sampleSize = Math.max(1, sampleSize);
    }

    public void setListener(OnProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the GIF of the video between startMs and endMs, one frame every intervalMs, to
     * outputPath. Returns false when the video gives no frame or the file cannot be written.
     * tempDir is where the output folder lives; it is created if missing.
     */
    public boolean make(Context context, Uri video, long startMs, long endMs, long intervalMs, String outputPath, String tempDir) {
        // endMs equal to startMs is allowed and yields a single frame.
        if (context == null || video == null || outputPath == null || intervalMs <= 0 || endMs < startMs) {
            return false;
        }
        if (tempDir != null) {
            new java.io.File(tempDir).mkdirs();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        OutputStream out = null;
        try {
            retriever.setDataSource(context, video);
            // Both ends are included: 0 to 1000 ms every 200 ms gives 1000 / 200 + 1 = 6 frames.
            int frameCount = (int) ((endMs - startMs) / intervalMs) + 1;
            int written = 0;
            int width = 0;
            int height = 0;
            for (int i = 0; i < frameCount; i++) {
                long timeMs = startMs + i * intervalMs;
                // The retriever takes microseconds, and OPTION_CLOSEST asks for the frame nearest
                // that time rather than the nearest sync frame.
                Bitmap frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    continue;
                }
                // The file is opened only when a first frame arrives, so a video with no readable
                // frame leaves no file behind.
                if (out == null) {
                    width = Math.max(1, frame.getWidth() / sampleSize);
                    height = Math.max(1, frame.getHeight() / sampleSize);
                    out = new BufferedOutputStream(new FileOutputStream(outputPath));
                    writeHeader(out, width, height);
                }
                // Every later frame is scaled to the size fixed by the first one, since the header
                // states a single canvas size.
                Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                // GIF delays are in hundredths of a second: 200 ms becomes 20.
                writeFrame(out, scaled, width, height, (int) (intervalMs / 10L));
                // createScaledBitmap can return its input when the size already matches, so the
                // copy is recycled only when it is a separate bitmap.
                if (scaled != frame) {
                    scaled.recycle();
                }
                frame.recycle();
                written++;
                if (listener != null) {
                    // Skipped frames still count in frameCount, so with 6 frames the third reports
                    // 3 * 100 / 6 = 50.
                    listener.onProgress(PROGRESS_FRAME, (i + 1) * 100 / frameCount);
                }
            }
            if (out == null || written == 0) {
                return false;
            }
            // This is the GIF trailer byte, which ends the file after the last frame.
            out.write(0x3B);
            out.flush();
            if (listener != null) {
                listener.onProgress(PROGRESS_DONE, 100);
            }
            return true;
        } catch (Exception e) {
            Logger.error("GifMaker make error : " + e);
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---- GIF writing ----

    private static void writeHeader(OutputStream out, int width, int height) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(out, width);
        writeShort(out, height);
        // global colour table of 256 entries, 8 bits per colour
        out.write(0xF7);
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            // Indexes 216 to 255 repeat entry 215, and each channel steps by 51, so level 5 gives
            // 255.
            int index = Math.min(i, 215);
            out.write(index / 36 * 51);
            out.write(index / 6 % 6 * 51);
            out.write(index % 6 * 51);
        }
        // NETSCAPE2.0 extension: loop forever
        out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{0x03, 0x01, 0x00, 0x00, 0x00});
    }

    private static void writeFrame(OutputStream out, Bitmap bitmap, int width, int height, int delayCs) throws IOException {
        // graphic control extension with the frame delay in 1/100 s
        out.write(new byte[]{0x21, (byte) 0xF9, 0x04, 0x00});
        // Written little-endian like every GIF number, through writeShort.
        writeShort(out, delayCs);
        out.write(0);
        out.write(0);
        // image descriptor, no local colour table
        out.write(0x2C);
        // Every frame covers the whole canvas from its top-left corner.
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        out.write(0);

        int[] pixels = new int[width * height];
        // The stride equals the width because the bitmap was scaled to exactly width by height.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each channel drops to one of six levels: 200 * 6 / 256 = 4.
            int r = ((p >> 16) & 0xFF) * 6 / 256;
            int g = ((p >> 8) & 0xFF) * 6 / 256;
            int b = (p & 0xFF) * 6 / 256;
            // The index is at most 5 * 36 + 5 * 6 + 5 = 215; a byte above 127 turns negative here
            // and is read back with & 0xFF in the encoder.
            indices[i] = (byte) (r * 36 + g * 6 + b);
        }
        new LzwEncoder(out).encode(indices);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * GIF variant of LZW with 8-bit pixels: codes of 9 to 12 bits, a clear code when the table is
     * full, written in data sub-blocks of up to 255 bytes.
     */
    private static class LzwEncoder {
        /**
         * Codes stay at 12 bits or fewer, so the table holds at most 4096 codes.
         */
        private static final int MAX_BITS = 12;
        private static final int MAX_CODE = 1 << MAX_BITS;
        private static final int CLEAR = 256;
        private static final int END = 257;

        private final OutputStream out;
        private final ByteArrayOutputStream block = new ByteArrayOutputStream();
        /**
         * The key is a prefix code followed by one more byte, and the value is the code for that
         * string.
         */
        private final HashMap<Integer, Integer> table = new HashMap<>();
        private int bitBuffer = 0;
        private int bitCount = 0;
        private int codeSize = 9;
        private int nextCode = END + 1;

        LzwEncoder(OutputStream out) {
            this.out = out;
        }

        void encode(byte[] pixels) throws IOException {
            // This is the minimum code size: 8 bits per pixel index.
            out.write(8);
            output(CLEAR, false);
            if (pixels.length > 0) {
                int prefix = pixels[0] & 0xFF;
                for (int i = 1; i < pixels.length; i++) {
                    int c = pixels[i] & 0xFF;
                    // A prefix code is below 4096, so shifting it left by 8 and adding the byte
                    // gives a unique key that fits an int.
                    int key = (prefix << 8) | c;
                    Integer code = table.get(key);
                    if (code != null) {
                        prefix = code;
                        continue;
                    }
                    output(prefix, false);
                    // Once 4096 codes are in use, a CLEAR code is sent and the table is reset
                    // instead of growing.
                    if (nextCode < MAX_CODE) {
                        table.put(key, nextCode++);
                    } else {
                        output(CLEAR, true);
                    }
                    prefix = c;
                }
                // The string still being matched when the pixels run out is emitted here.
                output(prefix, false);
            }
            output(END, false);
            // The leftover bits are padded with zeros into one final byte.
            if (bitCount > 0) {
                writeByte(bitBuffer & 0xFF);
            }
            flushBlock();
            // A zero-length sub-block ends the frame's image data.
            out.write(0);
        }

        private void output(int code, boolean reset) throws IOException {
            // Codes are packed least significant bit first, which is GIF's bit order.
            bitBuffer |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                writeByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
            if (reset) {
                table.clear();
                codeSize = 9;
                nextCode = END + 1;
            } else if (nextCode > (1 << codeSize) - 1 && codeSize < MAX_BITS) {
                codeSize++;
            }
        }

        private void writeByte(int b) throws IOException {
            block.write(b);
            // A GIF data sub-block holds at most 255 bytes after its length byte.
            if (block.size() == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (block.size() > 0) {
                out.write(block.size());
                block.writeTo(out);
                block.reset();
            }
        }
    }
}
