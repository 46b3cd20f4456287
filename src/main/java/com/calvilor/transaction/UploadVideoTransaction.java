/*
 * Uploads a local video file in two server calls. getUploadedFileSize first asks the server, with
 * ft=gfs, how many bytes it already holds. uploadAppendFile then sends the upload through the
 * superclass execute, with ft=us and the event fields when event data exists, or ft=uf otherwise.
 * The constructor fixes the servlet, the file path and the fn, tek and sys parameters.
 */
package com.calvilor.transaction;

import com.calvilor.domain.DomainObject;
import com.calvilor.domain.FileInfo;
import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.VideoFileAndTrip;

import java.io.File;

public class UploadVideoTransaction extends SendFileAppendTransaction {
	
	public final static String UPLOAD_VIDEO_SERVLET = "UploadVideoServlet";
	public final static String FUNCTION_TYPE_PARAMETER = "ft";
	public final static String FUNCTION_UPLOAD_TO_SURECAM_DIR = "us";
	public final static String FUNCTION_UPLOAD_FILE = "uf";
	public final static String FUNCTION_GET_FILESIZE = "gfs";
	public final static String SERIAL_NUMBER = "ser";
	public final static String EVENT_GFORCE = "eg";
	public final static String EVENT_TIME = "etime";
	public final static String EVENT_TYPE = "evt";
	public final static String VIDEO_FILENAME = "vfn";
	public final static String LATITUDE_KEY = "lat";
	public final static String LONGITUDE_KEY = "lon";
	public final static String ON_DEVICE_FILENAME_PARAMETER = "devfn";
	
	VideoFileAndTrip videoFileAndTrip;
	
	public UploadVideoTransaction (ServerProperties serverProperties, VideoFileAndTrip info) {
		
		super(serverProperties);
		
		videoFileAndTrip = info;
		
		servletName = UPLOAD_VIDEO_SERVLET;
		filename = info.videoFilename;		
	
        String strippedFileName = "";
        try
        {
            // File.getName keeps only the last path part, so /sdcard/v/clip.mp4 gives clip.mp4. A
            // null filename makes new File throw, which leaves fn empty.
            strippedFileName = (new File(filename)).getName();
        } catch (Exception ex) {}
        
        this.addKeyValue ("fn", strippedFileName);	
        if (info.tripEvent != null && info.tripEvent.tripEventKey != null){
        	this.addKeyValue("tek", info.tripEvent.tripEventKey);
        }
        this.addKeyValue(SYS_PARAMETER, BB_STRING);
        
	}
	
	public boolean uploadAppendFile() {
		
		//Don't upload if this is a file not found
		File uploadFile = new File(videoFileAndTrip.videoFilename);
		// A missing file returns true without any server call, so it counts as a success.
		if (! uploadFile.exists()){
			return true;
		}
		
        // This runs first and leaves ft=gfs in the list, which the removeKey below drops before
        // the upload's own ft is added.
        this.numberOfBytesAlreadySent = getUploadedFileSize();

        boolean success = false;
        try {

	        removeKey (FUNCTION_TYPE_PARAMETER);
	        if (videoFileAndTrip.hasEventData()) {
		        addKeyValue (FUNCTION_TYPE_PARAMETER, FUNCTION_UPLOAD_TO_SURECAM_DIR);
		        addKeyValue (SERIAL_NUMBER, videoFileAndTrip.eventData.serialNumber);
		        addKeyValue (EVENT_GFORCE, String.valueOf(videoFileAndTrip.eventData.gForce)); 
		        addKeyValue (EVENT_TIME, videoFileAndTrip.eventData.time);
		        addKeyValue (LATITUDE_KEY, videoFileAndTrip.eventData.latitude);
		        addKeyValue (LONGITUDE_KEY, videoFileAndTrip.eventData.longitude);
		        addKeyValue (EVENT_TYPE, String.valueOf(videoFileAndTrip.eventData.eventType));
		        if (videoFileAndTrip.videoFilename != null){
		        	// Only the last path part goes in vfn, while devfn below carries the full
		        	// device path.
		        	addKeyValue (VIDEO_FILENAME, (new File(videoFileAndTrip.videoFilename).getName()));
		        }
	        	
	        } else {
		        addKeyValue (FUNCTION_TYPE_PARAMETER, FUNCTION_UPLOAD_FILE);
	        }
	        
	        addKeyValue (ON_DEVICE_FILENAME_PARAMETER, videoFileAndTrip.videoFilename);
	        
	        // Success needs a non-null response that is not an error. Any exception is printed and
	        // yields false.
	        DomainObject resp = super.execute ();
	        if (resp != null 
	                && resp.isError () == false)
	        {
	        	success = true;
	        }
	        
	        return success;
	        
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
        
        return false;
        
	}
	
    public int getUploadedFileSize ()
    {
        // Replaces any earlier ft, so the size query carries ft=gfs alone. uploadAppendFile clears it afterwards.
        removeKey (FUNCTION_TYPE_PARAMETER);
        this.addKeyValue (FUNCTION_TYPE_PARAMETER, FUNCTION_GET_FILESIZE); 
        
        try {
        	
		    DomainObject resp = super.superExecute ();
		    // A null response, a response that is not FileInfo, or an exception all give 0, which
		    // uploadAppendFile stores as the bytes already sent.
		    if (resp != null 
		            && resp.isFileInfo ())
		    {
		        return (int) ((FileInfo)resp).fileSize;
		    }
		    
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        
        return 0;
    } 

	
}
