/*
 * Drives a Bluetooth LE car from a joystick, a buzzer button and an LED color picker. The UI
 * listeners never call the commander directly: they write shared fields (actionToSend,
 * buzzDuration, currentColor, ledState), and a background sender loop polls those fields every 50
 * ms. On each pass the loop turns the knob position into two motor values and forwards any
 * one-shot color or buzz command. A loop is started when the view is created, when the fragment is
 * shown again and on each GATT connect broadcast. Storing each new thread in the shared sender
 * field makes any older loop stop at its next pass.
 */
package com.belnelix.suhayl.belnelix.ZenmelixCar;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.util.MathUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.preference.ColorPickerPreferenceManager;

import androidx.core.content.res.ResourcesCompat;

/********************************************************************************
* Name  : ZenmelixCarControlFragment
*
* Description  : Fragment for motion control
********************************************************************************/
public class ZenmelixCarControlFragment extends Fragment {

    /**
     * Tag used for the log calls in the sender loop and in the color listener.
     */
    private String logTag = "INFO";


    /**
     * Context passed to onAttach, which is the one the GATT receiver is registered on.
     */
    private Context context;

    /** Handles BLE connectivity. */
    private BluetoothLeService bleService = ZenmelixCarActivity.bleService;

    /**
     * Every motor, color and buzzer command goes through this shared instance. It is read again in
     * onCreateView and on each connect broadcast.
     */
    private ZenmelixCarCommander commander = ZenmelixCarActivity.commander;

    /** The custom view that contains the joystick. */
    private JoystickWithGravityView joystickView;

    /** If enabled, the joystick is in gravity control mode. */
    private boolean gravity = false;

    /** The sender loop started last; an older loop ends at its next pass. */
    private volatile Thread sender;

    /** UI components. */
    private ImageButton ledButton, buzzButton, toggleButton;
    /**
     * Label next to the toggle button that names the current control mode.
     */
    private TextView toggleTxt;

    // color picker
    private ColorPickerDialog.Builder builder;
    /**
     * Kept so that showColorPickerDialog can tell whether a dialog is already on screen.
     */
    private AlertDialog colorDialog;
    private ColorPickerView colorPickerView;
    private View titleView;
    private TextView titleText;
    private LinearLayout titleLayout;
    /**
     * currentColor is the latest picked color and is sent with the "C" command. lastColor stops a
     * repeated selection of the same color from queuing another send.
     */
    private int lastColor, currentColor;

    private CheckBox ledCheckBox1, ledCheckBox2, ledCheckBox3, ledCheckBox4;
    /**
     * Bit 0 selects LED 1 and bit 3 selects LED 4, so 15 means all four are selected. The mask is
     * sent together with the color.
     */
    private int ledState = 0b00001111; //all leds are on by default

    /**
     * One-letter mailbox from the UI thread to the sender loop: "C" sends the color and "D" sends
     * the buzzer value. Any other value sends nothing. It is volatile so the loop sees writes made
     * on the UI thread.
     */
    private volatile String actionToSend = "";
    /**
     * ARGB components of the last picked color, replaced on each selection.
     */
    private int[] rgb = new int[3];
    /**
     * Value passed to sendDigital for a "D" command: 2000 while the buzzer button is held down and
     * 0 after it is released.
     */
    private volatile int buzzDuration = 0;

