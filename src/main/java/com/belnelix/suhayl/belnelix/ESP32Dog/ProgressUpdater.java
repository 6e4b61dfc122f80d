/*
 * Posted by each countdown tick. On the UI thread, it sets the dialog's progress bar to the task's
 * current remaining seconds.
 */
package com.belnelix.suhayl.belnelix.ESP32Dog;

class ProgressUpdater implements Runnable {
    final CountdownTask countdown;

    ProgressUpdater(CountdownTask countdown) {
        this.countdown = countdown;
    }

    @Override
    public void run() {
        countdown.activity.timingProgress.setProgress(countdown.remainingSeconds);
    }
}
