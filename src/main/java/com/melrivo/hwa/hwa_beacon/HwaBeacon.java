/*
 * Holds one shared instance that drives BLE beacon advertising, ranging and monitoring for a
 * Flutter plugin, and keeps a few settings in private shared preferences. The Flutter side first
 * passes region lists through subscribeRanging or subscribeMonitoring, which store the regions and
 * the event sink. A later startRanging or startMonitoring attaches a notifier that turns scanner
 * callbacks into maps pushed to that sink. init with a Context must run before the checks, the
 * preference calls and the beacon objects, since all of them use the stored context. The
 * permission and settings checks open system screens and keep the pending MethodChannel.Result in
 * a field, so it can be answered after the screen closes.
 */
package com.melrivo.hwa.hwa_beacon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melrivo.hwa.hwa_beacon.base.BeaconData;
import com.melrivo.hwa.hwa_beacon.base.IBeaconMonitor;
import com.melrivo.hwa.hwa_beacon.base.IBeaconScanner;
import com.melrivo.hwa.hwa_beacon.base.IBeaconTransmitter;
import com.melrivo.hwa.hwa_beacon.base.MonitorNotifier;
import com.melrivo.hwa.hwa_beacon.base.RangeNotifier;
import com.melrivo.hwa.hwa_beacon.base.RegionFilter;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton that holds the beacon transmitter, scanner and monitor, the Flutter event
 * sinks and the pending method results, and reads and writes the "com.melrivo.hwa.pref" preferences.
 */
public class HwaBeacon {
    private static final String TAG = "HwaBeacon";

    /**
     * Request codes sent with the permission requests and the Bluetooth-enable intent, so the
     * replies can be told apart. Only openBluetoothSettings uses REQUEST_CODE_BLUETOOTH.
     */
    static final int REQUEST_CODE_LOCATION = 424843561;
    static final int REQUEST_CODE_BLUETOOTH = 424843567;
    /**
     * Set by init(Context). Every check, settings intent and preference call goes through it, and
     * the preference readers fall back to their defaults while it is null.
     */
    private Context context;
    /**
     * Needed to start the Bluetooth-enable intent and the permission requests.
     * openBluetoothSettings does nothing while it is null.
     */
    private Activity activity;
    private PluginRegistry.Registrar registrar;
    /**
     * These are created only by init(Context, true), except the scanner, which the two scanning
     * initializers also create on demand.
     */
    private IBeaconTransmitter beaconTransmitter;
    private IBeaconScanner beaconScanner;
    private IBeaconMonitor beaconMonitor;
    private EventChannel.EventSink eventSinkAdvertise;
    private EventChannel.EventSink eventSinkRanging;
    private EventChannel.EventSink eventSinkMonitoring;
    private EventChannel.EventSink eventSinkAuthorization;
    /**
     * Pending replies held while a system dialog or settings screen is open.
     * initializeAndCheckScanning stores into flutterResult, and the getters and setters expose
     * both so they can be answered later.
     */
    private MethodChannel.Result flutterResult;
    private MethodChannel.Result flutterResultBluetooth;
    private boolean serviceConnected = false;
    private Intent serviceIntent;
    /**
     * Stored by registerMonitorEventReceiver and returned by getMonitorEventReceiver; nothing else
     * in this class reads it.
     */
    private MonitorNotifier bgMonitorEventReceiver = null;

    private static HwaBeacon instance = null;
    /**
     * Region lists built by the subscribe methods. Each subscribe clears the previous contents, so
     * a list holds only the latest call's regions.
     */
    private List<RegionFilter> regionMonitoring;
    private List<RegionFilter> regionRanging;

    /**
     * Read by the monitor callbacks and the preference methods to decide whether to log.
     * init(Context) loads it from the "hlink.logging" preference.
     */
    public boolean logging;

    private HwaBeacon() {
    }

    /**
     * Creates the single instance lazily. The method is synchronized, so two threads that call it
     * for the first time at once still get the same object.
     */
    public static synchronized HwaBeacon get() {
        if (instance == null) {
            instance = new HwaBeacon();
        }
        return instance;
    }


    /**
     * Keeps the registrar for getRegistrar only. It touches neither the context nor the beacon
     * objects.
     */
    public void init(PluginRegistry.Registrar registrar) {
        this.registrar = registrar;
    }

