/*
 * Shows a crash stack trace in a text view; onCreate publishes itself through the static instance
 * so StackTraceReceiver can push text into it.
 */
package com.calvilor.exception;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.calvilor.pledgepersonal.R;

/** Displays a crash stack trace
 */
public class CrashActivity extends Activity 
{
	public static String STACKTRACE = "com.calvilor.exception.STACKTRACE";
	public static CrashActivity instance; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crash);
		instance = this;
    }

    /** Update the UI
     */
	public void updateUI(final String stackTrace)
	{
		// Works only after onCreate has called setContentView; before that the view lookup finds
		// nothing.
		TextView textViewStackTrace = (TextView)findViewById(R.id.textViewStackTrace);
		textViewStackTrace.setText(stackTrace);
	}	
}
