package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static com.belnelix.suhayl.belnelix.Esp32CarTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.PiRobotArm.PiRobotArmActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.arm.ArmConfig;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class RobotArmTest {
    private Robot robot;
    private PiRobotArmActivity arm;

    @Before
    public void connect() throws Exception {
        robot = Robot.start("piarm");
        arm = null;
        ArmConfig.setServerCmdCount(0);
        ArmConfig.setSentCmdCount(0);
        arm = Robolectric.buildActivity(PiRobotArmActivity.class).setup().get();
        ((EditText) arm.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        arm.findViewById(R.id.toggleButton_Connect).performClick();
        assertNotNull(robot.await("S12 K1"));
        assertEquals("0 | 0", waitForText(arm.findViewById(R.id.textView_orderNumbers), "0 \\| 0"));
    }

    @After
    public void stop() {
        robot.stop();
        ((CompoundButton) arm.findViewById(R.id.toggleButton_Connect)).setChecked(false);
    }

    private void page(int index) {
        TabLayout pages = arm.findViewById(R.id.tabLayout_Page);
        pages.selectTab(pages.getTabAt(index));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The view with this id on the shown page. */
    private View view(int id) {
        for (Fragment page : arm.getSupportFragmentManager().getFragments()) {
            if (page.isResumed() && page.getView() != null && page.getView().findViewById(id) != null) {
                return page.getView().findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void controlPageMovesTheArmAndItsTools() throws Exception {
        arm.findViewById(R.id.toggleButton_motorPower).performClick();
        assertNotNull(robot.await("S8 E0"));
        arm.findViewById(R.id.toggleButton_motorPower).performClick();
        assertNotNull(robot.await("S8 E1"));
        touch(arm.findViewById(R.id.imageButton_emergencyStop), MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("S13 N1"));

        page(0);
        view(R.id.button_xp).performClick();
        assertTrue(robot.await("G0 X").matches("G0 X1\\.0 Y200\\.0 Z-?\\d+\\.\\d+"));
        view(R.id.button_hm).performClick();
        assertNotNull(robot.await("G0 X0.0 Y200.0 Z" + ArmConfig.penUpCommand()));
        View buzzer = view(R.id.imageButton_buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("S2 D2000"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("S2 D0"));
        ((SeekBar) view(R.id.seekbar_servo)).setProgress(45);
        assertNotNull(robot.await("S9 I0 A45"));
        view(R.id.button_customPoint).performClick();
        assertNotNull(robot.await("S10 F1"));
        view(R.id.imageButton_RGBLED).performClick();
        View led = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        touch(led.findViewById(R.id.imgBtn_Next_Mode), MotionEvent.ACTION_DOWN, 1, 1);
        touch(led.findViewById(R.id.imgBtn_Next_Mode), MotionEvent.ACTION_UP, 1, 1);
        assertTrue(robot.await("S1 M").matches("S1 M\\d R\\d+ G\\d+ B\\d+"));
    }

    @Test
    public void settingPageSendsTheSizesAndThePoints() throws Exception {
        page(2);
        view(R.id.button_editSubmit).performClick();
        ((EditText) view(R.id.editText_groundHeight)).setText("80");
        ((EditText) view(R.id.editText_clampLength)).setText("45");
        view(R.id.button_editSubmit).performClick();
        assertNotNull(robot.await("S3 O80.0"));
        assertNotNull(robot.await("S4 L45.0"));
        assertEquals(80f, ArmConfig.getGroundHeight(), 0f);

        view(R.id.radioButton_p1).performClick();
        assertTrue(robot.await("S11 J1").matches("S11 J1 X-100\\.0 Y200\\.0 Z-?\\d+\\.\\d+"));
        view(R.id.button_sensorCalibration).performClick();
        assertNotNull(robot.await("S11 C1"));
        view(R.id.button_hm).performClick();
        assertTrue(robot.await("S11 H1").matches("S11 H1 X-100\\.0 Y200\\.0 Z-?\\d+\\.\\d+"));
    }
}
