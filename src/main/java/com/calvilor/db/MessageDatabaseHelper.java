/*
 * Defines the messages table schema, with its column names shared with MessageDataSource, and
 * manages the on-device database file. The constructor ignores its name, factory and version
 * arguments and always opens message_calvilor.db at version 2. onCreate builds the table on first
 * use. onUpgrade drops and recreates it whenever the stored version is lower, so every existing
 * message is lost.
 */
package com.calvilor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageDatabaseHelper extends SQLiteOpenHelper {

    public static final String MESSAGE_TABLE = "messages";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_ADDRESS = "address";
    public static final String MESSAGE_TEXT = "message_text";
    public static final String MESSAGE_DATETIME = "message_date";
    public static final String MESSAGE_DISPLAYED = "message_displayed";
    public static final String MESSAGE_FROM_CONTACT = "from_contact";

    private static final String DATABASE_NAME = "message_calvilor.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which deletes all stored rows.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_CREATE_MESSAGE_TABLE = "create table " + MESSAGE_TABLE + "("
            + MESSAGE_ID + " integer primary key autoincrement, "
            + MESSAGE_TEXT + " text,"
            + MESSAGE_ADDRESS + " text,"
            + MESSAGE_DATETIME + " integer,"
            + MESSAGE_DISPLAYED + " integer,"
            + MESSAGE_FROM_CONTACT + " text);";

    public MessageDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        // For example, MessageDataSource passes null, null, 0, yet the helper still opens
        // message_calvilor.db at version 2.
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_MESSAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Log the version upgrade.
        if (newVersion > oldVersion) {
            Log.w("Pledge", "Pledge Upgrading database from version " +
                    oldVersion + " to " +
                    newVersion + ", which will destroy all old data");
            // IF EXISTS keeps the drop from failing when the table is absent, before onCreate
            // rebuilds it empty.
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE);

            onCreate(db);
        }
    }
}
