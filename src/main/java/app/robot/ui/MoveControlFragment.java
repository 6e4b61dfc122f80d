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

	public static MoveControlFragment newInstance(int i) {
		MoveControlFragment moveControlFragment = new MoveControlFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("RobotType", i);
		moveControlFragment.setArguments(bundle);
		return moveControlFragment;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View inflate = layoutInflater.inflate(R.layout.fragment_hexapod_robot_move, viewGroup, false);
		this.robotController = HexapodRobotActivity.robotController;
		this.moveSurface = (HXRobotMoveSurfaceView) inflate.findViewById(R.id.sfv_QDRobotMoveSurfaceView);
		if (getArguments() != null) {
			this.robotType = getArguments().getInt("RobotType");
		}
		this.moveSurface.legCount = this.robotType;
		this.moveSurface.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				MoveControlFragment.this.moveSurface.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) MoveControlFragment.this.moveSurface.getLayoutParams();
				layoutParams.width = MoveControlFragment.this.moveSurface.getWidth();
				layoutParams.height = layoutParams.width;
				MoveControlFragment.this.moveSurface.setLayoutParams(layoutParams);
			}
		});
		this.workerThread = new Thread(new MoveLoop());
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
			this.moveSurface.setVisibility(View.INVISIBLE);
			return;
		}
		this.moveSurface.centerLocked = true;
		this.moveSurface.setVisibility(View.VISIBLE);
		this.workerThread = new Thread(new MoveLoop());
		this.workerThread.start();
	}

	class MoveLoop implements Runnable {
		MoveLoop() {
		}

		@Override
		public void run() {
			int i = 10000;
			int i2 = 10000;
			int i3 = 10000;
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!MoveControlFragment.this.moveSurface.surfaceReady);
			do {
				if (MoveControlFragment.this.isHidden() || MoveControlFragment.this.workerThread != Thread.currentThread()) {
					return;
				}
				if (MoveControlFragment.this.stopped) {
					return;
				} else if (MoveControlFragment.this.paused) {
					return;
				} else {
					int mapRange = MathUtils.mapRange((int) MoveControlFragment.this.moveSurface.centerX, (int) MoveControlFragment.this.moveSurface.minX, (int) MoveControlFragment.this.moveSurface.maxX, -30, 30);
					int mapRange2 = MathUtils.mapRange((int) MoveControlFragment.this.moveSurface.centerY, (int) MoveControlFragment.this.moveSurface.minY, (int) MoveControlFragment.this.moveSurface.maxY, -30, 30);
					int i4 = HexapodRobotActivity.zAxisValue;
					if (!(i == mapRange && i2 == mapRange2 && i3 == i4)) {
						if (MoveControlFragment.this.robotController.link.connected) {
							synchronized (MoveControlFragment.this.robotController) {
								MoveControlFragment.this.robotController.setPose(-mapRange, -mapRange2, i4, MoveControlFragment.this.robotController.poseRoll, MoveControlFragment.this.robotController.posePitch, MoveControlFragment.this.robotController.poseYaw);
							}
						}
						i = mapRange;
						i2 = mapRange2;
						i3 = i4;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
			} while (!MoveControlFragment.this.paused);
		}
	}
}
