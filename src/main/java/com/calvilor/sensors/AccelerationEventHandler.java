/*
 * Listens to the phone's acceleration sensor on a background thread, smooths each reading, maps it
 * to lateral and up-down components for the current device orientation, and reports hard turns,
 * brakes and speed-ups to a listener. The constructor does all setup and sensor registration, but
 * only when every threshold is nonzero. After that, onSensorChanged runs once per sensor event on
 * that thread. After a report, new detection is held off for a ten-second window. stop()
 * unregisters and ends the thread, and the other public methods classify or snapshot the latest
 * smoothed reading kept in linearAccelValues.
 */
package com.calvilor.sensors;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Display;
import android.view.WindowManager;

import com.calvilor.filter.LowPassFilterSmoothing;

import java.util.Date;

public class AccelerationEventHandler implements SensorEventListener {

    /**
     * Codes returned by getHardDrivingEventType and stored in savedEventType. Only unknown, brake,
     * right turn, left turn and acceleration are produced by this class.
     */
    public static int EVENT_TYPE_UNKNOWN = -1;
    public static int EVENT_TYPE_HARD_BRAKE = 1;
    public static int EVENT_TYPE_HARD_RIGHT_TURN = 2;
    public static int EVENT_TYPE_HARD_LEFT_TURN = 3;
    public static int EVENT_TYPE_HARD_ACCEL = 4;
    public static int EVENT_TYPE_START_SPEEDING = 5;
    public static int EVENT_TYPE_STOP_SPEEDING = 6;
    public static int EVENT_TYPE_BUTTON = 7;
    public static int EVENT_TYPE_LANE_DEPARTURE_LEFT = 8;
    public static int EVENT_TYPE_LANE_DEPARTURE_RIGHT = 9;
    public static int EVENT_TYPE_FORWARD_COLLISION = 10;

    Context context;

    AccelerationEventThresholds accelerationEventThresholds = null;

    /**
     * Milliseconds that a reported event blocks new detection, measured by the reset branch in
     * onSensorChanged.
     */
    private static final long EVENT_TIME_WINDOW = 10000;
    /**
     * About 1 / 9.80665, so multiplying a value in m/s^2 by it gives g.
     */
    private static float METERS_PER_SEC_TO_G_FORCE = 0.101972f;
    /**
     * Fixed gravity subtracted on the raw-accelerometer path. It differs slightly from the 9.80665
     * that AccelerationEventThresholds uses to convert thresholds.
     */
    private static float GRAVITY_ACCELERATION = 9.8f;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mLinearAccelerometer;
    private Sensor mGravity;
    private Sensor mRotationVectorSensor;

    IAccelerationEventListener accelerationEventListener;
    LowPassFilterSmoothing lowPassFilterSmoothing;

    private int SCREEN_PORTRAIT = 100;
    private int SCREEN_LANDSCAPE = 101;
    /**
     * Latest smoothed reading in m/s^2 per device axis. onSensorChanged replaces this reference
     * with the array that addSamples returns, and the public getters read whatever it last held.
     */
    private float[] linearAccelValues = new float[3];
    /**
     * Running gravity estimate kept between calls of removeGravityFromLinearAccelValuesOrig.
     */
    private float[] gravity = new float[3];

    private final float[] mRotationMatrix = new float[16];
    private final float[] temporaryQuaternion = new float[4];

    /**
     * Wall-clock time of the last reported event, or 0 while detection is open.
     */
    long eventStartTimeMillis = 0;

    HandlerThread mSensorThread = null;
    Handler mSensorHandler = null;

    int numCalls = 0;

    int deviceOrientation = 0;

    /**
     * Snapshot written by saveAccelerationValues; later readings do not change it.
     */
    public int savedEventType = 0;
    public float savedGForce = 0f;

