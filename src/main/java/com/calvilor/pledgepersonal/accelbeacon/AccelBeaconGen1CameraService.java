/*
 * Replaces the base service's pedal and rollover callback with one that runs each decoded beacon
 * packet through AccelBeacon.detectHardDrivingEvent, using the inherited calibration and the
 * static thresholds. Detected events go into a queue capped at MAX_QUEUE_SIZE and into a static
 * slot that getMostRecentHardDrivingEvent returns. The base onStartCommand installs this callback
 * through the overridden setLeScanCallback before scanning starts.
 */
package com.calvilor.pledgepersonal.accelbeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.calvilor.sensors.AccelerationEventThresholds;

import java.util.LinkedList;
import java.util.List;

public class AccelBeaconGen1CameraService extends AccelBeaconService {
    /**
     * Holds up to MAX_QUEUE_SIZE events, with the oldest at the head.
     */
    LinkedList<HardDrivingEvent> queue = new LinkedList<>();
    /**
     * Static, so every service instance and any other reader in the process share the same value.
     */
    public static HardDrivingEvent lastHardDrivingEvent;
    public static int MAX_QUEUE_SIZE = 10;
    public static String BROADCAST_ACTION_CURRENT_HARD_DRIVING_EVENT = "com.calvilor.pledge.CURRENT_HARD_DRIVING_EVENT";
    public static String EXTRA_CURRENT_HARD_DRIVING_EVENT = "com.calvilor.pledge.extra.CURRENT_HARD_DRIVING_EVENT";
    public static AccelerationEventThresholds accelerationEventThresholds;


    public AccelBeaconGen1CameraService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void setLeScanCallback() {
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                List<AdRecord> adRecords = AdRecord.parseScanRecord(scanRecord);
                for (AdRecord ad : adRecords) {
                    boolean isAdRecProcessed = AccelBeacon.parseAdRecord(ad.data, ad.length);
                    if(isAdRecProcessed){
                        Log.i("Accel",String.format("X=%f Y=%f Z=%f", AccelBeacon.xGForce, AccelBeacon.yGForce, AccelBeacon.zGForce));
                        // Reads the static readings that parseAdRecord has just written, so this
                        // call must follow it for the same record.
                        HardDrivingEvent currentHardDrivingEvent = AccelBeacon.detectHardDrivingEvent(accelerometerValues, accelerationEventThresholds);
                        if (currentHardDrivingEvent != null) {
                            AccelBeaconGen1CameraService.this.addHardDrivingEventToFIFOQueue(currentHardDrivingEvent);
                        }
                    }
                }
            }

            private void sendAccelIntent(double gForce) {
                Intent accelBroadcast = new Intent();
                accelBroadcast.setAction(AccelBeaconService.BROADCAST_ACTION_ACCELERATION);
                accelBroadcast.putExtra(AccelBeaconService.EXTRA_INFO_ACCEL, gForce);
                sendBroadcast(accelBroadcast);
            }
        };
    }

    /**
     * When the queue is full, pop drops the oldest entry before add appends at the tail; with a
     * size of 10, the eleventh event evicts the first.
     */
    private void addHardDrivingEventToFIFOQueue(HardDrivingEvent hardDrivingEvent) {
        log("HardDrivingEventAdded. " + hardDrivingEvent.toString());
        if (hardDrivingEvent == null)
            return;
        lastHardDrivingEvent = hardDrivingEvent;
        if (this.queue.size() >= MAX_QUEUE_SIZE) {
            this.queue.pop();
        }
        this.queue.add(hardDrivingEvent);
    }

    public HardDrivingEvent getMostRecentHardDrivingEvent() {
        return lastHardDrivingEvent;
    }
}
