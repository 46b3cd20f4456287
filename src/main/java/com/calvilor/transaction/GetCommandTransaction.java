package com.calvilor.transaction;

import com.calvilor.domain.ServerProperties;

public class GetCommandTransaction extends Transaction {
	
	public final static String PHONE_NUMBER_KEY = "ph";

	static String GET_COMMAND_SERVLET = "GetCommandServlet";
	
	public GetCommandTransaction (ServerProperties serverProperties, String phoneNumber)
	{
		// The reply is the next command queued for this phone (a safecomm object), or null from
		// execute when none is queued.
		super (serverProperties);

		addKeyValue (PHONE_NUMBER_KEY, phoneNumber);
		
		this.servletName = GET_COMMAND_SERVLET;
		
	}
}
