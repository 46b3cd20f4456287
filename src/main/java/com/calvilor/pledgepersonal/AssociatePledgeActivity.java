/*
 * Shows a full-screen block screen that covers the device and leaves only a few ways out: a
 * two-step unlock, an emergency dial, a man-down alert, a violate override, a timed "not driving"
 * unlock picked from a wheel of minute values, and launchers for whitelisted apps. Static fields
 * set by other code (feature flags, organization customization, button toggles) decide in onCreate
 * which buttons and which logo appear. Each way out reports to the background service by
 * broadcast, using AppService action constants and a "minutes" extra. The service can in turn hide
 * the screen or show the confirmation row through a receiver that is registered only between
 * onResume and onPause. A displayed flag, mirrored into a static copy and a saved copy, records
 * whether the screen should still be showing: onStop reads it to ask the service to show the
 * screen again, and call broadcasts clear and later restore it.
 */
package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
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
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.calvilor.app.MyApp;
import com.calvilor.domain.DumpLogger;
import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.domain.PledgeFeatures;
import com.calvilor.domain.WhiteListApplication;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.views.CustomViewGroup;

import java.util.List;

/**
 * The activity is also its own click listener, so every button wired in onCreate, and every key
 * press that stands in for a button, ends up in onClick and is routed by view id.
 */
public class AssociatePledgeActivity extends Activity implements android.view.View.OnClickListener {

    /**
     * Gates both log outputs in log(); while it is true every log call writes to logcat and to
     * DumpLogger.
     */
    private final boolean V_LOG = true;
    private final String TAG = "Block UI";
    /**
     * These static fields are set from outside before the screen starts. onCreate reads them once
     * to shape the layout, but thePledgeFeatures is also read later by onStop, the receiver,
     * onKeyDown and the confirmation row, so a later change to it still affects those paths.
     */
    public static boolean useManDownButton = false;
    public static boolean displayBackButton = true;
    public static boolean isPledgeFamily = false, isPledgePersonal = false;
    /**
     * Static copy of the displayed flag, so code without an instance can ask whether a block
     * screen should be up.
     */
    private static boolean isDisplayedStatic = false;
    /**
     * Holds the most recently created block screen; onDestroy clears it only while it still points
     * at the instance being destroyed.
     */
    public static AssociatePledgeActivity instance = null;
    public static PledgeFeatures thePledgeFeatures = null;
    public static OrganizationCustomization anOrganizationCustomization = null;
    /**
     * Gives the anonymous listeners and the receiver a direct handle on this activity's fields and
     * finish().
     */
    AssociatePledgeActivity me = this;
    MockLocationCreator mockLocationCreator;
    Thread mockLocationThread;
    private boolean isDisplayed = false;
    /**
     * Holds the displayed value from before an incoming call cleared it, so that the off-hook or
     * on-hook broadcast can put it back.
     */
    private boolean saveIsDisplayed = isDisplayed; // this is used when phone is ringing to hide BlockUI.
    PowerManager.WakeLock wakeLock = null;
    /**
     * The six minute labels shown by the picker; the chosen label string is sent to the service
     * unchanged.
     */
    private String[] array_spinner;
    /**
     * An index into array_spinner, not a number of minutes; for example index 1 with the default
     * labels means "10".
     */
    int selectedMinutes = 0;
    boolean selectedNotDriving = true;

    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds reach the windows behind
        // it, and FLAG_WATCH_OUTSIDE_TOUCH still reports such touches to this window as outside
        // events.
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        getWindow().setFlags(flags, flags);

        setContentView(R.layout.main_simple);

        log("BlockUI. onCreate");

        try {
            // Only on API 10 and below is the window raised to the system-alert type; any
            // exception is swallowed so that creation goes on with the normal window type.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        } catch (Exception e) {
        }

        // The labels have to exist before the not-driving button can open the picker, so they are
        // read from the starting intent first.
        setupMinutesSpinner(getIntent());

