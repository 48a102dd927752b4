/*
 * Checks the contact settings screen for one contact out of two. Each contact gets one message,
 * then the clear-history preference is clicked and its dialog confirmed. Only the chosen contact's
 * messages must be gone, while the other contact keeps its one. The ephemeral switch must be
 * absent when that feature is not provisioned, and Back must finish with RESULT_OK, which
 * Conversation reacts to by reloading.
 */
package za.co.jaltatra.pfort.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import app.messages.*;
import za.co.jaltatra.pfort.*;

@RunWith(RobolectricTestRunner.class)
public class ContactSettingsTest {

    @Test
    public void clearHistoryConfirmsAndDeletesOnlyThatContactsMessagesAndBackReturnsOk() {
        Context app = RuntimeEnvironment.getApplication();
        TestData.signOn("alice");
        for (String uid : new String[]{"uuid-bob", "uuid-carol"}) {
            // Each contact's uuid doubles as its name. A zero key is enough here because the
            // messages are inserted directly.
            TestData.addContact(uid, uid, new byte[32]);
            Message m = new Message();
            // Each message uuid equals its contact's uuid, so the two messages have distinct ids.
            m.contactUuid = m.uuid = uid;
            m.text = "hi";
            new MessageDao(app).insertMessage(m);
        }
        Intent intent = new Intent(app, ContactSettingsActivity.class).putExtra("ax-ph-cont-id", "uuid-bob").putExtra("ax-ph-cont-name", "bob");
        ContactSettingsActivity a = Robolectric.buildActivity(ContactSettingsActivity.class, intent).setup().get();
        // Idles the looper so the preference fragment is attached before findFragmentById looks it
        // up.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertNull("no switch without the feature", prefs.findPreference(a.getString(R.string.menu_prefs_contact_ephemeral_key)));
        prefs.findPreference(a.getString(R.string.menu_prefs_contact_clear_history_key)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work posted by the confirm click before the toast and the stored messages are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new MessageDao(app).listMessagesByContact("uuid-bob").size());
        assertEquals(1, new MessageDao(app).listMessagesByContact("uuid-carol").size());
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
