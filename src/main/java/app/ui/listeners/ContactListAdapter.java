/*
 * Swipe callback for the contact list that keeps a reference to MainActivity, which the
 * swipe-button listeners use to open dialogs and reload contacts.
 */
package app.ui.listeners;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.lists.SwipeActionCallback;
import za.co.jaltatra.pfort.activities.MainActivity;

public class ContactListAdapter extends SwipeActionCallback {
    public final MainActivity activity;

    public ContactListAdapter(MainActivity mainActivity, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        activity = mainActivity;
    }
}
