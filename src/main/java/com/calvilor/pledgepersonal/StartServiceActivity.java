/*
 * Runs the start screen for the background AppService: works out which permissions to ask for,
 * walks the user through them, gates the first launch on a license dialog, and then starts the
 * service. Permission steps chain through callbacks: the runtime batch result leads to the overlay
 * settings screen, and the return from that screen leads to the notification-access screen. The
 * static appPermissions array must be set in onCreate before anything that reads it. While the
 * screen is resumed, a receiver shows speed and verification broadcasts from the service. Buttons
 * and dialogs talk back to the service only by sending broadcasts.
 */
package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.admin.MyDeviceAdminReceiver;
import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.beacon.BeaconCalibrationActivity;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.pledgepersonal.service.NLService;
import com.calvilor.qrcode.QRCodeGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity and click handler for the three text buttons and the man-down image button wired in
 * onCreate.
 */
public class StartServiceActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the main runtime permission batch, routed in onRequestPermissionsResult.
	 */
	static private final int REQUEST_PERMISSIONS = 0;
    public static final String   PERMISSION_DASHCAM_API      = "com.garmin.dashcam.permission.DASHCAM_API";
	/**
	 * Base list of runtime permissions; onCreate uses it as is below Android O and copies it plus
	 * ANSWER_PHONE_CALLS on O and later.
	 */
	public static final String [] APP_PERMISSIONS = {
					"android.permission.READ_PHONE_STATE",
					"android.permission.WRITE_EXTERNAL_STORAGE", 
					"android.permission.CAMERA", 
					"android.permission.CALL_PHONE",
					"android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.READ_SMS",
                    "android.permission.RECEIVE_SMS",
                    "android.permission.SEND_SMS",
                    "android.permission.PROCESS_OUTGOING_CALLS",
					"android.permission.READ_CALL_LOG"
                  };

    /**
     * Same as the first seven entries of APP_PERMISSIONS, leaving out the SMS, outgoing-call and
     * call-log permissions.
     */
    public static final String [] APP_PERMISSIONS_PLAYSTORE = {
			"android.permission.READ_PHONE_STATE",
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.CAMERA",
			"android.permission.CALL_PHONE",
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.RECORD_AUDIO",
			"android.permission.READ_EXTERNAL_STORAGE",
			};



    /**
     * Empty marker file whose existence alone means the device passed verification; the path is
     * fixed when the class loads.
     */
    public static String VERIFIED_FILENAME = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                             File.separator + "pledgeverified";
    /**
     * Empty marker file whose existence means the license was accepted; onCreate shows the license
     * dialog only when it is absent.
     */
    public static String EULA_ACCEPTED     = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + "eulaaccepted";
		
    /**
     * Set only by setupMockLocation, which resets it to null if the thread cannot be started.
     */
    MockLocationCreator  mockLocationCreator;
    Thread 				 mockLocationThread;

    /**
     * Request codes matched in onActivityResult for the device-admin and uninstall screens.
     */
    private static final int REQ_ACTIVATE_DEVICE_ADMIN = 10;
    private static final int REQ_UNINSTALL_PLEDGE      = 11;
    private ComponentName mPolicyAdmin;

    final String TEAMVIEWER_PACKAGE_NAME = "com.teamviewer.quicksupport.market";
    /**
     * Built in onCreate, so requestPermissions and areAllPermissionsGranted need onCreate to have
     * run first.
     */
    public static String[] appPermissions;

    public static int LAUNCHER_CHOOSER_RESULT = 1;
    /**
     * Created in the constructor, registered in onResume and unregistered in onPause, so service
     * broadcasts update the screen only while it is in the foreground.
     */
    private BroadcastReceiver receiver;

    /**
     * Alias of this for use inside the anonymous receiver and dialog listeners.
     */
    StartServiceActivity me = this;

    /**
     * Set by msgbox and never cleared in this class, so at most one verification dialog is shown
     * per activity instance.
     */
    boolean isWaitingForOK = false;


    //  API 23 code
    // =============================================================
    private static final int REQUEST_OVERLAY_PERMISSIONS = 1234;
    /**
     * Request code for the batch of manufacturer-specific permissions.
     */
    private static final int REQUEST_GARMIN_PERMISSIONS = 10;
    /**
     * Request code for the notification-access settings screen.
     */
    private static final int REQUEST_CODE_NOTIF_LISTENER = 15234;

    /**
     * Start of the permission chain. It returns at once below Android M, or when both the runtime
     * list and overlay permission are granted. Otherwise it may first ask for the manufacturer
     * permissions, then asks for the whole runtime list. The answer goes to the
     * REQUEST_PERMISSIONS case of onRequestPermissionsResult, which moves on to overlay and
     * notification access.
     */
    private void requestPermissions() {
        // On Android M, verify that ALL Dangerous permission have been granted.
        // otherwise try to re-request each permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        if (areAllPermissionsGranted() && isOverlayPermissionAllowed() )
            return;
        if (isGarminFleet790())
            checkAndRequestGarminPermissions();
        // The whole list is asked for even when only overlay is missing; entries already granted
        // come back granted, so the callback can go on to the overlay step.
        ActivityCompat.requestPermissions(this, appPermissions, REQUEST_PERMISSIONS);
    }
    /**
     * Stops at the first permission not granted; an empty list counts as all granted.
     */
    public boolean areAllPermissionsGranted() {
        for (String permission : appPermissions)
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }
    /**
     * Below Android M the overlay permission comes from the manifest, so this reports true there.
     */
    public boolean isOverlayPermissionAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        return true;    // older version of Android have permission in manifest only.
    }
    /**
     * Opens the system overlay screen for this package only when the permission is missing; the
     * return arrives in onActivityResult under REQUEST_OVERLAY_PERMISSIONS.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSIONS);
            }
        }
    }
    /**
     * Asks for all three manufacturer permissions in one batch if any one is missing; the
     * REQUEST_GARMIN_PERMISSIONS case only reports which are still denied.
     */
    private void checkAndRequestGarminPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        if ((checkSelfPermission("com.garmin.dashcam.permission.DASHCAM_PROVIDER") != PackageManager.PERMISSION_GRANTED) ||
                (checkSelfPermission("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER") != PackageManager.PERMISSION_GRANTED) ||
                (checkSelfPermission("com.garmin.dashcam.permission.DASHCAM_API") != PackageManager.PERMISSION_GRANTED)) {
            String[] perms = {"com.garmin.dashcam.permission.DASHCAM_PROVIDER",
                    "com.garmin.android.fleet.permission.NAVIGATION_PROVIDER",
                    "com.garmin.dashcam.permission.DASHCAM_API"};
            requestPermissions(perms, REQUEST_GARMIN_PERMISSIONS);
        }
    }
    /**
     * Case-sensitive substring test on the manufacturer string; a true result also forces
     * landscape and the phone-number QR code in onCreate.
     */
    public boolean isGarminFleet790() {
        return Build.MANUFACTURER.contains("Garmin");
    }

    /**
     * Opens this app's system details page so the user can grant denied permissions by hand; used
     * by the rationale dialog.
     */
    public void displayAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Setting the flag before showing the dialog keeps the receiver from stacking more dialogs. OK
     * finishes the activity, but back only dismisses the dialog and the flag stays set.
     */
    public void msgbox(String title, String message) {
        isWaitingForOK = true;
        AlertDialog.Builder msg = new AlertDialog.Builder(this);
        msg.setMessage(message);
        msg.setTitle(title);
        msg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                StartServiceActivity.this.finish();
            }
        });
        msg.setCancelable(true);
        msg.create().show();
    }



	/**
	 * findViewById in the receiver runs only when a broadcast arrives, which is after onCreate has
	 * set the layout, because registration happens in onResume.
	 */
	public StartServiceActivity(){
		this.receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String _action = intent.getAction();
				
				// Action names are matched without regard to case; a missing speed extra leaves
				// the current text unchanged.
				if(_action!=null && _action.equalsIgnoreCase(AppService.BROADCAST_ACTION_SHOWSPEED)){
					TextView tvSpeed = (TextView)findViewById(R.id.textViewSpeed);
					if(tvSpeed!=null){
						String speed =intent.getStringExtra("speed");						
						if(speed!=null){
							tvSpeed.setText(speed);
						}
					}

				}
				else if(_action!=null && _action.equalsIgnoreCase(AppService.BROADCAST_ACTION_VERIFICATION_SUCCESSFUL)) {
                    ((TextView)StartServiceActivity.this.findViewById(R.id.textViewVerified)).setVisibility(View.VISIBLE);
                    // The marker is best effort: an IOException is ignored, so the label shows now
                    // but stays hidden on the next launch if the file was not written.
                    File file = new File(VERIFIED_FILENAME);
                    try {
                        file.createNewFile();
                    } catch(IOException e){
                    }
                    // Shows the verified dialog only if no msgbox is already pending.
                    if (!isWaitingForOK) {
                        me.msgbox("Associate Pledge", "You have been verified");
                        displayDeviceAdminScreen();
                    }
                }
				else if(_action!=null && _action.equalsIgnoreCase(AppService.BROADCAST_ACTION_VERIFICATION_FAILED)) {
                    // A failure broadcast gets the same finishing dialog with a different message,
                    // under the same guard.
                    if (!isWaitingForOK)
                        me.msgbox("Associate Pledge", "Pledge Personal is now active.");
                }
			}
		};
	}

	
	/**
	 * Routes each permission answer by request code; every case returns, so unknown codes do
	 * nothing.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_PERMISSIONS: {
                DumpLogger.log("onRequestPermissionsResult");
                // permissions and grantResults are parallel arrays, so the same index names each
                // denied permission in the log.
                for(int grantResultID=0; grantResultID < grantResults.length; grantResultID++) {
                    if (grantResults[grantResultID] == PackageManager.PERMISSION_DENIED)
                        DumpLogger.log("Permission Denied: " + permissions[grantResultID]);
                }

                // Checks the whole list again instead of trusting grantResults. Anything still
                // missing shows the rationale dialog, which leads to app settings. All granted
                // moves on to overlay, then to notification access.
                if (! areAllPermissionsGranted() ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayNeedPermissionsDialog();
                        }
                    });
                } else if (! isOverlayPermissionAllowed() ) {    // At least Android 6+/API23
                    requestOverlayPermission();
                } else {
                    requestNotificationListenerPermission();
                }
	            return;
	        }
            // Only reports missing permissions; displayToast shows nothing while overlay
            // permission is missing.
            case REQUEST_GARMIN_PERMISSIONS: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (checkSelfPermission("com.garmin.dashcam.permission.DASHCAM_API") != PackageManager.PERMISSION_GRANTED)
                        displayToast("PERMISSION_DASHCAM_API not granted");

                    // Need ALL these permission.
                    if (checkSelfPermission("com.garmin.dashcam.permission.DASHCAM_PROVIDER") != PackageManager.PERMISSION_GRANTED)
                        displayToast("PERMISSION_DASHCAM_PROVIDER not granted");
                    if (checkSelfPermission("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER") != PackageManager.PERMISSION_GRANTED)
                        displayToast("PERMISSION_NAVIGATION_PROVIDER not granted");
                }
                return;
            }
            // Repeats the overlay step: asks again while overlay is missing, otherwise goes on to
            // notification access.
            case REQUEST_OVERLAY_PERMISSIONS: {
                if (! isOverlayPermissionAllowed() )
                    requestOverlayPermission();
                else
                    requestNotificationListenerPermission();
                return;
            }
        }
	}
 
    /**
     * Device admin not confirmed reopens the admin screen. A cancelled uninstall prompt reopens
     * the prompt through uninstallPledge.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_ACTIVATE_DEVICE_ADMIN) {
			if(resultCode!=Activity.RESULT_OK){
				displayDeviceAdminScreen();
			}
		}
		else if (requestCode == REQ_UNINSTALL_PLEDGE ) {
			if (resultCode == Activity.RESULT_CANCELED) {
				uninstallPledge();
			}
		} else if (requestCode == REQUEST_OVERLAY_PERMISSIONS) {
            // Any return from the overlay screen moves on to notification access, whether or not
            // overlay was granted.
            requestNotificationListenerPermission();
        } else if (requestCode == REQUEST_CODE_NOTIF_LISTENER) {  // after Popup notification access permission
            // Any return from the notification-access screen starts NLService.
            displayToast("Notification Service Started.");
            DumpLogger.log("StartServiceActivity. Received Notification Listener Permission. Start NLService");
            startService(new Intent(this, NLService.class));
        }
	}
	private void displayDeviceAdminScreen(){
	}

	/**
	 * Removes MyDeviceAdminReceiver as an active admin, not the nested PolicyAdmin.
	 */
	public void deactivateDeviceAdmin() {
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.removeActiveAdmin(new ComponentName(this, MyDeviceAdminReceiver.class));
	}
	/**
	 * Admin rights are dropped before the delete prompt, because Android will not uninstall a
	 * package whose admin is still active.
	 */
	public void uninstallPledge() {
		deactivateDeviceAdmin();
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:"+getPackageName()));
		startActivityForResult(intent, REQ_UNINSTALL_PLEDGE);
	}

	/**
	 * When this admin is disabled it wipes the APP_PREF preferences; commit writes them at once,
	 * before onDisabled returns.
	 */
	static public class PolicyAdmin extends DeviceAdminReceiver {
		@Override
		public void onDisabled(Context context, Intent intent) {
			super.onDisabled(context, intent);
			final String APP_PREF = "APP_PREF";
			SharedPreferences prefs = context.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
			prefs.edit().clear().commit();
		}
	}
	

	
	/**
	 * Setup order matters: build appPermissions, ask for permissions, wire buttons, show the
	 * license dialog or start the service, then set button visibility and the
	 * manufacturer-specific layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log("OnCreate Start");
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.startservice);
		
		setTitle("Associate Pledge      v18.2.4");

        // Android O and later also need ANSWER_PHONE_CALLS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    // Builds a new list so the shared static APP_PERMISSIONS array is not changed; on O
		    // and later the result has thirteen entries.
		    List<String> permList = new ArrayList<String>();
		    for (String aPermission : APP_PERMISSIONS)
                permList.add(aPermission);
            permList.add("android.permission.ANSWER_PHONE_CALLS");
            try {
                appPermissions = permList.toArray(new String[permList.size()]);
            } catch (Exception e) {}
        } else {
		    appPermissions = APP_PERMISSIONS;
        }

        // Must follow the appPermissions assignment above, since the checks iterate that array.
        requestPermissions();

		((Button)findViewById(R.id.buttonVerify)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonDisplayMessages)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonCalibrateBeacon)).setOnClickListener(this);
		
		setupSupportButton();
		
		// The verified label is hidden unless the verification marker exists.
		File verificationFile = new File(VERIFIED_FILENAME);
		if(!verificationFile.exists()){
			((TextView)findViewById(R.id.textViewVerified)).setVisibility(View.GONE);
		}

		// Without the marker, the service starts only from the dialog's I Agree button. With the
		// marker, it starts right away.
		File eulaAccepted = new File(EULA_ACCEPTED);
		if( !eulaAccepted.exists() ){
            msgboxEULA(); // Then waits for OK, which starts the service
		} else {
            startPledgeService();
		}

		// Visibility follows a static flag on AssociatePledgeActivity.
		ImageButton manDown = (ImageButton) this.findViewById(R.id.buttonManDown);
		manDown.setOnClickListener(this);
		if (AssociatePledgeActivity.useManDownButton)
			manDown.setVisibility(View.VISIBLE);
		else
			manDown.setVisibility(View.GONE);

        // The wipe button gets a listener only when the organization setting has a positive
        // hardDrivingVideoSeconds; otherwise it is hidden. Pressing it asks the service by
        // broadcast to delete rolling video files.
        Button wipeVideos = (Button) this.findViewById(R.id.buttonWipeVideos);
        if ((AssociatePledgeActivity.anOrganizationCustomization != null) && AssociatePledgeActivity.anOrganizationCustomization.hardDrivingVideoSeconds > 0)
            wipeVideos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AppService.BROADCAST_ACTION_DELETE_ROLLING_VIDEO_FILES);
                    sendBroadcast(intent);
                    Toast.makeText(StartServiceActivity.this, getResources().getString(R.string.wipe_videos_confirmed), Toast.LENGTH_LONG).show();
                }
            });
        else if (wipeVideos != null)
            wipeVideos.setVisibility(View.GONE);

        // Runs after the wipe setup and can still hide that button even when a listener was
        // attached.
        hideUnecessaryButtons();

        if (isGarminFleet790()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Empty or null number means no SIM; otherwise the number is drawn as a 256 by 256 QR
            // code.
            String phoneNumber = getMyPhoneNumber();
            if ((phoneNumber == null) || (phoneNumber.length() == 0) ) {
                LinearLayout noSimLayout = (LinearLayout) findViewById(R.id.linearLayoutNoSIM);
                if (noSimLayout != null) {
                    noSimLayout.setVisibility(View.VISIBLE);
                    displayToast("Warning: A SIM Card is NOT Installed");
                }
            } else {
                Bitmap bitmap = QRCodeGenerator.generateQRCodeBitmap(getMyPhoneNumber(), 256, 256);
                if (bitmap != null) {
                    ImageView imageView = (ImageView) findViewById(R.id.imageViewQRCode);
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                        LinearLayout qrCodeLayout = (LinearLayout)findViewById(R.id.linearLayoutQRCode);
                        qrCodeLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
		log("onCreate End");
	}

	/**
	 * A click opens the store page when the support package is missing, or launches it when
	 * present; the icon shows either that app's icon or the download drawable. Any exception, such
	 * as a missing view, is swallowed.
	 */
	private void setupSupportButton(){
		try{
			ImageView ivDownload = (ImageView)findViewById(R.id.imageViewSupportIcon);
			ivDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isAppInstalled(TEAMVIEWER_PACKAGE_NAME)){
				    	Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse("market://details?id=com.teamviewer.quicksupport.market"));			        
				        startActivity(intent);	
					}
					else{
					    Intent LaunchIntent = getPackageManager()
					        .getLaunchIntentForPackage(TEAMVIEWER_PACKAGE_NAME);
					    
					    if(LaunchIntent!=null)
					    	startActivity(LaunchIntent);					    
					}
				}
			});
			
			
			 	if(isAppInstalled(TEAMVIEWER_PACKAGE_NAME)){
			 		ivDownload.setImageDrawable(getPackageManager().getApplicationIcon(TEAMVIEWER_PACKAGE_NAME));
			 	}
			 	else{
			 		ivDownload.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.download));	    	            
	    	  }
		}
		catch(Exception e){}
	}
	
	/**
	 * The argument is a package name; a NameNotFoundException is the only signal that it is not
	 * installed.
	 */
	private boolean isAppInstalled(String uri) {
	    PackageManager pm = getPackageManager();
	    boolean app_installed;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}


	/**
	 * Features are read from AssociatePledgeActivity; when they are null neither button is hidden.
	 */
	private void hideUnecessaryButtons() {
		// 1. The Wipe Videos button is visible it is both customized to the organization
		// and turned ON for the user itself.
		Button wipeVideos = (Button)findViewById(R.id.buttonWipeVideos);
		if (wipeVideos != null && AssociatePledgeActivity.thePledgeFeatures != null)
			if (! AssociatePledgeActivity.thePledgeFeatures.isNFCVideoRecording)
				wipeVideos.setVisibility(View.GONE);

        // 2. The Calibrate Button should only be visible when specifically turned on for that user.
        Button calibrateBeacon = (Button)findViewById(R.id.buttonCalibrateBeacon);
        if (calibrateBeacon != null && AssociatePledgeActivity.thePledgeFeatures != null)
            if (! AssociatePledgeActivity.thePledgeFeatures.isUsingBeacon )
                calibrateBeacon.setVisibility(View.GONE);

    }

    /**
     * Resolves the default HOME activity and compares its package name, ignoring case, with a
     * fixed launcher package.
     */
    public boolean isPledgeCurrentLauncher(){
        PackageManager localPackageManager = getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory(Intent.CATEGORY_HOME);
        String currentHomePackage = localPackageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        if(currentHomePackage!=null && currentHomePackage.equalsIgnoreCase("pledgelauncher.calvilor.com.pledgelauncher"))
            return true;
        return false;
    }

    /**
     * Shows the system chooser for home apps under request code LAUNCHER_CHOOSER_RESULT.
     */
    public void displayLauncherChooser(){
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.addCategory(Intent.CATEGORY_DEFAULT);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(Intent.createChooser(selector,"Set Pledge Home Screen as Default"), LAUNCHER_CHOOSER_RESULT);
    }
    /**
     * Logs the package name of each activity that handles HOME.
     */
    public void getLauncherList(){
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager localPackageManager = getPackageManager();
        List launcherList = localPackageManager.queryIntentActivities(intent, 0);
        if(!launcherList.isEmpty()){
            Iterator<ResolveInfo> it = launcherList.iterator();
            while(it.hasNext()){
                ResolveInfo info = it.next();
                Log.d("Pledge", "New Launcher Found: " + info.activityInfo.packageName);
            }
        }

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.debug_menu, menu);
	    return true;
	}

	/**
	 * Privacy opens a fixed page in the browser and then falls through to the superclass result.
	 * Upload sends the dump log tagged with the phone number, and any exception thrown by the call
	 * is shown as a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
		if (itemId == R.id.privacy_pledge) {
			Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				String url="http://cloud1.vendor.example/privacy_policy_app.html";
				intent.setData(Uri.parse(url));
				startActivity(intent);
		} else if (itemId == R.id.uploadTrace) {
			try {
				DumpLogger.uploadDumpFileAsync(getMyPhoneNumber(), null, null, false, false);
				displayToast("Log File has been uploaded.");
			} catch (Exception e) {
				displayToast("Error: " + e.getMessage());
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * I Agree writes the marker before starting the service, so the next launch skips this dialog.
	 * Refusing finishes the activity. Back dismisses it with neither, and it returns on the next
	 * onCreate.
	 */
	public void msgboxEULA() {
		AlertDialog.Builder msg = new AlertDialog.Builder(this);
		msg.setMessage(Html.fromHtml(getString(R.string.eula_html)));
		msg.setTitle("Pledge End User License Agreement");
		msg.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				createEulaAcceptedFile();
				startPledgeService();
			}
		});
		msg.setNegativeButton("I Do Not Agree", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The receiver is unregistered in onPause
				StartServiceActivity.this.finish();
			}
		});
		msg.setCancelable(true);
		msg.create().show();
	}

    /**
     * An IOException is ignored, so a failed write brings the license dialog back on the next
     * launch.
     */
    private void createEulaAcceptedFile() {
		File eulaAccepted = new File(EULA_ACCEPTED);
		if( !eulaAccepted.exists() ) {
			try {
				eulaAccepted.createNewFile();
			} catch (IOException e) { }
		}
    }

	/**
	 * Opens the device registration page in the browser.
	 */
	private void openRegistrationWebPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://cloud1.vendor.example/Vendor/RegisterDevice.aspx"));
		startActivity(intent);
	}
	/**
	 * Starts AppService only when it is not already listed as running. On Android O and later it
	 * uses startForegroundService, which background starts require there. On API 21 and later it
	 * also starts NLService if this package appears in the enabled notification listeners setting.
	 */
	private void startPledgeService(){
		DumpLogger.log("StartServiceActivity. startPledgeService");
		if(!isMyServiceRunning()){
			DumpLogger.log("StartServiceActivity. Start AppService");
			displayToast("Start Service");
			Intent pledgeService = new Intent(this, AppService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                me.startForegroundService(pledgeService);
			else
			    me.startService(pledgeService);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DumpLogger.log("StartServiceActivity. Device is Nougat or higher: " + Build.VERSION.SDK_INT);
                String notifListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                // The setting holds component names of enabled listeners, so a substring match on
                // the package name is enough to find this app's listener.
                if (notifListeners != null && notifListeners.contains(getApplicationContext().getPackageName())) {
                    displayToast("Notification Service Started.");
                    DumpLogger.log("StartServiceActivity. Start NLService ");
                    startService(new Intent(this, NLService.class));
                }
            }
		}
		else {
			DumpLogger.log("StartServiceActivity. AppService already running");
			displayToast("Pledge Service already running");
			// Already running: only a toast is shown.
			displayDeviceAdminScreen();
		}
	}

    /**
     * Toasts are dropped while overlay permission is missing; below Android M they always show.
     */
    private void displayToast(String message) {
	    if (! isOverlayPermissionAllowed() )
	        return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens notification-access settings; the return goes to onActivityResult under
     * REQUEST_CODE_NOTIF_LISTENER.
     */
    private void requestNotificationListenerPermission() {
        DumpLogger.log("StartServiceActivity. Request Notification Listener Permission");
        startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), REQUEST_CODE_NOTIF_LISTENER);
    }

	/**
	 * Posts a full-screen notification that opens AssociatePledgeActivity. The fixed id 9876
	 * replaces any earlier one, and tapping it dismisses it.
	 */
	private void displayNotif(){
		Intent intent = new Intent(getApplicationContext(), AssociatePledgeActivity.class);
	    PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
	    NotificationManager nm = (NotificationManager)(this.getSystemService(Context.NOTIFICATION_SERVICE));
	    Notification noti = new Notification.Builder(getApplicationContext())
	    .setContentTitle("Associate Pledge")
	    .setContentText("Do NOT Text and Drive")
	    .setSmallIcon(R.drawable.icon)
	    .setFullScreenIntent(pending, true)
	    .setAutoCancel(true)		    
	    .build();
	    nm.notify(9876, noti);
	}	
	
	/**
	 * Registers for the three service actions, then refreshes the support icon in case that
	 * package was installed or removed while the screen was away.
	 */
	@Override	
	protected void onResume() {
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(AppService.BROADCAST_ACTION_SHOWSPEED);
        ifilter.addAction(AppService.BROADCAST_ACTION_VERIFICATION_SUCCESSFUL);
        ifilter.addAction(AppService.BROADCAST_ACTION_VERIFICATION_FAILED);
		registerReceiver(this.receiver, ifilter);
		super.onResume();		

		try{
			ImageView ivDownload = (ImageView)findViewById(R.id.imageViewSupportIcon);
		 	if(isAppInstalled(TEAMVIEWER_PACKAGE_NAME)){
		 		ivDownload.setImageDrawable(getPackageManager().getApplicationIcon(TEAMVIEWER_PACKAGE_NAME));
		 	}
		 	else{
		 		ivDownload.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.download));	    	            
    	  	}
		}
		catch(Exception e){}
	}
	
	/**
	 * Pairs with the registration in onResume so each register has exactly one unregister.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(this.receiver);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Verify broadcasts a start-activation request, and the result returns as a verification
		// broadcast. Messages opens one of two viewers. Calibrate opens beacon calibration. Man
		// down asks for confirmation first.
		switch(v.getId()){
			case R.id.buttonVerify:
				Intent intent = new Intent();
				intent.setAction(AppService.BROADCAST_ACTION_START_ACTIVATION);
                sendBroadcast(intent);
				displayToast("The verification process has started.");
				break;
            case R.id.buttonDisplayMessages:
                // Launches the separate messaging package when its socket service is running,
                // otherwise the built-in message list through an implicit intent category.
                if (isWeMessageSafeAppRunning()) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage( "com.calvilor.wms");
                    startActivity(launchIntent);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory("com.calvilor.pledgepersonal.MessageListActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            case R.id.buttonCalibrateBeacon:
                intent = new Intent(this, BeaconCalibrationActivity.class);
                startActivity(intent);
                break;
			case R.id.buttonManDown:
				confirmManDown();
		}
	}

    /**
     * Scans running services for a fixed class name, ignoring case.
     */
    private boolean isWeMessageSafeAppRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service: services) {
            if ( service.service.getClassName().equalsIgnoreCase("com.calvilor.bubbles.SocketService"))
                return true;
        }
        return false;
    }

    /**
     * Yes only broadcasts the man-down action to the service; No just closes the dialog.
     */
    public void confirmManDown(){
		AlertDialog.Builder msg = new AlertDialog.Builder(this);
		msg.setMessage("Are you sure? Press Yes to Dial 911 and notify your company to contact you.");
		msg.setTitle("Confirm Man Down");
		msg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(AppService.BROADCAST_ACTION_MAN_DOWN_PRESSED);
					sendBroadcast(intent);
			}
		});
		msg.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		msg.setCancelable(true);
		msg.create().show();
    }

    /**
     * Touching outside does not close the dialog; OK sends the user to this app's settings page.
     */
    private void displayNeedPermissionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.general_permission_rationale));
		builder.setMessage(getResources().getString(R.string.permission_rationale_OK));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				displayAppSettings();
			}
		});
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Normalizes the SIM number to a leading 1: "+15551234567" becomes "15551234567", and
	 * "5551234567" becomes "15551234567". A null number or a refused permission throws inside the
	 * try and yields "".
	 */
	private String getMyPhoneNumber(){
		try {
			TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String number = tMgr.getLine1Number();

			if (number != null && number.startsWith("+"))
				number = number.substring(1);

			// Make sure the number carries the leading country code 1; an empty one stays empty.
			if(number.length() > 0 && !number.startsWith("1"))
				number = "1" + number;

			return number;
		}
		catch(Exception e){
			return "";
		}
	}


	/**
	 * True when any running service's class name matches AppService, ignoring case;
	 * startPledgeService uses this to avoid a second start.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	    for (ActivityManager.RunningServiceInfo service: services) {
	        if ( AppService.class.getName().equalsIgnoreCase(service.service.getClassName()))
	           return true;
	    }

	    return false;

	}
	
	/**
	 * Runs the mock location creator on its own thread; a SecurityException from its constructor
	 * is ignored and leaves both fields unchanged.
	 */
	private void setupMockLocation() {
		try{       
	        mockLocationCreator = new MockLocationCreator(getApplicationContext());	        
	        try {
	        	mockLocationThread = new Thread(mockLocationCreator);
	        	mockLocationThread.start();
	          } catch (Exception e) {
	        	mockLocationCreator = null;
	          }        
	    } catch (SecurityException e) {
	    }
	}
	
	/**
	 * Queries Bluetooth A2DP state and discards the result, ignoring any exception.
	 */
	private void testBluetooth(){
		 try{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.isBluetoothA2dpOn();
		 } catch (Exception e){}	        	        		 
	}

    /**
     * Writes verbose log lines under this class's tag.
     */
    private void log(String msg) {
        Log.v("StartServiceActivity", msg);
    }
	
}
