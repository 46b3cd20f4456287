/*
 * Builds a request that tells ArchiveSMSServlet to attach a Dropbox file id and a video filename
 * to a trip event, sent as a GET by the inherited execute.
 */
package com.calvilor.transaction;

import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.User;

public class UpdateTripEventWithDropboxFileID extends Transaction {
	
	
	public final static String TYPE_OF_UPDATE_KEY = "tu";
	public final static String UPDATE_TRIP_EVENT_WITH_DROPBOX_FILE_ID = "udbf";
	
	public final static String DROPBOX_FILE_ID = "dbfid";
	public final static String VIDEO_FILE_NAME = "vfn";
	public final static String TRIP_EVENT_KEY = "tripEventKey";

	static String ARCHIVE_SMS_SERVLET = "ArchiveSMSServlet";
	
	public UpdateTripEventWithDropboxFileID (ServerProperties serverProperties, String userid,
			String tripEventKey, String dropboxFileId, String videoFileName)
	{
		super (serverProperties);

		User user = new User ();
		user.setUserid (userid);
		// setUser appends the userid pair after the loginToken, ver and device pairs added by the
		// base constructor.
		this.setUser (user);
		
		addKeyValue (TYPE_OF_UPDATE_KEY, UPDATE_TRIP_EVENT_WITH_DROPBOX_FILE_ID);
		addKeyValue (TRIP_EVENT_KEY, tripEventKey);
		addKeyValue (DROPBOX_FILE_ID, dropboxFileId);
		addKeyValue (VIDEO_FILE_NAME, videoFileName);
		
		// createURL reads servletName only when execute runs, so setting it last still works.
		this.servletName = ARCHIVE_SMS_SERVLET;
		
	}
}
