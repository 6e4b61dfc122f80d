/*
 * Draws a square joystick pad on a transparent SurfaceView and reports the knob position mapped
 * into integer output ranges. Touches first pass through a GestureDetector that flags single taps.
 * moveStick then moves the knob, clamping each axis to the square, or recentres it when the tap
 * lands within hitRadius of the centre. A DrawThread, started and stopped with the surface,
 * redraws about every 20 ms from the stickX and stickY fields shared with the UI thread. The
 * listener is called only when the mapped output changes.
 */
package com.belnelix.suhayl.belnelix.Stick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.DisplayUtils;
import app.util.MathUtils;

public class CrossStick extends SurfaceView implements SurfaceHolder.Callback {
    private float stickX;
    private float stickY;
    private float lastDrawnX;
    private float lastDrawnY;
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;
    /**
     * Two fifths of the view width, for example 200 px for a 500 px wide view, which gives a 400
     * px square.
     */
    private float halfSize;
    private float centerX;
    private float centerY;
    private float knobRadius;
    /**
     * knobRadius times originRadiusRate; with the default rate of 2 this is 30 dp.
     */
    private float hitRadius;
    private DrawThread drawThread;
    private Canvas canvas;
    private final int STATE_NONE = 0;
    private final int STATE_TAPPED = 1;
    private final int STATE_RELEASED = 2;
    /**
     * Set by TapListener while gestureDetector handles an event, read by the next moveStick call,
     * then reset in onTouchEvent.
     */
    private int tapState = STATE_NONE;
    private CrossStickChangeListener changeListener;
    private int outputMinX = 0;
    private int outputMaxX = 100;
    private int outputMinY = 0;
    private int outputMaxY = 100;
    /**
     * Starts at {0, 0}, so a first position that maps to 0,0 is not reported.
     */
    private int[] lastOutput = {0, 0};
    /**
     * Only read in layoutGeometry, so a change takes effect at the next layout.
     */
    private float originRadiusRate = 2;
    private SurfaceHolder holder;
    private Paint paint;
    private GestureDetector gestureDetector;

    public CrossStick(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        // A translucent format and top z-order let the pixels cleared each frame show the views
        // beneath.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        paint = new Paint();
        // tap gesture
        gestureDetector = new GestureDetector(context, new TapListener());
    }

