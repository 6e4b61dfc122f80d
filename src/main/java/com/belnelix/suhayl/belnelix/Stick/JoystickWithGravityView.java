/*
 * Draws an on-screen joystick on a transparent SurfaceView and turns either finger touches or
 * device tilt into a target point, which it reports to listeners as integers scaled into a
 * configurable output range. Touch events and sensor callbacks both end in updateTouchTarget or
 * applyGravityTarget, which keep the point within the outer circle, write targetX/targetY and call
 * notifyChange. A draw thread started in surfaceCreated moves the knob towards that target every
 * 20 ms and redraws it. Geometry is only computed in surfaceChanged, so centre, radii and ranges
 * stay zero until the surface has a size, and an optional timing thread polls the target at a
 * fixed rate.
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import app.util.DisplayUtils;
import app.util.MathUtils;

public class JoystickWithGravityView extends SurfaceView
        implements SurfaceHolder.Callback
{
    private SurfaceHolder holder;

    private int reservedA=0;
    private int outputXLow=0;
    private int reservedB=0;
    public float[] reservedValues =new float[3];
    /**
     * Used twice in drawFrame: as the divisor for gravity-mode easing, and as the pixel distance
     * under which a centred knob snaps to its target; at 15 the knob closes one fifteenth of the
     * remaining gap per frame.
     */
    private float smoothFactor=15.0f; //>1

    private DrawThread drawThread;

    private TouchListener touchListener;
    private JoystickChangeListener changeListener;
    private TimingListener timingListener;
    public interface JoystickChangeListener{
        public void onChange(View stick,int x,int y);
    }
    public interface TouchListener{

    }
    public interface TimingListener {
        void onTiming(View stick, float x, float y);
    }

    public interface JoystickClickListener{
        public void onClick();
    }

    private Canvas canvas;
    private Paint paint;
    private SensorManager sensorManager;
    private Sensor accelSensor;
    private Sensor magneticSensor;
    private float[] accelValues = { 0, 0, 0 };
    /**
     * Orientation is computed from these starting arrays until each sensor has delivered its first
     * reading.
     */
    private float[] magneticValues = { 1, 1, 1 };
    private float[] orientationDegrees = new float[3];

    private float centerX, centerY;//圆的中心坐标
    public float rangeLeft, rangeRight, rangeBottom, rangeTop;//摇杆是在一个四边形内
    private float outerRadius;//圆的半径
    private float knobRadius;//杆头的半径
    private float activationRadius;//激活限位环半径

    public float knobX, knobY;//杆头实时位置(动画)
    private float targetX, targetY;//目标位置

    public float gradientStartX, gradientStartY, gradientEndX, gradientEndY;//梯度的起始位置、结束位置、

    private float[] linearValues=new float[3];
    private float[] samples=new float[20];
    private float[] smoothed=new float[this.samples.length];//滤波输出

    private boolean unusedFlag=false;
    private boolean tapPending=false;//等待点击
    private boolean centered=false;//中心位置

    public boolean gravityControl=false;//重力感应控制
    public boolean laidOut=false;


    /**
     * Both axes default to 0..100 until setOutputRange replaces them.
     */
    private int outputXLowValue=0, outputXHigh=100, outputYLow=0, outputYHigh=100;
    /**
     * The two listeners keep separate last values, so each one is de-duplicated independently of
     * the other.
     */
    private int[] lastOutput={0,0};
    private int[] lastTimingOutput={0,0};

    /**
     * Multiplier on the knob radius that gives the central zone; recalculateGeometry reads it, so
     * a change only takes effect at the next surfaceChanged.
     */
    private float radiusRate=2.0f;


    public JoystickWithGravityView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.holder = getHolder();
        this.holder.addCallback(this);
        // A translucent format together with setZOrderOnTop lets the pixels cleared each frame
        // show what lies beneath the surface.
        this.holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        this.paint = new Paint();
        for(int i = 0; i < samples.length; i++)
        {
            smoothed[i]=0;
            samples[i] = 0;
        }
        this.sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        this.accelSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magneticSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Returns the length-1 direction from (x2,y2) towards (x1,y1); e.g. (250,0) from centre
     * (250,250) gives (0,-1). Callers use it only for points beyond outerRadius, so the distance
     * is not zero there.
     */
    private double[] unitVector( double x1, double y1, double x2, double y2 )
    {
        double[] v=new double[2];
        double deltaX = x1 - x2;
        double deltaY = y1 - y2;
        double distance = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
        v[0] = deltaX/distance;
        v[1] = deltaY/distance;
        return v;
    }

    /**
     * Returns the point len units from (x,y) along the given direction; with centre (250,250), len
     * 200 and direction (0,-1) it yields (250,50).
     */
    private double[] pointAlong( double x, double y, double len, double dirx, double diry )
    {
        double[] v=new double[2];
        v[0] = (len * dirx) + x;
        v[1] = (len * diry) + y;
        return v;
    }

    class SensorListener implements SensorEventListener
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                // The values are cloned because the framework may reuse the event's array after
                // the callback returns.
                accelValues = event.values.clone();
            }
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                magneticValues = event.values.clone();
            }
            updateOrientation(accelValues, magneticValues);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }
    private final SensorListener sensorListener = new SensorListener();
    public void startSensors()
    {
        // One listener takes both sensors and writes the shared fields. Every event from either
        // sensor recomputes the orientation.
        sensorManager.registerListener(sensorListener, accelSensor,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(sensorListener, magneticSensor,
                SensorManager.SENSOR_DELAY_GAME);
    }
    public void stopSensors()
    {
        sensorManager.unregisterListener(sensorListener);
    }

    class TimingThread extends Thread
    {
        int rate;
        int timing;
        public TimingThread( int rate )
        {
            this.rate = rate;
            // 1000 / rate is integer division before the rounding, so rate 30 gives 33 ms; rate
            // must be positive, since 0 throws ArithmeticException here.
            this.timing = Math.round(1000 / rate);
        }

        @Override
        public void run()
        {
            // Sleeps first and notifies afterwards, so the first report comes one period after
            // start; the loop ends only once the view has been detached.
            while(!detached)
            {
                try
                {
                    sleep(this.timing);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                notifyTiming();
            }
        }
    }

    public int getxHigh()
    {
        return outputXHigh;
    }

    public int getxLow()
    {
        return outputXLowValue;
    }

    public int getyHigh()
    {
        return outputYHigh;
    }

    public int getyLow()
    {
        return outputYLow;
    }

    private boolean detached = false;

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        detached = true;
    }

    private class DrawThread extends Thread
    {
        /**
         * Volatile so that the false written by surfaceDestroyed on another thread is seen by this
         * loop.
         */
        public volatile boolean running = false;

        public void run()
        {
            while (this.running)
            {
                drawFrame();
                try
                {
                    // A 20 ms pause between frames caps drawing at about 50 frames per second.
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        private void drawFrame()
        {
            try
            {
                if(gravityControl)
                {
                    // snap to the target once centered and close enough, otherwise ease towards it
                    if(centered && (Math.abs(targetX-knobX)<smoothFactor) && (Math.abs(targetY-knobY)<smoothFactor))
                    {
                        knobX=targetX;
                        knobY=targetY;
                    }
                    else
                    {
                        // Example: a 150 px gap with factor 15 moves the knob 10 px and leaves
                        // 140; the gap only shrinks by a fraction each frame, which is why the
                        // snap branch above is needed to land exactly on the target.
                        knobX+=(targetX-knobX)/smoothFactor;
                        knobY+=(targetY-knobY)/smoothFactor;
                    }
                }
                else
                {
                    //手动锁头
                    knobX=targetX;
                    knobY=targetY;
                }
                //每次锁定Canvas修改像素都会被保留
                canvas = holder.lockCanvas();
                //绘制前，清除上次的绘制内容
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // A new gradient is built each frame from the diagonal corners set in
                // recalculateGeometry, so it follows any change in geometry.
                LinearGradient shader = new LinearGradient(gradientStartX, gradientStartY, gradientEndX, gradientEndY,
                        new int[] {
                                Color.RED,
                                Color.GREEN,
                                Color.CYAN,
                                Color.BLUE,
                                Color.YELLOW }, null, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                // The alpha is applied after the shader, which makes the gradient fill of the
                // outer circle very faint.
                paint.setAlpha(10);
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
                // The shader is cleared so that the solid-colour outline, lines and knobs drawn
                // next are not painted with the gradient.
                paint.setShader(null);

                paint.setColor(Color.GRAY);
                paint.setAlpha(50);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1));
                //绘制水平、垂直的线
                canvas.drawLine((centerX - outerRadius), centerY, (centerX + outerRadius), centerY, paint);
                canvas.drawLine(centerX, (centerY - outerRadius), centerX, (centerY + outerRadius), paint);

                paint.setColor(0xffe3760c); //orange
                // setColor also sets the alpha from the colour's own top byte, so the alpha has to
                // be set again after it.
                paint.setAlpha(50);
                // draw immovable knob here
                canvas.drawCircle(centerX, centerY, activationRadius, paint);
                // draw movable knob
                paint.setColor(0xff12b6f6); //blue-ish
                paint.setAlpha(255);
                canvas.drawCircle(knobX, knobY, knobRadius, paint);
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    // canvas stays null when lockCanvas had no surface to give, and then nothing
                    // is posted; exceptions are caught here so that one bad frame does not end the
                    // draw loop.
                    if(canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        laidOut=true;
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x, y, dist;
        if (!gravityControl)
        {
            // The method always returns true so the move and up events keep arriving; in gravity
            // mode touches are consumed but ignored.
            if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE))
            {
                x = event.getX();
                y = event.getY();
                updateTouchTarget(x, y);
            }
            else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
            {
                // On release or cancel the stick recentres and notifies before any tap is
                // checked; a cancel is never a tap.
                targetX = centerX;
                targetY = centerY;
                notifyChange();
                // A tap is reported only when the last down or move stayed inside the activation
                // zone (tapPending) and the release point is also inside it.
                if (this.tapPending && (event.getAction() == MotionEvent.ACTION_UP)){
                    this.tapPending = false;
                    x = event.getX();
                    y = event.getY();
                    dist = ((float)Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2)));
                    if((dist < activationRadius)
                            && (clickListener !=null))
                    {
                        clickListener.onClick();
                    }
                }
            }
        }
        return true;
    }

    void updateOrientation(float[] accelValues, float[] magneticValues)
    {
        float[] values = new float[3];

        float[] inR = new float[9];
        float[] outR = new float[9];

        // Builds the rotation matrix from gravity and geomagnetic readings; the remap with AXIS_X
        // and AXIS_Y keeps the device's own axes before the angles are read.
        SensorManager.getRotationMatrix(inR, null, accelValues, magneticValues);
        SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);

        SensorManager.getOrientation(outR, values);

        if(gravityControl)
        {
            orientationDegrees[0] = (float)Math.toDegrees(values[0]);
            orientationDegrees[1] = (float)Math.toDegrees(values[1]);
            // Roll is negated before use while pitch is not, which sets which way a tilt moves the
            // knob horizontally.
            orientationDegrees[2] = (float) -Math.toDegrees(values[2]);

            float fixX, fixY;
            // Tilts beyond 30 degrees saturate; e.g. a roll of 45 degrees is treated as 30.
            fixX = MathUtils.clamp(orientationDegrees[2], -30, 30);
            fixY = MathUtils.clamp(orientationDegrees[1], -30, 30);

            int x, y;
            // The output bounds are passed as size then 0, the reverse of the input order -30 to
            // 30.
            x = (int)MathUtils.mapRange(fixX, -30, 30, this.getWidth(), 0);
            y = (int)MathUtils.mapRange(fixY, -30, 30, this.getHeight(), 0);

            // Unlike the touch path, this path keeps the centred flag that drawFrame uses for
            // snapping.
            applyGravityTarget(x, y);
        }
    }

    private JoystickClickListener clickListener;

    public void setClickLinster(JoystickClickListener clickListener){
        this.clickListener = clickListener;
    }

    /**
     * Turning gravity off recentres the target without calling notifyChange, so listeners learn of
     * the centre only at the next update.
     */
    public void setGravityControl(boolean enabled)
    {
        if(enabled)
        {
            this.gravityControl=true;
        }
        else
        {
            this.gravityControl=false;
            this.targetX = this.centerX;
            this.targetY = this.centerY;
        }
    }

    public void setOnChangeListener(JoystickChangeListener changeListener)
    {
        this.changeListener = changeListener;
    }
    public void setOriginRadiusRate(float rate){
        this.radiusRate=rate;
    }
    public void setOutputRange(int xLow,int xHigh,int yLow,int yHigh)
    {
        this.outputXLowValue=xLow;
        this.outputXHigh=xHigh;
        this.outputYLow=yLow;
        this.outputYHigh=yHigh;
    }

    public void setOutputRange(int[] oRange)
    {
        // Arrays shorter than four are ignored; the order is xLow, xHigh, yLow, yHigh.
        if(oRange.length>=4)
        {
            this.setOutputRange(oRange[0],oRange[1],oRange[2],oRange[3]);
        }
    }


    public void setTimingListener(int inHZ, TimingListener timingListener)
    {
        this.timingListener = timingListener;
        // Each call starts another thread, and every thread keeps running until the view is
        // detached.
        new TimingThread(inHZ).start();
    }

    public void setTouchLinster(TouchListener touchListener)
    {
        this.touchListener = touchListener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Geometry uses the current width and height, so centerY comes from the height before it
        // is set to the width below.
        recalculateGeometry();
        ViewGroup.LayoutParams params = getLayoutParams();
        // Making the height equal the width makes the view square around the circle.
        params.height = getWidth();
        setLayoutParams(params);
    }

    /* Create thread When SurfaceView loaded */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A fresh thread is made on each surface creation, since a thread that has finished cannot
        // be started again.
        this.drawThread = new DrawThread();
        this.drawThread.running = true;
        this.drawThread.start();
    }

    /* Destroy the thread resource when SurfaceView released */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The loop leaves after its current frame; the sensors are also unregistered here.
        this.drawThread.running = false;
        this.laidOut=false;
        stopSensors();
    }

    void applyGravityTarget(float x, float y)
    {
        double[] dest;
        // Example with centre (250,250), outerRadius 200 and activationRadius 60: (260,270) is
        // about 22 away, so the target snaps to the centre; (250,0) is 250 away, so it is pulled
        // in to (250,50); (250,150) is 100 away and used as it is.
        float dist = ((float)Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2)));
        if (dist < activationRadius)
        {
            targetX = centerX;
            targetY = centerY;
            centered = true;
        }
        else if (dist > outerRadius)
        {
            centered = false;
            dest = unitVector(x, y, centerX, centerY);
            dest = pointAlong(centerX, centerY, outerRadius, dest[0], dest[1]);
            targetX = (float)dest[0];
            targetY = (float)dest[1];
        }
        else
        {
            centered = false;
            targetX = x;
            targetY = y;
        }
        notifyChange();
    }

    void updateTouchTarget(float x, float y)
    {
        double[] dest;
        float dist = ((float)Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2)));
        if (dist < activationRadius)
        {
            targetX = centerX;
            targetY = centerY;
            // Set only while the finger is inside the central zone; any move outside it clears the
            // flag, so a drag that comes back to the centre can still count as a tap.
            tapPending = true;
        }
        else if (dist > outerRadius)
        {
            tapPending = false;
            dest = unitVector(x, y, centerX, centerY);
            dest = pointAlong(centerX, centerY, outerRadius, dest[0], dest[1]);
            targetX = (float)dest[0];
            targetY = (float)dest[1];
        }
        else
        {
            tapPending = false;
            targetX = x;
            targetY = y;
        }
        notifyChange();
    }

    void recalculateGeometry()
    {
        // Integer division: width 501 gives centerX 250, and 501*2/5 gives outerRadius 200.
        centerX = this.getWidth()/2;
        centerY = this.getHeight()/2;
        targetX = centerX;
        targetY = centerY;

        outerRadius = getWidth()*2/5;
        knobRadius = DisplayUtils.dpToPx(getContext(), 15);
        // The knob is 15 dp converted by DisplayUtils; with the default radiusRate of 2 the
        // central zone is twice the knob radius.
        activationRadius = knobRadius * radiusRate;

        // 1.414/2 is about half of root two, so for outerRadius 200 the gradient runs from 141.4
        // px before the centre to 141.4 px after it on each axis, the corners of the square
        // inscribed in the circle.
        gradientStartX=(float)(centerX-outerRadius*1.414/2.0);
        gradientEndX=(float)(centerX+outerRadius*1.414/2.0);
        gradientStartY=(float)(centerY-outerRadius*1.414/2.0);
        gradientEndY=(float)(centerY+outerRadius*1.414/2.0);

        // These bounds of the outer circle are the input span mapped onto the output range by
        // notifyChange and notifyTiming.
        rangeLeft=centerX-outerRadius;
        rangeRight=centerX+outerRadius;
        rangeTop=centerY-outerRadius;
        rangeBottom=centerY+outerRadius;
    }

    void notifyTiming()
    {
        if(timingListener != null)
        {
            // The timing output is taken from the target and not the animated knob, so it leads
            // the knob while gravity easing is still moving it.
            int x = Math.round(MathUtils.mapRange(targetX,rangeLeft,rangeRight,outputXLowValue,outputXHigh));
            int y = Math.round(MathUtils.mapRange(targetY,rangeTop,rangeBottom,outputYLow,outputYHigh));
            // We only want to dispatch a timing event, if x or y has changes since the last time
            if((x!=lastTimingOutput[0])||(y!=lastTimingOutput[1]))
            {
                lastTimingOutput[0]=x;
                lastTimingOutput[1]=y;
                timingListener.onTiming(this,x,y);
            }
        }
    }

    void notifyChange()
    {
        if(changeListener != null)
        {
            // lastOutput starts at {0,0}, so a first result of exactly (0,0) is not sent.
            int x = Math.round(MathUtils.mapRange(targetX,rangeLeft,rangeRight,outputXLowValue,outputXHigh));
            int y = Math.round(MathUtils.mapRange(targetY,rangeTop,rangeBottom,outputYLow,outputYHigh));
            // We only want to dispatch change event when x or y has changed since last time
            if((x!=lastOutput[0])||(y!=lastOutput[1]))
            {
                lastOutput[0]=x;
                lastOutput[1]=y;
                changeListener.onChange(this,x,y);
            }
        }
    }

}