        {
            ImageButton unlockButton = (ImageButton) findViewById(R.id.buttonUnlock);
            unlockButton.setOnClickListener(this);

            // On API 24 and above the unlock button gets new wrap-content parameters with a
            // 240-pixel top margin, which replaces whatever parameters the layout gave it.
            if (isNougatOrHigher()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 240, 0, 0); // Change unlock button location.
                unlockButton.setLayoutParams(params);
            }

        }

        ImageButton notDriving = (ImageButton) findViewById(R.id.buttonNotDriving);
        notDriving.setOnClickListener(this);

        // Exactly one of the man-down and emergency buttons is wired and shown; the other is
        // removed from the layout with GONE.
        if (AssociatePledgeActivity.useManDownButton) {
            {
                ImageButton manDownButton = (ImageButton) findViewById(R.id.buttonManDown);
                manDownButton.setOnClickListener(this);
                manDownButton.setVisibility(View.VISIBLE);
            }
            ((ImageButton) findViewById(R.id.buttonEmergency)).setVisibility(View.GONE);
        } else
        {
            ImageButton emergencyButton = (ImageButton) findViewById(R.id.buttonEmergency);
            emergencyButton.setOnClickListener(this);
            ((ImageButton) findViewById(R.id.buttonManDown)).setVisibility(View.GONE);
        }

        // Violate is hidden only when features are present and say not to show it, so with null
        // features it stays visible. Its click listener is attached further down in every case.
        if (null != thePledgeFeatures && !thePledgeFeatures.isDisplayViolate) {
            ImageButton violateButton = (ImageButton) findViewById(R.id.buttonViolate);
            violateButton.setVisibility(View.GONE);
        }
        ImageButton backButton = (ImageButton) findViewById(R.id.buttonBack);
        if ((displayBackButton)) {
            backButton.setOnClickListener(this);
        } else {
            backButton.setVisibility(View.GONE);
        }
        ImageButton violateButton = (ImageButton) findViewById(R.id.buttonViolate);
        violateButton.setOnClickListener(this);

        // The logo is drawn by wrapping the URL in an img tag inside inline HTML. Any exception
        // hides the web view, and an absent or empty URL pauses and hides it.
        if (null != anOrganizationCustomization && anOrganizationCustomization.logoURL.length() > 0) {
            try {
                WebView view = (WebView) findViewById(R.id.webViewLogo);
                view.setVisibility(View.VISIBLE);
                String data = "<html><body><center><img  src=\"" + anOrganizationCustomization.logoURL + "\" /></center></body></html>";
                view.clearCache(true);
                view.loadData(data, "text/html", null);
            } catch (Exception e) {
                // hide webview.
                ((WebView) findViewById(R.id.webViewLogo)).setVisibility(View.GONE);
            }
        } else {
            WebView webView = (WebView) findViewById(R.id.webViewLogo);
            webView.onPause();
            webView.setVisibility(View.GONE);
        }

        // Starts in the collapsed state, with the confirmation row hidden and the unlock row
        // visible; the unlock button toggles between this state and the confirmation row.
        hideUnlockConfirmationButtons();


        // Handle Locked Down.
        if (null != thePledgeFeatures) {
            // Lockdown removes the not-driving button and the minutes spinner. This block and the
            // next one only ever hide views; nothing in onCreate shows them again.
            if (thePledgeFeatures.isLockDown) {

                notDriving.setVisibility(View.GONE);

                Spinner spinner = (Spinner) findViewById(R.id.spinnerMinutes);
                if (null != spinner) {
                    spinner.setVisibility(View.GONE);
                }
            }
        }

        if (null != thePledgeFeatures) {
            if (!thePledgeFeatures.isDisplayNotDriving) {
                notDriving.setVisibility(View.GONE);
            }
        }
        if (null != anOrganizationCustomization) {
            // The app grid appears only when the organization lists whitelisted apps and the
            // current home screen is not the launcher package checked below. The click position
            // indexes the same whiteListApps list that the adapter was built from.
            if (anOrganizationCustomization.hasWhiteListApps() && !isPledgeLauncherHomeScreen()) {
                GridView gridview = (GridView) findViewById(R.id.gridViewIcons);
                gridview.setAdapter(new ImageAdapter(this, anOrganizationCustomization.whiteListApps));

                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        WhiteListApplication application = anOrganizationCustomization.whiteListApps.get(position);
                        displayApp(application);
                    }
                });
            }

        }


        // Tells the service that the screen has been created; the start of display is announced
        // separately in onResume.
        Intent intent = new Intent();
        intent.setAction(AppService.BROADCAST_ACTION_BLOCKUI_CREATED);
        sendBroadcast(intent);

        // The warning web view stays hidden until displayWebViewWarning is called.
        hideWebViewWarning();

        // hide emergency button on tablets.
        if (getResources().getBoolean(R.bool.isTablet)) {
            ImageButton emergency = findViewById(R.id.buttonEmergency);
            emergency.setVisibility(View.GONE);
        }

        // Landscape is forced only when the manufacturer string matches the check below.
        if (isGarminFleet790()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * A case-sensitive substring test on Build.MANUFACTURER.
     */
    public boolean isGarminFleet790() {
        return Build.MANUFACTURER.contains("Garmin");
    }

    /**
     * Resolves the activity that would handle HOME with the default category and compares its
     * package name, ignoring case, with a fixed launcher package.
     */
    private boolean isPledgeLauncherHomeScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;
        if (currentHomePackage == null)
            return false;
        return currentHomePackage.equalsIgnoreCase("pledgelauncher.calvilor.com.pledgelauncher");
    }

    /**
     * The overlay view currently attached to the window manager; it is non-null only between
     * disableStatusBar adding it and enableStatusBar removing it.
     */
    private View lockStatusBarCustomView = null;

    /**
     * From API 26 on no overlay is added and null is returned. Below that, a top-gravity,
     * non-focusable system-error window is laid over the status bar area.
     */
    private View disableStatusBar() {
        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            return null;
        }
        // Disable the Status Bar

        final WindowManager manager = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // Draws over status bar
        localLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;

        // The height is 50 scaled pixels; with a scaledDensity of 2.0, for example, it comes to
        // 100 pixels.
        localLayoutParams.height = (int) (50 * getResources().getDisplayMetrics().scaledDensity);
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        CustomViewGroup ctv = new CustomViewGroup(this);

        manager.addView(ctv, localLayoutParams);

        // Kept so that enableStatusBar can remove this exact view; onResume adds the view and
        // onPause removes it.
        lockStatusBarCustomView = ctv;

        return ctv;
    }

    /**
     * Does nothing when no overlay is recorded, so calling it again or on API 26 and above is
     * harmless.
     */
    public void enableStatusBar() {
        if (null != lockStatusBarCustomView) {
            final WindowManager manager = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
            manager.removeView(lockStatusBarCustomView);
            lockStatusBarCustomView = null;
        }
    }

    private void dimScreen() {
        log("dimScreen");

        // if using INVISIBLE lockscreen style, do not dim.
        if (thePledgeFeatures.isInvisible) {
            log("Using Invisible Lock Screen. Do not dim.");
            return;
        }

    }

    /**
     * Swaps the images of the six buttons to an alternate drawable set; their ids, listeners and
     * visibility stay as they were.
     */
    private void displaySonimImageButtons() {
        ((ImageButton) findViewById(R.id.buttonEmergency)).setImageResource(R.drawable.emergency_sonim);
        ((ImageButton) findViewById(R.id.buttonUnlock)).setImageResource(R.drawable.unlock_sonim);
        ((ImageButton) findViewById(R.id.buttonManDown)).setImageResource(R.drawable.mandown_sonim);
        ((ImageButton) findViewById(R.id.buttonViolate)).setImageResource(R.drawable.violate_sonim);
        ((ImageButton) findViewById(R.id.buttonBack)).setImageResource(R.drawable.back_sonim);
        ((ImageButton) findViewById(R.id.buttonNotDriving)).setImageResource(R.drawable.not_driving_sonim);
    }

    /**
     * Hides both the unlock row and the confirmation row and shows the warning web view in their
     * place, so the user has no buttons while it is displayed.
     */
    public void displayWebViewWarning() {
        // hide buttons
        LinearLayout outer = (LinearLayout) findViewById(R.id.linearLayoutUnlockButton);
        outer.setVisibility(View.GONE);
        outer = (LinearLayout) findViewById(R.id.linearLayoutButtons);
        outer.setVisibility(View.GONE);

        // display web view
        WebView webView = (WebView) findViewById(R.id.webViewWarning);
        webView.setVisibility(View.VISIBLE);
        webView.setScrollContainer(false);

        // Sensor-driven orientation replaces any landscape lock that onCreate set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Overview mode together with a wide viewport scales the page to fit the view's width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // loadUrl loads asynchronously, so the inline fallback page covers only an exception
        // thrown by the call itself, not a page that later fails to load.
        try {
            webView.loadUrl("http://cloud1.example/WebWarning/warning.htm");
        } catch (Exception e) {
            String data = "<html><head>\n" +
                    "<meta content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0' name='viewport' /><meta name=\"viewport\" content=\"width=device-width\" /><style>   body    {background-color: black;    color: white;    margin-top: 50px;   font-family: Arial,Helvetica Neue,Helvetica,sans-serif;}    </style></head>" +
                    "<body><center><h1>This tablet is secured while the Vehicle is in motion. Safety, Why Risk It?</h1></center></body></html>";
            webView.loadData(data, "text/html", null);
        }
    }

    public void hideWebViewWarning() {
        WebView webView = (WebView) findViewById(R.id.webViewWarning);
        webView.setVisibility(View.GONE);
    }

    /**
     * The contacts package is opened by viewing the contacts content URI and not through a launch
     * intent. Other packages use their launch intent. When there is none and the package is the
     * phone package, an empty dialer opens; any other package without one does nothing. All
     * exceptions are swallowed.
     */
    public void displayApp(WhiteListApplication application) {
        try {
            if (application.packageName.equalsIgnoreCase("com.android.contacts")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
                startActivity(intent);
                return;
            }
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(application.packageName);
            if (launchIntent != null) {
                startActivity(launchIntent);//null pointer check in case package name was not found

            } else if (application.packageName.equalsIgnoreCase("com.android.phone")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, null);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each of the extras minute1 to minute6 falls back to its default when missing, and values are
     * not checked to be numbers. For example, an intent carrying only minute2="15" gives 5, 15,
     * 30, 60, 90, 120.
     */
    public void setupMinutesSpinner(Intent intent) {
        array_spinner = new String[6];
        array_spinner[0] = intent.getStringExtra("minute1");
        if (null == array_spinner[0]) array_spinner[0] = "5";

        array_spinner[1] = intent.getStringExtra("minute2");
        if (null == array_spinner[1]) array_spinner[1] = "10";

        array_spinner[2] = intent.getStringExtra("minute3");
        if (null == array_spinner[2]) array_spinner[2] = "30";

        array_spinner[3] = intent.getStringExtra("minute4");
        if (null == array_spinner[3]) array_spinner[3] = "60";

        array_spinner[4] = intent.getStringExtra("minute5");
        if (null == array_spinner[4]) array_spinner[4] = "90";

        array_spinner[5] = intent.getStringExtra("minute6");
        if (null == array_spinner[5]) array_spinner[5] = "120";

    }

    private void displayNumberPickerDialog() {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.number_picker_dialog_layout, null);
        NumberPicker np = (NumberPicker) view.findViewById(R.id.NumberPickerMinutes);
        // The wheel runs over indices 0 to 5 and displays the labels, so each value it reports is
        // an index into array_spinner.
        np.setMaxValue(array_spinner.length - 1); // max value is the last index
        np.setMinValue(0);     // min value 0
        np.setDisplayedValues(array_spinner);

        np.setWrapSelectorWheel(true);
        // Blocking descendant focus stops the picker's text field from being edited, so a value
        // can only be chosen by scrolling the wheel.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        me.selectedMinutes = 0; // the wheel opens on the first entry, whatever an earlier dialog left

        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Records only the index; it is turned into a label when Unlock is pressed.
                me.selectedMinutes = newVal;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.thyssen_minutes)
                .setView(view)
                .setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        log("User selected minutes index = "  + me.selectedMinutes);
                        // Index to label: with the default labels, index 2 sends "30" as the
                        // minutes, along with the not-driving flag.
                        String minutes = array_spinner[me.selectedMinutes];
                        informServiceAboutUnlockFromPicker(false, true, minutes);
                        // The displayed flag is cleared before finish() so that onStop does not
                        // ask the service to show the screen again.
                        setIsDisplayed(false);

                        me.finish();
                        // User clicked OK button
                    }
                })
                .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                    // Back only closes the dialog, leaving the screen and its state untouched.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and show it
        builder.setCancelable(true);
        AlertDialog alerter = builder.create();
        alerter.show();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {

            // The unlock broadcast, with the emergency flag, goes out before the dialer is opened.
            case R.id.buttonEmergency:
                informServiceAboutUnlock(true, false);

                String phoneNumber = getSavedPhoneNumberFromICCID();
                // The number is "911" by default and becomes "999" whenever a non-empty phone
                // number is saved in preferences.
                String num = "911";

                if (null != phoneNumber && phoneNumber.length() > 0) {
                    num = "999";
                }

                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call; a failure to start it is ignored, and the screen closes anyway.
                try {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + num));
                    startActivity(intent);
                } catch (Exception e) {
                }

                setIsDisplayed(false);
                me.finish();
                break;
            case R.id.buttonUnlock:
                {
                    // The unlock button acts as a toggle, based on whether the confirmation row is
                    // visible at that moment.
                    LinearLayout buttonslayout = (LinearLayout) findViewById(R.id.linearLayoutButtons);
                    if (buttonslayout.getVisibility() == View.VISIBLE) {
                        hideUnlockConfirmationButtons();
                    } else {
                        showUnlockConfirmationButtons();
                    }
                }

                break;
            case R.id.buttonViolate:
                confirmViolate();
                break;
            case R.id.buttonBack:
            case R.id.buttonNo:
                // With the invisible lock-screen style, back and No finish the screen without
                // clearing the displayed flag, so onStop can still ask the service to show it
                // again.
                if (null != thePledgeFeatures && thePledgeFeatures.isInvisible) {
                    finish();
                    break;
                }
                hideUnlockConfirmationButtons();
                break;
            case R.id.buttonYes:
                // Yes sends a two-minute unlock with neither the emergency nor the not-driving
                // extra, then clears the displayed flag before finishing.
                informServiceAboutUnlock(false, false);
                setIsDisplayed(false);
                me.finish();
                break;
            case R.id.buttonNotDriving:
                displayNumberPickerDialog();

                break;
            case R.id.buttonManDown:
                confirmManDown();
                break;
        }
    }

    /**
     * Reads the stored number from app-private preferences; it returns null when nothing is stored
     * or when reading throws.
     */
    public String getSavedPhoneNumberFromICCID() {
        String phoneNumber = null;
        try {
            SharedPreferences prefs = MyApp.getContext().getSharedPreferences(AppService.PREFS, 0);
            phoneNumber = prefs.getString(AppService.PREFS_PHONE_NUMBER_FROM_ICCID, null);
            if (null != phoneNumber) return phoneNumber;
        } catch (Exception e) {
            log("getSavedPhoneNumberFromICCID exception: " + e.getMessage());
        }

        return phoneNumber;
    }

    /**
     * Yes sends only the man-down broadcast; the block screen stays up and its displayed state is
     * unchanged.
     */
    public void confirmManDown() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure? Press Yes to Dial 911 and notify your company to contact you.");
        builder.setTitle("Confirm Man Down");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // notify service to handle man down.
                Intent intent = new Intent();
                intent.setAction(AppService.BROADCAST_ACTION_MAN_DOWN_PRESSED);
                sendBroadcast(intent);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        AlertDialog alerter = builder.create();
        alerter.show();
    }

    public void confirmViolate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure? Press Yes to unlock the phone for 2 minutes. Your company will be informed about this violation.");
        builder.setTitle("Confirm Violate");
        // Yes sends the same two-minute unlock as the confirmation Yes, but this screen neither
        // clears its displayed flag nor finishes here, which leaves closing to a later HIDE
        // broadcast or other path.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                informServiceAboutUnlock(false, false);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        AlertDialog alerter = builder.create();
        alerter.show();
    }

    // emergency= true if emergency was pressed, false is unlock pressed.
    private void informServiceAboutUnlock(boolean emergency, boolean notDriving) {
        // Minutes come from the organization's emergency value only for an emergency with a
        // positive value; for example 5 sends "5", while 0 or a null customization sends "2".
        // Every other unlock sends "2".
        Intent intent = new Intent();
        if (emergency) {
            if (null != anOrganizationCustomization && anOrganizationCustomization.emergencyUnlockMinutes > 0) {
                intent.putExtra("minutes", String.valueOf(anOrganizationCustomization.emergencyUnlockMinutes));
            } else {
                intent.putExtra("minutes", "2");
            }
        } else {
            // 2 minutes
            intent.putExtra("minutes", "2");
        }

        // The emergency and not-driving extras are set to "1" only when their flags are true, and
        // are left out otherwise.
        if (emergency) intent.putExtra("emergency", "1");
        if (notDriving) intent.putExtra("notdriving", "1");


        intent.setAction(AppService.BROADCAST_ACTION_OVERRIDE_BLOCK_UI);
        sendBroadcast(intent);
    }

    // emergency= true if emergency was pressed, false is unlock pressed.
    private void informServiceAboutUnlockFromPicker(boolean emergency, boolean notDriving, String minutesStr) {
        Intent intent = new Intent();
        log("informServiceAboutUnlockFromPicker minutesStr=" + minutesStr);
        // Only a null label is replaced with "2"; any other string is passed through as given.
        if (null == minutesStr) minutesStr = "2";
        intent.putExtra("minutes", minutesStr);

        if (emergency) intent.putExtra("emergency", "1");
        if (notDriving) intent.putExtra("notdriving", "1");

        intent.setAction(AppService.BROADCAST_ACTION_OVERRIDE_BLOCK_UI);
        sendBroadcast(intent);
    }

    private void setupMockLocation() {

        // A SecurityException from the constructor is logged and leaves the fields untouched; a
        // failure to start the thread drops the creator but keeps the thread field.
        try {
            mockLocationCreator = new MockLocationCreator(getApplicationContext());

            try {
                mockLocationThread = new Thread(mockLocationCreator);
                mockLocationThread.start();
            } catch (Exception exc) {
                mockLocationCreator = null;
            }

        } catch (java.lang.SecurityException ex) {
            log("Exception Creating Mock Locations. " + ex.getMessage());
        }
    }

    /**
     * Both branches show the confirmation row and hide the unlock row. Lockdown also removes
     * not-driving and violate, then shows man-down when it is enabled, hides emergency on tablets,
     * and otherwise shows emergency.
     */
    private void showUnlockConfirmationButtons() {
        if (null != thePledgeFeatures && thePledgeFeatures.isLockDown) {
            LinearLayout buttonslayout = (LinearLayout) findViewById(R.id.linearLayoutButtons);
            buttonslayout.setVisibility(View.VISIBLE);
            LinearLayout unlocklayout = (LinearLayout) findViewById(R.id.linearLayoutUnlockButton);
            unlocklayout.setVisibility(View.GONE);
            hideButtons();
            if (useManDownButton) {
                ImageButton manDown = (ImageButton) findViewById(R.id.buttonManDown);
                manDown.setVisibility(View.VISIBLE);
            } else if (getResources().getBoolean(R.bool.isTablet)) {
                ImageButton emergency = (ImageButton) findViewById(R.id.buttonEmergency);
                emergency.setVisibility(View.GONE);
            } else {
                ImageButton emergency = (ImageButton) findViewById(R.id.buttonEmergency);
                emergency.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout buttonslayout = (LinearLayout) findViewById(R.id.linearLayoutButtons);
            buttonslayout.setVisibility(View.VISIBLE);
            LinearLayout unlocklayout = (LinearLayout) findViewById(R.id.linearLayoutUnlockButton);
            unlocklayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to the collapsed state and makes sure the unlock button itself is visible again.
     */
    private void hideUnlockConfirmationButtons() {
        LinearLayout buttonslayout = (LinearLayout) findViewById(R.id.linearLayoutButtons);
        buttonslayout.setVisibility(View.GONE);
        ImageButton unlockbutton = (ImageButton) findViewById(R.id.buttonUnlock);
        unlockbutton.setVisibility(View.VISIBLE);
        LinearLayout unlocklayout = (LinearLayout) findViewById(R.id.linearLayoutUnlockButton);
        unlocklayout.setVisibility(View.VISIBLE);
    }

    private void hideButtons() {
        ImageButton notDriving = (ImageButton) findViewById(R.id.buttonNotDriving);
        notDriving.setVisibility(View.GONE);
        ImageButton violate = (ImageButton) findViewById(R.id.buttonViolate);
        violate.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        log("BlockUI. onResume");

        // The receiver is live only while resumed, since onPause unregisters it, so service
        // broadcasts that arrive while paused are not seen here.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppService.BROADCAST_ACTION_HIDE);
        filter.addAction(AppService.BROADCAST_ACTION_SHOW_CONFIRMATION);
        filter.addAction(AppService.BROADCAST_ACTION_INCOMING_PHONE_NUMBER);
        filter.addAction(AppService.BROADCAST_ACTION_PHONE_OFFHOOK);
        filter.addAction(AppService.BROADCAST_ACTION_PHONE_ONHOOK);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below API 33 the receiver takes only broadcasts from holders of this app's
                // signature permission, which keeps other apps out the same way.
                this.registerReceiver(this.receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        } catch (Exception e) {
        }

        Intent intent = new Intent();
        intent.setAction(AppService.BROADCAST_ACTION_BLOCK_SCREEN_STARTED);
        // Announces to the service that the block screen is now in front.
        sendBroadcast(intent);

        disableStatusBar();

        // All three copies of the displayed flag become true here; this is the state onStop checks
        // when deciding whether to ask for the screen again.
        setIsDisplayed(true);

    }

    @Override
    protected void onPause() {

        log("BlockUI. onPause");

        try {
            // The overlay is removed and the receiver unregistered in separate try blocks, so a
            // failure in one still lets the other run. Unregistering a receiver that is not
            // registered throws, and that exception is swallowed.
            enableStatusBar();
        } catch (Exception e) {
        }

        try {
            this.unregisterReceiver(this.receiver);
        } catch (Exception e) {
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        log("BlockUI. onStart");
    }

    @Override
    protected void onStop() {
        log("BlockUI. onStop");

        // Only a screen still marked as displayed reacts; every exit path that calls
        // setIsDisplayed(false), the HIDE broadcast and an incoming call with seePhone clear the
        // flag and skip this step.
        if (shouldBeDisplayed()) {

            log("Android Version " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

                try {
                    // Features that forbid the phone lead to a request to show the screen again.
                    // Otherwise, including with null features, a phone or dialer task on top makes
                    // the service skip one speed-exceeded event. Exceptions are swallowed.
                    if (null != thePledgeFeatures && !thePledgeFeatures.shouldSeePhone()) // Incoming-busy call should not wakeup.
                    {
                        log("Re-Display BlockUI Intent");
                        Intent intent = new Intent();
                        intent.setAction(AppService.BROADCAST_ACTION_DISPLAY_BLOCKUI);
                        sendBroadcast(intent);
                    } else if (isCurrentTaskPhoneDialer()) {
                        Intent intent = new Intent();
                        intent.setAction(AppService.BROADCAST_ACTION_SKIP_ONE_SPEED_EXCEEDED);
                        sendBroadcast(intent);
                    }
                } catch (Exception e) {
                }
            }
        }

        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        log(String.format("onWindowFocusChanged hasFocus=%b", hasFocus));

        // Losing focus pulls this task back to the front, with home behind it, and broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS to close system dialogs such as the notification shade.
        if (!hasFocus) {
            log("onWindowFocusChanged. Move Task to front");
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);

            log("onWindowFocusChanged. Not haveFocus. Close system dialogs");
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(it);
        } else {
            log("onWindowFocusChanged. Have Focus. Do Nothing.");
        }
    }

    private void setBrightness() {
        log("setBrightness");
        Window window = getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // 0.1 is a tenth of full brightness and applies only to this window's attributes.
        float brightness = 0.1f;
        layout.screenBrightness = brightness;
        window.setAttributes(layout);

    }

    @Override
    protected void onDestroy() {
        log("BlockUI. onDestroy");
        // Clears the static reference so other code can't reach a destroyed activity, unless a
        // newer block screen has already taken it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // HIDE clears the instance and static flags but not the saved copy, then finishes;
            // because the flag is false, onStop does not ask for the screen again.
            if (null != action && action.equalsIgnoreCase(AppService.BROADCAST_ACTION_HIDE)) {
                log("BlockUI. Hide Intent received");
                me.isDisplayed = false;
                isDisplayedStatic = me.isDisplayed;
                me.finish();
            } else if (null != action && action.equalsIgnoreCase(AppService.BROADCAST_ACTION_SHOW_CONFIRMATION)) {
                showUnlockConfirmationButtons();
            } else if (action.equalsIgnoreCase(AppService.BROADCAST_ACTION_INCOMING_PHONE_NUMBER)) {
                if (null != thePledgeFeatures && thePledgeFeatures.shouldSeePhone()) {
                    log("BlockUI. Incoming Call & seePhone. ");
                    saveIsDisplayed = me.isDisplayed; //save previous state value.
                    me.isDisplayed = false;
                    isDisplayedStatic = me.isDisplayed;
                }
            } else if (action.equalsIgnoreCase(AppService.BROADCAST_ACTION_PHONE_OFFHOOK) ||
                    action.equalsIgnoreCase(AppService.BROADCAST_ACTION_PHONE_ONHOOK)) {
                // Off-hook or on-hook puts back the saved value. For example: displayed true,
                // incoming call sets saved=true and displayed=false, then on-hook sets displayed
                // back to true.
                if (null != thePledgeFeatures && thePledgeFeatures.shouldSeePhone()) {
                    log("BlockUI. Phone OffHook or Idle & seePhone. ");
                    me.isDisplayed = saveIsDisplayed; //restore previous state value.
                    isDisplayedStatic = me.isDisplayed;
                }
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up is consumed, so no key-up reaches the default handling.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log("onKeyDown keyCode=" + keyCode);

        // Back finishes the screen only when the back button is visible and the invisible style is
        // on. In every other case it falls through to the final return and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ImageButton back = (ImageButton) findViewById(R.id.buttonBack);
            if (null != back) {
                int visible = back.getVisibility();

                if (visible == View.VISIBLE) {
                    if (null != thePledgeFeatures && thePledgeFeatures.isInvisible) {
                        finish();
                        return false;
                    }
                }

            }
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            log("onKeyDown KEYCODE_HEADSETHOOK or KeyCode.VOLUME");
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            log("KeyPad 1 pressed - Unlock");
            ImageButton unlockButton = (ImageButton) findViewById(R.id.buttonUnlock);
            if (null != unlockButton) {
                int visible = unlockButton.getVisibility();
                if (visible == View.VISIBLE) {
                    View v = new View(this);
                    v.setId(R.id.buttonUnlock);
                    onClick(v);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            log("KeyPad 2 pressed");
            ImageButton emergencyButton = (ImageButton) findViewById(R.id.buttonEmergency);
            if (null != emergencyButton) {
                int visible = emergencyButton.getVisibility();
                if (visible == View.VISIBLE) {
                    View v = new View(this);
                    v.setId(R.id.buttonEmergency);
                    onClick(v);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_3) {
            log("KeyPad 3 pressed");
            ImageButton notDrivingButton = (ImageButton) findViewById(R.id.buttonNotDriving);
            if (null != notDrivingButton) {
                int visible = notDrivingButton.getVisibility();
                if (visible == View.VISIBLE) {
                    View v = new View(this);
                    v.setId(R.id.buttonNotDriving);
                    onClick(v);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_4) {
            log("KeyPad 4 pressed");
            ImageButton violateButton = (ImageButton) findViewById(R.id.buttonViolate);
            if (null != violateButton) {
                int visible = violateButton.getVisibility();
                if (visible == View.VISIBLE) {
                    View v = new View(this);
                    v.setId(R.id.buttonViolate);
                    onClick(v);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_5) {
            log("KeyPad 5 pressed");
            ImageButton manDownButton = (ImageButton) findViewById(R.id.buttonManDown);
            if (null != manDownButton) {
                int visible = manDownButton.getVisibility();
                if (visible == View.VISIBLE) {
                    View v = new View(this);
                    v.setId(R.id.buttonManDown);
                    onClick(v);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            log("KeyPad 0 pressed");
            ImageButton backButton = (ImageButton) findViewById(R.id.buttonBack);
            if (null != backButton) {
                int visible = backButton.getVisibility();
                if (visible == View.VISIBLE) {
                    View v = new View(this);
                    v.setId(R.id.buttonBack);
                    onClick(v);
                }
            }
        }
        // Every other key, and each key handled above, is reported as consumed.
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // HOME is consumed before normal dispatch; all other keys continue to onKeyDown and
        // onKeyUp.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            // block the home key.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Do not super.back pressed. ONLY handle in KeyDown event.
        return;
    }

    /**
     * FLAG_SHOW_WHEN_LOCKED lets this window be shown above the keyguard; the flag is added here,
     * once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception e) {
            log("Window Set type failed: " + e.getMessage());
        }

        super.onAttachedToWindow();
    }

    public boolean isNougatOrHigher() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }
        return false;
    }

    private void log(String message) {
        if (V_LOG) {
            Log.v(TAG, message);

            DumpLogger.log(message);
        }
    }

    public boolean shouldBeDisplayed() {
        return this.isDisplayed;
    }

    public static boolean shouldBeDisplayedStatic() {
        return isDisplayedStatic;
    }

    /**
     * Changes only the static copy; the instance flag that onStop reads stays as it was.
     */
    public synchronized static void setShouldBeDisplayedStatic(boolean value) {
        isDisplayedStatic = value;
    }

    // keep two states in sync.
    private synchronized void setIsDisplayed(boolean value) {
        // Sets the instance, saved and static copies together. The lock is this instance, whereas
        // setShouldBeDisplayedStatic locks the class.
        this.isDisplayed = value;
        saveIsDisplayed = value;
        isDisplayedStatic = value;
    }

    private boolean isCurrentTaskPhoneDialer() {
        String currentPackage = packageNameOfTopActivity();
        // Matches the top task's package, ignoring case, against the phone and dialer packages.
        if (currentPackage.equalsIgnoreCase("com.android.phone") || currentPackage.equalsIgnoreCase("com.android.dialer")) {
            return true;
        }
        return false;
    }

    //Getting details of foreground application using ActivityManager in Android
    public String packageNameOfTopActivity() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The first task in the returned list is treated as the foreground one; when the list is
        // empty the method returns null.
        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
        if (taskInfo.size() > 0) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            String topActivityName = componentInfo.getPackageName();
            log("Top Package = " + topActivityName);
            return topActivityName;
        }
        return null;
    }
}
