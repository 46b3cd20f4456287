package com.calvilor.blueparrot;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Helpers for BlueParrotService: the Bluetooth headset state and texts for the SDK's codes.
 */
public class Utils {

    // Same id as BlueParrotService's headset connection notification.
    private static final int HEADSET_NOTIFICATION_ID = 100;

    /**
     * True when Bluetooth is on and a headset-profile device is connected.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    public static String getStatusDescription(int progress) {
        return "connect progress " + progress;
    }

    public static String getConnectErrorDescription(int reason) {
        return "connect error " + reason;
    }

    public static void cancelHeadsetStatusNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(HEADSET_NOTIFICATION_ID);
    }
}
