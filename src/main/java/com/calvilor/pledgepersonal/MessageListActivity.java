/*
 * Lists all stored messages and keeps the list current while visible. onCreate loads messages from
 * the database into a list shared with MessageArrayAdapter. A receiver, registered in onResume and
 * removed in onPause, handles two broadcasts: one closes the screen, the other reloads the
 * messages and notifies the adapter. Broadcasts sent while the screen is paused are not received.
 */
package com.calvilor.pledgepersonal;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ListView;

import com.calvilor.db.Message;
import com.calvilor.db.MessageDataSource;
import com.calvilor.domain.DumpLogger;

import java.util.ArrayList;

public class MessageListActivity extends ListActivity {

	public static String BROADCAST_ACTION_HIDE_MESSAGE_LIST = "com.calvilor.pledge.HIDE_MESSAGE_LIST";
	public static String BROADCAST_ACTION_REFRESH_MESSAGE_LIST = "com.calvilor.pledge.REFRESH_MESSAGE_LIST";
	public static final String TAG = "Associate Pledge";

	MessageListActivity me = this;

	ArrayList<Message> messages = new ArrayList<Message>();
	MessageArrayAdapter adapter;
	MessageDataSource datasource = new MessageDataSource(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mesage_list);

		// The adapter keeps the list it is given, so getAllMessages refills that same list rather
		// than replacing it.
		this.getAllMessages();
		adapter = new MessageArrayAdapter(this.getApplicationContext(),
				R.layout.message_list_item, messages);
		setListAdapter(adapter);

		ListView listView = getListView();
		listView.setItemsCanFocus(true);
	}

	public void getAllMessages() {

		try {

			this.datasource.open();
			// Clearing before addAll makes a reload replace the rows instead of appending
			// duplicates.
			this.messages.clear();
			this.messages.addAll(this.datasource.selectAllMessages());

		} catch (SQLException e) {

			this.log("MessageListActivity. Exception getting messages from DB: "
					+ e.getMessage());
			// On a database error the list is emptied, so the screen shows no rows rather than a
			// partial load.
			this.messages.clear();

		} finally {

			// Closed in finally, so the source is released after success or an SQLException; other
			// exceptions still propagate, but only after the close.
			this.datasource.close();
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mesage_list, menu);
		return true;
	}

	/**
	 * Log the parameter and also send it to the DumpLogger.
	 * 
	 * @param s
	 */
	private void log(String s) {
		Log.i(MessageListActivity.TAG, s);
		DumpLogger.log(s);
	}

	public void onResume() {

		log("onResume");
		IntentFilter filter = new IntentFilter();
		filter.addAction(MessageListActivity.BROADCAST_ACTION_HIDE_MESSAGE_LIST);
		filter.addAction(MessageListActivity.BROADCAST_ACTION_REFRESH_MESSAGE_LIST);
		// Paired with unregisterReceiver in onPause, so the receiver is registered once for each
		// resume.
		registerReceiver(receiver, filter);

		super.onResume();
	}

	protected void onPause() {

		log("onPause");
		unregisterReceiver(receiver);
		super.onPause();

	}

	// ===========================================================
	// BROADCAST RECEIVER SHARE EVENTS WITH THE SERVICE
	// ===========================================================

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Actions are compared ignoring case; a null action matches neither branch and is
			// ignored.
			if ((action != null)
					&& (action
							.equalsIgnoreCase(MessageListActivity.BROADCAST_ACTION_HIDE_MESSAGE_LIST))) {
				me.finish();
			}
			else if ((action != null)
					&& (action
							.equalsIgnoreCase(MessageListActivity.BROADCAST_ACTION_REFRESH_MESSAGE_LIST))) {
				// The reload runs in onReceive on the main thread, and notifyDataSetChanged then
				// redraws from the refilled list.
				me.getAllMessages();
				adapter.notifyDataSetChanged();
			}

		}
	};

}
