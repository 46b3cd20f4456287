package com.calvilor.httpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.Trip;
import com.calvilor.domain.VehicleEvent;
import com.calvilor.domain.VideoFileAndTrip;
import com.calvilor.server.CompanyServer;
import com.calvilor.transaction.UploadVideoTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * J18: the Wi-Fi dash cam talks to HttpFileUploadServer on port 8192. A multipart POST to /uploadFile3 saves
 * the video and hands it to the listener (AppService's part, played here), which uploads it on as in J17;
 * /fwupdate serves the downloaded firmware only when its MD5 matches the org's.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFileUploadServerTest implements IDashCamVideoUploadListener {

	static final int[] TRIP_EVENT_TYPE = {Trip.EVENT_TYPE_HARD_BRAKE, Trip.EVENT_TYPE_HARD_ACCEL,
			Trip.EVENT_TYPE_HARD_LEFT_TURN, Trip.EVENT_TYPE_HARD_RIGHT_TURN};

	final BlockingQueue<VideoMetadata> videos = new LinkedBlockingQueue<>();
	String firmwareVersion, firmwareFile, firmwareMD5;

	@Test
	public void uploadFile3SavesTheVideoAndItGoesOnToTheServer() throws Exception {
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
		CompanyServer company = new CompanyServer(0, new File("stubs/server/users.xml"), Files.createTempDirectory("company").toFile());
		company.start();
		HttpFileUploadServer dashCamServer = new HttpFileUploadServer(this, null, "15551234567");
		dashCamServer.setUp();
		try {
			byte[] bytes = new byte[400000];
			new Random(7).nextBytes(bytes);
			String boundary = "dashcam7d12";
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8192/uploadFile3").openConnection();
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = post.getOutputStream()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadata\"\r\n\r\n"
						+ "{\"utcDateTime\":\"2026-01-02T03:04:05Z\",\"acceleration\":\"-0.62\",\"hardDrivingEventType\":0}\r\n"
						+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"videofile\"; filename=\"EVT0001.mp4\"\r\n"
						+ "Content-Type: video/mp4\r\n\r\n").getBytes("UTF-8"));
				out.write(bytes);
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			assertEquals(200, post.getResponseCode());
			VideoMetadata video = videos.poll(10, TimeUnit.SECONDS);
			assertNotNull(video);
			assertArrayEquals(bytes, Files.readAllBytes(new File(video.videoFilename).toPath()));

			// AppService's part: uploaded on as in J17
			VehicleEvent event = new VehicleEvent();
			event.time = video.utcDateTime;
			event.serialNumber = "15551234567";
			event.eventType = TRIP_EVENT_TYPE[video.hardDrivingEventType];
			event.gForce = video.getAccelerationAsFloat();
			ServerProperties server = new ServerProperties("127.0.0.1", String.valueOf(company.getPort()));
			assertTrue(new UploadVideoTransaction(server, new VideoFileAndTrip(video.videoFilename, null, event)).uploadAppendFile());
			assertArrayEquals(bytes, Files.readAllBytes(company.uploadedFile(new File(video.videoFilename).getName()).toPath()));
		} finally {
			dashCamServer.tearDown();
			company.stop();
		}
	}

	@Test
	public void fwupdateServesTheFirmwareOnlyWhenItsMD5Matches() throws Exception {
		byte[] firmware = new byte[120000];
		new Random(11).nextBytes(firmware);
		File file = File.createTempFile("dashcam-fw", ".gz");
		Files.write(file.toPath(), firmware);
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(firmware))
			md5.append(String.format("%02x", b));
		firmwareVersion = "2.1";
		firmwareFile = file.getPath();
		HttpFileUploadServer dashCamServer = new HttpFileUploadServer(this, null, "15551234567");
		dashCamServer.setUp();
		try {
			firmwareMD5 = md5.toString();
			assertArrayEquals(firmware, get("/fwupdate?version=2.0"));
			assertEquals(0, get("/fwupdate?version=2.1").length);
			firmwareMD5 = "00000000000000000000000000000000";
			assertEquals(0, get("/fwupdate?version=2.0").length);
		} finally {
			dashCamServer.tearDown();
		}
	}

	static byte[] get(String path) throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8192" + path).openConnection();
		assertEquals(200, get.getResponseCode());
		try (InputStream in = get.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Override
	public void onDashCamVideoUploaded(VideoMetadata videoMetadata) {
		videos.add(videoMetadata);
	}

	@Override
	public String getDashCamFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public String getDashCamFirmwareDownloadedFilename() {
		return firmwareFile;
	}

	@Override
	public String getDashCamFirmwareCheckSumMD5() {
		return firmwareMD5;
	}

	@Override
	public String getDashCamFirmwareVersionDownloadURL() {
		return null;
	}
}
