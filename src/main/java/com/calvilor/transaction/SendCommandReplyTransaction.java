/*
 * Builds the request that answers a server command from this phone. The constructor sends the
 * phone number, the reply type and the reply body as key/value pairs to CommandReplyServlet.
 */
package com.calvilor.transaction;

import com.calvilor.domain.ServerProperties;

public class SendCommandReplyTransaction extends Transaction {
	
	public final static String PHONE_NUMBER_KEY = "ph";
	public final static String REPLY_TYPE_KEY = "rt";
	public final static String BODY_KEY = "body";
	/**
	 * The three values REPLY_TYPE_KEY can take, passed in as replyType.
	 */
	public final static String HEALTH = "health";
	public final static String DRIVING_STATUS = "drivingstatus";
	public final static String LOCATION = "location";

	static String COMMAND_REPLY_SERVLET = "CommandReplyServlet";
	
	public SendCommandReplyTransaction (ServerProperties serverProperties, String phoneNumber,
			String replyType, String body)
	{
		// The body of a health reply is DeviceStatusReporter.toXML(). The reply is the
		// ErrorMessage "OK".
		super (serverProperties);

		addKeyValue (PHONE_NUMBER_KEY, phoneNumber);
		addKeyValue (REPLY_TYPE_KEY, replyType);
		addKeyValue (BODY_KEY, body);
		
		this.servletName = COMMAND_REPLY_SERVLET;
		
	}
}
