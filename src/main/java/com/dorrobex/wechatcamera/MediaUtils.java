/*
 * Makes a video thumbnail on a new thread, which writes the JPEG and then posts the listener call
 * to the main looper so the listener may touch views.
 */
package com.dorrobex.wechatcamera;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

public class MediaUtils {

    public interface OnLoadVideoImageListener {
        void onLoadImage(File file);
    }

    /**
     * Saves the first frame of a video as a JPEG in rootPath, in the background, and hands the
     * file to the listener on the main thread. Nothing is handed on when no frame can be read.
     */
    public static void getImageForVideo(final String rootPath, final String videoPath, final OnLoadVideoImageListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a trailing lower-case .mp4 is replaced: clip.mp4 gives clip.jpg, and
                // clip.MP4 gives clip.MP4.jpg.
                String name = new File(videoPath).getName().replaceFirst("\\.mp4$", "") + ".jpg";
                final File file = new File(rootPath, name);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // The stream creates the file before any frame is read, so every failure, a null
                // frame included, lands in the catch, which deletes the file after the stream has
                // closed.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    retriever.setDataSource(videoPath);
                    Bitmap frame = retriever.getFrameAtTime(0);
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                    return;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                // Reached only on success, after the stream has closed, so the listener gets a
                // complete file.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadImage(file);
                    }
                });
            }
        }).start();
    }
}
