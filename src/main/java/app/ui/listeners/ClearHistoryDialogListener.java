/*
 * Handles the clear-history swipe button on a contact row: it asks for confirmation in an alert
 * dialog and, on YES, deletes every stored message for that contact, then reloads the contact list
 * so the row reflects the empty history; NO only closes the dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.contacts.Contact;
import app.messages.MessageDao;
import app.ui.lists.SwipeActionCallback;
import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.activities.MainActivity;

public class ClearHistoryDialogListener implements SwipeActionCallback.SwipeButtonAction {
    public final ContactListAdapter adapter;

    public ClearHistoryDialogListener(ContactListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Callback when a swipe button is clicked.
     *
     * @param pos Position of selected row.
     */
    @Override
    public void onAction(final int pos) {
        // The row position indexes the static MainActivity.contacts list, so that list must be in
        // the same order as the displayed rows; the contact is captured now and used later by the
        // YES handler.
        Contact contact = MainActivity.contacts.get(pos);
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity, R.style.DialogThemeAlert);
        builder.setTitle("Clear all messages ?");
        builder.setMessage("This will destroy all your messages with " + contact.username + ". Are you sure?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new MessageDao(adapter.activity).deleteMessagesByContact(contact.uuid);
                Toast.makeText(adapter.activity, "History cleared", Toast.LENGTH_SHORT).show();
                // Reload after the delete so the list shows the cleared conversation.
                adapter.activity.reloadContacts();
                dialog.dismiss();
            }

        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Buttons are styled only after show(), since AlertDialog creates them when the dialog is
        // shown; NO gets dark text and YES red text, both on a transparent background.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(adapter.activity.getResources().getColor(R.color.transnone, null));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(adapter.activity.getResources().getColor(R.color.black2, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(adapter.activity.getResources().getColor(R.color.transnone, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(adapter.activity.getResources().getColor(R.color.phonered, null));
    }
}
