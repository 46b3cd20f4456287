/*
 * Runs an embedded NanoHTTPD server on port 8192 that a dash camera contacts. A multipart POST to
 * /uploadFile3 carries a JSON "metadata" part and a "videofile" part. The video is moved into
 * external storage, and when both parts arrive in one request, the listener gets the metadata with
 * the saved path. Non-multipart requests to /accelsettings get the acceleration thresholds as
 * JSON, and /fwupdate requests get a firmware file when the version differs and the file's MD5
 * matches. A request to /hello gets a fixed reply. setUp must run before tearDown, and status is
 * shown through notifications that all use LED_NOTIFICATION_CONNECTED_ID, so each one replaces the
 * previous one.
 */
package com.calvilor.httpd;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.google.gson.Gson;
import com.calvilor.app.MyApp;
import com.calvilor.base.MD5;
import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.accelbeacon.AccelBeaconGen1CameraService;
import com.calvilor.sensors.AccelerationEventThresholds;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoFileUpload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.util.Streams;

public class HttpFileUploadServer {
    public IDashCamVideoUploadListener videoUploadListener;
    public String phoneNumber;
    AccelerationEventThresholds accelerationEventThresholds = null;
    public int LED_NOTIFICATION_CONNECTED_ID = 156;
    public int LED_NOTIFICATION_UPLOADING_ID = 158;
    /**
     * Intent action broadcast to the app when an /uploadFile3 upload begins.
     */
    public static String BROADCAST_ACTION_UPLOAD_STARTED = "com.calvilor.pledge.UPLOADSTARTED";


    /**
     * Also stores the thresholds in AccelBeaconGen1CameraService's static field, so the most
     * recently constructed server decides the value seen there.
     */
    public HttpFileUploadServer(IDashCamVideoUploadListener listener, AccelerationEventThresholds accelThresholds, String phoneNumber) {
        this.videoUploadListener = listener;
        this.accelerationEventThresholds = accelThresholds;
        AccelBeaconGen1CameraService.accelerationEventThresholds = accelThresholds;
        this.phoneNumber = phoneNumber;
    }

    /**
     * get a file name to write to
     * Files are stored on the SD card if one is mounted, otherwise in the
     * public Movies folder
     *
     * @param filename
     * @return string path to write to
     */
    public String createVideoFilename(String filename) {
        String videoFolder = null;
        /* If possible write to external SD Card, otherwise write to the public Movies folder */
        File[] dirs = MyApp.getContext().getExternalFilesDirs(null);
        // Index 1 of getExternalFilesDirs is the first secondary storage volume (index 0 is
        // primary); it is used only when the storage state reads mounted and that entry is not
        // null.
        if (isSDCardMounted() && dirs.length >= 2 && dirs[1] != null) {
            File externalCardDir = dirs[1];
            videoFolder = externalCardDir.getPath();
        }

        if (videoFolder == null) {
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            videoFolder = publicDir.getPath();
        }
        // keep only the last path segment of the client supplied name
        if (filename != null) {
            // getName keeps the last path segment, so "dir/../clip.mp4" becomes "clip.mp4"; a null
            // name stays null and is concatenated as "null".
            filename = new File(filename).getName();
        }
        String localFilename;
        // Example: phoneNumber "123" and name "clip.mp4" give folder + "/123_clip.mp4"; with no
        // phone number a random ten-character prefix takes its place.
        if (phoneNumber != null) {
            localFilename = phoneNumber + "_" + filename;
        } else {
            localFilename = getAlphaNumericString(10) + "_" + filename;
        }
        localFilename = videoFolder + File.separator + localFilename;
        return localFilename;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    private String getAlphaNumericString(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" +
                "abcdefghijklmnopqrstuvxyz";
        StringBuilder builder = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // Math.random() is below 1, so the truncated index always falls between 0 and
            // chars.length() - 1.
            builder.append(chars.charAt((int) (Math.random() * chars.length())));
        }
        return builder.toString();
    }

