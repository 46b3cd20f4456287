/*
 * Exercises AppService's handling of commands: a message stored in the message database, a health
 * request and a driving-status request answered to the server, tracking that posts locations, the
 * uninstall screen, a warning whose audio falls back to the built-in sound, and the organisation's
 * policy with its acceptance report. A local company server starts before each test, and both it
 * and the services stop afterwards. Some tests go through verification so AppService polls the
 * server. Others start AppService directly and call handleCommand. The helpers request and started
 * search what the server received and which activities were launched. started consumes recorded
 * starts, so the order of its calls matters.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.TextView;

import com.calvilor.db.MessageDataSource;
import com.calvilor.domain.DomainObject;
import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.MessageListActivity;
import com.calvilor.pledgepersonal.NotificationActivity;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.UninstallActivity;
import com.calvilor.safecomm.SafeCommMessage;
import com.calvilor.server.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dispatcher commands, the org's policy and the device's status, against the company-server
 * stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

	Application app = RuntimeEnvironment.getApplication();
	CompanyServer server;

	@Before
	public void startServer() throws Exception {
		server = AppHost.startCompanyServer();
	}

	@After
	public void stopServer() {
		AppHost.stopServices();
		server.stop();
	}

	private void verified(String phoneNumber) throws Exception {
		// Verification is complete only once the success broadcast is seen, so commands are not
		// expected before AppService has the verified number.
		VerificationTest.verify(phoneNumber);
		AppHost.waitFor(() -> AppHost.sent(AppService.BROADCAST_ACTION_VERIFICATION_SUCCESSFUL));
	}

	private Map<String, String> request(String key, String value) {
		// Returns the first request whose value under key equals value, or null. Calling
		// value.equals keeps requests that lack the key from matching.
		return server.requests().stream().filter(r -> value.equals(r.get(key))).findFirst().orElse(null);
	}

	private Intent started(Class<?> activity) {
		Intent intent;
		// Pops recorded activity starts until it finds one for the given class, so starts before
		// it are discarded. Returns null once none remain. A start without a component is skipped.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	@Test
	public void aQueuedMessageIsStoredAndTheMessagesListRefreshed() throws Exception {
		// The queued XML escapes the ampersand and the quotes. The assertion below expects the
		// stored address unescaped.
		server.queueCommand("15551234567", "<msg><addr>Smith &amp; Sons, 12 &quot;Main&quot; St</addr></msg>");
		verified("15551234567");
		AppHost.waitFor(() -> AppHost.sent(MessageListActivity.BROADCAST_ACTION_REFRESH_MESSAGE_LIST));

		MessageDataSource messages = new MessageDataSource(app);
		messages.open();
		// get(0) expects this message to be the first the database returns.
		assertEquals("Smith & Sons, 12 \"Main\" St", messages.selectAllMessages().get(0).getAddress());
		messages.close();
	}

	@Test
	public void aHealthRequestIsAnsweredWithTheDevicesHealth() throws Exception {
		verified("15550001111"); // the data file queues a health request for this phone
		AppHost.waitFor(() -> request("rt", "health") != null);

		String health = request("rt", "health").get("body");
		assertTrue(health.startsWith("<health><ph>15550001111</ph>"));
		assertTrue(health.contains("<speedLimit>10</speedLimit>"));
	}

	@Test
	public void eachOtherCommandGetsItsAnswer() throws Exception {
		AppHost.setPhoneNumber("15551234567");
		// Started without verification, so each command is handed to handleCommand directly rather
		// than through polling.
		AppService service = AppHost.startAppService().get();

		service.handleCommand(DomainObject.fromXML("<msg><uninstall>1</uninstall></msg>"));
		assertTrue(started(UninstallActivity.class) != null);

		// 250 is far over the speed limit, so the driving status built next reports blocking.
		service.speedChanged(250);
		service.handleCommand(DomainObject.fromXML("<getDrivingStatus></getDrivingStatus>"));
		assertTrue(request("rt", "drivingstatus").get("body").contains("<blocking>1</blocking>"));

		// Tracking is turned on before the location changes. The body below shows the two doubles
		// as Java prints them, 40.5 and -75.25.
		service.handleCommand(DomainObject.fromXML("<track><on>1</on></track>"));
		service.locationChanged(40.5, -75.25);
		AppHost.waitFor(() -> request("rt", "location") != null);
		assertEquals("<loc><lat>40.5</lat><lon>-75.25</lon></loc>", request("rt", "location").get("body"));

		service.handleCommand(DomainObject.fromXML("<cmd op='GL'></cmd>"));
		// The GL op is checked only by an upload request reaching the server.
		AppHost.waitFor(() -> request("servlet", "UploadDump.aspx") != null);
	}

	@Test
	public void aWarningWhoseAudioCannotBePreparedPlaysTheBuiltInSound() throws Exception {
		AppHost.setPhoneNumber("15551234567");
		AppService service = AppHost.startAppService().get();
		service.thePledgeFeatures.isPlayWarning = true;
		// Nothing is expected to serve port 1 on loopback, so this audio cannot be prepared and
		// the fallback is taken.
		service.getOrganizationCustomization().warningAudioURL = "http://127.0.0.1:1/warning.mp3";
		// Registers a 1000 ms duration for the raw alert resource, so ShadowMediaPlayer can
		// prepare and play the built-in sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Keeps every MediaPlayer as it is created, so the assertion can find whichever one plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		SafeCommMessage warning = (SafeCommMessage) DomainObject.fromXML("<msg><addr>12 Main St</addr></msg>");
		warning.setSeverity("2");
		service.handleCommand(warning);
		assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
	}

	@Test
	public void theOrgsPolicyIsShownAndAcceptingItIsReportedAndOpensTheQuiz() throws Exception {
		verified("15557654321");
		// A one-element array lets the lambda store the intent it finds, because a lambda can
		// capture only effectively final locals.
		Intent[] shown = new Intent[1];
		// started consumes starts as it searches, so the policy's intent is kept as soon as it is
		// found.
		AppHost.waitFor(() -> (shown[0] = started(NotificationActivity.class)) != null);
		NotificationActivity policy = Robolectric.buildActivity(NotificationActivity.class, shown[0]).setup().get();
		assertTrue(((TextView) policy.findViewById(R.id.textViewNotification)).getText().toString().contains("Safe driving policy"));

		// The accept button is driven by a raw ACTION_DOWN touch event, not a click.
		policy.findViewById(R.id.buttonAccept).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AppHost.waitFor(() -> request("evt", "policyaccepted") != null && AppHost.sent(AppService.BROADCAST_ACTION_HIDE_POLICY));
		// The next start after the acceptance is taken as the quiz. Its URL carries org 12 and the
		// phone that was verified.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("/driving-policy-quiz.html?org=12&phone=15557654321"));
	}
}
