package com.calvilor.pledgepersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.calvilor.pledgepersonal.service.AppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartServiceActivityTest {

	@Before
	public void firstStart() {
		new File(StartServiceActivity.EULA_ACCEPTED).delete();
	}

	@Test
	public void agreeingToTheEulaStartsAppService() throws Exception {
		Robolectric.buildActivity(StartServiceActivity.class).setup();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(new File(StartServiceActivity.EULA_ACCEPTED).exists());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AppService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void refusingTheEulaFinishesWithoutStartingAnything() {
		StartServiceActivity activity = Robolectric.buildActivity(StartServiceActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(activity.isFinishing());
		assertTrue(!new File(StartServiceActivity.EULA_ACCEPTED).exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
