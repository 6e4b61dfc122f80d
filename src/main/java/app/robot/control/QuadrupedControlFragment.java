/*
 * Fragment of five press-and-hold buttons that drive a HexapodCommander. The touch listener maps
 * each button to a command code and, while the link is connected, starts a CommandRepeater thread.
 * That thread turns the code into a robot call and repeats it while the button stays pressed. The
 * command and touching fields are shared between the UI thread and these workers.
 */
package app.robot.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.robot.link.HexapodCommander;
import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HexapodRobotActivity;

public class QuadrupedControlFragment extends Fragment {

    // Fields
    public final String highlightColor = "#E3760C";
    private ImageButton pageUpButton;
    private ImageButton pageDownButton;
    private ImageButton pageLeftButton;
    private ImageButton pageRightButton;
    private ImageButton pageCenterButton;
    private HexapodCommander robot;
    /**
     * Written on the UI thread and read by repeater threads; volatile so a running repeater sees a
     * new code on its next pass.
     */
    private volatile byte command;
    private volatile boolean touching = false;

    public QuadrupedControlFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quadruped_robot_control, container, false);
        // Attach the page button listener to run the corresponding command
        pageUpButton = view.findViewById(R.id.imageButton_PageUp);
        pageDownButton = view.findViewById(R.id.imageButton_PageDown);
        pageLeftButton = view.findViewById(R.id.imageButton_PageLeft);
        pageRightButton = view.findViewById(R.id.imageButton_PageRight);
        pageCenterButton = view.findViewById(R.id.imageButton_PageCenter);
        pageUpButton.setOnTouchListener(new PageButtonTouchListener());
        pageDownButton.setOnTouchListener(new PageButtonTouchListener());
        pageLeftButton.setOnTouchListener(new PageButtonTouchListener());
        pageRightButton.setOnTouchListener(new PageButtonTouchListener());
        pageCenterButton.setOnTouchListener(new PageButtonTouchListener());
        // assign comm
        robot = HexapodRobotActivity.robotController;

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // On becoming visible, the code is reset to 96 and one repeater is started; unless a
        // button is held, touching is false, so walk() runs once. This reads robot, so
        // onCreateView must have run first.
        if (!hidden){
            command = 96;
            if (robot.link.connected)
                new Thread(new CommandRepeater()).start();
        }
    }

    /**
     * Handles general button row touches like touching button up, down, left or right.
     */
    private class PageButtonTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Pressing dims the button and sets the code; for example, the up button sets 80,
            // which the repeater maps to standUp.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Visually indicate the pressed button
                ((ImageButton) v).setImageAlpha(50);
                touching = true;
                // Adjust the command code
                if (v == pageUpButton)
                    command = 80;
                else if (v == pageDownButton)
                    command = 82;
                else if (v == pageLeftButton)
                    command = 88;
                else if (v == pageRightButton)
                    command = 90;
                else if (v == pageCenterButton)
                    command = 96;
                // Each press starts a new thread. Repeaters synchronize on robot, so a later
                // thread waits for the monitor and commands from different repeaters never
                // interleave.
                if (robot.link.connected)
                    new Thread(new CommandRepeater()).start();

            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Visually indicate the released button
                ((ImageButton) v).setImageAlpha(255);
                touching = false;
            }
            // Returning true consumes the event, so this view keeps receiving the ACTION_UP that
            // clears touching.
            return true;
        }
    }

    private class CommandRepeater implements Runnable{
        @Override
        public void run() {
            synchronized (robot){
                // The do-while sends the command at least once, so even a quick tap produces one
                // call.
                do {
                    // The code is reread on every pass, so a new press takes effect inside a
                    // running loop; an unlisted code does nothing.
                    switch (command){
                        case 96:
                            robot.walk();
                            break;
                        case 80:
                            robot.standUp();
                            break;
                        case 82:
                            robot.sitDown();
                            break;
                        case 88:
                            robot.hold();
                            break;
                        case 90:
                            robot.stop();
                            break;
                        case 10:
                            robot.checkStatus();
                            break;
                    }
                }while (touching);
            }
        }
    }

}
