/*
 * Shows the organization's whitelisted apps in a grid and launches the one tapped. The list comes
 * from the static anOrganizationCustomization, which must be set before this activity is created;
 * when it is null or has no whitelisted apps, the grid gets no adapter.
 */
package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.domain.WhiteListApplication;

public class PledgeHomeScreen extends Activity {
	public static OrganizationCustomization anOrganizationCustomization;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pledge_home_screen);

		if (anOrganizationCustomization!=null && anOrganizationCustomization.hasWhiteListApps()) {
			final GridView grid = (GridView) findViewById(R.id.gridViewIcons);
			grid.setAdapter(new ImageAdapter(this, anOrganizationCustomization.whiteListApps));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				    // The grid position indexes whiteListApps directly, the same list given to
				    // ImageAdapter.
				    WhiteListApplication whiteListApplication = anOrganizationCustomization.whiteListApps.get(position);
				    displayApp(whiteListApplication);

			    }
			});
		}				
	}

	public void displayApp(WhiteListApplication whiteListApplication) {
	    try {
        	// Contacts opens through the contacts content URI rather than a launch intent. A phone
        	// package without a launch intent falls back to an empty dialer, and any other package
        	// without one does nothing.
        	if (whiteListApplication.packageName.equalsIgnoreCase("com.android.contacts")) {
	        	Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
	        	startActivity(intent);
	        } else {
	        	Intent launchIntent = getPackageManager().getLaunchIntentForPackage(whiteListApplication.packageName);
	            if (launchIntent != null) {
	            	startActivity(launchIntent);//null pointer check in case package name was not found
	            } else if (whiteListApplication.packageName.equalsIgnoreCase("com.android.phone")) {
	            	Intent intent = new Intent(Intent.ACTION_DIAL, null);
	            	startActivity(intent);
	            }
	        }	    
	    } catch (Exception ex) {
	    	// launch failures are ignored
	    }		
		
	}	
}
