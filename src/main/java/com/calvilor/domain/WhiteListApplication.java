/*
 * Describes one whitelist entry: app name, package name, an interaction flag and a sort order.
 */
package com.calvilor.domain;

public class WhiteListApplication extends DomainObject {
    public String name;
    public String packageName;
    public boolean isAllowedInteraction = false;
    public int appOrder = 0;

    /**
     * Exact, case-sensitive match; this object's packageName must already be set.
     */
    public boolean hasSamePackageName(String packageName) {
		return(this.packageName.equals(packageName));
	}
}
