/*
 * Callback for a detected call or SMS event, whose type is one of the four constants declared
 * here.
 */
package com.calvilor.queue;

public interface IViolationListener {
	
	public final static int INCOMING_CALL = 0;
	public final static int OUTGOING_CALL = 1;
	public final static int INCOMING_SMS = 2;
	public final static int OUTGOING_SMS = 3;
	
	public void onViolation(int violationType);
}
