/*
 * Receives a broadcast whose extras carry a stack trace under CrashActivity.STACKTRACE and shows
 * it in the running CrashActivity.
 */
package com.calvilor.exception;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Provides facility for receiving stacktrace message from this application
 */
public class StackTraceReceiver extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent)
	{
		Bundle extra = intent.getExtras();
		final String stackTrace = extra.getString(CrashActivity.STACKTRACE);
		// Needs extras on the intent and a created CrashActivity; otherwise this throws a
		// NullPointerException.
		CrashActivity.instance.updateUI(stackTrace);
	}
}
