/*
 * Drives Conversation's send button end to end, then feeds the resulting FCM push back into
 * FCMService to check that the message arrives. Before each test, setUp installs FcmCapture and
 * signs on. Each test adds contact c1, opens its conversation, sends, reads the captured push and
 * replays it through receive.
 */
package app.ui.listeners;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import com.google.firebase.messaging.RemoteMessage;
import java.nio.ByteBuffer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.contacts.*;
import app.license.License;
import app.messages.*;
import app.provision.ProvisionedMode;
import app.push.FcmCapture;
import speech.codec.*;
import za.co.jaltatra.pfort.*;
import za.co.jaltatra.pfort.activities.Conversation;
import za.co.jaltatra.pfort.services.FCMService;

/** One app stands for both sides: its contact row has sck == rck, so what it sends it can receive. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    @Before
    public void setUp() {
        // Also clears bodies left by earlier tests, so next only sees this test's pushes.
        FcmCapture.install();
        TestData.signOn("me");
    }

    static Conversation open() {
        return Robolectric.buildActivity(Conversation.class, new Intent()
                .putExtra("ax-conv-user-uid", "c1").putExtra("ax-conv-user-name", "bob")).setup().get();
    }

    static void send(Conversation conv, String text) {
        conv.messageField.setText(text);
        conv.findViewById(R.id.sendButton).performClick();
        // Runs the work the click posted to the main looper before the test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void receive(Conversation conv, String pushText) {
        Robolectric.buildService(FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("to").addData("message", pushText).build());
        shadowOf(Looper.getMainLooper()).idle();
        // Fits only a conversation whose one sent message is at index 0: the received copy must be
        // the second entry, not marked as sent by this side, and carry the text hello bob é.
        assertFalse(conv.messages.get(1).sender);
        assertEquals("hello bob é", conv.messages.get(1).text);
    }

    @Test
    public void sendStepsChainStoresPushesAndRoundTrips() throws Exception {
        byte[] key = new byte[32];
        TestData.addContact("c1", "bob", key);
        Conversation conv = open();
        send(conv, ""); // an empty field changes nothing
        assertEquals(0, new ContactDao(conv).getContactByUuid("c1").sckCounter);
        assertTrue(conv.messages.isEmpty());
        send(conv, "hello bob é");

        // The field is emptied after a real send.
        assertEquals("", conv.messageField.getText().toString());
        Contact c = new ContactDao(conv).getContactByUuid("c1");
        // The expected next sck is the hash of 36 bytes, the 32-byte starting key followed by the
        // counter 1 as a 4-byte big-endian int; after one send the counter reads 1.
        byte[] next = License.hash(ByteBuffer.allocate(36).put(key).putInt(1).array());
        assertEquals(Base64.encodeToString(next, Base64.NO_WRAP) + " 1", c.sck + " " + c.sckCounter);
        assertTrue(c.latestActivity > 0);

        String text = FcmCapture.next("New Message", 10000);
        String[] f = text.split("\n");
        // Fields are newline-separated; f[2] is the message id looked up below, and fields 1, 5, 6
        // and 7 must read c1, false, 1 and 0.
        assertEquals("c1 false 1 0", f[1] + " " + f[5] + " " + f[6] + " " + f[7]);
        Message stored = new MessageDao(conv).getMessage(f[2]);
        assertTrue(stored.sender);
        // The stored copy is kept encrypted under the session and decrypts to the typed text.
        assertEquals("hello bob é", SpeechCodec.decryptString(PrefsConfig.loadSession(), stored.text));
        assertEquals("hello bob é", conv.messages.get(0).text); // reloaded on bc-new-msg_sent
        receive(conv, text);
    }

    @Test
    public void encryptedRoundTrip() throws Exception {
        TestData.provision(ProvisionedMode.PROVISIONED_ENCRYPTION);
        TestData.addContact("c1", "bob", SpeechCodec.randomBytes(32));
        Conversation conv = open();
        send(conv, "hello bob é");
        String text = FcmCapture.next("New Message", 10000);
        // In this provisioned mode the push text's last field is 1.
        assertTrue(text.endsWith("\n1"));
        receive(conv, text);
    }
}
