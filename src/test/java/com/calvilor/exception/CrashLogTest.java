/*
 * Checks the crash path. The app installs ExceptionHandler as the default uncaught-exception
 * handler, and writeString puts a trace into associatepledge-stacktrace.log in Downloads. A trace
 * handed to StackTraceReceiver then appears in the running CrashActivity's stack-trace view.
 */
package com.calvilor.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.calvilor.pledgepersonal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

	@Test
	public void theAppWritesStackTracesAndCrashActivityShowsThem() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

		ExceptionHandler.writeString("java.lang.IllegalStateException: boom");
		File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "associatepledge-stacktrace.log");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: boom"));

		// The activity is already set up when the receiver gets the intent, so the trace has a
		// live view to land in.
		CrashActivity crash = Robolectric.buildActivity(CrashActivity.class).setup().get();
		new StackTraceReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent().putExtra(CrashActivity.STACKTRACE, "java.lang.IllegalStateException: boom"));
		assertEquals("java.lang.IllegalStateException: boom",
				((TextView) crash.findViewById(R.id.textViewStackTrace)).getText().toString());
	}
}
