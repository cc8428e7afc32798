/*
 * Turns touches into GestureListener calls through two runnables on the view's handler.
 * ACTION_DOWN posts longPressRunnable after the long-press timeout; it starts the recording and
 * posts progressRunnable, which updates progress every 50 ms and re-posts itself until max.
 * ACTION_UP or ACTION_CANCEL then ends the recording, or, on ACTION_UP with capture on and no long
 * press fired, reports a click. The flags longPressed and recording carry state between these
 * callbacks, and onDraw reads recording and progress. The listener must be set before the first
 * touch, because every path calls it without a check.
 */
package com.dorrobex.wechatcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The record button: a grey ring around a white disc. A tap takes a picture; a press held past the
 * long-press timeout records, the ring growing and filling with progress until release or the max.
 * Progress and max are in milliseconds.
 */
public class WXRecordButton extends View {

    /**
     * About 20 onProgress calls per second of recording.
     */
    private static final int PROGRESS_INTERVAL = 50;

    public interface GestureListener {

        void onClick();

        void onLongPressStart();

        void onLongPressEnd();

        void onLongPressForceOver();

        void onProgress(int currentTime);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final int ringWidth;
    private final int progressWidth;
    private GestureListener gestureListener;
    /**
     * Stays 0 until setMax, and with 0 progress clamps to 0, so the first tick ends the recording.
     */
    private int max;
    private int progress;
    private boolean enableRecord;
    private boolean enableCapture;
    /**
     * True once the timeout fires, even with recording off, so that the release reports no click.
     */
    private boolean longPressed;
    private boolean recording;
    private long recordStart;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (!enableRecord) {
                return;
            }
            recording = true;
            recordStart = SystemClock.uptimeMillis();
            gestureListener.onLongPressStart();
            postDelayed(progressRunnable, PROGRESS_INTERVAL);
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // With max 3000, a tick at 3020 ms clamps progress to 3000 and ends the recording.
            // recording is false before the listener runs, so the later release neither ends it a
            // second time nor clicks, as longPressed is set.
            if (progress >= max) {
                recording = false;
                gestureListener.onLongPressForceOver();
                reset();
            } else {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public WXRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = getResources().getDimensionPixelSize(R.dimen.camera_dp10);
        progressWidth = getResources().getDimensionPixelSize(R.dimen.camera_dp6);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setEnableRecord(boolean enableRecord) {
        this.enableRecord = enableRecord;
    }

    public void setEnableCapture(boolean enableCapture) {
        this.enableCapture = enableCapture;
    }

    public void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release before the timeout cancels the long press, which makes the gesture a
                // tap.
                removeCallbacks(longPressRunnable);
                if (recording) {
                    recording = false;
                    // Progress is taken once more so the listener hears the true length: a release
                    // 1500 ms in gives onProgress(1500).
                    updateProgress();
                    gestureListener.onLongPressEnd();
                    reset();
                } else if (!longPressed && enableCapture && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    gestureListener.onClick();
                }
                return true;
            default:
                return true;
        }
    }

    private void updateProgress() {
        progress = (int) Math.min(SystemClock.uptimeMillis() - recordStart, max);
        gestureListener.onProgress(progress);
        invalidate();
    }

    private void reset() {
        removeCallbacks(progressRunnable);
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outer = Math.min(cx, cy);
        // While recording the ring takes the whole view and the disc shrinks inside it.
        float ring = recording ? outer : outer - ringWidth;
        // In both states the disc radius is outer - 2 * ringWidth. With outer 100 and ringWidth
        // 30, the idle ring is 70 with a disc of 40, and the recording ring is 100 with a disc of
        // 40.
        float disc = recording ? ring - 2 * ringWidth : ring - ringWidth;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.camera_video_gray));
        canvas.drawCircle(cx, cy, ring, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, disc, paint);

        // The max check keeps the sweep from dividing by zero.
        if (recording && max > 0) {
            // Half the stroke width keeps the stroke inside the ring's edge.
            float inset = progressWidth / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(progressWidth);
            paint.setColor(Color.rgb(0x1A, 0xAD, 0x19));
            arc.set(cx - ring + inset, cy - ring + inset, cx + ring - inset, cy + ring - inset);
            // -90 starts at the top, and progress 1500 of max 3000 sweeps 180 degrees clockwise.
            canvas.drawArc(arc, -90, 360f * progress / max, false, paint);
        }
    }
}
