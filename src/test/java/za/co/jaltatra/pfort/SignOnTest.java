/*
 * Checks the sign-on flow in Robolectric. A name typed into the user-name field and confirmed by
 * the button, a hardware Enter press or the keyboard's Done action is written to License under
 * pr-current_user, along with a pr-pfsession value. The screen then starts Launcher, which
 * StartApp.follow walks on to MainActivity. An empty name must leave preferences and the activity
 * stack untouched. Launcher must also forward a notification's contact uid to Conversation. The
 * nameField helper fills the field before each trigger, so every path sees the same input.
 */
package za.co.jaltatra.pfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.license.License;
import za.co.jaltatra.pfort.activities.Conversation;
import za.co.jaltatra.pfort.activities.Launcher;
import za.co.jaltatra.pfort.activities.MainActivity;
import za.co.jaltatra.pfort.activities.UserSignOn;

@RunWith(RobolectricTestRunner.class)
public class SignOnTest {

    /**
     * Finds the field by id and sets its text. It returns the view so callers can fire key or
     * editor events on that same field.
     */
    private static EditText nameField(Activity signOn, String name) {
        EditText field = signOn.findViewById(R.id.TextInputUserName);
        field.setText(name);
        return field;
    }

    /** Start → sign-on; the button stores the user and a new session and leads through Launcher to the contact list. */
    @Test
    public void signOnButtonOpensContactList() throws Exception {
        // With no stored user, StartApp.launch ends the launcher chain on the sign-on screen,
        // which this test then drives.
        Activity signOn = StartApp.launch();
        nameField(signOn, "alice");
        signOn.findViewById(R.id.ButtonLogin).performClick();

        assertEquals("alice", License.getValue("pr-current_user"));
        assertNotNull(License.getValue("pr-pfsession"));
        assertTrue(signOn.isFinishing());
        // follow sets up each started activity in turn, so the class checked is the one at the end
        // of the chain that starts with Launcher.
        assertEquals(MainActivity.class, StartApp.follow(signOn).getClass());
    }

    /** One hardware Enter press (down and up) signs on once; the keyboard's Done action signs on too. */
    @Test
    public void enterKeyAndDoneActionSignOn() throws Exception {
        UserSignOn signOn = Robolectric.buildActivity(UserSignOn.class).setup().get();
        EditText field = nameField(signOn, "bob");
        // Both halves of one press are sent. If each half signed on separately, a second Launcher
        // start would still be queued and the null check below would fail.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("bob", License.getValue("pr-current_user"));
        assertEquals(Launcher.class.getName(), shadowOf(signOn).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent from the queue, so null here means the whole
        // press started exactly one activity.
        assertNull(shadowOf(signOn).getNextStartedActivity());

        // A fresh activity, so the Done action is checked without the Enter press's started intent
        // still in the queue.
        signOn = Robolectric.buildActivity(UserSignOn.class).setup().get();
        nameField(signOn, "carol").onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("carol", License.getValue("pr-current_user"));
        assertEquals(Launcher.class.getName(), shadowOf(signOn).getNextStartedActivity().getComponent().getClassName());
    }

    /** An empty name only shows the toast: nothing stored, nothing started, the screen stays. */
    @Test
    public void emptyNameShowsToastAndStays() {
        UserSignOn signOn = Robolectric.buildActivity(UserSignOn.class).setup().get();
        signOn.findViewById(R.id.ButtonLogin).performClick();
        assertEquals("Please provide a user name.", ShadowToast.getTextOfLatestToast());
        assertNull(License.getValue("pr-current_user"));
        assertNull(shadowOf(signOn).getNextStartedActivity());
        assertFalse(signOn.isFinishing());
    }

    /** A notification's ax-contact-uid takes a signed-on user straight to that conversation. */
    @Test
    public void launcherOpensConversationOfNotification() {
        // Stores a user name and a new session the way sign-on does, so Launcher takes the
        // signed-on path instead of opening sign-on.
        TestData.signOn("alice");
        Intent fromNotification = new Intent().putExtra("ax-contact-uid", "c-1");
        Launcher launcher = Robolectric.buildActivity(Launcher.class, fromNotification).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Conversation.class.getName(), next.getComponent().getClassName());
        // The contact uid is passed on under the same extra name the notification intent used.
        assertEquals("c-1", next.getStringExtra("ax-contact-uid"));
        assertTrue(launcher.isFinishing());
    }
}
