/*
 * A touch-driven joystick drawn on a transparent SurfaceView. Down and move events place a knob
 * inside a ring. Touches past the ring are clamped to its edge, and touches inside a small dead
 * zone snap the knob to the centre. The knob position is mapped to integer x/y outputs, which go
 * to the TouchListener only when they change. A release that follows a dead-zone touch and also
 * lands in the dead zone fires the ClickListener. surfaceChanged must run initLayout before the
 * geometry is valid; a render thread started in surfaceCreated redraws every 20 ms from the knob
 * fields the UI thread writes.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.DisplayUtils;
import app.util.MathUtils;

public class Joystick extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The square that bounds the ring. It is the input range for the output mapping and the end
     * points of the ring's gradient.
     */
    public float gradientLeft;
    public float gradientTop;
    public float gradientRight;
    public float gradientBottom;
    /**
     * Knob radius in dp, converted to pixels in initLayout.
     */
    private float baseDp = 15;

    private float centerX;
    private float centerY;
    private float ringRadius;   //外围控制环半径
    private float knobRadius;  //控制钮半径
    private float deadZoneRadius; //中心无返回值区域半径
    private float knobX;
    private float knobY;
    /**
     * Copies of the knob position taken by the render thread at the start of each frame.
     */
    public float drawnX;
    public float drawnY;

    /**
     * Set true by onLayout and false when the surface is destroyed.
     */
    public boolean laidOut = false;

    /**
     * True only when the last down or move event fell inside the dead zone.
     */
    private boolean touched = false;

    private TouchListener touchListener;
    private ClickListener clickListener;

    /**
     * Output ranges default to 0..100 on both axes. The last reported values start at 0, so a
     * first output of (0, 0) is not reported.
     */
    private int outputXMin = 0;
    private int outputXMax = 100;
    private int outputX;
    private int lastOutputX;
    private int outputYMin = 0;
    private int outputYMax = 100;
    private int outputY;
    private int lastOutputY;

    /**
     * Dead-zone radius as a fraction of the knob radius. Changing it takes effect only at the next
     * initLayout.
     */
    private float originScale = 0.5f;

    private SurfaceHolder surfaceHolder;
    private Canvas canvas;
    private Paint paint;

    public Joystick(Context context, AttributeSet attrs) {
        super(context, attrs);

        //回调以将该类挂钩到SurfaceHolder中
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        /**
         * 将surfaceHolder的背景色设置为透明色
         */
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT); //TRANSPARENT透明  TRANSLUCENT半透明
        this.setZOrderOnTop(true);

        //新建画笔
        paint = new Paint();

    }

    private void updateOutput() {
        // Positions are truncated to int before mapping. Because the knob is clamped to the ring,
        // knobX stays within gradientLeft..gradientRight.
        outputX = MathUtils.mapRange((int) knobX, (int) gradientLeft, (int) gradientRight, outputXMin, outputXMax);
        outputY = MathUtils.mapRange((int) knobY, (int) gradientTop, (int) gradientBottom, outputYMin, outputYMax);
    }

    /**
     * Only called when the distance exceeds ringRadius, so the divisor here is never zero.
     */
    private double[] unitVector(double sx, double sy, double ox, double oy) {
        //该函数用于计算两个点之间的距离所对应的单位向量
        double[] unitVector = new double[2];
        double distacex = sx - ox;
        double distacey = sy - oy;
        double distance = Math.sqrt(Math.pow(distacex, 2.0) + Math.pow(distacey, 2.0));
        unitVector[0] = distacex / distance;
        unitVector[1] = distacey / distance;
        return unitVector;
    }

    private double[] pointOnCircle(double ox, double oy, double radius, double unitVectorX, double unitVectorY) {
        //该函数用于计算某个单位向量落在圆周上的坐标
        double[] point = new double[2];
        point[0] = ox + radius * unitVectorX;
        point[1] = oy + radius * unitVectorY;
        return point;
    }

    void moveKnob(float x, float y) {
        //在onTouchEvent(MotionEvent event)中调用，该函数用于计算控制钮的实时位置
        float distance = (float) Math.sqrt(Math.pow(x - centerX, 2.0) + Math.pow(y - centerY, 2.0));
        // Example with ringRadius 200 and deadZoneRadius 15: a touch 300 px right of centre gives
        // distance 300, unit vector (1, 0), and a knob placed 200 px right of centre.
        if (distance < deadZoneRadius) {
            //如果当前触点位于无输出区域内，则将控制钮放在控制环中心
            knobX = centerX;
            knobY = centerY;
            touched = true;
        } else if (distance > ringRadius) {
            //如果当前触点位于控制环外，则将控制钮放在当前点到控制环中心点的连线与控制环的交点上
            touched = false;
            double[] unitVector = unitVector(x, y, centerX, centerY);
            double[] pointOnCircle = pointOnCircle(centerX, centerY, ringRadius, unitVector[0], unitVector[1]);
            knobX = (float) pointOnCircle[0];
            knobY = (float) pointOnCircle[1];
        } else {
            //如果当前触点位于控制环内，则将控制钮放在当前触点上
            touched = false;
            knobX = x;
            knobY = y;
        }
    }

    void initLayout() {
        //该函数中的变量需要在控件大小确定的情况下赋值，
        knobX = centerX = getWidth() / 2;
        knobY = centerY = getHeight() / 2;
        // Evaluated in int arithmetic: width 333 gives 666 / 5 = 133, not 133.2.
        ringRadius = getWidth() * 2 / 5;
        knobRadius = DisplayUtils.dpToPx(getContext(), baseDp);
        // Example: a 15 dp knob at density 2 is 30 px, and with scale 0.5 the dead zone is 15 px.
        deadZoneRadius = originScale * knobRadius;
        gradientLeft = centerX - ringRadius;
        gradientRight = centerX + ringRadius;
        gradientTop = centerY - ringRadius;
        gradientBottom = centerY + ringRadius;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        laidOut = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The knob is updated first; the output below is recomputed for every action, so a release
        // reports the centred value.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            //手指按下时和移动时
            moveKnob(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            //手指松开时
            knobX = centerX;
            knobY = centerY;
            // A click needs both the last down or move position and the release position inside
            // the dead zone; a cancelled gesture only recentres the knob.
            if (touched && event.getAction() == MotionEvent.ACTION_UP) {
                //如果放开时手指在圆内，则判定为点击
                touched = false;
                float distance = (float) Math.sqrt(Math.pow(event.getX() - centerX, 2.0) + Math.pow(event.getY() - centerY, 2.0));
                if (distance < deadZoneRadius && clickListener != null) {
                    clickListener.onClick();
                }
            }
        }

        if (touchListener != null) {
            updateOutput();
            // Only changes are reported, which suppresses repeated move events that map to the
            // same integers.
            if (lastOutputX != outputX || lastOutputY != outputY) {
                touchListener.onPositionChanged(outputX, outputY);
                lastOutputX = outputX;
                lastOutputY = outputY;
            }
        }

        // Consuming every event is what keeps the move and up events of the gesture coming to this
        // view.
        return true;
    }

    public void setClickLinster(ClickListener clickLinster) {
        this.clickListener = clickLinster;
    }

    public void setOriginRadius(float originRadius) {
        this.originScale = originRadius;
    }

    /**
     * Stored as given, with no ordering check; min greater than max is passed straight to the
     * mapping.
     */
    public void setOutputRange(int xMin, int xMax, int yMin, int yMax) {
        this.outputXMin = xMin;
        this.outputXMax = xMax;
        this.outputYMin = yMin;
        this.outputYMax = yMax;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        //Surface创建后启动绘制线程
        renderThread = new RenderThread();
        // The flag is set before start so the loop's first check sees it.
        renderThread.running = true;
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        //Surface大小发生改变时重新计算布局参数
        initLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        //窗口被销毁时调用的回调函数，此时停止线程
        renderThread.running = false;
        laidOut = false;
    }

    /**
     * 负责循环绘制界面的线程
     */
    private RenderThread renderThread;

    private class RenderThread extends Thread {

        public volatile boolean running = false;

        @Override
        public void run() {
            while (running) {
                drawFrame(); // 不断刷新界面

                try {
                    Thread.sleep(20); // 20毫秒刷新一次
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void drawFrame() {
            try {
                // Both coordinates are copied once, so the knob circle drawn later in the frame
                // uses the values read here.
                drawnX = knobX;
                drawnY = knobY;

                canvas = surfaceHolder.lockCanvas(); //锁定Canvas
                // Clearing with CLEAR leaves the translucent surface see-through outside the drawn
                // shapes.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //清屏
                LinearGradient linearGradient = new LinearGradient(//新建一个线性渐变，前两个参数是渐变开始的点坐标，第三四个参数是渐变结束的点的坐标。然后那个数组是渐变的颜色。下一个参数是渐变显示的模式。
                        gradientLeft,    //渐变起点X坐标
                        gradientTop,    //渐变起点Y坐标
                        gradientRight,    //渐变终点X坐标
                        gradientBottom,    //渐变终点Y坐标
                        new int[]{Color.RED, Color.GREEN, Color.CYAN, Color.BLUE, Color.YELLOW},    //渐变颜色数组
                        null,    //渐变颜色分割点位置
                        Shader.TileMode.CLAMP
                );
                paint.setShader(linearGradient); //为画笔设置线性渐变
                // Set after the shader, so the gradient fill is drawn almost transparent.
                paint.setAlpha(10);
                canvas.drawCircle(centerX, centerY, ringRadius, paint); //控制环（渐变圆）
                // Cleared so that the later plain colours are not overridden by the gradient.
                paint.setShader(null);

                paint.setColor(Color.GRAY); //控制环边框
                paint.setAlpha(50);
                paint.setStyle(Paint.Style.STROKE); //设置画笔为空心
                canvas.drawCircle(centerX, centerY, ringRadius, paint);

                // Restores fill after the stroked border, so the dead zone and knob are solid
                // discs.
                paint.setStyle(Paint.Style.FILL); //设置画笔为实心
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1));
                canvas.drawLine(centerX - ringRadius, centerY, centerX + ringRadius, centerY, paint); //控制环辅助线
                canvas.drawLine(centerX, centerY - ringRadius, centerX, centerY + ringRadius, paint);

                paint.setColor(0xFFE3760C); //无返回值区域边界
                paint.setAlpha(50);
                canvas.drawCircle(centerX, centerY, deadZoneRadius, paint);

                paint.setColor(0xFF12B6F6);
                paint.setAlpha(255);
                canvas.drawCircle(drawnX, drawnY, knobRadius, paint); //控制钮
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Posts only a canvas that was actually locked; the field is shared across
                    // frames.
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas); //更新屏幕显示内容
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Receives the mapped outputs from onTouchEvent, on the UI thread's event path.
     */
    public interface TouchListener {
        void onPositionChanged(int x, int y);
    }

    public interface ClickListener {
        void onClick();
    }

}
