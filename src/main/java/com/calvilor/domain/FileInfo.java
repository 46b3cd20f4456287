/*
 * Parses a fileInfo XML reply into a file size, keeping the original XML.
 */
package com.calvilor.domain;

import com.calvilor.transaction.MyXMLParser;

import java.io.IOException;

public class FileInfo extends DomainObject {
	public long fileSize = 0;

 	public DomainObject parseXML(String xmlData) {
		try {
			setOriginalXML(xmlData);
			MyXMLParser parser = new MyXMLParser(xmlData);
			String nodeName = parser.getNextNode();
			String propertyValue = parser.getNextValue();
			while (!nodeName.equalsIgnoreCase("/fileInfo")) {
				if (nodeName.equalsIgnoreCase("fileSize")) {
					// The value is trimmed and parsed as a long. A non-numeric value throws
					// NumberFormatException out of parseXML, since only IOException is caught.
					fileSize = Long.valueOf(parser.getNextValue().trim()).longValue();
				}
				nodeName = parser.getNextNode();
			}
		} catch (IOException e) {}

		return this;
	}

	public boolean isFileInfo() {
		return true;
	}
}
