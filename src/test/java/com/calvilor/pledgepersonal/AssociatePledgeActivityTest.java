/*
 * Checks the block screen's not-driving picker: after the wheel is moved and the dialog cancelled,
 * reopening it and confirming untouched must broadcast the override-block action with the first
 * minute entry and notdriving "1".
 */
package com.calvilor.pledgepersonal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.NumberPicker;

import com.calvilor.pledgepersonal.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AssociatePledgeActivityTest {

	/**
	 * Clicking Not driving builds the picker, taken here as the latest alert dialog.
	 */
	private AlertDialog openNotDrivingPicker(AssociatePledgeActivity blockScreen) {
		blockScreen.findViewById(R.id.buttonNotDriving).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theNotDrivingPickerSendsTheEntryShownAfterAnEarlierScrollAndBack() {
		Intent intent = new Intent();
		// Extras minute1..minute6 hold "10".."60", so the expected "10" is minute1's value.
		for (int i = 1; i <= 6; i++)
			intent.putExtra("minute" + i, String.valueOf(i * 10));
		AssociatePledgeActivity blockScreen = Robolectric.buildActivity(AssociatePledgeActivity.class, intent).setup().get();

		AlertDialog picker = openNotDrivingPicker(blockScreen);
		NumberPicker wheel = picker.findViewById(R.id.NumberPickerMinutes);
		// Only the change listener hears a move to value 3; the wheel's own value is not set.
		shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, 0, 3);
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs what the cancel posted before the picker opens again.
		ShadowLooper.idleMainLooper();

		openNotDrivingPicker(blockScreen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The list is copied first; findFirst().get() fails the test when no such broadcast was
		// sent.
		Intent unlock = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
				.filter(i -> AppService.BROADCAST_ACTION_OVERRIDE_BLOCK_UI.equals(i.getAction())).findFirst().get();
		assertEquals("10", unlock.getStringExtra("minutes"));
		assertEquals("1", unlock.getStringExtra("notdriving"));
	}
}
