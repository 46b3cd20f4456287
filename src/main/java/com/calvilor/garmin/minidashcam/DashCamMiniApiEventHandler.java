package com.calvilor.garmin.minidashcam;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.calvilor.base.ISO8601Time;
import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.service.AppService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class handles all the events from the Garmin Mini CAM. This includes when a Mini CAM is connected
 * and/or disconnected to the phone via Bluetooth, Wifi, etc.
 */
public class DashCamMiniApiEventHandler extends Handler {

    // Static objects
    private static final String TAG = "DashCamMiniApiEventHandler";

    /**
     * Files older than this many days are eligible for deletion, and only when the SD card lacks
     * space for a new copy.
     */
    private static int KEEP_FILE_RETENTION_DAYS = 7;

    // Members of object
    private HashMap<String, MiniCamVideoStateMachine>  cameraMap = new HashMap<>();
    /**
     * Used to send the broadcast, to look up storage directories and to get the binder instance.
     */
    private Context mContext;

    // TRACKS THE CURRENT INCIDENT AND THE SENSITIVITY LEVEL
    public String incidentEventDateString = null;
    /**
     * Medium is the default until setIncidentSensitivityLevel is called. The value is sent to the
     * camera on each DEVICE_CONNECTED event.
     */
    int incidentSensitivityLevel = DashCamApiMessages.IncidentDetectionSystemSensitivity.IDS_MEDIUM.ordinal();


    // RUNNABLES FOR ASYNCHRONOUS TASKS
    public class AbortExportRunnable implements Runnable {
        /**
         * The incident timestamp at the moment the timer was scheduled. It is compared against the
         * current incident when the timer fires.
         */
        private String incidentDateString; // THIS IS THE INCIDENT TO BE ABORTED. If no current incident, ignore the abort.

        public AbortExportRunnable(String incidentDateString) {
            this.incidentDateString = incidentDateString;
        }

        @Override
        public void run() {

            // IF THIS IS THE CURRENT INCIDENT, IT HASNT BEEN EXPORTED PROPERLY
            // ABORT THE PROCESS
            if (incidentEventDateString != null &&
                    this.incidentDateString.equalsIgnoreCase(incidentEventDateString)) {
                // Abort clears the map under the same lock that setupCameraMap and
                // handleDoneStateMachines use.
                synchronized (cameraMap) {

                    // DESTROY ALL STATE MACHINES WHICH FAILED TO PROCESS
                    if (cameraMap.size() > 0) {
                        Iterator<String> it = cameraMap.keySet().iterator();
                        while (it.hasNext()) {

                            String cameraId = it.next();
                            if (cameraId != null) {
                                log(String.format("Abort State machine for Camera ID: %s", cameraId));
                                MiniCamVideoStateMachine miniCamVideoStateMachine = cameraMap.get(cameraId);
                                miniCamVideoStateMachine.abortEvent();
                            }
                            // Every entry is removed, including one with a null key, so the map is
                            // always empty after an abort.
                            it.remove();
                        }
                    }

                    // CLEAR THE CURRENT INCIDENT SO A NEW ONE CAN BE STARTED
                    incidentEventDateString = null;

                }
            }

            // OTHERWISE IGNORE, ITS AN ABORT FOR AN INCIDENT THAT ALREADY EXPORTED PROPERLY
        }
    }

    // Sends the video exported broadcast for a state machine
    public class SendVideoExportedRunnable implements Runnable {
        /**
         * Holds the machine whose export completed, so the delayed broadcast reports that
         * machine's video even if the map changes in the meantime.
         */
        private MiniCamVideoStateMachine miniCamVideoStateMachine;

        public SendVideoExportedRunnable(MiniCamVideoStateMachine miniCamVideoStateMachine) {
            this.miniCamVideoStateMachine = miniCamVideoStateMachine;
        }

        @Override
        public void run() {
            sendVideoFileExportedIntent(this.miniCamVideoStateMachine);
        }
    }

    /**
     * A static field, so it is shared by all handlers. While it is null, exported files get
     * "Unknown" in place of the phone number.
     */
    public static AppService appService = null;

    long retentionDateMillis = 0;

