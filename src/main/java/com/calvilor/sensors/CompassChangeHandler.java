package com.calvilor.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calvilor.domain.DumpLogger;

/**
 * Follows the direction of gravity in the screen plane to learn which way up the phone stands in
 * its mount. The result is kept in the static deviceOrientation, which AccelerationEventHandler
 * reads to map the device axes; the listener hears deviceMoved() each time it changes.
 */
public class CompassChangeHandler implements SensorEventListener {

    // Top of the phone up, to the right, down, to the left.
    public static final int ORIENTATION_PORTRAIT_0 = 0;
    public static final int ORIENTATION_LANDSCAPE_90 = 90;
    public static final int ORIENTATION_PORTRAIT_180 = 180;
    public static final int ORIENTATION_LANDSCAPE_270 = 270;

    public static int deviceOrientation = ORIENTATION_PORTRAIT_0;

    /**
     * An axis must carry at least half of gravity to decide; a phone lying flat keeps the last
     * orientation.
     */
    private static final float MIN_GRAVITY_ON_AXIS = SensorManager.GRAVITY_EARTH / 2;

    private SensorManager sensorManager;
    private ICompassChangeListener compassChangeListener;

    public CompassChangeHandler(Context context, ICompassChangeListener listener) {
        compassChangeListener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The gravity sensor when there is one, else the raw accelerometer.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // At rest the reading points away from the ground: +y when the top is up, -x when the
        // top points right (the device's x axis then points down).
        float x = event.values[0];
        float y = event.values[1];
        int orientation;
        if (Math.abs(y) >= Math.abs(x)) {
            if (Math.abs(y) < MIN_GRAVITY_ON_AXIS) {
                return;
            }
            orientation = (y > 0) ? ORIENTATION_PORTRAIT_0 : ORIENTATION_PORTRAIT_180;
        } else {
            if (Math.abs(x) < MIN_GRAVITY_ON_AXIS) {
                return;
            }
            orientation = (x < 0) ? ORIENTATION_LANDSCAPE_90 : ORIENTATION_LANDSCAPE_270;
        }

        if (orientation != deviceOrientation) {
            deviceOrientation = orientation;
            DumpLogger.log("CompassChangeHandler. Device orientation " + orientation);
            if (compassChangeListener != null) {
                compassChangeListener.deviceMoved();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
