/*
 * Stand-in for the camera library's preview view, which drives a device. It has no sensor or
 * encoder: it opens only with the CAMERA permission, reports a fixed preview size, takes pictures
 * that are plain frames of one colour and has the stand-in Mp4Muxer write its recordings.
 */
package com.miracles.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.miracles.codec.camera.Mp4Muxer;
import com.miracles.codec.camera.Mp4MuxerHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    /**
     * What the camera reports; the handlers of com.miracles.codec.camera extend it.
     */
    public abstract static class Callback {

        public void onPreviewSizes(CameraView cameraView, int width, int height) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] jpeg) {
        }

        public void onStopRecordingFrame(CameraView cameraView, long recordingTimeMs) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private int facing = 1;
    private boolean started;
    private Mp4Muxer muxer;
    private long recordingStart;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public boolean start() {
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        started = true;
        for (Callback callback : callbacks) {
            callback.onPreviewSizes(this, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        }
        return true;
    }

    public void stop() {
        started = false;
    }

    public void takePicture() {
        if (!started) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(facing == 1 ? Color.DKGRAY : Color.LTGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        for (Callback callback : callbacks) {
            callback.onPictureTaken(this, jpeg);
        }
    }

    public void startRecord() {
        if (!started) {
            return;
        }
        for (Callback callback : callbacks) {
            if (callback instanceof Mp4MuxerHandler) {
                muxer = ((Mp4MuxerHandler) callback).createMp4Muxer(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            }
        }
        muxer.start();
        recordingStart = SystemClock.uptimeMillis();
    }

    public boolean isRecordingFrame() {
        return muxer != null;
    }

    public void stopRecord() {
        long recordingTimeMs = SystemClock.uptimeMillis() - recordingStart;
        muxer.stop();
        muxer = null;
        for (Callback callback : callbacks) {
            callback.onStopRecordingFrame(this, recordingTimeMs);
        }
    }
}
