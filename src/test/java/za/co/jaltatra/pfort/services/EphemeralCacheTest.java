/*
 * Tests EphemeralCacheService, which keeps ephemeral message texts in the static messages map
 * while the message database stores them with empty text. Messages reach the cache by sending in
 * Conversation, by receiving through FCMService, or through EphemeralCacheHelper.addEphemeral.
 * Each path starts the service, which runStarted then drives. A timed sweep on the main looper
 * drops entries by age since creation or since reading, broadcasting bc-msg-expired, and the
 * service stops itself once the cache is empty. An EPH.REMOVE intent drops one entry, and
 * application termination wipes them all. Static state is reset around every test.
 */
package za.co.jaltatra.pfort.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.*;
import androidx.preference.*;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import app.contacts.ContactDao;
import app.messages.*;
import app.provision.ProvisionedMode;
import speech.codec.*;
import za.co.jaltatra.pfort.*;
import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.activities.*;

@RunWith(RobolectricTestRunner.class)
public class EphemeralCacheTest {
    private static final String BOB = "uuid-bob";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the service's static map itself, so the test can read entries and age them directly.
     */
    private final Map<String, EphemeralCacheService.CachedMessage> cache = EphemeralCacheService.messages;
    private ServiceController<EphemeralCacheService> service;

    @Before
    @After
    public void reset() {
        cache.clear();
        EphemeralCacheService.instance = null;
    }

    @Before
    public void setUp() {
        TestData.signOn("alice");
        TestData.addContact(BOB, "bob", new byte[32]);
    }

