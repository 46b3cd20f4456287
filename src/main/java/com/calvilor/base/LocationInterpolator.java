/*
 * Records timestamped positions and estimates the position at a given time by linear interpolation
 * between the two recorded positions around it. add stamps each position with the current time and
 * keeps only the latest 100, in arrival order. Both add and getBreadcrumbAtTime lock the list, so
 * a lookup never runs while an entry is being added.
 */
package com.calvilor.base;

import java.util.Date;

public class LocationInterpolator
{
	private static final int MAX_BREADCRUMBS = 100;
	LimitedArrayList<Breadcrumb> breadcrumbs = new LimitedArrayList<Breadcrumb>(
			MAX_BREADCRUMBS);

	public void add(double latitude, double longitude)
	{
		synchronized (breadcrumbs)
		{
			Breadcrumb breadcrumb = new Breadcrumb(latitude, longitude);
			breadcrumbs.add(breadcrumb);
		}
	}
	
	/**
	 * Returns null when the list is empty, the first breadcrumb for times before it, the last one
	 * for times at or after it, and otherwise an interpolated one.
	 */
	public Breadcrumb getBreadcrumbAtTime(Date time)
	{
		synchronized (breadcrumbs)
		{
			if (breadcrumbs.size() == 0)
				return null;
			long timeMillis = time.getTime();
			Breadcrumb currentBreadcrumb = breadcrumbs.get(0);
			if (timeMillis < currentBreadcrumb.getTimeMillis())
				return currentBreadcrumb;
			for (int i = 1; i < breadcrumbs.size(); i++)
			{
				Breadcrumb nextBreadcrumb = breadcrumbs.get(i);
				if (timeMillis >= currentBreadcrumb.getTimeMillis() &&
					timeMillis < nextBreadcrumb.getTimeMillis())
				{
					return interpolateBreadcrumb(currentBreadcrumb, nextBreadcrumb, time);
				}
				currentBreadcrumb = nextBreadcrumb;
			}
			return currentBreadcrumb;
		}
	}
	private Breadcrumb interpolateBreadcrumb(Breadcrumb currentBreadcrumb, Breadcrumb nextBreadcrumb, Date time)
	{
		double distance = Math.abs(Utils.distance(currentBreadcrumb.latitude, currentBreadcrumb.longitude, nextBreadcrumb.latitude, nextBreadcrumb.longitude));
		long timeSpan = Math.abs(currentBreadcrumb.getTimeMillis() - nextBreadcrumb.getTimeMillis());
		double elapsedMillis = Math.abs(currentBreadcrumb.getTimeMillis() - time.getTime());
		// Example: breadcrumbs at 1000 ms with latitude 10 and at 3000 ms with latitude 20,
		// queried at 1500 ms, give a fraction of 500/2000 = 0.25 and a latitude of 12.5. timeSpan
		// is never zero here because the caller passes only pairs where current time ≤ query <
		// next time.
		double interpolationFraction = elapsedMillis / timeSpan;
		double latitude = interpolateSingleAxis(currentBreadcrumb.latitude, nextBreadcrumb.latitude, interpolationFraction);
		double longitude = interpolateSingleAxis(currentBreadcrumb.longitude, nextBreadcrumb.longitude, interpolationFraction);
		return new Breadcrumb(latitude, longitude, time);
	}
	
	private double interpolateSingleAxis(double position1, double position2, double interpolationFraction)
	{
		double changeInPos = (position2 - position1) * interpolationFraction;
		return position1 + changeInPos;		
	}
	
	public class Breadcrumb
	{
		public double latitude, longitude;
		public Date breadcrumbTime;
		public Breadcrumb(double lat, double lng)
		{
			latitude = lat;
			longitude = lng;
			breadcrumbTime = new Date();
		}
		public Breadcrumb(double lat, double lng, Date time)
		{
			latitude = lat;
			longitude = lng;
			breadcrumbTime = time;
		}
		public long getTimeMillis()
		{
			return breadcrumbTime.getTime();
		}
	}
}
