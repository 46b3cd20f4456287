/*
 * Wraps the AltBeacon BeaconManager so one object can bind a consumer and monitor and range a
 * single region keyed by the UUID from the calvilor_beacon_uuid string resource. initialize must
 * run before the start methods, since it fetches the shared manager, adds an extra beacon layout
 * and binds the consumer. Start calls apply the scan periods, and stop calls switch the manager to
 * background mode. Range results reach this object because startRanging registers it, and are
 * passed to rangeNotifier, while the BootstrapNotifier methods pass region events to
 * bootstrapNotifier.
 */
package com.calvilor.beacon;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.RemoteException;

import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.service.AppService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconHelper implements BootstrapNotifier, RangeNotifier {

    /**
     * Used only divided by 10 as the background scan period: 5 * 60 * 1000 = 300000 ms, so
     * background scans last 30000 ms.
     */
    private static final int BLUETOOTH_LONG_SCAN_MILLIS = 5 * 60 * 1000; //Value when the scan is in the Background.
    private static final int BLUETOOTH_SCAN_MILLIS = 2000; //Value when app is in the foreground.

    private RegionBootstrap mRegionBootstrap;
    private BackgroundPowerSaver mBackgroundPowerSaver;
    private Region mAllBeaconsRegion;
    private BeaconManager mBeaconManager;

    Application application;
    BeaconConsumer beaconConsumer;
    /**
     * Appended to each time startMonitoringBeacons succeeds; nothing in this class removes
     * entries.
     */
    ArrayList<Region> monitoredRegions = new ArrayList<Region>();
    MonitorNotifier monitorNotifier;
    private BootstrapNotifier bootstrapNotifier;
    RangeNotifier rangeNotifier;


    private BeaconService beaconService;

    /**
     * Only stores the application and delegates; the manager is not touched until initialize.
     * Notifier delegates may be null, and the callback methods then drop that event.
     */
    public BeaconHelper(Application application, BeaconConsumer beaconConsumerActivity, MonitorNotifier monitorNotifier, BootstrapNotifier bootstrapNotifierActivity, RangeNotifier rangeNotifier) {
        this.application = application;
        beaconConsumer = beaconConsumerActivity;
        this.monitorNotifier = monitorNotifier;
        this.bootstrapNotifier = bootstrapNotifierActivity;
        this.rangeNotifier = rangeNotifier;
    }

    /**
     * The first call fetches the application-wide BeaconManager and builds the region; later calls
     * reuse that manager and only rebind the consumer and return it to foreground mode.
     */
    public void initialize() {
        log("initialize");
        if (mBeaconManager == null) {
            log("New Initialization");
            mBeaconManager = BeaconManager.getInstanceForApplication(application);
            // The layout is added only when the manager holds exactly one parser, so setup against
            // the shared singleton does not stack copies of it.
            if (mBeaconManager.getBeaconParsers().size() == 1) {
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
            }
            mBeaconManager.bind(beaconConsumer);
            mBeaconManager.setBackgroundMode(false);
            mAllBeaconsRegion = createCalvilorRegion();
        } else {
                    log("initialize. Call Bind to Consumer");
                    mBeaconManager.bind(beaconConsumer);
                    mBeaconManager.setBackgroundMode(false);

        }
    }

    /**
     * Builds a fresh Region on each call with the same unique name and UUID and null major and
     * minor identifiers, so it matches any beacon with that UUID; the stop methods rebuild it
     * rather than keep the started instance.
     */
    private Region createCalvilorRegion() {
        Identifier identifier = Identifier.parse(application.getResources().getString(R.string.calvilor_beacon_uuid));
        return new Region("Pledge Beacon", identifier, null, null);
    }

    /**
     * Requires initialize to have set mBeaconManager. It installs monitorNotifier, not this
     * object, so monitoring callbacks go straight to that delegate; the region is recorded only if
     * the start call does not throw.
     */
    public void startMonitoringBeacons(){
        setScanPeriods();
        addMonitorNotifier(monitorNotifier);
        Region region = createCalvilorRegion();
        try {
            mBeaconManager.startMonitoringBeaconsInRegion(region);
            monitoredRegions.add(region);
            log("startMonitoringRegion: " + region.toString());
        } catch(RemoteException e) {}
    }

    public void addMonitorNotifier(MonitorNotifier monitorNotifier) {
        if(mBeaconManager != null) {
            mBeaconManager.setMonitorNotifier(monitorNotifier);
        }
    }

    /**
     * Both stop methods put the manager into background mode, so after either one the background
     * periods from setScanPeriods apply.
     */
    public void stopMonitoring() {
        if(mBeaconManager != null) {
            try {
                log("stopMonitoring Beacons");
                mBeaconManager.stopMonitoringBeaconsInRegion(createCalvilorRegion());
                mBeaconManager.setBackgroundMode(true);
            } catch (RemoteException e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Catches any Exception, so a failure is only logged and the caller cannot tell whether
     * ranging stopped.
     */
    public void stopRanging() {
        log("stopRanging Beacons");
        try {
            if (mBeaconManager != null) {
                mBeaconManager.stopRangingBeaconsInRegion(createCalvilorRegion());
                mBeaconManager.setBackgroundMode(true);
            }
        } catch(Exception e) {
            log("stopRanging: " + e.getMessage());
        }
    }

    /**
     * Foreground: scan 2000 ms, then wait 6000 ms. Background: scan 30000 ms, then wait 1100 ms. A
     * failure, including a null manager before initialize, is only logged.
     */
    public void setScanPeriods() {
        try
        {
            mBeaconManager.setForegroundScanPeriod(BLUETOOTH_SCAN_MILLIS);
            mBeaconManager.setForegroundBetweenScanPeriod(6000);
            mBeaconManager.setBackgroundBetweenScanPeriod(1100);
            mBeaconManager.setBackgroundScanPeriod(BLUETOOTH_LONG_SCAN_MILLIS / 10);
            mBeaconManager.updateScanPeriods();
        }
        catch(Exception e)
        {
            log("Exception setScanPeriods: " + e.getMessage());
            return;
        }
    }

    /**
     * Registers this object as the range notifier, so results pass through didRangeBeaconsInRegion
     * to rangeNotifier; any exception, including a null manager, is logged and ranging does not
     * start.
     */
    public void startRanging(){
        try {
            setScanPeriods();
            mBeaconManager.setBackgroundMode(false);
            mBeaconManager.setRangeNotifier(this);
            mBeaconManager.startRangingBeaconsInRegion(createCalvilorRegion());
        } catch(Exception e){
            log("Exception startRanging: " + e.getMessage());
        }
    }

    /**
     * Gets the manager singleton directly, so it works before initialize. A false result means
     * Bluetooth is off; any RuntimeException from the check is taken to mean the device lacks
     * Bluetooth LE.
     */
    public void verifyBluetooth() {
        try {
            if (!BeaconManager.getInstanceForApplication(application).checkAvailability()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(application);
                builder.setTitle("Bluetooth not enabled");
                builder.setMessage("Please enable bluetooth in settings.");
                builder.setPositiveButton(android.R.string.ok, null);
                AppService.showOverOtherApps(builder.create());
            }
        }
        catch (RuntimeException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(application);
            builder.setTitle("Bluetooth LE not available");
            builder.setMessage("Sorry, this device does not support Bluetooth LE.");
            builder.setPositiveButton(android.R.string.ok, null);
            AppService.showOverOtherApps(builder.create());
        }
    }

    /**
     * Multiplies by 3.2808 and formats to two decimals: 2 m gives 6.5616, returned as "6.56". The
     * decimal separator follows the default locale.
     */
    public static String convertMetersToFeet(double meters) {
        //1 Meter = 3.2808 Feet
        double feet = meters * 3.2808;
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(feet);
    }

    /**
     * Each BootstrapNotifier callback passes its arguments unchanged to bootstrapNotifier and
     * drops the event when that delegate is null.
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        if (bootstrapNotifier != null) {
            bootstrapNotifier.didDetermineStateForRegion(state, region);
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        if (bootstrapNotifier != null) {
            bootstrapNotifier.didEnterRegion(region);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        if (bootstrapNotifier != null) {
            bootstrapNotifier.didExitRegion(region);
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // we found some beacons
        if (rangeNotifier != null) {
            rangeNotifier.didRangeBeaconsInRegion(beacons, region);
        }
    }
    /**
     * Required by BootstrapNotifier; returns the application given to the constructor.
     */
    @Override
    public Context getApplicationContext() {
        return application;
    }

    /**
     * Does nothing before initialize or without a consumer; otherwise it releases the binding made
     * in initialize.
     */
    public void unbindActivity() {
        if (mBeaconManager != null && beaconConsumer != null) {
            mBeaconManager.unbind(beaconConsumer);
        }
    }

    /**
     * Prefixes every message and swallows any exception from DumpLogger, so logging cannot break a
     * beacon call.
     */
    public static void log(String message) {
        try {
            DumpLogger.log("BeaconHelper.AssociatePledge: " + message);
        }
        catch(Exception e){}
    }
}