    // Robolectric only records startForegroundService: run the intents through one service.
    private EphemeralCacheService runStarted() {
        // Every recorded start intent goes to one controller: the first creates the service, later
        // ones reuse it with the new intent, and startCommand runs after each. The field keeps the
        // controller so EPH.REMOVE can be sent through it later.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; service.startCommand(0, 1))
            service = service == null ? Robolectric.buildService(EphemeralCacheService.class, i).create() : service.withIntent(i);
        return service.get();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // Carries both the settings extras and the conversation extras, so one helper opens either
        // screen for bob.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("ax-ph-cont-id", BOB).putExtra("ax-ph-cont-name", "bob")
                .putExtra("ax-conv-user-uid", BOB).putExtra("ax-conv-user-name", "bob")).setup().get();
    }

    private String shownText(Conversation thread) {
        ShadowLooper.idleMainLooper();
        ListView list = thread.findViewById(R.id.ListViewMessages);
        // Reads the first child row, which exists only after layout, so the looper is idled first.
        return ((TextView) list.getChildAt(0).findViewById(R.id.textViewMessageText)).getText().toString();
    }

    /**
     * Advances main-looper time so any sweeps due within that span run.
     */
    private void sweep(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void switchedOnContactsMessageIsCachedShownAndExpiresAfterReading() {
        TestData.provision(ProvisionedMode.PROVISIONED_EPHEMERAL_MESSAGING);
        ContactSettingsActivity settings = open(ContactSettingsActivity.class);
        ShadowLooper.idleMainLooper();
        assertEquals("Settings for bob", settings.getSupportActionBar().getTitle().toString());
        SwitchPreferenceCompat ephemeral = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference(settings.getString(R.string.menu_prefs_contact_ephemeral_key));
        assertFalse(ephemeral.isChecked());
        // Three clicks take the switch from off to on, off and on again. Each click saves the
        // contact, and the key check shows sck survives those saves.
        for (int i = 0; i < 3; i++) ephemeral.performClick();
        assertEquals("keys survive each save", Base64.encodeToString(new byte[32], Base64.NO_WRAP), new ContactDao(app).getContactByUuid(BOB).sck);
        Conversation sender = open(Conversation.class);
        ((EditText) sender.findViewById(R.id.messageField)).setText("secret");
        sender.findViewById(R.id.sendButton).performClick();
        // Sending started the service, which Robolectric only records, so runStarted runs it here.
        EphemeralCacheService service = runStarted();

        Notification shield = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name) + " notification shield.", shield.getChannelId());
        // The shield notification's content intent opens Launcher.
        assertEquals(Launcher.class.getName(), shadowOf(shield.contentIntent).getSavedIntent().getComponent().getClassName());
        Message stored = new MessageDao(app).listMessagesByContact(BOB).get(0);
        // The database row holds an empty text; the readable text lives only in the cache.
        assertEquals("", stored.text);
        Conversation thread = open(Conversation.class);
        assertEquals("secret", shownText(thread));
        assertTrue("showing it marks it read", cache.get(stored.uuid).readAt > 0);
        // Moving readAt back 20001 ms puts it just past 20 s since reading, so the next sweep
        // expires it, while the fresh entry in the last test, read 15000 ms ago, is kept.
        cache.get(stored.uuid).readAt -= 20001;
        // Six seconds covers a sweep. Afterwards the row shows the expired text and the empty
        // cache stops the service.
        sweep(6);
        assertEquals("Message expired", shownText(thread));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void receivedEphemeralMessageIsCachedNotStored() {
        // The body is wrapped by SpeechCodec and Base64-encoded, and the push joins its fields
        // with newlines after the New Message title.
        String body = Base64.encodeToString(SpeechCodec.wrapPayload("hello".getBytes()), Base64.NO_WRAP);
        String push = String.join("\n", "New Message", BOB, "msg-1", "1700000000", body, "true", "1", "0");
        Robolectric.buildService(FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("message", push).build());
        runStarted();
        // The text comes from the cache, while the stored row checked next has an empty text.
        assertEquals("hello", EphemeralCacheService.getMessageText("msg-1"));
        assertEquals("", new MessageDao(app).listMessagesByContact(BOB).get(0).text);
    }

    @Test
    public void sweepDropsByAgeOrReadTimeRemoveDropsOneAndTerminateWipes() {
        // Terminating before any service has started must start nothing.
        app.onTerminate();
        assertNull("no wipe without the service", shadowOf(app).getNextStartedService());
        int n = 0;
        // "old" is added twice, as "text 0" and then "text 4"; the cache keeps the first.
        for (String id : List.of("old", "read", "fresh", "unread", "old")) {
            Message m = new Message();
            m.uuid = id;
            m.contactUuid = BOB;
            m.text = "";
            new MessageDao(app).insertMessage(m);
            EphemeralCacheHelper.addEphemeral(id, "text " + n++);
        }
        EphemeralCacheService service = runStarted();
        assertEquals("first ADD wins", "text 0", EphemeralCacheService.getMessageText("old"));
        // The first entry's createdAt is the reference for the offsets. old is aged just over an
        // hour (3600001 ms), read was read just over 20 s ago, fresh 15 s ago, and unread never.
        long now = cache.get("old").createdAt;
        cache.get("old").createdAt = now - 3600001;
        cache.get("read").readAt = now - 20001;
        cache.get("fresh").readAt = now - 15000;
        sweep(5); // the first sweep drops both
        assertEquals(Set.of("fresh", "unread"), cache.keySet());
        // Two expiries, old and read, each broadcast bc-msg-expired carrying bob's uid.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "bc-msg-expired".equals(i.getAction()) && BOB.equals(i.getStringExtra("ax-contact-uid"))).count());

        // The REMOVE intent names its entry in EPH.extra.PARAM1 and goes through the same
        // controller with start id 2.
        this.service.withIntent(new Intent("EPH.REMOVE").putExtra("EPH.extra.PARAM1", "unread")).startCommand(0, 2);
        assertEquals(Set.of("fresh"), cache.keySet());
        // With the service running, this terminate issues a start, which runStarted delivers, and
        // that start wipes the cache.
        app.onTerminate();
        runStarted();
        assertTrue(cache.isEmpty());
        // One more second of looper time lets the service see the empty cache and stop itself.
        sweep(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
