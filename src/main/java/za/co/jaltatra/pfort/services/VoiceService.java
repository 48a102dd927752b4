/*
 * Runs one voice call as a foreground Android service, driven by start intents that set up 8 kHz
 * mono 16-bit audio, toggle the speaker or hang up. A CALL or ANSWER intent creates the recorder
 * and player, sets callState.active, and hands off to a start or retry task on a new thread.
 * startCall needs socket, socketInput and socketOutput already set; it derives a per-call key pair
 * from the contact's stored chain, then runs a send thread and a receive thread. The send thread
 * encodes microphone audio into 226-byte packets, each followed by a marker, and the receive
 * thread reassembles packets and plays them. Both threads loop until callState.active goes false,
 * which hangUp sets before it releases audio, closes the socket and stops the service.
 */
package za.co.jaltatra.pfort.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.license.License;

import app.contacts.Contact;
import app.contacts.ContactDao;
import app.voice.net.VoiceRetryTask;
import app.voice.net.VoiceStartTask;
import speech.codec.CodecMath;
import speech.codec.PrefsConfig;
import speech.codec.SpeechCodec;
import app.bitstream.AudioCodecConfig;
import app.bitstream.FrameConfig;
import app.bitstream.IlbcCodec;
import app.push.PushNotifier;
import app.provision.ProvisionedMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.activities.PhoneActivity;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

public class VoiceService extends Service

{
    /**
     * Its frame size is set by updateFrameSize at the start of the send thread, and it is passed
     * to every SpeechCodec.encodeFrames call.
     */
    public AudioCodecConfig encoder = new AudioCodecConfig();
    /**
     * Shared by every decodeFrames call in the receive thread, so decoder state carries over from
     * one packet to the next.
     */
    public IlbcCodec decoder = new IlbcCodec();

