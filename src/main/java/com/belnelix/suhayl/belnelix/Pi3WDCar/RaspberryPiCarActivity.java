/*
 * Runs the full-screen car-control screen: an IP field and connect button, a WebView, and image
 * buttons that turn presses into servo, LED and buzzer command strings. These strings go over the
 * CarConnection shared with RockerSurfaceView. onCreate wires the views, loads a local placeholder
 * page and restores the last saved server IP from a private file. Connecting runs on a background
 * thread and reports back through UiHandler messages, which update the button, WebView and toast
 * on the UI thread; a successful connect also stores a changed IP. The button's text serves as the
 * connection state, and the two servo angles stay in fields between presses.
 */
package com.belnelix.suhayl.belnelix.Pi3WDCar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.util.MathUtils;

import com.belnelix.suhayl.Belnelix.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import client.CarCommands;
import network.CarConnection;

public class RaspberryPiCarActivity extends Activity{

    private WebView webView;
    private EditText editText_ServerIP;
    private TextView textView_IP;
    private Button btn_Connect;
    private ImageButton imgBtn_Up,imgBtn_Down,imgBtn_Left,imgBtn_Right;
    private ImageButton imgBtn_Home,imgBtn_Red,imgBtn_Green,imgBtn_Blue;
    private ImageButton imgBtn_Buzzer;
    private CarConnection carConnection;
    /**
     * Supplies the command prefixes that the touch listener appends angles or on/off values to.
     */
    protected CarCommands carCommands;

    private UiHandler uiHandler;
    /**
     * IP last read from or written to Config_Server_IP.txt; after a successful connect it is
     * compared with the typed IP to decide whether to rewrite the file.
     */
    private String serverIp;
    private FileInputStream fileInputStream;
    private FileOutputStream fileOutputStream;

    /**
     * A single Toast is kept and reused, so a new message replaces the text of the shown one
     * instead of queueing another toast.
     */
    private Toast toast;
    /**
     * Set in onCreate; RockerSurfaceView.surfaceCreated uses it as the Context for dp-to-pixel
     * conversion, so this activity must be created before that surface.
     */
    public static RaspberryPiCarActivity activity;

    private int angleOffset = 0;
    /**
     * Both servo angles persist between presses; each direction press moves one of them by
     * angleStep, and Home resets both to 90.
     */
    private int upDownAngle = 90;  //Up and down servo motor angle
    private int leftRightAngle = 90;  //Left and right servo angle
    private int angleStep = 10;  //Each rotation Angle

