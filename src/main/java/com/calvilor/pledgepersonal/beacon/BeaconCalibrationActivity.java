/*
 * Walks the user through five beacon distance readings and saves them as a BeaconCalibration. A
 * receiver, registered from onResume to onPause, stores each ranged distance in
 * currentDistanceFromBeacon and shows it. Pressing OK starts a countdown whose timer tasks post
 * countdownTick to the UI thread. When the count reaches zero, gotoNextStep copies the latest
 * distance into the current step's field and advances currentStep. After step 4 the next OK press
 * saves to file, broadcasts the new calibration and finishes, and onDestroy cancels the timer and
 * any queued ticks.
 */
package com.calvilor.pledgepersonal.beacon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.domain.BeaconCalibration;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.service.AppService;

import java.util.Timer;
import java.util.TimerTask;

public class BeaconCalibrationActivity extends Activity {

	public static final int CALIBRATION_STEP_0 = 0;
	public static final int CALIBRATION_STEP_1 = 1;
	public static final int CALIBRATION_STEP_2 = 2;
	public static final int CALIBRATION_STEP_3 = 3;
	public static final int CALIBRATION_STEP_4 = 4;
	public static final int CALIBRATION_STEP_5 = 5;
	/**
	 * Shares the value 5 with CALIBRATION_STEP_5, so handleOKButton saves once currentStep reaches
	 * 5, which is after five readings for steps 0 through 4.
	 */
	public static final int CALIBRATION_STEP_DONE = 5;
	
	
	/**
	 * Index of the reading the next countdown will capture; gotoNextStep increments it once per
	 * completed countdown.
	 */
	public int currentStep = CALIBRATION_STEP_0;
	/**
	 * Latest ranged distance in meters, 0 until the first result arrives; only gotoNextStep reads
	 * it, when a countdown finishes.
	 */
	public double currentDistanceFromBeacon = 0;
	
