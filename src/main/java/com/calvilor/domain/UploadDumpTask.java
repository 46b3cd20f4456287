/*
 * Uploads one zipped dump log on a background thread, then optionally deletes the local archive
 * and zip files. Callers set the public fields before starting the task.
 */
package com.calvilor.domain;

import android.os.AsyncTask;

import java.io.File;

class UploadDumpTask extends AsyncTask<Object,Object,Object> {
	private Exception exception;
	/**
	 * Static, so every instance locks the same object and at most one upload runs at a time in
	 * this process.
	 */
	private static final Object waitObject = new Object();
	
	public String phoneNumber = "";
	public String archiveLogFilename = null;
	public String zipArchiveLogFilename = null;
	public boolean isArchive = false;
	public boolean isDeleteAfterUpload = false;
	
    @Override
    protected Object doInBackground(Object... params) {
    	synchronized(waitObject) {
	        try {
	            DumpLogger.uploadDumpFileUsingHttpClient(phoneNumber, zipArchiveLogFilename, isArchive);
	            
	            //remove the archive and zip files
	            if(isDeleteAfterUpload && archiveLogFilename!=null) {
	            	// Deletion is keyed on archiveLogFilename being set; the zip is removed only
	            	// alongside it.
	            	File f = new File(archiveLogFilename);
	            	f.delete();
	            	if(zipArchiveLogFilename!=null) {
	                	f = new File(zipArchiveLogFilename);
	                	f.delete();
	            	}
	            }
	        } catch (Exception e) {
	            // On failure the zip file is deleted but the archive file is kept.
	            DumpLogger.log("Error uploading dump file. " + e.getMessage());
            	if(zipArchiveLogFilename!=null) {
	                File f = new File(zipArchiveLogFilename);
	                f.delete();
            	}
	        }
    	}
		return null;
    }

}
