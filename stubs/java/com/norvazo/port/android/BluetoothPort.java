// Stand-in for the printer library's BluetoothPort, which no registry serves:
// a Bluetooth RFCOMM (serial port profile) connection to the printer whose streams PortMediator hands on.
package com.norvazo.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPort {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final BluetoothPort instance = new BluetoothPort();
    private BluetoothSocket socket;

    public static BluetoothPort getInstance() {
        return instance;
    }

    public synchronized void connect(String address) throws IOException {
        disconnect();
        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            s.connect();
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
        PortMediator.getInstance().setStreams(s.getInputStream(), s.getOutputStream());
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public synchronized void disconnect() throws IOException {
        if (socket == null) return;
        PortMediator.getInstance().setStreams(null, null);
        try {
            socket.close();
        } finally {
            socket = null;
        }
    }
}
