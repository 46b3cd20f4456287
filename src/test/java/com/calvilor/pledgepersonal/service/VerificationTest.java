/*
 * Each test gets a company server started before it, and has the app's services and the server
 * stopped after it. The verify helper opens StartServiceActivity on a phone number and clicks
 * Verify. AppHost.waitFor then polls for the result dialog or a broadcast. One test clears the
 * static settings on AssociatePledgeActivity and builds a fresh AppService to see them restored.
 * Other tests call transactions directly against loopback, or parse XML through
 * DomainObject.fromXML.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.calvilor.domain.DomainObject;
import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.domain.ServerProperties;
import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.AssociatePledgeActivity;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.StartServiceActivity;
import com.calvilor.server.CompanyServer;
import com.calvilor.transaction.ErrorMessageException;
import com.calvilor.transaction.GetUserByPhoneNumberTransaction;
import com.calvilor.transaction.ReportEventTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Verify on the main screen asks the company server (the stand-in on loopback) for
 * the user with this phone's number; a known user's settings are persisted and applied.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

	/**
	 * A fresh server per test, from startServer.
	 */
	CompanyServer server;

	@Before
	public void startServer() throws Exception {
		server = AppHost.startCompanyServer();
	}

	@After
	public void stopServer() {
		// App services are stopped before the server goes down.
		AppHost.stopServices();
		server.stop();
	}

	/** Opens the app on this phone number and presses Verify. */
	static StartServiceActivity verify(String phoneNumber) throws Exception {
		StartServiceActivity main = AppHost.openApp(phoneNumber);
		main.findViewById(R.id.buttonVerify).performClick();
		return main;
	}

	/**
	 * Returns false while no alert dialog exists, so waitFor keeps polling; the message must match
	 * in full.
	 */
	private boolean dialogSays(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && message.equals(shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aKnownNumberIsVerified() throws Exception {
		// A number the server knows.
		final StartServiceActivity main = verify("15551234567");
		AppHost.waitFor(() -> dialogSays("You have been verified"));

		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewVerified).getVisibility());
		// Verification leaves a file behind, which the restart path can read.
		assertTrue(new File(StartServiceActivity.VERIFIED_FILENAME).exists());
	}

	@Test
	public void anUnknownNumberFails() throws Exception {
		// A number the server does not know.
		verify("15550009999");
		// Waits for the failure broadcast, not for a dialog.
		AppHost.waitFor(() -> AppHost.sent(AppService.BROADCAST_ACTION_VERIFICATION_FAILED));
		// The success dialog must not be the latest one shown.
		assertTrue(!dialogSays("You have been verified"));
	}

	@Test
	public void theUsersSettingsApplyAfterVerifyAndAgainAfterARestart() throws Exception {
		verify("15557654321");
		AppHost.waitFor(() -> dialogSays("You have been verified"));
		// The delta is 0, so speedLimit must be exactly 25.0.
		assertEquals(25.0f, AssociatePledgeActivity.anOrganizationCustomization.speedLimit, 0);
		assertTrue(AssociatePledgeActivity.thePledgeFeatures.isHangup);

		// Clearing both statics means the checks after the restart can only pass if AppService
		// reloads them itself.
		AssociatePledgeActivity.anOrganizationCustomization = null;
		AssociatePledgeActivity.thePledgeFeatures = null;
		// create() runs only onCreate, which must restore the saved settings.
		ServiceController<AppService> restarted = Robolectric.buildService(AppService.class).create();
		AppService service = restarted.get();

		assertEquals(25.0f, AssociatePledgeActivity.anOrganizationCustomization.speedLimit, 0);
		assertTrue(AssociatePledgeActivity.thePledgeFeatures.isHangup);
		// The user's settings carry two time fences.
		assertEquals(2, service.timeFenceList.size());
		assertTrue(service.whiteListPhoneNumbers.hasPhoneNumbers());
		assertTrue(service.getOrganizationCustomization().policyURL.endsWith("/driving-policy.html"));
	}

	@Test(expected = ErrorMessageException.class)
	public void aServerThatCannotBeReachedIsAnErrorNotAnEmptyAnswer() throws Exception {
		// Port 1 on loopback is expected to be unreachable; execute must throw
		// ErrorMessageException rather than return an empty answer.
		new GetUserByPhoneNumberTransaction(new ServerProperties("127.0.0.1", "1"), "15551234567").execute();
	}

	@Test
	public void aValueOutsideAsciiReachesTheServerAsSent() throws Exception {
		// The user id has characters outside ASCII; the port is the running server's, so the
		// request reaches it.
		new ReportEventTransaction(new ServerProperties("127.0.0.1", String.valueOf(server.getPort())), "zoë.łukasz",
				"15551234567", ReportEventTransaction.UNLOCK).execute();
		// Takes the first request recorded for ReportEventServlet and compares its userid with
		// what was sent.
		assertEquals("zoë.łukasz", server.requests().stream().filter(r -> "ReportEventServlet".equals(r.get("servlet"))).findFirst().get().get("userid"));
	}

	@Test
	public void settingsWithAnEmptyNumberApplyAndSettingsCutShortAreNone() {
		// maxSpeedLimit and useIONDashCam are empty elements, yet speedLimit is still read as 25.
		OrganizationCustomization org = (OrganizationCustomization) DomainObject.fromXML("<?xml version=\"1.0\"?><orgCustomize>"
				+ "<maxSpeedLimit></maxSpeedLimit><useIONDashCam></useIONDashCam><speedLimit>25</speedLimit></orgCustomize>");
		assertEquals(25.0f, org.speedLimit, 0);
		// The XML stops before its closing tags, so parsing gives null rather than a partial
		// object.
		assertNull(DomainObject.fromXML("<?xml version=\"1.0\"?><pledgefeatures><orgKey>12</orgKey><hangup>1"));
	}
}