    /**
     * Socket read timeout in milliseconds, passed to NanoHTTPD.start.
     */
    public final static int SOCKET_READ_TIMEOUT = 60000;  // socket timeout for sending/receiving data
    /**
     * G-force used for all three thresholds when no usable thresholds were supplied.
     */
    public final static float DEFAULT_ACCEL = 0.6f;
    /**
     * Waits one second, creates and starts the server, then polls wasStarted every 100 ms. After
     * 2000 ms, Assert.fail throws AssertionFailedError, which is an Error and is not caught by the
     * InterruptedException handler, so it reaches the caller, as does any IOException from start.
     */
    public void setUp() throws IOException {
        try {
            Thread.sleep(1000);
            videoUploadServer = new VideoUploadServer();
            videoUploadServer.start(SOCKET_READ_TIMEOUT);
            long startedAt = System.currentTimeMillis();
            Thread.sleep(100);
            while (!videoUploadServer.wasStarted()) {
                Thread.sleep(100);
                if (System.currentTimeMillis() - startedAt > 2000) {
                    Assert.fail("could not start videoUploadServer");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Assigned only by setUp; tearDown dereferences it, so setUp must have run first.
     */
    protected VideoUploadServer videoUploadServer;

    /**
     * Posts the disconnected notification before stopping, so it replaces any connected or
     * transferring notification.
     */
    public void tearDown() {
        videoUploadServer.displayDisconnectedLedNotification();
        videoUploadServer.stop();
    }

    // server that receives the video upload POST from the DashCam
    public class VideoUploadServer extends NanoHTTPD {

        /**
         * Fixed listening port that the camera connects to.
         */
        public static final int PORT = 8192;

        /**
         * Posts the connected notification as soon as the object is built, before start is called.
         */
        public VideoUploadServer() {
            super(PORT);
            displayConnectedLedNotification();
            log(String.format("Server start on port %d", PORT));
        }

        /**
         * Backed by DiskFileItemFactory, which is why the video item can be cast to DiskFileItem
         * and has a store location on disk.
         */
        NanoFileUpload uploader = new NanoFileUpload(new DiskFileItemFactory());

        /**
         * These request fields are overwritten on every call to serve; handleFirmwareUpdate reads
         * parms from them, so it must run after serve has filled them.
         */
        public Response response = NanoHTTPD.newFixedLengthResponse("");
        public String uri;
        public NanoHTTPD.Method method;
        public String queryParameterString;
        public Map<String, List<String>> decodedParamters;
        public Map<String, List<String>> decodedParamtersFromParameter;
        public Map<String, String> header;
        public Map<String, List<FileItem>> files;
        public Map<String, String> parms;

        public HTTPSession createSession(TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream) {
            return new HTTPSession(tempFileManager, inputStream, outputStream);
        }

        public HTTPSession createSession(TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream, InetAddress inetAddress) {
            return new HTTPSession(tempFileManager, inputStream, outputStream, inetAddress);
        }

        @Override
        public synchronized Response serve(IHTTPSession session) {

            log(String.format("Received a Connection"));
            // Resets the reply to an empty 200 for each request so a previous request's response
            // is never returned again.
            this.response = NanoHTTPD.newFixedLengthResponse("");
            Gson gson = new Gson();

            VideoMetadata data = null;

            this.uri = session.getUri();
            this.method = session.getMethod();
            this.header = session.getHeaders();
            this.parms = session.getParms();

            log("Received Request. uri=" + this.uri);
            String videoFilename = null;
            if (NanoFileUpload.isMultipartContent(session)) {
                try {
                    // A multipart request to /accelsettings is only logged; it keeps the empty 200
                    // reply.
                    if ("/accelsettings".equals(this.uri)) {
                        log("Accel Settings in Multipart");
                    }
                    if ("/uploadFile3".equals(this.uri)) {
                        // notify the app UI the file upload started
                        Intent uploadStartedIntent = new Intent(BROADCAST_ACTION_UPLOAD_STARTED);
                        MyApp.getContext().sendBroadcast(uploadStartedIntent);

                        // enable the downloading led notification
                        displayTransferringLedNotification();

                        FileItemIterator fileIterator = uploader.getItemIterator(session);
                        log("Received File");
                        log(String.format("Parse Input Stream"));

                        // Parts are read in the order sent; fields other than "metadata" and
                        // "videofile" (compared ignoring case) are skipped.
                        while (fileIterator.hasNext()) {
                            FileItemStream stream = fileIterator.next();
                            String fieldName = stream.getFieldName();
                            log(String.format("Field Name: %s", fieldName));
                            if (fieldName.equalsIgnoreCase("metadata")) {
                                log(String.format("Process metadata field"));
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                Streams.copy(stream.openStream(), os, true);
                                String json = os.toString();
                                log("Received JSON: " + json);
                                // Malformed JSON throws inside this try, and the outer catch turns
                                // the reply into status 500.
                                data = gson.fromJson(json, VideoMetadata.class);
                                log(String.format("JSON Parsed Successfully: %s", data.toString()));

                            } else if (fieldName.equalsIgnoreCase("videofile")) {
                                log("Process videofile field");
                                String fileName = stream.getName();
                                log(String.format("File Name: %s", fileName));
                                log("Start Reading File Contents");
                                // The part is copied into a factory item, and Streams.copy closes
                                // the output stream when done, so the temp file is complete before
                                // it is moved.
                                FileItem fileItem = uploader.getFileItemFactory().createItem(stream.getFieldName(), stream.getContentType(), stream.isFormField(), fileName);
                                Streams.copy(stream.openStream(), fileItem.getOutputStream(), true);
                                log("File Contents Saved in temp file");
                                DiskFileItem diskFileItem = (DiskFileItem) fileItem;
                                File file = diskFileItem.getStoreLocation();
                                String destFilename = createVideoFilename(fileName);
                                File dst = new File(destFilename);
                                // Removes an older file with the same name so the write below can
                                // put the new video there.
                                if (dst.exists()) {
                                    dst.delete();
                                }

                                try {
                                    log("Move file from temp storage to " + destFilename);
                                    // If moving or copying to the destination fails, the temp
                                    // file's path is used instead, so videoFilename is still set.
                                    diskFileItem.write(dst);
                                    videoFilename = dst.getPath();
                                    log("videofilename=" + videoFilename);
                                } catch (Exception e) {
                                    DumpLogger.log("Exception moving file.", e);
                                    videoFilename = file.getPath();
                                    log(String.format("Use the temp file instead: %s", videoFilename));
                                }
                                fileItem.setHeaders(stream.getHeaders());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only the status of the current reply is changed; if metadata and video were
                    // both read before the failure, the block after the branches still replaces it
                    // with a 200 reply.
                    this.response.setStatus(NanoHTTPD.Response.Status.INTERNAL_ERROR);
                    DumpLogger.log("Exception Handling Request: " + e.getClass().getName() + " " + e.getMessage(), e);
                }
            } else { // not multipart/form-data
                if ("/accelsettings".equals(this.uri)) {
                    log("Camera requested accel settings");
                    AccelerationEventThresholds ds = accelerationEventThresholds;
                    // Falls back when no thresholds were given or areNonZero is false; all three
                    // thresholds become 0.6.
                    if (ds == null || !ds.areNonZero()) {
                        ds = new AccelerationEventThresholds();
                        ds.setAccelerateThresholdGForce(DEFAULT_ACCEL);
                        ds.setBrakeThresholdGForce(DEFAULT_ACCEL);
                        ds.setTurnThresholdGForce(DEFAULT_ACCEL);
                    }

                    String json = new Gson().toJson(ds);
                    log("Accel settings JSON Reply: " + json);
                    this.response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", json);
                    this.response.setChunkedTransfer(false);
                    this.response.setGzipEncoding(false);
                    this.response.setKeepAlive(false);

                    // The header value is the JSON string's character count.
                    String contentLength = String.valueOf(json.length());
                    this.response.addHeader("content-length", contentLength);
                    log(String.format("Sent accel thresholds OK"));
                } else if (this.uri.startsWith("/fwupdate")) {
                    // get the query parmeters and check the version
                    return handleFirmwareUpdate();
                }
                else if ("/hello".equals(this.uri)) {
                    String json = "{\"Hello\":\"World\"}";
                    this.response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", json);
                    this.response.setChunkedTransfer(false);
                    this.response.setGzipEncoding(false);
                    this.response.setKeepAlive(false);
                    String contentLength = String.valueOf(json.length());
                    this.response.addHeader("content-length", contentLength);

                }
                else {
                    // Any other non-multipart path gets 400 with a plain message.
                    this.response = NanoHTTPD.newFixedLengthResponse("Must be multipart/form-data or url not supported");
                    this.response.setStatus(NanoHTTPD.Response.Status.BAD_REQUEST);
                    log(String.format("Failed. Must be multipart/form-data"));
                }
            }

            // The listener is called only when both parts arrived in this request; for example,
            // metadata alone leaves the empty 200 reply and the listener is not called.
            if (data != null && videoFilename != null) {
                log("All uploaded. metadata=" + data.toString());
                log("videoFilename=" + videoFilename);
                data.videoFilename = videoFilename;
                UploadResponse uploadResponse = new UploadResponse();
                uploadResponse.returnCode = 0;
                uploadResponse.errorMessage = "";
                // if there was a listener, then process the video
                if (videoUploadListener != null) {
                    log("Call Listener: onDashCamVideoUploaded");
                    videoUploadListener.onDashCamVideoUploaded(data);
                }
                // The body serializes UploadResponse, giving returnCode 0 and an empty
                // errorMessage.
                this.response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(uploadResponse));
            }


            // turn on the all-done notification
            displayConnectedLedNotification();

            log(String.format("Return Response. Status Code: %d", this.response.getStatus().getRequestStatus()));
            return this.response;
        }

        Handler mCleanLedHandler = new Handler();
        private Runnable mClearLED_Task = new Runnable() {
            @Override
            public void run() {
                // Locks the outer HttpFileUploadServer instance, not the VideoUploadServer monitor
                // that serve holds.
                synchronized (HttpFileUploadServer.this) {
                    clearConnectedLED();
                }
            }
        };

        private void clearConnectedLED() {
            // Retrieve a NotificationManager for announcing to the user.
            NotificationManager nm = (NotificationManager) MyApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels whichever notification is showing, since all of them share this ID.
            nm.cancel(LED_NOTIFICATION_CONNECTED_ID);
        }

        private void displayConnectedLedNotification() {
            Notification.Builder builder = new Notification.Builder(MyApp.getContext());
            builder.setLights(0xffffff00, 1000, 0)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentTitle("DashCam")
                    .setContentText("Ready for DashCam video files on hard driving events.")
                    .setSmallIcon(R.drawable.icon);
            // This second setLights call replaces the first; an off time of 0 keeps the light on
            // steadily.
            builder.setLights(0xfff7f14a, 1000, 0);
            Notification notif = builder.build();
            NotificationManager nm = (NotificationManager) MyApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // replace any current notification with the connected notification
            nm.notify(LED_NOTIFICATION_CONNECTED_ID, notif);
        }

        private void displayTransferringLedNotification() {
            Uri notificationSound = Uri.parse("android.resource://" + MyApp.getInstance().getPackageName() + "/" + R.raw.alert);
            Notification.Builder builder = new Notification.Builder(MyApp.getContext());
            builder.setLights(0xffffff00, 100, 100)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentTitle("DashCam")
                    .setContentText("DashCam is Transferring a video file")
                    .setSmallIcon(R.drawable.icon);
            // On and off times of 100 ms make the light blink, unlike the steady connected light.
            builder.setLights(0xfff7f14a, 100, 100);
            Notification notif = builder.build();
            NotificationManager nm = (NotificationManager) MyApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // show the downloading file notification
            nm.notify(LED_NOTIFICATION_CONNECTED_ID, notif);


        }

        /**
         * Sets no lights, sound or vibration, only the title, text and icon.
         */
        public void displayDisconnectedLedNotification() {
            // add a notification on the screen that the connection has been lost
            Notification.Builder builder = new Notification.Builder(MyApp.getContext());

            // modify the notification to be disconnected
            builder.setContentTitle("DashCam")
                    .setContentText("DashCam WiFi has disconnected. Video file transfer not possible.")
                    .setSmallIcon(R.drawable.icon);

            Notification notif = builder.build();
            NotificationManager nm = (NotificationManager) MyApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // show the disconnected notification
            nm.notify(LED_NOTIFICATION_CONNECTED_ID, notif);

        }


        /**
         * Serves the file only when a version parameter is present, differs from the listener's
         * version (ignoring case), and the downloaded file exists and passes the MD5 check. Any
         * exception in these steps is logged and falls back to the empty reply.
         */
        public Response handleFirmwareUpdate() {
            log("Firmware Update Request Received");

            try {
                String version = parms.get("version");
                if (version!=null && version.length()>0) {
                    String dashCamVersion = videoUploadListener.getDashCamFirmwareVersion();
                    if (dashCamVersion != null && !dashCamVersion.equalsIgnoreCase(version)) {
                        String downloadedFilename = videoUploadListener.getDashCamFirmwareDownloadedFilename();
                        if (isFirmwareDownloaded(downloadedFilename)) {
                            File file = new File(downloadedFilename);

                            // Streams the file as a chunked response and also adds the file length
                            // as content-length.
                            NanoHTTPD.Response firmwareResponse = newChunkedResponse(Response.Status.OK, "application/gzip", new FileInputStream(file));
                            firmwareResponse.addHeader("Filename", file.getName());
                            firmwareResponse.addHeader("content-length", String.valueOf(file.length()));

                            return firmwareResponse;
                        }
                    }
                }
            } catch (Exception e) {
                log("Exception checking firmware version: "+e.getClass().getName()+" "+e.getMessage());
            }

            // response with no additional data if no firmware file update is
            // downloaded but the dashcam requested a firmware check
            return newFixedLengthResponse(Response.Status.OK, "application/gzip", null, 0);
        }

        /**
         * A null filename makes the File constructor throw, which handleFirmwareUpdate catches.
         */
        private boolean isFirmwareDownloaded(String filename) {
            // the firmware file must exist and match the expected MD5 checksum
            File firmwareFile = new File(filename);
            if (firmwareFile.exists() && videoUploadListener.getDashCamFirmwareCheckSumMD5()!=null) {
                return MD5.checkMD5(videoUploadListener.getDashCamFirmwareCheckSumMD5(), firmwareFile);
            }
            return false;
        }

        /**
         * Example: "/fwupdate/version=1.2" has last segment "version=1.2", which splits into
         * "version" and "1.2", so "1.2" is returned; a segment with no "=" gives null.
         */
        private String getVersionParamValue(String url) {
            // extract the value after "=" in the last path segment
            if (url==null || url.length()==0) {
                return null;
            }
            Uri urlUri = Uri.parse(url);
            String version = urlUri.getLastPathSegment();
            if (version==null || version.length()==0)
                return null;
            String[] fields = version.split("=");
            // is there more than 1 field?
            if (fields.length>1) {
                return fields[1];
            }
            return null;
        }


        /**
         * Example: "fw.gz" becomes the external storage root path followed by "/fw.gz".
         */
        private String createLocalFirmwareFilename(String remoteFirmwareFilename) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String firmwareFilePath = path+"/"+remoteFirmwareFilename;
            return firmwareFilePath;
        }


        private void log(String s) {
            DumpLogger.log("VideoUploadServer: "+s);
        }

    }


}
