/*
 * Calls WeChatCameraModule's jsmethods as the engine would and then plays the user. Synthetic
 * MotionEvents go to record_controller and the screen, and performClick to the overlay's buttons,
 * while idle advances Robolectric's paused main looper. Each callback's ret and err go into rets
 * and errs, which the assertions read from the end or count. The tests rest on timing: presses are
 * held for set lengths, and a video thumbnail arrives from a background thread, so the waits and
 * hold lengths decide what the module has done before each assertion.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
        /**
         * Reads the descriptor as a stream and hands it to the stream overload with an 8 KB
         * scratch buffer.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
        }
    }

    private Activity activity;
    private WeChatCameraModule module;
    /**
     * rets and errs grow in step, one entry per callback, and are never cleared, so a test that
     * calls record twice sees both overlays' reports.
     */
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
        // 500 ms leaves 100 ms past the camera's start.
        idle(500);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private JSONObject lastRet() {
        return rets.get(rets.size() - 1);
    }

    private String lastError() throws Exception {
        // Assumes the latest callback carried an err with a msg.
        return errs.get(errs.size() - 1).getString("msg");
    }

    private File cacheDir() {
        return new File(module.makeRealPath("fs://miniqupai/"));
    }

    private String[] cacheFiles() {
        String[] names = cacheDir().list();
        // list gives null when the folder is missing, before any capture or after clearCache, so
        // the counts read 0.
        return names == null ? new String[0] : names;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Holds a finger down on the view, or at its centre when it is the whole screen, for ms. */
    private void press(View v, float x, float y, long ms) {
        long down = SystemClock.uptimeMillis();
        // Both events share one down time, so they form one gesture. idle in between moves
        // Robolectric's clock, which SystemClock.uptimeMillis reads, so the button's timeout and
        // progress runnables fire during the hold.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void pressRecordButton(long ms) {
        // (10, 10) lies inside the button, whose touch handling ignores position anyway.
        press(view(R.id.record_controller), 10, 10, ms);
    }

    private void tapScreen() {
        View screen = activity.getWindow().getDecorView();
        press(screen, screen.getWidth() / 2f, screen.getHeight() / 2f, 50);
        idle(400);
    }

    private void assertOverlayRemoved() {
        // findViewById gives null once the overlay has left the view hierarchy.
        assertNull(view(R.id.ll_recorder));
    }

    @Test
    public void recordOpensTheCameraAndReportsWhenItCannot() throws Exception {
        record("{}");
        assertEquals("{\"status\":true,\"evenType\":\"open\"}", lastRet().toString());
        assertEquals(View.VISIBLE, view(R.id.ll_recorder).getVisibility());

        // With CAMERA denied, CameraView.start fails, and the module answers with status false and
        // its camera error message.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        record("{}");
        assertFalse(lastRet().getBoolean("status"));
        assertEquals("启动相机预览失败!", lastError());
    }

    @Test
    public void tapTakesAPhotoAndSendReportsIt() throws Exception {
        // With isOpenCapture false, a tap writes no file.
        record("{\"isOpenCapture\":false}");
        pressRecordButton(50);
        idle(100);
        assertEquals(0, cacheFiles().length);

        // A second record call, now with the defaults, lets the tap take a photo.
        record("{}");
        pressRecordButton(50);
        idle(100);
        String[] files = cacheFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".jpg"));
        assertEquals(View.VISIBLE, view(R.id.ll_player).getVisibility());
        assertTrue(((ViewGroup) view(R.id.frameLayout)).getChildAt(0) instanceof ImageView);

        view(R.id.player_send).performClick();
        // The capture report arrives during the click itself, and the 400 ms idle then lets the
        // overlay's removal run.
        assertEquals(2, rets.size());
        idle(400);
        assertEquals("capture", lastRet().getString("evenType"));
        assertEquals(new File(cacheDir(), files[0]).getPath(), lastRet().getString("capturePath"));
        assertOverlayRemoved();
    }

    @Test
    public void longPressRecordsAVideoAndSendReportsIt() throws Exception {
        // Every data source now lasts 3000 ms and prepares with no delay, and that length becomes
        // the reported duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        record("{}");
        // 3500 ms passes the long-press timeout and leaves a recording long enough to keep.
        pressRecordButton(3500);
        assertEquals(View.GONE, view(R.id.recode_back).getVisibility());
        idle(300);
        String[] files = cacheFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].matches("VIDEO_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(View.VISIBLE, view(R.id.ll_player).getVisibility());
        assertTrue(((ViewGroup) view(R.id.frameLayout)).getChildAt(0) instanceof BDCloudVideoView);

        String videoPath = new File(cacheDir(), files[0]).getPath();
        // Gives the retriever a frame at time 0 for this file. Without it no thumbnail is written
        // and send never reports.
        ShadowMediaMetadataRetriever.addFrame(videoPath, 0, Bitmap.createBitmap(24, 32, Bitmap.Config.ARGB_8888));
        view(R.id.player_send).performClick();
        // The thumbnail is made on a background thread, so each round sleeps in real time for that
        // thread and idles the looper for the posted listener. The loop gives up after 100 rounds.
        for (int i = 0; i < 100 && rets.size() < 2; i++) {
            Thread.sleep(20);
            idle(100);
        }
        JSONObject data = lastRet().getJSONObject("data");
        assertEquals("video", lastRet().getString("evenType"));
        assertEquals(videoPath, data.getString("videoPath"));
        assertEquals(3000, data.getInt("duration"));
        File thumbnail = new File(data.getString("thumbnailPath"));
        assertEquals(cacheDir(), thumbnail.getParentFile());
        assertTrue(thumbnail.length() > 0);
        assertOverlayRemoved();
    }

    @Test
    public void aVideoThatCannotBeOpenedIsTriedFourTimesMore() throws Exception {
        // No media info is given to ShadowMediaPlayer here, so the preview player cannot open the
        // file.
        record("{}");
        pressRecordButton(3500);
        idle(300);
        Set<View> players = new HashSet<>();
        // Samples the player view every 100 ms over 2 s. Five distinct views are the first try
        // plus four retries.
        for (int i = 0; i < 20; i++) {
            players.add(((ViewGroup) view(R.id.frameLayout)).getChildAt(0));
            idle(100);
        }
        assertEquals(5, players.size());
    }

    @Test
    public void recordingStopsAtMaxDurationAndNotWhenRecordIsOff() throws Exception {
        record("{\"isOpenRecord\":false}");
        // With isOpenRecord false, a 3000 ms hold writes nothing and the recorder stays up.
        pressRecordButton(3000);
        idle(300);
        assertEquals(0, cacheFiles().length);
        assertEquals(View.VISIBLE, view(R.id.ll_recorder).getVisibility());

        record("{\"minDuration\":1,\"maxDuration\":3}");
        // The finger never lifts: 4000 ms covers the timeout and the 3 s maximum, so the maximum
        // alone ends and saves the recording.
        long down = SystemClock.uptimeMillis();
        view(R.id.record_controller).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(4000);
        assertEquals(1, cacheFiles().length);
        assertEquals(View.VISIBLE, view(R.id.ll_player).getVisibility());
    }

    @Test
    public void tooShortARecordingIsDeleted() throws Exception {
        record("{}");
        // 1500 ms held, less the long-press timeout, leaves a recording under the default minimum,
        // so it is deleted with an error message.
        pressRecordButton(1500);
        idle(300);
        assertEquals("录制视频时长太短!", lastError());
        assertEquals(0, cacheFiles().length);
        assertEquals(View.VISIBLE, view(R.id.ll_recorder).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.recode_back).getVisibility());
    }

    @Test
    public void longPressWithoutAudioPermissionAsksForIt() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        record("{}");
        // A long press without audio permission gives an error, a permission request that the
        // Activity records, and no file.
        pressRecordButton(3000);
        assertEquals("没有开启音频录制权限!", lastError());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void backOnTheRecorderCloses() throws Exception {
        record("{}");
        view(R.id.recode_back).performClick();
        idle(400);
        // Compares whole strings, so the key order in the ret matters too.
        assertEquals("{\"status\":true,\"evenType\":\"close\"}", lastRet().toString());
        assertOverlayRemoved();
    }

    @Test
    public void backOnThePreviewDeletesTheFileAndTapsToggleTheButtons() throws Exception {
        record("{}");
        pressRecordButton(50);
        idle(100);

        // Each tap on the preview flips the back and send buttons between gone and visible.
        tapScreen();
        assertEquals(View.GONE, view(R.id.player_back).getVisibility());
        assertEquals(View.GONE, view(R.id.player_send).getVisibility());
        tapScreen();
        assertEquals(View.VISIBLE, view(R.id.player_back).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.player_send).getVisibility());

        // Back from the preview deletes the photo and returns to the recorder.
        view(R.id.player_back).performClick();
        idle(100);
        assertEquals(0, cacheFiles().length);
        assertEquals(View.VISIBLE, view(R.id.ll_recorder).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_player).getVisibility());
    }

    @Test
    public void switcherTogglesTheFacing() throws Exception {
        record("{\"isBackCamera\":false}");
        CameraView camera = (CameraView) view(R.id.cameraView);
        // isBackCamera false gives facing 0, and each switcher click flips it between 0 and 1.
        assertEquals(0, camera.getFacing());
        view(R.id.record_camera_switcher).performClick();
        assertEquals(1, camera.getFacing());
        view(R.id.record_camera_switcher).performClick();
        assertEquals(0, camera.getFacing());
    }

    @Test
    public void cacheSizeCountsTheFolderAndClearCacheEmptiesIt() throws Exception {
        File sub = new File(cacheDir(), "sub");
        assertTrue(sub.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(sub, "a.mp4"))) {
            // 1.5 MB, or 1572864 bytes, inside a subfolder, so the size must count nested files.
            out.write(new byte[1024 * 1024 + 512 * 1024]);
        }

        module.jsmethod_getCacheSize(call("{}"));
        // Two decimals: 1.5 shows as 1.50.
        assertEquals("{\"status\":true,\"cacheSize\":\"1.50\"}", lastRet().toString());

        module.jsmethod_clearCache(call("{}"));
        assertEquals("{\"status\":true}", lastRet().toString());
        assertFalse(cacheDir().exists());

        module.jsmethod_getCacheSize(call("{}"));
        // With the folder gone, its size is that of a missing path, which is 0.
        assertEquals("0.00", lastRet().getString("cacheSize"));
    }
}
