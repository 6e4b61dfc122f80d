/*
 * Draws an animated pair of eyes that a background Timer advances every 500 ms. The constructors
 * start the timer through initView. Each AnimationTask tick changes the state for the current
 * drawing mode and asks for a redraw, and onDraw reads that state to place the pupils or the
 * chevrons. dpMode picks which state advances and which figure is drawn, and detaching the view
 * stops the timer.
 */
package com.belnelix.suhayl.belnelix.ESP324WDCar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class FaceExpressionView extends View {
    Timer timer;
    TimerTask refreshTask;
    private Paint paint = new Paint();
    private float angle = 0f;
    private float pupilRadius = 0f;
    private float defaultSize = 50f;
    private int pupilOffset = 100;
    private int pupilOffsetPercent = 10;
    private int dpMode = 1;     //0 draws round eyes with pupils, 1 draws chevrons
    /**
     * Toggles between 100 and 0; onDraw divides it by 100 as an integer to get a factor of 1 or 0.
     */
    private int mouthPhase = 100;
    private int mouthOffset=100;


    public FaceExpressionView(Context context) {
        super(context);
        initView(null, 0);
    }

    public FaceExpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public FaceExpressionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        paint.setColor(Color.BLUE);

        // Stops any earlier timer and task before replacing them, so only one timer drives this
        // view.
        try {

            if (refreshTask != null)
                refreshTask.cancel();
            if (timer != null)
                timer.cancel();
            timer = null;
            refreshTask = null;
        } catch (Exception e) {
            Log.i("FCV", e.toString());
        }
        timer = new Timer();
        refreshTask = new AnimationTask();
        if (timer != null)
            try {
                // The first tick runs at once and then every 500 ms on the Timer's own thread, not
                // the UI thread.
                timer.schedule(refreshTask, 0, 500);
            } catch (Exception e) {
                Log.i("FCV", e.toString());
            }
    }

    public int getDpMode() {
        return dpMode;
    }

    /**
     * Does not redraw by itself; the next timer tick repaints within 500 ms.
     */
    public void setDpMode(int dpMode) {
        this.dpMode = dpMode;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A cancelled Timer accepts no new tasks, and initView runs only from the constructors.
        timer.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        int size = contentWidth > contentHeight ? contentHeight : contentWidth;
        Point ep1 = new Point(contentWidth / 4, contentHeight / 2);
        Point ep2 = new Point(3 * contentWidth / 4, contentHeight / 2);

        switch (dpMode) {

            case 0: {

                int halfSize = size / 2;
                // Pupil offset and radius are 10% and 20% of half the smaller side. For content
                // 400x200: size 200, halfSize 100, pupilOffset 10, pupilRadius 20, and the eye
                // circles of radius 50 sit at (100,100) and (300,100).
                pupilOffset = pupilOffsetPercent * halfSize / 100;
                this.pupilRadius = (halfSize * 20 / 100);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(contentWidth / 4, contentHeight / 2, contentHeight / 4, paint);
                canvas.drawCircle(3 * contentWidth / 4, contentHeight / 2, contentHeight / 4, paint);
                paint.setColor(Color.BLUE);

                // Both pupils move the same way. Because screen y grows downward, angle 0 shifts
                // them right, 90 down, 180 left and 270 up.
                canvas.drawCircle((float) (ep1.x + pupilOffset * Math.cos(Math.PI * (this.angle / 180))), (float) (ep1.y + pupilOffset * Math.sin(Math.PI * (this.angle / 180))), pupilRadius, paint);
                canvas.drawCircle((float) (ep2.x + pupilOffset * Math.cos(Math.PI * (this.angle / 180f))), (float) (ep2.y + pupilOffset * Math.sin(Math.PI * (this.angle / 180f))), pupilRadius, paint);
                break;
            }

            case 1: {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(30);
                paint.setColor(Color.RED);
                Path mp = new Path();

                // With height 200 the offset is 0 or 50, so both chevrons jump down by a quarter
                // of the height on alternate ticks.
                mouthOffset = (mouthPhase/100)*contentHeight/4;
                mp.moveTo(ep1.x - contentWidth / 4, ep1.y + mouthOffset);
                // The apex is at a quarter of the eye's y, which puts it above the ends. With
                // height 200 that is y 25 against 100, giving an upward-pointing chevron spanning
                // half the width.
                mp.lineTo(ep1.x, ep1.y / 4 + mouthOffset);
                mp.lineTo(ep1.x + contentWidth / 4, ep1.y + mouthOffset);

                mp.moveTo(ep2.x - contentWidth / 4, ep2.y + mouthOffset);
                mp.lineTo(ep2.x, ep2.y / 4 + mouthOffset);
                mp.lineTo(ep2.x + contentWidth / 4, ep2.y + mouthOffset);
                canvas.drawPath(mp, paint);
            }
        }

    }

    class AnimationTask extends TimerTask {

        @Override
        public void run() {

            // Only the active mode's value advances. The angle cycles 0, 90, 180, 270, and
            // mouthPhase alternates 100, 0. Other dpMode values change nothing and draw nothing.
            switch (dpMode) {
                case 0:
                    angle += 90;
                    angle %= 360;
                    break;
                case 1:
                    mouthPhase += 100;
                    mouthPhase %= 200;
            }
            // postInvalidate is used because this runs on the Timer thread, and it schedules
            // onDraw on the UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int chosenWidth = 300;
        int chosenHeight = 300;
        // Under an AT_MOST limit the view asks for 300 pixels on that side. When neither side is
        // AT_MOST, the size measured by super.onMeasure stays.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(chosenWidth, chosenHeight);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(chosenWidth, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, chosenHeight);
        }
    }

}
