/*
 * Reads and writes rows of the messages table through a writable SQLiteDatabase obtained from
 * MessageDatabaseHelper. open() must run before insert, select or update, since the database field
 * stays null until then. insert stamps the current time and marks the row as not displayed.
 * selectAllMessages returns rows newest first, and updateMessageDisplayed toggles the displayed
 * flag by id.
 */
package com.calvilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

public class MessageDataSource {

    private SQLiteDatabase database = null;
    private MessageDatabaseHelper dbHelper;

    public MessageDataSource(Context context) {
        // The helper ignores these arguments and always uses its own file name and version.
        dbHelper = new MessageDatabaseHelper(context, null,null,0);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
        database.close();
    }

    /**
     * insert a new record.
     */
    public void insert(String text, String fromContact, String sentToContact) {

        // Stored as epoch milliseconds so the descending sort orders rows by time.
        long messageDate = new Date().getTime();

        ContentValues values = new ContentValues();
        values.put(MessageDatabaseHelper.MESSAGE_TEXT, text);
        values.put(MessageDatabaseHelper.MESSAGE_FROM_CONTACT, fromContact);
        values.put(MessageDatabaseHelper.MESSAGE_DATETIME, messageDate);
        values.put(MessageDatabaseHelper.MESSAGE_DISPLAYED, 0);
        // A null recipient leaves the address column NULL, and selectAllMessages then skips
        // setAddress for that row.
        if (sentToContact != null) {
            values.put(MessageDatabaseHelper.MESSAGE_ADDRESS, sentToContact);
        }

        database.insert(MessageDatabaseHelper.MESSAGE_TABLE, null, values);

    }



    public ArrayList<Message> selectAllMessages()
    {
        ArrayList<Message> messageList = new ArrayList<Message>();

        // Column order here must match the index-based getters below, 0 through 5.
        String sql = "select message_id,message_text,message_date,from_contact,message_displayed,address from " + MessageDatabaseHelper.MESSAGE_TABLE
            + " order by " + MessageDatabaseHelper.MESSAGE_DATETIME + " desc";

        Cursor c = database.rawQuery(sql,null);

        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        c.moveToFirst();
        while(c.isAfterLast() == false)
        {
            long message_id = c.getLong(0);
            String message_text = c.getString(1);
            long message_date = c.getLong(2);

            String from_contact = c.getString(3);
            int messageDisplayedInt = c.getInt(4);
            String address = c.getString(5);
            // The constructor takes from_contact before the date, unlike the column order.
            Message msg = new Message(message_id,message_text, from_contact,message_date, messageDisplayedInt);
            if ( address != null){
                msg.setAddress(address);
            }
            messageList.add(msg);
            c.moveToNext();
        }
        c.close();
        return messageList;
    }


    public void updateMessageDisplayed(long messageId, boolean isDisplayed)
    {
        int messageDisplayed = 0;
        if(isDisplayed)
        {
            messageDisplayed = 1;
        }

        ContentValues values = new ContentValues();
        values.put(MessageDatabaseHelper.MESSAGE_DISPLAYED, messageDisplayed);

        // The id is a long, so concatenating it yields a plain numeric match such as
        // message_id=42.
        String where = MessageDatabaseHelper.MESSAGE_ID + "=" + messageId;

        database.update(MessageDatabaseHelper.MESSAGE_TABLE,values,where,null);

    }

}
