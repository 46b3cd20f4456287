/*
 * Declares a per-package set of four boolean flags with getters and setters; every constructor and
 * method body throws RuntimeException, so any call fails at run time and no state is kept.
 */
package com.britetia.sdk;

public class ApplicationPrivileges {
    public ApplicationPrivileges(String packageName) { throw new RuntimeException("stub"); }
    /**
     * Capitalised ToString does not override Object.toString, so string conversion and
     * concatenation use the inherited method.
     */
    public String ToString() { throw new RuntimeException("stub"); }
    public boolean getDoNotKill() { throw new RuntimeException("stub"); }
    public boolean getGpsLock() { throw new RuntimeException("stub"); }
    public boolean getNoUninstall() { throw new RuntimeException("stub"); }
    public String getPackageName() { throw new RuntimeException("stub"); }
    public boolean getRestartOnCrash() { throw new RuntimeException("stub"); }
    public void setDoNotKill(boolean doNotKill) { throw new RuntimeException("stub"); }
    public void setGpsLock(boolean gpsLock) { throw new RuntimeException("stub"); }
    public void setNoUninstall(boolean noUninstall) { throw new RuntimeException("stub"); }
    public void setRestartOnCrash(boolean restartOnCrash) { throw new RuntimeException("stub"); }
}
