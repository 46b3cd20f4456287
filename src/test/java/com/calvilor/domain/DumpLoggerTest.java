/*
 * Tests of DumpLogger's uploads and daily-log cleanup against a company server started for each
 * test. uploadedLog scans the recorded requests for an UploadDump.aspx request that names a file
 * and reads that file's stored bytes. oldLog plants a log dated three days back, so the next log
 * call treats it as an older day.
 */
package com.calvilor.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.StartServiceActivity;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.server.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Upload trace posts today's log to the log endpoint; older daily logs are deleted, or uploaded
 * when the features say so.
 */
@RunWith(RobolectricTestRunner.class)
public class DumpLoggerTest {

	CompanyServer server;

	@Before
	public void startServer() throws Exception {
		server = AppHost.startCompanyServer();
		AppHost.setPhoneNumber("15551234567");
	}

	@After
	public void stopServer() {
		server.stop();
		// DumpLogger holds the service and the phone number in statics that outlive a test.
		// Clearing them keeps one test's service from reaching the next.
		DumpLogger.appService = null;
		DumpLogger.myPhoneNumber = null;
	}

	private String uploadedLog() throws Exception {
		for (Map<String, String> request : server.requests())
			if ("UploadDump.aspx".equals(request.get("servlet")) && request.get("file") != null)
				return new String(Files.readAllBytes(server.uploadedFile(request.get("file")).toPath()));
		return null;
	}

	@Test
	public void uploadTraceSendsTodaysLogToTheServer() throws Exception {
		StartServiceActivity main = AppHost.openApp("15551234567");
		DumpLogger.log("trace line for the upload");

		shadowOf(main).clickMenuItem(R.id.uploadTrace);

		AppHost.waitFor(() -> uploadedLog() != null);
		assertTrue(uploadedLog().contains("trace line for the upload"));
	}

	@Test
	public void anUploadedDumpKeepsTheFilesBytes() throws Exception {
		File dump = new File(new File(DumpLogger.createDumpFilename()).getParent(), "dump.txt");
		StringBuilder text = new StringBuilder();
		// Each line carries the running length, so a dropped, repeated or reordered part of the
		// roughly 5000 characters breaks the contains check.
		while (text.length() < 5000)
			text.append("trace line ").append(text.length()).append("\n");
		Files.write(dump.toPath(), text.toString().getBytes());

		DumpLogger.uploadDumpFile("15551234567", dump.getPath(), false);

		assertTrue(uploadedLog().contains(text));
	}

	private File oldLog() throws Exception {
		File old = new File(new File(DumpLogger.createDumpFilename()).getParent(), "associate-2020-01-01.log");
		Files.write(old.toPath(), "old day".getBytes());
		// Moves the modified time back 3 × 24 × 3600 × 1000 = 259200000 ms, which is three days.
		old.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
		return old;
	}

	@Test
	public void olderLogsAreDeletedOnceTheServerHasSetTheFeatures() throws Exception {
		AppService service = AppHost.startAppService().get();
		service.thePledgeFeatures.orgKey = 11;
		DumpLogger.log("today");
		File old = oldLog();

		// The cleanup is expected on this second log call. The old file only exists after the
		// first call, so the first call could not have removed it.
		DumpLogger.log("today again");

		assertFalse(old.exists());
	}

	@Test
	public void olderLogsAreUploadedWhenTheFeaturesSaySo() throws Exception {
		AppService service = AppHost.startAppService().get();
		service.thePledgeFeatures.isUploadLogFile = true;
		AppService.latestSpeedMph = 0; // uploads wait for a stop
		DumpLogger.log("today");
		File old = oldLog();

		DumpLogger.log("today again");

		AppHost.waitFor(() -> !old.exists());
		// The older log goes up as an archive and as a zip. Both flags must be "1" on one request.
		assertTrue(server.requests().stream().anyMatch(r -> "1".equals(r.get("archive")) && "1".equals(r.get("isZip"))));
	}
}
