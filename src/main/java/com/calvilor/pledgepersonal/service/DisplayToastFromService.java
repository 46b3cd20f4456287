package com.calvilor.pledgepersonal.service;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast when run; services post it to a Handler of the main thread, since a worker
 * thread cannot show one.
 */
public class DisplayToastFromService implements Runnable {

	Context context;
	String message;

	public DisplayToastFromService(Context context, String message)
	{
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