    // BroadcastReceiver for receiving events from the BluetoothLeService (service)

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // Re-read the shared service and commander after a connect, then start a new
                // sender loop. The previous loop exits once connectionState is no longer 2 or
                // this one has started.
                bleService = ZenmelixCarActivity.bleService;
                commander = ZenmelixCarActivity.commander;
                (sender = new Thread(new SendActionsTask())).start();

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

            }
        }
    };

    /**
     * Initializes a Intent filter to match what actions the receiver will match with.
     * @return a Intent filter.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        // The filter covers the four service actions, but only the connect action starts any work
        // in the receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Registered on the attach context and unregistered in onDetach, so the receiver is only
        // active between those two callbacks.
        context.registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and the framework adds it
        // to the container.
        View fragmentView = inflater.inflate(R.layout.fragment_zenmelix_car_control, container, false);
        joystickView = fragmentView.findViewById(R.id.sfv_HXRobotCrawlSurfaceView);
        ledButton = fragmentView.findViewById(R.id.imgBtn_LED_RGB);
        buzzButton = fragmentView.findViewById(R.id.imgBtn_Buzzer);
        toggleButton = fragmentView.findViewById(R.id.imgBtn_GravitySwitch);
        toggleTxt = fragmentView.findViewById(R.id.textView_Switch_Description);


        toggleButton.setOnClickListener(new GravitySwitchListener());

        ledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog();
            }
        });

        // A touch listener is used instead of a click listener so that the press and the release
        // each queue their own command.
        buzzButton.setOnTouchListener(new BuzzerTouchListener());

        // The shared instances are read again here, so the loop below uses the activity's current
        // ones rather than those copied when the fragment object was constructed.
        bleService = ZenmelixCarActivity.bleService;
        commander = ZenmelixCarActivity.commander;


        /** START SENDING THREAD THREAD **/
        (sender = new Thread(new SendActionsTask())).start();

        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onAttach.
        requireActivity().unregisterReceiver(gattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding only makes the joystick invisible. The running loop ends by itself once
        // isHidden() returns true. Showing the fragment starts a fresh loop for that reason.
        if (hidden) {
            if (joystickView != null) {
                joystickView.setVisibility(View.INVISIBLE);
            }
        } else {
            joystickView.setVisibility(View.VISIBLE);
            (sender = new Thread(new SendActionsTask())).start();
        }
    }


    /**
     * Polls the joystick and the pending action every 50 ms and sends commands through the
     * commander. It runs until the fragment is hidden, the link is no longer connected, or a newer
     * loop replaces it in sender.
     */
    private class SendActionsTask implements Runnable {

        @Override
        public void run() {
            // Wait till joystickView updated its width and screen coordinates

            do {try {Thread.sleep(100);} catch (InterruptedException e) { e.printStackTrace();}}
            while(! joystickView.laidOut);

            // With no service there is no loop; the thread ends without logging.
            if (bleService == null) return;
            int lastX = 0, lastY = 0;

            // The identity check makes sure only the most recently started loop keeps running, so
            // two loops never send at the same time.
            while (!isHidden() && sender == Thread.currentThread()) {
                if (bleService.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    break;
                }

                int xFiltered = MathUtils.mapRange((int) joystickView.knobX, (int) joystickView.gradientStartX, (int) joystickView.gradientEndX, -255, 255);
                // The Y axis passes the gradient's end before its start, so its direction is
                // reversed compared with X.
                int yFiltered = MathUtils.mapRange((int) joystickView.knobY, (int) joystickView.gradientEndY, (int) joystickView.gradientStartY, -255, 255);
                // Commands are sent only when a value changes, so a joystick held still causes no
                // traffic. Because lastX and lastY start at 0, a first reading of (0, 0) is not
                // sent.
                if ((xFiltered != lastX) || (yFiltered != lastY)) {
                    // steering is mirrored while driving backwards
                    int turn;
                    if (yFiltered < 0) {
                        turn = -xFiltered;
                    } else {
                        turn = xFiltered;
                    }
                    // Worked example: x = 100 and y = -200 give turn = -100 and speed = 200, so
                    // sendAnalog(300, 100). x = 100 and y = 200 give turn = 100 and speed = -200,
                    // so sendAnalog(-300, -100). The sums are passed on unclamped and can reach
                    // ±510.
                    int speed = -yFiltered;
                    commander.sendAnalog(speed - turn, speed + turn);
                    lastX = xFiltered;
                    lastY = yFiltered;
                }

                switch (actionToSend){
                    case "C": // change color
                        // "K" matches no case, which makes "C" and "D" one-shot. Only the latest
                        // value set between two ticks is sent, so a buzzer press and release
                        // within 50 ms sends only duration 0. It is set before sending, so a
                        // request made while this one goes out is kept for the next tick.
                        actionToSend = "K";
                        // ledState and currentColor are read at send time, so checkbox changes
                        // made after the color was picked are included.
                        commander.setColor(ledState,currentColor);
                        break;
                    case "D": // Buzz activated
                        actionToSend = "K";
                        commander.sendDigital(buzzDuration);
                        break;
                }

                try {
                    // This pause sets the tick, which caps each kind of command at about 20 sends
                    // per second.
                    Thread.sleep(50);
                } catch (InterruptedException e) { e.printStackTrace();}
            }
            // Logged at error level even though this is a normal exit from the loop.
            Log.e(logTag,"ControlFragment Thread_SendActions finished! ");
        }
    }


    /**
     * Switches between touch and gravity control. It updates the label, the button image and the
     * joystick's sensors, and then tells the joystick which mode is active.
     */
    class GravitySwitchListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean state;
            if (view == toggleButton) {
                /**switch gravity and touch control using a image button **/
                if (gravity) {
                    gravity = false;
                    state = false;
                    toggleTxt.setText(getString(R.string.TouchControl));
                    toggleButton.setImageResource(R.drawable.switch_off);
                    joystickView.stopSensors();
                } else {
                    gravity = true;
                    state = true;
                    toggleTxt.setText(getString(R.string.GravityControl));
                    toggleButton.setImageResource(R.drawable.switch_on);
                    joystickView.startSensors();
                }
                // Runs after the sensors have been started or stopped, with state matching the new
                // value of gravity.
                joystickView.setGravityControl(state);
            }
        }

    }

    private void showColorPickerDialog() {

        // The dialog is rebuilt every time it is opened while not showing, so each opening gets a
        // new title view and checkboxes seeded from ledState.
        if (colorDialog == null || !colorDialog.isShowing()) {
            buildColorPickerDialog();
            colorDialog = builder.show();
        }

    }


     void buildColorPickerDialog() {

        builder = new ColorPickerDialog.Builder(getContext());

        LayoutInflater inf = LayoutInflater.from(getContext());

        // color picker title
        titleView = inf.inflate(R.layout.layout_dialog_zenmelix_colorpick_title, null);
        titleText = titleView.findViewById(R.id.text_ColorPickerTitle);
        titleLayout = titleView.findViewById(R.id.bg_ColorPickerTitle);
        // led checkbox control
        ledCheckBox1 = titleView.findViewById(R.id.checkbox_LED1);
        ledCheckBox2 = titleView.findViewById(R.id.checkbox_LED2);
        ledCheckBox3 = titleView.findViewById(R.id.checkbox_LED3);
        ledCheckBox4 = titleView.findViewById(R.id.checkbox_LED4);

        // set checkbox according to LED selection
        if ( (ledState & 0b00000001) == 0b00000001)
            ledCheckBox1.setChecked(true);
        else ledCheckBox1.setChecked(false);

        // Each checkbox reflects one bit of ledState. For example, ledState 13 (0b1101) leaves
        // only LED 2 unchecked.
        if ( (ledState & 0b00000010) == 0b00000010)
            ledCheckBox2.setChecked(true);
        else ledCheckBox2.setChecked(false);

        if ( (ledState & 0b00000100) == 0b00000100)
            ledCheckBox3.setChecked(true);
        else ledCheckBox3.setChecked(false);

        if ( (ledState & 0b00001000) == 0b00001000)
            ledCheckBox4.setChecked(true);
        else ledCheckBox4.setChecked(false);

        // The listeners are attached after setChecked, so seeding the boxes above does not run
        // them and change ledState.
        ledCheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each listener sets or clears only its own bit. For example, unchecking LED 2
                // with ledState 15 gives 15 & 0b11111101 = 13. The other three listeners follow
                // the same pattern.
                if (isChecked) ledState |= 0b00000001;  // "turn on" LED 1
                else ledState &= 0b11111110;  //"turn off" LED 1
            }
        });

        ledCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) ledState |= 0b00000010;
                else ledState &= 0b11111101;
            }
        });

        ledCheckBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) ledState |= 0b00000100;
                else ledState &= 0b11111011;
            }
        });

        ledCheckBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) ledState |= 0b00001000;
                else ledState &= 0b11110111;
            }
        });

        // color picker main body
        builder.setCustomTitle(titleView);

        // The picker view comes from the builder so the listener and the dismiss handler below
        // both act on the view the dialog shows.
        colorPickerView = builder.getColorPickerView();
        colorPickerView.setPaletteDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.color_plate,null));

        builder.attachAlphaSlideBar(false);
        builder.attachBrightnessSlideBar(true);
        // Key under which the picker state is saved in onDismiss.
        builder.setPreferenceName("MyColorPickView");

        colorPickerView.setColorListener(new ColorEnvelopeListener(){
            @Override
            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                // rgb and currentColor are updated on every selection, but a send is queued only
                // when the color differs from the last one.
                rgb = envelope.getArgb();
                currentColor = envelope.getColor();
                if (lastColor != currentColor){
                    lastColor = currentColor;
                    // Each channel is inverted so the title text stays readable on the new
                    // background. For example, a pick of (200, 50, 0) gives text color (55, 205,
                    // 255).
                    int inverseColor = Color.rgb(255-Color.red(currentColor),255-Color.green(currentColor),255-Color.blue(currentColor));
                    titleText.setTextColor(inverseColor);
                    Log.i(logTag,"pickColor: #"+Integer.toHexString(currentColor)+" invertPickColor: "+inverseColor);
                    titleLayout.setBackgroundColor(currentColor);
                    // Only the latest color matters, because the loop reads currentColor when it
                    // handles "C".
                    actionToSend = "C";
                }
            }
        });


        builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Saves the picker state under the preference name set on the builder.
                ColorPickerPreferenceManager.getInstance(getContext()).saveColorPickerData(colorPickerView);
            }
        });


    }


    /**
     * Dims the button while it is pressed and queues a buzzer command on press (2000) and on
     * release (0).
     */
    private class BuzzerTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any other touch action, such as a move or a cancel, queues nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                v.setAlpha(0.2f);
                if (v == buzzButton) {
                    actionToSend = "D"; // send digital command
                    buzzDuration = 2000;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP){
                v.setAlpha(1f);
                if (v == buzzButton) {
                    actionToSend = "D";
                    buzzDuration = 0;
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    }


}
