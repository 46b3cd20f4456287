/*
 * Builds a request that tells ArchiveSMSServlet to record an FTP video filename (tu=vfte) for a
 * trip event, sent as a GET by the inherited execute.
 */
package com.calvilor.transaction;

import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.User;

public class UpdateTripEventWithVideoTransaction extends Transaction {
	
	public final static String TYPE_OF_UPDATE_KEY = "tu";
	public final static String UPDATE_TRIP_EVENT_WITH_FTP_VIDEO_FILENAME = "vfte";
	
	public final static String VIDEO_FILENAME = "vfn";
	public final static String TRIP_EVENT_KEY = "tripEventKey";

	static String ARCHIVE_SMS_SERVLET = "ArchiveSMSServlet";
	
	public UpdateTripEventWithVideoTransaction (ServerProperties serverProperties, String userid,
			String tripEventKey, String videoFilename)
	{
		super (serverProperties);

		User user = new User ();
		user.setUserid (userid);
		// Only the given userid is set on the user, and setUser adds it as the userid parameter.
		this.setUser (user);
		
		addKeyValue (TYPE_OF_UPDATE_KEY, UPDATE_TRIP_EVENT_WITH_FTP_VIDEO_FILENAME);
		addKeyValue (TRIP_EVENT_KEY, tripEventKey);
		addKeyValue (VIDEO_FILENAME, videoFilename);
		
		// Set after the super call because createURL reads it only when execute runs.
		this.servletName = ARCHIVE_SMS_SERVLET;
		
	}
}
