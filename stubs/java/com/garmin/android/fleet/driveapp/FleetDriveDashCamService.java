// Stand-in for the Garmin Fleet Drive app's dash-cam API service, which no registry serves: another app on a
// Garmin device, bound by DashCamMiniApiBinder with the action BIND_DASHCAM_API_SERVICE in this package and
// spoken to by Messenger. It plays that app and its mini cams. Clients register (1000/1001) and hear 4002 when
// a camera connects and 4009 when a camera saves an incident video; the service answers 1004 (connected camera
// ids), 1011/1012 (camera Wi-Fi on/off, told by 4013), 3000 (the camera's incident videos) and 3002 (export:
// the video's bytes to <external storage>/FleetDrive/<media id>.mp4, then 4011).
package com.garmin.android.fleet.driveapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FleetDriveDashCamService extends Service {

	public static final String ACTION_BIND = "com.garmin.dashcam.intent.action.BIND_DASHCAM_API_SERVICE";
	static final String KEY_CAMERA_ID = "com.garmin.dashcam.key.camera_id";
	// Wi-Fi states as the client reads them (key wifi_state)
	static final int WIFI_IDLE = 0, WIFI_CONNECTED = 1;

	private final List<Messenger> clients = new ArrayList<>();
	// camera id -> media ids of its incident videos; media id -> the video's file on the camera
	private final Map<String, List<String>> cameras = new LinkedHashMap<>();
	private final Map<String, File> videos = new HashMap<>();
	private int videoCount = 0;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			request(msg);
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/** A mini cam connects: registered clients hear 4002. */
	public void connectCamera(String cameraId) {
		cameras.put(cameraId, new ArrayList<String>());
		event(4002, cameraId, null);
	}

	/** The camera detects an incident and saves its video (the bytes of this file): clients hear 4009. */
	public void incident(String cameraId, File video) {
		// the client takes the 10 characters after ".MP4" as the video's time
		String mediaId = String.format("GRMN%04d.MP4%010d", ++videoCount, System.currentTimeMillis() / 1000);
		videos.put(mediaId, video);
		cameras.computeIfAbsent(cameraId, k -> new ArrayList<String>()).add(mediaId);
		event(4009, cameraId, null);
	}

	void request(Message msg) {
		String cameraId = msg.getData().getString(KEY_CAMERA_ID);
		Bundle reply = new Bundle();
		switch (msg.what) {
			case 1000:
				clients.add(msg.replyTo);
				return;
			case 1001:
				clients.remove(msg.replyTo);
				return;
			case 1004:
				reply.putStringArrayList("com.garmin.dashcam.key.camera_id_list", new ArrayList<>(cameras.keySet()));
				send(msg.replyTo, 1004, reply);
				return;
			case 1011:
				event(4013, cameraId, WIFI_CONNECTED);
				return;
			case 1012:
				event(4013, cameraId, WIFI_IDLE);
				return;
			case 3000:
				reply.putStringArrayList("com.garmin.dashcam.key.media_id_list",
						new ArrayList<>(cameras.getOrDefault(cameraId, new ArrayList<String>())));
				send(msg.replyTo, 3000, reply);
				return;
			case 3002:
				String mediaId = msg.getData().getString("com.garmin.dashcam.key.media_id");
				File folder = new File(Environment.getExternalStorageDirectory(), "FleetDrive");
				folder.mkdirs();
				try {
					Files.copy(videos.get(mediaId).toPath(), new File(folder, mediaId + ".mp4").toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException | RuntimeException e) {
					// no 4011: the client gives up on its own timer
					return;
				}
				event(4011, null, null);
				return;
			default:
				// other requests (such as 2015, the incident sensitivity) change nothing here
		}
	}

	private void event(int what, String cameraId, Integer wifiState) {
		for (Messenger client : new ArrayList<>(clients)) {
			Bundle data = new Bundle();
			data.putString(KEY_CAMERA_ID, cameraId);
			if (wifiState != null) {
				data.putInt("com.garmin.dashcam.key.wifi_state", wifiState);
			}
			Message message = Message.obtain(null, what);
			message.setData(data);
			deliver(client, message);
		}
	}

	private void send(Messenger to, int what, Bundle data) {
		Message message = Message.obtain(null, what);
		message.setData(data);
		deliver(to, message);
	}

	private void deliver(Messenger to, Message message) {
		try {
			to.send(message);
		} catch (RemoteException e) {
			clients.remove(to);
		}
	}
}