    // change geometry on size change
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Recomputing the geometry also puts the knob back at the centre on every layout pass.
        layoutGeometry();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // detect taps
        gestureDetector.onTouchEvent(event);
        // draw new state
        moveStick(event.getX(), event.getY(), tapState);
        tapState = STATE_NONE;
        return true;
    }

    public void setOnChangeListener(CrossStickChangeListener listener) {
        changeListener = listener;
    }

    public void setOriginRadiusRate(float r) {
        originRadiusRate = r;
    }

    public void setOutputRange(int minX, int maxX, int minY, int maxY) {
        outputMinX = minX;
        outputMaxX = maxX;
        outputMinY = minY;
        outputMaxY = maxY;
    }

    public void setOutputRange(int[] r) {
        // Values are in the order minX, maxX, minY, maxY; arrays with fewer than four entries are
        // ignored.
        if (r.length >= 4) {
            setOutputRange(r[0], r[1], r[2], r[3]);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    // start drawing thread
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is created each time the surface is created; the previous one has already
        // been told to stop.
        drawThread = new DrawThread();
        drawThread.running = true;
        drawThread.start();
    }

    // stop drawing thread
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread finishes its current frame and sleep, then leaves its loop.
        drawThread.running = false;
    }

    void moveStick(float toX, float toY, int xTapState) {
        float centerDistance = (float) Math.sqrt(Math.pow(toX - centerX, 2) + Math.pow(toY - centerY, 2));
        float xDistance = Math.abs(toX - centerX);
        float yDistance = Math.abs(toY - centerY);
        // a tap near the center resets the stick
        if ((centerDistance < hitRadius) && (xTapState == STATE_TAPPED)) {
            stickX = centerX;
            stickY = centerY;

        } else if ((xDistance > halfSize) || (yDistance > halfSize)) {
            // check for bounds
            stickX = MathUtils.clamp(toX, minX, maxX);
            stickY = MathUtils.clamp(toY, minY, maxY);

        } else {
            // normal move
            stickX = toX;
            stickY = toY;
        }
        // Called after every move; notifyChange itself filters out moves that do not change the
        // output.
        notifyChange();
    }

    void layoutGeometry() {
        // Integer division: a 501 px wide view gives a centre at 250, and halfSize is 501 * 2 / 5
        // = 200.
        stickX = centerX = this.getWidth() / 2;
        stickY = centerY = this.getHeight() / 2;
        halfSize = this.getWidth() * 2 / 5;
        knobRadius = DisplayUtils.dpToPx(getContext(), 15);
        hitRadius = knobRadius * originRadiusRate;
        minX = centerX - halfSize;
        maxX = centerX + halfSize;
        minY = centerY - halfSize;
        maxY = centerY + halfSize;
    }

    void notifyChange() {
        if (changeListener != null) {
            // notify only when the value has changed
            int newX = (int) MathUtils.mapRange(stickX, minX, maxX, outputMinX, outputMaxX);
            int newY = (int) MathUtils.mapRange(stickY, minY, maxY, outputMinY, outputMaxY);
            if ((newX != lastOutput[0]) || (newY != lastOutput[1])) {
                lastOutput[0] = newX;
                lastOutput[1] = newY;
                changeListener.onStickMoved(newX, newY);
            }
        }
    }

    public interface CrossStickChangeListener {
        /**
         * Receives the int outputs widened to float.
         */
        public void onStickMoved(float x, float y);
    }

    private class DrawThread extends Thread {
        public volatile boolean running = false;

        @Override
        public void run() {
            while (running) {
                // draw it
                try {
                    // The position is copied once per frame, so the knob and the crosshairs agree
                    // even if a touch moves the stick during drawing.
                    lastDrawnX = stickX;
                    lastDrawnY = stickY;
                    canvas = holder.lockCanvas();
                    // background
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // draw origin
                    Shader shader = new LinearGradient(minX, minY, maxX, maxY, new int[]{Color.RED, Color.GREEN, Color.CYAN, Color.BLUE, Color.YELLOW}, null, Shader.TileMode.CLAMP);
                    paint.setShader(shader);
                    // setAlpha after setShader fades the gradient fill to a faint tint.
                    paint.setAlpha(10);
                    canvas.drawRect(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize, paint);
                    paint.setShader(null);
                    paint.setColor(Color.GRAY);
                    paint.setAlpha(50);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1));
                    canvas.drawLine(centerX - halfSize, centerY, centerX + halfSize, centerY, paint);
                    canvas.drawLine(centerX, centerY - halfSize, centerX, centerY + halfSize, paint);
                    // draw hit radius
                    paint.setColor(0xFFE3760C);
                    paint.setAlpha(50);
                    canvas.drawCircle(centerX, centerY, hitRadius, paint);
                    // draw stick
                    paint.setColor(0xFF12B6F6);
                    paint.setAlpha(255);
                    canvas.drawCircle(lastDrawnX, lastDrawnY, knobRadius, paint);
                    // draw crosshairs
                    canvas.drawLine(lastDrawnX, minY, lastDrawnX, maxY, paint);
                    canvas.drawLine(minX, lastDrawnY, maxX, lastDrawnY, paint);

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    try {
                        if (canvas != null) {
                            // Done in finally so the canvas is posted and released even when
                            // drawing throws; a null canvas from lockCanvas is skipped.
                            holder.unlockCanvasAndPost(canvas);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // small delay before redraw
                try {
                    // Limits redraws to about 50 frames per second.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // raise tap event
            tapState = STATE_TAPPED;
            // swallow if handled
            return true;
        }
    }
}
