/*
 * Reads one on/off setting from a barnyardfeatures XML block. parse walks the nodes until the
 * closing tag and sets useManDown from a mandownbutton value. parseXML keeps the raw XML so it can
 * be persisted, and turns a parse error into null.
 */
package com.calvilor.domain;

import android.os.Environment;

import com.calvilor.transaction.ErrorMessageException;
import com.calvilor.transaction.MyXMLParser;

import java.io.File;
import java.io.IOException;

public class BarnyardFeatures extends DomainObject{
	
	public boolean useManDown;
	
	public BarnyardFeatures() {
		useManDown = false;
	}
	
	public BarnyardFeatures parse(MyXMLParser parser) throws IOException,  ErrorMessageException {
		
		String nodeName = parser.getNextNode();
		// The loop ends only at the closing tag. Other nodes are skipped, and if mandownbutton
		// appears twice the later value wins.
		while (!nodeName.equalsIgnoreCase("/barnyardfeatures")) {
			if (nodeName.equalsIgnoreCase("mandownbutton")) {
				int iUseManDown = this.stringToInt(parser.getNextValue());
				// Only 1 turns the flag on; 0, 2 or an empty value, which is read as 0, set it
				// false.
				useManDown = (iUseManDown==1);
			}
			nodeName = parser.getNextNode();
		}
		return this;		
	}
	public boolean isBarnyardFeatures() {
		return true;
	}
	
	public DomainObject parseXML(String xml) {
		
		super.setOriginalXML(xml);
		MyXMLParser parser = new MyXMLParser(xml);
		try {
			return parse(parser);
		} catch (IOException e) {
			return null;
		} catch (ErrorMessageException e) {
			return null;			
		}
	}

	@Override
	public String getPersistFilename() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "barnyardfeatures";
	}
}
