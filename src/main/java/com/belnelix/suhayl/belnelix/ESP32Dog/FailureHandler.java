/*
 * Runs on the status view's thread when a countdown reaches zero. It shows the failed text in the
 * connecting dialog and cancels the activity's countdown timer.
 */
package com.belnelix.suhayl.belnelix.ESP32Dog;

import com.belnelix.suhayl.Belnelix.R;

class FailureHandler implements Runnable {
    final CountdownTask countdown;

    FailureHandler(CountdownTask countdown) {
        this.countdown = countdown;
    }

    @Override
    public void run() {
        countdown.activity.connectingStatusView.setText(countdown.activity.getString(R.string.failed));
        countdown.activity.cancelCountdown();
    }
}
