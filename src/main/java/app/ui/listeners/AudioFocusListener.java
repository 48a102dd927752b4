/*
 * Nudges the music stream volume one step down when focus may duck and one step up on regaining
 * focus, showing the system volume UI each time; it reads the activity's audioManager, which must
 * be set before any focus event arrives.
 */
package app.ui.listeners;

import android.media.AudioManager;
import android.util.Log;

import za.co.jaltatra.pfort.activities.PhoneActivity;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final PhoneActivity activity;

    public AudioFocusListener(PhoneActivity activity) {
        this.activity = activity;
    }

    /**
     * Transient loss (AUDIOFOCUS_LOSS_TRANSIENT) is ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            activity.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Permanent loss only logs; the volume stays unchanged.
            Log.e("-->PhoneActivity ", "Audio focus abandoned.");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            activity.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }
}
