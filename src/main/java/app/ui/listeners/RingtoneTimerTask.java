/*
 * On each timer tick restarts the PhoneActivity ringtone if it has stopped, so it keeps sounding
 * while the task is scheduled.
 */
package app.ui.listeners;

import java.util.TimerTask;

import za.co.jaltatra.pfort.activities.PhoneActivity;

public class RingtoneTimerTask extends TimerTask {
    public final PhoneActivity activity;

    public RingtoneTimerTask(PhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.ringtone.isPlaying()) {
            activity.ringtone.play();
        }

    }
}
