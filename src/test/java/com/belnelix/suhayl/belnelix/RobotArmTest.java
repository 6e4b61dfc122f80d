/*
 * Exercises the Pi robot arm screen against a Robot started with "piarm" and reached over TCP at
 * 127.0.0.1. connect zeroes ArmConfig's two command counters, builds the activity, connects, and
 * waits for S12 K1 and a 0 | 0 order count; stop ends the robot and unchecks the toggle. Tests
 * switch tabs with page, find controls on the resumed fragment with view, and wait for commands
 * with robot.await or by polling robot.received through awaitCount. They cover the control page
 * moves and tools, recording and playback, the setting page sizes and points, a rebuilt control
 * page view, and the painting page's strokes and image contours. Native graphics mode lets the
 * test bitmap be drawn and encoded.
 */
package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.press;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static com.belnelix.suhayl.belnelix.Esp32CarTest.failWrites;
import static com.belnelix.suhayl.belnelix.Esp32CarTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.PiRobotArm.ArmPaintingSurfaceView;
import com.belnelix.suhayl.belnelix.PiRobotArm.PiRobotArmActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import app.arm.ArmConfig;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RobotArmTest {
    private Robot robot;
    private PiRobotArmActivity arm;

    @Before
    public void connect() throws Exception {
        robot = Robot.start("piarm");
        arm = null;
        // ArmConfig's counters are set through static setters, so they are zeroed before every
        // activity is built. The 0 | 0 label confirms both start at zero.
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

    /**
     * Runs the main looper for 500 ms after selecting the tab so the new page is resumed before
     * view searches it.
     */
    private void page(int index) {
        TabLayout pages = arm.findViewById(R.id.tabLayout_Page);
        pages.selectTab(pages.getTabAt(index));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The view with this id on the shown page. */
    private View view(int id) {
        // More than one page fragment can be attached, so only a resumed one whose view holds the
        // id counts. Null comes back when none matches, and callers then fail with a
        // NullPointerException.
        for (Fragment page : arm.getSupportFragmentManager().getFragments()) {
            if (page.isResumed() && page.getView() != null && page.getView().findViewById(id) != null) {
                return page.getView().findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void controlPageMovesTheArmAndItsTools() throws Exception {
        // Motor power toggles: the first click sends S8 E0 and the second S8 E1. Emergency stop
        // reacts on touch down and sends S13 N1.
        arm.findViewById(R.id.toggleButton_motorPower).performClick();
        assertNotNull(robot.await("S8 E0"));
        arm.findViewById(R.id.toggleButton_motorPower).performClick();
        assertNotNull(robot.await("S8 E1"));
        touch(arm.findViewById(R.id.imageButton_emergencyStop), MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("S13 N1"));

        page(0);
        // xp adds one to the current X, so with x at 0.0 the move starts G0 X1.0 Y.
        float x = ArmConfig.getX();
        view(R.id.button_xp).performClick();
        assertTrue(robot.await("G0 X").startsWith("G0 X" + (x + 1) + " Y"));
        // Home moves to X0.0 Y200.0 at the pen-up height from ArmConfig.
        view(R.id.button_hm).performClick();
        assertNotNull(robot.await("G0 X0.0 Y200.0 Z" + ArmConfig.getPenUpZ()));
        View buzzer = view(R.id.imageButton_buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("S2 D2000"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("S2 D0"));
        ((SeekBar) view(R.id.seekbar_servo)).setProgress(45);
        // Seekbar progress 45 goes out as S9 I0 A45.
        assertNotNull(robot.await("S9 I0 A45"));
        view(R.id.button_customPoint).performClick();
        assertNotNull(robot.await("S10 F1"));
        view(R.id.imageButton_RGBLED).performClick();
        View led = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(led.findViewById(R.id.imgBtn_Next_Mode));
        // LED Next sends S1 with M, R, G and B fields.
        assertTrue(robot.await("S1 M").matches("S1 M\\d R\\d+ G\\d+ B\\d+"));
    }

    @Test
    public void settingPageSendsTheSizesAndThePoints() throws Exception {
        page(2);
        // Submit is clicked once before the fields are set and once after. The second click sends
        // S3 O80.0 and S4 L45.0 and leaves 80 in ArmConfig.
        view(R.id.button_editSubmit).performClick();
        ((EditText) view(R.id.editText_groundHeight)).setText("80");
        ((EditText) view(R.id.editText_clampLength)).setText("45");
        view(R.id.button_editSubmit).performClick();
        assertNotNull(robot.await("S3 O80.0"));
        assertNotNull(robot.await("S4 L45.0"));
        assertEquals(80f, ArmConfig.getGroundHeight(), 0f);

        view(R.id.radioButton_p1).performClick();
        // Choosing point p1 sends S11 J1 at X-100.0 Y200.0 with some Z.
        assertTrue(robot.await("S11 J1").matches("S11 J1 X-100\\.0 Y200\\.0 Z-?\\d+\\.\\d+"));
        EditText penHeight = (EditText) view(R.id.editText_penHeight);
        // Replacing the character at index 4 of 12345.6 with 7 must leave 12347.6, so the field
        // keeps in-place edits to a number this long.
        penHeight.setText("12345.6");
        penHeight.getText().replace(4, 5, "7");
        assertEquals("12347.6", penHeight.getText().toString());
        view(R.id.button_sensorCalibration).performClick();
        assertNotNull(robot.await("S11 C1"));
        // On this page, home sends S11 H1 at the same point as p1 rather than a G0 move.
        view(R.id.button_hm).performClick();
        assertTrue(robot.await("S11 H1").matches("S11 H1 X-100\\.0 Y200\\.0 Z-?\\d+\\.\\d+"));
    }

    @Test
    public void controlPageRecordsSavesLoadsAndPlaysRecords() throws Exception {
        page(0);
        // While record-all is on, home-above, open and close produce exactly one G move. Turning
        // it off saves the record and shows the success toast.
        view(R.id.switch_recordAll).performClick();
        view(R.id.button_homeAbove).performClick();
        assertNotNull(robot.await("G0 X0.0 Y200.0 Z" + ArmConfig.getDefaultZ()));
        view(R.id.button_open).performClick();
        view(R.id.button_close).performClick();
        awaitMoves(1);
        view(R.id.switch_recordAll).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(arm.getString(R.string.TipsForSaveActionRecordSuccess)));
        // Playback repeats the recorded actions: a second G move, and four S9 I0 A lines in all,
        // two live and two replayed.
        view(R.id.button_playRecord).performClick();
        awaitMoves(2);
        awaitCount("S9 I0 A", 4);

        // Manual recording keeps only what recordOnce captures: after xp, the console holds the
        // received G0 X1.0 line ending in CRLF.
        view(R.id.switch_recordManual).performClick();
        view(R.id.button_xp).performClick();
        view(R.id.button_recordOnce).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(robot.await("G0 X1.0") + "\r\n", ((TextView) view(R.id.textView_gcodeConsole)).getText().toString());
        // With writes to this media URI made to fail, ending manual recording must show the
        // failed-save toast.
        failWrites(arm, Uri.parse(MediaStore.Files.getContentUri("external") + "/2"));
        view(R.id.switch_recordManual).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(arm.getString(R.string.TipsForSaveActionRecordFailed)));

        // A file holding one G0 line is picked through ACTION_OPEN_DOCUMENT, and playing it sends
        // that line.
        File record = File.createTempFile("Arm_record", ".txt");
        java.nio.file.Files.write(record.toPath(), "G0 X5.0 Y150.0 Z70.0\r\n".getBytes());
        view(R.id.button_select).performClick();
        Intent picker = shadowOf(arm).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(arm).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(record)));
        view(R.id.button_playRecord).performClick();
        assertNotNull(robot.await("G0 X5.0 Y150.0 Z70.0"));

        // Once the file is deleted, picking it again must show the failed toast.
        record.delete();
        view(R.id.button_select).performClick();
        shadowOf(arm).receiveResult(shadowOf(arm).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(record)));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(arm.getString(R.string.failed)));
    }

    @Test
    public void controlPageKeepsItsSettingsAndRecordsOnceWhenItsViewIsMadeAgain() {
        page(0);
        ((SeekBar) view(R.id.seekbar_servo)).setProgress(60);
        view(R.id.button_open).performLongClick();
        // Detaching and attaching f0 rebuilds the control page view. The servo value 60 must still
        // appear on the open button as open:60, and record-all followed by stopNow must leave
        // exactly one S13 N1 line in the console.
        Fragment control = arm.getSupportFragmentManager().findFragmentByTag("f0");
        arm.getSupportFragmentManager().beginTransaction().detach(control).commitNow();
        arm.getSupportFragmentManager().beginTransaction().attach(control).commitNow();
        View page = control.getView();
        assertEquals(arm.getString(R.string.open) + ":60", ((TextView) page.findViewById(R.id.button_open)).getText().toString());
        page.findViewById(R.id.switch_recordAll).performClick();
        PiRobotArmActivity.robotController.stopNow();
        assertEquals("S13 N1\r\n", ((TextView) page.findViewById(R.id.textView_gcodeConsole)).getText().toString());
    }

    /**
     * Sends a diagonal touch stroke of the given number of points, one pixel per step. For
     * example, 5 points from 10,10 goes down at 10,10, moves to 14,14 and lifts at 14,14.
     */
    private static void stroke(View canvas, int x, int y, int points) {
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i < points; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + i, y + i, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + points - 1, y + points - 1, 0));
    }

    /**
     * Counts received commands starting with prefix; moves uses G to count motion lines.
     */
    private long count(String prefix) {
        return robot.received.stream().filter(c -> c.startsWith(prefix)).count();
    }

    private long moves() {
        return count("G");
    }

    private void awaitMoves(long count) throws InterruptedException {
        awaitCount("G", count);
    }

    /**
     * Polls every 100 ms up to 150 times, about 15 s, then asserts the exact count, so extra
     * commands fail the test as well as missing ones.
     */
    private void awaitCount(String prefix, long count) throws InterruptedException {
        for (int i = 0; i < 150 && count(prefix) < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, count(prefix));
    }

    /**
     * Opens the painting settings dialog from the shown page and returns its decor view.
     */
    private View settings() {
        view(R.id.button_setting).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void paintingPageSendsTheDrawnPathsHeldUntilTheArmHasRoom() throws Exception {
        page(1);
        ArmPaintingSurfaceView canvas = (ArmPaintingSurfaceView) view(R.id.surfaceView_Painting);
        // Each stroke becomes one path: undo drops the second, redo restores it, and clear empties
        // the list.
        stroke(canvas, 10, 10, 5);
        stroke(canvas, 40, 10, 5);
        view(R.id.button_undo).performClick();
        assertEquals(1, canvas.getMainPathPoints().size());
        view(R.id.button_redo).performClick();
        assertEquals(2, canvas.getMainPathPoints().size());
        view(R.id.button_clear).performClick();
        assertEquals(0, canvas.getMainPathPoints().size());

        stroke(canvas, 10, 10, 160);
        // Painting tracking is switched on in settings before the path is sent.
        settings().findViewById(R.id.switch_paintingTracking).performClick();
        view(R.id.button_gcode).performClick();
        // pen up, pen down, 160 points, pen up, and the extra pen up: 164 moves, sent 50 at a time
        // (an S12 K0 that comes while lines are on their way reopens the window early)
        for (int i = 0; i < 50 && moves() < 50; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        // Once the first 50 moves arrive and 200 ms more pass, fewer than all 164 must have been
        // sent, which shows the rest are held back. awaitMoves then waits for all 164, and at
        // least one must use the pen-down height.
        assertTrue(moves() >= 50 && moves() < 164);
        awaitMoves(164);
        assertTrue(robot.received.stream().anyMatch(c -> c.endsWith(" Z" + ArmConfig.getPenDownZ())));
    }

    @Test
    public void paintingPageTracesTheDrawingAndALoadedImageAsContours() throws Exception {
        page(1);
        View canvas = view(R.id.surfaceView_Painting);
        stroke(canvas, 20, 20, 30);

        File picture = File.createTempFile("picture", ".png");
        // A 40 by 30 white PNG with one black pixel at 20,15 is written to a temp file and loaded
        // through ACTION_GET_CONTENT. The preview must then hold a drawable.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(20, 15, Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view(R.id.button_load).performClick();
        Intent picker = shadowOf(arm).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(arm).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertNotNull(((ImageView) view(R.id.imageView_preview)).getDrawable());

        View settings = settings();
        settings.findViewById(R.id.switch_binaryMethod).performClick();
        // a fixed threshold above the faint one-pixel stroke's grey
        ((SeekBar) settings.findViewById(R.id.seekBar_binary)).setProgress(250);
        // After gray, binary and contour the gcode button is enabled. Sending must end with the
        // park move to X0.0 Y200.0 at pen-up height, awaited for up to about 15 s, with more than
        // five G moves in all.
        view(R.id.button_gray).performClick();
        view(R.id.button_binary).performClick();
        view(R.id.button_contour).performClick();
        assertTrue(view(R.id.button_gcode).isEnabled());
        view(R.id.button_gcode).performClick();
        String park = "G0 X0.0 Y200.0 Z" + ArmConfig.getPenUpZ();
        for (int i = 0; i < 150 && !robot.received.contains(park); i++) {
            Thread.sleep(100);
        }
        assertTrue(robot.received.contains(park));
        assertTrue(moves() > 5);
    }
}
