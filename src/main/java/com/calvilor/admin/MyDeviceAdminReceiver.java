package com.calvilor.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator component. The activities remove it as active admin before
 * uninstalling; it needs no callbacks of its own.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
