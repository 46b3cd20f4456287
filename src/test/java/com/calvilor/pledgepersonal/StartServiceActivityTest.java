/*
 * Tests the app's entry activity around its EULA gate. Accepting the EULA writes the acceptance
 * file, starts AppService and lays out the main screen in the same session. Refusing it finishes
 * the activity and starts no service. A launch that has already been accepted, on a device
 * reporting an empty line number, shows the no-SIM row in place of the QR code. Each test begins
 * with the acceptance file deleted, so the dialog appears unless the test recreates the file
 * before building the activity.
 */
package com.calvilor.pledgepersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.calvilor.pledgepersonal.service.AppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartServiceActivityTest {

	@Before
	public void firstStart() {
		// File.delete returns false, without error, when the file is absent. This works whether or
		// not an earlier test accepted.
		new File(StartServiceActivity.EULA_ACCEPTED).delete();
	}

	@Test
	public void agreeingToTheEulaStartsAppService() throws Exception {
		StartServiceActivity activity = Robolectric.buildActivity(StartServiceActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the button click left queued on the main looper, so its effects exist
		// before the assertions read them.
		ShadowLooper.idleMainLooper();

		assertTrue(new File(StartServiceActivity.EULA_ACCEPTED).exists());
		// getNextStartedService returns the oldest service start Robolectric recorded, or null
		// when there is none. A null would fail on the next line.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AppService.class.getName(), started.getComponent().getClassName());
		// the main screen is set up in this first session too: no man down button for this user
		assertEquals(View.GONE, activity.findViewById(R.id.buttonManDown).getVisibility());
	}

	@Test
	public void aGarminDeviceWithAnEmptyLineNumberShowsTheNoSimRow() throws Exception {
		// With the marker present before setup, the activity goes past the EULA check without a
		// dialog.
		new File(StartServiceActivity.EULA_ACCEPTED).createNewFile();
		// The manufacturer and the empty number are both set before the activity is built, because
		// setup is when the rows' visibility is decided.
		ShadowBuild.setManufacturer("Garmin");
		AppHost.setPhoneNumber("");
		StartServiceActivity activity = Robolectric.buildActivity(StartServiceActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutNoSIM).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutQRCode).getVisibility());
	}

	@Test
	public void refusingTheEulaFinishesWithoutStartingAnything() {
		StartServiceActivity activity = Robolectric.buildActivity(StartServiceActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(activity.isFinishing());
		// The file's absence shows the negative button recorded no acceptance.
		assertTrue(!new File(StartServiceActivity.EULA_ACCEPTED).exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
