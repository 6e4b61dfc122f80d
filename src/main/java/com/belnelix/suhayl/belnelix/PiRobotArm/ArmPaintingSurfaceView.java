/*
 * A transparent drawing surface records finger strokes over a cached coordinate-axis image. Touch
 * events build the current stroke and its integer point list. When the finger lifts, both are
 * pushed onto matching lists, and undoStroke and redoStroke move entries between the done and
 * undone lists. Once the surface exists, a background DrawThread calls drawFrame every 50 ms to
 * paint the axis bitmap, the finished strokes and the stroke in progress. Touch, undo, redo, clear
 * and drawFrame all lock on this view, so the stroke lists do not change in the middle of a frame.
 */
package com.belnelix.suhayl.belnelix.PiRobotArm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.DisplayUtils;

import com.belnelix.suhayl.Belnelix.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

public class ArmPaintingSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{

    private int brushThickness=1;
    private DrawThread drawThread;
    private Canvas canvas;
    private SurfaceHolder holder;
    private Context context;
    private PaintHolder currentStroke = new PaintHolder();
    /**
     * Finished strokes are kept in drawing order, and undoStroke takes the last one. undoneStrokes
     * serves as the redo stack.
     */
    private List<PaintHolder> strokes = new ArrayList<PaintHolder>();
    private List<PaintHolder> undoneStrokes = new ArrayList<PaintHolder>();
    /**
     * The axis image is rebuilt by createAxisBitmap on each surfaceCreated and is drawn first in
     * every frame.
     */
    private Bitmap cachedBitmap;
    /**
     * Holds one list of touch points per finished stroke, pushed and popped alongside strokes.
     * getMainPathPoints returns this list itself rather than a copy.
     */
    private List<List<Point>> mainPathPoints = new ArrayList<List<Point>>();
    private List<List<Point>> undonePathPoints = new ArrayList<List<Point>>();
    private List<Point> currentPoints = new ArrayList<Point>();
    private int width=0;
    private int height=0;
    private int axisColor =0;
    private int textSize =10;
    private float tickLength=10;

    public ArmPaintingSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void drawFrame()
    {
        synchronized (this)
        {
            try
            {
                // lockCanvas returns null when the surface is not ready. The thrown exception
                // sends control to the log line, and the finally block still runs.
                canvas = holder.lockCanvas();
                if (canvas == null)
                {
                    throw new Exception("canvas is null!");
                }
                //clear old canvas
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                //draw coordinate system
                if (cachedBitmap != null)
                {
                    canvas.drawBitmap(cachedBitmap,0,0,new Paint());
                }
                //draw orbital trajectory
                for (PaintHolder stroke : strokes)
                {
                    // Every finished stroke is redrawn on each frame; nothing carries over between
                    // frames because the canvas is cleared first.
                    canvas.drawPath(stroke.getPath(), stroke.getPaint());
                }
                //draw current trajectory
                if (!currentStroke.getPath().isEmpty())
                {
                    canvas.drawPath(currentStroke.getPath(), currentStroke.getPaint());
                }

            }
            catch (Exception e)
            {
                Log.d("APS","surfaceview : lockCanvas 失败" + e.toString());
            }
            finally
            {
                try {
                    // Unlocking in finally stops a drawing error from leaving the surface locked;
                    // a failure here is only logged.
                    holder.unlockCanvasAndPost(canvas);
                }catch (Exception e)
                {
                    Log.d("APS","unlockCanvasAndPost: 失败"+e);
                }
            }
        }
    }

