package com.dorrobex.wechatcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrobex.wechatcamera.widget.BDCloudVideoView;
import com.miracles.camera.CameraView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Calls the module as the engine does and drives its overlay with touches, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeChatCameraModuleTest.FileImageDecoder.class)
public class WeChatCameraModuleTest {

    /**
     * Stands for the device's image decoder: Robolectric's legacy graphics decode no file
     * descriptor on SDK 35, which ImageView.setImageURI needs.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
        }
    }

    private Activity activity;
    private WeChatCameraModule module;
    private final List<JSONObject> rets = new ArrayList<>();
    private final List<JSONObject> errs = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        module = new WeChatCameraModule(new UZWebView(activity));
    }

    private UZModuleContext call(String params) throws Exception {
        return new UZModuleContext(new JSONObject(params), new UZModuleContext.Callback() {
            @Override
            public void onResult(JSONObject ret, JSONObject err, boolean delete) {
                rets.add(ret);
                errs.add(err);
            }
        });
    }

    /** Opens the overlay and waits for the camera, which starts after 400 ms. */
    private void record(String params) throws Exception {
        module.jsmethod_record(call(params));
        idle(500);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private JSONObject lastRet() {
        return rets.get(rets.size() - 1);
    }

    private String lastError() throws Exception {
        return errs.get(errs.size() - 1).getString("msg");
    }

    private File cacheDir() {
        return new File(module.makeRealPath("fs://miniqupai/"));
    }

    private String[] cacheFiles() {
        String[] names = cacheDir().list();
        return names == null ? new String[0] : names;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Holds a finger down on the view, or at its centre when it is the whole screen, for ms. */
    private void press(View v, float x, float y, long ms) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void pressRecordButton(long ms) {
        press(view(R.id.record_controller), 10, 10, ms);
    }

    private void tapScreen() {
        View screen = activity.getWindow().getDecorView();
        press(screen, screen.getWidth() / 2f, screen.getHeight() / 2f, 50);
        idle(400);
    }

    private void assertOverlayRemoved() {
        assertNull(view(R.id.ll_recorder));
    }

    @Test
    public void cacheSizeCountsTheFolderAndClearCacheEmptiesIt() throws Exception {
        File sub = new File(cacheDir(), "sub");
        assertTrue(sub.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(sub, "a.mp4"))) {
            out.write(new byte[1024 * 1024 + 512 * 1024]);
        }

        module.jsmethod_getCacheSize(call("{}"));
        assertEquals("{\"status\":true,\"cacheSize\":\"1.50\"}", lastRet().toString());

        module.jsmethod_clearCache(call("{}"));
        assertEquals("{\"status\":true}", lastRet().toString());
        assertFalse(cacheDir().exists());

        module.jsmethod_getCacheSize(call("{}"));
        assertEquals("0.00", lastRet().getString("cacheSize"));
    }
}
