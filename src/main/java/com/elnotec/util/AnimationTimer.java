/*
 * Drives a value from a start to an end over a set duration by ticking a java.util.Timer at a
 * target frame rate. start builds a fresh Timer and task. Each run of the task advances a tick
 * counter, turns it into progress between 0 and 1, posts an AnimationState to the Handler and
 * calls the listener. This goes on until progress passes 1 and animationComplete cancels the
 * timer, or stop cancels it early. The task copies frame rate, duration and values when start
 * creates it, so setters only affect the next start. Tick and end callbacks run on the Timer's
 * background thread.
 */
package com.elnotec.util;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class AnimationTimer {

    private int targetFPS;
    private int duration;
    private boolean infinite;
    private float startValue;
    private float endValue;

    private AnimationTimerListener listener;
    private Handler handler;

    private Timer timer;
    private boolean active;

    public AnimationTimer(Handler h, int targetFramerate, int msDuration, float startValue, float endValue, boolean infinite) {
        this.handler = h;
        this.timer = null;
        this.listener = null;
        this.targetFPS = targetFramerate;
        this.startValue = startValue;
        this.endValue = endValue;
        this.duration = msDuration;
        this.infinite = infinite;
        this.active = false;
    }

    public void setHandler(Handler h) {
        this.handler = h;
    }

    public void setAnimationTimerListener(AnimationTimerListener listener) {
        this.listener = listener;
    }

    public void setTargetFramerate(int fps) {
        this.targetFPS = fps;
    }

    public void setDuration(int msDuration) {
        this.duration = msDuration;
    }

    public void setStartValue(float startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(float endValue) {
        this.endValue = endValue;
    }

    public void start() {
        if (!active) {
            if (listener != null) {
                listener.onAnimationTimerStart(this);
            }

            // A cancelled Timer can't schedule again, so every start makes a new one.
            timer = new Timer();

            // millisecondsPerFrame
            long mspf = Math.round(1000f / targetFPS);
            // The period is 1000/fps rounded, so 60 fps gives 17 ms. Timer.schedule rejects a
            // period below 1, so fps above 2000 (which rounds to 0) or negative fps fails here.
            timer.schedule(new AnimationTimerTask(this), 0, mspf);

            active = true;
        }
    }

    /**
     * Ends the run early and calls the cancel callback first. It does nothing while the timer is
     * inactive.
     */
    public void stop() {
        if (active) {
            if (listener != null) {
                listener.onAnimationTimerCancel(this);
            }

            timer.cancel();
            timer.purge();

            active = false;
        }
    }

    /**
     * Called by the task on the Timer thread once progress has passed 1. The end callback comes
     * after the timer is cancelled, and active is cleared last.
     */
    private void animationComplete() {
        timer.cancel();
        timer.purge();

        if (listener != null) {
            listener.onAnimationTimerEnd(this);
        }

        active = false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Runs once per frame on the Timer thread. It holds its own tick count and one AnimationState
     * that is reused for every message.
     */
    private class AnimationTimerTask extends TimerTask {

        private AnimationTimer timer;
        private AnimationState state;

        private int tick;
        private int maxTicks;

        public AnimationTimerTask(AnimationTimer timer) {
            this.timer = timer;

            tick = 0;
            // Frames in one pass: 60 fps over 500 ms gives 30. With 0, a non-infinite run ends on
            // its first tick.
            maxTicks = Math.round(timer.targetFPS * (timer.duration / 1000f));

            state = new AnimationState();
            state.setStartValue(timer.startValue);
            state.setEndValue(timer.endValue);
        }

        @Override
        public void run() {
            // The tick is raised before use, so the first frame reports 1/maxTicks, not 0. With 30
            // ticks, progress goes from 1/30 up to 30/30.
            this.tick++;

            // Infinite runs wrap to tick 0 after the last frame, so progress drops back to 0
            // instead of ending.
            if (this.tick > maxTicks && timer.infinite) {
                this.tick = 0;
            }

            if (this.tick <= maxTicks) {
                float progress = (float)this.tick / (maxTicks + 0f);

                this.sendProgressMessage(progress);

                if (timer.listener != null) {
                    timer.listener.onAnimationTimerTick(timer, progress);
                }

            } else {
                // One frame after progress 1 was reported, 1 is sent again to the handler, but not
                // to the listener, before completion.
                this.sendProgressMessage(1f);

                timer.animationComplete();
            }
        }

        /**
         * Reads the outer handler on each call, so setHandler takes effect mid-run. A null handler
         * only skips the message.
         */
        private void sendProgressMessage(float progress) {
            if (handler != null) {
                Message msg = new Message();

                // The same AnimationState is updated and sent in every message, so a handler
                // reading it later sees the newest progress.
                state.setProgress(progress);
                msg.obj = state;

                handler.sendMessage(msg);
            }
        }

    }

    /**
     * Payload of the Handler messages: progress plus the value interpolated between start and end.
     * All fields start as NaN.
     */
    public class AnimationState {

        public float progress = Float.NaN;
        public float startValue = Float.NaN;
        public float endValue = Float.NaN;
        public float value = Float.NaN;

        public void setStartValue(float startValue) {
            this.startValue = startValue;
        }

        public void setEndValue(float endValue) {
            this.endValue = endValue;
        }

        public void setProgress(float progress) {
            if (this.startValue != Float.NaN && this.endValue != Float.NaN) {
                // Linear interpolation: start 0, end 100 and progress 0.25 give 25.
                this.value = this.startValue + ((this.endValue - this.startValue) * progress);
            }

            this.progress = progress;
        }

    }

}
