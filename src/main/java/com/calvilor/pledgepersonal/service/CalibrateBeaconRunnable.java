/*
 * Wraps a call to AppService.displayCalibrateBeaconDialog in a Runnable, so it can be posted or
 * run later.
 */
package com.calvilor.pledgepersonal.service;

class CalibrateBeaconRunnable implements Runnable {

	AppService appService;
	
	CalibrateBeaconRunnable(AppService newAppService)
	{
		appService = newAppService;
	}
	
	
	@Override
	public void run() {

		appService.displayCalibrateBeaconDialog();
	}
	
}
