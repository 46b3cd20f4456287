/*
 * Callbacks for detected driving events, each carrying a timestamp and, for the four hard-driving
 * events the handler raises, a g-force magnitude.
 */
package com.calvilor.sensors;

import java.util.Date;

public interface IAccelerationEventListener {

    public void hardBrake(float gForce, Date dateTime);

    public void hardRightTurn(float gForce, Date dateTime);

    public void hardLeftTurn(float gForce, Date dateTime);

    public void hardSpeedUp(float gForce, Date dateTime);

    public void hardDrivingStartSpeeding(Date dateTime);

    public void hardDrivingStopSpeeding(Date dateTime);
}
