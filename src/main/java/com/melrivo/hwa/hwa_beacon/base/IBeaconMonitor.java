/*
 * Runs background BLE scanning for iBeacon regions and fans region events out to registered
 * listeners. startMonitoring prepares the adapter and scanner, builds one filter per region UUID
 * and starts a scan. That scan delivers matches as broadcasts to PendingIntentReceiver rather than
 * to an in-process callback, and stopMonitoring cancels it through the same PendingIntent. The
 * notify methods forward enter or exit, plus the matching state, to every registered notifier.
 */
package com.melrivo.hwa.hwa_beacon.base;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressLint("MissingPermission")
public class IBeaconMonitor {
    private static final String TAG = "Hwa.IBeaconMonitor";

    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBleScanner;

    private final Set<MonitorNotifier> monitorNotifiers = new CopyOnWriteArraySet<>();

    private List<RegionFilter> regionFilters;

    private PendingIntent mPendingIntent;

    public IBeaconMonitor(Context context) {
        super();
        this.context = context;
    }

    // BLE 스캐너 초기화 함수
    public void initialize() {
        // Lazy and repeatable: adapter and scanner are fetched only while still null, and nothing
        // happens when the Bluetooth service is absent.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // BLE 스캐너 초기화
        if (mBleScanner == null && mBluetoothAdapter != null) {
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
    }

    /**
     * Each call replaces the stored PendingIntent; the scan itself starts only on API 26 (O) and
     * later, where the PendingIntent form of startScan exists.
     */
    public void startMonitoring(List<RegionFilter> regionFilters) {
        initialize();
        Log.d(TAG, "Starting BgMonitor");

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        builder.setReportDelay(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for one event when a device first matches and one when it is lost, instead of
            // one per packet.
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH | ScanSettings.CALLBACK_TYPE_MATCH_LOST);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setLegacy(true);
        }

        List<ScanFilter> filter = new ArrayList<>();
        // Builds one filter per region, so regions that share a UUID yield duplicate filters.
        for (RegionFilter f : regionFilters) {
            filter.add(IBeacon.generateScanFilter(f.getUuid()));
        }

        Intent intent = new Intent(context.getApplicationContext(), PendingIntentReceiver.class);
        intent.setAction(PendingIntentReceiver.ACTION);
        // From API 31, a PendingIntent must carry a mutability flag. It is mutable, since the scan
        // fills in its callback type and results, which an immutable one would drop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
            // PendingIntent, which is what lets stopMonitoring cancel the scan.
            mPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else {
            mPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int result = mBleScanner.startScan(filter, builder.build(), mPendingIntent);
            // Zero means the scan started. On any other code the scan is retried once with every
            // match reported, and a second failure is only logged.
            if (result == 0) {
                Log.i(TAG, "Background Scan started.... with " + result);
            }
            else {
                Log.e(TAG, "Background Scan started.... but ERROR with " + result + ", so try CALLBACK_TYPE_ALL_MATCHES");
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                result = mBleScanner.startScan(filter, builder.build(), mPendingIntent);
                if (result == 0) {
                    Log.i(TAG, "Background Scan started.... with " + result);
                }
                else {
                    Log.e(TAG, "Background Scan started.... but ERROR with " + result);
                }
            }
        }
    }

    public void stopMonitoring() {
        Log.i(TAG, "Monitor stopped!!!");

        // Does nothing before a scan was set up or below API 26; the stored PendingIntent is
        // cleared either way.
        if (mBleScanner != null && mPendingIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBleScanner.stopScan(mPendingIntent);
            }
        }

        mPendingIntent = null;
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        // Null is ignored and the set drops duplicates, so a notifier registered twice is still
        // called once per event.
        if (notifier != null) {
            monitorNotifiers.add(notifier);
        }
    }

    public boolean removeMonitorNotifier(MonitorNotifier notifier) {
        return monitorNotifiers.remove(notifier);
    }

    public void removeAllMonitorNotifiers() {
        monitorNotifiers.clear();
    }

    /**
     * Each notifier gets didEnterRegion and then the INSIDE state, in that order.
     */
    public void notifyBeaconEntered(RegionFilter regionFilter) {
        // The copy-on-write set lets a notifier remove itself during this loop.
        for (MonitorNotifier oneNotifier : monitorNotifiers) {
            oneNotifier.didEnterRegion(regionFilter);
            oneNotifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, regionFilter);
        }
    }

    /**
     * Mirrors notifyBeaconEntered: didExitRegion, then the OUTSIDE state.
     */
    public void notifyBeaconLeaved(RegionFilter regionFilter) {
        for (MonitorNotifier oneNotifier : monitorNotifiers) {
            oneNotifier.didExitRegion(regionFilter);
            oneNotifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, regionFilter);
        }
    }
}
