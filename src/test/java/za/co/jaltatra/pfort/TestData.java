package za.co.jaltatra.pfort;

import android.util.Base64;

import app.contacts.Contact;
import app.contacts.ContactDao;
import app.license.License;
import app.provision.ProvisionedMode;
import speech.codec.PrefsConfig;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

/** Shared test set-up: a signed-on user, a paired contact, and the licence state set by the test's own call. */
public class TestData {

    /** What sign-on stores: the user name and a new session. */
    public static void signOn(String user) {
        License.writePref("pr-current_user", user);
        PrefsConfig.resetSession();
    }

    /** Inserts an Android contact whose sending and receiving chains both start at key (counters 0). */
    public static Contact addContact(String uuid, String name, byte[] key) {
        Contact c = new Contact();
        c.uuid = uuid;
        c.username = name;
        c.pushtoken = "push-" + name;
        c.voiptoken = "voip-" + name;
        c.sck = Base64.encodeToString(key, Base64.NO_WRAP);
        c.rck = c.sck;
        c.type = "Android";
        new ContactDao(ApplicationPfort.appContext).insertContact(c);
        return new ContactDao(ApplicationPfort.appContext).getContactByUuid(uuid);
    }

    /** The test's own licence state: provisioned for an hour with the given features. */
    public static void provision(ProvisionedMode... modes) {
        License.writePref("pr-lic-date-expire", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        for (ProvisionedMode mode : modes) License.writePref(License.featureKey(mode), true);
    }
}
