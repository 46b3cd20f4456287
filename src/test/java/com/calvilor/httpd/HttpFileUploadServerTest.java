package com.calvilor.httpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.calvilor.camera.HardDrivingVideoTest;
import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.server.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

/**
 * Through AppService: the video user's org (15550001111 in the server stand-in's data) has useIONDashCam, so
 * the verified AppService runs the dash cam's server on port 8192. A video POSTed to /uploadFile3 as the Wi-Fi
 * dash cam does goes on to the stand-in; /fwupdate serves the org's downloaded firmware only when its MD5 matches.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFileUploadServerTest {

	/** The Wi-Fi dash cam's upload of a hard event: its metadata and video file (if any), multipart, to /uploadFile3. */
	public static int postVideo(String filename, byte[] bytes) throws IOException {
		String boundary = "dashcam7d12";
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpFileUploadServer.VideoUploadServer.PORT + "/uploadFile3").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadata\"\r\n\r\n"
					+ "{\"utcDateTime\":\"2026-01-02T03:04:05Z\",\"acceleration\":\"-0.62\",\"hardDrivingEventType\":0}\r\n").getBytes(StandardCharsets.UTF_8));
			if (bytes != null) { // without them, only the metadata
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"videofile\"; filename=\"" + filename + "\"\r\n"
						+ "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(bytes);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		if (post.getResponseCode() == 200) // the whole reply arrives
			assertEquals(post.getContentLengthLong(), post.getInputStream().readAllBytes().length);
		return post.getResponseCode();
	}

	CompanyServer server;
	AppService service;

	@Before
	public void verifiedDashCamUser() throws Exception {
		server = AppHost.startCompanyServer();
		service = HardDrivingVideoTest.startVerified("15550001111");
	}

	@After
	public void stop() {
		AppHost.stopServices();
		server.stop();
	}

	@Test
	public void aVideoPostedToUploadFile3ReachesTheServer() throws Exception {
		byte[] bytes = new byte[400000];
		new Random(7).nextBytes(bytes);
		assertEquals(200, postVideo("EVT0001.mp4", bytes));
		File uploaded = server.uploadedFile("15550001111_EVT0001.mp4");
		AppHost.waitFor(() -> uploaded.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
	}

	@Test
	public void eachRequestGetsItsOwnReply() throws Exception {
		assertTrue(new String(get("/accelsettings"), StandardCharsets.UTF_8).contains("Threshold"));
		assertEquals(200, postVideo("EVT0002.mp4", null));
	}

	@Test
	public void fwupdateServesTheFirmwareOnlyWhenItsMD5Matches() throws Exception {
		byte[] firmware = new byte[120000];
		new Random(11).nextBytes(firmware);
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(firmware))
			md5.append(String.format("%02x", b));
		OrganizationCustomization org = service.getOrganizationCustomization(); // dashCamVersion 2.1 from the stand-in
		// in place with its MD5 before the org gets the URL, so AppService's own download finds it and leaves it
		OrganizationCustomization downloaded = new OrganizationCustomization();
		downloaded.dashCamDownloadURL = "http://127.0.0.1:" + server.getPort() + "/dashcam-fw.gz";
		Files.write(new File(downloaded.createLocalFirmwareFilename()).toPath(), firmware);
		org.dashCamFirmwareCheckSumMD5 = md5.toString();
		org.dashCamDownloadURL = downloaded.dashCamDownloadURL;
		assertArrayEquals(firmware, get("/fwupdate?version=2.0"));
		assertEquals(0, get("/fwupdate?version=2.1").length);
		org.dashCamFirmwareCheckSumMD5 = "00000000000000000000000000000000";
		assertEquals(0, get("/fwupdate?version=2.0").length);
	}

	static byte[] get(String path) throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpFileUploadServer.VideoUploadServer.PORT + path).openConnection();
		assertEquals(200, get.getResponseCode());
		try (InputStream in = get.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
