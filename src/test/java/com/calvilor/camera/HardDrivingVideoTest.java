/*
 * Robolectric tests of the hard-driving video path. The CameraRecorder shadow makes each started
 * clip hold bytes derived from its own path, so cameraBytes can rebuild the expected content for
 * any upload or kept copy. installCamera registers the camera, the profile and the sensor.
 * hardBrakeWhileDocked docks the phone and replays the brake. update() finds the server's report
 * of a finished upload by its "tu" type. Each test runs against a freshly verified AppService from
 * verifiedVideoUser, and stop shuts it down.
 */
package com.calvilor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;

import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.VideoFileAndTrip;
import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.server.CompanyServer;
import com.calvilor.server.DropboxServer;
import com.calvilor.server.LoopbackCert;
import com.calvilor.transaction.SendFileAppendTransaction;
import com.calvilor.transaction.UploadVideoTransaction;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Through AppService: the video user of the server stand-in's data (15550001111: hardDrivingVideoSeconds,
 * g-force thresholds, nfcVideo), verified and docked, records rolling clips; a hard brake from the sensor keeps
 * the clip and uploads it to the stand-in, and "Wipe videos" spares it. The upload goes to the org's FTP site
 * (Apache FtpServer on 127.0.0.1:21) or its Dropbox (DropboxServer on 127.0.0.1:443) when the org has them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardDrivingVideoTest.CameraRecorder.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HardDrivingVideoTest {

	/** The host's camera: each clip that MediaRecorder starts holds the camera's bytes for that file. */
	@Implements(MediaRecorder.class)
	public static class CameraRecorder extends ShadowMediaRecorder {
		/**
		 * Output paths in the order recording started. installCamera clears the list, so a test
		 * sees only its own clips; hardBrakeWhileDocked expects exactly one.
		 */
		public static final List<String> clips = Collections.synchronizedList(new ArrayList<String>());

		@Override
		@Implementation
		protected void start() {
			super.start();
			try {
				// The file gets its whole content as soon as recording starts. Calling cameraBytes
				// with the same path yields the same bytes, so tests can compare uploads without
				// keeping a copy.
				Files.write(Paths.get(getOutputPath()), cameraBytes(getOutputPath()));
			} catch (IOException e) {
				// If the output path can't be written, recording fails instead of leaving an empty
				// clip behind.
				throw new IllegalStateException(e);
			}
			clips.add(getOutputPath());
		}
	}

	/**
	 * Produces 200000 pseudo-random bytes seeded by the path's hashCode. The same path gives the
	 * same bytes every time, so each caller can regenerate the expected content on its own.
	 */
	public static byte[] cameraBytes(String clip) {
		byte[] bytes = new byte[200000];
		new Random(clip.hashCode()).nextBytes(bytes);
		return bytes;
	}

	/** The device's back camera with its high-quality profile, and its linear acceleration sensor. */
	public static void installCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Without a QUALITY_HIGH profile for camera 0, the recorder would have no profile to read
		// for the back camera.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_HIGH, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 44100, 2));
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
		// Rolling clips and their keep_ copies are written to Movies, so that directory is created
		// before the camera can record.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
		CameraRecorder.clips.clear();
	}

	/** Two seconds of a hard brake: 10 m/s² at 10 Hz on the axis AccelerationEventHandler reads as braking. */
	public static void hardBrake() throws InterruptedException {
		hardBrake(Sensor.TYPE_LINEAR_ACCELERATION, new float[] {0f, 0f, 10f});
	}

	/** Two seconds of this sensor's reading at 10 Hz. */
	static void hardBrake(int sensorType, float[] values) throws InterruptedException {
		Sensor sensor = sensors().getDefaultSensor(sensorType);
		// Sends 20 readings 100 ms apart, which makes two seconds. The timestamps come from
		// System.nanoTime after real sleeps, so they are spaced the way a live sensor's would be.
		for (int i = 0; i < 20; i++) {
			shadowOf(sensors()).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build());
			Thread.sleep(100);
		}
	}

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** A new AppService on the phone of this number, verified with the server stand-in (its user's settings applied). */
	public static AppService startVerified(String phoneNumber) throws Exception {
		AppHost.setPhoneNumber(phoneNumber);
		AppService service = AppHost.startAppService().get();
		service.sendBroadcast(new Intent(AppService.BROADCAST_ACTION_START_ACTIVATION));
		// Blocks until the service has broadcast that verification succeeded, so the user's
		// settings are in place before the test goes on.
		AppHost.waitFor(() -> AppHost.sent(AppService.BROADCAST_ACTION_VERIFICATION_SUCCESSFUL));
		ShadowLooper.idleMainLooper(); // the parts the settings switch on start on the main thread
		return service;
	}

	final Application app = RuntimeEnvironment.getApplication();
	final File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
	CompanyServer server;
	AppService service;

	@Before
	public void verifiedVideoUser() throws Exception {
		server = AppHost.startCompanyServer();
		app.getSharedPreferences(AppService.PREFS, 0).edit().putString(AppService.PREFS_DROPBOX_HOST, "127.0.0.1").commit();
		service = startVerified("15550001111");
	}

	@After
	public void stop() {
		AppHost.stopServices();
		server.stop();
	}

	/** Docked, the camera fills a rolling clip and a hard brake keeps it: the clip. */
	File hardBrakeWhileDocked() throws Exception {
		installCamera();
		app.sendBroadcast(new Intent(AppService.BROADCAST_ACTION_PHONE_DOCKED));
		// Runs the docked broadcast on the main looper, which starts the first rolling clip.
		ShadowLooper.idleMainLooper();
		// Docking must start exactly one clip. That clip is the one the brake is expected to keep.
		assertEquals(1, CameraRecorder.clips.size());
		File clip = new File(CameraRecorder.clips.get(0));
		hardBrake();
		return clip;
	}

	@Test
	public void aHardBrakeWhileDockedUploadsAndKeepsTheClipAndWipingSparesIt() throws Exception {
		movies.mkdirs();
		// An older clip that follows the rolling-video naming pattern. The wipe must delete it,
		// which shows the wipe still runs while a kept clip is spared.
		File older = new File(movies, "video_morgan.video_2020-01-02_030405.mp4");
		Files.write(older.toPath(), new byte[1000]);
		File clip = hardBrakeWhileDocked();
		app.sendBroadcast(new Intent(AppService.BROADCAST_ACTION_DELETE_ROLLING_VIDEO_FILES));
		ShadowLooper.idleMainLooper();
		assertFalse(older.exists());
		assertTrue(clip.exists());

		byte[] bytes = cameraBytes(clip.getPath());
		// The server stores the upload under the clip's name. The kept copy sits in Movies as
		// "keep_" plus that name.
		File uploaded = server.uploadedFile(clip.getName()), kept = new File(movies, "keep_" + clip.getName());
		// Both copies are written in the background. The test waits until each reaches the full
		// 200000 bytes, then compares content.
		AppHost.waitFor(() -> uploaded.length() == bytes.length && kept.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
		assertArrayEquals(bytes, Files.readAllBytes(kept.toPath()));
	}

	@Test
	public void onAPhoneWithOnlyTheRawAccelerometerAHardBrakeKeepsTheClip() throws Exception {
		installCamera();
		// Removing the linear-acceleration sensor and adding the raw accelerometer leaves the app
		// nothing but readings that include gravity.
		shadowOf(sensors()).removeSensor(sensors().getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION));
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		app.sendBroadcast(new Intent(AppService.BROADCAST_ACTION_PHONE_DOCKED));
		ShadowLooper.idleMainLooper();
		File clip = new File(CameraRecorder.clips.get(0));
		hardBrake(Sensor.TYPE_ACCELEROMETER, new float[] {0f, 9.8f, 10f}); // the upright phone's gravity on y
		File kept = new File(movies, "keep_" + clip.getName());
		AppHost.waitFor(() -> kept.length() == cameraBytes(clip.getPath()).length);
	}

	@Test
	public void theOrgsFtpSiteGetsTheClipAndTheServerItsName() throws Exception {
		LoopbackCert.trust();
		File home = Files.createTempDirectory("ftp-site").toFile();
		FtpServer ftp = ftpSite(home, "fleetftp", "ftp-secret");
		try {
			// The FTP settings are changed on the service's live customization after verification
			// and before the brake, so the upload reads them when it happens.
			OrganizationCustomization org = service.getOrganizationCustomization();
			org.ftpHostname = "127.0.0.1";
			org.ftpUserid = "fleetftp";
			org.ftpPassword = "ftp-secret";
			File clip = hardBrakeWhileDocked();
			// The "vfte" update is sent to the server after the FTP transfer. Once it appears, the
			// file on the site can be checked.
			AppHost.waitFor(() -> update("vfte") != null);
			assertArrayEquals(cameraBytes(clip.getPath()), Files.readAllBytes(new File(home, clip.getName()).toPath()));
			// The "vfn" value of that update names the clip that went to FTP.
			assertEquals(clip.getName(), update("vfte").get("vfn"));
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void theOrgsDropboxGetsTheClipAndTheServerItsFileId() throws Exception {
		LoopbackCert.trust();
		DropboxServer dropbox = new DropboxServer(443,
				DropboxServer.sslContext(LoopbackCert.keyStore(), LoopbackCert.PASSWORD.toCharArray()),
				Files.createTempDirectory("dropbox").toFile());
		dropbox.start();
		try {
			// Setting useDropbox and a token routes the kept clip to the Dropbox server instead of
			// the company server.
			service.getOrganizationCustomization().useDropbox = true;
			service.getOrganizationCustomization().dropboxAccessToken = "org-dropbox-token";
			File clip = hardBrakeWhileDocked();
			AppHost.waitFor(() -> update("udbf") != null);
			assertArrayEquals(cameraBytes(clip.getPath()), Files.readAllBytes(dropbox.uploadedFile(clip.getName()).toPath()));
			// The "udbf" update passes on the file id the Dropbox server returned, which starts
			// with "id:".
			assertTrue(update("udbf").get("dbfid").startsWith("id:"));
		} finally {
			dropbox.stop();
		}
	}

	Map<String, String> update(String type) {
		// Returns the first recorded request whose "tu" equals type, or null if there is none. The
		// waitFor calls poll this until the update arrives.
		return server.requests().stream().filter(r -> type.equals(r.get("tu"))).findFirst().orElse(null);
	}

	/** An FTPS site on 127.0.0.1:21 (where FTPSite connects) with one user who may write to home. */
	static FtpServer ftpSite(File home, String name, String password) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(LoopbackCert.keyStore());
		// LoopbackCert supplies a PKCS12 keystore, so the type is set to match, along with the
		// keystore's password.
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(LoopbackCert.PASSWORD);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission is the only authority granted. It lets the user store the uploaded clip
		// in home.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		return ftp;
	}

	@Test
	public void aClipOfExactlyOneBufferEndsWithTheLastPart() throws Exception {
		File clip = new File(movies, "video_morgan.video_2020-01-02_030406.mp4");
		// This is the boundary case: a file of exactly BUFFER_SIZE bytes fits in one append. The
		// request for it must be the one marked as the last part, with "lap" set to "1".
		Files.write(clip.toPath(), new byte[SendFileAppendTransaction.BUFFER_SIZE]);
		assertTrue(new UploadVideoTransaction(new ServerProperties("127.0.0.1", String.valueOf(server.getPort())),
				new VideoFileAndTrip(clip.getPath(), null, null)).uploadAppendFile());
		assertEquals("1", server.requests().stream().filter(r -> clip.getName().equals(r.get("file"))).findFirst().get().get("lap"));
	}
}
