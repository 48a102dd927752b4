/*
 * Exercises Conversation for contact c1, named bob. Stored messages become rows showing their
 * text, a state label and a side. An incoming unread message is marked read after about five
 * seconds on screen, which sends a Messages Read push that FcmCapture records. Feeding that push
 * back to FCMService marks the sender's own messages read. Other tests cover the byte limit on the
 * message field and reloading on broadcasts and on the contact-info result. setUp installs the
 * capture, signs on "me" and adds the contact before each test.
 */
package za.co.jaltatra.pfort.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.view.animation.TranslateAnimation;
import android.widget.*;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import com.google.firebase.messaging.RemoteMessage;

import app.messages.*;
import app.push.FcmCapture;
import za.co.jaltatra.pfort.*;
import za.co.jaltatra.pfort.services.FCMService;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    @Before
    public void setUp() {
        FcmCapture.install();
        TestData.signOn("me");
        TestData.addContact("c1", "bob", new byte[32]);
    }

    /**
     * The uuid is also used as the text, so each row names its message. received and read are the
     * stored dates, where 0 means not yet.
     */
    static void store(String uuid, boolean sender, int received, int read) {
        Message m = new Message();
        m.uuid = m.text = uuid;
        m.contactUuid = "c1";
        m.sender = sender;
        m.dateReceived = received;
        m.dateRead = read;
        new MessageDao(RuntimeEnvironment.getApplication()).insertMessage(m);
    }

    static Conversation open() {
        return Robolectric.buildActivity(Conversation.class, new Intent()
                .putExtra("ax-conv-user-uid", "c1").putExtra("ax-conv-user-name", "bob")).setup().get();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, so timed work fires
     * without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds the row from the adapter and renders it as text, state and a side marker: ">" for END
     * gravity and "<" otherwise, for example "b Delivered >".
     */
    static String row(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        boolean right = (((LinearLayout) row).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
        return ((TextView) row.findViewById(R.id.textViewMessageText)).getText() + " "
                + ((TextView) row.findViewById(R.id.textViewMessageState)).getText() + (right ? " >" : " <");
    }

    @Test
    public void rowsShowTextSideAndStateReceivedAreReadAfterFiveSeconds() throws Exception {
        // The state comes from the dates: no dates shows Sent, received only shows Delivered, and
        // received plus read shows Read. An incoming message shows the contact name instead.
        store("a", true, 0, 0);
        store("b", true, 200, 0);
        store("c", true, 200, 300);
        store("d", false, 0, 0);
        ListView list = open().findViewById(R.id.ListViewMessages);
        assertEquals("a Sent >", row(list, 0));
        assertEquals("b Delivered >", row(list, 1));
        assertEquals("c Read >", row(list, 2));
        assertEquals("d bob <", row(list, 3));

        MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
        // Just under five seconds, so the incoming message must still be unread.
        idle(4900);
        assertEquals(0, dao.getMessage("d").dateRead);
        // The longer idle passes the five-second mark, after which d has a read date.
        idle(10000);
        assertTrue(dao.getMessage("d").dateRead > 0);
        // a stays Sent because the read notice has not yet come back.
        assertEquals("a Sent >", row(list, 0));
        // The notice begins with the title and the contact uid. The null check that follows shows
        // no second Messages Read push was captured.
        String notice = FcmCapture.next("Messages Read\nc1\n", 10000);
        assertNull(FcmCapture.next("Messages Read", 1000));
        // one app: the notice comes back and marks the sent messages read
        Robolectric.buildService(FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("to").addData("message", notice).build());
        // Runs work that is already due, so the list reflects the received notice.
        idle(0);
        assertEquals("a Read >", row(list, 0));
    }

    @Test
    public void typingPastTheByteLimitReverts() {
        EditText field = open().messageField;
        field.setText("draft");
        field.append("é".repeat(1000)); // 1005 characters, 2005 bytes
        // The whole edit is reverted rather than trimmed to the limit: the field returns to its
        // text from before the append.
        assertEquals("draft", field.getText().toString());
        assertEquals("Maximum message length reached", ShadowToast.getTextOfLatestToast());
        assertTrue(field.getAnimation() instanceof TranslateAnimation);
    }

    @Test
    public void reloadsOnItsFourBroadcastsForItsOwnContactAndOnContactInfoResult() {
        Conversation conv = open();
        String[] actions = {"bc-msg-new_received", "bc-msg-date-updated_received", "bc-msg-expired", "bc-new-msg_sent"};
        // Each round stores one more message. A broadcast for another contact must leave the count
        // at i, and one for c1 must reload it to i + 1, so each of the four actions is checked
        // both ways.
        for (int i = 0; i < 4; i++) {
            store("m" + i, false, 0, 0);
            conv.sendBroadcast(new Intent(actions[i]).putExtra("ax-contact-uid", "other"));
            idle(0);
            assertEquals(i, conv.messageAdapter.getCount());
            conv.sendBroadcast(new Intent(actions[i]).putExtra("ax-contact-uid", "c1"));
            idle(0);
            assertEquals(i + 1, conv.messageAdapter.getCount());
        }
        // The menu item starts ContactSettingsActivity for a result and passes the contact uid
        // under the settings screen's extra name.
        shadowOf(conv).clickMenuItem(R.id.mnuContactInfo);
        Intent settings = shadowOf(conv).getNextStartedActivityForResult().intent;
        assertEquals(ContactSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("c1", settings.getStringExtra("ax-ph-cont-id"));
        store("m4", true, 0, 0);
        // A RESULT_OK result reloads the list without any broadcast, picking up m4 for a count of
        // 5.
        shadowOf(conv).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(5, conv.messageAdapter.getCount());
    }
}
