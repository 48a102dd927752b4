/*
 * Runs one call's screen on top of VoiceService: commands go to the service as intents, and
 * progress comes back through the service's static callListener, which onCreate points at this
 * activity. An outgoing call makes a fresh call id and sends CALL straight away. An incoming call
 * takes its id and counter from the launching intent and rings until the user acts. A receiver,
 * registered in onCreate and unregistered in onDestroy, closes the screen when a hang-up or busy
 * broadcast for this call id arrives. stopRinging is the one place ringing state is released, and
 * it can run more than once per call.
 */
package za.co.jaltatra.pfort.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.UUID;

import app.push.PushNotifier;
import app.ui.listeners.AudioFocusListener;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.RingtoneTimerTask;
import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.services.VoiceService;

/**
 * One call's screen. The caller starts VoiceService at once; the callee rings until Answer or
 * Decline. It shows the service's call events and running time and closes when the call ends.
 */
public class PhoneActivity extends BaseActivity implements VoiceService.CallListener {
    /**
     * Prefix for the intent action; sendToService appends the command, giving for example
     * za.co.jaltatra.pfort.services.action.HANGUP.
     */
    public static final String ACTION = "za.co.jaltatra.pfort.services.action.";
    /**
     * Prefix for extra keys; sendToService appends PARAM1 to PARAM4.
     */
    public static final String EXTRA = "za.co.jaltatra.pfort.services.extra.";

    public AudioManager audioManager;
    public Ringtone ringtone;
    /**
     * Set only while ringing; stopRinging cancels it and sets it back to null.
     */
    public Timer ringTimer;
    public AudioFocusListener focusListener;

    public String contactId;
    public String contactName;
    public String callId;
    /**
     * Read from the launching intent only for an incoming call; for an outgoing call it stays 0
     * and is still sent as PARAM4.
     */
    public int callerSckCounter;
    public boolean isCaller;
    public boolean speakerOn;

    public TextView stateView;
    public TextView timeView;

