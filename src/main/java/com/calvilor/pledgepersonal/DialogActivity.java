/*
 * Shows an alert dialog whose message comes from the launching intent: onCreate reads the
 * EXTRA_MESSAGE string extra into message, then displayDialog builds and shows the dialog with
 * that text.
 */
package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class DialogActivity extends Activity {

	public static final String EXTRA_MESSAGE = "com.calvilor.pledgepersonal.DIALOG_MESSAGE"; 
	public String message = null;
	   
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        Intent intent = getIntent();
        String msg = intent.getStringExtra(EXTRA_MESSAGE);
        // A missing or empty extra leaves message null, and the dialog is shown with that null
        // message.
        if ( (msg != null) && (msg.length() > 0) ) {
        	message = msg;
        }
        
        displayDialog();
	}
	
	public void displayDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setTitle("Dialog Activity");
		alert.setMessage(message);
		alert.setIcon(R.drawable.icon);
		alert.show();		
	}
}
