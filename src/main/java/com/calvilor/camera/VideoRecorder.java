package com.calvilor.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import com.calvilor.domain.DumpLogger;

import java.io.IOException;

/**
 * Records one clip at a time from the camera with MediaRecorder. A stop thread ends each clip
 * after numberOfSeconds (or at once when interrupted), then tells the listener the file is done.
 */
public class VideoRecorder {

    Context context;
    IVideoListener videoListener;
    int numberOfSeconds;
    boolean muteBeep;

    MediaRecorder mediaRecorder = null;
    Thread stopRecordingThread = null;
    volatile long stopTimeMillis = 0;

    public volatile String videoFilename = null;
    public volatile boolean recording = false;

    public VideoRecorder(String userid, Context context, IVideoListener videoListener, int seconds, boolean muteBeep) {
        this.context = context;
        this.videoListener = videoListener;
        this.numberOfSeconds = seconds;
        this.muteBeep = muteBeep;
    }

    /**
     * Start recording into filename for numberOfSeconds.
     */
    public synchronized void takeVideo(final String filename) throws IOException {
        log("takeVideo " + filename);
        if (muteBeep) {
            muteBeep();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            recorder.setOutputFile(filename);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException ex) {
            recorder.release();
            throw ex;
        }
        mediaRecorder = recorder;
        videoFilename = filename;
        recording = true;
        stopTimeMillis = System.currentTimeMillis() + numberOfSeconds * 1000L;

        stopRecordingThread = new Thread(new Runnable() {
            public void run() {
                waitThenStop(filename);
            }
        }, "VideoRecorder stop");
        stopRecordingThread.start();
    }

    /**
     * Record the next clip into filename. Called from the listener; a failure is only logged.
     */
    public void restartRecording(String filename) {
        try {
            takeVideo(filename);
        } catch (Exception ex) {
            log("Exception restarting recording: " + ex.getMessage());
        }
    }

    /**
     * Keep the current clip going for numberOfSeconds from now.
     */
    public void continueRecording(int numberOfSeconds) {
        stopTimeMillis = System.currentTimeMillis() + numberOfSeconds * 1000L;
    }

    /**
     * End the current clip now; the listener is told as after a normal end.
     */
    public void interruptStopRecordingThread() {
        Thread thread = stopRecordingThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void release() {
        stopRecording();
    }

    public void muteBeep() {
        adjustSystemVolume(AudioManager.ADJUST_MUTE);
    }

    public void unmuteBeep() {
        adjustSystemVolume(AudioManager.ADJUST_UNMUTE);
    }

    private void waitThenStop(String filename) {
        try {
            long waitMillis;
            // continueRecording may move stopTimeMillis while this waits.
            while ((waitMillis = stopTimeMillis - System.currentTimeMillis()) > 0) {
                Thread.sleep(waitMillis);
            }
        } catch (InterruptedException ex) {
            log("Stop requested");
        }
        stopRecording();
        if (videoListener != null) {
            videoListener.onVideoRecordingDone(filename);
        }
    }

    private synchronized void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException ex) {
            // stop() throws when no frame was recorded.
            log("Exception stopping recording: " + ex.getMessage());
        }
        mediaRecorder.release();
        mediaRecorder = null;
        recording = false;
    }

    // The recording start/stop beep plays on the system stream.
    private void adjustSystemVolume(int direction) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, direction, 0);
        } catch (Exception ex) {
            log("Exception changing the beep volume: " + ex.getMessage());
        }
    }

    private void log(String msg) {
        Log.d("VideoRecorder", msg);
        DumpLogger.log("VideoRecorder: " + msg);
    }
}
