/*
 * Runs the connecting dialog's once-per-second countdown. Each timer tick lowers the remaining
 * seconds and posts text and progress updaters to the activity's views. When the count reaches
 * zero, it also posts FailureHandler.
 */
package com.belnelix.suhayl.belnelix.ESP32Dog;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final NetSettingsActivity activity;
    int remainingSeconds;

    CountdownTask(NetSettingsActivity activity, int timing) {
        super();
        this.activity = activity;
        this.remainingSeconds = timing;
    }

    @Override
    public void run() {
        remainingSeconds--;
        activity.timingView.post(new TimingTextUpdater(this));
        activity.timingProgress.post(new ProgressUpdater(this));
        if (remainingSeconds == 0)
            activity.connectingStatusView.post(new FailureHandler(this));
    }
}
