/*
 * On confirmation, wipes the license preferences and the default shared preferences, empties the
 * local contact and message tables, then sends the user back to the Launcher screen.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.contacts.ContactDao;
import app.license.License;
import app.messages.MessageDao;
import za.co.jaltatra.pfort.activities.Launcher;
import za.co.jaltatra.pfort.activities.MainActivity;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

public class ClearDataDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ClearDataDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // License preferences are cleared with apply, which writes in the background, while the
        // default preferences below use commit, which writes before returning.
        License.getPreferences().edit().clear().apply();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationPfort.appContext);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.clear();
        editor.commit();
        Toast.makeText(activity, "Data has been cleared.", Toast.LENGTH_SHORT).show();
        // Clear the local database
        new ContactDao(activity).clearContacts();
        new MessageDao(activity).clearMessages();
        // Launcher starts only after all local data has been removed.
        activity.startActivity(new Intent(activity, Launcher.class));
        dialog.dismiss();
    }
}
