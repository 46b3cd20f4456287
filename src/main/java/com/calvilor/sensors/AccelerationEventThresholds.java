/*
 * Holds brake, turn and acceleration thresholds in g alongside the same values in m/s^2, which
 * AccelerationEventHandler compares against sensor readings. Each setter writes both forms of one
 * threshold.
 */
package com.calvilor.sensors;

public class AccelerationEventThresholds
{
    /**
     * Standard gravity in m/s^2 per g.
     */
    static final float GFORCE_TO_METERS_PER_SEC = 9.80665f;

    public float brakeThresholdGForce = 0;
    public float turnThresholdGForce = 0;
    public float accelerateThresholdGForce = 0;

    /**
     * These start at 0 because they are computed from the zero g fields. Only the setters keep
     * each pair in step; assigning a public g field directly leaves its m/s^2 partner unchanged.
     */
    public float brakeThresholdMetersPerSec = brakeThresholdGForce * GFORCE_TO_METERS_PER_SEC;
    public float turnThresholdMetersPerSec = turnThresholdGForce * GFORCE_TO_METERS_PER_SEC;
    public float accelerateThresholdMetersPerSec = accelerateThresholdGForce * GFORCE_TO_METERS_PER_SEC;

    public AccelerationEventThresholds() { }

    public AccelerationEventThresholds(float brakeGForce, float cornerGForce, float accelerateGForce)
    {
        setBrakeThresholdGForce(brakeGForce);
        setAccelerateThresholdGForce(accelerateGForce);
        setTurnThresholdGForce(cornerGForce);
    }

    public void setBrakeThresholdGForce(float brakeThresholdG)
    {
        this.brakeThresholdGForce = brakeThresholdG;
        // Example: 0.3 g becomes 0.3 * 9.80665 = 2.941995 m/s^2.
        brakeThresholdMetersPerSec = brakeThresholdG * GFORCE_TO_METERS_PER_SEC;
    }

    public void setTurnThresholdGForce(float turnThresholdG)
    {
        this.turnThresholdGForce = turnThresholdG;
        turnThresholdMetersPerSec = turnThresholdG * GFORCE_TO_METERS_PER_SEC;
    }

    public void setAccelerateThresholdGForce(float accelerateThresholdG)
    {
        this.accelerateThresholdGForce = accelerateThresholdG;
        accelerateThresholdMetersPerSec = accelerateThresholdG * GFORCE_TO_METERS_PER_SEC;
    }

    /**
     * True only when all three thresholds are nonzero, so a negative threshold also passes.
     * AccelerationEventHandler sets up sensing only when this holds.
     */
    public boolean areNonZero()
    {
        return brakeThresholdGForce != 0 && turnThresholdGForce != 0 && accelerateThresholdGForce != 0;
    }

    @Override
    public String toString() {
        return "AccelerationEventThresholds - Brake: " + brakeThresholdGForce
                + " Turn: " + turnThresholdGForce
                + " Accelerate: " + accelerateThresholdGForce;
    }
}
