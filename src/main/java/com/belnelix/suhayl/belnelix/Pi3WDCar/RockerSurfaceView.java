package com.belnelix.suhayl.belnelix.Pi3WDCar;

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

import app.util.DisplayUtils;
import app.util.MathUtils;

import client.CarCommands;
import network.CarConnection;

/**
 * Virtual joystick drawn on its own surface by a render thread. Touches move the knob and send one
 * combined speed and steering command. The view also creates the CarConnection shared through a
 * static field.
 */
public class RockerSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static int touchX;
    public static int touchY;
    public static int steerAngle;
    public static CarConnection carConnection;

    private int centerX = 100;
    private int centerY = 100;
    private int baseRadius = 50; //The radius of the base
    private float knobX = 100;
    private float knobY = 100;
    private float knobRadius = 20;  //The radius of the knob
    private SurfaceHolder holder;
    private Canvas canvas;
    private Paint paint;
    private Thread thread;
    private volatile boolean running;
    private long lastSendTime;
    private CarCommands commands;

    public RockerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setKeepScreenOn(true);//The screen is always shown
        holder = getHolder();//Get the handle of Surface class
        holder.addCallback(this);//Set the callback
        holder.setFormat(PixelFormat.TRANSLUCENT);
        paint = new Paint();//Initialize the brush instance
        paint.setAntiAlias(true);
        // Drawing on top with a transparent surface lets only the two circles show over the layout
        // beneath.
        setZOrderOnTop(true);
        setFocusable(true);//Set focusing
        setFocusableInTouchMode(true);//support touching control
        holder.setFormat(PixelFormat.TRANSPARENT);   //Set transparent
        // Each new view replaces the shared connection, so readers must fetch it after this runs.
        carConnection = new CarConnection();
        commands = new CarCommands();
    }

    /**
     * Draw the two circles by this method
     */
    public void draw() {
        // All exceptions are swallowed, so a frame failing while the surface goes away does not
        // end the render loop. Only a non-null canvas is posted.
        try {
            //Get the canvas by locking the Surfaceview
            canvas = holder.lockCanvas();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//Clear the image in the past
            paint.setColor(0x5000FFFF);//Set the paint color of the base of the rocker
            canvas.drawCircle(this.centerX, this.centerY, this.baseRadius, paint);//Draw the base of the rocker
            paint.setColor(Color.RED);//Set the paint color of the knob of the rocker
            canvas.drawCircle(this.knobX, this.knobY, this.knobRadius, paint);//Draw the knob of the rocker
        } catch(Exception e) {
        } finally {
            try {
                if(canvas != null) {
                    //Post the paint result to the Surfaceview
                    holder.unlockCanvasAndPost(canvas);
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Calculate the angle radian of the touch point around the center
     *
     * @param px center X coordinate
     * @param py center Y coordinate
     * @param touchedX touched X coordinate
     * @param touchedY touched Y coordinate
     * @return the current angle radian
     */
    public double angleBetween(float px, float py, float touchedX, float touchedY) {
        // Returns radians from -π to π in screen coordinates, where y grows downward. Right of
        // center is 0, straight up is -π/2, straight down π/2, left π. A touch exactly on the
        // center gives 0/0, so the result is NaN.
        float deltaX = touchedX - px;
        float value = deltaX / (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(py - touchedY, 2));

        double radian = (float)Math.acos(value);
        if(touchedY < py) { //The y coordinate of the touch point is less than the initial point, indicating the upper half of the y-axis
            radian = -radian;
        }
        return radian;
    }

    public void moveKnob(float px, float py, float orbit, double radian) {
        // Polar to screen coordinates. angleBetween is negative above the center, so sin is
        // negative there and the knob moves up.
        knobX = (float) (orbit * Math.cos(radian)) + px;
        knobY = (float) (orbit * Math.sin(radian)) + py;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            //Figure out if the touch point has left the rocker base
            double radian = angleBetween(centerX, centerY, event.getX(), event.getY());
            //Steering angle is 90 minus the absolute angle in degrees
            steerAngle = (int) (90 - Math.abs((radian * 180) / Math.PI));
            // Steering examples: straight up gives 90 - 90 = 0, directly right gives 90, directly
            // left 90 - 180 = -90, upper right at 45° gives 45. The int cast turns NaN from a
            // center touch into 0.
            double orbitCal = Math.sqrt((Math.pow(centerX - (int) event.getX(), 2) + Math.pow(centerY - (int) event.getY(), 2)));
            //Beyond the outside of the base area
            if(orbitCal >= baseRadius){
                //Keep the knob on the edge of the base
                moveKnob(centerX, centerY, baseRadius, radian);
            } else { //In the inside of the area
                // Inside the base the knob follows the finger, truncated to whole pixels.
                knobX = (int) event.getX();
                knobY = (int) event.getY();
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            //The reset rocker
            knobX = getWidth() / 2;
            // Release returns the knob to the point surfaceCreated uses as center, so the command
            // below becomes stop plus straight.
            knobY = getHeight() /2;
            steerAngle = 0;
        }
        // Send the move command at most every 100ms
        if(event.getAction() == MotionEvent.ACTION_MOVE &&
                (System.currentTimeMillis() - lastSendTime < 100)) { return true; }
        // Only ACTION_MOVE is throttled, so press and release always send, and release always
        // delivers stop. During dropped moves the knob is still updated and drawn.
        touchX = (int) knobX;
        touchY = (int) knobY;
        //Convert the vertical offset of the knob into the speed command
        //and the steering angle into the turn command
        String speedCommand;
        // The vertical offset never exceeds baseRadius, which is 10dp short of getHeight()/2, so
        // the value never reaches the top of its 0..getHeight()/2 input range.
        if(touchY - centerY < 0) { //Rocker pushed up
            speedCommand = commands.forward +
                    MathUtils.mapRange(Math.abs(touchY - centerY),0, getHeight() / 2,0,100);
        } else if(touchY - centerY > 0) { //Rocker pulled down
            speedCommand = commands.backward +
                    MathUtils.mapRange(Math.abs(touchY - centerY),0, getHeight() / 2,0,100);
        } else {
            speedCommand = commands.stop;
        }

        String steerCommand;
        if(steerAngle < 0) {//Rocker on the left
            // Steering is limited to 60 degrees, so a touch directly left sends turnLeft with 60.
            steerAngle = MathUtils.clamp(Math.abs(steerAngle),0,60);
            steerCommand = commands.turnLeft + steerAngle;
        } else if(steerAngle > 0) {//Rocker on the right
            steerAngle = MathUtils.clamp(Math.abs(steerAngle),0,60);
            steerCommand = commands.turnRight + steerAngle;
        } else {
            // Centered steering is sent as straight with a fixed 90.
            steerCommand = commands.straight + 90;
        }
        String command = speedCommand + steerCommand;
        // Set for every sent command, including press and release, so a move within 100 ms of a
        // press is dropped.
        lastSendTime = System.currentTimeMillis();
        new CommandSender(command).run();
        return true;
    }

    @Override
    public void run() {
        //If not running, then skip
        while(running) {
            draw();
            try{
                // 50 ms between frames, about 20 frames per second.
                Thread.sleep(50);
            }catch(Exception e) {}
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { //Only first time
        //Initialize the value
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // A 10dp margin plus a 10dp knob radius lets the knob on the rim just reach the view edge.
        // At 400 px height and 2x density, baseRadius is 180 and knobRadius is 20.
        baseRadius = getHeight() / 2 - DisplayUtils.dpToPx(RaspberryPiCarActivity.activity, 10);
        knobX = getWidth() / 2;
        knobY = getHeight() / 2;
        knobRadius = DisplayUtils.dpToPx(RaspberryPiCarActivity.activity, 10);
        thread = new Thread(this);
        running = true;
        thread.start(); //The start of the thread
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The render loop ends after its current frame and sleep.
        running = false;
    }

    /**
     * Sends a command to Robot; the connection queues it on its own worker thread, in order
     */
    private class CommandSender implements Runnable {
        String command;

        public CommandSender(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            carConnection.send(command);
        }
    }
}
