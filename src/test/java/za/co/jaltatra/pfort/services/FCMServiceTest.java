/*
 * Robolectric tests that feed push texts into FCMService.onMessageReceived and check what it
 * leaves behind: the contact's stored key and counter, saved messages, the shown notification, the
 * last broadcast, and any push it sends back, which FcmCapture collects. setUp signs on as "me"
 * and adds contact c1 named bob with KEY. Pushes the service sends are read back with
 * FcmCapture.next and delivered again, so one app plays both sender and receiver.
 */
package za.co.jaltatra.pfort.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import com.google.firebase.messaging.RemoteMessage;
import java.nio.ByteBuffer;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.contacts.*;
import app.license.License;
import app.messages.*;
import app.provision.ProvisionedMode;
import app.push.*;
import speech.codec.*;
import za.co.jaltatra.pfort.TestData;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    static final byte[] KEY = new byte[32];
    ContactDao contacts;
    MessageDao messages;
    NotificationManager notes;

    @Before
    public void setUp() {
        FcmCapture.install();
        TestData.signOn("me");
        ApplicationPfort.ready = false; // no activity on screen
        contacts = new ContactDao(ApplicationPfort.appContext);
        messages = new MessageDao(ApplicationPfort.appContext);
        notes = ApplicationPfort.appContext.getSystemService(NotificationManager.class);
        TestData.addContact("c1", "bob", KEY);
    }

    static void deliver(String pushText) {
        Robolectric.buildService(FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("to").addData("message", pushText).build());
    }

    /** A push text as a sender writes it, after FCM's JSON decoding. */
    static String newMessage(String id, String body, int counter, String encrypted) {
        // Fields in order: type, contact uid, message id, a fixed send time, body, "false", the
        // counter and the encrypted flag, "1" or "0" in these tests.
        return String.join("\n", "New Message", "c1", id, "1700000000", body, "false", "" + counter, encrypted);
    }

    static String wrapped(String text) {
        // Unencrypted bodies travel as Base64 without line breaks of SpeechCodec.wrapPayload over
        // the text's bytes.
        return Base64.encodeToString(SpeechCodec.wrapPayload(text.getBytes()), Base64.NO_WRAP);
    }

    static byte[] step(byte[] key, int counter) {
        // Hashes the key followed by the counter as four big-endian bytes; step(KEY, 1) hashes 36
        // bytes, the 32 of KEY and then 00 00 00 01.
        return License.hash(ByteBuffer.allocate(key.length + 4).put(key).putInt(counter).array());
    }

    static String lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is read, and with none sent get(-1) throws; a missing
        // contact extra prints as "null".
        Intent last = sent.get(sent.size() - 1);
        return last.getAction() + " " + last.getStringExtra("ax-contact-uid");
    }

    @Test
    public void newMessageOverSkippedCounterIsStoredNotifiedAndReceiptSetsDelivered() throws Exception {
        TestData.provision(ProvisionedMode.PROVISIONED_ENCRYPTION);
        // The body is encrypted with the keystream of step(KEY, 1) while the push says counter 2;
        // afterwards c1 must hold step(step(KEY, 1), 2) in Base64 with counter 2.
        byte[] key1 = step(KEY, 1);
        deliver(newMessage("m1", SpeechCodec.encryptString(SpeechCodec.deriveKeystream(key1, 256), "hi"), 2, "1"));

        Contact c = contacts.getContactByUuid("c1");
        assertEquals(Base64.encodeToString(step(key1, 2), Base64.NO_WRAP) + " 2", c.rck + " " + c.rckCounter);
        assertTrue(c.latestActivity > 0);
        Message m = messages.listMessagesByContact("c1").get(0);
        assertEquals("hi false", m.text + " " + m.sender);
        Bundle shown = shadowOf(notes).getAllNotifications().get(0).extras;
        assertEquals("bob: hi", shown.getString(Notification.EXTRA_TITLE) + ": " + shown.getString(Notification.EXTRA_TEXT));
        assertEquals("bc-msg-new_received c1", lastBroadcast());
        // Waits up to 10000 for the receipt the service sends for m1; its fourth line is the time
        // that, once delivered back, must become m1's dateReceived.
        String receipt = FcmCapture.next("Message Receipt\nc1\nm1\n", 10000);
        deliver(receipt); // one app: the receipt comes back to the same message
        assertEquals(receipt.split("\n")[3], "" + messages.getMessage("m1").dateReceived);
        assertEquals("bc-msg-date-updated_received c1", lastBroadcast());
        assertEquals("hi", messages.listMessagesByContact("c1").get(0).text);
    }

    @Test
    public void modeMismatchIsUnreadableAndStaleCountersAreDropped() {
        deliver(newMessage("m1", "x", 1, "1")); // encrypted, but this side is not provisioned
        // Counter 1 again is not ahead of m1's, so m2 is dropped and only m1's unreadable notice
        // is stored.
        deliver(newMessage("m2", wrapped("replayed"), 1, "0"));
        List<Message> stored = messages.listMessagesByContact("c1");
        assertEquals(1, stored.size());
        assertEquals("Unable to read message!", stored.get(0).text);
    }

    @Test
    public void newTokenAndContactReceivedFillTheContact() throws Exception {
        // The token is stored under "pr-fcmt"; the captured "Contact Received" push, delivered
        // back, fills c1 with the signed-on name, the token as push and VoIP token, and type
        // Android, and its broadcast has no contact uid.
        Robolectric.buildService(FCMService.class).create().get().onNewToken("token-7");
        assertEquals("token-7", License.getValue("pr-fcmt"));
        PushNotifier.notifyContactReceived("c1");
        deliver(FcmCapture.next("Contact Received", 10000));
        Contact c = contacts.getContactByUuid("c1");
        assertEquals("me token-7 token-7 Android", c.username + " " + c.pushtoken + " " + c.voiptoken + " " + c.type);
        assertEquals("bc-ph-pn-contact_received null", lastBroadcast());
    }
}
