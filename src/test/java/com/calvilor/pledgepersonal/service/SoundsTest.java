package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.calvilor.domain.DomainObject;
import com.calvilor.domain.OrganizationCustomization;

import com.calvilor.pledgepersonal.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J13: sounds are muted while blocking when the features say so; the org's audio URLs replace
 * the app's own sounds only when set.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

	static final int[] STREAMS = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC};

	@Test
	public void blockingMutesAllSoundsUntilThePhoneIsReleased() {
		AppService appService = AppHost.startAppService().get();
		AudioManager audio = (AudioManager) appService.getSystemService(Context.AUDIO_SERVICE);
		appService.thePledgeFeatures.isMuteAllSounds = true;

		Driving.speeding(appService);
		for (int stream : STREAMS)
			assertTrue(audio.isStreamMute(stream));

		Driving.stopped(appService);
		for (int stream : STREAMS)
			assertFalse(audio.isStreamMute(stream));
	}

	@Test
	public void theAudioUrlsAreTheOrgsOrNullWhenUnset() {
		AppService appService = AppHost.startAppService().get();
		appService.anOrganizationCustomization = (OrganizationCustomization) DomainObject.fromXML(
				"<orgCustomize><speedLimit>15</speedLimit><hAudioURL>https://example.com/high.mp3</hAudioURL></orgCustomize>");

		assertEquals("https://example.com/high.mp3", appService.getHighAlertAudioUrl());
		assertNull(appService.getWarningAudioUrl());
		assertNull(appService.getInformationAudioUrl());
	}
}
