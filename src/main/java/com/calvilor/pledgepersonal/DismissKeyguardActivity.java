package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * 
 * The DismissKeyguardActivity dismisses the lock screen if it is showing
 * and then finishes immediately.
 * 
 */
public class DismissKeyguardActivity extends Activity {

	 protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		    // Finishes at once; the activity exists only to put the dismiss-keyguard flag on its
		    // window.
		    this.finish();
	 }
	  
}
