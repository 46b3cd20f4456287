/*
 * A health-message request whose parsing only stores the raw XML; an exception there is ignored
 * and the object is still returned.
 */
package com.calvilor.safecomm;

import com.calvilor.domain.DomainObject;

public class SafeCommGetHealthMessage extends DomainObject {

	@Override
	public DomainObject parseXML(String xml) {
		
		try {
			setOriginalXML(xml); 
			
		} catch (Exception e) {

		}
		
		return this;
	}
	
	@Override
	public boolean isSafeCommGetHealthMessage() {
		return true;
	}
}
