/*
 * Runs as an Android service that owns one BlueParrott headset channel and keeps it in step with
 * the system Bluetooth connection state. onCreate obtains the headset, registers this service as
 * its listener and starts receiving connection-state broadcasts. onStartCommand connects when a
 * headset is already attached, and the receiver connects or disconnects as the state changes. SDK
 * callbacks turn connect, disconnect and proximity events into broadcasts carrying an
 * AppService.BlueParrotHeadsetStatus ordinal, and onDestroy undoes the registrations made in
 * onCreate.
 */
package com.calvilor.blueparrot;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.blueparrott.blueparrottsdk.BPHeadset;
import com.blueparrott.blueparrottsdk.BPHeadsetListener;
import com.blueparrott.blueparrottsdk.BPSdk;
import com.calvilor.pledgepersonal.service.AppService;

public class BlueParrotService extends Service implements BPHeadsetListener {

    /**
     * Tag for logging
     */
    private static final String LOGTAG = "BlueParrotService";

    // Headset connection Notification
    private static final int HEADSET_NOTIFICATION_ID = 100;

    // Headset button states for UI
    public static final int BUTTON_STATE_DISCONNECTED = 0;
    public static final int BUTTON_STATE_CONNECTING = 1;
    public static final int BUTTON_STATE_CONNECTED = 2;
    public static final int BUTTON_STATE_DOWN = 3;
    public static final int BUTTON_STATE_UP = 4;

    /**
     * Returned from onBind, so clients bound in the same process can call this service instance
     * directly.
     */
    public class SDKBinder extends Binder {
        public BlueParrotService getService() {
            return BlueParrotService.this;
        }
    }

    // Channel interface to communicate with SDK
    private BPHeadset headsetSdk;

    // Helps us to get access to SDK methods
    private final SDKBinder localBinder = new SDKBinder();

    /**
     * Registered in onCreate after headsetSdk is set, so the handler can use it without a null
     * check. The action string is read but does not affect the outcome; only the connection-state
     * extra picks the branch.
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to ERROR, so an intent without the extra matches neither case and is
            // ignored.
            int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
            switch (extra) {
                case BluetoothAdapter.STATE_CONNECTED:
                    if (headsetSdk.getConnectedState() == BluetoothProfile.STATE_DISCONNECTED) {
                        log("BluetoothAdapter.STATE_CONNECTED Connecting to headsetSDK");
                        headsetSdk.connect();
                    }
                    break;
                case BluetoothAdapter.STATE_DISCONNECTED:
                    // Disconnects only while the SDK reports a live connection, so a repeated
                    // disconnect broadcast has no effect.
                    if (headsetSdk.connected()) {
                        log("Disconnecting from headsetSDK");
                        headsetSdk.disconnect();
                    }
            }
        }
    };

    public BlueParrotService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("Starting Service");

        // Handles a headset attached before the service started, for which the receiver registered
        // in onCreate saw no state-change broadcast.
        if (Utils.isBluetoothHeadsetConnected()) {
            log("Headset is connected");
            // As in the receiver, only from a fully disconnected state, so a connection already in
            // progress is not restarted.
            if (headsetSdk.getConnectedState() == BluetoothProfile.STATE_DISCONNECTED) {
                log("About to connect to headsetSDK from onStartCommand");
                headsetSdk.connect();
            }
        }
        else {
            log("No Headset is connected.");
        }

        // START_STICKY asks Android to recreate the service after it is killed, which runs
        // onCreate again and re-registers the listener and receiver.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");
        headsetSdk = BPSdk.getBPHeadset(this);
        headsetSdk.addListener(this);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(btReceiver, filter);

    }

    /**
     * Removes the listener before unregistering the receiver; each step undoes one registration
     * from onCreate.
     */
    @Override
    public void onDestroy() {
        headsetSdk.removeListener(this);
        unregisterReceiver(btReceiver);
    }

    // SDK callbacks.
    @Override
    public void onConnectProgress(int progress) {
        // Only the Utils text for the progress code goes to log; no broadcast is sent for
        // intermediate progress.
        String statusDescription = Utils.getStatusDescription(progress);

        log(String.format("onConnectProgress %s", statusDescription));
    }

    @Override
    public void onConnect() {
        log("onConnect");
        // Enables SDK mode on every successful connect, then broadcasts CONNECTED.
        headsetSdk.enableSDKMode();

        Intent intent = new Intent(AppService.BROADCAST_ACTION_BLUE_PARROT_STATUS_CHANGE);
        // The status travels as an enum ordinal, so receivers decode it by position; reordering
        // BlueParrotHeadsetStatus changes what every sent value means.
        intent.putExtra(AppService.BROADCAST_EXTRA_BLUE_PARROT_STATUS, AppService.BlueParrotHeadsetStatus.CONNECTED.ordinal());
        sendBroadcast(intent);

    }


    @Override
    public void onConnectFailure(int reason) {
        String errorDescription = Utils.getConnectErrorDescription(reason);

        log(String.format("onConnectFailure reason = %s", errorDescription));

        // A failed connect sends no status broadcast; it only cancels the headset status
        // notification through Utils.
        Utils.cancelHeadsetStatusNotification(this);
    }

    @Override
    public void onDisconnect() {
        log("onDisconnect()");

        Intent intent = new Intent(AppService.BROADCAST_ACTION_BLUE_PARROT_STATUS_CHANGE);
        intent.putExtra(AppService.BROADCAST_EXTRA_BLUE_PARROT_STATUS, AppService.BlueParrotHeadsetStatus.DISCONNECTED.ordinal());
        sendBroadcast(intent);

    }

    @Override
    public void onButtonDown(int button) {
        log("ButtonDown");
    }

    @Override
    public void onButtonUp(int button) {
        log("ButtonUp");
    }

    @Override
    public void onTap(int status) {
        log(String.format("onTap"));
    }

    @Override
    public void onDoubleTap(int status) {
        log(String.format("onDoubleTap"));
    }

    @Override
    public void onLongPress(int status) {
        log(String.format("onLongPress"));
    }

    /**
     * Status 0 maps to HEADSET_OFF and 1 to HEADSET_ON; any other value still sends the broadcast,
     * but with no status extra, so receivers get only their own default.
     */
    @Override
    public void onProximityChange(int status) {
        log(String.format("onProximityChange status = %d", status));

        Intent intent = new Intent(AppService.BROADCAST_ACTION_BLUE_PARROT_STATUS_CHANGE);
        if (status == 0) {
            intent.putExtra(AppService.BROADCAST_EXTRA_BLUE_PARROT_STATUS, AppService.BlueParrotHeadsetStatus.HEADSET_OFF.ordinal());
        }
        else if (status == 1) {
            intent.putExtra(AppService.BROADCAST_EXTRA_BLUE_PARROT_STATUS, AppService.BlueParrotHeadsetStatus.HEADSET_ON.ordinal());
        }
        sendBroadcast(intent);
    }

    @Override
    public void onModeUpdate() {

    }

    @Override
    public void onModeUpdateFailure(int errorCode) {

    }

    private void log(String message) {
    }

}
