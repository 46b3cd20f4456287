/*
 * The constructor and isEnabled both throw RuntimeException; TAG is a non-final static field, null
 * until assigned.
 */
package com.britetia.sdk;

public final class TestPolicy {
    public TestPolicy() { throw new RuntimeException("stub"); }
    public boolean isEnabled() { throw new RuntimeException("stub"); }
    public static String TAG;
}
