/*
 * Screen that tilts and turns the robot's body from a ball-and-tilt surface, driven either by
 * touch or, when switched on, by sensors. A worker thread waits for layout. Then, about every 50
 * ms, it maps the ball position toward -10..10 and the tilt offset toward 10..-10. When any value
 * changed and the link is connected, it sends setPose with the cached x, y and z, with roll =
 * -mappedY, pitch = mappedX and yaw = mapRotate. A hidden fragment, detach, or a newer worker
 * thread ends the loop.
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
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HXRobotRotateSurfaceView;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HexapodRobotActivity;

public class RotateControlFragment extends Fragment {
	private HexapodCommander robotController;
	private HXRobotRotateSurfaceView rotateSurface;
	private boolean gravityControl = false;
	private ImageButton gravityButton;
	private TextView descriptionText;
	private volatile Thread workerThread;
	private boolean paused = false;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View rootView = layoutInflater.inflate(R.layout.fragment_hexapod_robot_rotate, viewGroup, false);
		this.rotateSurface = rootView.findViewById(R.id.sfv_QDRobotRotateSurfaceView);
		this.gravityButton = rootView.findViewById(R.id.imgBtn_GravitySwitch);
		this.descriptionText = rootView.findViewById(R.id.textView_Switch_Description);
		this.gravityButton.setOnClickListener(new GravityClickListener());
		this.robotController = HexapodRobotActivity.robotController;
		this.workerThread = new Thread(new RotateLoop());
		this.workerThread.start();
		return rootView;
	}

	@Override
	public void onDetach() {
		this.paused = true;
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(hidden) {
			this.rotateSurface.setVisibility(View.INVISIBLE);
			return;
		}
		this.rotateSurface.restoreLast = true;
		this.rotateSurface.setVisibility(View.VISIBLE);
		this.workerThread = new Thread(new RotateLoop());
		this.workerThread.start();
	}

	/**
	 * Toggles between touch and gravity control: sensors are registered on enable and unregistered
	 * on disable, and the surface is then told the new mode.
	 */
	private class GravityClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if(view == gravityButton) {
				boolean enabled;
				if(gravityControl) {
					gravityControl = false;
					descriptionText.setText(getString(R.string.TouchControl));
					gravityButton.setImageResource(R.drawable.switch_off);
					rotateSurface.unregisterSensors();
					enabled = false;
				} else {
					gravityControl = true;
					descriptionText.setText(getString(R.string.GravityControl));
					gravityButton.setImageResource(R.drawable.switch_on);
					rotateSurface.registerSensors();
					enabled = true;
				}
				rotateSurface.setGravityControl(enabled);
			}
		}
	}

	class RotateLoop implements Runnable {
		@Override
		public void run() {
			int lastX = 10000;
			int lastY = 10000;
			// Like 10000 for x and y, this is outside the mapped range, so the first pass always
			// counts as a change.
			int lastRotation = 1000;
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!rotateSurface.layoutReady);
			do {
				if (isHidden() || workerThread != Thread.currentThread()) {
					return;
				}
				if (paused) {
					return;
				}
				else {
					// Uses the float mapping; the int cast truncates toward zero, so 9.7 becomes 9
					// and -9.7 becomes -9.
					int mappedX = (int) MathUtils.mapRange(rotateSurface.ballX, rotateSurface.rangeLeft, rotateSurface.rangeRight, -10.0f, 10.0f);
					int mappedY = (int) MathUtils.mapRange(rotateSurface.ballY, rotateSurface.rangeTop, rotateSurface.rangeBottom, -10.0f, 10.0f);
					// The reversed target range flips direction: a tilt offset at -10 maps to 10.
					int mapRotate = MathUtils.mapRange(Math.round(rotateSurface.tiltOffset), -10, 10, 10, -10);
					if (!(lastX == mappedX && lastY == mappedY && lastRotation == mapRotate)) {
						if (robotController.link.connected) {
							synchronized (robotController) {
								robotController.setPose(robotController.poseX, robotController.poseY, robotController.poseZ, -mappedY, mappedX, mapRotate);
							}
						}
						lastX = mappedX;
						lastY = mappedY;
						lastRotation = mapRotate;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}while (true);
		}
	}
}
