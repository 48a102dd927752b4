/*
 * Handles the delete swipe button on a contact row: after a YES in the confirmation dialog it
 * removes the contact's messages and then the contact itself from the local database, shows a long
 * toast, and reloads the contact list; NO just closes the dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.contacts.Contact;
import app.contacts.ContactDao;
import app.messages.MessageDao;
import app.ui.lists.SwipeActionCallback;
import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.activities.MainActivity;

public class DeleteContactDialogListener implements SwipeActionCallback.SwipeButtonAction {
    public final ContactListAdapter adapter;

    public DeleteContactDialogListener(ContactListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Callback when a swipe button is clicked.
     *
     * @param pos Position of selected row.
     */
    @Override
    public void onAction(final int pos) {
        // The position must match the order of the static MainActivity.contacts list; the contact
        // read here is the one the YES handler deletes, even if the list changes while the dialog
        // is open.
        Contact contact = MainActivity.contacts.get(pos);
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity, R.style.DialogThemeAlert);
        builder.setTitle("Delete this contact?");
        String dialogContent = "This will destroy all the messages with ";
        dialogContent += contact.username + " as well. Are you sure?";
        builder.setMessage(dialogContent);

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Messages are deleted before the contact, both by the same uuid.
                new MessageDao(adapter.activity).deleteMessagesByContact(contact.uuid);
                new ContactDao(adapter.activity).deleteContact(contact.uuid);
                String text = contact.username + " and all the relevant message history have been deleted from this device.";
                Toast.makeText(adapter.activity, text, Toast.LENGTH_LONG).show();
                // Reload so the deleted row disappears from the list.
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

        // Buttons exist only once the dialog is shown, so styling follows show(); YES is tinted
        // red as the destructive choice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(adapter.activity.getResources().getColor(R.color.transnone, null));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(adapter.activity.getResources().getColor(R.color.black2, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(adapter.activity.getResources().getColor(R.color.transnone, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(adapter.activity.getResources().getColor(R.color.phonered, null));
    }
}
