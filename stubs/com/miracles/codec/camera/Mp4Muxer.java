/*
 * Stand-in for the camera library's MP4 writer. It has no encoder: a recording is written to the
 * Params path as plain grey frames of the Params size, one a second, with no sound.
 */
package com.miracles.codec.camera;

import android.content.Context;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Mp4Muxer {

    public static class Params {
        private String path;
        private int width;
        private int height;

        public void setPath(String path) {
            this.path = path;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setVideoBitrate(int videoBitrate) {
            // No encoder, so no bitrate to set.
        }
    }

    private final Params params;
    private long start;

    public Mp4Muxer(Context context, Params params, AudioDevice audioDevice) {
        this.params = params;
    }

    public void start() {
        start = SystemClock.uptimeMillis();
    }

    public void stop() {
        byte[] frame = new byte[params.width * params.height];
        Arrays.fill(frame, (byte) 0x80);
        try (FileOutputStream out = new FileOutputStream(params.path)) {
            for (long t = start; t <= SystemClock.uptimeMillis(); t += 1000) {
                out.write(frame);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
