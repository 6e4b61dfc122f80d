/*
 * Draws a grey square "body" on a transparent surface, with leg circles at the screen corners
 * joined by thick lines to matching points outside the square's corners. Dragging moves the
 * square's center inside a central band, and the position is reported to a listener as integers in
 * a configurable output range. The touch handler runs on the UI thread and writes centerX/centerY,
 * while a render thread started in surfaceCreated reads them about every 30 ms. surfaceDestroyed
 * stops that thread.
 */
package com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.MathUtils;

public class HXRobotMoveSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    // Fields
    private SurfaceHolder holder;
    private RenderThread renderThread;
    private Paint paint;
    private Canvas canvas;

    /**
     * Divisor for the drag band, e.g. width 900 gives minX 300 and maxX 600, so the center stays
     * in the middle third.
     */
    private float scale = 3;

    // Range mapping
    private int outMinX = 0;
    private int outMaxX = 100;
    private int outMinY = 0;
    private int outMaxY = 100;

    /**
     * Starts at {0, 0}, so a first mapped position of (0, 0) is never reported.
     */
    private int[] lastOutput = { 0, 0 };
    private OnChangeListener listener;


    // Square state
    private float rectLeft, rectTop, rectRight, rectBottom;
    private float halfSide;
    public float minX, minY, maxX, maxY;
    private float lastTouchX, lastTouchY;
    public float centerX, centerY;
    public float savedCenterX, savedCenterY;
    /**
     * When true, updateLayout keeps the last drawn center instead of recentring on resize.
     */
    public boolean centerLocked = false;

    /**
     * Only the value 6 adds side legs; any other value draws the four corner legs.
     */
    public int legCount = 4;

    /**
     * Set true in onLayout and cleared in surfaceDestroyed.
     */
    public boolean surfaceReady = false;



    // Customization
    private int gap = 50;
    private int legWidth = 40;

    // ================================
    //  CALLBACK INTERFACE
    // ================================
    public interface OnChangeListener
    {
        void onPositionChanged(float x, float y);
    }

    // ================================
    //  SURFACEHOLDER CALLBACKS
    // ================================
    public HXRobotMoveSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        holder = getHolder();
        holder.addCallback(this);
        // A translucent format drawn on top lets pixels cleared each frame show the views
        // underneath.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);

        paint = new Paint();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Sets halfSide and the band before the first frame; otherwise the square would be drawn
        // with zero size.
        updateLayout();
        renderThread = new RenderThread();
        renderThread.running = true;
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        updateLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The loop exits after its current frame finishes, because the flag is only checked
        // between frames.
        renderThread.running = false;
        surfaceReady = false;
    }

    // ================================
    //  RENDER THREAD
    // ================================
    private class RenderThread extends Thread
    {
        /**
         * Volatile, so the loop sees the stop written from the UI thread.
         */
        public volatile boolean running = false;

        @Override
        public void run()
        {
            while (running)
            {
                drawFrame();
                try { Thread.sleep(30); } catch (InterruptedException e) { e.printStackTrace(); }
            }
        }
    }

    // ================================
    //  CUSTOM DRAWING
    // ================================
    private void drawFrame()
    {
        try
        {
            // Before drawing, capture the square center (i.e., the "Body")
            savedCenterX = centerX;
            savedCenterY = centerY;

            // Update the square's four corner coordinates
            rectLeft = savedCenterX - halfSide;
            rectRight = savedCenterX + halfSide;
            rectTop = savedCenterY - halfSide;
            rectBottom = savedCenterY + halfSide;

            // lockCanvas can return null when the surface is unavailable; the resulting exception
            // is caught and the unlock below is skipped.
            canvas = holder.lockCanvas();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


            // === Draw square ===
            paint.setColor(0xFFBFBFBF);
            canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);

            // === Draw legs ===
            paint.setColor(0xFF12B6F6);

            // Screen corners (Top Left, Top Right, Bottom Right, Bottom Left)
            canvas.drawCircle(gap, gap, legWidth, paint); // TL
            canvas.drawCircle(getWidth() - gap, gap, legWidth, paint); // TR
            canvas.drawCircle(getWidth() - gap, getHeight() - gap, legWidth, paint); // BR
            canvas.drawCircle(gap, getHeight() - gap, legWidth, paint); // BL

            // Body corners (Top Left, Top Right, Bottom Right, Bottom Left)
            canvas.drawCircle(rectLeft - gap, rectTop - gap, legWidth, paint); // TL
            canvas.drawCircle(rectRight + gap, rectTop - gap, legWidth, paint); // TR
            canvas.drawCircle(rectRight + gap, rectBottom + gap, legWidth, paint); // BR
            canvas.drawCircle(rectLeft - gap, rectBottom + gap, legWidth, paint); // BL

            // A stroke twice legWidth makes each line as thick as the leg circles' diameter.
            // Circles drawn with the default fill style are unaffected.
            paint.setStrokeWidth(legWidth * 2);

            // Draw four straight lines from the TL, TR, BR, BL corners of the screen to the matching corners of the Body
            canvas.drawLine(gap, gap, rectLeft - gap, rectTop - gap, paint); // TL
            canvas.drawLine(getWidth() - gap, gap, rectRight + gap, rectTop - gap, paint); // TR
            canvas.drawLine(getWidth() - gap, getHeight() - gap, rectRight + gap, rectBottom + gap, paint); // BR
            canvas.drawLine(gap, getHeight() - gap, rectLeft - gap, rectBottom + gap, paint); // BL


                if (legCount == 6)
                {
                    // === Draw side legs ===
                    canvas.drawCircle(gap, getHeight()/2  , legWidth, paint);
                    // With halfSide 150 and legWidth 40, this point is 155 px below rectTop, just
                    // under the square's midline at 150.
                    canvas.drawCircle(rectLeft - gap, rectTop + halfSide/2  + legWidth*2, legWidth, paint);
                    canvas.drawLine(gap, getHeight()/2  , rectLeft - gap, rectTop + halfSide/2  + legWidth*2, paint); // left
                    canvas.drawCircle(getWidth() - gap, getHeight()/2   , legWidth, paint);
                    canvas.drawCircle(rectRight + gap, rectTop + halfSide/2  + legWidth*2, legWidth, paint);
                    canvas.drawLine(getWidth() - gap  , getHeight()/2    , rectRight + gap, rectTop + halfSide/2  + legWidth*2, paint); // right
                }
        }
        catch (Exception e)
        {
            // Drawing failed; the canvas is still released below
        }
        finally
        {
            try
            {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }

            catch (Exception e)
            {

            }
        }
    }

    // ================================
    //  LAYOUT & TOUCH
    // ================================
    public void updateLayout()
    {
        // Integer division before the float store, so a width of 901 gives 450.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // The saved center comes from the last drawn frame, so it survives a surface resize.
        if (centerLocked)
        {
            centerX = savedCenterX;
            centerY = savedCenterY;
        }


        // Integer division, e.g. width 900 gives 150, a 300 px square. The size comes from the
        // width only, for both axes.
        halfSide = getWidth() / 6;
        minX = getWidth() / scale;
        minY = getHeight() / scale;
        maxX = getWidth() * (1.0f - 1.0f / scale);
        maxY = getHeight() * (1.0f - 1.0f / scale);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        surfaceReady = true;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
        {
            float x = event.getX();
            float y = event.getY();

            centerX = MathUtils.clamp(x, minX, maxX);
            centerY = MathUtils.clamp(y, minY, maxY);

            lastTouchX = centerX;
            lastTouchY = centerY;

            dispatchOutput();
        }
        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Runs only from touch handling; with no listener set, lastOutput is not updated.
     */
    void dispatchOutput()
    {
        if (listener != null)
        {
            // Maps from the drag band to the output range via MathUtils.mapRange, then truncates
            // toward zero, so 49.9 becomes 49.
            int mappedX = (int) MathUtils.mapRange(lastTouchX, minX, maxX, outMinX, outMaxX);
            int mappedY = (int) MathUtils.mapRange(lastTouchY, minY,maxY, outMinY, outMaxY);

            // Repeated touches that map to the same integer pair are not reported again.
            if (mappedX != lastOutput[0] || mappedY != lastOutput[1])
            {
                lastOutput[0] = mappedX;
                lastOutput[1] = mappedY;
                // The integers are passed as floats, so the listener sees whole numbers.
                listener.onPositionChanged(mappedX, mappedY);
            }
        }
    }

    // ================================
    //  PUBLIC API
    // ================================
    public void setGap(int gap) { this.gap = gap; }
    /**
     * Sets both the circle radius and, doubled, the line thickness.
     */
    public void setLegWidth(int width) { this.legWidth = width; }
    public void setRobotLegs(int legCount) { this.legCount = legCount; }
    /**
     * The argument order is minX, maxX, minY, maxY, not x/y pairs.
     */
    public void setOutputRange(int minX, int maxX, int minY, int maxY)
    {
        this.outMinX = minX; this.outMaxX = maxX;
        this.outMinY = minY; this.outMaxY = maxY;
    }
    public void setOutputRange(int[] bounds)
    {
        // Arrays shorter than four leave the range unchanged, and any entries past the fourth are
        // ignored.
        if (bounds.length >= 4)
            setOutputRange(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public void setOnChangeListener(OnChangeListener listener)
    {
        this.listener = listener;
    }
}
