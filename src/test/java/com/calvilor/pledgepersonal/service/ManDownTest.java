/*
 * Tests the man-down flow from the main screen. Confirming in the dialog reports a mandown event
 * for the phone to the company server and starts a call to 911. A local company server runs around
 * each test.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.StartServiceActivity;
import com.calvilor.server.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * Man down, once confirmed in its dialog, is reported to the company server and dials 911.
 */
@RunWith(RobolectricTestRunner.class)
public class ManDownTest {

	CompanyServer server;

	@Before
	public void startServer() throws Exception {
		server = AppHost.startCompanyServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void confirmedManDownIsReportedAndDials911() throws Exception {
		StartServiceActivity main = AppHost.openApp("15550001111");
		// Clears the starts from opening the app, so only the starts after the confirmation are
		// searched.
		Driving.startedActivities();

		main.confirmManDown();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button queued on the main looper before the test waits on the
		// server.
		ShadowLooper.idleMainLooper();

		// The report has to come through ReportEventServlet with the mandown event and the opened
		// phone's number.
		AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> "ReportEventServlet".equals(r.get("servlet"))
				&& "mandown".equals(r.get("evt")) && "15550001111".equals(r.get("ph"))));
		assertTrue(Driving.startedActivities().stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction())
				&& Uri.parse("tel:911").equals(i.getData())));
	}
}
