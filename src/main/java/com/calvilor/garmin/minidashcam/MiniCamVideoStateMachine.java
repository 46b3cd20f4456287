/*
 * Drives one dash camera through a fixed sequence: turn its Wi-Fi on, ask for the list of incident
 * videos, export one video, then turn Wi-Fi off. Each step sends an Android Message through the
 * DashCamMiniApiBinder singleton. Replies return to replyToMessenger, and the owner then calls an
 * event method such as wifiConnectedEvent, videoListReceivedEvent or exportVideoCompleteEvent.
 * Each of these sets currentState and calls nextStep to run the next action. firstStep starts or
 * restarts the sequence, and isDone reports when STATE_ALL_STEPS_DONE is reached.
 */
package com.calvilor.garmin.minidashcam;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.calvilor.domain.DumpLogger;

public class MiniCamVideoStateMachine {
    /**
     * Starts at the Wi-Fi step, so calling nextStep before firstStep also sends the enable-Wi-Fi
     * request.
     */
    int currentState = STATE_TURN_ON_WIFI;
    String cameraIDForStateMachine = null;
    boolean isWifiConnecting = false;
    boolean isWifiOn = false;
    boolean isVideoExported = false;
    public String videoIDToExport = null;
    /**
     * Counts Wi-Fi drops that happen before the export finishes; with a limit of 4, drops one to
     * four restart the sequence and the fifth ends it.
     */
    int attemptsToExportVideo = 0;
    public final static int MAX_EXPORT_VIDEO_RETRIES = 4;
    /**
     * Incremented by each wifiConnectingEvent and never reset in this class, so the count spans
     * every restart.
     */
    public int attemptsToConnectWifi = 0;
    public final static int MAX_WIFI_CONNECTION_ATTEMPTS = 4;
    public Messenger replyToMessenger = null;
    String incidentEventDateString;

    /**
     * Values assigned to currentState; nextStep switches on them, and only the done state (100)
     * makes isDone true.
     */
    final static int STATE_TURN_ON_WIFI = 1;
    final static int STATE_GET_VIDEO_LIST = 2;
    final static int STATE_EXPORT_VIDEO = 3;
    final static int STATE_VIDEO_EXPORT_COMPLETE = 4;
    final static int STATE_ALL_STEPS_DONE = 100;


    public MiniCamVideoStateMachine(String cameraIDForMachine, String incidentEventDateString, Messenger replyToMessenger) {
        this.cameraIDForStateMachine = cameraIDForMachine;
        this.incidentEventDateString = incidentEventDateString;
        this.replyToMessenger = replyToMessenger;
    }

    public boolean isDone() {
        return currentState == STATE_ALL_STEPS_DONE;
    }

    /**
     * Resets only the state; the counters, videoIDToExport and isVideoExported keep their values,
     * so a restart after a drop still counts toward the retry limits.
     */
    public void firstStep() {
        log("firstStep");
        currentState = STATE_TURN_ON_WIFI;
        nextStep();
    }

    /**
     * Performs the action for the current state but does not advance it; transitions come from the
     * event methods, apart from the abort path in the export step.
     */
    public void nextStep() {
        log(stateAsString(currentState));
        switch (currentState) {
            // STATE: STATE_TURN_ON_WIFI
            case STATE_TURN_ON_WIFI:
                turnOnWifi(replyToMessenger, cameraIDForStateMachine);
                break;
            // STATE: STATE_GET_VIDEO_LIST
            case STATE_GET_VIDEO_LIST:
                // Blocks the calling thread for 2000 ms, which is whichever thread delivered
                // wifiConnectedEvent.
                sleep(2000);
                getVideoList(cameraIDForStateMachine);
                break;
            // STATE: STATE_EXPORT_VIDEO
            case STATE_EXPORT_VIDEO:
                // If the list reply produced no id, abortEvent turns Wi-Fi off and marks the
                // machine done, so no export is sent.
                if (videoIDToExport != null) {
                    exportVideo(cameraIDForStateMachine);
                } else {
                    // cannot continue if we do not have a video id to export
                    abortEvent();
                }
                break;
            // STATE: STATE_VIDEO_EXPORT_COMPLETE
            case STATE_VIDEO_EXPORT_COMPLETE:
                turnOffWifi(cameraIDForStateMachine);
                break;
            // STATE: STATE_ALL_STEPS_DONE
            case STATE_ALL_STEPS_DONE:
                // do nothing
                break;
        }
    }

    /**
     * The reply messenger is attached only when one was given, and isWifiConnecting stays true
     * until a connected or disconnected event clears it.
     */
    private void turnOnWifi(Messenger fromMessenger, String cameraID) {
        final Message msg = Message.obtain(null, DashCamApiMessages.MSG_ENABLE_WIFI_MODE);
        Bundle b = msg.getData();
        b.putString(DashCamApiMessages.KEY_CAMERA_ID, cameraID);
        if (fromMessenger != null) {
            msg.replyTo = fromMessenger;
        }
        DashCamMiniApiBinder.getInstance(null).sendMessage(msg);
        isWifiConnecting = true;
    }

