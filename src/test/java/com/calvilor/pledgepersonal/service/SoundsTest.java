/*
 * These tests start AppService through AppHost and turn on mute-all on its live features object.
 * Driving helpers then move the service into blocking and back out. The mute state of three audio
 * streams is checked after each step.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.calvilor.pledgepersonal.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sounds are muted while blocking when the features say so.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

	/**
	 * Ring, notification and music streams, each checked for mute.
	 */
	static final int[] STREAMS = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC};

	@Test
	public void blockingMutesAllSoundsUntilThePhoneIsReleased() {
		AppService appService = AppHost.startAppService().get();
		AudioManager audio = (AudioManager) appService.getSystemService(Context.AUDIO_SERVICE);
		// Set before speeding, so the flag is in force when blocking starts.
		appService.thePledgeFeatures.isMuteAllSounds = true;

		Driving.speeding(appService);
		for (int stream : STREAMS)
			assertTrue(audio.isStreamMute(stream));

		Driving.stopped(appService);
		for (int stream : STREAMS)
			assertFalse(audio.isStreamMute(stream));
	}
}
