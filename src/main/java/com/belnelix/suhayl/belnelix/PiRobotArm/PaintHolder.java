/*
 * Pairs a Path with the Paint that strokes it. The no-argument constructor starts an empty path
 * and a black, anti-aliased, round-capped stroke of width 1. The copy constructor gives the new
 * holder its own copies of both, so later edits to one holder leave the other as it was.
 */
package com.belnelix.suhayl.belnelix.PiRobotArm;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class PaintHolder {
    private Path path;
    private Paint paint;

    PaintHolder() {
        path = new Path();
        paint = new Paint();
        initPaint();
    }

    PaintHolder(PaintHolder pathPaint) {
        path = new Path(pathPaint.getPath());
        paint = new Paint(pathPaint.getPaint());
    }

    /**
     * Clears only the path, so the paint keeps its style and width.
     */
    public void reset(){
        path.reset();
    }

    /**
     * Returns the held object itself, so restyling it changes this holder.
     */
    public Paint getPaint() {
        return paint;
    }

    public Path getPath() {
        return path;
    }

    void initPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setStrokeWidth(1);
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }
}
