/*
 * Stand-in for the camera library's picture handler: it saves each picture the camera takes as a
 * JPEG file in its folder and reports the file's path, or what went wrong.
 */
package com.miracles.codec.camera;

import com.miracles.camera.CameraView;

import java.io.FileOutputStream;
import java.io.IOException;

public class CapturePictureHandler extends CameraView.Callback {

    private final String dir;

    public CapturePictureHandler(String dir) {
        this.dir = dir;
    }

    @Override
    public void onPictureTaken(CameraView cameraView, byte[] jpeg) {
        String path = dir + "IMG_" + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg);
        } catch (IOException e) {
            onPictureCapturedResult(cameraView, null, e);
            return;
        }
        onPictureCapturedResult(cameraView, path, null);
    }

    public void onPictureCapturedResult(CameraView cameraView, String path, Throwable throwable) {
    }
}