    /**
     * context is assigned before readPropBool runs, because readPropBool returns its default while
     * context is null. With useStartScan false, no transmitter, scanner or monitor is made here,
     * although the scanning initializers can still make the scanner later. Objects that already
     * exist are kept, so repeated calls reuse them.
     */
    public void init(Context ctx, boolean useStartScan) {
        this.context = ctx;
        logging = readPropBool("hlink.logging", false);
        if (useStartScan) {
            if (beaconTransmitter == null) {
                beaconTransmitter = new IBeaconTransmitter(this.context);
            }

            if (beaconScanner == null) {
                beaconScanner = new IBeaconScanner(this.context);
            }

            if (beaconMonitor == null) {
                beaconMonitor = new IBeaconMonitor(this.context);
            }
        }
    }

    /**
     * A result other than 0 from isTxSupported means the device cannot transmit, and nothing
     * starts. Otherwise the transmitter made by init(Context, true) advertises in balanced mode at
     * medium power. Outcomes reach Flutter only if setEventSinkAdvertise supplied a sink: a
     * failure arrives as an error carrying the numeric code, and a success arrives as true.
     */
    void startAdvertising(final BeaconData beaconData){
        if (isTxSupported() != 0) {
            Log.e(TAG, "Beacon transmission is not supported");
            return;
        }

        beaconTransmitter.startAdvertising(beaconData, AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                String msg = IBeaconTransmitter.advertiseErrorToStr(errorCode);
                Log.e(TAG, msg);
                if (eventSinkAdvertise != null) {
                    eventSinkAdvertise.error(String.valueOf(errorCode), msg, errorCode);
                }
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                Log.i(TAG, "Advertise success, settings = " + settingsInEffect.toString());
                if (eventSinkAdvertise != null) {
                    eventSinkAdvertise.success(true);
                }
            }
        });
    }

    void setEventSinkAdvertise(final EventChannel.EventSink eventSinkAdvertise){
        this.eventSinkAdvertise = eventSinkAdvertise;
    }

    /**
     * Returns false when init never made a transmitter.
     */
    boolean isAdvertising() {
        if (beaconTransmitter == null) {
            return false;
        }
        return beaconTransmitter.isAdvertising();
    }

    /**
     * 0 means transmission is supported; startAdvertising treats any other value as unsupported.
     */
    int isTxSupported() {
        return IBeaconTransmitter.checkTransmissionSupported(this.context);
    }

    void stopAdvertising() {
        if (beaconTransmitter == null) {
            return;
        }
        beaconTransmitter.stopAdvertising();
    }

    /**
     * Creates the scanner if needed and answers true at once, without checking permissions or
     * adapter state.
     */
    void initializeScanning(final MethodChannel.Result result) {
        Log.i(TAG, "In the initializeScanning");
        if (this.beaconScanner == null) {
            this.beaconScanner = new IBeaconScanner(this.context);
        }
        result.success(true);
    }

    /**
     * The two stop calls clear the ranging sink and the monitoring region list. The ranging region
     * list itself is kept.
     */
    void closeScanning() {
        stopRanging();
        stopMonitoring();
    }

    /**
     * Answers true only when location permission is granted, Bluetooth is on and location services
     * are enabled. Otherwise it stores the result in flutterResult and starts one remedy, in this
     * order of priority: the Bluetooth enable dialog, then the permission request, then location
     * settings. For example, with Bluetooth off and permission missing, only the Bluetooth dialog
     * opens, and a later call moves on to the permission. checkBluetoothIfEnabled throws when the
     * device has no Bluetooth service.
     */
    void initializeAndCheckScanning(final MethodChannel.Result result) {
        if (this.beaconScanner == null) {
            this.beaconScanner = new IBeaconScanner(this.context);
        }
        if (this.checkLocationServicesPermission() && this.checkBluetoothIfEnabled() && this.checkLocationServicesIfEnabled()) {
            Log.i(TAG, "All conditions are good!!!");
            if (result != null) {
                result.success(true);
            } else {
                this.flutterResult = result;
            }
        } else {
            this.flutterResult = result;
            if (!this.checkBluetoothIfEnabled()) {
                this.openBluetoothSettings();
            } else if (!this.checkLocationServicesPermission()) {
                Log.i(TAG, "Location service is not permitted, so request it");
                this.requestLocationPermission();
            } else if (!this.checkLocationServicesIfEnabled()) {
                Log.i(TAG, "Location service is not enabled, so open it");
                this.openLocationSettings();
            }

        }
    }

    /**
     * args must be a List of maps, each turned into a RegionFilter by HwaUtil.regionFilterFromMap.
     * Ranging does not start here, so startRanging must follow. For any other args type, an error
     * goes to the given sink, and the regions and the stored sink stay as they were.
     */
    void subscribeRanging(final Object args, final EventChannel.EventSink eventSink) {
        if (args instanceof List) {
            List<Map<String, ?>> rawRegions = (List<Map<String, ?>>) args;
            if (regionRanging == null) {
                regionRanging = new ArrayList<>();
            } else {
                regionRanging.clear();
            }

            for (Map<String, ?> regionRaw : rawRegions) {
                RegionFilter r = HwaUtil.regionFilterFromMap(regionRaw);
                regionRanging.add(r);
            }
            eventSinkRanging = eventSink;
        } else {
            eventSink.error("Beacon", "invalid region for ranging", null);
        }
    }

    /**
     * Sends one map per callback, with the keys region and beacons. Callbacks that arrive while no
     * sink is set are dropped.
     */
    private final RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(List<BeaconData> beacons, RegionFilter region) {
            if (eventSinkRanging != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("region", HwaUtil.regionFilterToMap(region));
                result.put("beacons", HwaUtil.beaconsToArray(beacons));
                eventSinkRanging.success(result);
            }
        }
    };

    /**
     * Returns false without touching the scanner when no regions were subscribed. All range
     * notifiers are removed before this one is added, so repeated starts deliver each result once.
     * When the scanner was never created, the method still returns true but no ranging happens. An
     * exception during setup goes to the ranging sink as an error and yields false.
     */
    boolean startRanging() {
        if (regionRanging == null || regionRanging.isEmpty()) {
            Log.e(TAG, "Region ranging is null or empty. Ranging not started.");
            return false;
        }

        try {
            if (beaconScanner != null) {
                beaconScanner.removeAllRangeNotifiers();
                beaconScanner.addRangeNotifier(rangeNotifier);
                beaconScanner.startRanging(regionRanging);
            }
        } catch (Exception e) {
            if (eventSinkRanging != null) {
                eventSinkRanging.error("Beacon", e.getLocalizedMessage(), null);
            }
            Log.e(TAG, e.toString(), e);
            return false;
        }

        return true;
    }

    /**
     * The scanner is called only when regions exist, which matches the guard in startRanging;
     * errors while stopping are logged and swallowed. The sink is always cleared, so later
     * callbacks are dropped until the next subscribeRanging, while regionRanging stays in place.
     */
    void stopRanging() {
        if (regionRanging != null && !regionRanging.isEmpty()) {
            try {
                beaconScanner.stopRanging();
                beaconScanner.removeRangeNotifier(rangeNotifier);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        eventSinkRanging = null;
    }

    /**
     * Follows the same pattern as subscribeRanging: it replaces the monitoring regions and stores
     * the sink, or sends an error when args is not a list. Monitoring starts only with
     * startMonitoring.
     */
    void subscribeMonitoring(final Object args, final EventChannel.EventSink eventSink) {
        Log.d(TAG,"Subscribe Monitoring=" + args);
        if (args instanceof List) {
            List<Map<String, ?>> rawRegions = (List<Map<String, ?>>) args;
            if (regionMonitoring == null) {
                regionMonitoring = new ArrayList<>();
            } else {
                regionMonitoring.clear();
            }

            for (Map<String, ?> regionRaw : rawRegions) {
                RegionFilter r = HwaUtil.regionFilterFromMap(regionRaw);
                regionMonitoring.add(r);
            }
            eventSinkMonitoring = eventSink;
        } else {
            eventSink.error("Beacon", "invalid region for monitoring", null);
        }
    }

    /**
     * Each callback sends a map whose event key names the callback, together with the region and
     * its filtered beacons. Nothing is sent while no monitoring sink is set.
     */
    private final MonitorNotifier monitorNotifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(RegionFilter region) {
            if (HwaBeacon.get().logging)
                Log.d(TAG, "MONITOR: Did Enter Region ====================");
            if (eventSinkMonitoring != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("event", "didEnterRegion");
                result.put("region", HwaUtil.regionFilterToMap(region));
                result.put("beacons", HwaUtil.beaconsToArray(region.getFilteredBeacons()));
                if (HwaBeacon.get().logging)
                    Log.d(TAG, region.getFilteredBeacons().get(0).toString());
                eventSinkMonitoring.success(result);
            }
        }

        @Override
        public void didExitRegion(RegionFilter region) {
            if (HwaBeacon.get().logging)
                Log.d(TAG, "MONITOR: Did Exit Region ===============");
            if (eventSinkMonitoring != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("event", "didExitRegion");
                result.put("region", HwaUtil.regionFilterToMap(region));
                result.put("beacons", HwaUtil.beaconsToArray(region.getFilteredBeacons()));
                eventSinkMonitoring.success(result);
            }
        }

        @Override
        public void didDetermineStateForRegion(int state, RegionFilter region) {
            if (HwaBeacon.get().logging)
                Log.d(TAG, "MONITOR: Determine State ================= " + state);
            if (eventSinkMonitoring != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("event", "didDetermineStateForRegion");
                // INSIDE and OUTSIDE are the constants resolved from MonitorNotifier; any other
                // state value is sent as UNKNOWN.
                String strState = state == INSIDE ? "INSIDE" : (state == OUTSIDE ? "OUTSIDE" : "UNKNOWN");
                result.put("state", strState);
                result.put("region", HwaUtil.regionFilterToMap(region));
                result.put("beacons", HwaUtil.beaconsToArray(region.getFilteredBeacons()));
                eventSinkMonitoring.success(result);
            }
        }
    };

    /**
     * Existing monitor notifiers are removed before this one is added, which keeps repeated
     * starts from stacking callbacks.
     */
    boolean startMonitoring() {
        // regionMonitoring is passed as it stands. stopMonitoring sets it to null, so
        // subscribeMonitoring should run before each start. Without a monitor the call returns
        // true and nothing starts.
        try {
            if (beaconMonitor != null) {
                beaconMonitor.removeAllMonitorNotifiers();
                beaconMonitor.addMonitorNotifier(monitorNotifier);
                beaconMonitor.startMonitoring(regionMonitoring);
            }
        } catch (Exception e) {
            if (eventSinkMonitoring != null) {
                eventSinkMonitoring.error("Beacon", e.getLocalizedMessage(), null);
            }
            Log.e(TAG, e.toString(), e);
            return false;
        }

        return true;
    }

    /**
     * Unlike stopRanging, this keeps eventSinkMonitoring and drops the region list instead.
     */
    void stopMonitoring() {
        if (beaconMonitor != null) {
            try {
                beaconMonitor.stopMonitoring();
                beaconMonitor.removeMonitorNotifier(monitorNotifier);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        regionMonitoring = null;
    }

    void subscribeAuthorization(final EventChannel.EventSink eventSink) {
        Log.i(TAG,"START Auth Streaming = " + eventSink);
        eventSinkAuthorization = eventSink;
    }

    /**
     * Status strings are pushed only after subscribeAuthorization has set a sink; earlier ones are
     * dropped.
     */
    void feedAuthorizationStream(String status) {
        Log.i(TAG, "Feed Authorization state = " + status);
        if (eventSinkAuthorization != null) {
            eventSinkAuthorization.success(status);
        }
    }


    /**
     * The user's answer returns to the activity with REQUEST_CODE_BLUETOOTH. Without an activity,
     * nothing happens.
     */
    void openBluetoothSettings() {
        Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (this.activity != null) {
            this.activity.startActivityForResult(turnOn, REQUEST_CODE_BLUETOOTH);
        }
    }


    void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because the stored context may not be an Activity, and starting an activity from
        // a non-Activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }


    /**
     * Before Android M, permissions are granted at install time, so coarse location counts as
     * permitted. Later versions check the runtime grant.
     */
    @SuppressLint({"MissingPermission"})
    boolean checkLocationServicesPermission() {
        boolean permitted = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permitted = true;
        } else {
            permitted = ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return permitted;
    }

    PluginRegistry.Registrar getRegistrar() {
        return registrar;
    }

    /**
     * Android P and later ask LocationManager directly, and a missing LocationManager yields
     * false. M to O read the secure LOCATION_MODE setting, where any mode other than off counts as
     * enabled. Earlier versions are taken as enabled.
     */
    @SuppressLint({"MissingPermission"})
    boolean checkLocationServicesIfEnabled() {
        boolean enabled = false;
        int mode = Settings.Secure.LOCATION_MODE_OFF;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                enabled = locationManager.isLocationEnabled();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mode = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // a missing setting counts as location off
            }

            enabled = mode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            enabled = true;
        }

        return enabled;
    }

    /**
     * Throws RuntimeException when the system has no Bluetooth service. Returns false when there
     * is no adapter or the adapter is turned off.
     */
    @SuppressLint({"MissingPermission"})
    boolean checkBluetoothIfEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new RuntimeException("No bluetooth service");
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();

        return adapter != null && adapter.isEnabled();
    }

    /**
     * Returns null when there is no LocationManager, when neither fine nor coarse location is
     * granted or when no provider is enabled. Otherwise it returns the last known fix from the
     * best enabled low-power coarse provider, which may be old or null.
     */
    public Location getCurrentLocation() {
        LocationManager lm = (LocationManager) this.context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Passing true limits the choice to enabled providers, so provider is null when none
            // is on.
            String provider = lm.getBestProvider(criteria, true);
            Log.d(TAG, "## Provider = " + provider);

            // A grant of either fine or coarse location is enough to continue to
            // getLastKnownLocation.
            if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            return provider == null ? null : lm.getLastKnownLocation(provider);
        }
        return null;
    }

    public Activity getActivity() {
        return activity;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    MethodChannel.Result getFlutterResult() {
        return flutterResult;
    }

    void setFlutterResult(MethodChannel.Result flutterResult) {
        this.flutterResult = flutterResult;
    }

    MethodChannel.Result getFlutterResultBluetooth() {
        return flutterResultBluetooth;
    }

    void setFlutterResultBluetooth(MethodChannel.Result flutterResult) {
        this.flutterResultBluetooth = flutterResult;
    }

    /**
     * Collects only the permissions not yet granted: coarse location always, and background
     * location on Android Q and later. The request is sent even when the list is empty, and
     * this.activity must be set because it hosts the dialog. The reply comes back with
     * REQUEST_CODE_LOCATION.
     */
    void requestLocationPermission() {
        if (this.context == null) {
            return;
        }

        ArrayList<String> permissions = new ArrayList<>();
        boolean permitted = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!permitted) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permitted = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!permitted) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        ActivityCompat.requestPermissions(this.activity, permissions.toArray(new String[0]), REQUEST_CODE_LOCATION);
    }

    /**
     * The result arrives with REQUEST_CODE_LOCATION. Android S and later need the split scan,
     * advertise and connect permissions. Android M to R request only BLUETOOTH. Earlier versions
     * request nothing.
     */
    void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] bluetoothPermissions = new String[4];
            bluetoothPermissions[0] = Manifest.permission.BLUETOOTH;
            bluetoothPermissions[1] = Manifest.permission.BLUETOOTH_SCAN;
            bluetoothPermissions[2] = Manifest.permission.BLUETOOTH_ADVERTISE;
            bluetoothPermissions[3] = Manifest.permission.BLUETOOTH_CONNECT;
            ActivityCompat.requestPermissions(this.activity, bluetoothPermissions, REQUEST_CODE_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.BLUETOOTH}, REQUEST_CODE_LOCATION);
        }

    }

    /**
     * Null unless init ran with useStartScan true.
     */
    public IBeaconMonitor getBeaconMonitor() {
        return beaconMonitor;
    }

    /**
     * Passing null clears the stored receiver.
     */
    public void registerMonitorEventReceiver(MonitorNotifier monitorEventReceiver) {
        this.bgMonitorEventReceiver = monitorEventReceiver;
    }

    public MonitorNotifier getMonitorEventReceiver() {
        return bgMonitorEventReceiver;
    }


    /*

    Preferences Settings

     */

    public boolean writeProp(String key, Object value) {
        // Returns false when context is null or value has an unsupported type; in both cases
        // nothing is written. An Integer is widened and stored as a long, so it must be read back
        // with readPropLong. A Double is narrowed to float, so 0.1 becomes 0.1f and digits beyond
        // float precision are lost.
        if (context != null) {
            SharedPreferences preferences = this.context.
                    getSharedPreferences("com.melrivo.hwa.pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = preferences.edit();
            if (value instanceof Long) {
                e.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                e.putLong(key, (Integer) value);
            } else if (value instanceof String) {
                e.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                e.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                e.putFloat(key, ((Double) value).floatValue());
            } else if (value instanceof Float) {
                e.putFloat(key, (Float) value);
            } else {
                return false;
            }
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so the true returned below does not mean the data is on disk yet.
            e.apply();
            if (HwaBeacon.get().logging) {
                // the user token is a credential and is not written to the log
                Object logged = "hlink.userToken".equals(key) ? "***" : value;
                Log.d(TAG, String.format(Locale.US, "Write prop %s = %s", key, logged.toString()));
            }
            return true;
        }
        return false;
    }

    /**
     * All the readers use the same preferences file as writeProp, and they return defVal when
     * context is null or the key is absent.
     */
    public String readPropString(String key, String defVal) {
        if (context != null) {
            SharedPreferences prefs = this.context.
                    getSharedPreferences("com.melrivo.hwa.pref", Context.MODE_PRIVATE);
            String value = prefs.getString(key, defVal);
            if (HwaBeacon.get().logging) {
                // the user token is a credential and is not written to the log
                String logged = "hlink.userToken".equals(key) ? "***" : value;
                Log.d(TAG, String.format(Locale.US, "Read prop String %s = %s", key, logged));
            }
            return value;
        }
        return defVal;
    }

    /**
     * The log check reads the current logging flag, so the read made by init(Context) logs only if
     * logging was already on.
     */
    public boolean readPropBool(String key, boolean defVal) {
        if (context != null) {
            SharedPreferences prefs = this.context.
                    getSharedPreferences("com.melrivo.hwa.pref", Context.MODE_PRIVATE);
            boolean value = prefs.getBoolean(key, defVal);
            if (HwaBeacon.get().logging) {
                Log.d(TAG, String.format(Locale.US, "Read prop Bool %s = %b", key, value));
            }
            return value;
        } else {
            Log.d(TAG, "Context is null, so return FALSE");
        }
        return defVal;
    }

    /**
     * Reads values written as either Long or Integer, since writeProp stores both as long.
     */
    public long readPropLong(String key, long defVal) {
        if (context != null) {
            SharedPreferences prefs = this.context.
                    getSharedPreferences("com.melrivo.hwa.pref", Context.MODE_PRIVATE);
            long value = prefs.getLong(key, defVal);
            if (HwaBeacon.get().logging) {
                Log.d(TAG, String.format(Locale.US, "Read prop Long %s = %d", key, value));
            }
            return value;
        }
        return defVal;
    }

    /**
     * Reads values written as either Float or Double, since writeProp stores both as float.
     */
    public float readPropFloat(String key, float defVal) {
        if (context != null) {
            SharedPreferences prefs = this.context.
                    getSharedPreferences("com.melrivo.hwa.pref", Context.MODE_PRIVATE);
            float value = prefs.getFloat(key, defVal);
            if (HwaBeacon.get().logging) {
                Log.d(TAG, String.format(Locale.US, "Read prop Float %s = %f", key, value));
            }
            return value;
        }
        return defVal;
    }

    /**
     * Each setting below maps to one fixed key. When the key is absent or context is null, the
     * getters return false for the flags and null for the token and the report URL.
     */
    public void setEnableHlink(boolean enable) {
        writeProp("hlink.enabled", enable);
    }

    public boolean getEnableHlink() {
        return readPropBool("hlink.enabled", false);
    }

    public void setReportLocation(boolean enable) {
        writeProp("hlink.location", enable);
    }

    public boolean getReportLocation() {
        return readPropBool("hlink.location", false);
    }


    public void setUserToken(String token) {
        writeProp("hlink.userToken", token);
    }

    public String getUserToken() {
        return readPropString("hlink.userToken", null);
    }

    public void setReportUrl(String url) {
        writeProp("hlink.reportUrl", url);
    }

    public String getReportUrl() {
        return readPropString("hlink.reportUrl", null);
    }

    public void setReportInterval(long interval) {
        writeProp("hlink.reportInterval", interval);
    }

    /**
     * The interval is stored as a long and cast to int, with a default of 30 when unset. A stored
     * 45 returns 45, while values beyond the int range keep only their low 32 bits after the cast.
     */
    public int getReportInterval() {
        return (int)readPropLong("hlink.reportInterval", 30L);
    }
}
