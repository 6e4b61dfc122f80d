/*
 * Screen that steers the robot's body position from a square touch surface. A worker thread waits
 * for the surface to be ready. Then, about every 50 ms, it reads the surface's center point and
 * maps x and y toward -30..30, taking z from the activity's shared zAxisValue. It sends setPose
 * only when the triple changed and the link is connected, keeping the controller's cached roll,
 * pitch and yaw. The controller instance is shared with the other control fragments, so every send
 * is synchronized on it. Showing the fragment again starts a new thread, and the older one exits
 * when it sees it is no longer workerThread.
 */
package app.robot.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.robot.link.HexapodCommander;
import app.util.MathUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HXRobotMoveSurfaceView;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HexapodRobotActivity;

public class MoveControlFragment extends Fragment {
	private HexapodCommander robotController;
	private HXRobotMoveSurfaceView moveSurface;
	private boolean stopped = false;
	private int robotType = 0;
	private volatile Thread workerThread;
	private boolean paused = false;

	/**
	 * The robot type travels in the arguments Bundle and is later copied into the surface's
	 * legCount.
	 */
	public static MoveControlFragment newInstance(int robotType) {
		MoveControlFragment moveControlFragment = new MoveControlFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("RobotType", robotType);
		moveControlFragment.setArguments(bundle);
		return moveControlFragment;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View rootView = layoutInflater.inflate(R.layout.fragment_hexapod_robot_move, viewGroup, false);
		this.robotController = HexapodRobotActivity.robotController;
		this.moveSurface = rootView.findViewById(R.id.sfv_QDRobotMoveSurfaceView);
		if (getArguments() != null) {
			this.robotType = getArguments().getInt("RobotType");
		}
		this.moveSurface.legCount = this.robotType;
		// One-shot layout listener that makes the surface square, with height equal to its
		// measured width. It removes itself first so the re-layout from setLayoutParams does not
		// fire it again. The cast assumes a LinearLayout parent.
		this.moveSurface.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				moveSurface.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moveSurface.getLayoutParams();
				layoutParams.width = moveSurface.getWidth();
				layoutParams.height = layoutParams.width;
				moveSurface.setLayoutParams(layoutParams);
			}
		});
		this.workerThread = new Thread(new MoveLoop());
		this.workerThread.start();
		return rootView;
	}

	@Override
	public void onDetach() {
		// paused is never cleared in this class, so any loop started after detach exits on its
		// first pass.
		this.paused = true;
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(hidden) {
			this.moveSurface.setVisibility(View.INVISIBLE);
			return;
		}
		this.moveSurface.centerLocked = true;
		this.moveSurface.setVisibility(View.VISIBLE);
		this.workerThread = new Thread(new MoveLoop());
		this.workerThread.start();
	}

	class MoveLoop implements Runnable {
		@Override
		public void run() {
			// 10000 lies outside the mapped range, so the first pass always counts as a change.
			int lastX = 10000;
			int lastY = 10000;
			int lastZ = 10000;
			// Sleeps at least once, then polls every 100 ms until the surface reports it is ready;
			// an interrupt is only printed.
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!moveSurface.surfaceReady);
			do {
				// workerThread is volatile; a loop replaced by a newer thread from onHiddenChanged
				// exits here.
				if (isHidden() || workerThread != Thread.currentThread()) {
					return;
				}
				if (stopped) {
					return;
				} else if (paused) {
					return;
				} else {
					int x = MathUtils.mapRange((int) moveSurface.centerX, (int) moveSurface.minX, (int) moveSurface.maxX, -30, 30);
					int y = MathUtils.mapRange((int) moveSurface.centerY, (int) moveSurface.minY, (int) moveSurface.maxY, -30, 30);
					int z = HexapodRobotActivity.zAxisValue;
					if (!(lastX == x && lastY == y && lastZ == z)) {
						if (robotController.link.connected) {
							synchronized (robotController) {
								// x and y are negated before sending.
								robotController.setPose(-x, -y, z, robotController.poseRoll, robotController.posePitch, robotController.poseYaw);
							}
						}
						// Recorded even when disconnected, so an unchanged position is not resent
						// after reconnecting.
						lastX = x;
						lastY = y;
						lastZ = z;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (!paused);
		}
	}
}
