/*
 * Shows a settings and manual-positioning screen for a robot arm. onCreateView restores the jog
 * step from shared preferences, then bindViews fills the four dimension fields from ArmConfig and
 * wires the listeners; onDestroyView saves the step back. Picking one of five preset points writes
 * its coordinates into ArmConfig and tells PiRobotArmActivity.robotController to select and move
 * that point. Jog buttons shift one ArmConfig axis by the step and repeat the move while a point
 * is selected, and the home button saves that point and clears the selection. ArmConfig holds the
 * position and dimensions these listeners share.
 */
package app.arm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.util.DecimalInputFilter;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.PiRobotArm.PiRobotArmActivity;

import java.math.BigDecimal;

/**
 * 设定配置Fragment
 */
public class ArmControlFragment extends Fragment {
    private Button calibrationButton;
    private Button ssButton;
    private EditText groundHeightEdit;
    private EditText clampLengthEdit;
    private EditText clampHeightEdit;
    private EditText penHeightEdit;
    private ToggleButton editToggle;

    RadioGroup pointGroup;
    RadioButton p0Radio, p1Radio, p2Radio, p3Radio, p4Radio;
    private TextView targetPointText;
    private Button xPlusButton, xMinusButton, yPlusButton, yMinusButton;
    private Button zPlusButton, zMinusButton;
    private Button homeButton;
    RadioGroup scaleGroup;
    RadioButton s01Radio, s1Radio, s5Radio, s10Radio;

    private Context context;
    /**
     * Index 0 to 4 of the preset point being edited, or -1 when none is chosen; jogs and the home
     * button reach the controller only when it is not -1.
     */
    int selectedPoint = -1;
    /**
     * Distance added per jog click. It is restored from PREFS_3/KEY_SCALE_XYZ in onCreateView and
     * written back in onDestroyView.
     */
    private float scale = 1f;

    /**
     * Takes no arguments; the fragment's starting state comes from ArmConfig and shared
     * preferences when its view is created.
     */
    public static ArmControlFragment newInstance() {
        return new ArmControlFragment();
    }

    /**
     * Clearing the group unchecks the current button, and PointCheckListener ignores unchecked
     * events, so the index has to be reset here as well or later jogs would keep moving the old
     * point.
     */
    void clearPointSelection() {
        pointGroup.clearCheck();
        selectedPoint = -1;
    }

