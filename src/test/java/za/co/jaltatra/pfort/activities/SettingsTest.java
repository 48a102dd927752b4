/*
 * Tests SettingsActivity's preference screen and the provisioning path behind it. Changes pass
 * through SettingsActivity.preferenceChangeListener, which writes known keys into License and
 * refuses unknown ones. The provision item opens QRProvisioningActivity, which asks a scanner app
 * for a code. A code that fails to decode and a cancelled scan must both leave preferences
 * unchanged. The item's title and summary and the toolbar colour follow the stored licence: expiry
 * and feature list only while the expiry is in the future, and the provisioned colour only with
 * the encryption feature.
 */
package za.co.jaltatra.pfort.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import androidx.preference.*;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import app.license.License;
import app.provision.ProvisionedMode;
import speech.codec.PrefsConfig;
import za.co.jaltatra.pfort.*;
import za.co.jaltatra.pfort.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Idles the main looper so the preference fragment is attached before pref looks it up.
     */
    private SettingsActivity open() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Resolves the key from its string resource, so tests name preferences by resource id.
     */
    private Preference pref(SettingsActivity a, int key) {
        return ((PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(a.getString(key));
    }

    @Test
    public void changesGoThroughTheListenerIntoLicenseAndUnknownKeysAreRefused() {
        SettingsActivity a = open();
        // The click switches notifications off. Reading with a default of true shows that a stored
        // false is found, not a missing key.
        pref(a, R.string.menu_prefs_noti_sub_show_key).performClick();
        assertFalse(License.getBoolean(PrefsConfig.notiShowKey, true));
        for (int key : new int[]{R.string.menu_prefs_noti_sub_contact_details_key, R.string.menu_prefs_noti_sub_messages_key,
                R.string.menu_prefs_security_sub_enable_key, R.string.menu_prefs_connections_sub_enable_bt_key}) {
            // callChangeListener returns the listener's verdict, so true means accepted. Reading
            // with a default of false shows the string "TRUE" was stored as boolean true under the
            // same key.
            assertTrue(pref(a, key).callChangeListener("TRUE"));
            assertTrue(License.getBoolean(a.getString(key), false));
        }
        assertTrue(pref(a, R.string.menu_prefs_adv_sub_ip_key).callChangeListener("127.0.0.1"));
        // The port keeps its leading zero, which shows it is stored as the given string and not
        // parsed as a number.
        assertTrue(pref(a, R.string.menu_prefs_adv_sub_port_key).callChangeListener("05050"));
        assertEquals("127.0.0.1", License.getValue(PrefsConfig.ipKey));
        assertEquals("05050", License.getValue(PrefsConfig.portKey));
        Preference p = new Preference(a);
        p.setKey("pref_unknown");
        // A key the listener does not know is refused, and nothing is written for it.
        assertFalse(SettingsActivity.preferenceChangeListener.onPreferenceChange(p, "true"));
        assertFalse(License.getPreferences().contains("pref_unknown"));
    }

    // Settings > provision item > QRProvisioningActivity, which asks a scanner app and gets this result
    private QRProvisioningActivity scan(int resultCode, Intent result) {
        SettingsActivity settings = open();
        pref(settings, R.string.menu_prefs_lic_sub_provision_key).performClick();
        // The intent that Settings queued is used to build QRProvisioningActivity, so the test
        // follows the real start.
        QRProvisioningActivity a = Robolectric.buildActivity(QRProvisioningActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        // The result is delivered against the scan request, and the activity must finish for both
        // OK and cancelled results.
        shadowOf(a).receiveResult(asked.intent, resultCode, result);
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void provisionItemScansAndACodeThatDoesNotDecodeFailsChangingNothing() {
        Preference item = pref(open(), R.string.menu_prefs_lic_sub_provision_key);
        assertEquals("Scan Barcode", item.getTitle().toString());
        assertEquals("Scan a barcode to automatically configure settings", item.getSummary().toString());
        // Provisioned before the snapshot, so the expiry and the demo flag are part of the state
        // that must survive.
        TestData.provision(ProvisionedMode.PROVISIONED_DEMO);
        Map<String, ?> before = new HashMap<>(License.getPreferences().getAll());
        // The scanned text must fail to decode. Afterwards the toast appears and the whole
        // preference map still equals the snapshot.
        scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AAAA"));
        assertEquals("The barcode could not be read.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, License.getPreferences().getAll());
    }

    @Test
    public void cancelledScanJustCloses() {
        scan(Activity.RESULT_CANCELED, null);
        // A cancelled scan shows no toast at all during this test.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private boolean provisionedColour(SettingsActivity a) {
        Object bg = a.findViewById(R.id.toolbarSettings).getBackground();
        // True only for a ColorDrawable in exactly the provisioned colour; any other background
        // counts as not provisioned.
        return bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == a.getColor(R.color.colorProvisioned);
    }

    @Test
    public void provisionedItemShowsExpiryAndFeaturesAndEncryptionColoursToolbarUntilExpiry() {
        TestData.provision(ProvisionedMode.PROVISIONED_DEMO);
        // The demo feature alone leaves the toolbar uncoloured.
        assertFalse(provisionedColour(open()));
        // provision adds features without clearing earlier ones, so demo and encryption are both
        // on, which matches the two summary lines.
        TestData.provision(ProvisionedMode.PROVISIONED_ENCRYPTION);
        SettingsActivity a = open();
        assertTrue(provisionedColour(a));
        Preference item = pref(a, R.string.menu_prefs_lic_sub_provision_key);
        long expiry = Long.parseLong(License.getValue(License.EXPIRY_KEY)) * 1000;
        assertEquals("App is provisioned until " + DateFormat.format("yyyy-MM-dd HH:mm", expiry), item.getTitle().toString());
        assertEquals("Encryption is active (OTP-AONT).\nDemonstration mode is active.", item.getSummary().toString());
        // An expiry five seconds in the past turns off both the colour and the expiry title, even
        // though the feature flags are still stored.
        License.writePref(License.EXPIRY_KEY, String.valueOf(System.currentTimeMillis() / 1000 - 5));
        a = open();
        assertFalse("expired", provisionedColour(a));
        assertEquals("Scan Barcode", pref(a, R.string.menu_prefs_lic_sub_provision_key).getTitle().toString());
    }
}
