/*
 * Drives a robot from a single control screen. Arrow, rotate and centre buttons send a direction
 * with the selected speed tab. A buzzer button sounds while held, a toggle turns the sonic switch
 * on or off, and two buttons open LED and face pickers. Each command goes through
 * RobotAntActivity.dataRequester and is sent only while RobotAntActivity.bleService reports
 * STATE_CONNECTED; otherwise only local state and views change. The listeners share pageDirection,
 * speed and switchState, so a speed change resends the last direction, and any movement press
 * turns the switch off first.
 */
package app.control;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import receiver.GattReceiverRegistry;
import app.led.ColorPickerDialog;
import androidx.core.content.res.ResourcesCompat;
import app.ui.expression.FacePickerDialog;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.RobotAnt.RobotAntActivity;
import com.google.android.material.tabs.TabLayout;

public class ControlFragment extends Fragment {

    private ToggleButton sonicSwitch;
    private ImageButton ledRgbButton;
    private ImageButton faceButton;
    private ImageButton pageUpButton, pageDownButton, pageLeftButton, pageRightButton,
            pageCcwButton, pageCwButton, pageCenterButton;
    private ImageButton buzzerButton;
    private TabLayout speedTabs;
    private TextView switchDescription;

    private FacePickerDialog faceDialog;
    private ColorPickerDialog ledDialog;

    /**
     * Selected LED mode, starting at 1; showLedDialog opens the dialog at it and onModeChanged
     * updates it, so the choice is kept between dialog openings.
     */
    private int ledMode = 1;
    /**
     * Index of the selected speed tab, sent as the speed field of every direction command;
     * restored from and saved to shared preferences.
     */
    private int speed = 0;
    /**
     * 0 when the sonic switch is off and 1 when it is on; only applySwitchState sets it. While it
     * is 1, a speed change does not resend the direction.
     */
    private int switchState = 0;
    /**
     * Last direction code sent: 0 centre, 1 up, 2 down, 3 left, 4 right, 5 counter-clockwise, 6
     * clockwise.
     */
    private int pageDirection = 0;

    private String mParam1;
    private String mParam2;

    private GattReceiverRegistry bluetoothHelper;