    /**
     * Display a toast in app
     * @param info info to display
     */
    private void showToast(String info) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
        } else {
            toast.setText(info);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a finger-down can dismiss the keyboard: when the focused view is an EditText and
        // the press lands outside it, the soft input is hidden before the event is dispatched
        // normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutside(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(event);
        }
        // Necessary to keep the original Touch event
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        // Other actions go to the window's views first; if none consumes the event, the activity's
        // own onTouchEvent decides the result.
        return onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pi_car);
        activity = this;
        // Takes the static connection that RockerSurfaceView's constructor creates, so it is null
        // unless such a view was built before this line, for example while inflating the layout
        // above.
        carConnection = RockerSurfaceView.carConnection;
        carCommands = new CarCommands();

        // Created on the UI thread with the no-argument constructor, so the Handler binds to that
        // thread's Looper and handleMessage runs there.
        uiHandler = new UiHandler();
        textView_IP = this.findViewById(R.id.textView_IP);
        webView = this.findViewById(R.id.webView);
        editText_ServerIP = this.findViewById(R.id.editText_ServerIP);
        btn_Connect = this.findViewById(R.id.btn_Connect);
        imgBtn_Up = this.findViewById(R.id.imgBtn_Up);
        imgBtn_Down = this.findViewById(R.id.imgBtn_Down);
        imgBtn_Left = this.findViewById(R.id.imgBtn_Left);
        imgBtn_Right = this.findViewById(R.id.imgBtn_Right);
        imgBtn_Home = this.findViewById(R.id.imgBtn_Home);
        imgBtn_Red = this.findViewById(R.id.imgBtn_Red);
        imgBtn_Green = this.findViewById(R.id.imgBtn_Green);
        imgBtn_Blue = this.findViewById(R.id.imgBtn_Blue);
        imgBtn_Buzzer = this.findViewById(R.id.imgBtn_Buzzer);

        btn_Connect.setOnClickListener(new ConnectClickListener());
        imgBtn_Up.setOnTouchListener(new DirectionTouchListener());
        imgBtn_Down.setOnTouchListener(new DirectionTouchListener());
        imgBtn_Left.setOnTouchListener(new DirectionTouchListener());
        imgBtn_Right.setOnTouchListener(new DirectionTouchListener());
        imgBtn_Home.setOnTouchListener(new DirectionTouchListener());
        imgBtn_Red.setOnTouchListener(new DirectionTouchListener());
        imgBtn_Green.setOnTouchListener(new DirectionTouchListener());
        imgBtn_Blue.setOnTouchListener(new DirectionTouchListener());
        imgBtn_Buzzer.setOnTouchListener(new DirectionTouchListener());

        textView_IP.setText("Belnelix");
        // Installing a WebViewClient keeps navigations inside this WebView; the override just
        // returns the default result.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webView.setHorizontalScrollBarEnabled(false);//Turn off the scroll bar of the WebView
        webView.setVerticalScrollBarEnabled(false);//Turn off the scroll bar of the WebView
        webView.getSettings().setJavaScriptEnabled(true);
        // Placeholder page shown until a connection succeeds, and again after disconnect.
        webView.loadUrl("file:///android_asset/html/car_photo.html");

        try {
            fileInputStream = openFileInput("Config_Server_IP.txt");
            // One read of up to 1024 bytes; the unused bytes stay zero, and trim() strips them as
            // NUL characters, leaving only the stored IP.
            byte[] bytes = new byte[1024];
            fileInputStream.read(bytes);
            fileInputStream.close();
            serverIp = new String(bytes).trim();
            editText_ServerIP.setText(serverIp);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // With no saved file, serverIp becomes empty, so the first successful connect always
            // differs from it and writes the file.
            serverIp = "";
            editText_ServerIP.setText(R.string.default_ip_address);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection shared with RockerSurfaceView when this screen is destroyed.
        carConnection.disconnect();
    }

    /**
     * Returns true only when view is an EditText and the event point lies outside its on-window
     * rectangle; null or other views give false. The bounds are strict, so a touch exactly on an
     * edge counts as outside. For example, with an EditText at (100, 200) sized 300x50, a touch at
     * (150, 220) is inside and yields false.
     */
    public boolean isTouchOutside(View view, MotionEvent event) {
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0],
                    top = location[1],
                    bottom = top + view.getHeight(),
                    right = left + view.getWidth();
            return !((event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom));
        }
        return false;
    }

    /**
     * Connect button listener
     */
    private class ConnectClickListener implements View.OnClickListener {
        /**
         * The button text is the state: Connect starts a connection and Disconnect tears it down.
         * While the text reads Connecting, neither branch matches, so extra clicks do nothing.
         */
        @Override
        public void onClick(View v) {
            //Connect button clicked
            if(btn_Connect.getText().equals(getString(R.string.connect))) {
                btn_Connect.setText(getString(R.string.connecting));//Modify the button to Connecting status
                showToast(getString(R.string.connecting) + " ... ");
                // connect may block, so it runs on a new thread; all view changes are packed into
                // a Bundle and posted to uiHandler rather than made here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle data = new Bundle();//save the information for webView and toast
                        String ip = editText_ServerIP.getText().toString();//Get the server IP address from the edit text box
                        // On failure the button returns to Connect and only a toast is shown; the
                        // WebView keeps the placeholder page.
                        if (!carConnection.connect(ip)) {
                            data.putString("Btn_Connect", getString(R.string.connect));
                            data.putString("Toast",getString(R.string.connecting_failed));
                        } else {
                            if (!serverIp.equals(ip)) {  //the server IP address changed, save it
                                try {
                                    serverIp = ip;
                                    // MODE_PRIVATE overwrites the file, so only the latest IP is
                                    // kept for onCreate to read on the next launch.
                                    fileOutputStream = openFileOutput("Config_Server_IP.txt",MODE_PRIVATE);
                                    fileOutputStream.write(ip.getBytes());
                                    fileOutputStream.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                System.out.println("The Server IP address is same to last !");
                            }
                            data.putString("Btn_Connect",getString(R.string.disconnect));
                            // Points the WebView at the page served on port 8090 of the connected
                            // host, built from serverIp, which now equals the typed IP.
                            data.putString("myWebView","http://" + serverIp + ":8090/javascript_simple.html");
                            data.putString("Toast",getString(R.string.connecting_succeed));
                        }
                        // UiHandler reads the keys Btn_Connect, myWebView and Toast from this
                        // Bundle and skips any key that is absent.
                        Message msg = new Message();
                        msg.setData(data);
                        uiHandler.sendMessage(msg);
                    }
                }).start();
            } else if(btn_Connect.getText().equals(getString(R.string.disconnect))){
                // Disconnect runs synchronously on the UI thread, then restores the placeholder
                // page and an editable IP field.
                carConnection.disconnect();  //disconnect the socket
                webView.loadUrl("file:///android_asset/html/car_photo.html");
                editText_ServerIP.setEnabled(true);
                btn_Connect.setText(getString(R.string.connect));
            }
        }
    }

    private class UiHandler extends Handler {
        public UiHandler() {
        }

        // Modify the UI
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if(data.getString("Btn_Connect") != null) {
                btn_Connect.setText(data.getString("Btn_Connect"));
                // The IP field is locked only when the new text is Disconnect, which fixes the
                // address while connected; a failed attempt leaves it editable.
                if(data.getString("Btn_Connect").equals(getString(R.string.disconnect))) {
                    editText_ServerIP.setEnabled(false);//Disable the server IP edit
                }
            }
            if(data.getString("myWebView") != null) {
                webView.loadUrl(data.getString("myWebView"));
            }
            if(data.getString("Toast") != null) {
                showToast(data.getString("Toast"));
            }
        }
    }

    /**
     * Send control command after up, down, left and right button pressed
     */
    class DirectionTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Starts empty; a move event, or the release of any button other than the buzzer,
            // leaves it empty, and the empty string is still passed to send.
            String command = "";
            if(event.getAction() == MotionEvent.ACTION_DOWN) { //When button is pressed
                v.getBackground().setAlpha(50);  //Set the alpha
                if(v == imgBtn_Down) {  //if it is the downward button pressed
                    // Worked example: from 90, Down gives 80; a second press computes 70, which
                    // clamp raises back to 80. Up stops at 180, since 170 + 10 gives 180 and 180 +
                    // 10 is clamped back to 180.
                    upDownAngle = upDownAngle - angleStep;//the angle of the servo decreases
                    upDownAngle = MathUtils.clamp(upDownAngle,80,180);
                    command = carCommands.servoDown + upDownAngle;//change the command
                } else if(v == imgBtn_Up) {
                    upDownAngle = upDownAngle + angleStep;
                    upDownAngle = MathUtils.clamp(upDownAngle,10,180);
                    command = carCommands.servoUp + upDownAngle;
                } else if(v == imgBtn_Left) {
                    // Left raises and Right lowers leftRightAngle, each bounded to 0..180; both
                    // use the same servoLeftRight prefix, so only the number carries the
                    // direction.
                    leftRightAngle = leftRightAngle + angleStep;
                    leftRightAngle = MathUtils.clamp(leftRightAngle,0,180);
                    command = carCommands.servoLeftRight + leftRightAngle;
                } else if(v == imgBtn_Right) {
                    leftRightAngle = leftRightAngle - angleStep;
                    leftRightAngle = MathUtils.clamp(leftRightAngle,0,180);
                    command = carCommands.servoLeftRight + leftRightAngle;
                } else if(v == imgBtn_Home) {
                    leftRightAngle = 90;
                    upDownAngle = 90;
                    // Both angles are 90 here, so the command carries 90 for each servo.
                    command = carCommands.servoLeftRight + leftRightAngle + carCommands.servoUp + leftRightAngle;
                } else if(v == imgBtn_Red) {
                    command = carCommands.ledRed;
                } else if(v == imgBtn_Green) {
                    command = carCommands.ledGreen;
                } else if(v == imgBtn_Blue) {
                    command = carCommands.ledBlue;
                } else if(v == imgBtn_Buzzer) {
                    // The buzzer sounds while held: the press appends 1 and the release below
                    // appends 0.
                    command = carCommands.buzzer + 1;
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP) {  //After the button is released
                // Alpha 255 restores the background that was dimmed to 50 on press.
                v.getBackground().setAlpha(255);  //Set the alpha
                if(v == imgBtn_Buzzer) {
                    command = carCommands.buzzer + 0;
                }
            }
            // The connection queues each command on its own worker thread, so the network never
            // blocks the UI thread and two quick sends keep their order.
            new SendCommandTask(command).run();//Send the command to the Robot
            // The send above calls run() directly, so carConnection.send executes on the thread
            // delivering this touch event before onTouch returns. Returning true consumes the
            // event, so the matching ACTION_UP also reaches this listener.
            return true;
        }
    }

    /**
     * sends the command to Robot through the connection's worker thread
     */
    private class SendCommandTask implements Runnable {
        /**
         * Command string fixed at construction and passed unchanged to carConnection.send.
         */
        String command;
        public SendCommandTask(String command){
            this.command = command;
        }
        @Override
        public void run() {
            carConnection.send(command);
        }
    }
}
