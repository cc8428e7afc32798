/*
 * Stand-in for the camera library's recording handler: CameraView.startRecord takes its muxer
 * from createMp4Muxer and stopRecord reports the length through onStopRecordingFrame.
 */
package com.miracles.codec.camera;

import com.miracles.camera.CameraView;

public abstract class Mp4MuxerHandler extends CameraView.Callback {

    public abstract Mp4Muxer createMp4Muxer(int width, int height);
}
