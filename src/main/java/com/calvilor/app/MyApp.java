package com.calvilor.app;

import android.app.Application;
import android.content.Context;

import com.calvilor.exception.ExceptionHandler;

/**
 * The Application. Gives classes without a Context of their own the application, and sends
 * uncaught exceptions to ExceptionHandler, which writes the stack-trace file.
 */
public class MyApp extends Application
{
	private static MyApp instance;

	public static MyApp getInstance()
	{
		return instance;
	}

	public static Context getContext()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
	}
}
