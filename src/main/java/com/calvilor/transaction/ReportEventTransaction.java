/*
 * Builds the request that reports one phone event to ReportEventServlet. The constructor puts the
 * user, the phone number and one of the event-type constants on it as key/value pairs and names
 * the servlet, and Transaction carries out the exchange. Any extras are added by the caller after
 * construction.
 */
package com.calvilor.transaction;

import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.User;

public class ReportEventTransaction extends Transaction {
	
	public final static String PHONE_NUMBER_KEY = "ph";
	/**
	 * EVENT_TYPE_KEY carries one of the five strings that follow, passed in as eventType.
	 */
	public final static String EVENT_TYPE_KEY = "evt";
	public final static String UNLOCK = "unlock";
	public final static String MAN_DOWN = "mandown";
	public final static String ROLLOVER = "rollover";
	public final static String POLICY_ACCEPTED = "policyaccepted";
	public final static String POLICY_DECLINED = "policydeclined";

	static String REPORT_EVENT_SERVLET = "ReportEventServlet";
	
	public ReportEventTransaction (ServerProperties serverProperties, String userid,
			String phoneNumber, String eventType)
	{
		// Callers add the event's extras ("minutes", "emergency", "notdriving", "lat", "lon") with
		// addKeyValue. The reply is the ErrorMessage "OK".
		super (serverProperties);

		// Only the userid is filled in.
		User user = new User ();
		user.setUserid (userid);
		this.setUser (user);
		
		addKeyValue (PHONE_NUMBER_KEY, phoneNumber);
		addKeyValue (EVENT_TYPE_KEY, eventType);
		
		this.servletName = REPORT_EVENT_SERVLET;
		
	}
}