    /**
     * Remembers the last pressed movement button and its kind, so the next press can restore that
     * button's normal icon.
     */
    private ArrowState arrowState = new ArrowState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, container, false);

        sonicSwitch = view.findViewById(R.id.imgBtn_SonicSwitch);
        ledRgbButton = view.findViewById(R.id.imgBtn_LED_RGB);
        faceButton = view.findViewById(R.id.imgBtn_Face);
        pageUpButton = view.findViewById(R.id.imageButton_PageUp);
        pageDownButton = view.findViewById(R.id.imageButton_PageDown);
        pageLeftButton = view.findViewById(R.id.imageButton_PageLeft);
        pageRightButton = view.findViewById(R.id.imageButton_PageRight);
        pageCcwButton = view.findViewById(R.id.imageButton_PageCCW);
        pageCwButton = view.findViewById(R.id.imageButton_PageCW);
        pageCenterButton = view.findViewById(R.id.imageButton_PageCenter);
        buzzerButton = view.findViewById(R.id.imgBtn_Buzzer);
        speedTabs = view.findViewById(R.id.tabLayout_Speed);
        switchDescription = view.findViewById(R.id.textView_Switch_Description);

        sonicSwitch.setOnCheckedChangeListener(new SwitchCheckListener());
        ledRgbButton.setOnClickListener(new ModeClickListener());
        faceButton.setOnClickListener(new ModeClickListener());

        pageUpButton.setOnTouchListener(new PageTouchListener());
        pageDownButton.setOnTouchListener(new PageTouchListener());
        pageLeftButton.setOnTouchListener(new PageTouchListener());
        pageRightButton.setOnTouchListener(new PageTouchListener());
        pageCcwButton.setOnTouchListener(new PageTouchListener());
        pageCwButton.setOnTouchListener(new PageTouchListener());
        pageCenterButton.setOnTouchListener(new PageTouchListener());

        // The buzzer shares the touch listener, which checks for it first and handles it apart
        // from the movement buttons.
        buzzerButton.setOnTouchListener(new PageTouchListener());

        SharedPreferences sharedPref = requireActivity().getSharedPreferences("BOT_ANT_KY", Context.MODE_PRIVATE);
        // Falls back to the first tab (0) when no speed has been saved.
        speed = sharedPref.getInt("SPEED", 0);

        // The saved tab is selected before addOnTabSelectedListener runs, so restoring it sends no
        // command.
        speedTabs.selectTab(speedTabs.getTabAt(speed));
        speedTabs.addOnTabSelectedListener(new SpeedTabListener());

        bluetoothHelper = new GattReceiverRegistry(getActivity());
        bluetoothHelper.setListener(new DataReceiver());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("BOT_ANT_KY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("SPEED", speed);
        // commit writes synchronously, so the speed is stored when onPause returns; onCreateView
        // reads it back from the same file and key.
        editor.commit();
    }

    /**
     * Gives the last pressed movement button its normal icon again: the arrow for straight moves
     * and the rotate icon for CW and CCW. The centre button (idleValue) and the starting state
     * (button null, lastType -1) are left as they are.
     */
    private void refreshArrowIcon() {
        if (arrowState.button != null) {
            if (arrowState.lastType == arrowState.straightValue)
                arrowState.button.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.qdrobot_arrow, null));
            else if (arrowState.lastType == arrowState.rotateValue)
                arrowState.button.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.arrow_cw_ico, null));
        }
    }

    /**
     * Unchecks the switch for 0 and checks it for 1; any other value does nothing. setChecked
     * calls SwitchCheckListener only when the checked state really changes, and that listener
     * updates switchState and sends the switch command.
     */
    private void setSwitchChecked(int state) {
        switch (state) {
            case 0:
                sonicSwitch.setChecked(false);
                break;
            case 1:
                sonicSwitch.setChecked(true);
            default:
                break;
        }
    }

    /**
     * Builds a new face picker on each click and sends the picked mode while connected; while
     * disconnected the choice is dropped.
     */
    private void showFaceDialog() {
        faceDialog = new FacePickerDialog(getActivity());
        faceDialog.setOnModeChangedListener(new FacePickerDialog.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
                if (RobotAntActivity.bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    RobotAntActivity.dataRequester.sendFace(mode);
                }
            }
        });
        faceDialog.show();
    }

    /**
     * A press highlights the button and sends one direction command. A release only restores
     * transparency, so the robot keeps the last direction until another button is pressed, such as
     * centre, which sends 0.
     */
    private class PageTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Dims the button while it is held; ACTION_UP or ACTION_CANCEL restores full
                    // alpha.
                    view.setAlpha(0.1f);

                    if (view == buzzerButton) {
                        if (RobotAntActivity.bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                            // Starts the buzzer with 2000 while the finger is down; the release
                            // branch sends 0 to stop it.
                            RobotAntActivity.dataRequester.sendBuzzer(2000);
                        }
                        // Leaves the switch before the movement handling, so the buzzer never
                        // changes the sonic switch, the arrow icons or pageDirection.
                        break;
                    }
                    // Any movement press turns the sonic switch off first; if it was on, its
                    // listener sends the off command before the direction below.
                    setSwitchChecked(0);
                    // Resets the previous button's icon before this one is highlighted; pressing
                    // the same button again resets it and then makes it red again.
                    refreshArrowIcon();

                    if (view.getId() == R.id.imageButton_PageUp ||
                        view.getId() == R.id.imageButton_PageDown ||
                        view.getId() == R.id.imageButton_PageLeft ||
                        view.getId() == R.id.imageButton_PageRight) {

                        view.setBackground(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.arrow_red, null));
                        arrowState.lastType = arrowState.straightValue;
                    } else if (view.getId() == R.id.imageButton_PageCCW ||
                            view.getId() == R.id.imageButton_PageCW) {

                        view.setBackground(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.arrow_cw_red_ico, null));
                        arrowState.lastType = arrowState.rotateValue;
                    } else
                        arrowState.lastType = arrowState.idleValue;
                    // Each view given this listener is an ImageButton, so the cast holds.
                    arrowState.button = (ImageButton) view;

                    switch (view.getId()) {
                        case R.id.imageButton_PageUp:
                            pageDirection = 1;
                            break;
                        case R.id.imageButton_PageDown:
                            pageDirection = 2;
                            break;
                        case R.id.imageButton_PageLeft:
                            pageDirection = 3;
                            break;
                        case R.id.imageButton_PageRight:
                            pageDirection = 4;
                            break;
                        case R.id.imageButton_PageCCW:
                            pageDirection = 5;
                            break;
                        case R.id.imageButton_PageCW:
                            pageDirection = 6;
                            break;
                        case R.id.imageButton_PageCenter:
                            pageDirection = 0;
                            break;
                    }
                    // Example: pressing up with the third speed tab (2) selected writes
                    // "A#1#2#\n".
                    if (RobotAntActivity.bleService.connectionState == BluetoothProfile.STATE_CONNECTED)
                        RobotAntActivity.dataRequester.sendPageDirection(pageDirection, speed);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    if (RobotAntActivity.bleService.connectionState == BluetoothProfile.STATE_CONNECTED &&
                            view == buzzerButton)
                        RobotAntActivity.dataRequester.sendBuzzer(0);
                    break;
            }
            // Returning true consumes ACTION_DOWN, which is needed for the view to go on receiving
            // the later ACTION_UP or ACTION_CANCEL.
            return true;
        }
    }

    /**
     * Parses broadcasts of '#'-separated reports and shows each report whose first field contains
     * E as a centimetre value, replacing the ON/OFF text set by applySwitchState.
     */
    private class DataReceiver implements GattReceiverRegistry.Listener {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.example.robot.bluetooth.le.ACTION_DATA_AVAILABLE":
                    // One broadcast can hold several newline-separated reports: "E#25\nX#7" gives
                    // "E#25" and "X#7", and only the first changes the text, to "25 cm".
                    final String[] dataArray = intent.getStringExtra("com.example.robot.bluetooth.le.EXTRA_DATA")
                            .split("\n");
                    String[] splitData;
                    for (String data: dataArray) {
                        splitData = data.split("#");
                        // A report with fewer than two fields is skipped, and the reports after it
                        // are still read.
                        if(splitData.length < 2)
                            continue;
                        int value;
                        try {
                            // trim removes surrounding whitespace, such as a trailing carriage
                            // return, before parsing.
                            value = Integer.parseInt(splitData[1].trim());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // An unparsable value becomes 0, so "E#abc" shows "0 cm".
                            value = 0;
                        }
                        // "E" reports carry a distance in centimetres
                        if (splitData[0].contains("E")) {
                            switchDescription.setText(value + " cm");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Runs whether the user or setSwitchChecked changed the switch.
     */
    private class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton.getId() == R.id.imgBtn_SonicSwitch) {
                // Resets the last movement button's icon, so no button stays highlighted after the
                // switch changes.
                refreshArrowIcon();

                applySwitchState(isChecked ? 1 : 0);
                if (RobotAntActivity.bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    // Writes "H#1#\n" when the switch is turned on and "H#0#\n" when it is turned
                    // off.
                    RobotAntActivity.dataRequester.sendSonicSwitch(switchState);
                }
            }
        }
    }

    private class SpeedTabListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tab position is the speed value itself: the first tab is 0, the second 1, and so
            // on.
            speed = tab.getPosition();
            // With the switch off, the last direction is resent at the new speed: pageDirection 4
            // with the third tab sends "A#4#2#\n". With the switch on, only the stored speed
            // changes, and the next press uses it.
            if (switchState == 0 &&
                    RobotAntActivity.bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                RobotAntActivity.dataRequester.sendPageDirection(pageDirection, speed);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    private class ModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBtn_LED_RGB:
                    showLedDialog();
                    break;
                case R.id.imgBtn_Face:
                    showFaceDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The three kind values are only compared with each other, and the starting lastType of -1
     * matches none of them until the first press.
     */
    private class ArrowState {
        private ImageButton button;

        private int straightValue = 0;
        private int rotateValue = 1;
        private int idleValue = 2;

        private int lastType = -1;
    }

    /**
     * Stores the state and sets the matching switch background and ON/OFF text. Values other than
     * 0 and 1 are stored but change no view.
     */
    void applySwitchState(int state) {
        switchState = state;
        switch (switchState) {
            case 0:
                sonicSwitch.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.switch_off, null));
                switchDescription.setText(getString(R.string.OFF));
                break;
            case 1:
                sonicSwitch.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.switch_on, null));
                switchDescription.setText(getString(R.string.ON));
            default:
                break;
        }
    }

    void showLedDialog() {
        // Positions 0 and 5 of these labels hold OFF and Rainbow, the two mode values that
        // onColorChanged ignores.
        final String[] options = {"OFF", "RGB", "Following", "Blink", "Breathing", "Rainbow"};
        ledDialog = new ColorPickerDialog(getActivity(), options);
        // Opens at the last chosen mode, which is 1 on first use.
        ledDialog.setMode(ledMode);
        ledDialog.setListener(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onModeChanged(int mode) {
                ledMode = mode;
                if (RobotAntActivity.bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    // A mode change is sent together with the dialog's current colour.
                    RobotAntActivity.dataRequester.sendLedColor(mode, ledDialog.getColor());
                }
            }

            @Override
            public void onColorChanged(int color) {
                int mode = ledDialog.getMode();
                // Colour changes are dropped while disconnected or in mode 0 or 5; dragging the
                // colour in mode 1 sends each new colour, while in mode 5 it sends nothing.
                if (RobotAntActivity.bleService.connectionState != BluetoothProfile.STATE_CONNECTED ||
                        mode == 0 || mode == 5)
                    return;
                RobotAntActivity.dataRequester.sendLedColor(mode, color);
            }
        });
        ledDialog.show();
    }
}