    /**
     * Uses the replyToMessenger field directly rather than a parameter, unlike turnOnWifi.
     */
    private void turnOffWifi(String cameraID) {
        final Message msg = Message.obtain(null, DashCamApiMessages.MSG_DISABLE_WIFI_MODE);
        Bundle b = msg.getData();
        b.putString(DashCamApiMessages.KEY_CAMERA_ID, cameraID);
        if (replyToMessenger != null) {
            msg.replyTo = replyToMessenger;
        }
        DashCamMiniApiBinder.getInstance(null).sendMessage(msg);
        isWifiConnecting = false;
    }

    private void getVideoList(String cameraID) {
        final Message msg = Message.obtain(null, DashCamApiMessages.MSG_LIST_VIDEOS);
        Bundle b = msg.getData();
        b.putString(DashCamApiMessages.KEY_CAMERA_ID, cameraID);
        // The video type is sent as the enum ordinal, so reordering the VideoType constants
        // changes the number the camera receives.
        b.putInt(DashCamApiMessages.KEY_VIDEO_TYPE, DashCamApiMessages.VideoType.INCIDENT_DETECTION.ordinal());
        msg.replyTo = replyToMessenger;
        DashCamMiniApiBinder.getInstance(null).sendMessage(msg);
    }

    private void exportVideo(String cameraID) {
        final Message msg = Message.obtain(null, DashCamApiMessages.MSG_EXPORT_VIDEO);
        Bundle b = msg.getData();
        // The export request identifies the video only by media id and carries no camera id.
        b.putString(DashCamApiMessages.KEY_MEDIA_ID, videoIDToExport);
        msg.replyTo = replyToMessenger;
        DashCamMiniApiBinder.getInstance(null).sendMessage(msg);
    }

    public void setVideoID(String videoID) {
        this.videoIDToExport = videoID;
    }

    /**
     * Restarts from the Wi-Fi step only when an id is set and the machine is in the export step;
     * unlike wifiDisconnectedEvent it does not count toward the export retry limit.
     */
    public void wifiIsOff() {
        this.isWifiOn = false;
        if (isExportingVideo()) {
            // if export has started, then set the state machine back to the
            // turn on wifi state, so it will run again
            currentState = STATE_TURN_ON_WIFI;
            nextStep();
        }
    }

    private boolean isExportingVideo() {
        return (videoIDToExport != null &&
                currentState == STATE_EXPORT_VIDEO);
    }

    private void sleep(long delayInMilliseconds) {
        try {
            Thread.sleep(delayInMilliseconds);
        } catch (Exception e) {
            // do nothing
        }
    }

    public void wifiConnectedEvent() {
        this.isWifiOn = true;
        this.isWifiConnecting = false;
        currentState = STATE_GET_VIDEO_LIST;
        nextStep();
    }

    /**
     * After a successful export a drop simply finishes; otherwise each drop counts as an attempt.
     * For example, with four earlier drops the fifth sets the count to 5, which is more than 4,
     * and the machine stops.
     */
    public void wifiDisconnectedEvent() {
        this.isWifiOn = false;
        this.isWifiConnecting = false;
        if (isVideoExported) {
            // all done already, stop the state machine
            currentState = STATE_ALL_STEPS_DONE;
            nextStep();
        } else {
            // need to try again later
            attemptsToExportVideo++;
            if (attemptsToExportVideo > MAX_EXPORT_VIDEO_RETRIES) {
                currentState = STATE_ALL_STEPS_DONE;
                nextStep();
            } else {
                firstStep();
            }
        }
    }

    public void videoListReceivedEvent(String videoId) {
        this.videoIDToExport = videoId;
        currentState = STATE_EXPORT_VIDEO;
        nextStep();
    }

    /**
     * Example: the first four connecting events only count; the fifth exceeds 4, sends the Wi-Fi
     * off request and marks the machine done without calling nextStep.
     */
    public void wifiConnectingEvent() {
        attemptsToConnectWifi++;

        if (attemptsToConnectWifi > MAX_WIFI_CONNECTION_ATTEMPTS) {
            turnOffWifi(cameraIDForStateMachine);
            currentState = STATE_ALL_STEPS_DONE;
        }
    }

    public void exportVideoCompleteEvent() {
        isVideoExported = true;
        currentState = STATE_VIDEO_EXPORT_COMPLETE;
        nextStep();
    }

    /**
     * Sets the done state directly without nextStep, so the only message sent is the Wi-Fi off
     * request.
     */
    public void abortEvent() {
        turnOffWifi(cameraIDForStateMachine);
        currentState = STATE_ALL_STEPS_DONE;
    }

    /**
     * STATE_VIDEO_EXPORT_COMPLETE has no branch here and is logged as its number, "4".
     */
    private String stateAsString(int state) {
        if (state == STATE_TURN_ON_WIFI) {
            return "STATE_TURN_ON_WIFI";
        }
        if (state == STATE_GET_VIDEO_LIST) {
            return "STATE_GET_VIDEO_LIST";
        }
        if (state == STATE_ALL_STEPS_DONE) {
            return "STATE_ALL_STEPS_DONE";
        }
        if (state == STATE_EXPORT_VIDEO) {
            return "STATE_EXPORT_VIDEO";
        }

        return String.valueOf(state);
    }


    private void log(String s) {
        DumpLogger.log(String.format("MiniCamVideoStateMachine: %s", s));
    }
}
