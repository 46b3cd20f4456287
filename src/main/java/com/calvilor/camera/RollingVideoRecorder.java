/*
 * Keeps a video recording rolling across successive files by acting as the completion listener for
 * a single reused VideoRecorder. start() takes a new file name from VideoArchive and begins
 * recording. Each onVideoRecordingDone either restarts into a fresh archive file or, if stop() or
 * stopImmediately() set isStopping, releases the recorder and notifies the stop listener. The
 * finished file name is then forwarded to the outer listener in both cases. currentFilename and
 * previousFileName rotate on every file, so keepPreviousFile can copy the clip before the one now
 * recording.
 */
package com.calvilor.camera;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.calvilor.domain.DumpLogger;

public class RollingVideoRecorder implements IVideoListener {

    VideoRecorder videoRecorder = null;
    String userid;
    Context context;
    public int numberOfSeconds;
    VideoArchive videoArchive;
    /**
     * Shared between stop(), keepRolling() and the completion callback; it is read only when a
     * file finishes, so stop() takes effect at the end of the current file.
     */
    boolean isStopping = false;
    boolean muteBeep = true;
    String currentFilename = null;
    String previousFileName;

    IVideoListener videoListener = null;

    IVideoStopListener videoStopListener = null;

    public RollingVideoRecorder(String userid, Context context,
                                IVideoListener videoListener, int seconds, boolean muteBeep) {
        this.userid = userid;
        this.context = context;
        this.videoListener = videoListener;
        numberOfSeconds = seconds;
        videoArchive = new VideoArchive(context, userid);
        this.muteBeep = muteBeep;
    }

    public void start()
    {
        log("start");
        //start recording
        //when callback from videorecorder then start recording in a new file

        isStopping = false;

        // A non-positive duration, such as 0, returns without creating a recorder or taking a file
        // name, so isRecording() stays false.
        if (numberOfSeconds <= 0)
        {
            return;
        }

        try {
            // The recorder is built with this object as its listener and with the seconds and
            // muteBeep values current at the time; later starts reuse it with those same values.
            if (videoRecorder == null)
            {
                //only create the videoRecorder one time
                videoRecorder = new VideoRecorder(userid, context, this, numberOfSeconds, muteBeep);
            }
            String filename = videoArchive.add();
            // On the first start currentFilename is null, so previousFileName becomes null and
            // keepPreviousFile() copies nothing.
            previousFileName = currentFilename;
            currentFilename = filename;

            videoRecorder.takeVideo(filename);
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
        }
    }

    public void stop()
    {
        log("stop");
        isStopping = true;
        unMuteBeep();
    }

    /**
     * Stop recording
     */
    public void stopImmediately()
    {
        // With no recorder yet, isStopping is left unchanged.
        if(videoRecorder != null) {
            isStopping = true;
            videoRecorder.interruptStopRecordingThread();
        }
    }

    /**
     * Save the prior recorded file
     */
    public void keepPreviousFile()
    {
        if(previousFileName != null){
            videoArchive.copyFileToInternalStorage(previousFileName);
        }
    }

    public void copyFile(String fileName)
    {
        if(fileName != null){
            videoArchive.copyFileToInternalStorage(fileName);
        }
    }


    public void keepPreviousFile(String filename)
    {
        if(filename != null){
            videoArchive.copyFileToInternalStorage(filename);
        }
    }

    /**
     * Continue recording the movie
     * @param numberOfSeconds Number of seconds to continue recording
     * @return The filename of the video
     */
    public String continueRecording(int numberOfSeconds)
    {
        log("continueRecording");
        String filename = null;
        if(videoRecorder != null) {
            videoRecorder.continueRecording(numberOfSeconds);
            // Null when no recorder exists.
            filename = videoRecorder.videoFilename;
        }
        return  filename;
    }

    /**
     * Video recording finished for previous file.  If it is not stopping recording, restart recording
     * to a new file.  If stopping, then release the video recorder and notify the stop listener.
     * @param outputfileName The finished video file
     */
    @Override
    public void onVideoRecordingDone(String outputfileName) {
        //check if stopping.  If not then continue recording.
        log("onVideoRecordingDone. " + outputfileName);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            log("onVideoRecordingDone. On Main Looper");
        }
        else{
            log( "onVideoRecordingDone. Not on Main Looper");
        }
        // Rotation example: with previous=A and current=B, the callback for B makes previous=B and
        // current a new archive file C, then records into C.
        if (!isStopping) {
            log("Call restart recording");

            previousFileName = currentFilename;
            currentFilename = videoArchive.add();
            videoRecorder.restartRecording(currentFilename);

        } else {
            log("Do not restart recording. Release VideoRecorder");
            // The recorder reference is kept after release, so a later start() reuses this same
            // object instead of building a new one.
            videoRecorder.release();

            if (videoStopListener != null) {
                videoStopListener.onVideoStopped();
            }
        }

        // Runs in both branches, after the restart or the release.
        if (videoListener != null) {
            log("Call VideoListener");
            videoListener.onVideoRecordingDone(outputfileName);
        }
    }

    public boolean isRecording()
    {
        boolean isRecording = false;
        if (videoRecorder != null)
        {
            isRecording = videoRecorder.recording;
        }
        return isRecording;
    }

    public boolean isStopping()
    {
        return isStopping;
    }

    /**
     * Keep Recording video.  Cancel any prior stopping call
     */
    public void keepRolling()
    {
        if(isStopping) {
            isStopping = false;
        }
        // Re-muting only applies when the recorder was configured muted, while stop() unmutes
        // unconditionally.
        if(this.muteBeep) {
            muteBeep();
        }
    }

    public void unMuteBeep()
    {
        if(videoRecorder != null)
        {
            videoRecorder.unmuteBeep();
        }
    }

    public void muteBeep()
    {
        if(videoRecorder != null)
        {
            videoRecorder.muteBeep();
        }
    }

    public void setVideoListener(IVideoListener Listener)
    {
        this.videoListener = Listener;
    }

    public void setVideoStopListener(IVideoStopListener videoStopListener)
    {
        this.videoStopListener = videoStopListener;
    }

    private void log(String msg) {
        String logmsg = "RollingVideoRecorder: " + msg;
        // Logcat gets the bare message; DumpLogger gets it with the class prefix.
        Log.d("RollingVideoRecorder", msg);
        DumpLogger.log(logmsg);
    }
}
