/*
 * Holds an organization's device settings, filled from an XML string by walking the node and value
 * stream of MyXMLParser until the closing orgCustomize tag, with each known tag writing one field.
 * Numeric tags are converted and sometimes range-checked, and a nested domainobjectlist tag is
 * handed to a sub-parser that builds the whitelist of applications. The has-style queries report
 * whether optional URLs, credentials or thresholds are present. App permission checks combine this
 * package, the whitelist and the home-screen packages, which setContext gathers, so setContext
 * must run before interaction checks can see launchers.
 */
package com.calvilor.domain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.calvilor.app.MyApp;
import com.calvilor.pledgepersonal.AssociatePledgeActivity;
import com.calvilor.sensors.AccelerationEventThresholds;
import com.calvilor.transaction.MyXMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrganizationCustomization extends DomainObject {

    /**
     * Resolved once when the class loads, in the app's own files directory: the settings hold the
     * FTP password and the Dropbox token.
     */
    public static String ORG_CUSTOMIZATION_FILENAME = MyApp.getContext().getFilesDir().getAbsolutePath() + File.separator + "pledgeorgsettings";

    /**
     * The constructor overwrites this and gpsFrequency, so a new object starts with speedLimit 10
     * and gpsFrequency 8, not these initializer values.
     */
    public float speedLimit = 200.0f;
    public int gpsFrequency = 30;
    public int stopLightTime = 60;
    public String policyURL = "";
    /**
     * The six unlock times are kept as raw text from the XML and are never checked as numbers
     * here.
     */
    public String unlockTime1 = "5";
    public String unlockTime2 = "10";
    public String unlockTime3 = "15";
    public String unlockTime4 = "30";
    public String unlockTime5 = "60";
    public String unlockTime6 = "90";

    /**
     * An empty string counts as absent for the matching has-style check, the same as null.
     */
    public String quizURL = "";
    public String logoURL = "" ;
    public String highAlertAudioURL = "";
    public String warningAudioURL = "";
    public String informationAudioURL = "";
    /**
     * The FTP fields stay null until their tags are parsed, and hasFTPSite needs both host and
     * user to be non-empty.
     */
    public String ftpHostname;
    public String ftpUserid;
    public String ftpPassword;

    public int emergencyUnlockMinutes = 2;

    public String mikeAudioURL = "";

    /**
     * Stays null until a threshold tag is parsed or getAccelerationEventThresholds is called,
     * which is what hasAccelerationThresholds tests.
     */
    public AccelerationEventThresholds accelerationEventThresholds = null;

    // negative values are clamped to 0
    public int hardDrivingVideoSeconds = 0;

    public int maxSpeedLimit = 0;
    public boolean useIONDashCam = false;
    public String dashCamVersion = null;
    public String dashCamDownloadURL = null;
    public String dashCamFirmwareCheckSumMD5 = null;

    public int obdSpeedLimit = 0;

    public boolean useDropbox = false;
    public String dropboxAccessToken = "";

    public boolean isDefault = false;

    public ArrayList<WhiteListApplication> whiteListApps = new ArrayList<WhiteListApplication>();

    /**
     * Only stored by setContext; nothing else in this class reads it.
     */
    Context context = null;

    /**
     * Filled by setContext with the packages that answer the home intent, and read only by
     * isInteractionAllowed.
     */
    ArrayList<String> homeScreenPackageNames = new ArrayList<String>();


    public OrganizationCustomization()
    {
        this.gpsFrequency = 8;
        this.stopLightTime = 60;

        this.speedLimit = 10;
    }



    @Override
    public DomainObject parseXML(String xmlString)
    {
        try {
            this.setOriginalXML(xmlString);

            MyXMLParser parser = new MyXMLParser(xmlString);

            // The first node and value are read before the loop, and each branch then reads its
            // own value with getNextValue. Tags that match no branch are skipped by the
            // getNextNode call at the end of the loop.
            String node = parser.getNextNode();
            String value = parser.getNextValue();

            while(!node.equalsIgnoreCase("/orgCustomize"))
            {

                if (node.equalsIgnoreCase("speedLimit")) {
                    value = parser.getNextValue().trim();
                    this.speedLimit = this.convertStringToFloat(value, this.speedLimit);
                } else if (node.equalsIgnoreCase("stopLightTime")) {
                    value = parser.getNextValue().trim();
                    this.stopLightTime = this.convertStringToInt(value, this.stopLightTime);
                } else if (node.equalsIgnoreCase("policyURL")) {
                    value = parser.getNextValue().trim();
                    this.policyURL = value;
                } else if (node.equalsIgnoreCase("quizURL")) {
                    value = parser.getNextValue().trim();
                    this.quizURL = value;
                } else if (node.equalsIgnoreCase("logoURL")) {
                    value = parser.getNextValue().trim();
                    this.logoURL = value;
                } else if (node.equalsIgnoreCase("hAudioURL")) {
                    value = parser.getNextValue().trim();
                    this.highAlertAudioURL = value;
                } else if (node.equalsIgnoreCase("wAudioURL")) {
                    value = parser.getNextValue().trim();
                    this.warningAudioURL = value;
                } else if (node.equalsIgnoreCase("iAudioURL")) {
                    value = parser.getNextValue().trim();
                    this.informationAudioURL = value;
                } else if (node.equalsIgnoreCase("mikeAudioURL")) {
                    value = parser.getNextValue().trim();
                    this.mikeAudioURL = value;
                } else if (node.equalsIgnoreCase("gpsFrequency")) {
                    value = parser.getNextValue().trim();
                    // A value of zero or less is replaced by 10, not the constructor's 8. For
                    // example, "0" gives 10.
                    this.gpsFrequency = this.convertStringToInt(value, this.gpsFrequency);
                    if (this.gpsFrequency <= 0) {
                        this.gpsFrequency = 10;
                    }
                } else if (node.equalsIgnoreCase("emerg")) {
                    value = parser.getNextValue().trim();
                    // A value of zero or less falls back to 2. For example, "-3" gives 2.
                    this.emergencyUnlockMinutes = this.convertStringToInt(value, this.emergencyUnlockMinutes);
                    if (this.emergencyUnlockMinutes <= 0) {
                        this.emergencyUnlockMinutes = 2;
                    }
                } else if (node.equalsIgnoreCase("unlockTime1")) {
                    value = parser.getNextValue().trim();
                    this.unlockTime1 = value;
                } else if (node.equalsIgnoreCase("unlockTime2")) {
                    value = parser.getNextValue().trim();
                    this.unlockTime2 = value;
                } else if (node.equalsIgnoreCase("unlockTime3")) {
                    value = parser.getNextValue().trim();
                    this.unlockTime3 = value;
                } else if (node.equalsIgnoreCase("unlockTime4")) {
                    value = parser.getNextValue().trim();
                    this.unlockTime4 = value;
                } else if (node.equalsIgnoreCase("unlockTime5")) {
                    value = parser.getNextValue().trim();
                    this.unlockTime5 = value;
                } else if (node.equalsIgnoreCase("unlockTime6")) {
                    value = parser.getNextValue().trim();
                    this.unlockTime6 = value;
                } else if (node.equalsIgnoreCase("ftpHostname")) {
                    value = parser.getNextValue().trim();
                    this.ftpHostname = value;
                } else if (node.equalsIgnoreCase("ftpUserid")) {
                    value = parser.getNextValue().trim();
                    this.ftpUserid = value;
                } else if (node.equalsIgnoreCase("ftpPassword")) {
                    value = parser.getNextValue().trim();
                    this.ftpPassword = value;
                } else if (node.equalsIgnoreCase("maxSpeedLimit")) {
                    maxSpeedLimit = this.convertStringToInt(parser.getNextValue().trim(), maxSpeedLimit);
                } else if (node.equalsIgnoreCase("useIONDashCam")) {
                    // A value that cannot be read becomes 0 here, so useIONDashCam is reset to
                    // false rather than left as it was.
                    int dashCamIndicator = this.convertStringToInt(parser.getNextValue().trim(), 0);
                    // Only the exact value 1 enables the dash cam; any other value disables it.
                    if (dashCamIndicator == 1) {
                        useIONDashCam = true;
                    } else {
                        useIONDashCam = false;
                    }
                } else if (node.equalsIgnoreCase("dashCamVersion")) {
                    dashCamVersion = parser.getNextValue().trim();
                } else if (node.equalsIgnoreCase("dashCamDownloadURL")) {
                    dashCamDownloadURL = parser.getNextValue().trim();
                } else if (node.equalsIgnoreCase("dashCamFirmwareCheckSumMD5")) {
                    dashCamFirmwareCheckSumMD5 = parser.getNextValue().trim();
                } else if (node.equalsIgnoreCase("emerg")) {
                    value = parser.getNextValue().trim();
                    this.emergencyUnlockMinutes = this.convertStringToInt(value, this.emergencyUnlockMinutes);
                    if (this.emergencyUnlockMinutes <= 0) {
                        this.emergencyUnlockMinutes = 2;
                    }
                } else if (node.equalsIgnoreCase("hardDrivingVideoSeconds")) {
                    try {
                        // A non-numeric value such as "abc" gives 0, and "-5" also ends at 0.
                        hardDrivingVideoSeconds = Integer.valueOf(parser.getNextValue().trim());
                        if (hardDrivingVideoSeconds < 0)
                            hardDrivingVideoSeconds = 0;
                    } catch (Exception e) {
                        hardDrivingVideoSeconds = 0;
                    }
                } else if (node.equalsIgnoreCase("turnThresholdGForce")){
                    try {
                        String tempValue = parser.getNextValue().trim();
                        // The receiver call runs before Float.valueOf, so even when the number
                        // cannot be read the thresholds object is created and
                        // hasAccelerationThresholds becomes true.
                        this.getAccelerationEventThresholds().setTurnThresholdGForce(Float.valueOf(tempValue));
                    } catch (Exception e) { }
                } else if (node.equalsIgnoreCase("accelerateThresholdGForce")){
                    try {
                        String tempValue = parser.getNextValue().trim();
                        this.getAccelerationEventThresholds().setAccelerateThresholdGForce(Float.valueOf(tempValue));
                    } catch (Exception e) { }
                } else if (node.equalsIgnoreCase("brakeThresholdGForce")){
                    try {
                        String tempValue = parser.getNextValue().trim();
                        this.getAccelerationEventThresholds().setBrakeThresholdGForce(Float.valueOf(tempValue));
                    } catch (Exception e) { }
                } else if (node.equalsIgnoreCase("obdSpeedLimit")) {
                    try {
                        // If the number cannot be read, the exception is swallowed and the earlier
                        // obdSpeedLimit stays in place.
                        obdSpeedLimit = Integer.valueOf(parser.getNextValue().trim());
                    } catch (Exception e) {
                    }
                } else if (node.equalsIgnoreCase("useDropbox")) {
                    try {
                        // Unlike the dash cam flag, a value that cannot be read leaves useDropbox
                        // unchanged instead of forcing it to false.
                        int dropboxIndicator = Integer.valueOf(parser.getNextValue().trim());
                        useDropbox = (dropboxIndicator == 1);
                    } catch (Exception e) { }
                } else if (node.equalsIgnoreCase("dropboxAccessToken")) {
                    dropboxAccessToken = parser.getNextValue().trim();
                } else if (node.equalsIgnoreCase("domainobjectlist")) {
                    // The parsed list replaces the whole field, so entries added earlier through
                    // addWhiteListApp are dropped.
                    this.whiteListApps = parseWhiteListApps(parser);
                }

                node = parser.getNextNode();
            }

        } catch (IOException e) {
            // Fields set before the IOException keep their new values even though the caller gets
            // null.
            return null;
        }


        return this;

    }


    /**
     * Creates the thresholds object on first use, so any call, even a read-only one, makes
     * hasAccelerationThresholds return true afterwards.
     */
    public AccelerationEventThresholds getAccelerationEventThresholds() {
        if (accelerationEventThresholds == null)
            accelerationEventThresholds = new AccelerationEventThresholds();
        return accelerationEventThresholds;
    }

    public boolean hasAccelerationThresholds()
    {
        return  accelerationEventThresholds != null;
    }

    public boolean hasAccelerationThresholdsAndAreNonZero()
    {
        // Short-circuit evaluation keeps areNonZero from running on a null object.
        return hasAccelerationThresholds() && accelerationEventThresholds.areNonZero();
    }

    /**
     * Consumes nodes up to and including the closing domainobjectlist tag, so parseXML resumes
     * after it. The outer tag is matched without regard to case, but the tags inside an entry are
     * matched exactly. Entry values are not trimmed, unlike the top-level values. Nodes at the
     * outer level other than whitelistapp are skipped.
     */
    private ArrayList<WhiteListApplication> parseWhiteListApps(MyXMLParser parser) throws IOException
    {
        ArrayList<WhiteListApplication> list = new ArrayList<WhiteListApplication>();

        String node = parser.getNextNode();

        while(!node.equalsIgnoreCase("/domainobjectlist")) {

            if (node.equals("whitelistapp")) {
                WhiteListApplication app = new WhiteListApplication();

                // The inner loop starts on the whitelistapp node itself, which matches no field.
                // It then reads child tags until the closing tag, so one object collects all
                // fields of one entry.
                while (!node.equals("/whitelistapp")) {
                    if (node.equals("package")) {
                        app.packageName = parser.getNextValue();
                    } else if (node.equals("appName")) {
                        app.name = parser.getNextValue();
                    } else if (node.equals("inter")) {
                        String interactionValue = parser.getNextValue();
                        // Interaction is allowed only for the value "1" in any case; a missing or
                        // other value means false.
                        app.isAllowedInteraction = (interactionValue != null && interactionValue.equalsIgnoreCase("1"));
                    } else if (node.equals("appOrder")) { 
                        String appOrderVal = parser.getNextValue();
                        try {
                            // An appOrder that cannot be read leaves the entry's existing
                            // appOrder.
                            app.appOrder = Integer.valueOf(appOrderVal);
                        } catch (Exception e)  { }
                    }
                    node = parser.getNextNode();
                }

                list.add(app);
            }

            node = parser.getNextNode();
        }

        return list;
    }

    public boolean hasQuizUrl()
    {
        return this.quizURL!= null && this.quizURL.length() > 0;
    }

    public boolean hasHighAlertAudioUrl()
    {
        return this.highAlertAudioURL!= null && this.highAlertAudioURL.length() > 0;
    }

    public boolean hasWarningAudioUrl()
    {
        return this.warningAudioURL!= null && this.warningAudioURL.length() > 0;
    }
    public boolean hasInformationAudioUrl()
    {
        return this.informationAudioURL!= null && this.informationAudioURL.length() > 0;
    }
    public boolean hasWhiteListApps()
    {
        return this.whiteListApps.size() > 0;
    }

    public void addWhiteListApp(String packageName)
    {
        // Adds only the package name, so the entry keeps its default interaction flag and order.
        WhiteListApplication c = new WhiteListApplication();
        c.packageName = packageName;
        this.whiteListApps.add(c);

    }

    public boolean isAppWhiteListed(String packageName)
    {
        boolean flag = false;

        // Add itself to the valid apps list
        if (packageName.equalsIgnoreCase(AssociatePledgeActivity.class.getPackage().getName())) {
            flag = true;
            return flag;
        }

        // Stops at the first entry whose hasSamePackageName matches; the rule for matching lives
        // in WhiteListApplication.
        for(WhiteListApplication c: this.whiteListApps)
        {
            if (c.hasSamePackageName(packageName))
            {
                flag = true;
                break;
            }
        }

        return flag;
    }

    public boolean isInteractionAllowed(String packageName) {
        boolean flag = false;

        // Add itself to the valid apps list
        if (packageName.equalsIgnoreCase(AssociatePledgeActivity.class.getPackage().getName())) {
            flag = true;
            return flag;
        }

        // The first matching whitelist entry decides the result, even when its flag is false. For
        // example, a launcher listed with inter set to 0 returns false, and the home-screen list
        // below is never consulted for it.
        for(WhiteListApplication c: this.whiteListApps)
        {
            if (c.hasSamePackageName(packageName)) {
                flag = c.isAllowedInteraction;
                return flag;
            }
        }

        // Only packages missing from the whitelist reach this step. Launchers found by setContext
        // are then allowed, and any other package gets false.
        for(String pkgName : homeScreenPackageNames) {
            if(pkgName.equalsIgnoreCase(packageName)) {
                flag = true;
                break;
            }
        }

        return flag;
    }




    public boolean hasFTPHostName()
    {
        return this.ftpHostname!= null && this.ftpHostname.length() > 0;
    }


    public boolean hasDropBoxParameters() {
        if (useDropbox) {
            // Both the flag and a non-empty token are needed. If useDropbox is false, a stored
            // token is ignored.
            return (dropboxAccessToken != null && dropboxAccessToken.length() > 0);
        }
        return false;
    }

    public void setContext(Context context) {
        this.context = context;

        // The query asks for activities that handle the main action in the home category, which
        // are the installed launchers.
        try {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);

            // Clearing first means repeated calls replace the list instead of adding duplicates.
            // An exception after this point is swallowed and can leave the list empty or partly
            // filled.
            homeScreenPackageNames.clear();

            if (!resolveInfo.isEmpty()) {
                for (ResolveInfo info : resolveInfo) {
                    homeScreenPackageNames.add(info.activityInfo.packageName);
                }
            }
        } catch (Exception e) { }
    }

    @Override
    public boolean isOrganizationCustomization() {
        return true;
    }



    /**
     * Every instance returns the same static path, and because the field is not final, reassigning
     * it changes where all instances persist.
     */
    @Override
    public String getPersistFilename() {
        return ORG_CUSTOMIZATION_FILENAME;
    }

    public boolean hasMikeWarningURL()
    {
        return this.mikeAudioURL!= null && this.mikeAudioURL.length() > 0;
    }


    public ArrayList<String> getWhiteListPackageNames()
    {
        ArrayList<String> list = new ArrayList<String>();
        // Each entry adds its package name, including a null name, in list order.
        if (this.whiteListApps != null)
        {
            for(WhiteListApplication a: this.whiteListApps)
            {
                list.add(a.packageName);
            }
        }

        return list;
    }

    public boolean hasFTPSite()
    {
        // Unlike hasFTPHostName, this also needs a non-empty user id. The password is not checked.
        return ((this.ftpHostname != null && this.ftpHostname.length() > 0 && this.ftpUserid!= null && this.ftpUserid.length() > 0));
    }

    public String createLocalFirmwareFilename() {
        if (dashCamDownloadURL == null) return null;

        String name = getDashCamFirmwareFilenameFromURL(dashCamDownloadURL);
        // The derived name is placed directly under the root of external storage, joined with a
        // single slash.
        String fullPathFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name;

        return fullPathFile;
    }

    private String getDashCamFirmwareFilenameFromURL(String aURL) {
        if (aURL == null || aURL.length() == 0) return null;

        Uri uri = Uri.parse(aURL);
        // The last path segment is the file name, and the segment before it serves as the version.
        // For a path of /fw/v2/cam.bin there are 3 segments, so the result is cam.bin_v2. For
        // /fw/cam.bin there are only 2, so the version falls back to "1", giving cam.bin_1.
        String name = uri.getLastPathSegment();
        int pathSize = uri.getPathSegments().size();
        String versionIdentifier = "1";
        if (pathSize > 2) {
            versionIdentifier = uri.getPathSegments().get(pathSize - 2);
        }

        String firmwareName = name + "_" + versionIdentifier;

        return firmwareName;
    }
}
