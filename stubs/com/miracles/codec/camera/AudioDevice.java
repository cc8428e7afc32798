/*
 * Stand-in for the camera library's microphone, a device: it only carries its parameters to the
 * muxer, which records no sound.
 */
package com.miracles.codec.camera;

public class AudioDevice {

    public static final Companion Companion = new Companion();

    public static class Params {
    }

    public static final class Companion {

        private Companion() {
        }

        public AudioDevice create(Params params) {
            return new AudioDevice();
        }
    }
}
