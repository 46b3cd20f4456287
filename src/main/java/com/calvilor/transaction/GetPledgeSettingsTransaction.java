package com.calvilor.transaction;

import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.User;

public class GetPledgeSettingsTransaction extends Transaction {
	
	public final static String SETTINGS_TYPE_KEY = "st";
	public final static String PLEDGE_FEATURES = "pf";
	public final static String ORGANIZATION_CUSTOMIZATION = "oc";
	public final static String BARNYARD_FEATURES = "bf";
	public final static String WHITELIST_PHONE_NUMBERS = "wp";
	public final static String TIME_FENCE_LIST = "tf";
	public final static String SECURITY_ZONE = "sz";

	static String GET_PLEDGE_SETTINGS_SERVLET = "GetPledgeSettingsServlet";
	
	public GetPledgeSettingsTransaction (ServerProperties serverProperties, String userid,
			String settingsType)
	{
		// The reply is the settings object of the asked type, or an ErrorMessage
		// (ErrorMessage.NO_SECURITY_ZONE when the user has no security zone).
		super (serverProperties);

		User user = new User ();
		user.setUserid (userid);
		this.setUser (user);
		
		addKeyValue (SETTINGS_TYPE_KEY, settingsType);
		
		this.servletName = GET_PLEDGE_SETTINGS_SERVLET;
		
	}
}
