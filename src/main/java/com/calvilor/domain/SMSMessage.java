package com.calvilor.domain;

public class SMSMessage extends DomainObject
{
	public static final String OUTBOUND_SMS = "O";
	public static final String INBOUND_SMS = "I";
	public static final String SMS_PREFIX = "sms://";
	
	public String sender = null;
	public String fromPhone = "";
	public String smsMessage = null;
	public double latitude = 0.0;
	public double longtitude = 0.0;
	public String inboundOutbound = null;

	public SMSMessage(String smsMessage, String recepient, String inboundOutbound)
	{
		this.smsMessage = smsMessage;
		sender = recepient;
		if (sender != null && sender.startsWith(SMS_PREFIX))
			sender = sender.substring(SMS_PREFIX.length(),sender.length());
		this.fromPhone = sender;
		this.inboundOutbound = inboundOutbound;
	}

	public boolean isInboundSMS()
	{
		// Compares ignoring case, and throws NullPointerException if the constructor was given a
		// null direction.
		return this.inboundOutbound.equalsIgnoreCase(INBOUND_SMS);
	}
	
	public boolean isPledgePing()
	{
		return smsMessage != null && smsMessage.toLowerCase().contains("pledgeping");
	}
	
	public boolean isPledgeActivate()
	{
		return smsMessage != null && smsMessage.toLowerCase().contains("pledgeactivate");
	}
	
	public boolean isPledgePrint()
	{
		return smsMessage != null && smsMessage.toLowerCase().contains("pledgeprint");
	}

}
