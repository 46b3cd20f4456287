/*
 * Holds one circle's key, name, centre coordinates and integer radius.
 */
package com.calvilor.domain;

public class SecurityCircle extends DomainObject
{
	public String key;
	public String name;
	public double latitude;
	public double longitude;
	public int radius;
}
