/*
 * Shows the contact list and reloads it whenever the screen resumes or a contact broadcast
 * arrives. Reloading replaces the static contacts list, which the inner ContactRows adapter reads
 * for its count and rows. Rows open a Conversation for their contact. The swipe helper adds Clear
 * history and Delete buttons, whose listeners receive it. The options menu opens settings, about,
 * or a confirmation dialog before clearing all data.
 */
package za.co.jaltatra.pfort.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.Contact;
import app.contacts.ContactDao;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ClearDataDialogListener;
import app.ui.listeners.ClearHistoryDialogListener;
import app.ui.listeners.ContactListAdapter;
import app.ui.listeners.DeleteContactDialogListener;
import app.ui.listeners.DismissDialogListener;
import za.co.jaltatra.pfort.R;

/**
 * The contact list: named contacts, latest activity first. A row opens its conversation; a
 * swipe reveals Clear history and Delete.
 */
public class MainActivity extends BaseActivity {

    /**
     * Static and replaced wholesale by reloadContacts, never changed in place. ContactRows reads
     * whichever list is current at bind time.
     */
    public static List<Contact> contacts = new ArrayList<>();
    public RecyclerView contactList;
    /**
     * Must be set before reloadContacts runs, since that method writes its swipedPos.
     */
    public ContactListAdapter swipeActions;

    /**
     * Reloads on every contact broadcast. It is registered only after swipeActions exists, so
     * reloadContacts never sees it null.
     */
    public BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadContacts();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white2, null));

        contactList = findViewById(R.id.recyclerViewContacts);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter has no data of its own and reads MainActivity.contacts on each call.
        contactList.setAdapter(new ContactRows());

        swipeActions = new ContactListAdapter(this, this, contactList);
        swipeActions.addButton("Clear history", R.color.swipeClear, new ClearHistoryDialogListener(swipeActions));
        swipeActions.addButton("Delete", R.color.swipeDelete, new DeleteContactDialogListener(swipeActions));

        // This registration is paired with the unregisterReceiver in onDestroy.
        registerReceiver(contactReceiver, new IntentFilter("bc-ph-pn-contact_received"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes made on other screens.
        reloadContacts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(contactReceiver);
    }

    public void reloadContacts() {
        contacts = new ContactDao(this).listContacts(true);
        // Positions may shift after a reload, so the open-row marker is dropped.
        // notifyDataSetChanged then redraws every row at rest.
        swipeActions.swipedPos = -1;
        contactList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnuSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.mnuAbout) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.mnuClearData) {
            new AlertDialog.Builder(this, R.style.DialogThemeAlert)
                    .setTitle("Clear data?")
                    .setMessage("This will remove every contact, message and setting from this device. Are you sure?")
                    .setPositiveButton("YES", new ClearDataDialogListener(this))
                    .setNegativeButton("NO", new DismissDialogListener(this))
                    .show();
        }
        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    public class ContactRows extends RecyclerView.Adapter<ContactRows.Row> {

        public class Row extends RecyclerView.ViewHolder {
            public final TextView name;

            public Row(View view) {
                super(view);
                name = view.findViewById(R.id.textViewContactName);
            }
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact, parent, false));
        }

        @Override
        public void onBindViewHolder(final Row row, int position) {
            // Captures the contact as final so the click listener opens the contact bound at this
            // time, even if the list is later replaced.
            final Contact contact = contacts.get(position);
            row.name.setText(contact.username);
            row.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, Conversation.class);
                    // Conversation receives the contact's uuid and display name under these two
                    // extra keys.
                    intent.putExtra("ax-conv-user-uid", contact.uuid);
                    intent.putExtra("ax-conv-user-name", contact.username);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows the current static list, so it changes after each reload.
            return contacts.size();
        }
    }
}
