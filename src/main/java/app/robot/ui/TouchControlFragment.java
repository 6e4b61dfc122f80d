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

	private final int modeMove = 1;
	private final int modeRotate = 2;
	private boolean gravityControl = false;
	private int controlMode = modeMove;
	private int stepCount = 0;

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
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View view = layoutInflater.inflate(R.layout.fragment_hexapod_robot_crawling, viewGroup, false);
		this.moveModeButton = (ImageButton) view.findViewById(R.id.imgBtn_Mode_LinearMotion);
		this.rotateModeButton = (ImageButton) view.findViewById(R.id.imgBtn_Mode_RotateMotion);
		this.gravityButton = (ImageButton) view.findViewById(R.id.imgBtn_GravitySwitch);
		this.descriptionText = (TextView) view.findViewById(R.id.textView_Switch_Description);
		this.joystickView = (JoystickWithGravityView) view.findViewById(R.id.sfv_HXRobotCrawlSurfaceView);
		this.moveModeButton.setOnClickListener(new ModeClickListener());
		this.rotateModeButton.setOnClickListener(new ModeClickListener());
		this.gravityButton.setOnClickListener(new ModeClickListener());
		this.joystickView.setClickLinster(new JoystickWithGravityView.JoystickClickListener() {
			@Override
			public void onClick2() {
				TouchControlFragment.this.currentCommand = (byte) 96;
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
	public void onHiddenChanged(boolean flag) {
		if(flag) {
			this.joystickView.setVisibility(View.INVISIBLE);
		} else {
			this.joystickView.setVisibility(View.VISIBLE);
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
			if(view == TouchControlFragment.this.gravityButton) {
				if(TouchControlFragment.this.gravityControl) {
					TouchControlFragment.this.gravityControl = false;
					TouchControlFragment.this.descriptionText.setText(TouchControlFragment.this.getString(R.string.TouchControl));
					TouchControlFragment.this.gravityButton.setImageResource(R.drawable.switch_off);
					TouchControlFragment.this.joystickView.stopSensors();
					TouchControlFragment.this.joystickView.setGravityControl(false);
				} else {
					TouchControlFragment.this.gravityControl = true;
					TouchControlFragment.this.descriptionText.setText(TouchControlFragment.this.getString(R.string.GravityControl));
					TouchControlFragment.this.gravityButton.setImageResource(R.drawable.switch_on);
					TouchControlFragment.this.joystickView.startSensors();
					TouchControlFragment.this.joystickView.setGravityControl(true);
				}
			} else {
				if(view == TouchControlFragment.this.moveModeButton) {
					TouchControlFragment.this.controlMode = TouchControlFragment.this.modeMove;
				} else if(view == TouchControlFragment.this.rotateModeButton) {
					TouchControlFragment.this.controlMode = TouchControlFragment.this.modeRotate;
				}
				switch(TouchControlFragment.this.controlMode) {
					case 1:
						TouchControlFragment.this.moveModeButton.setImageResource(R.drawable.ico_move_active);
						TouchControlFragment.this.rotateModeButton.setImageResource(R.drawable.ico_rotate_inactive);
						return;
					case 2:
						TouchControlFragment.this.moveModeButton.setImageResource(R.drawable.ico_move_inactive);
						TouchControlFragment.this.rotateModeButton.setImageResource(R.drawable.ico_rotate_active);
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
			do {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			} while(!TouchControlFragment.this.joystickView.laidOut);
			do {
				if(TouchControlFragment.this.isHidden() || TouchControlFragment.this.workerThread != Thread.currentThread()) {
					break;
				} else if(TouchControlFragment.this.paused) {
					break;
				}
				int rotation = MathUtils.mapRange((int) TouchControlFragment.this.joystickView.knobX, (int) TouchControlFragment.this.joystickView.gradientStartX, (int) TouchControlFragment.this.joystickView.gradientEndX, -18, 18);
				int x = MathUtils.mapRange((int) TouchControlFragment.this.joystickView.knobX, (int) TouchControlFragment.this.joystickView.gradientStartX, (int) TouchControlFragment.this.joystickView.gradientEndX, -42, 42);
				int y = MathUtils.mapRange((int) TouchControlFragment.this.joystickView.knobY, (int) TouchControlFragment.this.joystickView.gradientStartY, (int) TouchControlFragment.this.joystickView.gradientEndY, -42, 42);
				if((x != 0 || y != 0 || rotation != 0) && TouchControlFragment.this.robotController.link.connected) {
					synchronized(TouchControlFragment.this.robotController) {
						switch(TouchControlFragment.this.controlMode) {
							case 1:
								TouchControlFragment.this.robotController.moveBy(-x, -y, 0);
								break;
							case 2:
								if(y > 0) {
									rotation = -rotation;
								}
								TouchControlFragment.this.robotController.moveBy(0, -y, rotation);
								break;
						}
					}
				}
				try {
					Thread.sleep(50);
				} catch(InterruptedException e2) {
					e2.printStackTrace();
				}
				switch(TouchControlFragment.this.currentCommand) {
					case 10:
						synchronized(TouchControlFragment.this.robotController) {
							TouchControlFragment.this.robotController.checkStatus();
						}
						break;
					case 92:
						synchronized(TouchControlFragment.this.robotController) {
							TouchControlFragment.this.robotController.reset();
						}
						break;
					case 96:
						synchronized(TouchControlFragment.this.robotController) {
							TouchControlFragment.this.robotController.walk();
						}
						break;
				}
				TouchControlFragment.this.currentCommand = TouchControlFragment.this.defaultCommand;
			} while(true);
		}
	}
}
