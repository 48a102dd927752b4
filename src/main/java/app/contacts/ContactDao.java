/*
 * Stores contacts in a local SQLite table through ContactDbHelper, converting between Contact
 * objects and rows. The sck and rck fields are encrypted with SpeechCodec under the session from
 * PrefsConfig.loadSession() before each insert or update, and decrypted after each lookup or list
 * read. Each method opens the database from the helper, runs one statement and closes it again.
 * readContact maps the cursor's current row for both read paths, and only listContacts and
 * clearContacts hold lockObject.
 */
package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import speech.codec.PrefsConfig;
import speech.codec.SpeechCodec;

public class ContactDao {
    public ContactDbHelper dbHelper;
    /**
     * A string literal is interned, so this is the same monitor object as any other "lock"
     * literal, including the one MessageDao synchronizes on; contact and message list and clear
     * calls therefore block each other.
     */
    public String lockObject = "lock";

    public ContactDao(Context context) {
        dbHelper = new ContactDbHelper(context);
    }

    /**
     * Rewrites every column it sets on the rows whose uuid matches; LATEST_ACTIVITY and CREATED
     * are not in the values, so their stored values are kept.
     */
    public void updateContact(Contact contact) {
        SQLiteDatabase database = getWritableDb();

        // The passed Contact is changed in place, so after the call the caller's object holds the
        // encrypted sck and rck.
        contact.sck = SpeechCodec.encryptString(PrefsConfig.loadSession(),contact.sck);
        contact.rck = SpeechCodec.encryptString(PrefsConfig.loadSession(),contact.rck);

        ContentValues values = new ContentValues();

        values.put(ContactDbHelper.UUID, contact.uuid);
        values.put(ContactDbHelper.USERNAME, contact.username);
        values.put(ContactDbHelper.PUSH_TOKEN, contact.pushtoken);
        values.put(ContactDbHelper.VOIP_TOKEN, contact.voiptoken);
        values.put(ContactDbHelper.SCK, contact.sck);
        values.put(ContactDbHelper.SCK_COUNTER, contact.sckCounter);
        values.put(ContactDbHelper.RCK, contact.rck);
        values.put(ContactDbHelper.RCK_COUNTER, contact.rckCounter);
        values.put(ContactDbHelper.EPHEMERAL, (contact.ephemeral ? 1 : 0));
        values.put(ContactDbHelper.TYPE, contact.type);

        String where = ContactDbHelper.UUID + " = ? ";
        String[] whereArgs = { contact.uuid };

        // The count of updated rows is ignored, so an unknown uuid changes nothing and reports
        // nothing.
        database.update("contacts_main", values, where, whereArgs);

        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Returns an empty Contact when no row matches; the uuid column is not unique, so with several
     * matches only the first row is used.
     */
    public Contact getContactByUuid(String uuid) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        Contact contact = new Contact();
        String selection = ContactDbHelper.UUID + "=?";

        Cursor cursor = database.query("contacts_main", null, selection, new String[] { uuid }, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                contact = readContact(cursor);
                contact.sck = SpeechCodec.decryptString(PrefsConfig.loadSession(),contact.sck);
                contact.rck = SpeechCodec.decryptString(PrefsConfig.loadSession(),contact.rck);

            }

            cursor.close();
        }

        if (database.isOpen()) {
            database.close();
        }

