/*
 * Reads a securityZone XML message into the zone's keys, its name and a list of SecurityCircles,
 * and gives the file path it is stored under. parseXML walks nodes with MyXMLParser until the
 * closing tag. On each securityCircle node it passes the same parser to parseSecurityCircle, which
 * consumes nodes up to /securityCircle, so the outer loop picks up after the circle.
 */
package com.calvilor.domain;

import android.os.Environment;

import com.calvilor.transaction.MyXMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A SecurityZone will contain multiple SecurityCircles.  So a country like Russia would be a
 * SecurityZone and Moscow would be one of the SecurityCircles
 * 
 */
public class SecurityZone extends DomainObject
{
	public String key;
	public String name;
	public String securityZoneKey;
	public String organizationKey;
	public ArrayList<SecurityCircle> securityCircles = new ArrayList<SecurityCircle>();


	/**
	 * This will indicate if this SecurityZone actually has any SecurityCircles
	 * @return True, if one or more SecurityCircles, false otherwise. 
	 */
	public boolean hasSecurityCircles()
	{
		return securityCircles != null && securityCircles.size() > 0;
	}

	@Override
	public DomainObject parseXML(String xml)
	{
		try
		{
			setOriginalXML(xml);

			MyXMLParser xmlParser = new MyXMLParser(xml);
			String nextParm = xmlParser.getNextNode();
			// The value after the first node is read and dropped, and the loop then tests that
			// first node name.
			xmlParser.getNextValue();

			// Zone tag names match ignoring case here, unlike the exact matches in
			// parseSecurityCircle.
			for (; !nextParm.equalsIgnoreCase("/securityZone");)
			{
					if (nextParm.equalsIgnoreCase("securityZoneKey"))
					{
						this.securityZoneKey = xmlParser.getNextValue().trim();
					} else
					if (nextParm.equalsIgnoreCase("name"))
					{
						this.name = xmlParser.getNextValue().trim();
					} else
					if (nextParm.equalsIgnoreCase("organizationKey"))
					{
						this.organizationKey = xmlParser.getNextValue().trim();
					} else
					if (nextParm.equalsIgnoreCase("securityCircle"))
					{
						SecurityCircle circle = parseSecurityCircle(xmlParser);
						// Circles are appended in message order, and a repeated key makes a second
						// entry.
						this.securityCircles.add(circle);
					}

					// get next node
					nextParm = xmlParser.getNextNode();
			}

		} catch (IOException e)
		{
			// Gives null, but fields and circles read before the failure stay on this object.
			return null;
		}

		return this;
	}

	private SecurityCircle parseSecurityCircle(MyXMLParser xmlParser) throws IOException
	{
		SecurityCircle circle = new SecurityCircle();
		String nextParm = xmlParser.getNextNode();

		for (; !nextParm.equalsIgnoreCase("/securityCircle");)
		{
			// Tags must match case exactly, so "Latitude" is skipped. Values here are not trimmed.
			// A value that is not a number throws NumberFormatException, which neither this method
			// nor parseXML catches.
			if (nextParm.equals("key"))
			{
				circle.key = xmlParser.getNextValue();
			} else 
			if (nextParm.equals("name"))
			{
				circle.name = xmlParser.getNextValue();
			} else 
			if (nextParm.equals("latitude"))
			{
				circle.latitude = Double.parseDouble(xmlParser.getNextValue());
			} else 
			if (nextParm.equals("longitude"))
			{
				circle.longitude = Double.parseDouble(xmlParser.getNextValue());
			} else 
			if (nextParm.equals("radius"))
			{
				circle.radius = Integer.parseInt(xmlParser.getNextValue());
			}

			nextParm = xmlParser.getNextNode();
		}
		return circle;
	}

	@Override
	public boolean isSecurityZone()
	{
		return true;
	}

	@Override
	public String getPersistFilename() {
		// The path is built on each call from the external storage root.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "securityzone";
	}
}