    public AccelerationEventHandler(Context cont, AccelerationEventThresholds accelerationThresholds,
                                    IAccelerationEventListener aListener)
    {
        this.context = cont;
        accelerationEventListener = aListener;
        accelerationEventThresholds = accelerationThresholds;

        // With any threshold at zero nothing is set up: no filter, sensor manager, thread or
        // registration.
        if (accelerationEventThresholds.areNonZero())
        {
            lowPassFilterSmoothing = new LowPassFilterSmoothing();
            lowPassFilterSmoothing.setTimeConstant(0.5f);

            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            // The sensor that already excludes gravity is preferred, and the raw accelerometer is
            // looked up only when it is missing. A non-null mAccelerometer is what later tells
            // onSensorChanged to subtract gravity itself.
            mLinearAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

            if (mLinearAccelerometer == null)
            {
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }

            // Handing this thread's handler to registerListener makes onSensorChanged run here
            // instead of on the main thread.
            mSensorThread = new HandlerThread("Sensor thread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            mSensorThread.start();
            // Blocks until looper is prepared, which is fairly quick
            mSensorHandler = new Handler(mSensorThread.getLooper());

            // If neither sensor exists, the thread still runs but receives no events.
            if (mLinearAccelerometer != null)
            {
                mSensorManager.registerListener(this, mLinearAccelerometer, SensorManager.SENSOR_DELAY_NORMAL, mSensorHandler);
            }
            else if (mAccelerometer != null)
            {
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL, mSensorHandler);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The raw accelerometer takes the linear acceleration path, which removes gravity from
        // its smoothed values before detection.
        switch(event.sensor.getType()) {

            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_LINEAR_ACCELERATION:
            {
                synchronized (lowPassFilterSmoothing)
                {
                    // Throws if the event carries more than three values, since the target array
                    // holds three. addSamples returns the array that replaces linearAccelValues,
                    // so later reads see the smoothed result.
                    System.arraycopy(event.values, 0, linearAccelValues, 0, event.values.length);
                    linearAccelValues = lowPassFilterSmoothing.addSamples(linearAccelValues);

                    // Do this if I am using Sensor.TYPE_ACCELEROMETER to detect events
                    if (mAccelerometer != null) {
                        removeGravityFromLinearAccelValues();
                    }

                    float gLateral;
                    float gFrontBack;
                    float gUpDown;

                    // Maps device axes to car axes. Example: in ORIENTATION_LANDSCAPE_270, a
                    // reading of (1.0, 4.5, 2.0) gives lateral -4.5, front-back 1.0 and up-down
                    // 2.0. Any orientation not matched here uses the axes as they are. gFrontBack
                    // takes no part in detection.
                    if (CompassChangeHandler.deviceOrientation == CompassChangeHandler.ORIENTATION_LANDSCAPE_90) {
                        gLateral = linearAccelValues[1];
                        gFrontBack = linearAccelValues[0];
                        gUpDown = linearAccelValues[2];
                    } else if (CompassChangeHandler.deviceOrientation == CompassChangeHandler.ORIENTATION_LANDSCAPE_270) {
                        gLateral = -linearAccelValues[1];
                        gFrontBack = linearAccelValues[0];
                        gUpDown = linearAccelValues[2];
                    } else if (CompassChangeHandler.deviceOrientation == CompassChangeHandler.ORIENTATION_PORTRAIT_180) {
                        gLateral = -linearAccelValues[0];
                        gFrontBack = linearAccelValues[1];
                        gUpDown = linearAccelValues[2];
                    } else {
                        gLateral = linearAccelValues[0];
                        gFrontBack = linearAccelValues[1];
                        gUpDown = linearAccelValues[2];
                    }

                    // Detection runs only while no event is active, and up-down wins ties because
                    // the comparison is strict. Example with a 0.4 g turn threshold (3.92266
                    // m/s^2): lateral -4.5 beats up-down 2.0 and passes the threshold, so
                    // hardLeftTurn receives 4.5 * 0.101972 = 0.458874 g.
                    if (eventStartTimeMillis == 0) {
                        boolean isLateralMostExtreme = (Math.abs(gLateral) > Math.abs(gUpDown));

                        boolean isLateralEvent = isLateralMostExtreme && Math.abs(gLateral) >= accelerationEventThresholds.turnThresholdMetersPerSec;

                        if (isLateralEvent) {
                            // The timer is set before the listener check, so the window starts
                            // even when no listener exists.
                            eventStartTimeMillis = System.currentTimeMillis();

                            if (accelerationEventListener != null) {
                                float gForce = convertToGForce(Math.abs(gLateral));
                                Date dateTime = convertEventTimeToDate(event);
                                if (gLateral > 0) {
                                    accelerationEventListener.hardRightTurn(gForce, dateTime);
                                } else {
                                    accelerationEventListener.hardLeftTurn(gForce, dateTime);
                                }
                            }
                        } else if (gUpDown > 0 && gUpDown >= accelerationEventThresholds.brakeThresholdMetersPerSec) {
                            eventStartTimeMillis = System.currentTimeMillis();

                            if (accelerationEventListener != null) {
                                float gForce = convertToGForce(gUpDown);
                                Date dateTime = convertEventTimeToDate(event);
                                accelerationEventListener.hardBrake(gForce, dateTime);
                            }
                        } else if (gUpDown < 0 && Math.abs(gUpDown) >= accelerationEventThresholds.accelerateThresholdMetersPerSec) {
                            eventStartTimeMillis = System.currentTimeMillis();

                            if (accelerationEventListener != null) {
                                float gForce = convertToGForce(Math.abs(gUpDown));
                                Date dateTime = convertEventTimeToDate(event);
                                accelerationEventListener.hardSpeedUp(gForce, dateTime);
                            }
                        }
                    } else if ((System.currentTimeMillis() - eventStartTimeMillis) >= EVENT_TIME_WINDOW) {
                        eventStartTimeMillis = 0;
                    }
                }
            }
            break;

            case Sensor.TYPE_ROTATION_VECTOR:
                break;
        }
    }

    /**
     * Subtracts a fixed 9.8 from axis 0 when CompassChangeHandler finds the phone in landscape and
     * from axis 1 otherwise, the axis that gravity lies on and the mapping above reads as front-back.
     */
    public void removeGravityFromLinearAccelValues()
    {
        if (CompassChangeHandler.deviceOrientation == CompassChangeHandler.ORIENTATION_LANDSCAPE_90
                || CompassChangeHandler.deviceOrientation == CompassChangeHandler.ORIENTATION_LANDSCAPE_270)
        {
            linearAccelValues[0] -= GRAVITY_ACCELERATION; // about 9.8 m/s^2 - g force
        }
        else
        {
            linearAccelValues[1] -= GRAVITY_ACCELERATION; // about 9.8 m/s^2 - g force
        }
    }

    /**
     * Largest absolute axis of the latest smoothed reading, in g, ignoring orientation. Example:
     * (1.0, -3.0, 2.0) m/s^2 gives 3.0 * 0.101972 = 0.305916.
     */
    public float getHighestGForce()
    {
        float gForceX = convertToGForce(Math.abs(linearAccelValues[0]));
        float gForceY = convertToGForce(Math.abs(linearAccelValues[1]));
        float gForceZ = convertToGForce(Math.abs(linearAccelValues[2]));

        return Math.max(Math.max(gForceX, gForceY), gForceZ);
    }

    /**
     * Freezes the current classification and peak g into the public saved fields.
     */
    public void saveAccelerationValues()
    {
        this.savedEventType = getHardDrivingEventType();;
        this.savedGForce = getHighestGForce();
    }

    /**
     * Classifies the latest reading by its largest raw device axis, without the orientation
     * mapping used in onSensorChanged. A dominant X is unknown; Y gives a left turn when positive
     * and a right turn when negative; Z gives a brake when positive and acceleration when
     * negative. Ties go to X, then Y, so an all-zero reading returns EVENT_TYPE_UNKNOWN.
     */
    public int getHardDrivingEventType()
    {
        int drivingEventType = EVENT_TYPE_HARD_BRAKE;

        float x = linearAccelValues[0];
        float y = linearAccelValues[1];
        float z = linearAccelValues[2];

        float absX = Math.abs(x);
        float absY = Math.abs(y);
        float absZ = Math.abs(z);

        float maxValue = Math.max(Math.max(absX, absY), absZ);

        // Local labels for the switch; only their being distinct matters.
        final int MOST_EXTREME_X = 120;
        final int MOST_EXTREME_Y = 121;
        final int MOST_EXTREME_Z = 122;

        int mostExtremeValue;

        if (maxValue == absX) {
            mostExtremeValue = MOST_EXTREME_X;
        }
        else if (maxValue == absY) {
            mostExtremeValue = MOST_EXTREME_Y;
        }
        else {
            mostExtremeValue = MOST_EXTREME_Z;
        }

        switch (mostExtremeValue)
        {
            case MOST_EXTREME_X:
                drivingEventType = EVENT_TYPE_UNKNOWN;
                break;

            case MOST_EXTREME_Y:
                if (y > 0)
                {
                    drivingEventType = EVENT_TYPE_HARD_LEFT_TURN;
                }
                else
                {
                    drivingEventType = EVENT_TYPE_HARD_RIGHT_TURN;
                }
                break;

            case MOST_EXTREME_Z:
                if (z > 0)
                {
                    drivingEventType = EVENT_TYPE_HARD_BRAKE;
                }
                else
                {
                    drivingEventType = EVENT_TYPE_HARD_ACCEL;
                }
                break;
        }

        return drivingEventType;
    }

    /**
     * Exponential filter in which the gravity estimate keeps 20% of its old value and takes 80% of
     * the new sample, and what remains is left as linear acceleration. Example: from a zero
     * estimate, two samples of 9.8 on one axis give estimates of 7.84 then 9.408 and outputs of
     * 1.96 then 0.392.
     */
    public void removeGravityFromLinearAccelValuesOrig() {

        final float alpha = 0.2f;

        // Estimate the force of gravity with a low-pass filter in order to subtract it off.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * linearAccelValues[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * linearAccelValues[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * linearAccelValues[2];

        linearAccelValues[0] = linearAccelValues[0] - gravity[0];
        linearAccelValues[1] = linearAccelValues[1] - gravity[1];
        linearAccelValues[2] = linearAccelValues[2] - gravity[2];
    }

    /**
     * Works even when the constructor skipped setup, because both fields stay null then.
     * quitSafely lets messages that are already due finish before the looper exits.
     */
    public void stop()
    {
        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(this);
        }
        if (mSensorThread != null)
        {
            mSensorThread.quitSafely();
        }
    }

    /**
     * Compares the default display's width and height; a square display counts as portrait.
     */
    public int getScreenOrientation(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int orientation;
        if(point.x <= point.y)
            orientation = Configuration.ORIENTATION_PORTRAIT;
        else
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        return orientation;
    }

    private float convertToGForce(float metersPerSec)
    {
        return metersPerSec * METERS_PER_SEC_TO_G_FORCE;
    }

    /**
     * Uses the current wall clock; the event's own timestamp is not read.
     */
    private Date convertEventTimeToDate(SensorEvent event)
    {
        return new Date();
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