    public BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts whose call id differs from this call's, compared without case, are
            // ignored, so a hang-up for another call leaves this screen open.
            if (!String.valueOf(callId).equalsIgnoreCase(intent.getStringExtra("sx-ph-pn_call-id"))) return;
            stopRinging();
            // Busy also makes the service hang up; a plain hang-up broadcast just stops ringing
            // and closes.
            if ("bc-ph-busy_received".equals(intent.getAction())) {
                stateView.setText("Busy");
                sendToService("HANGUP");
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        contactId = getIntent().getStringExtra("ax-ph-cont-id");
        contactName = getIntent().getStringExtra("ax-ph-cont-name");
        isCaller = getIntent().getBooleanExtra("ax-ph-is-caller", false);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // From here on the service's onTick and onCallEvent reach this instance.
        VoiceService.callListener = this;

        ((TextView) findViewById(R.id.textViewPhoneName)).setText(contactName);
        stateView = findViewById(R.id.textViewPhoneState);
        timeView = findViewById(R.id.textViewPhoneTime);

        findViewById(R.id.buttonPhoneAnswer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
            }
        });
        findViewById(R.id.buttonPhoneDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        findViewById(R.id.buttonPhoneHangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        findViewById(R.id.buttonPhoneSpeaker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerOn = !speakerOn;
                sendToService(speakerOn ? "SPEAKER.ON" : "SPEAKER.OFF");
            }
        });

        // Registered before the call starts, so a hang-up or busy for this call id is not missed.
        IntentFilter filter = new IntentFilter("bc-ph-hangup_received");
        filter.addAction("bc-ph-busy_received");
        registerReceiver(callReceiver, filter);

        if (isCaller) {
            // The caller creates the call id; the callee instead takes it from its launching
            // intent.
            callId = UUID.randomUUID().toString();
            showButtons(false);
            sendToService("CALL");
        } else {
            callId = getIntent().getStringExtra("ax-ph-pn_call-id");
            callerSckCounter = getIntent().getIntExtra("ax-ph-pn_call-sck_counter", 0);
            showButtons(true);
            stateView.setText("Incoming call");
            ring();
        }
    }

    /**
     * Passing true shows Answer and Decline and hides Hang up and Speaker; passing false shows the
     * reverse.
     */
    public void showButtons(boolean ringing) {
        findViewById(R.id.buttonPhoneAnswer).setVisibility(ringing ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonPhoneDecline).setVisibility(ringing ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonPhoneHangup).setVisibility(ringing ? View.GONE : View.VISIBLE);
        findViewById(R.id.buttonPhoneSpeaker).setVisibility(ringing ? View.GONE : View.VISIBLE);
    }

    public void ring() {
        focusListener = new AudioFocusListener(this);
        // Transient focus on the ring stream is requested even when the device has no ringtone;
        // stopRinging gives it back.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone == null) return; // no ringtone on this device: ring silently
        ringTimer = new Timer();
        // Runs RingtoneTimerTask at once and then every 1000 ms until stopRinging cancels the
        // timer.
        ringTimer.scheduleAtFixedRate(new RingtoneTimerTask(this), 0, 1000);
    }

    /**
     * Each step checks for null, so a second call, or a call on the caller's side where nothing
     * rang, skips the parts that are absent.
     */
    public void stopRinging() {
        if (ringTimer != null) ringTimer.cancel();
        ringTimer = null;
        if (ringtone != null) ringtone.stop();
        if (focusListener != null) audioManager.abandonAudioFocus(focusListener);
    }

    public void answer() {
        // Ringing stops before the buttons switch to the in-call pair and the service is told to
        // answer.
        stopRinging();
        showButtons(false);
        sendToService("ANSWER");
    }

    public void hangUp() {
        stopRinging();
        sendToService("HANGUP");
        // Besides the local service, PushNotifier is told the call ended, with the contact and the
        // call id.
        PushNotifier.notifyCallEnded(contactId, callId);
        finish();
    }

    /** CALL and ANSWER carry the contact, the call id and (ANSWER) the caller's counter; HANGUP the call id. */
    public void sendToService(String action) {
        Intent intent = new Intent(this, VoiceService.class);
        intent.setAction(ACTION + action);
        // HANGUP carries only the call id; SPEAKER.ON and SPEAKER.OFF carry no extras.
        if (action.equals("HANGUP")) {
            intent.putExtra(EXTRA + "PARAM1", callId);
        } else if (action.equals("CALL") || action.equals("ANSWER")) {
            intent.putExtra(EXTRA + "PARAM1", contactId);
            intent.putExtra(EXTRA + "PARAM2", callId);
            intent.putExtra(EXTRA + "PARAM3", contactId);
            intent.putExtra(EXTRA + "PARAM4", callerSckCounter);
        }
        // Every command, speaker toggles included, is sent through startForegroundService.
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public void onTick(final String elapsedTimeFormated, int elapsedSeconds) {
        // Posted to the UI thread so the view is only touched there, whichever thread the service
        // calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeView.setText(elapsedTimeFormated);
            }
        });
    }

    @Override
    public void onCallEvent(final VoiceService.CallEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case CALL_INIT:
                        stateView.setText("Connecting");
                        break;
                    case CALL_IN_PROGRESS:
                        stateView.setText(isCaller ? "Calling" : "Joining");
                        break;
                    case CALL_ANSWERED:
                        stateView.setText("Connected");
                        break;
                    case CALL_ERROR:
                        stateView.setText("Call failed");
                        break;
                    case CALL_ENDED:
                        stateView.setText("Call ended");
                        // Only CALL_ENDED closes the screen; CALL_ERROR leaves it open showing the
                        // failure.
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops ringing again in case the screen closed without Answer or Decline, then drops the
        // receiver registered in onCreate.
        stopRinging();
        unregisterReceiver(callReceiver);
    }
}
