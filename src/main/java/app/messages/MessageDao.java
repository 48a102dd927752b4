/*
 * Stores messages in a local SQLite table through MessageDbHelper, mapping Message objects to
 * rows. insertMessage encrypts the text with SpeechCodec under the PrefsConfig session, and
 * listMessagesByContact decrypts it after readMessage maps each row. Each write method opens the
 * database, runs one statement and closes it. markAsRead stamps a read time onto a contact's
 * unread messages of one sender flag.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import speech.codec.PrefsConfig;
import speech.codec.SpeechCodec;

public class MessageDao {
	public MessageDbHelper dbHelper;
	/**
	 * Interned literal, so this is the same monitor object ContactDao locks on.
	 */
	public String lockObject = "lock";

	public MessageDao(Context context) {
		dbHelper = new MessageDbHelper(context);

	}

    /**
     * Insert a new message for a contact.
     */
    public boolean insertMessage(Message message) {
        SQLiteDatabase database = getWritableDb();


        // The TYPE column is declared not null, so a null type is replaced before the insert.
        if (message.type == null){message.type="UNSPECIFIED";}

        // The caller's Message is changed in place and holds the encrypted text after the call.
        message.text = SpeechCodec.encryptString(PrefsConfig.loadSession(),message.text);


        ContentValues values = new ContentValues();
        values.put(MessageDbHelper.UUID, message.uuid);
        values.put(MessageDbHelper.CONTACT_UUID, message.contactUuid);
        values.put(MessageDbHelper.SENDER, (message.sender ? 1 : 0));
        values.put(MessageDbHelper.CREATED, message.created);
        values.put(MessageDbHelper.MESSAGE, message.text);
        values.put(MessageDbHelper.EPHEMERAL, (message.ephemeral ? 1 : 0));
        values.put(MessageDbHelper.DATE_SENT, message.dateSent);
        values.put(MessageDbHelper.DATE_RECEIVED, message.dateReceived);
        values.put(MessageDbHelper.DATE_READ, message.dateRead);
        values.put(MessageDbHelper.TYPE, message.type);

        long insertId = database.insert("message_main", null, values);

        if (database.isOpen()) {
            database.close();
        }

        return (insertId > 0);
	}

    /**
     * On no match moveToFirst fails and readMessage sees a count of 0, so an empty Message comes
     * back; the text is returned as stored, without the decryption listMessagesByContact applies.
     */
    public Message getMessage(String uuid){
        SQLiteDatabase database = getReadableDb();

        String selection = MessageDbHelper.UUID + " =?";

        Cursor cursor = database.query("message_main",
                null, selection, new String[]{uuid}, null, null,
                null);


        
        if(cursor != null){
            cursor.moveToFirst();
            Message message = readMessage(cursor);
            cursor.close();
            return message;
        }else{
            return new Message();
        }
        
    }

    /**
     * List all messages for a contact.
     */
    public List<Message> listMessagesByContact(String contactUuid) {
        // No sort order is passed, so the row order is whatever SQLite returns.
        synchronized (lockObject) {
            SQLiteDatabase database = getReadableDb();
            List<Message> output = new ArrayList<Message>();

            String selection = MessageDbHelper.CONTACT_UUID + " =?";

            Cursor cursor = database.query("message_main",
                    null, selection, new String[]{contactUuid}, null, null,
                    null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Message message = readMessage(cursor);

                message.text = SpeechCodec.decryptString(PrefsConfig.loadSession(),message.text);

                output.add(message);
                cursor.moveToNext();
            }

            cursor.close();

            if (database.isOpen()) {
                database.close();
            }

            return output;
        }
    }

	public void clearMessages() {
		synchronized (lockObject) {
			SQLiteDatabase database = getWritableDb();

			database.delete("message_main", null, null);
			
			if (database.isOpen()) {
	            database.close();
	        }
		}
		
	}

	/**
	 * Delete all messages from a single contact.
	 */
	public boolean deleteMessagesByContact(String contactUuid) {
		SQLiteDatabase database = getWritableDb();

		String where = MessageDbHelper.CONTACT_UUID + "=?";
		String[] whereArgs = { contactUuid };

		int numDeleted = database.delete("message_main", where,
				whereArgs);

		if (database.isOpen()) {
            database.close();
        }

		return numDeleted > 0;
	}


	/**
	 * Read a Message from a cursor.
	 */
	public final Message readMessage(Cursor cursor) {
		Message outMessage = new Message();

		if (cursor != null && cursor.getCount() > 0) {
			try {
				outMessage.rowId = cursor.getInt(cursor
						.getColumnIndex(MessageDbHelper.COLUMN_ID));
				outMessage.uuid = cursor.getString(cursor
						.getColumnIndex(MessageDbHelper.UUID));
				outMessage.contactUuid = cursor.getString(cursor
						.getColumnIndex(MessageDbHelper.CONTACT_UUID));
				outMessage.sender = cursor.getInt(cursor
						.getColumnIndex(MessageDbHelper.SENDER)) == 1;
				outMessage.created = cursor.getInt(cursor
						.getColumnIndex(MessageDbHelper.CREATED));
				outMessage.text = cursor.getString(cursor
						.getColumnIndex(MessageDbHelper.MESSAGE));
				outMessage.ephemeral = cursor.getInt(cursor
						.getColumnIndex(MessageDbHelper.EPHEMERAL)) == 1;
				outMessage.dateSent = cursor.getInt(cursor
						.getColumnIndex(MessageDbHelper.DATE_SENT));
				outMessage.dateReceived= cursor.getInt(cursor
						.getColumnIndex(MessageDbHelper.DATE_RECEIVED));
                outMessage.dateRead= cursor.getInt(cursor
                        .getColumnIndex(MessageDbHelper.DATE_READ));
				outMessage.type = cursor.getString(cursor
						.getColumnIndex(MessageDbHelper.TYPE));

			} catch (Exception e) {
				e.printStackTrace();
				return new Message();

			}
		}

		return outMessage;
	}

    /**
     * dateRead is stored as the read time, and only rows still at 0 are changed. A row's first
     * read time is never overwritten, and passing 0 leaves rows looking unread.
     */
    public boolean markAsRead(String contactUuid, int dateRead, boolean sender) {
		SQLiteDatabase database = getWritableDb();
        String senderString;

        // Only unread messages with the opposite sender flag are updated
        if (sender){
            senderString = "0";
        } else {
            senderString = "1";
        }

        ContentValues values = new ContentValues();
        values.put(MessageDbHelper.DATE_READ, dateRead);

        // For example markAsRead(c, 500, true) sets dateRead to 500 on rows of contact c with
        // _sender 0 and _date_read 0, and returns true if at least one row changed.
        String where = MessageDbHelper.SENDER + " = ? AND " + MessageDbHelper.CONTACT_UUID + " = ? AND " + MessageDbHelper.DATE_READ + " =0";
        String[] whereArgs = { senderString,contactUuid };

        int numUpdated = database.update("message_main", values,where,whereArgs);

		if (database.isOpen()) {
            database.close();
        }

		return numUpdated >= 1;
	}

	public final SQLiteDatabase getWritableDb() {
		return dbHelper.getWritableDatabase();
	}

    public final SQLiteDatabase getReadableDb() {
        return dbHelper.getReadableDatabase();
    }
}
