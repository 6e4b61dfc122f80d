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
		View inflate = layoutInflater.inflate(R.layout.fragment_hexapod_robot_rotate, viewGroup, false);
		this.rotateSurface = (HXRobotRotateSurfaceView) inflate.findViewById(R.id.sfv_QDRobotRotateSurfaceView);
		this.gravityButton = (ImageButton) inflate.findViewById(R.id.imgBtn_GravitySwitch);
		this.descriptionText = (TextView) inflate.findViewById(R.id.textView_Switch_Description);
		this.gravityButton.setOnClickListener(new GravityClickListener());
		this.robotController = HexapodRobotActivity.robotController;
		this.workerThread = new Thread(new RotateLoop());
		this.workerThread.start();
		return inflate;
	}

	@Override
	public void onDetach() {
		this.paused = true;
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean z) {
		if(z) {
			this.rotateSurface.setVisibility(View.INVISIBLE);
			return;
		}
		this.rotateSurface.restoreLast = true;
		this.rotateSurface.setVisibility(View.VISIBLE);
		this.workerThread = new Thread(new RotateLoop());
		this.workerThread.start();
	}

	private class GravityClickListener implements View.OnClickListener {
		private GravityClickListener() {
		}

		@Override
		public void onClick(View view) {
			if(view == RotateControlFragment.this.gravityButton) {
				boolean z;
				if(RotateControlFragment.this.gravityControl) {
					RotateControlFragment.this.gravityControl = false;
					RotateControlFragment.this.descriptionText.setText(RotateControlFragment.this.getString(R.string.TouchControl));
					RotateControlFragment.this.gravityButton.setImageResource(R.drawable.switch_off);
					RotateControlFragment.this.rotateSurface.unregisterSensors();
					z = false;
				} else {
					RotateControlFragment.this.gravityControl = true;
					RotateControlFragment.this.descriptionText.setText(RotateControlFragment.this.getString(R.string.GravityControl));
					RotateControlFragment.this.gravityButton.setImageResource(R.drawable.switch_on);
					RotateControlFragment.this.rotateSurface.registerSensors();
					z = true;
				}
				RotateControlFragment.this.rotateSurface.setGravityControl(z);
			}
		}
	}

	class RotateLoop implements Runnable {
		RotateLoop() {
		}

		@Override
		public void run() {
			int X = 10000;
			int Y = 10000;
			int rotation = 1000;
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!RotateControlFragment.this.rotateSurface.layoutReady);
			do {
				if (RotateControlFragment.this.isHidden() || RotateControlFragment.this.workerThread != Thread.currentThread()) {
					return;
				}
				if (RotateControlFragment.this.paused) {
					return;
				}
				else {
					int mapZLine = (int) MathUtils.mapRange(RotateControlFragment.this.rotateSurface.ballX, RotateControlFragment.this.rotateSurface.rangeLeft, RotateControlFragment.this.rotateSurface.rangeRight, -10.0f, 10.0f);
					int mapYLine = (int) MathUtils.mapRange(RotateControlFragment.this.rotateSurface.ballY, RotateControlFragment.this.rotateSurface.rangeTop, RotateControlFragment.this.rotateSurface.rangeBottom, -10.0f, 10.0f);
					int mapRotate = MathUtils.mapRange(Math.round(RotateControlFragment.this.rotateSurface.tiltOffset), -10, 10, 10, -10);
					if (!(X == mapZLine && Y == mapYLine && rotation == mapRotate)) {
						if (RotateControlFragment.this.robotController.link.connected) {
							synchronized (RotateControlFragment.this.robotController) {
								RotateControlFragment.this.robotController.setPose(RotateControlFragment.this.robotController.poseX, RotateControlFragment.this.robotController.poseY, RotateControlFragment.this.robotController.poseZ, -mapYLine, mapZLine, mapRotate);
							}
						}
						X = mapZLine;
						Y = mapYLine;
						rotation = mapRotate;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
			}while (true);
		}
	}
}
