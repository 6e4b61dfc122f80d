/*
 * Turns taps, touches and seek bar moves into calls on the robot controller held statically by
 * PiRobotArmActivity, and keeps a text recording of commands that is shown in a scrolling console.
 * onCreateView loads preferences before bindViews, because bindViews copies the loaded step size,
 * servo angle, gripper angles and custom command into the widgets, and onDestroyView writes them
 * back. Jog buttons shift one coordinate in ArmConfig by the chosen step and then move the arm to
 * the full point. The manual switch appends the controller's last command on each record tap, and
 * the record-all switch appends every "cmd" change reported by CommandDispatcher. Turning a switch
 * off saves a non-empty recording, and a picked text file replaces the recording so it can be
 * played back as a script.
 */
package app.arm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import command.CommandDispatcher;
import app.led.ColorPickerDialog;
import app.util.MediaSaver;
import app.util.ToastUtils;
import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.PiRobotArm.PiRobotArmActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Arm control page: jog buttons, gripper servo with stored open and close angles, a custom
 * command, buzzer, LED menu, and command recording. Settings load when the view is created and are
 * saved when it is destroyed, in onDestroyView().
 */
public class ControlFragment extends Fragment {
    /**
     * All settings live in one private SharedPreferences file under these keys, and
     * loadPreferences falls back to its defaults for any key not found.
     */
    private static final String PREFS = "PREFS";
    private static final String KEY_SCALE_XYZ = "KEY_SCALE_XYZ";
    private static final String KEY_SERVO_ANGLE = "KEY_SERVO_ANGLE";
    private static final String KEY_CLOSE_ANGLE = "KEY_CLOSE_ANGLE";
    private static final String KEY_OPENING_ANGLE = "KEY_OPENING_ANGLE";
    private static final String KEY_CUSTOM_CMD = "KEY_CUSTOM_CMD";

    private TextView servoText;
    private SeekBar servoSeekBar;
    private Button closeButton;
    private Button openButton;
    private Button xPlusButton;
    private Button xMinusButton;
    private Button yPlusButton;
    private Button yMinusButton;
    private Button zPlusButton;
    private Button zMinusButton;

    private Button homeButton;
    private Button stopButton;
    private Button homeAboveButton;
    private Button customPointButton;
    private ImageButton buzzerButton;
    private ImageButton rgbLedButton;
    private Switch recordManualSwitch;
    private Switch recordAllSwitch;
    private Button recordOnceButton;
    private Button selectButton;
    private Button playRecordButton;
    private TextView recordStateText;
    private TextView gcodeConsoleText;
    /**
     * Current recording, always mirrored in the console; updateConsole replaces it, the play
     * button sends it as one script, and turning a record switch off saves it if it is not empty.
     */
    private String recording = "";
    private ColorPickerDialog ledEffectDialog;
    /**
     * One instance is kept so the listener that onCreateView registers is the same object that
     * onDestroyView removes.
     */
    private final VarChangeListener varChangeListener = new VarChangeListener();
    /**
     * Starts at -1 so the first non-forced setServoAngle call with any real angle differs from it
     * and is sent.
     */
    int lastServoAngle = -1;
    /**
     * These initial values are replaced by loadPreferences before any view is bound.
     */
    private int servoAngle = 0;
    private int closeAngle = 0;
    private int openingAngle = 150;
    private String customCommand = "";

    private Context context;


    /**
     * Step added to or subtracted from one ArmConfig coordinate per jog tap; ScaleCheckListener
     * sets it to 0.1, 1, 5 or 10.
     */
    private float scaleXyz = 1;

    /**
     * Only setRecordMode reads these values, and it ignores any other value.
     */
    private final int RECORD_OFF = 0;
    private final int RECORD_MANUAL = 1;
    private final int RECORD_AUTO = 2;

    public ControlFragment() {
    }

    public static ControlFragment newInstance() {
        return new ControlFragment();
    }

