/*
 * Drives AppService with phone-state broadcasts and checks what it rebroadcasts and when it ends a
 * call. phoneState sends a state change, runs the main looper and returns the newest recorded
 * broadcast, so each call relies on AppService having broadcast in reply. EndCallCounter replaces
 * TelecomManager.endCall for the whole class. Its static counter is shared by all tests and reset
 * in start.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.calvilor.domain.DomainObject;
import com.calvilor.domain.WhiteListPhoneNumbers;

import com.calvilor.pledgepersonal.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.List;

/**
 * AppService turns phone-state changes into broadcasts for the block screen and, while
 * blocking, ends calls from numbers that are not whitelisted when the features say so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.EndCallCounter.class)
public class CallsTest {

	/** Robolectric's TelecomManager records no ended call; this one counts them. */
	@Implements(TelecomManager.class)
	public static class EndCallCounter extends ShadowTelecomManager {
		/**
		 * Static because Robolectric creates the shadow instance itself, so the test reads the
		 * count through the class.
		 */
		static int callsEnded;

		@Implementation
		@Override
		public boolean endCall() {
			// Counts each hang-up and returns true as a successful endCall would.
			callsEnded++;
			return true;
		}
	}

	AppService appService;

	@Before
	public void start() {
		// Reset before each test, because the static count would otherwise carry over from an
		// earlier test in the same JVM.
		EndCallCounter.callsEnded = 0;
		appService = AppHost.startAppService().get();
	}

	private Intent phoneState(String state, String number) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Delivers the broadcast to AppService's receiver, so its reply is recorded before the
		// list is read.
		ShadowLooper.idleMainLooper();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last recorded broadcast is taken as AppService's reply. If AppService sent nothing,
		// this would return the test's own phone-state intent.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void phoneStatesReachTheBlockScreen() {
		Intent ringing = phoneState(TelephonyManager.EXTRA_STATE_RINGING, "15559876543");
		assertEquals(AppService.BROADCAST_ACTION_INCOMING_PHONE_NUMBER, ringing.getAction());
		assertEquals("15559876543", ringing.getStringExtra("number"));
		assertEquals(AppService.BROADCAST_ACTION_PHONE_OFFHOOK, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null).getAction());
		assertEquals(AppService.BROADCAST_ACTION_PHONE_ONHOOK, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null).getAction());
	}

	@Test
	public void hangupEndsOnlyCallsFromNumbersNotWhitelistedWhileBlocking() {
		appService.thePledgeFeatures.isHangup = true;
		// Only 5551112222 is whitelisted. The ringing numbers below carry a leading 1, so the
		// second caller survives only if the whitelist match allows that prefix.
		appService.whiteListPhoneNumbers = (WhiteListPhoneNumbers) DomainObject.fromXML("<?xml version=\"1.0\"?><wlphonenumbers><str>5551112222</str></wlphonenumbers>");

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "15559876543");
		// Hang-up is on, but nothing is blocking yet, so even a caller that is not whitelisted is
		// left alone.
		assertEquals(0, EndCallCounter.callsEnded);

		Driving.speeding(appService);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "15551112222");
		// While blocking, the whitelisted caller 15551112222 is still not ended.
		assertEquals(0, EndCallCounter.callsEnded);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "15559876543");
		// Only the caller that is not whitelisted is ended, so the count goes from 0 to 1.
		assertEquals(1, EndCallCounter.callsEnded);
	}
}
