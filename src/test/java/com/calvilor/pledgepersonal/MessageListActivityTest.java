/*
 * Checks the messages list end to end: messages stored through MessageDataSource, Display messages
 * opening MessageListActivity, newest first, an address click opening a maps URL, and a refresh
 * broadcast adding a later message to the same adapter.
 */
package com.calvilor.pledgepersonal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.calvilor.db.Message;
import com.calvilor.db.MessageDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

	/**
	 * Each call opens, inserts through and closes its own data source.
	 */
	static void insert(String text, String address) throws InterruptedException {
		MessageDataSource datasource = new MessageDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		datasource.insert(text, "Dispatch", address);
		datasource.close();
		Thread.sleep(5); // distinct message_date values, so newest first is well defined
	}

	@Test
	public void displayMessagesListsNewestFirstAndARefreshShowsANewMessage() throws Exception {
		insert("Pick up at the depot", "12 Main St");
		insert("Call the office", null);
		// Marks the EULA as accepted before, as AppHost.openApp does.
		new File(StartServiceActivity.EULA_ACCEPTED).createNewFile();
		StartServiceActivity start = Robolectric.buildActivity(StartServiceActivity.class).setup().get();

		start.findViewById(R.id.buttonDisplayMessages).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		// Resolving through the package manager accepts the intent whether or not it names its
		// class.
		assertEquals(MessageListActivity.class.getName(),
				start.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
		ListAdapter adapter = list.getListAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("Call the office", ((Message) adapter.getItem(0)).getMessageText());

		// Row 1 is the older message, the only one with an address; its spaces appear as %20 in
		// daddr.
		adapter.getView(1, null, new FrameLayout(list)).findViewById(R.id.address).performClick();
		Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://maps.google.com/maps?f=d&hl=en&saddr=&daddr=12%20Main%20St", maps.getDataString());

		insert("Road closed", null);
		list.sendBroadcast(new Intent(MessageListActivity.BROADCAST_ACTION_REFRESH_MESSAGE_LIST));
		// The refresh broadcast is delivered only when the main looper runs; the adapter fetched
		// before must then hold three rows.
		ShadowLooper.idleMainLooper();
		assertEquals(3, adapter.getCount());
		assertEquals("Road closed", ((Message) adapter.getItem(0)).getMessageText());
	}
}
