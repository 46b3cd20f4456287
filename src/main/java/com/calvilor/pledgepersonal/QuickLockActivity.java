/*
 * Shows the quick-lock layout as a dialog that fills the display on a transparent background, then
 * closes it and the activity after 6 seconds. displayDialog builds and shows the dialog and
 * schedules dismissLockAlertRunnable. The dismiss listener removes that pending runnable if the
 * dialog goes away first.
 */
package com.calvilor.pledgepersonal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class QuickLockActivity extends DialogActivity{
	
	AlertDialog lockAlertDialog = null;
	private Handler handler = new Handler();

	@Override
	public void displayDialog() {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.activity_quick_lock, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(dialogView);
		// Not cancelable, so Back and outside touches leave it open until the timer fires.
		alertDialogBuilder.setCancelable(false);
		

		// create alert dialog
		lockAlertDialog = alertDialogBuilder.create();                 
		lockAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		int windowHeight = metrics.heightPixels;
		int windowWidth = metrics.widthPixels;

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(lockAlertDialog.getWindow().getAttributes());
		// Width and height are set to the display's pixel size so the dialog covers the whole
		// screen.
		layoutParams.width = windowWidth;
		layoutParams.height = windowHeight;

		lockAlertDialog.getWindow().setAttributes(layoutParams);
		lockAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				handler.removeCallbacks(dismissLockAlertRunnable);
			}
		});

		lockAlertDialog.show();
		handler.postDelayed(dismissLockAlertRunnable, 6000);
	}

	final Runnable dismissLockAlertRunnable = new Runnable() {
		public void run() {
			// Dismisses and finishes only if the dialog is still showing; the reference is cleared
			// either way.
			if(lockAlertDialog!=null && lockAlertDialog.isShowing()){
			lockAlertDialog.dismiss();
			finish();
			}
			lockAlertDialog =null;
		}
	};
	
	
}
