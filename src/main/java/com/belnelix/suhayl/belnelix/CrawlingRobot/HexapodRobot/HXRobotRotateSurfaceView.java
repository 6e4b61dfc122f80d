/*
 * Turns a SurfaceView into a round joystick for the hexapod: a translucent disc with a cross, and
 * a ball carrying a triangle that shows the heading. Touch moves the ball, or a horizontal drag
 * inside the disc turns the heading. In gravity mode, accelerometer and magnetic readings place
 * the ball instead. The UI and sensor callbacks write targetX, targetY and tiltAngle; DrawThread
 * reads them about every 20 ms to draw. dispatchOutput maps position and heading into the
 * configured output ranges and calls the listener only when a value changes. layoutCircle (run
 * from surfaceChanged) must set centre, radius and ranges before outputs mean anything.
 */
package com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.util.DisplayUtils;
import app.util.MathUtils;

/**
 * 六足机器人：机身运动和转向控制控件
 */
public class HXRobotRotateSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Edges of the square inscribed in the disc, set by layoutCircle; dispatchOutput maps these to
     * the output ranges, so outMin and outMax sit at the square's edges, not at the circle's.
     */
    public float rangeBottom;
    public float rangeLeft;
    public float rangeRight;
    public float rangeTop;
    private Context context;
    /**
     * Last drawn target, copied every frame by drawFrame; layoutCircle restores it when
     * restoreLast is set.
     */
    private float lastX;
    private float lastY;
    private float centerX;
    private float centerY;
    private float outerRadius;
    public boolean layoutReady;
    /**
     * Where the ball should be, kept inside the disc by moveTo; the ball position follows it in
     * drawFrame.
     */
    private float targetX;
    private float targetY;
    public float ballX;
    public float ballY;
    /**
     * Starts as 20 px and is replaced by indicatorRadius converted from dp in layoutCircle.
     */
    private float ballRadius;
    /**
     *手机重力传感器数据和磁力传感器数据
     */
    private float[] accelValues = new float[3];
    private float[] magnetValues = new float[]{1.0F, 1.0F, 1.0F};
    /**
     * 手机摆放方向数据
     */
    private float[] orientationDeg = new float[3];
    private float[] sensorBuffer = new float[3];

    private Paint paint;
    private DrawThread drawThread;
    private SurfaceHolder holder;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private final SensorListener sensorListener = new SensorListener();
    private float sampleX[] = new float[20];
    private float sampleY[] = new float[sampleX.length];
    private int lastPointerIndex;
    private int pendingIndex;
    private OnChangeListener changeListener;
    private Point dragStartPoint;
    private int frameCount;
    public float rotation[];
    int screenWidth, screenHeight;
    private Canvas canvas;
    private boolean surfaceReady;
    private boolean initialized;
    private final int MODE_NONE;
    private final int MODE_MOVE_BALL;
    private final int MODE_ROTATE;

    /**
     * 判断是否可以转向
     */
    private int touchMode;
    /**
     * Heading change from the current rotate drag, in radians.
     */
    private float yawAngle;
    /**
     * Heading in radians: π/2 points straight up, and touch keeps it within [π/4, 3π/4].
     */
    private float tiltAngle;
    /**
     * Heading when the current rotate drag began; saved on release so the next drag continues from
     * there.
     */
    private float baseAngle;
    /**
     * Heading deviation from straight up, mapped onto ±10.
     */
    public float tiltOffset;
    /**
     * Easing divisor for gravity mode: each frame the ball covers 1/15 of the remaining gap, so
     * from 0 towards 150 it first moves to 10.
     */
    private float sensitivity;
    private float dragOffset;

    /**
     *转向到前进的范围
     */
    private int outMinX;
    private int outMaxX;
    private int outMinY;
    private int outMaxY;
    private int outMinAngle;
    private int outMaxAngle;
    /**
     * While true, touch input is ignored and the ball eases toward sensor-driven targets.
     */
    public boolean gravityControl;
    public boolean restoreLast;
    /**
     * Ball radius in dp; it only takes effect at the next layoutCircle.
     */
    int indicatorRadius;
    /**
     * 上次回调输出的 x、y、角度
     */
    int[] lastOutput;


    public HXRobotRotateSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastPointerIndex = 0;
        pendingIndex = 0;
        frameCount = 0;
        rotation = new float[3];
        ballRadius = 20.0F;
        surfaceReady = false;
        MODE_NONE = 0;
        MODE_MOVE_BALL = 1;
        MODE_ROTATE = 2;
        touchMode = MODE_NONE;
        initialized = false;
        yawAngle = 0.0F;
        tiltAngle = ((float) Math.PI / 2F);
        baseAngle = ((float) Math.PI / 2F);
        sensitivity = 15.0F;
        outMinX = 0;
        outMaxX = 100;
        outMinY = 0;
        outMaxY = 100;
        outMinAngle = 45;
        outMaxAngle = 135;
        gravityControl = false;
        restoreLast = false;
        layoutReady = false;
        lastOutput = new int[]{0, 0, 0};
        indicatorRadius = 20;
        this.context = context;
        // A translucent format and z-order on top let the cleared canvas show the window beneath
        // the control.
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        paint = new Paint();

        for (int ix = 0; ix < sampleX.length; ++ix) {
            sampleY[ix] = sampleX[ix] = 0.0F;
        }

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // The full display width is later the drag scale for rotation, independent of this view's
        // own width.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Returns the unit direction from (x2, y2) to (x1, y1). Equal points give a zero length and
     * NaN; moveTo calls it only when the distance is greater than outerRadius.
     */
    private double[] unitVector(double x1, double y1, double x2, double y2) {
        double d[] = new double[2];
        double dx = x1 - x2;
        double dy = y1 - y2;
        double length = Math.sqrt(Math.pow(dx, 2.0D) + Math.pow(dy, 2.0D));
        d[0] = dx / length;
        d[1] = dy / length;
        return d;
    }

    private double distance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2.0D) + Math.pow(p1.y - p2.y, 2.0D));
    }

    /**
     * The last two arguments are the components of a unit vector, not an angle, so the result lies
     * distance away from the centre along that vector.
     */
    private double[] pointOnCircle(double centerX, double centerY, double distance, double cosAngle, double sinAngle) {
        return new double[]{cosAngle * distance + centerX,distance * sinAngle + centerY};
    }

    public void unregisterSensors() {
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Marks that a layout pass has happened; surfaceDestroyed clears the flag again.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutReady = true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // In gravity mode every event is consumed without effect.
        if (!gravityControl) {
            switch (event.getActionMasked()) {
                // Only pointer id 0 starts or ends a gesture.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerId(event.getActionIndex()) == 0) {
                        Point touchPt = new Point((int) event.getX(), (int) event.getY());
                        // The ball is tested first, so a touch on the ball moves it even though it
                        // also lies inside the disc. Both tests use integer-truncated points.
                        if (distance(touchPt, new Point((int) ballX, (int) ballY)) < ballRadius) {
                            touchMode = MODE_MOVE_BALL;
                            moveTo(event.getX(), event.getY());
                        } else if (distance(touchPt, new Point((int) centerX, (int) centerY)) < outerRadius) {
                            // Any other touch inside the disc starts a rotate drag measured from
                            // this point.
                            touchMode = MODE_ROTATE;
                            dragStartPoint = new Point((int) event.getX(), (int) event.getY());
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerId(event.getActionIndex()) == 0) {
                        if (touchMode == MODE_ROTATE) {
                            baseAngle = tiltAngle;
                            dragOffset = 0.0F;
                        }
                        touchMode = MODE_NONE;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int ptrIndex = event.findPointerIndex(0);
                    switch (touchMode) {
                        // Value of MODE_MOVE_BALL.
                        case 1:
                            moveTo(event.getX(ptrIndex), event.getY(ptrIndex));
                            break;
                        // Value of MODE_ROTATE; only the horizontal drag distance counts.
                        case 2:
                            Point currentPoint = new Point((int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
                            float dragDelta = currentPoint.x - dragStartPoint.x;
                            // The drag is mapped from [-screenWidth, screenWidth] to [-π, π].
                            yawAngle = MathUtils.mapRange(dragDelta, -screenWidth, screenWidth, (float) (-Math.PI), (float) Math.PI);
                            // Subtracting makes a rightward drag lower the angle, which turns the
                            // triangle clockwise, toward the right.
                            tiltAngle = baseAngle - yawAngle;
                            tiltAngle = MathUtils.clamp(tiltAngle, (float) (Math.PI / 4), (float) (3 * Math.PI / 4));
                            // After the clamp, the deviation from π/2 lies within ±π/4, which is
                            // mapped to ±10. A rightward turn gives a positive offset.
                            tiltOffset = MathUtils.mapRange((float) (Math.PI / 2 - tiltAngle), (float) (-Math.PI / 4), (float) (Math.PI / 4), -10.0F, 10.0F);
                            tiltOffset = MathUtils.clamp(tiltOffset, -10.0F, 10.0F);
                            dispatchOutput();
                            break;
                        default:
                            return true;
                    }
                    break;
                default:
                    return true;
            }
            return true;
        } else {
            return true;
        }
    }

    void updateOrientation(float[] values, float[] magnets) {
        // This local array shadows the rotation field, which stays unchanged here.
        float[] rotation = new float[3];
        float[] rotationMatrix = new float[9];
        float[] remapped = new float[9];
        // Gives orientation as azimuth, pitch and roll in radians. The result is used only in
        // gravity mode.
        SensorManager.getRotationMatrix(rotationMatrix, null, values, magnets);
        // AXIS_X and AXIS_Y leave the device frame unchanged.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remapped);
        SensorManager.getOrientation(remapped, rotation);
        float dx;
        float dy;
        if (gravityControl) {
            int orientation = this.getResources().getConfiguration().orientation;
            // Portrait uses pitch for y and negated roll for x; landscape swaps pitch and roll,
            // with neither negated.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientationDeg[0] = (float) Math.toDegrees(rotation[0]);
                orientationDeg[1] = (float) Math.toDegrees(rotation[1]);
                orientationDeg[2] = -(float) Math.toDegrees(rotation[2]);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationDeg[0] = (float) Math.toDegrees(rotation[0]);
                orientationDeg[1] = (float) Math.toDegrees(rotation[2]);
                orientationDeg[2] = (float) Math.toDegrees(rotation[1]);
            }

            // Tilt is limited to ±30° and mapped with reversed ends: +30° gives 0 and −30° gives
            // the full width or height. moveTo then pulls the point back onto the disc.
            dx = MathUtils.clamp(orientationDeg[2], -30.0F, 30.0F);
            dy = MathUtils.clamp(orientationDeg[1], -30.0F, 30.0F);
            dx = MathUtils.mapRange(dx, -30.0F, 30.0F, this.getWidth(), 0.0F);
            dy = MathUtils.mapRange(dy, -30.0F, 30.0F, this.getHeight(), 0.0F);
            this.moveTo((int) dx, (int) dy);
        }
    }

    public void setGravityControl(boolean gravityControl) {
        if (gravityControl) {
            this.gravityControl = true;
        } else {
            // Leaving gravity mode recentres the target, and drawFrame snaps the ball to it on the
            // next frame.
            this.gravityControl = false;
            this.targetX = this.centerX;
            this.targetY = this.centerY;
        }

    }

    public void setIndicatorRadius(int indicatorRadius) {
        this.indicatorRadius = indicatorRadius;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    public void setOutputRange(int xMin, int xMax, int yMin, int yMax, int angleMin, int angleMax) {
        outMinX = xMin;
        outMaxX = xMax;
        outMinY = yMin;
        outMaxY = yMax;
        outMinAngle = angleMin;
        outMaxAngle = angleMax;
    }

    /**
     * The order is xMin, xMax, yMin, yMax, angleMin, angleMax. Arrays shorter than six are ignored
     * without notice.
     */
    public void setOutputRange(int[] range) {
        if (range.length >= 6) {
            setOutputRange(range[0], range[1], range[2], range[3], range[4], range[5]);
        }

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Any size change resets centre, radius, ranges and a straight heading. baseAngle is left
        // as it was.
        layoutCircle();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is made each time the surface is created, since the old one has ended in
        // surfaceDestroyed.
        drawThread = new DrawThread();
        drawThread.running = true;
        drawThread.start();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loop exits after the frame in progress, which is waited for so the surface is not
        // drawn on once it is gone. Sensors are released together with the surface.
        drawThread.running = false;
        try {
            drawThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        layoutReady = false;
        unregisterSensors();
    }

    void moveTo(float x, float y) {
        // Example: centre (250, 250), radius 200, touch (550, 250): distance 300 exceeds 200, the
        // direction is (1, 0), and the target becomes (450, 250).
        double dist = Math.sqrt(Math.pow(x - centerX, 2.0D) + Math.pow(y - centerY, 2.0D));
        if (dist > outerRadius) {
            double[] direction = unitVector(x, y, centerX, centerY);
            double[] edgePoint = pointOnCircle(centerX, centerY, outerRadius, direction[0], direction[1]);
            targetX = (float) edgePoint[0];
            targetY = (float) edgePoint[1];
        } else {
            targetX = x;
            targetY = y;
        }

        dispatchOutput();
    }

    void layoutCircle() {
        // getWidth() / 2 and getWidth() * 2 / 5 are integer divisions. With a width of 500, the
        // centre is x = 250 and outerRadius is 200. The inscribed square then has half-side 200 ×
        // 1.414 / 2 = 141.4, so rangeLeft is 108.6 and rangeRight is 391.4.
        centerX = this.getWidth() / 2;
        targetX = this.centerX;
        centerY = this.getHeight() / 2;
        targetY = this.centerY;
        tiltAngle = (float) (Math.PI / 2);
        outerRadius = this.getWidth() * 2 / 5;
        ballRadius = DisplayUtils.dpToPx(this.getContext(), this.indicatorRadius);
        rangeLeft = (float) (centerX - outerRadius * 1.414D / 2.0D);
        rangeRight = (float) (centerX + outerRadius * 1.414D / 2.0D);
        rangeTop = (float) (centerY - outerRadius * 1.414D / 2.0D);
        rangeBottom = (float) (centerY + outerRadius * 1.414D / 2.0D);
        // lastX and lastY hold the target from the last drawn frame, so the ball returns to where
        // it was before the surface was recreated.
        if (restoreLast) {
            this.targetX = lastX;
            this.targetY = lastY;
        }

    }

    void dispatchOutput() {
        // Without a listener nothing is computed and lastOutput stays unchanged.
        if (changeListener != null) {
            int x = (int) MathUtils.mapRange(targetX, rangeLeft, rangeRight, outMinX, outMaxX);
            int y = (int) MathUtils.mapRange(targetY, rangeTop, rangeBottom, outMinY, outMaxY);
            // Degrees are truncated, so π/2 gives 90. The 45–135 input span matches the touch
            // clamp on tiltAngle.
            int tiltDegrees = (int) (tiltAngle / Math.PI * 180.0D);
            int mappedAngle = MathUtils.mapRange(tiltDegrees, 45, 135, outMinAngle, outMaxAngle);
            // Output is sent only when at least one of the three integers differs from the last
            // values sent.
            if (x != lastOutput[0] || y != lastOutput[1] || mappedAngle != lastOutput[2]) {
                lastOutput[0] = x;
                lastOutput[1] = y;
                lastOutput[2] = mappedAngle;
                changeListener.onOutputChanged(x, y, mappedAngle);
            }

        }
    }

    /**
     * The owner must call this for gravity mode to work; both sensors share one listener, and
     * surfaceDestroyed unregisters them.
     */
    public void registerSensors() {
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    private class DrawThread extends Thread {
        /**
         * Volatile, so the false written by surfaceDestroyed on another thread is seen by the
         * loop.
         */
        public volatile boolean running = false;

        private DrawThread() {
        }

        private void drawFrame() {
            try {
                if (gravityControl) {
                    // The ball eases toward the target in gravity mode and jumps to it during
                    // touch.
                    ballX += (targetX - ballX) / sensitivity;
                    ballY += (targetY - ballY) / sensitivity;
                } else {
                    ballX = targetX;
                    ballY = targetY;
                }
                lastX = targetX;
                lastY = targetY;
                // If lockCanvas returns null, the next call throws and is caught. The finally
                // block posts only a non-null canvas.
                canvas = holder.lockCanvas();
                // CLEAR wipes the previous frame to full transparency, so only this frame's shapes
                // show over the window.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                paint.setColor(-4210753);
                // Overrides the alpha of the colour just set, making the disc translucent.
                paint.setAlpha(100);
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
                paint.setColor(Color.WHITE);
                paint.setAlpha(255);
                paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.0F));
                canvas.drawLine(centerX - outerRadius, centerY, centerX + outerRadius, centerY, paint);
                canvas.drawLine(centerX, centerY - outerRadius, centerX, centerY + outerRadius, paint);
                paint.setColor(-15550730);
                canvas.drawCircle(ballX, ballY, ballRadius, paint);
                // 指示转向角度的三角形
                float x1 = (float) (ballX + ballRadius * 2.0F * Math.cos(tiltAngle));
                float y1 = (float) (ballY - ballRadius * 2.0F * Math.sin(tiltAngle));
                float x2 = (float) (ballX + ballRadius * Math.cos(tiltAngle + Math.PI / 3.0D));
                float y2 = (float) (ballY - ballRadius * Math.sin(tiltAngle + Math.PI / 3.0D));
                float x3 = (float) (ballX + ballRadius * Math.cos(tiltAngle - Math.PI / 3.0D));
                float y3 = (float) (ballY - ballRadius * Math.sin(tiltAngle - Math.PI / 3.0D));
                Path path = new Path();
                path.moveTo(x1, y1);
                path.lineTo(x2, y2);
                path.lineTo(x3, y3);
                path.lineTo(x1, y1);
                path.close();
                canvas.drawPath(path, paint);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception unlockError) {
                    unlockError.printStackTrace();
                }
            }

        }

        /**
         * Runs at about 50 frames per second, less the time spent drawing. An interrupt is only
         * logged, and the loop goes on while running is true.
         */
        public void run() {
            while (running) {
                drawFrame();

                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    class SensorListener implements SensorEventListener {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Either sensor's event recomputes orientation from the latest readings of both. The clone
         * keeps a separate copy of the values.
         */
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetValues = event.values.clone();
            }

            updateOrientation(accelValues, magnetValues);
        }
    }

    public interface OnChangeListener {
        /**
         * dispatchOutput passes integer values, which arrive here widened to float.
         */
        void onOutputChanged(float posX, float posY, float angle);
    }
}