    ////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    ////////////////////////////////////////////////////////////////////////////////////
    DashCamMiniApiEventHandler(Context context) {

        // Save the context to use for later processing
        mContext = context;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // HANDLE ALL EVENTS RECEIVED FROM THE DASHCAM - EVENTS COME FROM BLUETOOTH AND APPLICATION
    ////////////////////////////////////////////////////////////////////////////////////////
    public void handleMessage(Message msg) {

        // GET iNFO FROM THE MESSAGE
        Bundle data = msg.getData();
        String incomingCameraId = data.getString(DashCamApiMessages.KEY_CAMERA_ID);

        // SWITCH ON THE EVENT RECEIVED
        log(String.format("DashCamMiniAPIEventHandler what=%d cameraID=%s", msg.what, incomingCameraId));
        switch (msg.what) {

            // EVENT: DEVICE ONBOARDED
            case DashCamApiMessages.MSG_EVENT_DEVICE_ONBOARDED:
                log(String.format("Message Received: MSG_EVENT_DEVICE_ONBOARDED"));
                // Every event case acts only when arg1 is RC_OK. Several cases currently do nothing
                // beyond logging.
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                }

                break;

            // EVENT: DEVICE OFFBOARDED
            case DashCamApiMessages.MSG_EVENT_DEVICE_OFFBOARDED:
                log(String.format("Message Received: MSG_EVENT_DEVICE_OFFBOARDED"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                }
                break;

            // EVENT: DEVICE CONNECTED
            case DashCamApiMessages.MSG_EVENT_DEVICE_CONNECTED:

                // GET THE CAMERA CONNECTED - SET THE INCIDENT SENSITIVITY LEVEL
                log(String.format("Message Received: MSG_EVENT_DEVICE_CONNECTED"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                    String cameraId = data.getString(DashCamApiMessages.KEY_CAMERA_ID);
                    if (cameraId != null && cameraId.length() > 0) {
                        // Applies the level stored by setIncidentSensitivityLevel each time a
                        // camera connects, so a change takes effect on the next connection.
                        setIncidentSensitivity(cameraId, incidentSensitivityLevel);
                    }
                }

                break;

            // EVENT: DEVICE DISCONNECTED
            case DashCamApiMessages.MSG_EVENT_DEVICE_DISCONNECTED:
                log(String.format("Message Received: MSG_EVENT_DEVICE_DISCONNECTED"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                }
                break;

            // EVENT: INCIDENT OCCURED
            case DashCamApiMessages.MSG_EVENT_INCIDENT_DETECTED:
                log(String.format("Message Received: MSG_EVENT_INCIDENT_DETECTED"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {

                    // CAMERA NOTIFIES ABOUT INCIDENT
                    // IF IN THE SAME INCIDENT DATE DONT START ANOTHER EXPORT TIMER
                    if (incidentEventDateString == null) {
                        // This string is both the incident timestamp and the "incident in
                        // progress" flag. While it is non-null, further incident events start no
                        // new timers. It is cleared only by the abort runnable or when the last
                        // state machine is removed as done.
                        incidentEventDateString = ISO8601Time.convertLocalDateToUTCDateString(new Date());
                        log(String.format("Start timer to wait for video to record"));
                        // The no-argument Handler binds to the current thread's Looper, so both
                        // delayed runnables run on the thread that is handling this message.
                        Handler waitHandler = new Handler();
                        // Waits 120000 ms (2 minutes) before asking for the connected cameras. The
                        // MSG_GET_CONNECTED_CAMERA_IDS reply builds the camera map for this incident.
                        waitHandler.postDelayed(new Runnable() {
                            public void run() {
                                sendGetConnectedCameras();
                            }
                        }, 120000); // 2 Minutes

                        // AN EXPORT SHOULD COMPLETE IN THIS TOTAL TIME
                        // IF IT DOES NOT EXPORT IN THIS TIME, ABORT IT
                        Handler handler = new Handler();
                        // 2400000 ms is 40 minutes. The runnable carries this incident's
                        // timestamp, so a timer left over from an earlier incident is ignored once
                        // a newer incident has replaced it.
                        handler.postDelayed(new AbortExportRunnable(incidentEventDateString), 2400000); // 40 Minutes
                    } else {
                        log(String.format("Already working on an incident time=%s", incidentEventDateString));
                    }
                }
                break;

            // EVENT: ERROR WITH SD CARD
            case DashCamApiMessages.MSG_EVENT_SD_CARD_ERROR:
                log(String.format("Message Received: MSG_EVENT_SD_CARD_ERROR"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                    int errCode = data.getInt(DashCamApiMessages.KEY_SD_CARD_ERROR_CODE);
                }
                break;

            // EVENT: FIRMWARE UPDATE ERROR OCCURRED
            case DashCamApiMessages.MSG_EVENT_FIRMWARE_UPDATE_ERROR:
                log(String.format("Message Received: MSG_EVENT_FIRMWARE_UPDATE_ERROR"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                    int errCode = data.getInt(DashCamApiMessages.KEY_FIRMWARE_UPDATE_ERROR_CODE);
                }
                break;

            // EVENT: MEDIA DELETE COMPLETED
            case DashCamApiMessages.MSG_EVENT_MEDIA_DELETE_COMPLETED:
                log(String.format("Message Received: MSG_EVENT_MEDIA_DELETE_COMPLETED"));
                break;

            // EVENT: MEDIA EXPORT COMPLETED
            case DashCamApiMessages.MSG_EVENT_MEDIA_EXPORT_COMPLETED: {
                log(String.format("Message Received: MSG_EVENT_MEDIA_EXPORT_COMPLETED"));
                // A failed export completes nothing; the abort timer ends the incident.
                if (msg.arg1 != DashCamApiReturnCodes.RC_OK) {
                    break;
                }
                // The completed export is credited to whichever machine has wifi on. Processing
                // cameras one at a time keeps this unambiguous.
                MiniCamVideoStateMachine miniCamVideoStateMachine = getStateMachineWithWifiOn();
                if (miniCamVideoStateMachine != null) {
                    miniCamVideoStateMachine.exportVideoCompleteEvent();

                    // WAIT FOR 30 SECONDS AND THEN SEND THE VIDEO EXPORTED EVENT
                    Handler handler = new Handler();
                    // The broadcast is delayed 30000 ms (30 seconds) after the state machine is
                    // told that the export is complete.
                    handler.postDelayed(new SendVideoExportedRunnable(miniCamVideoStateMachine), 30000);

                } else {
                    log("EXPORT_COMPLETE but miniCamVideoStateMachine is null");

                }

                break;
            }

            // EVENT: WIFI STATE CHANGED
            case DashCamApiMessages.MSG_EVENT_WIFI_CONNECTION_STATE_CHANGED:
                log(String.format("Message Received: MSG_EVENT_WIFI_CONNECTION_STATE_CHANGED"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                    int wifiState = data.getInt(DashCamApiMessages.KEY_WIFI_STATE);
                    log(String.format("Wifi State: %s", wifiState));

                    if (wifiState == DashCamApiMessages.WifiState.WIFI_CONNECTED.ordinal()) {
                        String cameraIdConnected = data.getString(DashCamApiMessages.KEY_CAMERA_ID);
                        log(String.format("Wifi Connected cameraID = %s", cameraIdConnected));

                        if (cameraIdConnected != null) {
                            MiniCamVideoStateMachine miniCamVideoStateMachineWifiConnected =
                                    cameraMap.get(cameraIdConnected);
                            if (miniCamVideoStateMachineWifiConnected != null) {
                                miniCamVideoStateMachineWifiConnected.wifiConnectedEvent();
                            }
                        } else {
                            // A CONNECTED state without a camera ID is credited to the machine
                            // currently marked as connecting.
                            log(String.format("Camera ID is null. Find state machine that was connecting"));
                            MiniCamVideoStateMachine miniCamVideoStateMachineConnecting =
                                    getStateMachineWithWifiConnecting();
                            if (miniCamVideoStateMachineConnecting != null) {
                                log(String.format("Found state machine. Continue processing"));
                                miniCamVideoStateMachineConnecting.wifiConnectedEvent();
                            }
                        }
                    } else if (wifiState == DashCamApiMessages.WifiState.CONNECTING_WIFI.ordinal()) {
                        String cameraIdConnecting = data.getString(DashCamApiMessages.KEY_CAMERA_ID);
                        log(String.format("Wifi Connecting for camera %s", cameraIdConnecting));

                        if (cameraIdConnecting != null) {
                            MiniCamVideoStateMachine miniCamVideoStateMachineWifiConnecting =
                                    cameraMap.get(cameraIdConnecting);
                            if (miniCamVideoStateMachineWifiConnecting != null) {
                                miniCamVideoStateMachineWifiConnecting.wifiConnectingEvent();
                                log(String.format("Wifi Connecting Attempts = %d",
                                        miniCamVideoStateMachineWifiConnecting.attemptsToConnectWifi));
                            }
                        }
                    } else if (wifiState == DashCamApiMessages.WifiState.IDLE.ordinal()) {
                        // IF wifiOn is true then this is a disconnected state.
                        MiniCamVideoStateMachine miniCamVideoStateMachineWifiOn = getStateMachineWithWifiOn();
                        if (miniCamVideoStateMachineWifiOn != null) {
                            miniCamVideoStateMachineWifiOn.wifiDisconnectedEvent();
                        } else if (numberOfStateMachines() > 0) {

                            // ALL CAMERA STATE MACHINES ARE DISCONNECTED
                            // Start turning on wifi on the first camera in the list
                            final Map.Entry<String, MiniCamVideoStateMachine> entry =
                                    cameraMap.entrySet().iterator().next();
                            final String key = entry.getKey();
                            final MiniCamVideoStateMachine value = entry.getValue();
                            log(String.format("No cameras connected to Wifi. Turn on Wifi for first camera %s",
                                    key));
                            value.firstStep();
                        }
                    }

                    // Runs after every wifi state change with arg1 RC_OK, whichever branch was taken,
                    // so finished machines are dropped and the next one started.
                    handleDoneStateMachines();
                }
                break;

            // EVENT: VIDEO LIST RECEIVED FROM CAMERA
            case DashCamApiMessages.MSG_LIST_VIDEOS:
                log(String.format("Message Received: MSG_LIST_VIDEOS"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                    ArrayList<String> mediaIdList =
                            data.getStringArrayList(DashCamApiMessages.KEY_MEDIA_ID_LIST);

                    if (mediaIdList == null) {
                        log(String.format("Videos List is NULL"));
                    } else {
                        log(String.format("Number of Videos in List = %d", mediaIdList.size()));
                    }

                    if (mediaIdList != null && mediaIdList.size() > 0) {
                        log(String.format("Number of Videos = %d", mediaIdList.size()));
                        MiniCamVideoStateMachine miniCamVideoStateMachine = getStateMachineWithWifiOn();
                        if (miniCamVideoStateMachine != null) {
                            // Find the most recent file in the list
                            int index = getMostRecentFileIndex(mediaIdList);
                            log(String.format("mostRecentFileIndex = %d", index));
                            if (index >= 0) {
                                String mediaId = mediaIdList.get(index);
                                log(String.format("Incident Video file: %s", mediaId));

                                // Hand the incident video to the state machine
                                miniCamVideoStateMachine.videoListReceivedEvent(mediaId);

                            } else {
                                log(String.format("No most recent file."));
                                miniCamVideoStateMachine.videoListReceivedEvent(null);
                            }
                        }
                    } else {
                        // An empty video list tells the state machine there is no incident video.
                        MiniCamVideoStateMachine miniCamVideoStateMachine = getStateMachineWithWifiOn();
                        if (miniCamVideoStateMachine != null) {
                            miniCamVideoStateMachine.videoListReceivedEvent(null);
                        }
                    }
                }
                break;

            // EVENT: ENABLE WIFI RECEIVED FROM BLUETOOTH
            case DashCamApiMessages.MSG_ENABLE_WIFI_MODE:
                // Only RC_WIFI_ALREADY_CONNECTED in arg1 is acted on. Any other value is only logged.
                boolean wifiConnected = msg.arg1 == DashCamApiReturnCodes.RC_WIFI_ALREADY_CONNECTED ? true : false;
                log(String.format("Message Received: MSG_ENABLE_WIFI_MODE msg.arg1 = %d isConnected = %b",
                        msg.arg1, wifiConnected));

                if (msg.arg1 == DashCamApiReturnCodes.RC_WIFI_ALREADY_CONNECTED) {
                    String cameraIdWifiConnected = data.getString(DashCamApiMessages.KEY_CAMERA_ID);
                    log(String.format("WIFI Already Connected CameraID: %s", cameraIdWifiConnected));

                    if (cameraIdWifiConnected != null) {
                        MiniCamVideoStateMachine miniCamVideoStateMachineWifiConnected =
                                cameraMap.get(cameraIdWifiConnected);
                        if (miniCamVideoStateMachineWifiConnected != null) {
                            miniCamVideoStateMachineWifiConnected.wifiConnectedEvent();
                        }
                    }
                }
                break;

            // EVENT: CAMERA IDS RECEIVED FROM BLUETOOTH
            // FIND OUT WHICH CAMERAS ARE VISIBLE AND CONNECTED ON INCIDENT
            case DashCamApiMessages.MSG_GET_CONNECTED_CAMERA_IDS:
                log(String.format("Message Received: MSG_GET_CONNECTED_CAMERA_IDS"));
                if (msg.arg1 == DashCamApiReturnCodes.RC_OK) {
                    ArrayList<String> cameraIdList =
                            data.getStringArrayList(DashCamApiMessages.KEY_CAMERA_ID_LIST);

                    if (cameraIdList != null && cameraIdList.size() > 0) {
                        log(String.format("Setup %d cameras", cameraIdList.size()));
                        // Rebuilds the map from scratch for this incident. Only one camera is
                        // started here. The others wait until handleDoneStateMachines removes a
                        // finished machine and starts the next one.
                        setupCameraMap(cameraIdList);
                        // The first camera started is the first in the received list. Later starts
                        // follow HashMap iteration order, which need not match the list.
                        String cameraID = cameraIdList.get(0);
                        MiniCamVideoStateMachine miniCamVideoStateMachine = cameraMap.get(cameraID);
                        if (miniCamVideoStateMachine != null) {
                            miniCamVideoStateMachine.firstStep();
                        }
                    }
                }
                break;

            // ANY OTHER MESSAGE IS PASSED TO THE BASE HANDLER
            default:
                super.handleMessage(msg);
                // Returns right away after delegating, so unknown message codes skip the logging
                // above.
                return;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // RETURN THE INDEX OF THE MOST RECENT FILE IN THE LIST
    // TIME PASSED INTO VIDEO FILENAME USED TO SORT FOR MOST RECENT
    // RETURNS -1 IF NO FILES ARE SENT IN
    ////////////////////////////////////////////////////////////////////////////////////
    private int getMostRecentFileIndex(ArrayList<String> files) {

        // FAILED. NO FILES SENT IN LIST
        if (files == null || files.size() == 0) {
            return -1;
        }

        // Create a variable to compare for most recent file
        String curMostRecent = "";
        int index = 0;
        int mostRecentIndex = -1;

        // Iterate over the files sent in to find the most recent date
        while (index < files.size()) {
            String videoFilename = files.get(index);
            int dateStartIndex = videoFilename.indexOf(".MP4");
            dateStartIndex += 4;                                // SKIP PAST THE . and the MP4
            // Takes the ten characters right after ".MP4" and compares them as strings, so every
            // entry must contain ".MP4" followed by at least ten more characters. Equal-width
            // digit strings order the same as their numbers, e.g. "0000000123" beats "0000000099".
            String filenameTimestamp = videoFilename.substring(dateStartIndex, dateStartIndex + 10);
            // Each extracted timestamp is ten characters long and so beats the empty start value.
            // A non-empty list therefore never returns -1, and on equal timestamps the earlier
            // entry is kept.
            int result = filenameTimestamp.compareTo(curMostRecent);
            if (result > 0) {
                curMostRecent = filenameTimestamp;  // STORE THE NEW MOST RECENT FILE
                mostRecentIndex = index;
            }
            index++;
        }

        return mostRecentIndex;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // TELL MINI CAM THE INCIDENT DETECTION SENSITIVITY LEVEL
    ////////////////////////////////////////////////////////////////////////////////////////
    private void setIncidentSensitivity(String cameraId, int sensitivityLevel) {
        log(String.format("Set Incident Sensitivity Level = %d", sensitivityLevel));
        // The message carries the camera ID and sensitivity in its data Bundle.
        Message msg = Message.obtain(null, DashCamApiMessages.MSG_SET_INCIDENT_DETECTION_SYSTEM_SENSITIVITY);
        msg.getData().putString(DashCamApiMessages.KEY_CAMERA_ID, cameraId);
        Bundle data = msg.getData();
        data.putInt(DashCamApiMessages.KEY_INCIDENT_DETECTION_SENSITIVITY, sensitivityLevel);
        DashCamMiniApiBinder.getInstance(null).sendMessage(msg);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // INCIDENT IS COMPLETE NOTIFY THE PHONE APP IT CAN USE THE VIDEO FILE
    ////////////////////////////////////////////////////////////////////////////////////////
    private void sendVideoFileExportedIntent(MiniCamVideoStateMachine miniCamVideoStateMachine) {

        ///////////////////////////////////////////////////////////
        // GET THE VIDEO FILE JUST EXPORTED AND MAKE SURE IT IS VALID
        // RENAME IT TO A GLOBALLY UNIQUE FILENAME
        // THEN COPY IT TO THE SD CARD IF ONE IS PRESENT
        ///////////////////////////////////////////////////////////
        String videoFilename = miniCamVideoStateMachine.videoIDToExport;
        if (videoFilename != null && videoFilename.length() > 0) {
            String destFolder = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "FleetDrive";
            // The exported file is expected at <external storage>/FleetDrive/<videoID>.mp4. If it
            // does not exist, no broadcast is sent at all.
            String videoPath = destFolder + File.separator + videoFilename + ".mp4";
            File origFile = new File(videoPath);
            if (origFile.exists()) {
                String localUniqueFilename = createGlobalUniqueFilename(origFile.getParent());
                File globalUniqueFile = new File(localUniqueFilename);
                // The file is renamed inside the same folder. If the rename fails, the broadcast
                // still goes out with the original path.
                if (origFile.renameTo(globalUniqueFile)) {

                    String sdcardPath = getSDCardPath();
                    if (sdcardPath != null) {
                        File sdcardFileName = new File(sdcardPath + File.separator + globalUniqueFile.getName());
                        boolean copyResult = copyFile(globalUniqueFile, sdcardFileName);
                        // After a successful copy, the internal copy is deleted and the SD card
                        // path is broadcast. After a failed copy, the renamed internal file is
                        // broadcast instead.
                        if (copyResult) {
                            globalUniqueFile.delete();
                            origFile = sdcardFileName;
                        } else {
                            origFile = globalUniqueFile;
                        }
                    } else {
                        origFile = globalUniqueFile;
                    }

                }

                ////////////////////////////////////////////////
                // SEND BROADCAST THAT THE VIDEO FILE IS READY
                ////////////////////////////////////////////////
                log(String.format("Send Intent (Video Exported) for Camera ID: %s",
                        miniCamVideoStateMachine.cameraIDForStateMachine));
                Intent intent = new Intent(AppService.GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE);
                intent.putExtra(AppService.GARMIN_EXTRA_VIDEO_FILENAME, origFile.getAbsolutePath());
                // The incident timestamp comes from the state machine, because the handler's own
                // field may already be cleared or replaced by now.
                intent.putExtra(AppService.GARMIN_EXTRA_INCIDENT_TIMESTAMP, miniCamVideoStateMachine.incidentEventDateString);
                mContext.sendBroadcast(intent);
                log("Video Exported Intent Sent");

            }
        }
    }

    // RETURN THE PATH OF THE REMOVABLE SD CARD, OR NULL IF THERE IS NONE
    private String getSDCardPath() {

        String sdCardPath = null;
        File[] sdCardPaths = mContext.getExternalFilesDirs(null);
        String externalPath = Environment.getExternalStorageState();
        // Index 1 of getExternalFilesDirs is the app directory on secondary (removable) storage.
        // It can be null when that storage is not available. The mounted check only covers primary
        // storage.
        if (externalPath.equals(Environment.MEDIA_MOUNTED) && sdCardPaths.length >= 2) {
            if (sdCardPaths[1] != null) {
                sdCardPath = sdCardPaths[1].getPath();
            }
        }

        return sdCardPath;
    }

    // COPY THE FILE, DELETING OLD VIDEO FILES FIRST IF THERE IS NOT ENOUGH FREE SPACE
    private boolean copyFile(File sourceFile, File destinationFile) {
        boolean copyResult = true;

        File sdCardFile = new File(destinationFile.getParent());
        long freeSpace = sdCardFile.getFreeSpace();
        // Old files are deleted only when free space is below the source size. Free space is not
        // checked again before copying, so the copy can still fail and return false.
        if (sdCardFile.getFreeSpace() < sourceFile.length()) {
            deleteOldVideoFiles();
        }

        FileOutputStream destStream = null;
        FileInputStream sourceStream = null;
        try {
            log(String.format("Start Video File Copy to SD Card: %s", sourceFile.getName()));
            destStream = new FileOutputStream(destinationFile.getAbsolutePath());
            sourceStream = new FileInputStream(sourceFile);
            // 1024 * 1000 = 1,024,000-byte copy buffer.
            byte[] buffer = new byte[1024 * 1000];
            int bytesRead;
            while ((bytesRead = sourceStream.read(buffer)) > 0)
                destStream.write(buffer, 0, bytesRead);
        } catch (Exception exc) {
            log(String.format("Copy File Failed %s %s", exc.getClass().getName(), exc.getMessage()));
            copyResult = false;
        } finally {
            // A failed close of the copy may have lost its last bytes, so it fails the copy.
            try {
                if (destStream != null) {
                    destStream.close();
                }
            } catch (IOException e) {
                copyResult = false;
            }
            try {
                if (sourceStream != null) {
                    sourceStream.close();
                }
            } catch (IOException e) {
                // Do Nothing
            }
        }
        // A partial copy is no video; the caller keeps the internal file.
        if (!copyResult) {
            destinationFile.delete();
        }

        log("File Copy to SD Card Done");
        return copyResult;
    }

    // Get a list of files on the SD card and delete the old garmin video files
    private void deleteOldVideoFiles() {
        // Do not process if there is no SD card
        String sdCardPath = getSDCardPath();
        if (sdCardPath != null) {
            File oldFiles[] = getFilesOlderThanRetentionPeriod(sdCardPath);
            log(String.format("Delete %d old video files from SD card", oldFiles == null ? 0 : oldFiles.length));

            // Exit if no old files are on the device
            if (oldFiles == null || oldFiles.length <= 0) {
                return;
            }

            // ITERATE OVER ALL FILES IN LIST AND DELETE THEM
            for (int i = 0; i < oldFiles.length; i++) {
                oldFiles[i].delete();
            }
        }
    }

    // Process all files in the directory and determine if files are to be removed based on retention policy
    // Returns an array of files to be removed, or null if no files
    // are to be removed.
    private File[] getFilesOlderThanRetentionPeriod(String sdCardPath) {

        // ITERATE OVER ALL FILES AND FIND THE FILES OLDER THAN THE RETENTION DATE
        Calendar c = Calendar.getInstance();
        // Cutoff is now minus KEEP_FILE_RETENTION_DAYS. With 7 days that is 604,800,000 ms back.
        c.add(Calendar.DAY_OF_YEAR, -KEEP_FILE_RETENTION_DAYS);
        // Stored in a field so that the anonymous FileFilter can read it.
        retentionDateMillis = c.getTimeInMillis();
        File file = new File(sdCardPath);
        File oldGarminVideoFiles[] = file.listFiles(new FileFilter() {
            public boolean accept(File file) {
                boolean found = false;
                // Only files whose names start with "garmin_" are eligible.
                // createGlobalUniqueFilename produces that prefix, so files renamed by this class
                // are covered. A file modified exactly at the cutoff counts as old.
                if (file.getName().startsWith("garmin_") &&
                                (retentionDateMillis - file.lastModified()) >= 0) {
                    found = true;
                }

                return found;
            }
        });

        // NO FILES FOUND - RETURN NULL
        if (oldGarminVideoFiles == null || oldGarminVideoFiles.length == 0) {
            return null;
        }

        return oldGarminVideoFiles;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // CREATE A GLOBALLY UNIQUE FILENAME STRING NAME
    // STRING CREATOR FOR VIDEO FILE FROM USER PHONE NO
    // FOR A VIDEO FILE FORMAT: garmin_minicam_video_<PHONE_NO>_<TIMESTAMP>.mp4
    ////////////////////////////////////////////////////////////////////////////////////
    private String createGlobalUniqueFilename(String filePath) {
        // The timestamp has one-second resolution. Two exports renamed within the same second with
        // the same phone number get the same name.
        SimpleDateFormat pattern = new SimpleDateFormat(("yyyyMMdd_HHmmss"));
        String timestamp = pattern.format(new Date());
        // "Unknown" is used whenever appService has not been set.
        String phoneNumber = "Unknown";
        if (appService != null) {
            phoneNumber = appService.getMyPhoneNumber();
        }
        String filename = filePath + File.separator + "garmin_minicam_video_" + phoneNumber + "_" +
                timestamp + ".mp4";
        return filename;
    }

    //////////////////////////////////////////////////////////////////////
    // Send a message to the mini cam BT adapter to get all connected camera IDs
    //////////////////////////////////////////////////////////////////////
    private void sendGetConnectedCameras() {
        Message msg = Message.obtain(null,
                DashCamApiMessages.MSG_GET_CONNECTED_CAMERA_IDS);
        // The reply is handled by the MSG_GET_CONNECTED_CAMERA_IDS case in handleMessage.
        msg.replyTo = DashCamMiniApiBinder.getInstance(mContext).mMessenger;
        DashCamMiniApiBinder.getInstance(mContext).sendMessage(msg);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // CAMERA STATE MACHINES
    ////////////////////////////////////////////////////////////////////////////////////
    private void setupCameraMap(ArrayList<String> cameraIdList) {
        synchronized (cameraMap) {

            // LEFT OVER STATE MACHINES - CLEAR THEM ALL AS NOT VALID TO SPEND TIME PROCESSING
            if (cameraMap.size() != 0) {
                cameraMap.clear();
            }

            int index = 0;
            while (index < cameraIdList.size()) {
                String cameraId = cameraIdList.get(index);
                MiniCamVideoStateMachine miniCamVideoStateMachine = new MiniCamVideoStateMachine(cameraId,
                        incidentEventDateString,
                        DashCamMiniApiBinder.getInstance(mContext).mMessenger);
                cameraMap.put(cameraId, miniCamVideoStateMachine);
                index++;
            }
        }
    }

    // FIND A STATE MACHINE THAT THE WIFI IS TURNED ON FOR
    private MiniCamVideoStateMachine getStateMachineWithWifiOn() {
        MiniCamVideoStateMachine miniCamVideoStateMachine = null;
        if (cameraMap != null) {
            for (MiniCamVideoStateMachine machine : cameraMap.values()) {
                // Returns the first machine with wifi on, in HashMap order. Null means none has
                // wifi on.
                if (machine.isWifiOn == true) {
                    miniCamVideoStateMachine = machine;
                    break;
                }
            }
        }

        return miniCamVideoStateMachine;
    }

    // FIND A STATE MACHINE THAT IS ATTEMPTING TO CONNECT TO WIFI
    private MiniCamVideoStateMachine getStateMachineWithWifiConnecting() {
        MiniCamVideoStateMachine miniCamVideoStateMachine = null;
        if (cameraMap != null) {
            for (MiniCamVideoStateMachine machine : cameraMap.values()) {
                if (machine.isWifiConnecting == true) {
                    miniCamVideoStateMachine = machine;
                    break;
                }
            }
        }

        return miniCamVideoStateMachine;
    }

    private int numberOfStateMachines() {
        return cameraMap.keySet().size();
    }

    // DELETE ALL DONE CAMERAS
    private void handleDoneStateMachines() {
        boolean removedCameraState = false;
        synchronized (cameraMap) {
            Iterator<String> it = cameraMap.keySet().iterator();
            while (it.hasNext()) {
                final String cameraId = it.next();
                MiniCamVideoStateMachine miniCamVideoStateMachine = cameraMap.get(cameraId);

                if (miniCamVideoStateMachine.isDone()) {
                    log(String.format("Camera is Done. Remove it from processing CameraID = %s", cameraId));
                    // Removal goes through the iterator so the keySet loop stays valid.
                    it.remove();
                    removedCameraState = true;
                    // Clearing the incident when the last machine is removed lets the next
                    // detected incident start anew.
                    if (cameraMap.size() == 0) {
                        incidentEventDateString = null;
                    }
                }
            }
        }

        // The next machine is started outside the lock, and only when something was removed in
        // this pass.
        if (removedCameraState) {
            startNextStateMachine();
        }
    }

    private void startNextStateMachine() {
        if (cameraMap != null && cameraMap.size() > 0) {
            Iterator<String> it = cameraMap.keySet().iterator();
            if (it.hasNext()) {
                String cameraId = it.next();
                if (cameraId != null) {
                    log(String.format("Start next Camera State machine for Camera ID: %s", cameraId));
                    MiniCamVideoStateMachine miniCamVideoStateMachine = cameraMap.get(cameraId);
                    miniCamVideoStateMachine.firstStep();
                }
            }
        }
    }

    private void playIncidentAudioForTesting() {
        MediaPlayer mediaPlayer = MediaPlayer.create(mContext, R.raw.rooster);
        mediaPlayer.start();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // LOG MESSAGE
    ////////////////////////////////////////////////////////////////////////////////////
    private void log(String msg) {
        DumpLogger.log(String.format("DashCamApiEventHandler: %s", msg));
    }

    public void setIncidentSensitivityLevel(int sensitivityLevel) {

        // Save the level to set when the camera is actually connected
        if (sensitivityLevel == DashCamMiniApiBinder.INCIDENT_SENSITIVITY_LEVEL.LOW.ordinal()) {
            this.incidentSensitivityLevel = DashCamApiMessages.IncidentDetectionSystemSensitivity.IDS_LOW.ordinal();
        } else if (sensitivityLevel == DashCamMiniApiBinder.INCIDENT_SENSITIVITY_LEVEL.MEDIUM.ordinal()) {
            this.incidentSensitivityLevel = DashCamApiMessages.IncidentDetectionSystemSensitivity.IDS_MEDIUM.ordinal();
        } else {
            this.incidentSensitivityLevel = DashCamApiMessages.IncidentDetectionSystemSensitivity.IDS_HIGH.ordinal();
        }
    }

    private void testSDCardFileMove() {
        String testFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "FleetDrive/3995528982DCIM/100EVENT";
        String testFilePathName = testFilePath + File.separator + "garmin_minicam_video_15550100000_20191204_140059.mp4";

        File sourceFile = new File(testFilePathName);

        File[] sdCardPaths = mContext.getExternalFilesDirs(null);
        String externalPath = Environment.getExternalStorageState();
        if (externalPath.equals(Environment.MEDIA_MOUNTED)) {
            String sdCardPath = null;
            if (sdCardPaths.length >= 2) {
                if (sdCardPaths[1] != null) {
                    sdCardPath = sdCardPaths[1].getPath();
                }
            }

            if (sdCardPath != null) {
                String sdCardFileName = sdCardPath + File.separator + sourceFile.getName();
                boolean copyResult = copyFile(sourceFile, new File(sdCardFileName));
                if (copyResult) {
                    sourceFile.delete();
                }
            }
        }
    }
}
