/*
 * Stand-in for the camera library's handler of preview sizes: CameraView.start reports the size
 * through onPreviewSizes.
 */
package com.miracles.codec.camera;

import com.miracles.camera.CameraView;

public class PreviewSizesHandler extends CameraView.Callback {
}