        return contact;
    }

    /**
     * Without curation rows are ordered newest activity first, with ties broken by username
     * ascending; curated mode drops rows still holding the '_unknown_' username default and sorts
     * by activity alone.
     */
    public List<Contact> listContacts(boolean curated) {
        synchronized (lockObject) {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            List<Contact> output = new ArrayList<>();
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = ContactDbHelper.LATEST_ACTIVITY + " DESC ," + ContactDbHelper.USERNAME + " ASC";

            if (curated) {
                selection = ContactDbHelper.USERNAME + " != ?";
                selectionArgs = new String[] { "_unknown_" };
                sortOrder = ContactDbHelper.LATEST_ACTIVITY + " DESC";
            }

            Cursor cursor = database.query("contacts_main", null, selection, selectionArgs, null, null, sortOrder);

            // On an empty result the cursor lands after the last row, so the loop body never runs
            // and an empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Contact contact = readContact(cursor);

                contact.sck = SpeechCodec.decryptString(PrefsConfig.loadSession(),contact.sck);
                contact.rck = SpeechCodec.decryptString(PrefsConfig.loadSession(),contact.rck);

                output.add(contact);
                cursor.moveToNext();
            }

            cursor.close();

            if (database.isOpen()) {
                database.close();
            }

            return output;
        }
    }

    /**
     * Encrypts the caller's sck and rck in place, like updateContact, and does not set
     * LATEST_ACTIVITY or CREATED, so both start at the column default of 0.
     */
    public boolean insertContact(Contact contact) {
        SQLiteDatabase database = getWritableDb();

        contact.sck = SpeechCodec.encryptString(PrefsConfig.loadSession(),contact.sck);
        contact.rck = SpeechCodec.encryptString(PrefsConfig.loadSession(),contact.rck);

        ContentValues values = new ContentValues();
        values.put(ContactDbHelper.UUID, contact.uuid);
        values.put(ContactDbHelper.USERNAME, contact.username);
        values.put(ContactDbHelper.PUSH_TOKEN, contact.pushtoken);
        values.put(ContactDbHelper.VOIP_TOKEN, contact.voiptoken);
        values.put(ContactDbHelper.SCK, contact.sck);
        values.put(ContactDbHelper.SCK_COUNTER, contact.sckCounter);
        values.put(ContactDbHelper.RCK, contact.rck);
        values.put(ContactDbHelper.RCK_COUNTER, contact.rckCounter);
        values.put(ContactDbHelper.EPHEMERAL, (contact.ephemeral ? 1 : 0));
        values.put(ContactDbHelper.TYPE, contact.type);


        long insertId = database.insert("contacts_main", null, values);

        if (database.isOpen()) {
            database.close();
        }

        // insert returns -1 on failure and autoincrement row ids start at 1, so a positive id
        // means the row was written.
        return insertId > 0;
    }

    /**
     * Reads the cursor's current row without moving it and leaves the key fields as stored; an
     * empty cursor or any read error gives a blank Contact instead.
     */
    public final Contact readContact(Cursor cursor) {
        Contact outContact = new Contact();

        if (cursor != null && cursor.getCount() > 0) {
            try {
                cursor.getInt(cursor.getColumnIndex(ContactDbHelper.COLUMN_ID));
                outContact.uuid = cursor.getString(cursor.getColumnIndex(ContactDbHelper.UUID));
                outContact.username = cursor.getString(cursor.getColumnIndex(ContactDbHelper.USERNAME));
                outContact.pushtoken = cursor.getString(cursor.getColumnIndex(ContactDbHelper.PUSH_TOKEN));
                outContact.voiptoken = cursor.getString(cursor.getColumnIndex(ContactDbHelper.VOIP_TOKEN));
                outContact.sck = cursor.getString(cursor.getColumnIndex(ContactDbHelper.SCK));
                outContact.sckCounter = cursor.getInt(cursor.getColumnIndex(ContactDbHelper.SCK_COUNTER));
                outContact.rck = cursor.getString(cursor.getColumnIndex(ContactDbHelper.RCK));
                outContact.rckCounter = cursor.getInt(cursor.getColumnIndex(ContactDbHelper.RCK_COUNTER));
                // EPHEMERAL is written as 1 or 0, so only 1 reads back as true.
                outContact.ephemeral = cursor.getLong(cursor.getColumnIndex(ContactDbHelper.EPHEMERAL)) == 1;
                outContact.type = cursor.getString(cursor.getColumnIndex(ContactDbHelper.TYPE));
                outContact.latestActivity = cursor.getInt(cursor.getColumnIndex(ContactDbHelper.LATEST_ACTIVITY));
            } catch (Exception e) {
                e.printStackTrace();
                return new Contact();

            }
        }

        return outContact;
    }

    /**
     * Removes every row with this uuid and reports true if at least one was deleted.
     */
    public boolean deleteContact(String uuid) {
        SQLiteDatabase database = getWritableDb();

        String where = ContactDbHelper.UUID + "=?";
        String[] whereArgs = { uuid };

        int numDeleted = database.delete("contacts_main", where, whereArgs);

        if (database.isOpen()) {
            database.close();
        }
        return numDeleted > 0;
    }

    public void clearContacts() {
        synchronized (lockObject) {
            SQLiteDatabase database = getWritableDb();

            database.delete("contacts_main", null, null);

            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Stores the time in whole seconds since the epoch, for example 90,500 ms becomes 90, and this
     * value drives the newest-first order in listContacts.
     */
    public void updateLatestActivity(String contactUuid) {
        long now = System.currentTimeMillis() / 1000;

        SQLiteDatabase database = getWritableDb();

        ContentValues values = new ContentValues();
        values.put(ContactDbHelper.LATEST_ACTIVITY, now);

        String where = ContactDbHelper.UUID + " = ? ";
        String[] whereArgs = { contactUuid };

        database.update("contacts_main", values, where, whereArgs);

        if (database.isOpen()) {
            database.close();
        }
    }

    public final SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }
}
