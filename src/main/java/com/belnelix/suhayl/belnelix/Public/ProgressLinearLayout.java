/*
 * Draws a gradient bar as the layout's background and moves a thumb band inside it toward a target
 * progress between 0 and 1. A thread started on attach steps currentProgress toward
 * targetProgress, writes it into the two stops chosen by thumbPosition, builds a new
 * GradientBarDrawable and posts it to the UI thread. Once the target is reached the thread waits
 * on lock until setProgress or a detach wakes it.
 */
package com.belnelix.suhayl.belnelix.Public;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.util.GradientBarDrawable;
import app.util.MathUtils;

public class ProgressLinearLayout extends LinearLayout {

    /**
     * currentProgress is the value being drawn and targetProgress the requested one; speed is the
     * step taken on each 20 ms tick.
     */
    float currentProgress = 0;
    float targetProgress = 0;
    float speed = 0.05f;
    int width, height;
    int[] colors;
    float[] positions;
    float thumbWidth = 0;
    private boolean detached = false;
    private volatile Thread animationThread;
    GradientBarDrawable background;
    /**
     * Indexes into positions for the stops that mark the thumb's start and end.
     */
    int[] thumbPosition;
    Object lock = new Object();

    public ProgressLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    private void updateBackground() {
        background = new GradientBarDrawable(width, height, colors, positions);
        setBackground(background);
    }

    void initDefaults() {
        // With these defaults stops 1 and 2 move, so gray runs from 0 up to the progress and green
        // from progress plus thumbWidth up to 1.
        thumbPosition = new int[]{1, 2};
        colors = new int[]{ //
                Color.GRAY, Color.GRAY, //
                Color.GREEN, Color.GREEN,
        };
        positions = new float[]{ //
                0, 0, //
                0, 1,
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // A new thread starts on each attach and replaces the one before, which leaves at its
        // next loop check. Detaching wakes a thread parked in wait so that it leaves too.
        animationThread = new ProgressAnimationThread();
        animationThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        // Setting the field to null also ends the loop, which runs only while animationThread is
        // the thread itself.
        animationThread = null;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        updateBackground();
    }

    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setColorsAndPositions(int[] colors, float[] positions) {
        this.colors = colors;
        this.positions = positions;
        // The new target is read from the new positions at the thumb start index, before the
        // thread overwrites that slot.
        setProgress(positions[thumbPosition[0]]);
    }

    public void setPositions(float[] positions) {
        this.positions = positions;
        setProgress(positions[thumbPosition[0]]);
    }

    public void setProgress(float progress) {
        targetProgress = progress;
        // The step is a fifth of the distance, so going from 0.2 to 0.7 uses speed 0.1 and takes
        // about five 20 ms ticks.
        speed = Math.abs(currentProgress - progress) / 5f;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void setThumbPosition(int[] thumbPosition) {
        this.thumbPosition = thumbPosition;
    }

    public void setThumbWidth(float thumbWidth) {
        // Keeps the thumb width between 0 and 0.1 of the bar.
        this.thumbWidth = MathUtils.clamp(thumbWidth, 0, .1f);
    }


    class ProgressAnimationThread extends Thread {

        private boolean reachedTarget = false;

        @Override
        public void run() {
            while (!detached && animationThread == this) {
                targetProgress = MathUtils.clamp(targetProgress, 0f, 1f);
                // Snapping to the target once it is closer than one step keeps the value from
                // overshooting and swinging back and forth around it.
                if (Math.abs(currentProgress - targetProgress) < speed) {
                    currentProgress = targetProgress;
                    reachedTarget = true;
                } else {
                    reachedTarget = false;
                }
                if (currentProgress < targetProgress) {
                    currentProgress += speed;
                } else if (currentProgress > targetProgress) {
                    currentProgress -= speed;
                }
                positions[thumbPosition[0]] = currentProgress;
                positions[thumbPosition[1]] = currentProgress + thumbWidth;

                // A new drawable is built on this thread on every tick, and only setBackground
                // runs on the UI thread through post.
                background = new GradientBarDrawable(width, height, colors, positions);

                post(new Runnable() {
                    @Override
                    public void run() {
                        setBackground(background);
                    }
                });
                if (reachedTarget) {
                    // Sleep until setProgress wakes the thread with a new target, or a detach or a
                    // new attach ends it. A wake that came before the wait is not waited for.
                    synchronized (lock) {
                        try {
                            if (animationThread == this && currentProgress == targetProgress) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        continue;
                    }
                }
                try {
                    sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