    /**
     * Must run after loadScale, because its last step checks the radio button that matches the
     * restored scale.
     */
    void bindViews(View view) {
        calibrationButton = view.findViewById(R.id.button_sensorCalibration);
        ssButton = view.findViewById(R.id.button_ss);
        groundHeightEdit = view.findViewById(R.id.editText_groundHeight);
        clampLengthEdit = view.findViewById(R.id.editText_clampLength);
        clampHeightEdit = view.findViewById(R.id.editText_clampHeight);
        penHeightEdit = view.findViewById(R.id.editText_penHeight);
        groundHeightEdit.setText(ArmConfig.getGroundHeight() + "");
        clampLengthEdit.setText(ArmConfig.getClampLength() + "");
        clampHeightEdit.setText(ArmConfig.getClampHeight() + "");
        penHeightEdit.setText(ArmConfig.getPenHeight() + "");
        // The fields stay read-only until the edit toggle is checked, and this call has to follow
        // the four findViewById calls above.
        setEditEnabled(false);
        editToggle = view.findViewById(R.id.button_editSubmit);

        calibrationButton.setOnClickListener(new ActionClickListener());
        ssButton.setOnClickListener(new ActionClickListener());
        editToggle.setOnCheckedChangeListener(new EditToggleListener());

        pointGroup = view.findViewById(R.id.radioGroup_points);
        p0Radio = view.findViewById(R.id.radioButton_p0);
        p1Radio = view.findViewById(R.id.radioButton_p1);
        p2Radio = view.findViewById(R.id.radioButton_p2);
        p3Radio = view.findViewById(R.id.radioButton_p3);
        p4Radio = view.findViewById(R.id.radioButton_p4);
        targetPointText = view.findViewById(R.id.textView_targetPointXY);
        p0Radio.setOnCheckedChangeListener(new PointCheckListener());
        p1Radio.setOnCheckedChangeListener(new PointCheckListener());
        p2Radio.setOnCheckedChangeListener(new PointCheckListener());
        p3Radio.setOnCheckedChangeListener(new PointCheckListener());
        p4Radio.setOnCheckedChangeListener(new PointCheckListener());

        /* 比例选择 */
        scaleGroup = view.findViewById(R.id.radioGroup_Scale);
        s01Radio = view.findViewById(R.id.button_s01);
        s1Radio = view.findViewById(R.id.button_s1);
        s5Radio = view.findViewById(R.id.button_s5);
        s10Radio = view.findViewById(R.id.button_s10);
        scaleGroup.setOnCheckedChangeListener(new ScaleGroupListener());
        s01Radio.setOnCheckedChangeListener(new ScaleCheckListener());
        s1Radio.setOnCheckedChangeListener(new ScaleCheckListener());
        s5Radio.setOnCheckedChangeListener(new ScaleCheckListener());
        s10Radio.setOnCheckedChangeListener(new ScaleCheckListener());
        /* 移动点击 */
        xPlusButton = view.findViewById(R.id.button_xp);
        xMinusButton = view.findViewById(R.id.button_xm);
        yPlusButton = view.findViewById(R.id.button_yp);
        yMinusButton = view.findViewById(R.id.button_ym);
        zPlusButton = view.findViewById(R.id.button_zp);
        zMinusButton = view.findViewById(R.id.button_zm);
        homeButton = view.findViewById(R.id.button_hm);
        xPlusButton.setOnClickListener(new JogClickListener());
        xMinusButton.setOnClickListener(new JogClickListener());
        yPlusButton.setOnClickListener(new JogClickListener());
        yMinusButton.setOnClickListener(new JogClickListener());
        zPlusButton.setOnClickListener(new JogClickListener());
        zMinusButton.setOnClickListener(new JogClickListener());
        homeButton.setOnClickListener(new ActionClickListener());
        groundHeightEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 1)});
        clampLengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 1)});
        clampHeightEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 1)});
        penHeightEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 1)});

        // Checking the matching button fires ScaleCheckListener, which writes the same value back
        // into scale.
        selectScaleButton(scale);
    }

    /**
     * Falls back to a step of 1 when no step has been saved yet.
     */
    void loadScale() {
        SharedPreferences xyzPrefs = context.getSharedPreferences("PREFS_3", Context.MODE_PRIVATE);
        scale = xyzPrefs.getFloat("KEY_SCALE_XYZ", 1f);
    }

    void setEditEnabled(boolean enable) {
        groundHeightEdit.setEnabled(enable);
        clampLengthEdit.setEnabled(enable);
        clampHeightEdit.setEnabled(enable);
        penHeightEdit.setEnabled(enable);
    }

    /**
     * Multiplies by 10 and rounds to one decimal before truncating to int, so float error cannot
     * miss a case: 0.1f gives about 1, rounded to 1.0, int 1, which picks s01Radio; 5 gives 50 and
     * picks s5Radio. Any other step returns early and leaves every button as it is.
     */
    void selectScaleButton(float step) {
        RadioButton button;
        switch (new BigDecimal(10f * step).setScale(1, BigDecimal.ROUND_HALF_UP).intValue()) {
            case 1:
                button = s01Radio;
                break;
            case 10:
                button = s1Radio;
                break;
            case 50:
                button = s5Radio;
                break;
            case 100:
                button = s10Radio;
                break;
            default:
                return;
        }
        button.setChecked(true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fnk0036_setting, container,
                false);
        // The context is kept for onDestroyView and for the toast in EditToggleListener, and
        // loadScale needs it before bindViews uses the restored scale.
        context = getContext();
        loadScale();
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // commit writes synchronously, so the step is stored before the view goes away; the next
        // onCreateView reads it back through loadScale.
        SharedPreferences xyzPrefs = context.getSharedPreferences("PREFS_3", Context.MODE_PRIVATE);
        SharedPreferences.Editor xyzEditor = xyzPrefs.edit();
        xyzEditor.putFloat("KEY_SCALE_XYZ", scale);
        xyzEditor.commit();
    }

    /**
     * Each preset uses the default Z and differs only in X and Y, e.g. p1 is X -100, Y 200.
     * Unchecked events are ignored, so switching from p0 to p1 acts only once, for p1.
     */
    class PointCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            float h = ArmConfig.getDefaultZ();
            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.radioButton_p0:
                        selectedPoint = 0;
                        ArmConfig.setXYZ(0, 200, h);
                        break;
                    case R.id.radioButton_p1:
                        selectedPoint = 1;
                        ArmConfig.setXYZ(-100, 200, h);
                        break;
                    case R.id.radioButton_p2:
                        selectedPoint = 2;
                        ArmConfig.setXYZ(100, 200, h);
                        break;
                    case R.id.radioButton_p3:
                        selectedPoint = 3;
                        ArmConfig.setXYZ(0, 150, h);
                        break;
                    case R.id.radioButton_p4:
                        selectedPoint = 4;
                        ArmConfig.setXYZ(0, 250, h);
                        break;
                    default:
                        break;
                }
                // The controller is told which point is selected before that point is moved to the
                // coordinates just stored in ArmConfig, and the label then shows those same
                // values.
                PiRobotArmActivity.robotController.selectPoint(selectedPoint);
                PiRobotArmActivity.robotController.movePoint(selectedPoint, ArmConfig.getX(), ArmConfig.getY(), ArmConfig.getZ());
                targetPointText.setText("X" + ArmConfig.getX() + " Y" + ArmConfig.getY() + " Z" + ArmConfig.getZ());
            }
        }
    }

    /**
     * Unchecked events are ignored, so switching buttons sets scale only from the newly checked
     * one.
     */
    class ScaleCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.button_s01:
                        scale = 0.1f;
                        break;
                    case R.id.button_s1:
                        scale = 1;
                        break;
                    case R.id.button_s5:
                        scale = 5;
                        break;
                    case R.id.button_s10:
                        scale = 10;
                        break;
                }
            }
        }
    }

    /**
     * Example: with scale 5 and X at 0, X+ sets X to 5. ArmConfig changes even with no point
     * selected, but the controller is told only while a point is selected, so jogs without a
     * selection just move the stored target.
     */
    private class JogClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_xp:
                    ArmConfig.setX(ArmConfig.getX() + scale);
                    break;
                case R.id.button_xm:
                    ArmConfig.setX(ArmConfig.getX() - scale);
                    break;
                case R.id.button_yp:
                    ArmConfig.setY(ArmConfig.getY() + scale);
                    break;
                case R.id.button_ym:
                    ArmConfig.setY(ArmConfig.getY() - scale);
                    break;
                case R.id.button_zp:
                    ArmConfig.setZ(ArmConfig.getZ() + scale);
                    break;
                case R.id.button_zm:
                    ArmConfig.setZ(ArmConfig.getZ() - scale);
                    break;
                default:
                    break;
            }
            if (selectedPoint != -1)
                PiRobotArmActivity.robotController.movePoint(selectedPoint, ArmConfig.getX(), ArmConfig.getY(), ArmConfig.getZ());
        }
    }

    private class ScaleGroupListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            group.getCheckedRadioButtonId();
        }
    }

    /**
     * Checking the toggle unlocks the four fields, and unchecking it locks them and applies their
     * values. All four are parsed before anything is stored, so one bad field, such as an empty
     * one, leaves every setting unchanged; the fields are refilled from ArmConfig and a toast is
     * shown.
     */
    private class EditToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (isChecked) {
                if (id == R.id.button_editSubmit)
                    setEditEnabled(true);
            } else {
                if (id == R.id.button_editSubmit) {
                    setEditEnabled(false);
                    // The zeros only give the variables a value for the compiler; the catch
                    // returns before they could be stored.
                    float gh = 0, cl = 0, ch = 0, ph = 0;
                    try {
                        gh = Float.parseFloat(groundHeightEdit.getText().toString());
                        cl = Float.parseFloat(clampLengthEdit.getText().toString());
                        ch = Float.parseFloat(clampHeightEdit.getText().toString());
                        ph = Float.parseFloat(penHeightEdit.getText().toString());
                    } catch (Exception e) {
                        Log.d("FSF", "onCheckedChanged: " + e);
                        groundHeightEdit.setText(ArmConfig.getGroundHeight() + "");
                        clampLengthEdit.setText(ArmConfig.getClampLength() + "");
                        clampHeightEdit.setText(ArmConfig.getClampHeight() + "");
                        penHeightEdit.setText(ArmConfig.getPenHeight() + "");
                        ToastUtils.show(context, getString(R.string.data_error));
                        // Keep the current settings instead of applying zeros
                        return;
                    }
                    ArmConfig.setGroundHeight(gh);
                    ArmConfig.setClampHeight(ch);
                    ArmConfig.setPenHeight(ph);
                    ArmConfig.setClampLength(cl);
                    // Only ground height and clamp length go to the controller here; clamp height
                    // and pen height are kept in ArmConfig.
                    PiRobotArmActivity.robotController.setGroundHeight(gh);
                    PiRobotArmActivity.robotController.setClampLength(cl);
                    // After new dimensions the target is reset to X 0, Y 200 at the default Z, the
                    // same place as preset p0, and the arm moves there directly whether or not a
                    // point is selected.
                    ArmConfig.setX(0);
                    ArmConfig.setY(200);
                    ArmConfig.setZ(ArmConfig.getDefaultZ());
                    PiRobotArmActivity.robotController.moveTo(ArmConfig.getX(), ArmConfig.getY(), ArmConfig.getZ());
                }
            }
        }
    }

    /**
     * Calibration and feed only forward to the controller. The home button saves the selected
     * point with the current ArmConfig coordinates and then clears the selection; with nothing
     * selected it does nothing.
     */
    private class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_sensorCalibration:
                    PiRobotArmActivity.robotController.calibrateSensor();
                    break;
                case R.id.button_ss:
                    PiRobotArmActivity.robotController.enableFeed();
                    break;
                case R.id.button_hm:
                    if (selectedPoint != -1) {
                        PiRobotArmActivity.robotController.savePoint(selectedPoint, ArmConfig.getX(), ArmConfig.getY(), ArmConfig.getZ());
                        clearPointSelection();
                    }
                    break;
            }
        }
    }


}
