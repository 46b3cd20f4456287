/*
 * Parses an upload-video request through parseXMLOrig, a method of its own rather than an override
 * of parseXML. The trip event key is kept public, and hasTripEventKey treats a null or empty key
 * as absent.
 */
package com.calvilor.safecomm;

import com.calvilor.domain.DomainObject;
import com.calvilor.transaction.MyXMLParser;

public class SafeCommUploadVideo extends DomainObject {
	
	public String tripEventKey = null;

	public DomainObject parseXMLOrig(String xml) {
		
		try {
			MyXMLParser parser = new MyXMLParser(xml);

			String tag = parser.getNextNode();
			
			while (!tag.equalsIgnoreCase("") ) {
				
				
				if (tag.equalsIgnoreCase("")) {

					this.tripEventKey = parser.getNextValue().trim();
					
				} 
				 
				tag = parser.getNextNode();
			}
			
		    // The raw XML is stored only if the node loop finishes without an exception; otherwise
		    // it stays unset.
		    setOriginalXML(xml); 
		    
		} catch (Exception e) {

		}
		
		return this;
	}

	public boolean hasTripEventKey() {

		if (this.tripEventKey != null
				&& this.tripEventKey.length() > 0) {

			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isSafeCommUploadVideo() {
		
		return true;
	}

}
