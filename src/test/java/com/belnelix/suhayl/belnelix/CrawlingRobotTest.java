package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.drag;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static com.belnelix.suhayl.belnelix.Esp32CarTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HexapodRobotActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class CrawlingRobotTest {
    private Robot robot;
    private ActivityController<HexapodRobotActivity> controller;
    private HexapodRobotActivity screen;

    @After
    public void stop() {
        // Tears the screen down first, then stops the robot, which is null in a test that never
        // started one.
        controller.pause().stop().destroy();
        if (robot != null) {
            robot.stop();
        }
        // robotController is static, so without this its link would stay open into the next test.
        HexapodRobotActivity.robotController.link.disconnect();
    }

    private void open(String from, String prefs) {
        // commit writes synchronously, so the activity built next reads the robot's address and
        // port.
        RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                .putString("HX_Robot_IP_Address", "127.0.0.1").putInt("HX_Robot_IP_Port", 65535).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HexapodRobotActivity.class).putExtra("from", from);
        controller = Robolectric.buildActivity(HexapodRobotActivity.class, intent).setup();
        screen = controller.get();
    }

    private String text(int id) throws InterruptedException {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the robot to receive the frame whose byte values begin with prefix. */
    private String frame(String prefix) throws InterruptedException {
        String frame = robot.await(prefix);
        // robot.received holds every frame so far and appears in the failure message when the
        // frame never comes.
        assertNotNull(prefix + " in " + robot.received, frame);
        return frame;
    }

    @Test
    public void quadrupedConnectsAndRepeatsItsPadCommands() throws Exception {
        robot = Robot.start("crawler");
        open("QuadrupedRobot", "IPAddress_QD");
        assertEquals("Online", waitForText(screen.findViewById(R.id.text_RobotConnectStatus), "Online"));
        // The voltage label comes from the robot's reply and must show a leading digit of 6, 7 or
        // 8.
        assertTrue(waitForText(screen.findViewById(R.id.textView_RobotVoltage), "Battery:\\d\\.\\d+V").matches("Battery:[678]\\.\\d+V"));

        View up = screen.findViewById(R.id.imageButton_PageUp);
        // Holding the up button for 300 ms must repeat its frame, "80", at least twice, so a held
        // pad keeps sending.
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(300);
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        Thread.sleep(100);
        assertTrue(robot.received.toString(), robot.received.stream().filter(f -> f.equals("80")).count() >= 2);
        int[] ids = {R.id.imageButton_PageDown, R.id.imageButton_PageLeft, R.id.imageButton_PageRight, R.id.imageButton_PageCenter};
        // Codes are listed in the same order as the buttons: down 82, left 88, right 90, centre
        // 96. Each press must send its code.
        String[] codes = {"82", "88", "90", "96"};
        for (int i = 0; i < ids.length; i++) {
            View button = screen.findViewById(ids[i]);
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            frame(codes[i]);
            touch(button, MotionEvent.ACTION_UP, 1, 1);
        }
    }

    @Test
    public void withNoRobotItShowsOfflineAndTheDialogReconnects() throws Exception {
        // No robot is running yet, so the first link attempt fails and the status reads Offline.
        open("QuadrupedRobot", "IPAddress_QD");
        assertEquals("Offline", waitForText(screen.findViewById(R.id.text_RobotConnectStatus), "Offline"));

        robot = Robot.start("crawler");
        screen.findViewById(R.id.imageButton_WifiSettings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is prefilled from the preferences. Confirming it reconnects and stores the
        // port back under HX_Robot_IP_Port.
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.editText_IP)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText_Port)).setText("65535");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Online", waitForText(screen.findViewById(R.id.text_RobotConnectStatus), "Online"));
        assertEquals(65535, screen.getSharedPreferences("IPAddress_QD", Context.MODE_PRIVATE).getInt("HX_Robot_IP_Port", 0));
    }

    @Test
    public void hexapodWalksMovesRotatesAndSetsItsPins() throws Exception {
        robot = Robot.start("crawler");
        open("HexapodRobot", "IPAddress_HX");
        waitForText(screen.findViewById(R.id.text_RobotConnectStatus), "Online");

        View joystick = screen.findViewById(R.id.sfv_HXRobotCrawlSurfaceView);
        BlePeer.showSurface(joystick);
        // A tap at the centre of the walk stick must send "96".
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, joystick.getHeight() / 2f);
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, joystick.getHeight() / 2f);
        frame("96");
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, joystick.getHeight() / 2f);
        touch(joystick, MotionEvent.ACTION_MOVE, joystick.getWidth() / 2f, 0);
        // Dragging up puts a three-digit value starting with 1 second after 109, while the values
        // on either side stay 64.
        assertTrue(frame("109 64 ").matches("109 64 1\\d\\d 64"));
        // In rotate mode, a drag to the right changes the third value after 109 instead, leaving
        // the first two at 64.
        screen.findViewById(R.id.imgBtn_Mode_RotateMotion).performClick();
        touch(joystick, MotionEvent.ACTION_MOVE, joystick.getWidth(), joystick.getHeight() / 2f);
        assertTrue(frame("109 64 64 ").matches("109 64 64 \\d+"));
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth(), joystick.getHeight() / 2f);
        screen.findViewById(R.id.imgBtn_GravitySwitch).performClick();
        assertEquals(screen.getString(R.string.GravityControl), text(R.id.textView_Switch_Description));

        ((SeekBar) screen.findViewById(R.id.seekBar_CrawlingRobotZ_axis)).setProgress(20);
        // The frames seen here put the Z bar's progress plus 64 first after 112: 20 gives 84, and
        // later 10 gives 74 and 30 gives 94.
        frame("112 84");

        // The colour button opens the move page. Once its surface shows, that page sends "118"
        // frames whose third value carries the current Z of 84.
        screen.findViewById(R.id.btn_RobotColor).performClick();
        BlePeer.idle();
        View move = screen.findViewById(R.id.sfv_QDRobotMoveSurfaceView);
        BlePeer.showSurface(move);
        assertTrue(frame("118 ").matches("118 \\d+ \\d+ 84 \\d+ \\d+ \\d+"));
        ((SeekBar) screen.findViewById(R.id.seekBar_CrawlingRobotZ_axis)).setProgress(30);
        frame("118 64 64 94");

        screen.findViewById(R.id.btn_RobotFace).performClick();
        BlePeer.idle();
        View rotate = screen.findViewById(R.id.sfv_QDRobotRotateSurfaceView);
        BlePeer.showSurface(rotate);
        // Counts only frames sent after the rotate stick is moved, so older 118 frames cannot
        // satisfy the check.
        int before = robot.received.size();
        touch(rotate, MotionEvent.ACTION_DOWN, rotate.getWidth() / 2f, rotate.getHeight() / 2f);
        touch(rotate, MotionEvent.ACTION_MOVE, rotate.getWidth() / 4f, rotate.getHeight() / 4f);
        Thread.sleep(500);
        assertTrue(robot.received.subList(before, robot.received.size()).stream().anyMatch(f -> f.startsWith("118 ")));

        // Each pin button toggles: IO20 sends "20 0 1", IO3 sends "20 7 1", and IO20 again sends
        // "20 0 0".
        screen.findViewById(R.id.imgBtn_QDRobot_IO20).performClick();
        frame("20 0 1");
        screen.findViewById(R.id.imgBtn_QDRobot_IO3).performClick();
        frame("20 7 1");
        screen.findViewById(R.id.imgBtn_QDRobot_IO20).performClick();
        frame("20 0 0");
    }

    /**
     * With the link busy, the finger moves the page's control, so the page's loop waits to send;
     * meanwhile the user goes to the joystick page and back. Then the finger moves once more.
     */
    private void leaveAndComeBack(View surface, int pageButton) throws Exception {
        // Holding the controller's lock keeps the page's send loop waiting, so the page is hidden
        // and shown again while that loop is blocked.
        synchronized (HexapodRobotActivity.robotController) {
            touch(surface, MotionEvent.ACTION_MOVE, surface.getWidth() / 4f, surface.getHeight() / 4f);
            Thread.sleep(200);
            screen.findViewById(R.id.imgBtn_RobotControl).performClick();
            BlePeer.idle();
            screen.findViewById(pageButton).performClick();
            BlePeer.idle();
        }
        Thread.sleep(300);
        // Frames from before are cleared, so only the move below is counted. Exactly one "118"
        // frame shows that a single loop serves the page after it is shown again.
        robot.received.clear();
        touch(surface, MotionEvent.ACTION_MOVE, surface.getWidth() * 3 / 4f, surface.getHeight() * 3 / 4f);
        Thread.sleep(300);
        assertEquals(robot.received.toString(), 1, robot.received.stream().filter(f -> f.startsWith("118 ")).count());
    }

    @Test
    public void pagesShownAgainRunOneLoopAndQuickPinTapsSendBothPins() throws Exception {
        robot = Robot.start("crawler");
        open("HexapodRobot", "IPAddress_HX");
        waitForText(screen.findViewById(R.id.text_RobotConnectStatus), "Online");
        // Both taps are made while the senders are held back. Both frames must still arrive, so
        // the second tap does not replace the first.
        synchronized (HexapodRobotActivity.robotController) {
            screen.findViewById(R.id.imgBtn_QDRobot_IO20).performClick();
            screen.findViewById(R.id.imgBtn_QDRobot_IO3).performClick();
        }
        frame("20 0 1");
        frame("20 7 1");

        View joystick = screen.findViewById(R.id.sfv_HXRobotCrawlSurfaceView);
        drag(joystick, joystick.getWidth() / 2f, 0);
        frame("109 ");
        // Pages are switched while the walk stick's loop is blocked, then the lock is taken again
        // after 300 ms. This must leave exactly one thread of TouchControlFragment$ControlLoop
        // blocked.
        synchronized (HexapodRobotActivity.robotController) {
            Thread.sleep(200);
            screen.findViewById(R.id.btn_RobotColor).performClick();
            BlePeer.idle();
            screen.findViewById(R.id.imgBtn_RobotControl).performClick();
            BlePeer.idle();
        }
        Thread.sleep(300);
        synchronized (HexapodRobotActivity.robotController) {
            Thread.sleep(300);
            assertEquals(1, Thread.getAllStackTraces().entrySet().stream()
                    .filter(e -> e.getKey().getState() == Thread.State.BLOCKED)
                    .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("TouchControlFragment$ControlLoop")))
                    .count());
        }
        // Lifting the finger ends the walk before the move page is tested.
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, 0);

        screen.findViewById(R.id.btn_RobotColor).performClick();
        BlePeer.idle();
        View move = screen.findViewById(R.id.sfv_QDRobotMoveSurfaceView);
        BlePeer.showSurface(move);
        frame("118 ");
        leaveAndComeBack(move, R.id.btn_RobotColor);

        screen.findViewById(R.id.btn_RobotFace).performClick();
        BlePeer.idle();
        View rotate = screen.findViewById(R.id.sfv_QDRobotRotateSurfaceView);
        BlePeer.showSurface(rotate);
        touch(rotate, MotionEvent.ACTION_DOWN, rotate.getWidth() / 2f, rotate.getHeight() / 2f);
        leaveAndComeBack(rotate, R.id.btn_RobotFace);
    }

    @Test
    public void recordedCommandsAreSavedAndPlayedBack() throws Exception {
        robot = Robot.start("crawler");
        open("HexapodRobot", "IPAddress_HX");
        waitForText(screen.findViewById(R.id.text_RobotConnectStatus), "Online");
        // The first click starts recording and the second stops it; the Z change between them is
        // what gets recorded.
        screen.findViewById(R.id.imgBtn_RecordAction).performClick();
        ((SeekBar) screen.findViewById(R.id.seekBar_CrawlingRobotZ_axis)).setProgress(10);
        frame("112 74");
        Thread.sleep(100);
        screen.findViewById(R.id.imgBtn_RecordAction).performClick();
        assertEquals(screen.getString(R.string.RecordingDone), text(R.id.textView_CurrentState));
        FileInputStream in = screen.openFileInput("HexapodCommand.txt");
        // 64 bytes is enough for this short recording; the saved text must contain "pJ ".
        byte[] saved = new byte[64];
        int count = in.read(saved);
        in.close();
        assertTrue(new String(saved, 0, count), new String(saved, 0, count).contains("pJ "));

        robot.received.clear();
        screen.findViewById(R.id.imgBtn_PlayAction).performClick();
        // Playback must resend the recorded frame within about five seconds, then return the state
        // label to manual control.
        for (int i = 0; i < 500 && !robot.received.contains("112 74"); i++) {
            Thread.sleep(10);
        }
        assertTrue(robot.received.toString(), robot.received.contains("112 74"));
        assertEquals(screen.getString(R.string.ManualControl), waitForText(screen.findViewById(R.id.textView_CurrentState), "Manual control"));

        FileOutputStream out = screen.openFileOutput("HexapodCommand.txt", Context.MODE_PRIVATE);
        // Playing a longer hand-written recording, 350 copies of "pJ " followed by "pT ", must
        // lead to a "112 84" frame.
        out.write(("pJ ".repeat(350) + "pT ").getBytes());
        out.close();
        screen.findViewById(R.id.imgBtn_PlayAction).performClick();
        for (int i = 0; i < 500 && !robot.received.contains("112 84"); i++) {
            Thread.sleep(10);
        }
        assertTrue(robot.received.contains("112 84"));
    }
}
