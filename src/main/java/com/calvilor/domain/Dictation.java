/*
 * Empty DomainObject subclass; fromXML returns one without parsing anything.
 */
package com.calvilor.domain;

public class Dictation extends DomainObject{

	public Dictation() {
		
	}

}
