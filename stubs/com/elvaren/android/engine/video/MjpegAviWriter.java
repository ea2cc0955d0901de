// Part of the stand-in for the GL camera engine's video recorder (com.elvaren.android.engine):
// with no GL encoder, recordings are written as Motion-JPEG AVI files, a plain container any
// player reads.
package com.elvaren.android.engine.video;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class MjpegAviWriter {

    private final String path;
    private final int width, height, fps;
    private final List<byte[]> frames = new ArrayList<>();

    MjpegAviWriter(String path, int width, int height, int fps) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    synchronized void addFrame(byte[] jpeg) {
        frames.add(jpeg);
    }

    synchronized int frameCount() {
        return frames.size();
    }

    /** Writes RIFF AVI: header list, the movi list of '00dc' chunks and the idx1 index. */
    synchronized void finish() throws IOException {
        int moviSize = 4;
        for (byte[] f : frames) {
            moviSize += 8 + pad(f.length);
        }
        int maxFrame = 0;
        for (byte[] f : frames) {
            maxFrame = Math.max(maxFrame, f.length);
        }
        int hdrlSize = 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));
        int idxSize = 16 * frames.size();
        int riffSize = 4 + (8 + hdrlSize) + (8 + moviSize) + (8 + idxSize);

        ByteBuffer h = ByteBuffer.allocate(12 + 8 + hdrlSize + 12).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(h, "RIFF"); h.putInt(riffSize); fourcc(h, "AVI ");
        fourcc(h, "LIST"); h.putInt(hdrlSize); fourcc(h, "hdrl");
        fourcc(h, "avih"); h.putInt(56);
        h.putInt(1000000 / fps); h.putInt(maxFrame * fps); h.putInt(0); h.putInt(0x10);
        h.putInt(frames.size()); h.putInt(0); h.putInt(1); h.putInt(maxFrame);
        h.putInt(width); h.putInt(height); h.putInt(0); h.putInt(0); h.putInt(0); h.putInt(0);
        fourcc(h, "LIST"); h.putInt(4 + (8 + 56) + (8 + 40)); fourcc(h, "strl");
        fourcc(h, "strh"); h.putInt(56);
        fourcc(h, "vids"); fourcc(h, "MJPG"); h.putInt(0); h.putShort((short) 0); h.putShort((short) 0);
        h.putInt(0); h.putInt(1); h.putInt(fps); h.putInt(0); h.putInt(frames.size()); h.putInt(maxFrame);
        h.putInt(-1); h.putInt(0);
        h.putShort((short) 0); h.putShort((short) 0); h.putShort((short) width); h.putShort((short) height);
        fourcc(h, "strf"); h.putInt(40);
        h.putInt(40); h.putInt(width); h.putInt(height); h.putShort((short) 1); h.putShort((short) 24);
        fourcc(h, "MJPG"); h.putInt(width * height * 3); h.putInt(0); h.putInt(0); h.putInt(0); h.putInt(0);
        fourcc(h, "LIST"); h.putInt(moviSize); fourcc(h, "movi");

        try (OutputStream out = new FileOutputStream(path)) {
            out.write(h.array());
            ByteBuffer idx = ByteBuffer.allocate(8 + idxSize).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(idx, "idx1"); idx.putInt(idxSize);
            int offset = 4;
            for (byte[] f : frames) {
                ByteBuffer c = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                fourcc(c, "00dc"); c.putInt(f.length);
                out.write(c.array());
                out.write(f);
                if (f.length % 2 == 1) {
                    out.write(0);
                }
                fourcc(idx, "00dc"); idx.putInt(0x10); idx.putInt(offset); idx.putInt(f.length);
                offset += 8 + pad(f.length);
            }
            out.write(idx.array());
        }
    }

    private static int pad(int n) {
        return n + (n % 2);
    }

    private static void fourcc(ByteBuffer b, String s) {
        b.put(s.getBytes(StandardCharsets.US_ASCII));
    }
}
