/*
 * Posted by each countdown tick. It shows the task's current remaining seconds as text in the
 * dialog's timing view.
 */
package com.belnelix.suhayl.belnelix.ESP32Dog;

class TimingTextUpdater implements Runnable {
    final CountdownTask countdown;

    TimingTextUpdater(CountdownTask countdown) {
        this.countdown = countdown;
    }

    @Override
    public void run() {
        countdown.activity.timingView.setText(countdown.remainingSeconds + "");
    }
}
