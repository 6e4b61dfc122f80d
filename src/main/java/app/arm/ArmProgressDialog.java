/*
 * Builds a dialog with two labelled progress bars, a main one and a sub one, that a background
 * thread keeps redrawing. The constructor creates the dialog, inflates and colors the views,
 * registers a dismiss listener and starts the thread. setMainProgress and setSubProgress store a
 * value and maximum and wake the thread through lock, and the thread redraws both bars and labels
 * on each pass and then waits again. Dismissal clears running, which ends the loop and makes later
 * setter calls return at once.
 */
package app.arm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.Public.ProgressLinearLayout;

public class ArmProgressDialog extends AlertDialog.Builder {

    Context context;
    AlertDialog dialog;

    final String tag = "PD";

    TextView mainText, subText;

    private boolean running = true;
    ProgressLinearLayout mainProgress, subProgress;
    /**
     * The update thread waits on this lock. Progress setters set pending and notify it, and dismiss
     * notifies it.
     */
    Object lock = new Object();
    boolean pending = false;

    float mainValue = 0, mainMax = 100;
    float subValue = 0, subMax = 100;

    /**
     * The order matters: the update thread reads the views, so initViews has to run before the
     * thread starts.
     */
    public ArmProgressDialog(Context context) {
        super(context);
        this.context = context;
        dialog = create();
        initViews();
        new ProgressUpdateThread().start();
    }

    private void initViews() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_pi_arm_progressing, null);
        setView(rootView);
        mainProgress = rootView.findViewById(R.id.progressLinearLayout_convertMain);
        subProgress = rootView.findViewById(R.id.progressLinearLayout_convertSub);
        mainText = rootView.findViewById(R.id.textView_convertMain);
        subText = rootView.findViewById(R.id.textView_convertSub);
        mainProgress.setColors(new int[]{0xff00ff00, 0xff00ff00, 0xff888888, 0xff888888});
        subProgress.setColors(new int[]{0xff00ff00, 0xff00ff00, 0xff888888, 0xff888888});

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                running = false;
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        });
    }

    /**
     * True for magnitudes under 1e-6; the update thread uses it to draw a bar with a maximum of 0
     * as full instead of dividing by that maximum.
     */
    public static boolean isNearZero(float value) {
        return Math.abs(value) < 0.000001f;
    }

    /**
     * Both setters do nothing after dismissal. Setting pending under the lock means an update that
     * arrives while the thread is redrawing is not lost, since the thread checks pending before it
     * waits.
     */
    void setMainProgress(float value, float max) {
        if (!running) return;
        mainValue = value;
        mainMax = max;
        synchronized (lock) {
            pending = true;
            lock.notifyAll();
        }
    }

    void setSubProgress(float value, float max) {
        if (!running) return;
        subValue = value;
        subMax = max;
        synchronized (lock) {
            pending = true;
            lock.notifyAll();
        }
    }

    /**
     * Redraws both bars and labels, then sleeps until the next notify unless a setter ran during
     * the redraw or the dialog was dismissed. Label text is posted to the views' own thread.
     */
    class ProgressUpdateThread extends Thread {

        @Override
        public void run() {
            while (running) {
                if (isNearZero(mainMax)) {
                    mainProgress.setProgress(1);
                } else mainProgress.setProgress(mainValue / mainMax);
                mainText.post(new Runnable() {
                    @Override
                    public void run() {
                        // The label reads the fields when the posted task runs, so it shows the
                        // latest values as floats, e.g. "3.0 / 10.0".
                        mainText.setText(mainValue + " / " + mainMax);
                    }
                });
                if (isNearZero(subMax)) {
                    subProgress.setProgress(1);
                } else subProgress.setProgress(subValue / subMax);
                subText.post(new Runnable() {
                    @Override
                    public void run() {
                        subText.setText(subValue + " / " + subMax);
                    }
                });
                synchronized (lock) {
                    try {
                        // The thread waits only while the dialog is running and nothing new is
                        // pending, then clears pending so the next pass waits unless another
                        // setter has run.
                        if (running && !pending) lock.wait();
                        pending = false;
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
