package com.calvilor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.Environment;

import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.Trip;
import com.calvilor.domain.VehicleEvent;
import com.calvilor.domain.VideoFileAndTrip;
import com.calvilor.sensors.AccelerationEventHandler;
import com.calvilor.sensors.AccelerationEventThresholds;
import com.calvilor.sensors.IAccelerationEventListener;
import com.calvilor.server.CompanyServer;
import com.calvilor.transaction.UploadVideoTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * J17: while RollingVideoRecorder records, a hard brake reported by AccelerationEventHandler keeps the
 * current clip (recording on a few seconds), and the finished clip is uploaded with
 * UploadVideoTransaction to the company-server stand-in. This test plays AppService's part as its
 * IAccelerationEventListener and IVideoListener.
 */
@RunWith(RobolectricTestRunner.class)
public class HardDrivingVideoTest implements IAccelerationEventListener, IVideoListener {

	// clips of 10 s (the event comes in the first one); the clip records on at least 2 s after the event
	static final int CLIP_SECONDS = 10, AFTER_EVENT_SECONDS = 2;

	RollingVideoRecorder recorder;
	ServerProperties server;
	final Map<String, VehicleEvent> eventClips = new HashMap<>();
	final CountDownLatch uploaded = new CountDownLatch(1);
	volatile boolean heard, uploadOk;

	@Test
	public void hardBrakeKeepsTheClipAndUploadsItToTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device: a back camera with its high-quality profile, a linear acceleration sensor, Movies
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_HIGH, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 44100, 2));
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
		CompanyServer company = new CompanyServer(0, new File("stubs/server/users.xml"), Files.createTempDirectory("company").toFile());
		company.start();
		server = new ServerProperties("127.0.0.1", String.valueOf(company.getPort()));
		AccelerationEventHandler accel = null;
		try {
			recorder = new RollingVideoRecorder("dana.driver", app, this, CLIP_SECONDS, true);
			recorder.start();
			assertTrue(recorder.isRecording());
			// the camera's bytes in the clip being recorded
			byte[] bytes = new byte[250000];
			new Random(5).nextBytes(bytes);
			String clip = recorder.videoRecorder.videoFilename;
			Files.write(new File(clip).toPath(), bytes);

			accel = new AccelerationEventHandler(app, new AccelerationEventThresholds(0.4f, 0.4f, 0.4f), this);
			// a hard brake, 10 m/s² on the axis the handler reads as braking, at about the sensor's rate
			Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			for (int i = 0; i < 40 && !heard; i++) {
				shadowOf(sensors).sendSensorEventToListeners(
						SensorEventBuilder.newBuilder(sensor, new float[] {0f, 0f, 10f}).setTimestamp(System.nanoTime()).build());
				Thread.sleep(100);
			}
			assertTrue("hard brake heard", heard);
			assertTrue("clip uploaded", uploaded.await(20, TimeUnit.SECONDS) && uploadOk);
			assertArrayEquals(bytes, Files.readAllBytes(company.uploadedFile(new File(clip).getName()).toPath()));
			// and kept in the archive (copied by a thread of its own)
			File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "keep_" + new File(clip).getName());
			for (int i = 0; i < 50 && kept.length() < bytes.length; i++)
				Thread.sleep(100);
			assertArrayEquals(bytes, Files.readAllBytes(kept.toPath()));
		} finally {
			if (accel != null)
				accel.stop();
			recorder.stopImmediately();
			company.stop();
		}
	}

	// AppService's part: the current clip records on a few seconds and is kept for this event
	void hardDrivingEvent(int eventType, float gForce, Date dateTime) {
		VehicleEvent event = new VehicleEvent(dateTime);
		event.serialNumber = "15551234567";
		event.eventType = eventType;
		event.gForce = gForce;
		event.latitude = "0";
		event.longitude = "0";
		synchronized (eventClips) {
			eventClips.put(recorder.continueRecording(AFTER_EVENT_SECONDS), event);
		}
		heard = true;
	}

	@Override
	public void onVideoRecordingDone(String outputFilename) {
		VehicleEvent event;
		synchronized (eventClips) {
			event = eventClips.remove(outputFilename);
		}
		if (event != null) {
			recorder.copyFile(outputFilename);
			uploadOk = new UploadVideoTransaction(server, new VideoFileAndTrip(outputFilename, null, event)).uploadAppendFile();
			uploaded.countDown();
		}
	}

	@Override
	public void hardBrake(float gForce, Date dateTime) {
		hardDrivingEvent(Trip.EVENT_TYPE_HARD_BRAKE, gForce, dateTime);
	}

	@Override
	public void hardRightTurn(float gForce, Date dateTime) {
		hardDrivingEvent(Trip.EVENT_TYPE_HARD_RIGHT_TURN, gForce, dateTime);
	}

	@Override
	public void hardLeftTurn(float gForce, Date dateTime) {
		hardDrivingEvent(Trip.EVENT_TYPE_HARD_LEFT_TURN, gForce, dateTime);
	}

	@Override
	public void hardSpeedUp(float gForce, Date dateTime) {
		hardDrivingEvent(Trip.EVENT_TYPE_HARD_ACCEL, gForce, dateTime);
	}

	@Override
	public void hardDrivingStartSpeeding(Date dateTime) {
	}

	@Override
	public void hardDrivingStopSpeeding(Date dateTime) {
	}
}
