/*
 * Robolectric tests of voice calls: PhoneActivity screens queue intents for VoiceService, serve
 * starts the service with the next queued intent, and the service connects to a Relay on a free
 * loopback port that setUp writes into the IP and port preferences. Incoming pushes go through
 * FCMService via push, outgoing ones are read with FcmCapture.next, and waitFor polls until a
 * condition holds. Screens and services made through phone and serve are recorded so tearDown can
 * stop ringing, end calls and close sockets before closing the relay.
 */
package za.co.jaltatra.pfort.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.contacts.ContactDao;
import app.license.License;
import app.provision.ProvisionedMode;
import app.push.FcmCapture;
import app.push.PushNotifier;
import relay.Relay;
import speech.codec.CodecMath;
import speech.codec.PrefsConfig;
import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.TestData;
import za.co.jaltatra.pfort.activities.Conversation;
import za.co.jaltatra.pfort.activities.PhoneActivity;

/** Calls through the relay stand-in on a free loopback port; both ends of a call run in this process. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    static final String CONTACT = "5d8d1a2e-7c1b-4f3e-9a41-0c2b7e9d1f10";
    static final String CALL = "0b6f3c1e-2d4a-4e8b-9c7d-1a2b3c4d5e6f";

    /** A 500 Hz tone at the microphone's pace (1600 bytes per 100 ms). */
    static final ShadowAudioRecord.AudioRecordSource TONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
            short[] s = new short[n / 2];
            // A 16-sample sine period at amplitude 8000; at 8000 samples a second (800 samples,
            // 1600 bytes, per 100 ms) that is 500 Hz. Each read restarts the wave at i = 0 and
            // sleeps 100 ms whatever n is.
            for (int i = 0; i < s.length; i++) s[i] = (short) (8000 * Math.sin(Math.PI * i / 8));
            CodecMath.shortsToBytes(s, b, true);
            LockSupport.parkNanos(100_000_000);
            return n;
        }
    };

    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final List<PhoneActivity> phones = new ArrayList<>();
    final List<VoiceService> services = new ArrayList<>();
    Relay relay;

    @Before
    public void setUp() throws Exception {
        FcmCapture.install();
        TestData.signOn("alice");
        TestData.addContact(CONTACT, "bob", new byte[32]);
        // Port 0 lets the relay take a free port, which the next two preferences then name as
        // where calls connect.
        relay = new Relay(0);
        License.writePref(PrefsConfig.ipKey, "127.0.0.1");
        License.writePref(PrefsConfig.portKey, String.valueOf(relay.port()));
        // the host's ringer: a default ringtone, audible
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void tearDown() throws Exception {
        for (PhoneActivity p : phones) p.stopRinging();
        for (VoiceService s : services) {
            // Clearing callState.active and closing the socket lets each call's threads finish;
            // relay.close then also closes any connection still waiting for its partner.
            s.callState.active = false;
            s.stopTimer();
            if (s.socket != null) s.socket.close();
        }
        relay.close();
    }

    PhoneActivity phone(Intent intent) {
        PhoneActivity p = Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
        phones.add(p);
        return p;
    }

    PhoneActivity caller() {
        return phone(new Intent(app, PhoneActivity.class).putExtra("ax-ph-cont-id", CONTACT)
                .putExtra("ax-ph-cont-name", "bob").putExtra("ax-ph-is-caller", true));
    }

    /** The callee's screen as a "Call" push opens it, answered. */
    PhoneActivity answered(String callId, int counter) {
        // Passes the fields of a "Call" push (type, contact, call id, counter), which queues the
        // PhoneActivity opened next.
        PushNotifier.startCallActivity(new String[]{"Call", CONTACT, callId, String.valueOf(counter)});
        PhoneActivity p = phone(shadowOf(app).getNextStartedActivity());
        p.findViewById(R.id.buttonPhoneAnswer).performClick();
        return p;
    }

    /** Starts a VoiceService with the next intent sent to it (CALL or ANSWER). */
    VoiceService serve() {
        // Consumes one queued service intent per call, in the order screens sent them; later
        // intents in the tests are delivered by hand with startId 2.
        Intent intent = shadowOf(app).getNextStartedService();
        VoiceService s = Robolectric.buildService(VoiceService.class, intent).create().startCommand(0, 1).get();
        services.add(s);
        return s;
    }

    void push(String text) {
        Robolectric.buildService(FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").addData("message", text).build());
    }

    boolean atRelay(String callId) {
        // Relay join threads change this map under the same lock. An id stays in it only while one
        // side has connected and the other has not.
        synchronized (relay.waiting) {
            return relay.waiting.containsKey(callId);
        }
    }

    /** Idles the main looper (where the service threads' events land) until done, at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void callButtonCallsThroughTheRelay() throws Exception {
        Intent open = new Intent(app, Conversation.class).putExtra("ax-conv-user-uid", CONTACT).putExtra("ax-conv-user-name", "bob");
        // With port "0" the call button is not shown; a fresh Conversation is built after the real
        // port is written back.
        License.writePref(PrefsConfig.portKey, "0");
        View hidden = Robolectric.buildActivity(Conversation.class, open).setup().get().findViewById(R.id.toolbarbtnConversationPhoneCall);
        assertNotEquals(View.VISIBLE, hidden.getVisibility());
        License.writePref(PrefsConfig.portKey, String.valueOf(relay.port()));
        Conversation conv = Robolectric.buildActivity(Conversation.class, open).setup().get();
        conv.findViewById(R.id.toolbarbtnConversationPhoneCall).performClick();
        PhoneActivity phone = phone(shadowOf(conv).getNextStartedActivity());
        VoiceService service = serve();
        assertEquals("bob", ((TextView) phone.findViewById(R.id.textViewPhoneName)).getText().toString());
        waitFor(() -> atRelay(phone.callId) && "Calling".contentEquals(phone.stateView.getText()));
        // The first outgoing call leaves the contact's sckCounter at 1.
        assertEquals(1, new ContactDao(app).getContactByUuid(CONTACT).sckCounter);

        phone.findViewById(R.id.buttonPhoneSpeaker).performClick();
        // The speaker button queues another intent for the same service, delivered here by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void callPushRingsAndAnswerJoinsWithItsCounter() throws Exception {
        push("Call\n" + CONTACT + "\n" + CALL + "\n3");
        PhoneActivity phone = phone(shadowOf(app).getNextStartedActivity());
        assertEquals("Incoming call", phone.stateView.getText().toString());
        assertSame(phone.focusListener, shadowOf(audio).getLastAudioFocusRequest().listener);
        waitFor(() -> phone.ringtone.isPlaying());

        phone.findViewById(R.id.buttonPhoneAnswer).performClick();
        // Answering queues an intent whose PARAM4 extra carries the push's counter 3.
        assertEquals(3, shadowOf(app).peekNextStartedService().getIntExtra(PhoneActivity.EXTRA + "PARAM4", 0));
        serve();
        waitFor(() -> atRelay(CALL));
        // A second call push with another 36-character id arrives during this call and must open
        // no screen.
        push("Call\n" + CONTACT + "\n" + CALL.replace('0', '1') + "\n4");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void toneReachesTheOtherSideEncrypted() throws Exception {
        // With encryption provisioned, the crossing count in toneReachesTheOtherSide also shows
        // both ends keyed their frames alike.
        TestData.provision(ProvisionedMode.PROVISIONED_ENCRYPTION);
        toneReachesTheOtherSide();
    }

    @Test
    public void toneReachesTheOtherSide() throws Exception {
        List<byte[]> heard = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data));
        PhoneActivity caller = caller();
        VoiceService from = serve();
        // Only the caller's recorder reads TONE; every other recorder gets the default source.
        ShadowAudioRecord.setSourceProvider(r -> r == from.recorder ? TONE : new ShadowAudioRecord.AudioRecordSource() {});
        waitFor(() -> atRelay(caller.callId));
        // The caller reaches the relay first; the callee answers with counter 1, the sckCounter
        // one outgoing call leaves.
        PhoneActivity callee = answered(caller.callId, 1);
        serve();
        waitFor(() -> !heard.isEmpty() && "Connected".contentEquals(callee.stateView.getText())
                && callee.timeView.getText().toString().startsWith("00:00:"));

        // 1600 bytes are 800 samples, 100 ms: a 500 Hz tone gives 50 periods, so 100 sign changes
        // within 10, and a peak above 4000, half the 8000 amplitude.
        short[] pcm = CodecMath.bytesToShorts(heard.get(0), 0, 1600, true);
        int loudest = 0, crossings = 0;
        for (int i = 0; i < pcm.length; i++) {
            loudest = Math.max(loudest, Math.abs(pcm[i]));
            if (i > 0 && (pcm[i] < 0) != (pcm[i - 1] < 0)) crossings++;
        }
        assertTrue(loudest > 4000);
        assertEquals(100, crossings, 10); // the tone's, not the noise of frames decoded with the wrong key
    }

    @Test
    public void hangUpEndsTheCall() throws Exception {
        PhoneActivity phone = caller();
        VoiceService service = serve();
        waitFor(() -> atRelay(phone.callId));
        // Hang-up finishes the screen, sends "Call Ended" with the call id and queues a hang-up
        // intent carrying that id in PARAM1.
        phone.findViewById(R.id.buttonPhoneHangup).performClick();
        assertTrue(phone.isFinishing());
        assertEquals("Call Ended\n" + phone.callId + "\n", FcmCapture.next("Call Ended", 5000));
        Intent hangup = shadowOf(app).getNextStartedService();
        assertEquals(phone.callId, hangup.getStringExtra(PhoneActivity.EXTRA + "PARAM1"));
        service.onStartCommand(hangup, 0, 2);
        assertFalse(service.isCallActive());
        assertTrue(service.socket.isClosed());
    }

    @Test
    public void unreachableRelayFailsTheCallAndHangUpStopsTheService() throws Exception {
        // With the relay closed first, the connection fails and the screen shows "Call failed";
        // the later hang-up makes the service stop itself.
        relay.close();
        PhoneActivity phone = caller();
        VoiceService service = serve();
        waitFor(() -> "Call failed".contentEquals(phone.stateView.getText()));
        assertFalse(service.isCallActive());
        phone.findViewById(R.id.buttonPhoneHangup).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void callEndedPushEndsTheOtherSide() throws Exception {
        PhoneActivity phone = answered(CALL, 1);
        VoiceService service = serve();
        waitFor(() -> atRelay(CALL));
        push("Call Ended\n" + CALL + "\n");
        waitFor(() -> !service.isCallActive() && phone.isFinishing());
        assertTrue(service.socket.isClosed());
    }

    @Test
    public void callBusyClosesTheCaller() throws Exception {
        PhoneActivity phone = caller();
        serve();
        // "Call Busy" for the caller's id finishes the screen, which queues a HANGUP action.
        push("Call Busy\n" + phone.callId);
        waitFor(phone::isFinishing);
        assertEquals(PhoneActivity.ACTION + "HANGUP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void calleeWhoseCounterIsNotAheadHangsUp() throws Exception {
        // Counter 0 is not ahead of the contact's, so the answered call ends on its own and plays
        // one tone.
        PhoneActivity phone = answered(CALL, 0);
        VoiceService service = serve();
        waitFor(() -> !service.isCallActive() && phone.isFinishing());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
