/*
 * Removes this app's device-admin status and then opens the system uninstall screen for its own
 * package, reopening that screen each time the user cancels it. Admin removal comes first because
 * the system will not uninstall a package that is still an active device admin.
 */
package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import com.calvilor.admin.MyDeviceAdminReceiver;

public class UninstallActivity extends Activity 
{
	/**
	 * Tags the uninstall request so that onActivityResult reacts only to that request's result.
	 */
	private static final int REQ_UNINSTALL_PLEDGE = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uninstall);
		Window window = getWindow();
		window.setGravity(Gravity.TOP);

		uninstallPledge();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// if user hit ok then result code is -1, cancel is 0; on cancel ask again
		if ( requestCode==REQ_UNINSTALL_PLEDGE && resultCode==RESULT_CANCELED)
		{
			uninstallPledge();
		}
	}	

	public void uninstallPledge()
	{
		deactivateDeviceAdmin();
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+getPackageName()));
		startActivityForResult(uninstallIntent, REQ_UNINSTALL_PLEDGE);
	}

	public void deactivateDeviceAdmin()
	{
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		devicePolicyManager.removeActiveAdmin(new ComponentName(this, MyDeviceAdminReceiver.class));
	}

}
