/*
 * Checks that AppService adds its touch overlay to the window manager, and that a touch on it
 * starts the block screen only while blocking. A touch before speeding starts nothing. After
 * Driving.speeding, the starts recorded so far are drained, so the first start seen next comes
 * from the touch.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import com.calvilor.pledgepersonal.AssociatePledgeActivity;

import com.calvilor.pledgepersonal.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * AppService's touch overlay brings the block screen back when touched while blocking.
 */
@RunWith(RobolectricTestRunner.class)
public class HUDViewTest {

	@Test
	public void aTouchWhileBlockingBringsTheBlockScreenBack() {
		AppService appService = AppHost.startAppService().get();
		ShadowWindowManagerImpl windows = Shadow.extract(appService.getSystemService(Context.WINDOW_SERVICE));
		assertTrue(windows.getViews().contains(appService.hudView));

		appService.hudView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(Driving.startedActivities().isEmpty());

		Driving.speeding(appService);
		// Drains the starts that speeding itself caused, so get(0) below is the touch's start.
		Driving.startedActivities();
		appService.hudView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(AssociatePledgeActivity.class.getName(), Driving.startedActivities().get(0).getComponent().getClassName());
	}
}
