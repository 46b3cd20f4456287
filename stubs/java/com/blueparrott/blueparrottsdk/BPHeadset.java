// Stand-in for the BlueParrott SDK's headset channel (BPHeadset), which no registry serves. It plays the
// headset: connect() reports progress then onConnect, enableSDKMode() hands the button to the app
// (onModeUpdate), and proximity() is the headset's on-head sensor, which a test or the
// start runner calls to make the headset report to its listeners.
package com.blueparrott.blueparrottsdk;

import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

public class BPHeadset {

    private final List<BPHeadsetListener> listeners = new ArrayList<>();
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean sdkMode;

    BPHeadset() {
    }

    public synchronized void addListener(BPHeadsetListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(BPHeadsetListener listener) {
        listeners.remove(listener);
    }

    /** One of BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED. */
    public synchronized int getConnectedState() {
        return state;
    }

    public synchronized boolean connected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    public void connect() {
        synchronized (this) {
            state = BluetoothProfile.STATE_CONNECTING;
        }
        for (BPHeadsetListener l : listeners()) l.onConnectProgress(BluetoothProfile.STATE_CONNECTING);
        synchronized (this) {
            state = BluetoothProfile.STATE_CONNECTED;
        }
        for (BPHeadsetListener l : listeners()) l.onConnect();
    }

    public void disconnect() {
        synchronized (this) {
            state = BluetoothProfile.STATE_DISCONNECTED;
            sdkMode = false;
        }
        for (BPHeadsetListener l : listeners()) l.onDisconnect();
    }

    /** Fails (error code: the connection state) when the headset is not connected. */
    public void enableSDKMode() {
        synchronized (this) {
            sdkMode = connected();
        }
        for (BPHeadsetListener l : listeners()) {
            if (sdkMode) l.onModeUpdate();
            else l.onModeUpdateFailure(state);
        }
    }

    /** The on-head sensor: 1 headset put on, 0 taken off. */
    public void proximity(int status) {
        if (!connected()) return;
        for (BPHeadsetListener l : listeners()) l.onProximityChange(status);
    }

    private synchronized List<BPHeadsetListener> listeners() {
        return new ArrayList<>(listeners);
    }
}
