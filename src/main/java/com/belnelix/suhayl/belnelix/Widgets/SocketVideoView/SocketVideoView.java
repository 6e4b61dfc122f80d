/*
 * Image view that shows a live stream of encoded images read from a socket. setSocket must be
 * called before startStreaming, which starts a receiver thread and a three-second fps timer. The
 * receiver reads length-prefixed frames, decodes and rotates each one, and posts it to the UI
 * thread, where frameCount is increased; the timer turns the growth of frameCount into an fps
 * value for the listener. When the loop ends, the listener gets a status code, stop() cancels the
 * timer and closes the socket, and the drawable saved on attach is put back.
 */
package com.belnelix.suhayl.belnelix.Widgets.SocketVideoView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import util.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class SocketVideoView extends AppCompatImageView {
    private final String logTag = "SVV";
    /**
     * Captured in onAttachedToWindow and shown again once the stream ends.
     */
    Drawable lastDrawable;
    private Bitmap currentFrame;
    private Timer timer;
    private OnFpsUpdatedListener fpsListener;
    /**
     * Applied to every decoded frame; the receiver reads it once per frame, so a call to
     * setBmpRotation takes effect from the next frame.
     */
    private int rotationDegrees = 90;
    /**
     * Cleared by stop and by detaching from the window. The receiver checks it only between
     * frames.
     */
    private boolean running = true;
    public SocketVideoView(Context context) {
        super(context);
    }
    public SocketVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SocketVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
    /**
     * Increased on the UI thread for each frame posted for display, and sampled by the timer.
     */
    private double frameCount = 0;
    private double lastFrameCount = 0;
    private long lastFrameTimeMillis = 0;

    /**
     * 启动3秒定时器，定期调用fpsListener。
     */
    void startFpsTimer() {
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long intervalMillis = (now - lastFrameTimeMillis);
                // The first run fires at once while lastFrameTimeMillis is still 0, so its
                // interval spans the whole clock value and the first fps is close to zero.
                lastFrameTimeMillis = now;
                // For example, 45 new frames over 3000 ms gives 45 * 1000 / 3000 = 15 fps.
                double fps = (frameCount - lastFrameCount) * 1000 / intervalMillis;
                lastFrameCount = frameCount;
                if (fpsListener != null) {
                    // The listener is called on the UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            fpsListener.onFpsUpdated(SocketVideoView.this, fps);
                        }
                    });
                }
            }
        };
        timer.schedule(timerTask, 0, 3000);
    }
    /**
     * 停止接收，停止定时器，通报界面，关闭socket。
     */
    public void stop() {
        running = false;
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again; startStreaming creates a new one each
            // time through startFpsTimer.
            timer.cancel();
        }
        if (fpsListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Reporting 0 fps tells the listener that frames have stopped.
                    fpsListener.onFpsUpdated(SocketVideoView.this, 0.0);
                }
            });
        }
        try {
            if (socket != null) {
                // Closing the socket makes a read that is blocked in the receiver thread throw,
                // which ends its loop with status 1.
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastDrawable = getDrawable();
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This only clears the flag; the timer and the socket stay until the receiver loop exits
        // and calls stop.
        running = false;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
    public void setBmpRotation(int degrees) {
        rotationDegrees = degrees;
    }
    public void setDefaultImageResource(int index) {
    }
    public void setFpsFreq(int hz) {
    }
    /**
     * 设置回调函数。
     */
    public void setOnFpsUpdatedListener(OnFpsUpdatedListener listener) {
        this.fpsListener = listener;
    }
    private Socket socket = null;
    /**
     * 开始接收
     */
    public void startStreaming() {
        running = true;
        new ReceiverThread().start();
        startFpsTimer();
    }
    /**
     * 设置socket。
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }
    public interface OnFpsUpdatedListener {
        /**
         * Called on the receiver thread with the status codes listed in ReceiverThread.
         */
        void onStatusChanged(View view, int status);

        void onFpsUpdated(View view, double fps);
    }
    /**
     * 从socket读取带4字节长度前缀的帧，解码并旋转后显示。
     */
    final class ReceiverThread extends Thread {
        @Override
        public void run() {
            DataInputStream dis = null;
            try {
                if (socket == null) {
                    // With no socket set, the thread returns here, so no status is reported and
                    // stop is not called.
                    return;
                }
                dis = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] lengthBuffer = new byte[4];
            // 0：正常停止；1：读取或解码出错；2：帧长度无效
            int status;
            while (true) {
                // No input stream could be opened: reported as a read error.
                if (dis == null) {
                    status = 1;
                    break;
                }
                if (!running) {
                    status = 0;
                    break;
                }
                // Cleared before each header; readFully below fills all four bytes or throws.
                for (int i = 0; i < lengthBuffer.length; i++) {
                    lengthBuffer[i] = 0;
                }
                try {
                    dis.readFully(lengthBuffer, 0, 4);
                } catch (IOException e) {
                    status = 1;
                    break;
                }
                // The length is little-endian; for example, the bytes 0x10 0x27 0x00 0x00 give
                // 10000.
                int datalen = ((((int) lengthBuffer[3] & 0xff) << 24) | (((int) lengthBuffer[2] & 0xff) << 16) | (((int) lengthBuffer[1] & 0xff) << 8) | ((int) lengthBuffer[0] & 0xff));
                // A length of zero passes this check and reaches the decoder as an empty buffer.
                if (datalen > 5120000 || datalen < 0) {
                    status = 2;
                    break;
                }
                byte[] totalBuffer = new byte[datalen];
                int offset = 0;
                int length;
                try {
                    while (offset < datalen) {
                        int passlen = datalen - offset;
                        // Reads take at most 4096 bytes at a time, and read may return fewer, so
                        // offset grows by the actual count until the frame is full.
                        if (4096 >= passlen) {
                            length = dis.read(totalBuffer, offset, passlen);
                        } else {
                            length = dis.read(totalBuffer, offset, 4096);
                        }
                        if (length < 0) {
                            throw new EOFException();
                        }
                        offset += length;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    status = 1;
                    break;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(totalBuffer);
                Bitmap bmp = null;
                try {
                    bmp = BitmapFactory.decodeStream(bais);
                    bmp=BitmapUtils.rotateBitmap(bmp,rotationDegrees);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    status = 1;
                    break;
                }
                // Written on the receiver thread; the posted runnable below works on its own final
                // copy.
                currentFrame = bmp;
                final Bitmap bitmap = bmp;
                // setImageBitmap must run on the UI thread, and frameCount is increased there, so
                // frames are counted only as they are posted for display.
                post(new Runnable() {
                    @Override
                    public void run() {
                        frameCount += 1.0;
                        setImageBitmap(bitmap);
                    }
                });
            }
            if (fpsListener != null) {
                fpsListener.onStatusChanged(SocketVideoView.this, status);
            }
            // Calling stop here posts 0 fps and closes the socket even when the loop ended on its
            // own.
            stop();
            post(new Runnable() {
                @Override
                public void run() {
                    // Puts back the drawable that was set before streaming, replacing the last
                    // frame.
                    setImageDrawable(lastDrawable);
                }
            });
        }
    }
}