    /**
     * Registered in onCreate and unregistered in onDestroy; it acts only when the broadcast
     * carries a non-null call-id extra.
     */
    public BroadcastReceiver hangupReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals("bc-ph-hangup_received")) {

                if (intent.getStringExtra("sx-ph-pn_call-id") != null) {

                    onHangupReceived(VoiceService.this, intent.getStringExtra("sx-ph-pn_call-id"));
                }
            }
        }
    };

    /**
     * Goes through hangUp, so a hangup for a different call id is ignored while a call is active.
     */
    public static void onHangupReceived(VoiceService vs, String callId) {

        vs.hangUp(callId);
    }




    public InputStream socketInput;
    public OutputStream socketOutput;

    public AudioTrack playbackTrack = null;
    public AudioRecord recorder = null;

    /**
     * Fixed id used for startForeground on every start command, so each start updates the same
     * ongoing notification.
     */
    public static int notificationId = 1;

    public CallState callState;
    public Socket socket;

    public boolean encrypted;
    /**
     * Replaced in startCall before the send thread starts; after that it is re-hashed once per
     * packet sent.
     */
    public byte[] outgoingKey = License.hash(new byte[]{0});
    /**
     * Number of encrypted packets sent so far; it is written into the last 4 bytes of each packet
     * so the peer can resynchronise its key.
     */
    public int outgoingIndex = 0;

    public byte[] incomingKey = License.hash(new byte[]{0});
    public int incomingIndex = 0;

    /**
     * Caller's send counter after its increment in startCall; it is passed to PushNotifier so the
     * callee can advance its receive chain to match.
     */
    public int sckCounter = 0;

    public Timer callTimer = new Timer();
    public int callSeconds = 0;
    public String callDuration = "";



    /**
     * Read from preferences in onCreate, with resource defaults when unset.
     */
    public static String relayIp;
    public static int relayPort;

    static {FrameConfig.frameMillis = 20;}

    public static VoiceService instance = null;

    /**
     * State shared by the intent handler, both audio threads and hangUp; active is the only stop
     * signal the loops check.
     */
    public class CallState
    {
        public boolean active;
        public boolean sendingPaused;
        public String callerId;
        public String callId;
        public String contactId;
        public boolean ended;
        /**
         * sendingPaused suppresses socket writes in the send thread and playback in the receive
         * thread.
         */
        public String extraId;
    }

    public interface CallListener {

        void onTick(String elapsedTimeFormated, int elapsedSeconds);
        void onCallEvent(CallEvent event);
    }

    public enum CallEvent {
        CALL_INIT,
        CALL_IN_PROGRESS,
        CALL_ANSWERED,
        CALL_ENDED,
        CALL_ERROR,
    }

    /**
     * Static and dereferenced without a null check on CALL, ANSWER, startCall, hangUp and every
     * timer tick, so it must be set before a call starts.
     */
    public static CallListener callListener;



    public void setCallListener(CallListener listener) {

        callListener = listener;
    }

    /**
     * callState is created in onCreate, so this is valid once the service exists.
     */
    public boolean isCallActive() {
        return callState.active;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;

        IntentFilter filter = new IntentFilter();
        filter.addAction("bc-ph-hangup_received");
        this.registerReceiver(hangupReceiver, filter);

        relayIp = License.getString(PrefsConfig.ipKey, ApplicationPfort.appContext
                .getResources().getString(R.string.default_relay_ip));

        // A stored port that is not numeric makes parseInt throw here, which fails onCreate.
        relayPort =
                Integer.parseInt(License.getString(PrefsConfig.portKey, ApplicationPfort.appContext
                .getResources().getString(R.string.default_relay_port)));

        callState = new CallState();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {

        // Also used as the notification title below.
        String channelId = ApplicationPfort.appContext.getString(R.string.app_name) + " voice call foreground notification.";

        String channelName = "Voice Channel";
        String channelDescription = "This channel is used for " + getResources().getString(R.string.app_name) +
                "'s voice calls. " + getResources().getString(R.string.app_name) +
                " recommends to not change any settings here to avoid application conflicts.";

        // Notification channels exist only from API 26; on older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(4);
            notificationChannel.setSound(null, null);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(this, PhoneActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        Notification notification = notificationBuilder.setContentTitle(channelId)
                .setContentText("You have an active call. Tap to view.")
                .setSmallIcon(R.mipmap.app_logo)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        // Runs before any action is checked, so every start command, including HANGUP and SPEAKER
        // ones, promotes the service to the foreground.
        startForeground(notificationId, notification);


        if (intent != null) {
            final String action = intent.getAction();

            // INIT only brings the service to the foreground.
            if ("za.co.jaltatra.pfort.services.action.INIT".equals(action)) {

            }

            // PARAM1 is the contact id, PARAM2 the call id and PARAM3 the caller id.
            if ("za.co.jaltatra.pfort.services.action.CALL".equals(action)) {

                final String contactId = intent.getStringExtra("za.co.jaltatra.pfort.services.extra.PARAM1");
                final String callId = intent.getStringExtra("za.co.jaltatra.pfort.services.extra.PARAM2");
                callState.callerId = intent.getStringExtra("za.co.jaltatra.pfort.services.extra.PARAM3");

                callListener.onCallEvent(CallEvent.CALL_INIT);

                AudioManager audioManager = (AudioManager)VoiceService.this.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                // 6400 bytes is 3200 samples, or 0.4 s at 8000 Hz, and holds four 1600-byte
                // decoded frames.
                playbackTrack = new AudioTrack.Builder()
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(8000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(6400)
                        .build();

                // 1600 bytes is 800 samples, or 100 ms, matching the 1600-byte reads in the send
                // thread.
                recorder = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.MIC)
                        .setAudioFormat(new AudioFormat.Builder()

                                .setSampleRate(8000)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build())
                        .setBufferSizeInBytes(1600)
                        .build();

                // Set before the task starts so the audio loops in startCall run as soon as they
                // are created.
                callState.active = true;
                new Thread(new VoiceStartTask(this, contactId, callId)).start();
            }



            // Same setup as CALL, plus PARAM4, the caller's counter. If PARAM4 is missing it
            // defaults to 0, and startCall then hangs up whenever the stored rckCounter is 0 or
            // more.
            if ("za.co.jaltatra.pfort.services.action.ANSWER".equals(action)) {

                final String contactId = intent.getStringExtra("za.co.jaltatra.pfort.services.extra.PARAM1");
                final String callId = intent.getStringExtra("za.co.jaltatra.pfort.services.extra.PARAM2");
                callState.callerId = intent.getStringExtra("za.co.jaltatra.pfort.services.extra.PARAM3");
                final int callerSckCounter = intent.getIntExtra("za.co.jaltatra.pfort.services.extra.PARAM4", 0);

                callListener.onCallEvent(CallEvent.CALL_INIT);

                AudioManager audioManager = (AudioManager)VoiceService.this.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                playbackTrack = new AudioTrack.Builder()
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(8000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(6400)
                        .build();

                recorder = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.MIC)
                        .setAudioFormat(new AudioFormat.Builder()

                                .setSampleRate(8000)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build())
                        .setBufferSizeInBytes(1600)
                        .build();

                callState.active = true;
                new Thread(new VoiceRetryTask(this, contactId, callId, callerSckCounter)).start();
            }

            if ("za.co.jaltatra.pfort.services.action.HANGUP".equals(action)) {

                final String callId = intent.getStringExtra("za.co.jaltatra.pfort.services.extra.PARAM1");
                hangUp(callId);

            }

            // Speakerphone is paired with MODE_NORMAL, and SPEAKER.OFF returns to
            // MODE_IN_COMMUNICATION.
            if ("za.co.jaltatra.pfort.services.action.SPEAKER.ON".equals(action)) {

                AudioManager audioManager = (AudioManager) VoiceService.this.getSystemService(Context.AUDIO_SERVICE);

                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }

            if ("za.co.jaltatra.pfort.services.action.SPEAKER.OFF".equals(action)) {

                AudioManager audioManager = (AudioManager) VoiceService.this.getSystemService(Context.AUDIO_SERVICE);

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
            }

        }



        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;

    }

    /**
     * Both sides derive the same key pair. The caller uses its stored sck before advancing it:
     * outgoing is hash(key‖0) and incoming is hash(key‖1). The callee advances rck up to the
     * caller's counter and swaps the suffixes, so caller outgoing equals callee incoming whenever
     * the callee's rck at a counter equals the caller's sck at that counter. Afterwards both sides
     * store hash(key‖newCounter) with the new counter.
     */
    public void startCall(final String contactId, final String callId, final boolean isCaller, final int callerSckCounter) {

        String storedKey;

        callState.callId = callId;
        callState.contactId = contactId;

        // Decides for the whole call whether both threads XOR frames with a keystream.
        encrypted = License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION);

        if (isCaller) {

            ContactDao contactDao = new ContactDao(ApplicationPfort.appContext);

            // The contact must exist; its null sck or a missing row would throw here.
            Contact contact = contactDao.getContactByUuid(contactId);
            storedKey = contact.sck;
            sckCounter = contact.sckCounter;

            byte[] localKeyBytes = Base64.decode(storedKey, Base64.NO_WRAP);

           // The counter is incremented and persisted before the call connects, so every outgoing
           // call attempt uses a fresh counter.
           sckCounter++;

            // ByteBuffer writes the int big-endian, so the input is the key bytes followed by 4
            // bytes of the counter.
            storedKey = Base64.encodeToString(License.hash(ByteBuffer.allocate(localKeyBytes.length + 4)
                    .put(localKeyBytes).putInt(sckCounter).array()), Base64.NO_WRAP);

            contact.sck = storedKey;
            contact.sckCounter = sckCounter;
            contactDao.updateContact(contact);

            byte[] seed;
            seed = ByteBuffer.allocate(localKeyBytes.length + 4).put(localKeyBytes).putInt(0).array();
            outgoingKey = License.hash(seed);

            seed = ByteBuffer.allocate(localKeyBytes.length + 4).put(localKeyBytes).putInt(1).array();
            incomingKey = License.hash(seed);

        } else {

            ContactDao contactDao = new ContactDao(ApplicationPfort.appContext);

            Contact contact = contactDao.getContactByUuid(contactId);
            String storedChain = contact.rck;

            byte[]  localChainBytes = Base64.decode(storedChain, Base64.NO_WRAP);

            int localIndex = contact.rckCounter;
            // The caller's counter must be strictly greater than the last one accepted, or the
            // call is rejected with a beep.
            int difference = callerSckCounter - localIndex;

            if (difference <= 0) {

                CodecMath.playBeep();
                hangUp(callId);
                return;

            } else {

                // Advances the chain through the counters the callee missed. For example, with
                // rckCounter 3 and a caller counter of 5, only index 4 is hashed, giving the chain
                // for counter 4, which matches the caller's pre-increment sck.
                int index = localIndex + 1;

                while (index < callerSckCounter) {

                    localChainBytes = License.hash(ByteBuffer.allocate(localChainBytes.length + 4)
                            .put(localChainBytes).putInt(index).array());

                    index++;
                }
            }

            // The suffixes are swapped relative to the caller, so each side's outgoing key is the
            // other's incoming key.
            byte[] seed;
            seed = ByteBuffer.allocate(localChainBytes.length + 4).put(localChainBytes).putInt(1).array();
            outgoingKey = License.hash(seed);

            seed = ByteBuffer.allocate(localChainBytes.length + 4).put(localChainBytes).putInt(0).array();
            incomingKey = License.hash(seed);

            // Stores hash(chain‖callerCounter), the same value the caller stored as its new sck.
            String newEncodedChain = Base64.encodeToString(License.hash(ByteBuffer.allocate(localChainBytes.length + 4)
                    .put(localChainBytes).putInt(callerSckCounter).array()), Base64.NO_WRAP);

            contact.rck = newEncodedChain;
            contact.rckCounter = callerSckCounter;

            contactDao.updateContact(contact);
        }


        // Sent only after keys are set; the rejection path above returns before this.
        callListener.onCallEvent(CallEvent.CALL_IN_PROGRESS);

        // sendThread
        new Thread(new Runnable()
        {
            public void run()
            {
                // One read holds 100 ms of audio: 800 16-bit samples.
                byte[] readBuffer = new byte[1600];

                boolean skipTransmit;

                try {

                    // A failure here is only logged and the thread carries on.
                    encoder.updateFrameSize();

                } catch (Exception er) {

                    Log.e("-->VoiceService ", er.getLocalizedMessage());
                }

                try {

                    // The first bytes on the socket are the call id plus "0" from the caller or
                    // "1" from the callee; only the caller sends the push notification.
                    if (isCaller) {

                        PushNotifier.notifyCall(contactId, callId, sckCounter);
                        socketOutput.write((callId + "0").getBytes());

                    } else {

                        socketOutput.write((callId + "1").getBytes());
                    }

                    recorder.startRecording();

                    while (callState.active) {

                        recorder.read(readBuffer, 0, 1600);

                        // A buffer is sent only if one of the first 400 sample pairs exceeds
                        // 10000. Each pair is read big-endian by getChar, which gives 0 to 65535,
                        // so, for example, bytes 0x27 0x11 make 10001 and trigger a send.
                        skipTransmit = true;

                        // silence check over the first half of the buffer
                        int index = 0;

                        while (index < readBuffer.length / 2) {

                            byte first = readBuffer[index];
                            byte second = readBuffer[index + 1];

                            int value = ByteBuffer.allocate(2).put(first).put(second).getChar(0);

                            skipTransmit = Math.abs(value) <= 10000;

                            if (!skipTransmit) {
                                break;
                            }

                            index += 2;
                        }

                        // A silent buffer produces no packet, so outgoingIndex does not advance
                        // for it.
                        if (skipTransmit) {

                            try {
                                Thread.sleep (10);
                            } catch (Exception er) {}

                        } else {

                            // A payload of exactly 190 bytes is wrapped; any other length is
                            // replaced by 222 random bytes so a packet still goes out. Either way
                            // the packet layout assumes 222 frame bytes.
                            byte[] speechFramePayload = SpeechCodec.encodeFrames(readBuffer, encoder);
                            byte[] encodedFrame;

                            //build voice packet skeleton
                            if (speechFramePayload.length != 190) {

                                //empty frame for count
                                encodedFrame = SpeechCodec.randomBytes(222);

                            } else {

                                encodedFrame = SpeechCodec.wrapPayload(speechFramePayload);
                            }


                            // Packet layout: 222 frame bytes, then a 4-byte big-endian index, 226
                            // bytes in all.
                            ByteBuffer keystreamExtended = ByteBuffer.allocate(226);

                            if (encrypted) {

                                // The keystream comes from the hash of the current key, then the
                                // key is ratcheted with the next index. The first packet uses the
                                // initial key and carries index 1, and the key becomes
                                // hashWithSuffix(initialKey, 1).
                                byte[] f = SpeechCodec.deriveKeystream(License.hash(outgoingKey), 222);

                                //rehash hash key
                                outgoingKey = SpeechCodec.hashWithSuffix(outgoingKey, outgoingIndex + 1);
                                outgoingIndex = outgoingIndex + 1;
                                keystreamExtended.put(SpeechCodec.addStream(f, encodedFrame, 222));

                            } else  {

                                keystreamExtended.put(encodedFrame);
                            }

                            // Without encryption the index stays 0 in every packet.
                            keystreamExtended.putInt(outgoingIndex);

                            try {

                                // Paused packets are still encoded and ratcheted, so the receiver
                                // skips their indexes with its catch-up loop.
                                if (!callState.sendingPaused) {

                                    socketOutput.write(keystreamExtended.array(), 0, 226);
                                    // Each packet is followed by the marker, 230 bytes on the wire
                                    // in all; the receiver searches for the marker to realign.
                                    socketOutput.write(PrefsConfig.markerBytes, 0, 4);
                                }

                            } catch (Exception er) {

                                Log.e("-->VoiceService ", er.getLocalizedMessage());
                            }
                        }
                    }

                } catch (Exception er) {

                    // Any exception outside the per-packet write ends the send thread.
                    Log.e("-->VoiceService ", er.getLocalizedMessage());
                }
            }

        }).start();

        // receiveThread
        new Thread(new Runnable()
        {
            public void run()
            {
                playbackTrack.play();

                byte[] sockBuffer = new byte[226];
                byte[] copyBuffer = new byte[226];

                // Set by the first non-empty read, which is treated as the call being answered and
                // starts the call timer.
                boolean firstBlock = false;

                while (true) {

                    int bytesRead = 0;
                    int offset = 0;
                    int toRead = 226;

                    // Accumulates one 226-byte packet; the thread only returns when
                    // callState.active is false.
                    while (true) {

                        if (!callState.active) {
                            return;
                        }

                        try {

                            // Polls without blocking so the active check above runs on every pass.
                            if (socketInput.available() == 0) {

                                continue;
                            }

                            // New bytes are appended to copyBuffer at offset, and toRead asks only
                            // for what the packet still needs.
                            int limit = socketInput.read(sockBuffer, 0, toRead);

                            if (!firstBlock) {

                                if (limit > 0) {

                                    firstBlock = true;

                                    callListener.onCallEvent(CallEvent.CALL_ANSWERED);
                                    startTimer();
                                }
                            }

                            bytesRead += limit;

                            for (int i = 0; i < limit; i++) {
                                copyBuffer[offset + i] = sockBuffer[i];
                            }

                        } catch (Exception er) {

                            Log.e("-->VoiceService ", er.getLocalizedMessage());
                            continue;
                        }

                        try {

                            // drop everything up to and including the first frame marker
                            byte[] markerBytes = PrefsConfig.markerBytes;
                            int position = -1;

                            search:
                            for (int i = 0; i < copyBuffer.length - markerBytes.length; i++) {
                                for (int j = 0; j < markerBytes.length; j++) {
                                    if (copyBuffer[i + j] != markerBytes[j]) {
                                        break;
                                    }
                                    if (j == markerBytes.length - 1) {
                                        position = i + markerBytes.length;
                                        break search;
                                    }
                                }
                            }

                            if (position != -1) {
                                byte[] shifted = ByteBuffer.allocate(226).put(copyBuffer, position, 226 - position).array();
                                copyBuffer = shifted;
                                bytesRead -= position;
                            }

                            offset = bytesRead;

                            // Keeps reading until 226 bytes are held; only then is a packet
                            // decoded.
                            if (offset < 226) {
                                toRead = 226 - offset;
                                continue;
                            }

                            toRead = 226;
                            bytesRead = 0;

                            //decrypt
                            ByteBuffer transportBuf = ByteBuffer.allocate(226).put(copyBuffer);
                            // The sender's packet index sits in the last 4 bytes.
                            int received = transportBuf.getInt(222);

                            ByteBuffer decodedPCM = ByteBuffer.allocate(1600);
                            ByteBuffer frameBuffer;

                            if (encrypted) {
                                // Catches up on the ratchet for missing packets. With
                                // incomingIndex 1 and received 4, the key is hashed with suffixes
                                // 2 and 3, the keystream comes from that key, then the key is
                                // hashed with 4 and incomingIndex becomes 4, matching the sender's
                                // key for packet 4.
                                int difference = received - incomingIndex;
                                if (difference > 1) {
                                    for (int i = incomingIndex; i <= received - 2; i++) {
                                        incomingKey = SpeechCodec.hashWithSuffix(incomingKey, i + 1);
                                    }
                                }
                                incomingIndex = received - 1;

                                byte[] f = SpeechCodec.deriveKeystream(License.hash(incomingKey), 222);

                                //re-hash hash key
                                incomingKey = SpeechCodec.hashWithSuffix(incomingKey, incomingIndex + 1);
                                incomingIndex = received;
                                frameBuffer = ByteBuffer.allocate(222).put(copyBuffer, 0, 222);

                                // Subtracts the keystream, unpacks the frame and decodes at most
                                // 1600 PCM bytes into the buffer.
                                decodedPCM.put(SpeechCodec.decodeFrames(SpeechCodec.unpackPayload(SpeechCodec.subtractStream(f, frameBuffer.array(),
                                        222)), decoder, 1600));

                            } else {

                                frameBuffer = ByteBuffer.allocate(222).put(copyBuffer, 0, 222);

                                decodedPCM.put(SpeechCodec.decodeFrames(SpeechCodec.unpackPayload(frameBuffer.array()), decoder, 1600));
                            }

                            // Decoded audio is discarded while sending is paused.
                            if (!callState.sendingPaused) {

                                playbackTrack.write(decodedPCM.array(), 0, 1600);
                                playbackTrack.flush();
                            }

                            // Leaves the inner loop so the outer loop resets bytesRead, offset and
                            // toRead for the next packet.
                            break;

                        } catch (Exception er) {

                            // If a packet fails after bytesRead was reset, offset becomes 0 and
                            // reading starts a fresh packet; the thread keeps running.
                            offset = bytesRead;
                            Log.e("-->VoiceService ", er.getLocalizedMessage());
                        }
                    }
                }
            }

        }).start();
    }



    /**
     * Acts only for the current call id, compared case-insensitively, or when no call is active.
     * Each release sits in its own try so a missing recorder, player or socket does not stop the
     * rest, and the finally block always ends the service.
     */
    public final void hangUp(final String callId) {

        if (callId.equalsIgnoreCase(callState.callId) || !callState.active) {

            if (callState != null) {
                callState.active = false;
            }

            try {

                playbackTrack.stop();
                playbackTrack.flush();
                playbackTrack.release();

            } catch (Exception er) {}

            try {

                recorder.stop();
                recorder.release();

            }  catch (Exception er) {}

            try {

                socket.close();

            }  catch (Exception er) {

            } finally {

                stopTimer();
                callListener.onCallEvent(CallEvent.CALL_ENDED);
                resetAudioMode();
                stopForeground(true);
                stopSelf();
            }
        }
    }

    /**
     * Undoes the MODE_IN_COMMUNICATION set when the call started.
     */
    public final void resetAudioMode() {

        AudioManager audioManager = (AudioManager)VoiceService.this.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Splits seconds into two-digit fields. For example, 3725 gives 1 hour, 125 % 3600 / 60 = 2
     * minutes and 5 seconds, "01:02:05"; hours above 99 print in full, so 360000 gives
     * "100:00:00".
     */
    public final String formatDuration(int seconds) {

        NumberFormat formatter = new DecimalFormat("00");

        String hour = formatter.format(seconds / 3600);
        String minute = formatter.format((seconds % 3600) / 60);
        String second = formatter.format(seconds % 60);

        return  "".concat(hour).concat(":").concat(minute).concat(":").concat(second);
    }

    /**
     * The first tick runs at once and reports 1 second; ticks run on the timer's own thread, not
     * the main thread.
     */
    public void startTimer() {

        callTimer = new Timer();

        callTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                try {

                    callSeconds++;
                    callDuration = formatDuration(callSeconds);
                    callListener.onTick(callDuration, callSeconds);

                } catch (Exception er) {

                    Log.e("-->VoiceService ", er.getMessage(), er);
                }
            }
        }, 0, 1000);
    }

    /**
     * Resets callSeconds so the next startTimer counts from 1 again.
     */
    public void stopTimer() {

        try
        {
            callTimer.cancel();

            callSeconds = 0;
            callDuration = "0:00:00";

        } catch (Exception er) {}
    }

    /**
     * Started only through intents; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        this.unregisterReceiver(hangupReceiver);
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        // Removing the app's task does not end the call; only hangUp stops the service.
        super.onTaskRemoved(rootIntent);
    }
}
