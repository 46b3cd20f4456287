/*
 * Bounds a list to maxSize entries, 10 unless the constructor gets a positive limit; when the list
 * is full, add drops the oldest entry at index 0.
 */
package com.calvilor.base;

import java.util.ArrayList;

public class LimitedArrayList<T> extends ArrayList<T> {

	private int maxSize = 10;

	public LimitedArrayList(int maxBreadcrumbs) {
		if (maxBreadcrumbs > 0)
			maxSize = maxBreadcrumbs;
	}

	@Override
	public boolean add(T entry) {
		if (size() >= maxSize) { // if reached maxSize, make room for the new
									// entry
			remove(0);
		}
		return super.add(entry);
	}
	
	public T getMostRecent() {
		if (size() > 0) {
			return get(size()-1);
		}
		return null;
	}
}
