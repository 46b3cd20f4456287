/*
 * Links a recorded video file with its trip event and vehicle event data, and tracks whether
 * recording finished, whether the file was uploaded and whether upload over mobile data is
 * allowed. toJson and fromJson turn an instance into a flat JSON object and back, using the key
 * constants below on both sides. A round trip keeps the trip event key, file name, flags and the
 * listed event fields; other TripEvent and VehicleEvent fields are not stored.
 */
package com.calvilor.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFileAndTrip {
    /**
     * JSON key names shared by toJson and fromJson; renaming one stops fromJson from finding
     * values stored under the old name.
     */
    private static final String FILENAME = "filename", TRIP_EVENT_KEY = "tripEventKey";
    private static final String IS_VIDEO_RECORDED = "isVideoRecorded";
    private static final String IS_UPLOADED = "isUploaded";
    private static final String UPLOAD_ON_MOBILE = "uploadOnMobileNetwork";

    private static final String EVENT_SERIAL_NUMBER = "serialNumber", EVENT_TIME = "time", EVENT_LATITUDE = "latitude", EVENT_LONGITUDE = "longitude",
            EVENT_TYPE = "eventType", EVENT_GFORCE = "gForce";

    public TripEvent tripEvent;
    public VehicleEvent eventData;
    public String videoFilename;
    public boolean isVideoRecordingDone = false;
    public boolean isUploaded = false;
    public boolean uploadOnMobileNetwork = false;

    public VideoFileAndTrip(String videoFilename, TripEvent tripEvent, VehicleEvent eventData) {
        this.tripEvent = tripEvent;
        this.eventData = eventData;
        this.videoFilename = videoFilename;
    }

    /**
     * A trip event with a null or empty key counts as absent.
     */
    public boolean hasTripEvent() {
        return tripEvent!=null && tripEvent.tripEventKey!=null && tripEvent.tripEventKey.length()>0;
    }

    public boolean hasEventData() {
        return eventData!=null;
    }

    public boolean hasVideo() {
        return videoFilename!=null;
    }

    /**
     * Event data plays no part in this check.
     */
    public boolean hasBoth() {
        return hasTripEvent() && hasVideo();
    }

    /**
     * When upload over mobile data is allowed this is always true; otherwise it is true only on
     * Wi-Fi.
     */
    public boolean shouldUploadVideoFile(boolean currentNetworkIsWifi) {
        if(uploadOnMobileNetwork) {
            return true;
        }
        return currentNetworkIsWifi;
    }

    /**
     * Compared without regard to case; false when either name is null.
     */
    public boolean containsVideoFilename(String videoFilename) {
        if(this.videoFilename!=null && videoFilename!=null) {
            return this.videoFilename.equalsIgnoreCase(videoFilename);
        }
        return false;
    }

    public String toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            if(tripEvent!=null) {
                // When tripEvent is null the key is left out entirely, while a null key is written
                // as JSON null.
                json.put(TRIP_EVENT_KEY, (tripEvent.tripEventKey!=null) ? tripEvent.tripEventKey : JSONObject.NULL);
            }
            json.put(FILENAME, videoFilename!=null ? videoFilename : JSONObject.NULL);
            json.put(IS_VIDEO_RECORDED, isVideoRecordingDone);
            json.put(IS_UPLOADED, isUploaded);
            json.put(UPLOAD_ON_MOBILE, uploadOnMobileNetwork);
            if(eventData!=null) {
                // org.json's put removes a key whose value is null, so a null serial number,
                // latitude or longitude leaves no entry, which fromJson reads back as null through
                // isNull.
                json.put(EVENT_SERIAL_NUMBER, eventData.serialNumber);
                json.put(EVENT_TIME, eventData.time);
                json.put(EVENT_LATITUDE, eventData.latitude);
                json.put(EVENT_LONGITUDE, eventData.longitude);
                json.put(EVENT_TYPE, eventData.eventType);
                json.put(EVENT_GFORCE, eventData.gForce);
            }
        } catch(JSONException e) {
            // Any JSONException gives null instead of a partial string.
            return null;
        }
        return json.toString();
    }

    public static VideoFileAndTrip fromJson(String jsonString) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
            String videoFilename = (!json.isNull(FILENAME)) ? json.getString(FILENAME) : null;
            String tripEventKey = (!json.isNull(TRIP_EVENT_KEY)) ? json.getString(TRIP_EVENT_KEY) : null;
            // A TripEvent is always created, even with a null key, so an object saved without one
            // comes back with a TripEvent for which hasTripEvent is still false.
            TripEvent tripEvent = new TripEvent();
            tripEvent.tripEventKey = tripEventKey;
            // isVideoRecorded is required, and a missing entry throws so that fromJson returns
            // null; the other two flags default to false.
            boolean isVideoRecording = json.getBoolean(IS_VIDEO_RECORDED);
            boolean isUploaded = (!json.isNull(IS_UPLOADED)) ? json.getBoolean(IS_UPLOADED) : false;
            boolean uploadOnMobileNetwork = (!json.isNull(UPLOAD_ON_MOBILE)) ? json.getBoolean(UPLOAD_ON_MOBILE) : false;

            VehicleEvent vehicleEvent = null;
            String serialNumber = (!json.isNull(EVENT_SERIAL_NUMBER)) ? json.getString(EVENT_SERIAL_NUMBER) : null;
            // eventType marks whether event data was stored. When it is present, gForce and time
            // must exist too, or parsing fails.
            if(json.has(EVENT_TYPE)) {
                // The constructor stamps the current time, which is replaced below by the stored
                // time.
                vehicleEvent = new VehicleEvent();
                vehicleEvent.serialNumber = serialNumber;
                vehicleEvent.eventType = json.getInt(EVENT_TYPE);
                vehicleEvent.setGForce(json.getString(EVENT_GFORCE));
                vehicleEvent.latitude = (!json.isNull(EVENT_LATITUDE)) ? json.getString(EVENT_LATITUDE) : null;
                vehicleEvent.longitude = (!json.isNull(EVENT_LONGITUDE)) ? json.getString(EVENT_LONGITUDE) : null;
                vehicleEvent.time = json.getString(EVENT_TIME);
            }

            VideoFileAndTrip videoFileAndTrip = new VideoFileAndTrip(videoFilename, tripEvent, vehicleEvent);
            videoFileAndTrip.isVideoRecordingDone = isVideoRecording;
            videoFileAndTrip.isUploaded = isUploaded;
            videoFileAndTrip.uploadOnMobileNetwork = uploadOnMobileNetwork;
            return videoFileAndTrip;
        } catch(JSONException e) {}
        // Reached only after a JSONException, including for malformed input.
        return null;
    }

    @Override
    public String toString() {
        return "VideoFileName: " + this.videoFilename + " TripEvent: " + ((tripEvent==null) ? "No TripEvent" : " key: " +tripEvent.tripEventKey) + ((eventData==null) ? " No VehicleEvent" : " has VehicleEvent ");
    }
}