    /**
     * Draws the axes and labels into a bitmap of the current width and height, so those fields
     * must be set from the view size first, as surfaceCreated does.
     */
    private Bitmap createAxisBitmap()
    {
        //draw coordinate system
        Bitmap tempbmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempbmp);
        try {
            Paint paint = new Paint();
            paint.setColor(axisColor);
            paint.setTextSize(textSize);
            float centerX = width/2;
            float originY = height;
            Path path = new Path();
            path.moveTo(centerX, 0);
            path.lineTo(centerX, originY);
            path.moveTo(0, originY);
            path.lineTo(width, originY);
            Path tickPath = new Path();
            String label = "";
            float x,y;
            // The y labels are 220.0 at the top, 180.0 at height/3 and 140.0 at 2·height/3. With
            // "100.0" at the bottom, the vertical axis spans 120 units, 40 per third.
            for (int i = 0;i<3;i++)
            {
                x = width/2;
                y = height*i/3;
                tickPath.moveTo(x-tickLength,y);
                tickPath.lineTo(x+tickLength,y);
                label = (220.0 - i*40)+label;
                tempCanvas.drawText(label,x,y+textSize,paint);
                label = "";
            }
            tempCanvas.drawText("100.0",width/2,height-textSize,paint);
            // ratio is axis units per pixel, taken from 120 units over the full height. For
            // example, height 600 gives 0.2, so 50-unit ticks sit 250 px apart.
            double ratio = 120.0/height;
            double xAxisWidth = width*ratio;
            float xAxisPos=height;
            Path xTickPath = new Path();
            // Ticks run left from the centre. With width 1000 and height 600, xAxisWidth is 200
            // units, so i takes 0 and 1, giving ticks at x 500 and 250 labelled 0 and -50.
            for (int i = 0; i<(xAxisWidth/50/2); i++)
            {
                float tickPos = (float)(width/2 - i*50/ratio);
                xTickPath.moveTo(tickPos,xAxisPos);
                xTickPath.lineTo(tickPos,xAxisPos-tickLength);
                tempCanvas.save();
                // Rotating by -90 degrees around the tick foot makes each label read upward from
                // the x axis.
                tempCanvas.rotate(-90,tickPos,xAxisPos);
                tempCanvas.drawText(""+(-i*50),tickPos,xAxisPos,paint);
                tempCanvas.restore();
            }
            // The right-hand loop runs one step further. In the same example i runs 0 to 2, giving
            // ticks at 500, 750 and 1000 labelled 0, 50 and 100.
            for (int i = 0; i<xAxisWidth/50/2+1; i++)
            {
                float tickPos = (float)(width/2 + i*50/ratio);
                xTickPath.moveTo(tickPos,xAxisPos);
                xTickPath.lineTo(tickPos,xAxisPos-tickLength);
                tempCanvas.save();
                tempCanvas.rotate(-90,tickPos,xAxisPos);
                tempCanvas.drawText(""+(i*50),tickPos,xAxisPos,paint);
                tempCanvas.restore();
            }
            // STROKE style is set only here, so the text above is drawn filled while the paths
            // below are outlined.
            paint.setStyle(Paint.Style.STROKE);
            tempCanvas.drawPath(path,paint);
            tempCanvas.drawPath(tickPath,paint);
            tempCanvas.drawPath(xTickPath,paint);
        }catch (Exception e)
        {
            Log.d("APS","drawCoordinateAxis: "+e);
        }
        // The cached copy is immutable, and the returned bitmap is the mutable original.
        cachedBitmap = tempbmp.copy(Bitmap.Config.ARGB_8888,false);
        return tempbmp;
    }

    /**
     * Empties the stroke and point lists; the draw thread shows the blank state on its next frame.
     */
    public synchronized void clear()
    {
        strokes.clear();
        undoneStrokes.clear();
        mainPathPoints.clear();
        undonePathPoints.clear();
        currentPoints.clear();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        return super.dispatchTouchEvent(event);
    }

    void init()
    {
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);//透明背景
        setZOrderOnTop(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        context = getContext();
        axisColor = ContextCompat.getColor(context, R.color.lightgreen);
        // Text size and tick length are converted from dp so the axes scale with screen density;
        // brush width is not converted.
        textSize = DisplayUtils.dpToPx(context,10);
        tickLength = DisplayUtils.dpToPx(context,20);

    }

    /**
     * Moves the most recent undone stroke back onto strokes, then makes the same move for its
     * point list. Does nothing when there is nothing to redo.
     */
    public synchronized void redoStroke()
    {
        if (undoneStrokes.size() <= 0)
        {
            return;
        }

        PaintHolder undoneStroke = undoneStrokes.get(undoneStrokes.size() - 1);
        strokes.add(new PaintHolder(undoneStroke));
        undoneStrokes.remove(undoneStroke);
        redoPathPoints();
    }

    void redoPathPoints()
    {
        if (undonePathPoints.size() < 1)
        {
            return;
        }
        mainPathPoints.add(undonePathPoints.get(undonePathPoints.size()-1));
        undonePathPoints.remove(undonePathPoints.size()-1);
    }

    public int getBrushThickness()
    {
        return brushThickness;
    }

    public List<List<Point>> getMainPathPoints()
    {
        return mainPathPoints;
    }

    /**
     * Moves the last finished stroke into undoneStrokes and makes the same move for its point
     * list. An empty history is ignored.
     */
    public synchronized void undoStroke()
    {
        if (strokes.size() <= 0)
        {
            return;
        }

        PaintHolder finishedStroke = strokes.get(strokes.size() - 1);
        undoneStrokes.add(new PaintHolder(finishedStroke));
        strokes.remove(finishedStroke);

        undoPathPoints();
    }

    /**
     * Renders only the finished strokes, on white, at the view's current size. The axis bitmap and
     * any stroke still being drawn are left out.
     */
    public Bitmap exportBitmap()
    {
        Bitmap buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buffer);
        canvas.drawColor(Color.WHITE);
        for (PaintHolder stroke : strokes)
        {
            canvas.drawPath(stroke.getPath(), stroke.getPaint());
        }
        return buffer;
    }

    void undoPathPoints()
    {
        if (mainPathPoints.size() < 1)
        {
            return;
        }
        undonePathPoints.add(mainPathPoints.get(mainPathPoints.size()-1));
        mainPathPoints.remove(mainPathPoints.size()-1);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Turning off paging on the activity's ViewPager keeps horizontal drags drawing
                // instead of switching pages until ACTION_UP turns it back on.
                PiRobotArmActivity.viewPager.setUserInputEnabled(false);
                currentStroke.getPath().moveTo((int)x, (int)y);
                // The stroke is brushThickness pixels wide; no dp conversion is made.
                currentStroke.setStrokeWidth(brushThickness);

                // A new stroke starts a fresh point list at the touch-down position, truncated to
                // whole pixels.
                currentPoints.clear();
                currentPoints.add(new Point((int)x, (int)y));
                break;

            case MotionEvent.ACTION_MOVE:
                currentStroke.getPath().lineTo((int)x, (int)y);
                currentPoints.add(new Point((int)x, (int)y));
                break;

            case MotionEvent.ACTION_UP:
                PiRobotArmActivity.viewPager.setUserInputEnabled(true);
                // A new PaintHolder built from currentStroke is stored, and currentStroke is reset
                // for reuse, so the next touch starts with an empty path.
                strokes.add(new PaintHolder(currentStroke));
                currentStroke.reset();
                // Drawing a new stroke discards the stroke redo history.
                undoneStrokes.clear();
                List<Point> pathPoint = new ArrayList<>(currentPoints);
                mainPathPoints.add(pathPoint);
                currentPoints.clear();
                break;

            default:
                break;
        }

        // Returning true for every action keeps the later ACTION_MOVE and ACTION_UP events coming
        // to this view.
        return true;
    }

    public void setBrushThickness(int thickness)
    {
        brushThickness = thickness;
    }

    /**
     * Runs the redraw loop at about 20 frames per second while running is true. The flag is
     * volatile so surfaceDestroyed can stop the loop from the UI thread.
     */
    class DrawThread extends Thread
    {
        public volatile boolean running = false;

        @Override
        public void run()
        {
            while (running)
            {
                drawFrame();
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    // An interrupt does not end the loop; only clearing running does.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The size is read here because createAxisBitmap needs it before the first frame;
        // surfaceChanged does not rebuild the axes.
        width = this.getWidth();
        height = this.getHeight();
        createAxisBitmap();
        synchronized (this)
        {
            drawThread = new DrawThread();
            drawThread.running = true;
            drawThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The thread stops after its current frame and sleep finish; this method does not wait for
        // it to exit.
        drawThread.running = false;
        synchronized (this)
        {
            drawThread.running = false;
        }
    }
}
