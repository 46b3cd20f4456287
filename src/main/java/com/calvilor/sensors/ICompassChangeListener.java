/*
 * Single callback with no arguments that signals the device has moved.
 */
package com.calvilor.sensors;

public interface ICompassChangeListener {

    public void deviceMoved();
}
