/*
 * Shows the settings screen: the activity sets up its toolbar and, on each resume, puts a fresh
 * SettingsFragment into the settings container. The fragment loads the preference tree from XML
 * and attaches the one static change listener to the notification, security, Bluetooth, IP and
 * port entries. It also fills the provision entry from License values. Accepted changes are copied
 * through License.writePref, with toggles parsed to booleans and IP and port kept as text. The
 * static settingsContext is set in onCreate and cleared in onDestroy, and it lets the fragment's
 * provision click open QRProvisioningActivity.
 */
package za.co.jaltatra.pfort.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import speech.codec.PrefsConfig;
import app.provision.ProvisionedMode;
import app.ui.listeners.BaseActivity;
import app.license.License;

import za.co.jaltatra.pfort.R;

public class SettingsActivity extends BaseActivity
{
    /**
     * Refers to the live SettingsActivity between onCreate and onDestroy, and is null outside that
     * span.
     */
    public static Context settingsContext;
    /**
     * Shared by every wired preference. Keys are matched case-insensitively against PrefsConfig
     * keys. Returning true lets the preference library also save the value, while an unmatched key
     * returns false and the change is rejected.
     */
    public static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            if (preference.getKey().equalsIgnoreCase(PrefsConfig.notiShowKey))
            {
                // The toggle's value goes through toString and parseBoolean, which gives true only
                // for the text "true" in any case and false for anything else.
                License.writePref(PrefsConfig.notiShowKey, Boolean.parseBoolean(newValue.toString()));
                return true;
            }
            else if (preference.getKey().equalsIgnoreCase(PrefsConfig.notiBadgeKey))
            {
                License.writePref(PrefsConfig.notiBadgeKey, Boolean.parseBoolean(newValue.toString()));
                return true;
            }
            else if (preference.getKey().equalsIgnoreCase(PrefsConfig.notiContactDetailsKey))
            {
                License.writePref(PrefsConfig.notiContactDetailsKey, Boolean.parseBoolean(newValue.toString()));
                return true;
            }
            else if (preference.getKey().equalsIgnoreCase(PrefsConfig.notiMessagesKey))
            {
                License.writePref(PrefsConfig.notiMessagesKey, Boolean.parseBoolean(newValue.toString()));
                return true;
            }
            else if (preference.getKey().equalsIgnoreCase(PrefsConfig.securityEnableKey))
            {
                License.writePref(PrefsConfig.securityEnableKey, Boolean.parseBoolean(newValue.toString()));
                return true;
            }
            else if (preference.getKey().equalsIgnoreCase(PrefsConfig.btEnableKey))
            {
                License.writePref(PrefsConfig.btEnableKey, Boolean.parseBoolean(newValue.toString()));
                return true;
            }
            else if (preference.getKey().equalsIgnoreCase(PrefsConfig.ipKey))
            {
                // IP and port are passed on as raw strings without parsing, so any text entered
                // reaches License.writePref.
                License.writePref(PrefsConfig.ipKey, newValue.toString());
                return true;
            }
            else if (preference.getKey().equalsIgnoreCase(PrefsConfig.portKey))
            {
                License.writePref(PrefsConfig.portKey, newValue.toString());
                return true;
            }
            else return false;
        }
    };
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Plays the mirror of the slide used on entry in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    @Override
    public void onResume()
    {
        // Runs on every return to the foreground, so the toolbar setup and fragment placement
        // below are repeated each time, not done once.
        super.onResume();

        Toolbar toolbar = findViewById(R.id.toolbarSettings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Settings");

        // Provisioned encryption uses a distinct toolbar colour.
        if (License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION))
        {
            // Without provisioned encryption the toolbar keeps its background from the layout, and
            // only the title colour is set.
            toolbar.setBackgroundColor(this.getResources().getColor(R.color.colorProvisioned, null));
        }
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.white2, null));

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Display the fragment as the main content.
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container, so repeated resumes leave one
        // SettingsFragment instead of stacking them.
        fm.replace(R.id.settings, new SettingsFragment());
        fm.commit();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Slides in from the right, while onBackPressed and the Up button play the mirrored
        // animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.settings_activity);

        // Kept static so the fragment's click listener can start activities. It must be set before
        // any provision item is clicked, and is cleared when this screen is destroyed.
        settingsContext = this;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        settingsContext = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The Up button finishes this activity instead of navigating to a parent, and the call
        // still falls through to the superclass, whose result is returned.
        if (id == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return super.onOptionsItemSelected(item);
    }
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // The tree must be inflated first, because each findPreference below looks up entries
            // in it.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // Notification
            findPreference(requireContext().getString(R.string.menu_prefs_noti_sub_show_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            findPreference(requireContext().getString(R.string.menu_prefs_noti_sub_contact_details_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            findPreference(requireContext().getString(R.string.menu_prefs_noti_sub_messages_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            // Security
            findPreference(requireContext().getString(R.string.menu_prefs_security_sub_enable_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            // Connections
            findPreference(requireContext().getString(R.string.menu_prefs_connections_sub_enable_bt_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            // Advanced
            findPreference(requireContext().getString(R.string.menu_prefs_adv_sub_ip_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            findPreference(requireContext().getString(R.string.menu_prefs_adv_sub_port_key)).setOnPreferenceChangeListener(preferenceChangeListener);

            // Provision
            if (License.isProvisioned())
            {
                // The stored expiry is treated as seconds, and appending "000" as text multiplies
                // it by 1000, so 1700000000 becomes 1700000000000 milliseconds.
                String str = String.valueOf(License.getValue("pr-lic-date-expire")) + "000";
                long value = Long.parseLong(str); // seconds to milliseconds
                // DateFormat.format renders the millisecond value in the device's time zone as
                // year-month-day hour:minute.
                String expiryDate = DateFormat.format("yyyy-MM-dd HH:mm", value).toString();
                findPreference(requireContext().getString(R.string.menu_prefs_lic_sub_provision_key)).setTitle("App is provisioned until "+expiryDate);

                // Features are appended in a fixed order, and the second and third carry a leading
                // newline. With encryption off the summary begins with a newline, and with no
                // features it stays empty.
                String featuresStr = "";
                if (License.getBoolean("pr-lic-feat-encyption", false))
                {
                    featuresStr += "Encryption is active (OTP-AONT).";
                }
                if (License.getBoolean("pr-lic-feat-ephemeral", false))
                {
                    featuresStr += "\nEphemeral messaging is available.";
                }
                if (License.getBoolean("pr-lic-feat-demo", false))
                {
                    featuresStr += "\nDemonstration mode is active.";
                }
                findPreference(requireContext().getString(R.string.menu_prefs_lic_sub_provision_key)).setSummary(featuresStr);
            }
            else
            {
                findPreference(requireContext().getString(R.string.menu_prefs_lic_sub_provision_key)).setTitle("Scan Barcode");
                findPreference(requireContext().getString(R.string.menu_prefs_lic_sub_provision_key)).setSummary("Scan a barcode to automatically configure settings");
            }
            // The click listener is attached in both branches, so the entry opens QR provisioning
            // whether or not the app is provisioned.
            findPreference(requireContext().getString(R.string.menu_prefs_lic_sub_provision_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Relies on settingsContext from onCreate, and returning true marks the click
                    // as handled.
                    Intent intent = new Intent(settingsContext, QRProvisioningActivity.class);
                    settingsContext.startActivity(intent);
                    return true;
                }
            });
        }
    }
}
