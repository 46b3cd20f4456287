package com.calvilor.transaction;

import com.calvilor.domain.ServerProperties;

public class GetUserByPhoneNumberTransaction extends Transaction {
	
	public final static String PHONE_NUMBER_KEY = "ph";

	static String GET_USER_BY_PHONE_NUMBER_SERVLET = "GetUserByPhoneNumberServlet";
	
	public GetUserByPhoneNumberTransaction (ServerProperties serverProperties, String phoneNumber)
	{
		// The reply is the User, or an ErrorMessage starting "user with phone number" when unknown.
		super (serverProperties);

		addKeyValue (PHONE_NUMBER_KEY, phoneNumber);
		
		this.servletName = GET_USER_BY_PHONE_NUMBER_SERVLET;
		
	}
}
