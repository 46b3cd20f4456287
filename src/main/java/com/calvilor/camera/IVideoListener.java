/*
 * Callback interface that receives the file name of a finished video recording.
 */
package com.calvilor.camera;

public interface IVideoListener {

    void onVideoRecordingDone(String outputFilename);
}
