/*
 * Checks that a row view that MessageArrayAdapter reuses for a message without an address shows no
 * address text and carries no tag left from the message shown before.
 */
package com.calvilor.pledgepersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvilor.db.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageArrayAdapterTest {

	@Test
	public void aRecycledRowShowsNoAddressOfThePreviousMessage() {
		ArrayList<Message> messages = new ArrayList<Message>();
		messages.add(new Message(1, "Pick up at the depot", "Dispatch", 2000, 0));
		messages.get(0).setAddress("12 Main St");
		messages.add(new Message(2, "Call the office", "Dispatch", 1000, 0));
		MessageArrayAdapter adapter = new MessageArrayAdapter(RuntimeEnvironment.getApplication(),
				R.layout.message_list_item, messages);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

		// A null convertView makes the adapter build a fresh row, filled with the first message's
		// address.
		View row = adapter.getView(0, null, parent);
		assertEquals("12 Main St", ((TextView) row.findViewById(R.id.address)).getText().toString());
		// Passing that row back as convertView has the adapter reuse it for the second message,
		// which never had setAddress called.
		row = adapter.getView(1, row, parent);
		assertEquals("", ((TextView) row.findViewById(R.id.address)).getText().toString());
		assertNull(row.findViewById(R.id.address).getTag());
	}
}
