/*
 * Drives a FrameAnimation with a self-rearming tick. Each tick advances the animation by one frame
 * duration and schedules the next tick after that duration in milliseconds. setSource stops any
 * running loop, loads the new source and restarts only if loading succeeded. draw renders the
 * animation with the given face geometry only while the timer is running.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

class RepeatTimer {


    boolean isReady() {
        return animation.isLoaded();
    }

    void setSource(String path) {
        stop();
        animation.load(path);
        if (animation.isLoaded()) {
            start();
        }

    }

    public RepeatTimer(Context context) {
        animation = new FrameAnimation(context);
    }

    private FrameAnimation animation;
    private boolean running = false;


    boolean isRunning() {
        return running;
    }

    /**
     * Clears any queued tick before sending one, so calling start again restarts a single tick
     * chain instead of adding a second one.
     */
    void start() {
        running = true;
        handler.removeCallbacks(tickTask);
        handler.removeMessages(MSG_TICK);
        handler.sendEmptyMessage(MSG_TICK);
    }

    /**
     * Removing both the posted runnable and the queued messages ends the chain, because each tick
     * is re-armed only through them.
     */
    void stop() {
        if (running) {
            running = false;

        }
        handler.removeCallbacks(tickTask);
        handler.removeMessages(MSG_TICK);

    }

    private final int MSG_TICK = 6000;
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // For example, a frame duration of 40 adds 40 to the elapsed time and posts the
                // next tick 40 ms later.
                case MSG_TICK: {
                    int duration = (int) animation.getFrameDuration();
                    animation.addElapsed(animation.getFrameDuration());
                    handler.postDelayed(tickTask, duration);
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Turns the delayed post back into a MSG_TICK message, so start and stop can cancel the tick
     * in either form.
     */
    private Runnable tickTask = new Runnable() {

        public void run() {
            handler.removeCallbacks(this);
            handler.sendEmptyMessage(MSG_TICK);

        }
    };

    /**
     * Draws nothing while stopped; all geometry is passed to FrameAnimation.draw unchanged.
     */
    void draw(Canvas canvas, int angle, int width, int height, int faceW, int faceH,
              int[] eye1, int[] eye2, int[] nose, RectF faceFrame) {
        if (running) {
            animation.draw(canvas, angle, width, height, faceW, faceH, eye1, eye2, nose,
                    faceFrame);
        }
    }

}