	BeaconCalibration beaconCalibration = new BeaconCalibration();
	

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		Context context = null;
		
		
		@Override
		public void onReceive(Context newcontext, Intent intent)
		{
			context = newcontext;
			
			String action = intent.getAction();
			if (action == null)
			{
				return;
			}
			
			
			if (action.equalsIgnoreCase(AppService.BROADCAST_ACTION_DID_RANGE_BEACON))
			{
				// A broadcast without the distance extra yields 0.
				currentDistanceFromBeacon = intent.getDoubleExtra(AppService.BROADCAST_EXTRA_BEACON_DISTANCE_METERS, 0);
				
		        runOnUiThread(new Runnable() {
		            public void run() {
		                TextView textViewBeaconDistance;
		        		Button	buttonOK;
		        		
		        		textViewBeaconDistance = (TextView) findViewById(R.id.textViewBeaconDistance);
		        		String beaconDistanceUI = textViewBeaconDistance.getText().toString();
		        		
		        		// The label holds the searching text only until the first result; the
		        		// setText below replaces it, so this toast shows once.
		        		if (beaconDistanceUI.equalsIgnoreCase(getString(R.string.looking_for_beacon)))
		        		{
		        		 	Toast.makeText(BeaconCalibrationActivity.this, getString(R.string.found_beacon), Toast.LENGTH_LONG).show();
			        		// OK stays disabled from onCreate until the first ranging result, so step
			        		// 0 cannot record the default distance of 0. Later results leave it alone,
			        		// so none enables it while a countdown runs.
			        		if (currentStep == CALIBRATION_STEP_0){
				        		buttonOK = (Button) findViewById(R.id.buttonOK);
				        		buttonOK.setEnabled(true);
			        		}
		        		}
		        		// Example: a distance of 1.234 shows as "Beacon: 1.23 meters".
		        		textViewBeaconDistance.setText(String.format("Beacon: %.2f meters", currentDistanceFromBeacon));
		            }
		        });

				
			}
		  
		}
	};
	
	/**
	 * Countdown length in seconds; startCountdownTimer schedules startCountdown + 1 ticks, which
	 * is 16 for 15.
	 */
	int startCountdown = 15;
	
	/**
	 * Created while the activity is constructed on the main thread, so ticks posted here run where
	 * views may be touched.
	 */
	Handler countdownHandler = new Handler();
	
	/**
	 * A single Timer thread runs every tick task; once onDestroy cancels it, it cannot schedule
	 * again.
	 */
	Timer countdownTimer = new Timer();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Button	buttonOK;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beacon_calibration);
		
		TextView textViewMessage1, textViewMessage2;
		
		textViewMessage1 = (TextView) findViewById(R.id.textViewMessage1);
		textViewMessage1.setText(R.string.calibration_step_0);
		
		textViewMessage2 = (TextView) findViewById(R.id.textViewMessage2);
		textViewMessage2.setText(R.string.calibration_step_press_ok);
		
		buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {

  			@Override
  			public void onClick(View v) {
  				handleOKButton();
  			}	   
		});	
		
		buttonOK.setEnabled(false);
		
	}

	
	
	
	public void handleOKButton()
	{

		/*
		 * When the user wants to start the countdown, disable OK button and give them 15 seconds.
		 * Then when 15 seconds is up, display your new instructions and enable the OK button.
		 */
		
		Button	buttonOK;
		buttonOK = (Button) findViewById(R.id.buttonOK);
		// Disabled so a second press cannot start an overlapping countdown; countdownTick enables
		// it again when the count hits zero.
		buttonOK.setEnabled(false);
		
		TextView textViewCountDown = (TextView) findViewById(R.id.textViewCountDown);
		textViewCountDown.setVisibility(View.VISIBLE);
		

		// Steps 0 through 4 each need a countdown and a reading; at 5 all readings are in.
		if (currentStep < CALIBRATION_STEP_DONE)
		{
			startCountdownTimer();
			
		} else
		{
			saveCalibration();

			finish();
		}
		
	
	}
	
	
	/**
	 * Seconds left in the running countdown; startCountdownTimer sets it and each countdownTick
	 * decrements it.
	 */
	int currentCountdown;
	
	
	private void gotoNextStep()
	{
		
		ImageView iview;
		
		iview = (ImageView) findViewById(R.id.imageViewStep);
		
		TextView textViewMessage1, textViewMessage2;
		
		textViewMessage1 = (TextView) findViewById(R.id.textViewMessage1);
		
		
		// Each case stores the latest distance in that step's slot, then shows the image and text
		// for the next step.
		switch (currentStep)
		{
			case CALIBRATION_STEP_0:
				beaconCalibration.calibrationDistance0 = currentDistanceFromBeacon;
				iview.setImageDrawable(getResources().getDrawable(R.drawable.yes1));
				textViewMessage1.setText(R.string.calibration_step_1);
				break;
			case CALIBRATION_STEP_1:
				beaconCalibration.calibrationDistance1 = currentDistanceFromBeacon;
				iview.setImageDrawable(getResources().getDrawable(R.drawable.yes2));
				textViewMessage1.setText(R.string.calibration_step_2);
				break;
			case CALIBRATION_STEP_2:
				beaconCalibration.calibrationDistance2 = currentDistanceFromBeacon;
				iview.setImageDrawable(getResources().getDrawable(R.drawable.yes3));
				textViewMessage1.setText(R.string.calibration_step_3);
				break;
			case CALIBRATION_STEP_3:
				beaconCalibration.calibrationDistance3 = currentDistanceFromBeacon;
				iview.setImageDrawable(getResources().getDrawable(R.drawable.yes4));
				textViewMessage1.setText(R.string.calibration_step_4);
				break;
			case CALIBRATION_STEP_4:
				
				/*
				 * All done here. 
				 */
				
				
				beaconCalibration.calibrationDistance4 = currentDistanceFromBeacon;
				iview.setImageDrawable(getResources().getDrawable(R.drawable.done));
				textViewMessage1.setText(R.string.calibration_step_done);
				
				textViewMessage2 = (TextView) findViewById(R.id.textViewMessage2);
				textViewMessage2.setVisibility(View.GONE);

				break;
			case CALIBRATION_STEP_5:
				
				saveCalibration();
				finish();
				break;
		}
		
		// Runs after every case, so a completed step 4 leaves currentStep at 5 and the next OK
		// press saves.
		currentStep++;

		
	}

	
	private void saveCalibration()
	{
		// If the write fails, nothing is broadcast and the user is told, but handleOKButton still
		// finishes the activity.
		if (!beaconCalibration.saveToFile()) {
			Toast.makeText(BeaconCalibrationActivity.this, R.string.calibration_not_saved, Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		Intent broadcastIntent = new Intent(AppService.BROADCAST_ACTION_NEW_BEACON_CALIBRATION);
		this.sendBroadcast(broadcastIntent);
		
		
		Toast.makeText(BeaconCalibrationActivity.this, R.string.calibration_saved, Toast.LENGTH_SHORT).show();
	}
	
	
final Runnable countdownTick = new Runnable(){
		
		public void run(){
			TextView textViewCountDown;
			
			
			// With startCountdown 15, the first fifteen ticks show 15 down to 1, and the sixteenth
			// sees 0 and completes the step.
			if (currentCountdown == 0)
			{
				
				Button	buttonOK;
		 		buttonOK = (Button) BeaconCalibrationActivity.this.findViewById(R.id.buttonOK);
		 		buttonOK.setEnabled(true);
		 		
		 		
		 		textViewCountDown = (TextView) BeaconCalibrationActivity.this.findViewById(R.id.textViewCountDown);
		 		textViewCountDown.setVisibility(View.GONE);		 		

		 		gotoNextStep();
		 		currentCountdown = 0;
		 		
			} else
			{
				textViewCountDown = (TextView) BeaconCalibrationActivity.this.findViewById(R.id.textViewCountDown);
				textViewCountDown.setText(String.format("%d",currentCountdown));
				currentCountdown--;
			}
			
		} 
	 };
	
	
	public void startCountdownTimer()
	{
		
		
		currentCountdown = startCountdown;
		
		// One tick per second, posted to the UI thread.
		for (int i=0; i<=startCountdown; i++)
		{
			TimerTask doCountDownTicker = new TimerTask()
			{
				@Override
				public void run()
				{
					// TimerTask runs on the Timer thread, so views are touched only through the
					// handler.
					countdownHandler.post(countdownTick);
				}
				
			};
			// Task i fires i seconds after the press, so ticks land at 0 through 15 seconds.
			countdownTimer.schedule(doCountDownTicker, (i*1000));
		}
		
	}
	
	

	@Override
	protected void onResume() {
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppService.BROADCAST_ACTION_DID_RANGE_BEACON);
		// Registered only while the activity is in the foreground; results that arrive while
		// paused are missed, and the last distance is kept.
		this.registerReceiver(receiver, filter);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		this.unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels the remaining tick tasks and drops any tick already queued on the handler.
		countdownTimer.cancel();
		countdownHandler.removeCallbacks(countdownTick);
		super.onDestroy();
	}
	
	
}
