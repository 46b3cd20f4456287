/*
 * Parses a short XML message with DomainObject.fromXML, casts it to SafeCommMessage, and checks
 * that extractValueOfXMLTag returns the addr text with its spaces kept.
 */
package com.calvilor.safecomm;

import static org.junit.Assert.assertEquals;

import com.calvilor.domain.DomainObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeCommMessageTest {

	@Test
	public void extractValueOfXMLTagReturnsTheTextBetweenTheTags() {
		SafeCommMessage msg = (SafeCommMessage) DomainObject.fromXML("<msg><addr>12 Main St</addr></msg>");
		assertEquals("12 Main St", msg.extractValueOfXMLTag("addr"));
	}
}