    /**
     * Opens the system document picker for plain-text files; request code 100 must match the check
     * in onActivityResult, or the picked file is ignored.
     */
    private void openFilePicker(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, 100); // Request code
    }

    /**
     * Reads line by line and rejoins with "\r\n", so every line, the last included, ends with CRLF
     * whatever the file used: "G0 X1\nG0 X2" becomes "G0 X1\r\nG0 X2\r\n". The try-with-resources
     * closes the reader and the stream even when a read throws.
     */
    private String readTextFile(Uri uri) throws IOException {
        StringBuilder text = new StringBuilder();
        try (InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append("\r\n");
            }
        }
        return text.toString();
    }

    RadioGroup scaleGroup;
    RadioButton scale01Button;
    RadioButton scale1Button;
    RadioButton scale5Button;
    RadioButton scale10Button;

    /**
     * Must run after loadPreferences, since its last block pushes the loaded values into the
     * widgets. Each listener class works out which widget fired by checking the view id, and the
     * listener instances hold no state of their own.
     */
    void bindViews(View rootView) {
        scaleGroup = rootView.findViewById(R.id.radioGroup_Scale);
        scale01Button = rootView.findViewById(R.id.button_s01);
        scale1Button = rootView.findViewById(R.id.button_s1);
        scale5Button = rootView.findViewById(R.id.button_s5);
        scale10Button = rootView.findViewById(R.id.button_s10);

        // The group listener only logs; the step size is set by the per-button ScaleCheckListener.
        scaleGroup.setOnCheckedChangeListener(new RadioGroupListener());
        scale01Button.setOnCheckedChangeListener(new ScaleCheckListener());
        scale1Button.setOnCheckedChangeListener(new ScaleCheckListener());
        scale5Button.setOnCheckedChangeListener(new ScaleCheckListener());
        scale10Button.setOnCheckedChangeListener(new ScaleCheckListener());

        buzzerButton = rootView.findViewById(R.id.imageButton_buzzer);
        buzzerButton.setOnTouchListener(new BuzzerTouchListener());

        rgbLedButton = rootView.findViewById(R.id.imageButton_RGBLED);
        rgbLedButton.setOnClickListener(new ButtonClickListener());

        xPlusButton = rootView.findViewById(R.id.button_xp);
        xMinusButton = rootView.findViewById(R.id.button_xm);
        yPlusButton = rootView.findViewById(R.id.button_yp);
        yMinusButton = rootView.findViewById(R.id.button_ym);
        zPlusButton = rootView.findViewById(R.id.button_zp);
        zMinusButton = rootView.findViewById(R.id.button_zm);
        homeButton = rootView.findViewById(R.id.button_hm);
        stopButton = rootView.findViewById(R.id.button_ss);
        homeAboveButton = rootView.findViewById(R.id.button_homeAbove);
        customPointButton = rootView.findViewById(R.id.button_customPoint);

        servoSeekBar = rootView.findViewById(R.id.seekbar_servo);
        servoText = rootView.findViewById(R.id.textView_servo);
        closeButton = rootView.findViewById(R.id.button_close);
        openButton = rootView.findViewById(R.id.button_open);

        servoSeekBar.setOnSeekBarChangeListener(new ServoSeekListener());
        closeButton.setOnClickListener(new ButtonClickListener());
        openButton.setOnClickListener(new ButtonClickListener());
        closeButton.setOnLongClickListener(new ButtonLongClickListener());
        openButton.setOnLongClickListener(new ButtonLongClickListener());
        xPlusButton.setOnClickListener(new AxisClickListener());
        xMinusButton.setOnClickListener(new AxisClickListener());
        yPlusButton.setOnClickListener(new AxisClickListener());
        yMinusButton.setOnClickListener(new AxisClickListener());
        zPlusButton.setOnClickListener(new AxisClickListener());
        zMinusButton.setOnClickListener(new AxisClickListener());
        homeButton.setOnClickListener(new ButtonClickListener());
        stopButton.setOnClickListener(new ButtonClickListener());
        homeAboveButton.setOnClickListener(new ButtonClickListener());

        customPointButton.setOnClickListener(new ButtonClickListener());
        customPointButton.setOnLongClickListener(new ButtonLongClickListener());

        recordManualSwitch = rootView.findViewById(R.id.switch_recordManual);
        recordAllSwitch = rootView.findViewById(R.id.switch_recordAll);
        recordOnceButton = rootView.findViewById(R.id.button_recordOnce);
        selectButton = rootView.findViewById(R.id.button_select);
        playRecordButton = rootView.findViewById(R.id.button_playRecord);
        recordStateText = rootView.findViewById(R.id.textView_recordState);
        gcodeConsoleText = rootView.findViewById(R.id.textView_gcodeConsole);
        gcodeConsoleText.setMovementMethod(new ScrollingMovementMethod());
        recordManualSwitch.setOnCheckedChangeListener(new RecordSwitchListener());
        recordAllSwitch.setOnCheckedChangeListener(new RecordSwitchListener());
        recordOnceButton.setOnClickListener(new RecordClickListener());
        selectButton.setOnClickListener(new RecordClickListener());
        playRecordButton.setOnClickListener(new RecordClickListener());


        // Checking a button fires ScaleCheckListener, which writes the same step size back into
        // scaleXyz.
        setScaleSelection(scaleXyz);

        // If this differs from the bar's current progress, onProgressChanged fires, updating the
        // label and passing the angle to setServoAngle.
        servoSeekBar.setProgress(servoAngle);
        closeButton.setText(getString(R.string.close) + ":" + closeAngle);
        openButton.setText(getString(R.string.open) + ":" + openingAngle);
        customPointButton.setText(customCommand);
        // The view always starts with recording off, whatever state the switches had before.
        setRecordMode(RECORD_OFF);
    }

    /**
     * Reads from the context set in onCreateView; first-run defaults are step 1, servo 0, close 0,
     * open 150 and the custom command "S10 F1".
     */
    void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        scaleXyz = prefs.getFloat(KEY_SCALE_XYZ, 1.0f);
        servoAngle = prefs.getInt(KEY_SERVO_ANGLE, 0);
        closeAngle = prefs.getInt(KEY_CLOSE_ANGLE, 0);
        openingAngle = prefs.getInt(KEY_OPENING_ANGLE, 150);
        customCommand = prefs.getString(KEY_CUSTOM_CMD, "S10 F1");

    }

    String getRecording() {
        return this.recording;
    }

    /**
     * getLineTop(lineCount) is the bottom of the last line, so adding the compound paddings gives
     * the full height the text needs. getLayout is null before layout, which is why updateConsole
     * calls this from a posted Runnable.
     */
    public int measureTextHeight(TextView textView) {
        Layout layout = textView.getLayout();
        int lineTop = layout.getLineTop(textView.getLineCount());
        int paddingTop = textView.getCompoundPaddingTop();
        int paddingBottom = textView.getCompoundPaddingBottom();
        return lineTop + paddingTop + paddingBottom;
    }

    // Checks the radio button that matches the stored step size (0.1, 1, 5 or 10)
    void setScaleSelection(float scaleXyz) {
        RadioButton scaleButton;
        // Multiplying by 10 and rounding to one decimal with HALF_UP absorbs float error before
        // intValue truncates: 0.1f gives 1, 5f gives 50, and 2.5f gives 25, which hits default and
        // leaves the current selection as it is.
        int scaleIndex = new BigDecimal(scaleXyz * 10.0f).setScale(1, RoundingMode.HALF_UP).intValue();
        switch (scaleIndex) {
            case 1:
                scaleButton = scale01Button;
                break;
            case 10:
                scaleButton = scale1Button;
                break;
            case 50:
                scaleButton = scale5Button;
                break;
            case 100:
                scaleButton = scale10Button;
                break;
            default:
                return;
        }
        scaleButton.setChecked(true);
    }

    /**
     * Each mode enables only the controls that fit it: manual disables the record-all switch,
     * select and play, and enables record-once; auto disables the manual switch, record-once,
     * select and play; off enables both switches, select and play. Because each switch disables
     * the other, only one can be on at a time.
     */
    void setRecordMode(int recordMode) {
        switch (recordMode) {
            default:
                return;

            case RECORD_OFF:
                recordStateText.setText(R.string.recordOff);
                recordManualSwitch.setEnabled(true);
                recordAllSwitch.setEnabled(true);
                recordOnceButton.setEnabled(false);
                selectButton.setEnabled(true);
                playRecordButton.setEnabled(true);
                break;

            case RECORD_MANUAL:
                recordStateText.setText(R.string.recordManual);
                recordManualSwitch.setEnabled(true);
                recordAllSwitch.setEnabled(false);
                recordOnceButton.setEnabled(true);
                selectButton.setEnabled(false);
                playRecordButton.setEnabled(false);
                break;

            case RECORD_AUTO:
                recordStateText.setText(R.string.recordAuto);
                recordManualSwitch.setEnabled(false);
                recordAllSwitch.setEnabled(true);
                recordOnceButton.setEnabled(false);
                selectButton.setEnabled(false);
                playRecordButton.setEnabled(false);
        }
    }

    /**
     * The field is set at once, but the view update is posted to the view's queue. The Runnable
     * reads the field when it runs, so if several posts are queued, each shows the latest content.
     * After the text is set, the console scrolls so its last line is visible: text 900 px high in
     * a 300 px view scrolls to 600.
     */
    void updateConsole(String content) {
        recording = content;
        gcodeConsoleText.post(new Runnable() {
            @Override
            public void run() {
                gcodeConsoleText.setText("");
                gcodeConsoleText.setText(recording);
                int textHeight = measureTextHeight(gcodeConsoleText);
                int viewHeight = gcodeConsoleText.getHeight();
                if (textHeight > viewHeight) {
                    gcodeConsoleText.scrollTo(0, textHeight - viewHeight);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored; any other result with request code 100 is treated as a
        // chosen file.
        if (requestCode == 100 && resultCode != Activity.RESULT_CANCELED) {
            Uri uri = data.getData();
            try {
                // The file is read before the query, so a failed read jumps to the catch before
                // any cursor is opened.
                String text = readTextFile(uri);
                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst();
                    cursor.getString(nameIndex);
                    cursor.close();
                }
                // The file's text replaces the recording and the console, ready for the play
                // button.
                updateConsole(text);
            } catch (IOException e) {
                // A read failure is shown in a toast. The console and the recording keep their
                // previous text.
                ToastUtils.showResource(getActivity(), R.string.failed);
            }
        }
    }

    /**
     * Sends the angle to the controller only when forced or when it differs from the last angle
     * sent. The gripper buttons force it, so tapping close resends the same angle; seek bar moves
     * don't, so a repeated progress value is sent once. Example: last 90, bar set to 90, nothing
     * is sent.
     */
    void setServoAngle(int value, boolean force) {
        servoAngle = value;
        if (force || lastServoAngle != servoAngle) {
            PiRobotArmActivity.robotController.setIndicator(servoAngle);
        }
        lastServoAngle = servoAngle;
    }

    /**
     * A new dialog is built on each showLedMenu call. onModeChanged sends the mode it receives
     * with the dialog's current color, and onColorChanged reads both the mode and the color from
     * the dialog.
     */
    void buildLedMenu() {
        String[] modes = new String[]{"OFF", "RGB", "Following", "Blink", "Breathing", "Rainbow", "Gradient",};
        ledEffectDialog = new ColorPickerDialog(context, modes);
        ledEffectDialog.setListener(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onModeChanged(int mode) {
                PiRobotArmActivity.robotController.setColor(mode, ledEffectDialog.getColor());

            }

            @Override
            public void onColorChanged(int color) {
                PiRobotArmActivity.robotController.setColor(ledEffectDialog.getMode(), ledEffectDialog.getColor());

            }
        });
    }

    void showLedMenu() {
        buildLedMenu();
        ledEffectDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The order matters: context must be set before loadPreferences reads from it, preferences
     * must be loaded before bindViews shows them, and the dispatcher listener is added last
     * because its callback uses the record-all switch and the console.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fnk0036_control, container, false);
        context = getActivity();
        loadPreferences();

        bindViews(rootView);

        CommandDispatcher.addListener(varChangeListener);
        return rootView;
    }

    /**
     * The dispatcher listener is removed first, so no command event reaches this fragment's views
     * after they are gone. commit() writes the settings synchronously, using the context stored in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CommandDispatcher.removeListener(varChangeListener);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();

        editor.putFloat(KEY_SCALE_XYZ, scaleXyz);
        editor.putInt(KEY_SERVO_ANGLE, servoAngle);
        editor.putInt(KEY_CLOSE_ANGLE, closeAngle);
        editor.putInt(KEY_OPENING_ANGLE, openingAngle);
        editor.putString(KEY_CUSTOM_CMD, customCommand);

        editor.commit();
    }


    private class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            if (group.getCheckedRadioButtonId() == -1) {
                Log.d("FCF", "radioGroup : " + group.getCheckedRadioButtonId() + " , " + checkedId);
            }
        }
    }

    /**
     * Only the button being checked acts; the callback for the button being unchecked passes
     * isChecked false and does nothing.
     */
    class ScaleCheckListener implements RadioButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            if (isChecked) {
                switch (compoundButton.getId()) {
                    case R.id.button_s01: {
                        scaleXyz = 0.1f;
                        break;
                    }
                    case R.id.button_s1: {
                        scaleXyz = 1f;
                        break;
                    }
                    case R.id.button_s5: {
                        scaleXyz = 5f;
                        break;
                    }
                    case R.id.button_s10: {
                        scaleXyz = 10f;
                        break;

                    }

                }
            }
        }
    }

    /**
     * A press dims the buzzer and sends sendDelay(2000); release or cancel restores full opacity
     * and sends sendDelay(0). Returning false leaves the event unconsumed, so the view's own touch
     * handling still runs.
     */
    class BuzzerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.1f);
                    if (view.getId() == R.id.imageButton_buzzer)
                        PiRobotArmActivity.robotController.sendDelay(2000);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1f);
                    if (view.getId() == R.id.imageButton_buzzer)
                        PiRobotArmActivity.robotController.sendDelay(0);
                    break;
            }
            return false;
        }
    }

    /**
     * Home moves to the pen-up height from ArmConfig, home-above moves to its default height, the
     * stop button calls enableFeed, and the custom button sends the stored command as a script.
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.button_close: {
                    setServoAngle(closeAngle, true);
                    // setServoAngle has already recorded this angle, so the onProgressChanged call
                    // this triggers finds no change and sends nothing more.
                    servoSeekBar.setProgress(closeAngle);
                    break;
                }

                case R.id.button_open: {
                    setServoAngle(openingAngle, true);
                    servoSeekBar.setProgress(openingAngle);
                    break;
                }
                case R.id.button_hm:
                    PiRobotArmActivity.robotController.moveToHeight(ArmConfig.getPenUpZ());
                    break;

                case R.id.button_ss:
                    PiRobotArmActivity.robotController.enableFeed();
                    break;

                case R.id.button_homeAbove:
                    PiRobotArmActivity.robotController.moveToHeight(ArmConfig.getDefaultZ());
                    break;


                case R.id.button_customPoint:
                    PiRobotArmActivity.robotController.sendScript(customCommand);

                    break;
                case R.id.imageButton_RGBLED:
                    showLedMenu();

                    break;
            }
        }
    }

    /**
     * fromUser is not checked, so setProgress calls from code go through the same path as user
     * drags.
     */
    class ServoSeekListener implements SeekBar.OnSeekBarChangeListener {


        @Override

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == R.id.seekbar_servo) {
                servoText.setText("" + progress);
                setServoAngle(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * The open and close buttons store the bar's current progress as their angle and relabel
     * themselves; the custom button captures the controller's last command. Returning false leaves
     * the long press unconsumed, so the view's click handling may still run when the finger lifts.
     */
    class ButtonLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {


            switch (view.getId()) {
                case R.id.button_open: {
                    openingAngle = servoSeekBar.getProgress();
                    openButton.setText(getString(R.string.open) + ":" + openingAngle);
                    ToastUtils.enqueue(getActivity(), "opening angle: " + openingAngle);
                    break;
                }
                case R.id.button_close: {
                    closeAngle = servoSeekBar.getProgress();
                    closeButton.setText(getString(R.string.close) + ":" + closeAngle);
                    ToastUtils.enqueue(getActivity(), "closing angle: " + closeAngle);
                    break;
                }
                case R.id.button_customPoint: {
                    customCommand = PiRobotArmActivity.robotController.getLastCommand();
                    customPointButton.setText(customCommand);
                }
            }
            return false;
        }
    }

    /**
     * Changes one ArmConfig coordinate by scaleXyz, then moves the arm to the full stored point.
     * Example: X 100 with step 5, X+ stores 105 and calls moveTo(105, Y, Z).
     */
    private class AxisClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.button_xp:
                    ArmConfig.setX(ArmConfig.getX() + scaleXyz);
                    break;

                case R.id.button_xm:
                    ArmConfig.setX(ArmConfig.getX() - scaleXyz);
                    break;

                case R.id.button_yp:
                    ArmConfig.setY(ArmConfig.getY() + scaleXyz);
                    break;
                case R.id.button_ym:
                    ArmConfig.setY(ArmConfig.getY() - scaleXyz);
                    break;

                case R.id.button_zp:
                    ArmConfig.setZ(ArmConfig.getZ() + scaleXyz);
                    break;

                case R.id.button_zm:
                    ArmConfig.setZ(ArmConfig.getZ() - scaleXyz);
                    break;

            }


            PiRobotArmActivity.robotController.moveTo(ArmConfig.getX(),
                    ArmConfig.getY(),
                    ArmConfig.getZ());

        }
    }

    /**
     * Checking a switch clears the recording and console before entering its mode. Unchecking
     * returns to off and saves a non-empty recording under the name "Arm_record", with a toast for
     * success, failure or nothing to save.
     */
    private class RecordSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton switchControl, boolean isChecked) {
            if (isChecked) {
                updateConsole("");
                switch (switchControl.getId()) {
                    case R.id.switch_recordManual:
                        setRecordMode(RECORD_MANUAL);
                        break;
                    case R.id.switch_recordAll:
                        setRecordMode(RECORD_AUTO);
                        break;
                }
            } else {
                setRecordMode(RECORD_OFF);
                if (!getRecording().isEmpty()) {
                    if (MediaSaver.saveTextToDocuments(getActivity(), getRecording(), "Arm_record")) {
                        ToastUtils.showResource(getActivity(), R.string.TipsForSaveActionRecordSuccess);
                    } else {
                        ToastUtils.showResource(getActivity(), R.string.TipsForSaveActionRecordFailed);
                    }
                } else {
                    ToastUtils.showResource(getActivity(), R.string.TipsNoActionNeededToSave);
                }
            }
        }
    }

    /**
     * Acts only on the "cmd" property and only while the record-all switch is checked. The new
     * value is appended as it is, with no separator added between entries.
     */
    class VarChangeListener implements CommandDispatcher.DispatchListener {
        @Override
        public void onPropertyChanged(String name, Object oldValue, Object newValue) {
            switch (name) {
                case "cmd":
                    if (recordAllSwitch.isChecked()) {
                        Log.d("FCF", "onVarChanged: " + newValue);
                        updateConsole(getRecording() + newValue);
                        gcodeConsoleText.setText(getRecording());
                    }
                    break;
            }
        }
    }

    /**
     * Select opens the picker with no starting location, play sends the whole recording as one
     * script, and record-once appends the controller's last command only while the manual switch
     * is checked.
     */
    private class RecordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_select:
                    openFilePicker(null);
                    break;
                case R.id.button_playRecord:
                    PiRobotArmActivity.robotController.sendScript(getRecording());
                    break;
                case R.id.button_recordOnce:
                    if (recordManualSwitch.isChecked()) {
                        updateConsole(getRecording() + PiRobotArmActivity.robotController.getLastCommand());
                    }
                    break;
            }
        }
    }

}
