/*
 * Joystick screen that walks or turns the robot. A worker thread waits for the joystick to be laid
 * out. Then, about every 50 ms, it maps the knob position to x and y in -42..42 and to a rotation
 * in -18..18, both derived from knob x. If any of these is non-zero and the link is connected, it
 * sends moveBy: move mode sends (-x, -y, 0) and rotate mode sends (0, -y, rotation). After each
 * pause it runs one queued command held in currentCommand, such as walk after a joystick click or
 * reset after the fragment is shown again, and then clears it back to the default. Buttons switch
 * between move and rotate mode and toggle sensor-driven gravity control.
 */
package app.robot.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.robot.link.HexapodCommander;
import app.util.MathUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HexapodRobotActivity;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;

public class TouchControlFragment extends Fragment {
	public final String label = "";

	/**
	 * Final fields with constant initializers, so they can serve as switch labels in onClick and
	 * the loop.
	 */
	private final int modeMove = 1;
	private final int modeRotate = 2;
	private boolean gravityControl = false;
	private int controlMode = modeMove;
	private int stepCount = 0;

	/**
	 * -100 matches no case in the loop's command switch, so it means "nothing queued".
	 */
	private byte defaultCommand = -100; // default command
	private byte currentCommand = -100; // current command
	private int retryCount = 0;
	private boolean stopped = false;
	private boolean paused = false;
	private volatile Thread workerThread;

	private HexapodCommander robotController;
	private JoystickWithGravityView joystickView;
	private ImageButton moveModeButton;
	private ImageButton rotateModeButton;
	private ImageButton gravityButton;
	private TextView descriptionText;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hexapod_robot_crawling, container, false);
		this.moveModeButton = view.findViewById(R.id.imgBtn_Mode_LinearMotion);
		this.rotateModeButton = view.findViewById(R.id.imgBtn_Mode_RotateMotion);
		this.gravityButton = view.findViewById(R.id.imgBtn_GravitySwitch);
		this.descriptionText = view.findViewById(R.id.textView_Switch_Description);
		this.joystickView = view.findViewById(R.id.sfv_HXRobotCrawlSurfaceView);
		this.moveModeButton.setOnClickListener(new ModeClickListener());
		this.rotateModeButton.setOnClickListener(new ModeClickListener());
		this.gravityButton.setOnClickListener(new ModeClickListener());
		this.joystickView.setClickLinster(new JoystickWithGravityView.JoystickClickListener() {
			@Override
			public void onClick() {
				// Queues the walk command; the loop sends it after its next pause.
				currentCommand = (byte) 96;
			}
		});
		this.robotController = HexapodRobotActivity.robotController;
		this.workerThread = new Thread(new ControlLoop());
		this.workerThread.start();
		return view;
	}

	@Override
	public void onDetach() {
		this.paused = true;
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(hidden) {
			this.joystickView.setVisibility(View.INVISIBLE);
		} else {
			this.joystickView.setVisibility(View.VISIBLE);
			// Queues a reset. If the link is disconnected, no new loop is started and the command
			// stays queued.
			this.currentCommand = (byte) 92;
			if (this.robotController.link.connected) {
				this.workerThread = new Thread(new ControlLoop());
				this.workerThread.start();
			}
		}
	}

	private class ModeClickListener implements View.OnClickListener {
		private ModeClickListener() {
		}

		@Override
		public void onClick(View view) {
			if(view == gravityButton) {
				if(gravityControl) {
					gravityControl = false;
					descriptionText.setText(getString(R.string.TouchControl));
					gravityButton.setImageResource(R.drawable.switch_off);
					joystickView.stopSensors();
					joystickView.setGravityControl(false);
				} else {
					gravityControl = true;
					descriptionText.setText(getString(R.string.GravityControl));
					gravityButton.setImageResource(R.drawable.switch_on);
					joystickView.startSensors();
					joystickView.setGravityControl(true);
				}
			} else {
				if(view == moveModeButton) {
					controlMode = modeMove;
				} else if(view == rotateModeButton) {
					controlMode = modeRotate;
				}
				// Runs after any mode-button click to refresh both icons to the current mode.
				switch(controlMode) {
					case modeMove:
						moveModeButton.setImageResource(R.drawable.ico_move_active);
						rotateModeButton.setImageResource(R.drawable.ico_rotate_inactive);
						return;
					case modeRotate:
						moveModeButton.setImageResource(R.drawable.ico_move_inactive);
						rotateModeButton.setImageResource(R.drawable.ico_rotate_active);
						return;
					default:
						return;
				}
			}
		}
	}

	private class ControlLoop implements Runnable {
		private ControlLoop() {
		}

		@Override
		public void run() {
			// Polls every 100 ms until the joystick reports layout, since the gradient bounds used
			// below are needed first.
			do {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			} while(!joystickView.laidOut);
			do {
				// break leaves the loop and ends the thread.
				if(isHidden() || workerThread != Thread.currentThread()) {
					break;
				} else if(paused) {
					break;
				}
				// Rotation and x both come from the knob's horizontal position, mapped to
				// different ranges.
				int rotation = MathUtils.mapRange((int) joystickView.knobX, (int) joystickView.gradientStartX, (int) joystickView.gradientEndX, -18, 18);
				int x = MathUtils.mapRange((int) joystickView.knobX, (int) joystickView.gradientStartX, (int) joystickView.gradientEndX, -42, 42);
				int y = MathUtils.mapRange((int) joystickView.knobY, (int) joystickView.gradientStartY, (int) joystickView.gradientEndY, -42, 42);
				// A centered knob maps to zero on all three values, so no move is sent.
				if((x != 0 || y != 0 || rotation != 0) && robotController.link.connected) {
					synchronized(robotController) {
						switch(controlMode) {
							case modeMove:
								robotController.moveBy(-x, -y, 0);
								break;
							case modeRotate:
								// When y is positive the turn is reversed. Example: rotation 9
								// with y 20 sends moveBy(0, -20, -9).
								if(y > 0) {
									rotation = -rotation;
								}
								robotController.moveBy(0, -y, rotation);
								break;
						}
					}
				}
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				// Only codes 10, 92 and 96 trigger a command; anything else, including the default
				// -100, does nothing.
				switch(currentCommand) {
					case 10:
						synchronized(robotController) {
							robotController.checkStatus();
						}
						break;
					case 92:
						synchronized(robotController) {
							robotController.reset();
						}
						break;
					case 96:
						synchronized(robotController) {
							robotController.walk();
						}
						break;
				}
				// Clears the queue so each queued command runs only once.
				currentCommand = defaultCommand;
			} while(true);
		}
	}
}
