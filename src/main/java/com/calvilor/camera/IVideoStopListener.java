/*
 * Callback interface invoked once a rolling recording has been released after stopping.
 */
package com.calvilor.camera;

public interface IVideoStopListener {

    void onVideoStopped();
}
