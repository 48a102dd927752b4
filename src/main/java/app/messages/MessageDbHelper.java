/*
 * Creates and versions the SQLite database file holding the message table, and exposes its column
 * names for MessageDao. The table is created from DATABASE_CREATE on first open and dropped and
 * rebuilt on any version change.
 */
package app.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper {

  public static String TABLE_NAME = "message_main";

  // Column names
  public static final String COLUMN_ID = "_id";
    public static final String UUID = "_uuid";
  public static final String CONTACT_UUID = "_contact_uuid";
  public static final String SENDER = "_sender";
  public static final String CREATED = "_created";
  public static final String MESSAGE = "_message";
  public static final String EPHEMERAL = "_ephemeral";
  public static final String DATE_SENT = "_date_sent";
  public static final String DATE_RECEIVED = "_date_received";
  public static final String DATE_READ = "_date_read";
  public static final String TYPE = "_type";


  // Database creation sql statement
  public static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
      + COLUMN_ID + " integer primary key autoincrement, "
      + UUID + " text not null    default '', "
      + CONTACT_UUID + " text not null    default '', "
      + SENDER + " integer          default 0, "
      + CREATED + " integer          default 0, "
      + MESSAGE+ " text not null    default '', "
      + EPHEMERAL + " integer          default 0, "
      + DATE_SENT + " integer          default 0, "
      + DATE_RECEIVED + " integer          default 0, "
      + DATE_READ + " integer          default 0, "
      + TYPE + " text not null    default ''); ";


  public MessageDbHelper(Context context) {
    // Database file "ms.pf" at schema version 3, kept apart from the contacts file.
    super(context, "ms.pf", null, 3);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Recreating after the drop leaves the table empty, so every stored message is lost on a
    // version change.
    db.execSQL("DROP TABLE IF EXISTS " + "message_main");
    db.execSQL(DATABASE_CREATE);
  }

}
