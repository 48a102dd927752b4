/*
 * Closes the dialog for whichever button was pressed; the activity passed to the constructor is
 * not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import za.co.jaltatra.pfort.activities.MainActivity;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
