/*
 * Shows per-contact settings for the contact whose id and name arrive as intent extras, inside a
 * static preference fragment. Because the fragment and the change listener are static, they reach
 * the activity's data through static fields that onCreate fills before it commits the fragment
 * transaction, and each new activity instance overwrites those fields. The fragment can clear the
 * contact's message history after a YES/NO dialog. When the license enables the ephemeral feature,
 * it also shows a switch that saves the contact's ephemeral flag. Leaving by back or Up reports
 * RESULT_OK to the caller.
 */
package za.co.jaltatra.pfort.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import app.contacts.Contact;
import app.contacts.ContactDao;
import app.license.License;
import app.messages.MessageDao;
import app.provision.ProvisionedMode;
import app.ui.listeners.BaseActivity;

import speech.codec.PrefsConfig;

import za.co.jaltatra.pfort.R;

public class ContactSettingsActivity extends BaseActivity {

	/**
	 * Holds the most recently created activity and serves as the context for the DAOs, the dialog
	 * and the toasts.
	 */
	public static Context settingsContext;
	public static String contactUid = "";
	public static String contactName = "";
	public static ContactDao contactStore;
	
	/**
	 * Loaded in onCreate and reloaded on each ephemeral change; the fragment reads it to set the
	 * switch.
	 */
	public static Contact contact;
	
	@Override
	public void onBackPressed() {
		// RESULT_OK is set before leaving so the caller's onActivityResult can reload its data,
		// and Up does the same.
		this.setResult(RESULT_OK);
		getOnBackPressedDispatcher().onBackPressed();
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
		setContentView(R.layout.settings_activity);
		
		settingsContext = this; 
		contactUid = getIntent().getStringExtra("ax-ph-cont-id");
		contactName = getIntent().getStringExtra("ax-ph-cont-name");
		
		contactStore = new ContactDao(settingsContext);
		// contact must be loaded before the fragment runs, because onCreatePreferences reads
		// contact.ephemeral. Commit only schedules the fragment, so it runs after onCreate has set
		// these fields.
		contact = contactStore.getContactByUuid(contactUid);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Display the fragment as the main content.
		fragmentTransaction.replace(R.id.settings, new SettingsFragment());
		fragmentTransaction.commit();
		
		Toolbar toolbar = findViewById(R.id.toolbarSettings);
		
		// Set toolbar as action bar
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Settings for " + contactName);
		
		if (License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION)) {		
			toolbar.setBackgroundColor(getResources().getColor(R.color.colorProvisioned, null));
		}
		
		toolbar.setTitleTextColor(getResources().getColor(R.color.white2, null));
		
		if (getSupportActionBar() != null){
		     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		     getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		
	}
	
	
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item){
		
	        switch (item.getItemId()) {
			
		        case android.R.id.home:
		
		        	this.setResult(RESULT_OK);
					finish();
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					break;
				
	        }
	        return super.onOptionsItemSelected(item);
	}
	
	
	public static class SettingsFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle bundle, String s) {
			// Both preference resources must contain the clear-history key, since it is looked up
			// below whichever one is loaded.
			if(License.getBoolean("pr-lic-feat-ephemeral", false)){			
				setPreferencesFromResource(R.xml.contact_preference_ephemeral, s);
				
				// Bind the summary values for ephemeral mode
				SwitchPreferenceCompat bindEphemeralMode = findPreference(requireContext().getString(R.string.menu_prefs_contact_ephemeral_key));
				bindEphemeralMode.setChecked(contact.ephemeral);
				// Only this switch gets the change listener, so with the non-ephemeral resource
				// nothing here writes the flag.
				bindEphemeralMode.setOnPreferenceChangeListener(ephemeralChangeListener);	
			}else{
				setPreferencesFromResource(R.xml.contact_preferences, s);
			}
			

			//Clear Messages History
			Preference clearMsgHistoryButton = findPreference(requireContext().getString(R.string.menu_prefs_contact_clear_history_key));
			clearMsgHistoryButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					AlertDialog.Builder dialogClearHistory = new AlertDialog.Builder(settingsContext);
					
					dialogClearHistory.setTitle("Clear all messages ?");
					
					String msgStr = "This will destroy all your messages with " + contactName + ". Are you sure?";
					
					dialogClearHistory.setMessage(msgStr);
					
					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
							// Deletion runs on the UI thread inside the click handler and only
							// after YES is pressed; NO just dismisses the dialog.
							MessageDao messageStore = new MessageDao(settingsContext);	
							messageStore.deleteMessagesByContact(contactUid);
							
	    					Toast.makeText(settingsContext, "History cleared", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							
						}
					};
					
					dialogClearHistory.setPositiveButton("YES", dialogListener);
					
					DialogInterface.OnClickListener dialogClickListenerNo = new
					DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}
					};
					
					dialogClearHistory.setNegativeButton("NO", dialogClickListenerNo);

					
					dialogClearHistory.create().show();
					
					// Returning false reports the click as unhandled, so the preference's default
					// click handling still runs after the dialog is shown.
					return false;
				}
			});
		
		}
	}
	
	public static Preference.OnPreferenceChangeListener ephemeralChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
        	String key = preference.getKey();
        	// Any key other than the ephemeral key returns false, which rejects the change so the
        	// switch keeps its old value.
        	if (key.equalsIgnoreCase(PrefsConfig.ephemeralKey)) {
        		// updateContact leaves the keys it was given encoded, so save a fresh copy each time.
        		contact = contactStore.getContactByUuid(contactUid);
        		// A switch passes a Boolean, so toString gives "true" or "false"; any other text
        		// would parse as false.
        		contact.ephemeral = Boolean.parseBoolean(newValue.toString());
    			contactStore.updateContact(contact);
    			// Returning true lets the switch keep the new value.
    			return true;
    		}
        	return false;
        }
        
	};
	
}
