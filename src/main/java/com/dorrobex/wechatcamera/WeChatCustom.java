/*
 * Builds a full-screen overlay with a camera preview and one button: a tap takes a photo and a
 * long press records an MP4. It then switches to a preview pane that loops the clip or shows the
 * picture, with back and send controls. initView must be called once after construction; it
 * inflates the layout, wires the button and camera callbacks, and starts the camera 400 ms later.
 * lastSavePath is the shared state that the capture callbacks set and the player, back and send
 * read. Results go out through IControlCallback.
 */
package com.dorrobex.wechatcamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.wechatcamera.widget.BDCloudVideoView;
import com.miracles.camera.CameraView;
import com.miracles.camera.LogsKt;
import com.miracles.codec.camera.AudioDevice;
import com.miracles.codec.camera.CapturePictureHandler;
import com.miracles.codec.camera.Mp4Muxer;
import com.miracles.codec.camera.Mp4MuxerHandler;
import com.miracles.codec.camera.PreviewSizesHandler;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class WeChatCustom extends FrameLayout {

    private FrameLayout frameLayout;
    private ImageView imageView;
    private RelativeLayout llRecorder;
    private CheckBox mCameraSwitch;
    private WXRecordButton wxRecordButton;
    private ImageView mRecodeBack;
    private TextView mRecordTips;
    private CameraView mCameraView;

    private RelativeLayout llPlayer;
    private BDCloudVideoView videoView;
    private ImageView mPlayerBack;
    private TextView mPlayerSend;

    private IControlCallback mCallback;
    /**
     * Path of the latest photo or video; each new capture overwrites it, and back, send and the
     * short-clip check all act on whatever it holds at that moment.
     */
    private String lastSavePath;
    /**
     * Latest progress from the record button, compared against minDuration when recording stops;
     * it is reset only on the too-short path.
     */
    private int currentTime;
    /**
     * View size cached on the first global layout and used to size the camera preview; it stays 0
     * until that layout has happened.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    /**
     * Counts player errors across every video this view shows, which caps the automatic rebuilds.
     */
    private int playErrorCount = 0;

    public WeChatCustom(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        // Prepares SoundPlayer so the tap handler can play sound 1 when a photo is taken.
        SoundPlayer.init(context);
        // The listener removes itself after the first layout, so later size changes are not picked
        // up.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mViewWidth = getWidth();
                mViewHeight = getHeight();
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Consuming every touch stops taps from reaching the web view underneath; showPlayer later
        // replaces this listener with one that also feeds a gesture detector.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * minDuration and maxDuration arrive in milliseconds from the module; rootPath must end with a
     * separator because file names are appended to it.
     */
    public void initView(final String rootPath, final int minDuration, int maxDuration, boolean isBackCamera, boolean enableCapture, boolean enableRecord, String tips, IControlCallback callback) {
        mCallback = callback;
        View v = LayoutInflater.from(getContext()).inflate(R.layout.activity_recorder_player, null);
        addView(v);

        // Slides the inflated content up from one parent height below into place over 300 ms;
        // closeAnimation runs the reverse.
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);
        ta.setDuration(300);
        v.setAnimation(ta);

        llRecorder = findViewById(R.id.ll_recorder);
        mCameraView = findViewById(R.id.cameraView);
        mCameraSwitch = findViewById(R.id.record_camera_switcher);
        wxRecordButton = findViewById(R.id.record_controller);
        mRecodeBack = findViewById(R.id.recode_back);
        mRecordTips = findViewById(R.id.recode_tips);


        llPlayer = findViewById(R.id.ll_player);
        frameLayout = findViewById(R.id.frameLayout);
        mPlayerBack = findViewById(R.id.player_back);
        mPlayerSend = findViewById(R.id.player_send);


        //切换前后摄像头
        mCameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between facing 1 and 0, the same values the startup runnable uses, where
                // isBackCamera selects 1.
                if (mCameraView.getFacing() == 1) {
                    mCameraView.setFacing(0);
                } else {
                    mCameraView.setFacing(1);
                }
            }
        });

        //返回按钮
        mRecodeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClose is raised only when the slide-out ends, and the module then stops the
                // camera and removes this view.
                closeAnimation(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCallback.onClose();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        });

        //点击录制功能
        wxRecordButton.setMax(maxDuration);
        wxRecordButton.setEnableRecord(enableRecord);
        wxRecordButton.setEnableCapture(enableCapture);
        wxRecordButton.setGestureListener(new WXRecordButton.GestureListener() {
            @Override
            public void onClick() {
                SoundPlayer.playSound(1);
                mCameraView.takePicture();
            }

            @Override
            public void onLongPressStart() {
                // Without microphone access the press reports an error, asks the owner to request
                // the permission and starts no recording; the end handlers check isRecordingFrame,
                // so they do nothing for this aborted press.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    mCallback.onError("没有开启音频录制权限!");
                    mCallback.onPermission();
                    return;
                }

                // Back, switch and tips are hidden while recording and made visible again in
                // onStopRecordingFrame.
                mRecodeBack.setVisibility(View.GONE);
                mCameraSwitch.setVisibility(View.GONE);
                mRecordTips.setVisibility(View.GONE);
                mCameraView.startRecord();
            }

            @Override
            public void onLongPressEnd() {
                if (mCameraView.isRecordingFrame()) {
                    mCameraView.stopRecord();
                }
            }

            @Override
            public void onLongPressForceOver() {
                if (mCameraView.isRecordingFrame()) {
                    mCameraView.stopRecord();
                }
            }

            @Override
            public void onProgress(int currentTime) {
                // Kept for the short-clip check when recording stops.
                WeChatCustom.this.currentTime = currentTime;
            }
        });


        //视频录制的监听回调
        mCameraView.addCallback(new Mp4MuxerHandler() {
            @Override
            public Mp4Muxer createMp4Muxer(final int width, final int height) {
                // Names the file after the local time to the second, as rootPath +
                // VIDEO_yyyyMMdd_HHmmss.mp4; two recordings in the same second would get the same
                // name.
                DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date now = new Date();
                String timestamp = df.format(now);
                lastSavePath = rootPath + "VIDEO_" + timestamp + ".mp4";
                Mp4Muxer.Params p = new Mp4Muxer.Params();
                p.setPath(lastSavePath);
                // Width and height are swapped and halved, so a 1920x1080 frame gives a 540x960
                // output.
                p.setWidth(height / 2);
                p.setHeight(width / 2);
                // 2160 * 1920 = 4147200 bits per second, fixed whatever the output size.
                p.setVideoBitrate(2160 * 1920);

                AudioDevice.Params a = new AudioDevice.Params();
                AudioDevice audioDevice = AudioDevice.Companion.create(a);
                return new Mp4Muxer(getContext(), p, audioDevice);
            }

            @Override
            public void onStopRecordingFrame(CameraView cameraView, long recordingTimeMs) {
                super.onStopRecordingFrame(cameraView, recordingTimeMs);

                // View changes are posted to the main-looper handler instead of being made
                // directly in this callback.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecodeBack.setVisibility(View.VISIBLE);
                        mCameraSwitch.setVisibility(View.VISIBLE);
                        mRecordTips.setVisibility(View.VISIBLE);
                    }
                });

                // At or below the minimum counts as too short, e.g. minDuration 2000 with progress
                // 2000 is rejected; the file is deleted, the counter reset and onError sent, and
                // the overlay stays on the recorder.
                if (currentTime <= minDuration) {
                    File file = new File(lastSavePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    currentTime = 0;
                    mCallback.onError("录制视频时长太短!");
                    return;
                }

                // The video preview opens 200 ms after the stop callback.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPlayer("Video");
                    }
                }, 200);
            }
        });


        //图片拍照的回调
        mCameraView.addCallback(new CapturePictureHandler(rootPath) {
            @Override
            public void onPictureCapturedResult(CameraView cameraView, String path, Throwable throwable) {
                super.onPictureCapturedResult(cameraView, path, throwable);
                LogsKt.logMED("devlog", "devlog>>" + path);
                // The path is stored whether or not throwable is set, and the image preview is
                // then built from it on the main thread.
                lastSavePath = path;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPlayer("Pic");
                    }
                });
            }
        });


        //调整预览的尺寸
        mCameraView.addCallback(new PreviewSizesHandler() {
            @Override
            public void onPreviewSizes(CameraView cameraView, final int width, final int height) {
                super.onPreviewSizes(cameraView, width, height);
                LogsKt.logMED("devlog", "devlog>>onPreviewSizes " + width + "  " + height);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Fills the cached view height and scales the width by the preview's
                            // height/width ratio, multiplying first to keep integer precision,
                            // e.g. a view height of 1920 with a 1920x1080 preview gives 1920 *
                            // 1080 / 1920 = 1080.
                            int tempWidth = mViewHeight * height / width;
                            LogsKt.logMED("devlog", "devlog>>onPreviewSizes 屏幕大小 " + mViewWidth + "  " + mViewHeight + "   tempWidth: " + tempWidth);
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCameraView.getLayoutParams();
                            lp.width = tempWidth;
                            lp.height = mViewHeight;
                            mCameraView.setLayoutParams(lp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Starts in recorder mode, with the player pane hidden and empty.
        showRecoder();

        if (!TextUtils.isEmpty(tips)) {
            mRecordTips.setText(tips);
        } else {
            mRecordTips.setText("轻触拍照，按住摄像");
        }

        mPlayerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back discards the capture by deleting its file, then returns to the recorder.
                File file = new File(lastSavePath);
                if (file.exists()) {
                    file.delete();
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRecoder();
                    }
                });

            }
        });

        mPlayerSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //文件已经保存,此处更新媒体库
                Uri localUri = Uri.parse("file://" + lastSavePath);
                Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                getContext().sendBroadcast(scannerIntent);

                // Only an mp4 suffix selects the video branch; any other path is reported as a
                // photo.
                if (lastSavePath.endsWith("mp4")) {
                    // The duration is read from the player before thumbnail extraction starts, and
                    // is passed with the thumbnail to onVideo once the slide-out ends.
                    final int duration = videoView.getDuration();
                    MediaUtils.getImageForVideo(rootPath, lastSavePath, new MediaUtils.OnLoadVideoImageListener() {
                        @Override
                        public void onLoadImage(final File file) {

                            closeAnimation(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mCallback.onVideo(lastSavePath, file.getPath(), duration);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });


                        }
                    });

                } else {
                    closeAnimation(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mCallback.onCapture(lastSavePath);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }

            }
        });

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The camera opens 400 ms after initView, and the result of start decides between
                // onSuccess and onError.
                if (isBackCamera) {
                    mCameraView.setFacing(1);
                } else {
                    mCameraView.setFacing(0);
                }

                boolean cameraEnable = mCameraView.start();
                if (cameraEnable) {
                    mCallback.onSuccess();
                } else {
                    mCallback.onError("启动相机预览失败!");
                }

            }
        }, 400);
    }

    private void showRecoder() {
        llRecorder.setVisibility(View.VISIBLE);
        llPlayer.setVisibility(View.GONE);

        // Emptying frameLayout and releasing the player drops the preview built by showPlayer; the
        // touch listener that showPlayer installed stays in place.
        frameLayout.removeAllViews();
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release();
            videoView = null;
        }
    }

    private void showPlayer(String type) {
        llRecorder.setVisibility(View.GONE);
        llPlayer.setVisibility(View.VISIBLE);
        // Both branches empty frameLayout first, so only one preview view is attached at a time.
        frameLayout.removeAllViews();
        if ("Video".equals(type)) {
            if (videoView != null) {
                videoView.stopPlayback();
                videoView.release();
                videoView = null;
            }

            // A new player is built on every call, including the error retries below.
            videoView = new BDCloudVideoView(getContext());
            final GestureDetector gestureDetector = new GestureDetector(getContext(), new CustomGestureListener());
            // Single taps, detected by CustomGestureListener, show or hide the back and send
            // controls; every touch is still consumed.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            frameLayout.addView(videoView);
            videoView.setAspectRatio(BDCloudVideoView.AR_ASPECT_FILL_PARENT);
            videoView.setVideoPath(lastSavePath);
            videoView.setLooping(true);
            // Playback starts from the prepared callback and loops until showRecoder or
            // cleanRecordeView releases the player.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    iMediaPlayer.start();
                }
            });

            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                    // Each error schedules a full rebuild 200 ms later until the count passes 3:
                    // errors seen at counts 0 to 3 retry, so there are at most four rebuilds, and
                    // the fifth error is swallowed.
                    if (playErrorCount > 3) {
                        return true;
                    }
                    playErrorCount++;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPlayer("Video");
                        }
                    }, 200);
                    return true;
                }
            });

            videoView.start();
        } else {
            imageView = new ImageView(getContext());
            final GestureDetector gestureDetector = new GestureDetector(getContext(), new CustomGestureListener());
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
            // CENTER_CROP fills the pane and crops what overflows while keeping the picture's
            // proportions.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            frameLayout.addView(imageView, params);

            imageView.setImageURI(Uri.fromFile(new File(lastSavePath)));
        }
    }

    /**
     * Stops playback and the camera and drops both references; the module calls this before
     * removing the view.
     */
    public void cleanRecordeView() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release();
        }

        if (mCameraView != null) {
            mCameraView.stop();
        }
        mCameraView = null;
        videoView = null;
    }

    /**
     * onSingleTapConfirmed fires only when a tap is not followed by a second tap, so a double tap
     * does not toggle the controls.
     */
    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mPlayerBack.getVisibility() == View.VISIBLE) {
                mPlayerBack.setVisibility(View.GONE);
                mPlayerSend.setVisibility(View.GONE);
            } else {
                mPlayerBack.setVisibility(View.VISIBLE);
                mPlayerSend.setVisibility(View.VISIBLE);
            }

            return true;
        }
    }

    /**
     * Slides the whole view down by one parent height over 300 ms and hides it; callers report
     * their result from the listener's onAnimationEnd, so results arrive after the slide-out.
     */
    private void closeAnimation(Animation.AnimationListener listener) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
        ta.setDuration(300);
        ta.setAnimationListener(listener);
        setAnimation(ta);
        setVisibility(View.GONE);
    }

    /**
     * onSuccess or onError follows the camera start; onError is also sent for short clips and
     * missing microphone access, with onPermission to ask for that access; onClose, onVideo or
     * onCapture is sent when the user leaves the overlay.
     */
    public interface IControlCallback {

        void onSuccess();

        void onError(String msg);

        void onClose();

        void onVideo(String vPath, String thumbPath, int duration);

        void onCapture(String path);

        void onPermission();
    }

    /**
     * Field initializers run before the constructor body, so this main-looper handler is ready
     * during construction even though it is declared last.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
}
