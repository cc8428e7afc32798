/*
 * Pairs a per-file IMediaPlayer with a SurfaceView child whose holder arrives and leaves through
 * SurfaceHolder.Callback, and whichever of player and surface comes second attaches the display.
 * setVideoPath prepares asynchronously, and start before that only arms startWhenPrepared, which
 * onPrepared honours. Once prepared, onMeasure sizes the surface from the video's dimensions and
 * aspectRatio. After release, prepared is false, so start and stopPlayback leave the player alone
 * and getDuration gives -1.
 */
package com.dorrobex.wechatcamera.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays one video file on a surface inside this view through an IMediaPlayer. The aspect ratio
 * decides whether the whole video fits inside the view or fills it and is cropped.
 */
public class BDCloudVideoView extends FrameLayout implements SurfaceHolder.Callback {

    public static final int AR_ASPECT_FIT_PARENT = 0;
    public static final int AR_ASPECT_FILL_PARENT = 1;

    private final SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private IMediaPlayer player;
    private boolean prepared;
    /**
     * Not cleared by release or setVideoPath, so after start a newly set path also starts once
     * prepared.
     */
    private boolean startWhenPrepared;
    /**
     * Kept so that players created by later setVideoPath calls loop too.
     */
    private boolean looping;
    private int aspectRatio = AR_ASPECT_FIT_PARENT;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;

    public BDCloudVideoView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // Centred, so a surface measured larger or smaller than this view is offset evenly on both
        // sides.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    /**
     * Opens the file and prepares it in the background. The listeners hear of it later, so they
     * may be set after this call.
     */
    public void setVideoPath(String path) {
        // Frees the previous player first and clears prepared, so at most one player is held.
        release();
        final IMediaPlayer mp = new AndroidMediaPlayer();
        player = mp;
        // surfaceHolder is null until the surface exists, and surfaceCreated attaches it then.
        mp.setDisplay(surfaceHolder);
        mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                prepared = true;
                // The video size is now known, so onMeasure can size the surface.
                requestLayout();
                if (startWhenPrepared) {
                    iMediaPlayer.start();
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(iMediaPlayer);
                }
            }
        });
        mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                // With no listener this returns false, which tells the player the error went
                // unhandled.
                return onErrorListener != null && onErrorListener.onError(iMediaPlayer, what, extra);
            }
        });
        try {
            mp.setDataSource(path);
            mp.setLooping(looping);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Posted rather than called, so a listener set just after setVideoPath still hears of
            // the failure.
            post(new Runnable() {
                @Override
                public void run() {
                    if (onErrorListener != null) {
                        onErrorListener.onError(mp, 1, 0);
                    }
                }
            });
        }
    }

    public void start() {
        startWhenPrepared = true;
        // Before preparation this only arms startWhenPrepared.
        if (prepared) {
            player.start();
        }
    }

    public void stopPlayback() {
        startWhenPrepared = false;
        if (prepared) {
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The video's length in milliseconds once prepared, else -1.
     */
    public int getDuration() {
        return prepared ? (int) player.getDuration() : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until the video size is known, the surface keeps the full size that super gave it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!prepared || player.getVideoWidth() <= 0 || player.getVideoHeight() <= 0) {
            return;
        }
        float scaleX = (float) getMeasuredWidth() / player.getVideoWidth();
        float scaleY = (float) getMeasuredHeight() / player.getVideoHeight();
        // With the view at 1080x1920 and the video at 640x480, scaleX is 1.6875 and scaleY is 4,
        // so fit gives 1080x810 and fill gives 2560x1920.
        float scale = aspectRatio == AR_ASPECT_FILL_PARENT ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        surfaceView.measure(MeasureSpec.makeMeasureSpec((int) (player.getVideoWidth() * scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (player.getVideoHeight() * scale), MeasureSpec.EXACTLY));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept for the players that setVideoPath creates later.
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            // Detached so the player no longer draws to a surface that is going away.
            player.setDisplay(null);
        }
    }
}
