/*
 * Creates and versions the SQLite database file that holds the contacts table, and exposes its
 * column names for ContactDao. The table is built from DATABASE_CREATE on first open, and any
 * version change drops and rebuilds it.
 */
package app.contacts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactDbHelper extends SQLiteOpenHelper {

    public static String TABLE_NAME = "contacts_main";

    // Column names
    public static final String COLUMN_ID = "_id";
    public static final String UUID = "_uuid";
    public static final String USERNAME = "_username";
    public static final String PUSH_TOKEN = "_pushtoken";
    public static final String VOIP_TOKEN = "_voiptoken";
    public static final String SCK = "_sck";
    public static final String SCK_COUNTER = "_sck_counter";
    public static final String RCK = "_rck";
    public static final String RCK_COUNTER = "_rck_counter";
    public static final String EPHEMERAL = "_ephemeral";
    public static final String TYPE = "_type";

    public static final String LATEST_ACTIVITY = "_latest_activity";

    public static final String CREATED = "_created";

    // Database creation sql statement
    public static final String DATABASE_CREATE =
            "CREATE TABLE "
            + TABLE_NAME
            + " ("
            + COLUMN_ID
            + " integer primary key autoincrement, "
            + UUID
            + " text not null    default '', "
            + USERNAME
            + " text             default '_unknown_', "
            + PUSH_TOKEN
            + " text             default '', "
            + VOIP_TOKEN
            + " text             default '', "
            + SCK
            + " text not null    default '', "
            + SCK_COUNTER
            + " integer          default 0, "
            + RCK
            + " text not null    default '', "
            + RCK_COUNTER
            + " integer          default 0, "
            + EPHEMERAL
            + " integer          default 0, "
            + TYPE
            + " text             default '',"
            + LATEST_ACTIVITY
            + " integer          default 0, "
            + CREATED
            + " integer          default 0); ";

    public ContactDbHelper(Context context) {
        // Database file "com.pf" at schema version 8; opening it with a different stored version
        // runs onUpgrade.
        super(context, "com.pf", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Dropping before recreating empties the table, so all stored contacts are lost on each
        // version change.
        db.execSQL("DROP TABLE IF EXISTS " + "contacts_main");
        db.execSQL(DATABASE_CREATE);
    }

}
