/*
 * Stores the raw XML of a tracking command, then walks its nodes up to the closing track node to
 * set isStartTracking. The first value after the first node is read and discarded before the loop.
 * Any parse exception is ignored and the object is still returned.
 */
package com.calvilor.safecomm;

import com.calvilor.domain.DomainObject;
import com.calvilor.transaction.MyXMLParser;

public class SafeCommTracking extends DomainObject {

	/**
	 * Starts true, so it stays true unless the parse loop sets it.
	 */
	public boolean isStartTracking = true;

	@Override
	public DomainObject parseXML(String xml) {

		try {
			setOriginalXML(xml);

			MyXMLParser parser = new MyXMLParser(xml);

			String tag = parser.getNextNode();

			parser.getNextValue();

			

			while (!tag.equalsIgnoreCase("/track")) {

				if (tag.contains("")) {

					this.isStartTracking = true;

				}

				else if (tag.contains("off")) {

					this.isStartTracking = false;

				}

				tag = parser.getNextNode();
			}

		} catch (Exception e) {

		}

		return this;
	}

	@Override
	public boolean isSafeCommTracking() {
		return true;
	}
}
