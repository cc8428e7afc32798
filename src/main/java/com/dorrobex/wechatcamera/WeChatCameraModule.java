package com.dorrobex.wechatcamera;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatCameraModule extends UZModule {

    /**
     * Null while no overlay is inserted; record checks it and the closing callbacks reset it, so
     * each inserted view is removed from the window once.
     */
    private WeChatCustom weChatCustom;

    public WeChatCameraModule(UZWebView webView) {
        super(webView);
    }

    /**
     * 录制
     *
     * @param uzModuleContext
     */
    public void jsmethod_record(final UZModuleContext uzModuleContext) {
        // Script durations come in seconds and become milliseconds here, e.g. the defaults give
        // 2000 and 8000; WeChatCustom uses maxDuration as the record button's maximum and rejects
        // clips whose progress is at or below minDuration.
        int minDuration = uzModuleContext.optInt("minDuration", 2) * 1000;
        int maxDuration = uzModuleContext.optInt("maxDuration", 8) * 1000;
        boolean isBackCamera = uzModuleContext.optBoolean("isBackCamera", true);
        boolean isOpenCapture = uzModuleContext.optBoolean("isOpenCapture", true);
        boolean isOpenRecord = uzModuleContext.optBoolean("isOpenRecord", true);
        String recordTips = uzModuleContext.optString("recordTips");

        // The trailing slash matters because WeChatCustom appends file names such as
        // VIDEO_yyyyMMdd_HHmmss.mp4 directly onto this path.
        String saveRootPath = makeRealPath("fs://miniqupai/");

        File fileRoot = new File(saveRootPath);
        // The directory is created on every record call, so it comes back after clearCache has
        // deleted it.
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }

        // A second record call while an overlay is showing stops that overlay's camera and player
        // and removes it before the new one is inserted.
        if (weChatCustom != null) {
            weChatCustom.cleanRecordeView();
            removeViewFromCurWindow(weChatCustom);
            weChatCustom = null;
        }

        weChatCustom = new WeChatCustom(context());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        insertViewToCurWindow(weChatCustom, params);

        // video, capture and close each tear the overlay down before reporting, while onSuccess
        // and onError leave it on screen so the user can keep going.
        weChatCustom.initView(saveRootPath, minDuration, maxDuration, isBackCamera, isOpenCapture, isOpenRecord, recordTips, new WeChatCustom.IControlCallback() {
            @Override
            public void onSuccess() {
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "open");
                uzModuleContext.success(ret, false);
            }

            @Override
            public void onError(String msg) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "msg", msg);
                uzModuleContext.error(ret, err, false);
            }

            @Override
            public void onVideo(String savePath, String saveThum, int duration) {
                // Clearing the field before reporting means a later record call finds nothing left
                // to remove.
                weChatCustom.cleanRecordeView();
                removeViewFromCurWindow(weChatCustom);
                weChatCustom = null;

                JSONObject videoObject = new JSONObject();
                setJSONObject(videoObject, "videoPath", savePath);
                setJSONObject(videoObject, "thumbnailPath", saveThum);
                setJSONObject(videoObject, "duration", duration);

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "video");
                setJSONObject(ret, "data", videoObject);
                uzModuleContext.success(ret, false);
            }

            @Override
            public void onCapture(String savePath) {
                weChatCustom.cleanRecordeView();
                removeViewFromCurWindow(weChatCustom);
                weChatCustom = null;

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "capture");
                setJSONObject(ret, "capturePath", savePath);
                uzModuleContext.success(ret, false);
            }

            @Override
            public void onClose() {
                weChatCustom.cleanRecordeView();
                removeViewFromCurWindow(weChatCustom);
                weChatCustom = null;

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "close");
                uzModuleContext.success(ret, false);
            }

            @Override
            public void onPermission() {
                // Only asks for microphone permission with request code 2; nothing here retries
                // the recording, so the user must long-press again after granting it.
                ActivityCompat.requestPermissions(activity(), new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            }
        });
    }

    /**
     * 获取缓存大小
     *
     * @param uzModuleContext
     */
    public void jsmethod_getCacheSize(final UZModuleContext uzModuleContext) {

        String saveRootPath = makeRealPath("fs://miniqupai/");

        File fileRoot = new File(saveRootPath);
        // The value from FileUtils.getDirSize is passed on unchanged, only formatted with two
        // decimals as a string, e.g. 1.5 becomes "1.50".
        double fileSize = FileUtils.getDirSize(fileRoot);

        DecimalFormat sizeFormat = new DecimalFormat("0.00");
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "cacheSize", sizeFormat.format(fileSize));

        uzModuleContext.success(ret, true);
    }

    /**
     * 清除缓存
     *
     * @param uzModuleContext
     */
    public void jsmethod_clearCache(final UZModuleContext uzModuleContext) {
        String saveRootPath = makeRealPath("fs://miniqupai/");
        File fileRoot = new File(saveRootPath);
        // Hands the whole cache root to FileUtils.deleteDir; record recreates the root with mkdirs
        // before it is used again.
        FileUtils.deleteDir(fileRoot);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);

        uzModuleContext.success(ret, true);
    }

    /**
     * Skips empty keys and null values, so a missing path leaves its key out of the result instead
     * of storing null; a JSONException is only printed.
     */
    private void setJSONObject(JSONObject obj, String key, Object value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            try {
                obj.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
