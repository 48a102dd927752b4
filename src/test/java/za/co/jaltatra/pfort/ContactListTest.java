/*
 * Drives MainActivity's contact list through Robolectric: row order and hiding, reloads, swipe
 * actions with their confirm dialogs, menu items, and ContactDao locking. setUp gives every test
 * the same start: alice signed on, Bob and Carol stored, and Carol's latest activity updated so
 * she sorts first. The helpers idle the main looper after each action, because list updates,
 * dialogs and toasts are posted there. rows reads the attached child views, so it names only rows
 * that are laid out.
 */
package za.co.jaltatra.pfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ContactDao;
import app.license.License;
import app.messages.Message;
import app.messages.MessageDao;
import za.co.jaltatra.pfort.activities.AboutActivity;
import za.co.jaltatra.pfort.activities.Conversation;
import za.co.jaltatra.pfort.activities.Launcher;
import za.co.jaltatra.pfort.activities.MainActivity;
import za.co.jaltatra.pfort.activities.SettingsActivity;
import za.co.jaltatra.pfort.activities.UserSignOn;
import za.co.jaltatra.pfort.lib.ApplicationPfort;
import za.co.jaltatra.pfort.services.FCMService;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    /**
     * Lets tests add and count messages directly in the store, next to what the activity shows.
     */
    private final MessageDao messages = new MessageDao(ApplicationPfort.appContext);

    @Before
    public void setUp() {
        TestData.signOn("alice");
        TestData.addContact("u-bob", "Bob", new byte[32]);
        TestData.addContact("u-carol", "Carol", new byte[32]);
        // Gives Carol a latest activity so she sorts above Bob.
        new ContactDao(ApplicationPfort.appContext).updateLatestActivity("u-carol");
    }

    private static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the list load posted during setup finish before the test reads it.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The names the list shows, top to bottom. */
    private static List<String> rows(MainActivity main) {
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < main.contactList.getChildCount(); i++) {
            names.add(((TextView) main.contactList.getChildAt(i).findViewById(R.id.textViewContactName)).getText().toString());
        }
        return names;
    }

    private void addMessage(String contactUuid) {
        Message m = new Message();
        m.uuid = contactUuid + "-m";
        m.contactUuid = contactUuid;
        m.text = "hi";
        messages.insertMessage(m);
    }

    /** Swipes row pos to the left as ItemTouchHelper does (draws it, then reports the swipe) and taps button index of its revealed buttons. */
    private static AlertDialog swipeAndTap(MainActivity main, int pos, int index) {
        RecyclerView list = main.contactList;
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        // Drags the row left by its full width; the check below expects the drawing to stop at two
        // button widths, the room for the two buttons.
        main.swipeActions.onChildDraw(new Canvas(), list, holder, -holder.itemView.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
        assertEquals(-2 * main.swipeActions.buttonWidth, holder.itemView.getTranslationX(), 0.5f);
        main.swipeActions.onSwiped(holder, ItemTouchHelper.LEFT);
        // Centre of button index, counted from the right edge: with right 1000 and buttonWidth
        // 200, index 0 taps x 900 (Clear history) and index 1 taps x 700 (Delete).
        float x = holder.itemView.getRight() - (index + 0.5f) * main.swipeActions.buttonWidth;
        float y = (holder.itemView.getTop() + holder.itemView.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point, which the list takes as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // Whatever dialog was shown last; the caller then presses one of its buttons.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // Either button must close the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Named contacts, latest activity first, unnamed rows hidden; a row opens its conversation. */
    @Test
    public void listShowsNamedContactsAndOpensConversation() {
        // Named _unknown_, this contact must not appear as a row.
        TestData.addContact("u-new", "_unknown_", new byte[32]);
        MainActivity main = open();
        assertEquals(List.of("Carol", "Bob"), rows(main));
        // The static list MainActivity keeps has the same order, Carol first.
        assertEquals("u-carol", MainActivity.contacts.get(0).uuid);

        // With that order, row 1 is Bob.
        main.contactList.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Conversation.class.getName(), open.getComponent().getClassName());
        assertEquals("u-bob", open.getStringExtra("ax-conv-user-uid"));
        assertEquals("Bob", open.getStringExtra("ax-conv-user-name"));
    }

    /** The list reloads on resume and when a pushed contact's details arrive (FCMService's broadcast). */
    @Test
    public void listReloadsOnResumeAndOnContactReceived() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Changes made while paused show up only once resume reloads the list.
        controller.pause();
        TestData.addContact("u-dave", "_unknown_", new byte[32]);
        new ContactDao(main).deleteContact("u-bob");
        controller.resume();
        // Bob is gone, and Dave is still hidden as unnamed.
        assertEquals(List.of("Carol"), rows(main));

        RemoteMessage push = new RemoteMessage.Builder("app")
                .addData("message", "Contact Received\nu-dave\nDave\npush-dave\nvoip-dave\nAndroid").build();
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(push);
        assertEquals(List.of("Carol", "Dave"), rows(main));
    }

    /** Swipe ▸ Clear history: NO keeps everything; YES deletes that contact's messages only and keeps the contact. */
    @Test
    public void swipeClearHistory() {
        addMessage("u-bob");
        addMessage("u-carol");
        MainActivity main = open();

        // Row 1 is Bob and button 0 is Clear history; NO leaves his message in place.
        press(swipeAndTap(main, 1, 0), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, messages.listMessagesByContact("u-bob").size());

        press(swipeAndTap(main, 1, 0), AlertDialog.BUTTON_POSITIVE);
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, messages.listMessagesByContact("u-bob").size());
        // Carol's message shows the delete touched only Bob's history.
        assertEquals(1, messages.listMessagesByContact("u-carol").size());
        // Bob stays listed because only his messages were removed.
        assertEquals(List.of("Carol", "Bob"), rows(main));
    }

    /** Swipe ▸ Delete: NO keeps the contact; YES deletes it with its messages and the list drops it. */
    @Test
    public void swipeDeleteContact() {
        addMessage("u-bob");
        MainActivity main = open();

        // Button 1 is Delete.
        press(swipeAndTap(main, 1, 1), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("Carol", "Bob"), rows(main));

        press(swipeAndTap(main, 1, 1), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bob and all the relevant message history have been deleted from this device.", ShadowToast.getTextOfLatestToast());
        // A missing contact comes back as an object with a null uuid, not as null.
        assertNull(new ContactDao(main).getContactByUuid("u-bob").uuid);
        assertEquals(0, messages.listMessagesByContact("u-bob").size());
        assertEquals(List.of("Carol"), rows(main));
    }

    /** Menu: Settings and About open their screens. */
    @Test
    public void menuOpensSettingsAndAbout() {
        MainActivity main = open();
        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.mnuAbout);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Menu ▸ Clear data: NO keeps everything; YES wipes both stores and both tables and leads to sign-on. */
    @Test
    public void menuClearData() {
        addMessage("u-bob");
        // A default-preferences entry that shows Clear data empties that store too.
        PreferenceManager.getDefaultSharedPreferences(ApplicationPfort.appContext).edit().putBoolean("k", true).commit();
        MainActivity main = open();

        shadowOf(main).clickMenuItem(R.id.mnuClearData);
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("alice", License.getValue("pr-current_user"));
        // Both contacts are still loaded after NO.
        assertEquals(2, MainActivity.contacts.size());

        shadowOf(main).clickMenuItem(R.id.mnuClearData);
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Data has been cleared.", ShadowToast.getTextOfLatestToast());
        assertTrue(License.getPreferences().getAll().isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ApplicationPfort.appContext).getAll().isEmpty());
        assertTrue(new ContactDao(main).listContacts(false).isEmpty());
        assertEquals(0, messages.listMessagesByContact("u-bob").size());

        // Clear data starts an activity; feeding that intent to Launcher must lead on to
        // UserSignOn.
        Intent next = shadowOf(main).getNextStartedActivity();
        Launcher launcher = Robolectric.buildActivity(Launcher.class, next).setup().get();
        assertEquals(UserSignOn.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clear data's clearContacts, waiting for a listing on the same store, still deletes once it ends. */
    @Test
    public void clearContactsAfterAListingOnTheSameStore() throws Exception {
        ContactDao store = new ContactDao(ApplicationPfort.appContext);
        // Holds any throwable from the worker thread, since a failure there would not fail the
        // test by itself.
        Throwable[] failure = new Throwable[1];
        Thread clear = new Thread(() -> {
            try { store.clearContacts(); } catch (Throwable t) { failure[0] = t; }
        });
        // The test takes the store's lock first, so clearContacts has to wait for it.
        synchronized (store.lockObject) {
            clear.start();
            while (clear.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            // Listing while the test holds the lock still works and sees both contacts, since
            // nothing has been deleted yet.
            assertEquals(2, store.listContacts(true).size());
        }
        // Leaving the synchronized block released the lock, so clear runs to its end before join
        // returns.
        clear.join();
        assertNull(failure[0]);
        assertTrue(store.listContacts(false).isEmpty());
    }
}
