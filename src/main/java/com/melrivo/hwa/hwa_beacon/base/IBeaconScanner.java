/*
 * Runs a filtered Bluetooth LE scan and, once per report interval, hands each region the iBeacon
 * records seen since the last report. The scan callback parses each result with a reused IBeacon
 * parser and queues one BeaconData for every region whose UUID matches. NotifyTimerTask, posted on
 * a Handler, drains that queue into the regions' lists, calls every registered RangeNotifier once
 * per region, then posts itself again. startRanging stops any earlier scan and pending report
 * before starting a new one, and stopRanging stops the scan and removes the pending report. The
 * queue is the only link between the scan callback and the reporting task.
 */
package com.melrivo.hwa.hwa_beacon.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * @brief The Implementation of Scanner to scan external Beacon devices
 */

public class IBeaconScanner {
    private static final String TAG = "Hwa.IBeaconScanner";

    private Context context;

    private Timer notifyTimer;
    private NotifyTimerTask notifyTimerTask;
    private Handler notifyHandler;
    /**
     * Delay in milliseconds, used both for the first report after a scan starts and for each
     * repost, so reports arrive about once a second.
     */
    private final int scanReportInterval = 1000;

    private List<RegionFilter> regionFilters;
    /**
     * The copy-on-write set lets notifiers be added or removed while the report loop is iterating
     * over it, and ignores a notifier added twice.
     */
    private final Set<RangeNotifier> rangeNotifiers;
    /**
     * Unbounded queue written by the scan callback and emptied by each report run, so it holds at
     * most one interval's worth of records.
     */
    private final BlockingQueue<BeaconData> beaconQueue;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBleScanner;
    private IBeaconScanCallback mScanCallback;

    public IBeaconScanner(Context context) {
        rangeNotifiers = new CopyOnWriteArraySet<>();

        this.context = context;
        beaconQueue = new LinkedBlockingDeque<>();
        notifyTimerTask = new NotifyTimerTask();
        // The no-argument Handler binds to the constructing thread's Looper, so the scanner must
        // be created on a thread that has one, and every report runs on that thread.
        notifyHandler = new Handler();
    }

    /**
     * Maps a ScanSettings callback type to its name for logging, with unknown values keeping the
     * default label; for example CALLBACK_TYPE_ALL_MATCHES, which is 1, gives
     * "CALLBACK_TYPE_ALL_MATCHES = 1".
     */
    public static String callbackTypeToStr(int mode) {
        String typeMsg = "CALLBACK_TYPE_UNKONWN";
        switch (mode) {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES: {
                typeMsg = "CALLBACK_TYPE_ALL_MATCHES";
                break;
            }
            case ScanSettings.CALLBACK_TYPE_FIRST_MATCH: {
                typeMsg = "CALLBACK_TYPE_FIRST_MATCH";
                break;
            }
            case ScanSettings.CALLBACK_TYPE_MATCH_LOST: {
                typeMsg = "CALLBACK_TYPE_MATCH_LOST";
                break;
            }
        }

        return String.format(Locale.US, "%s = %d", typeMsg, mode);
    }

    /**
     * Builds the same kind of "NAME = code" text for scan error codes; onScanFailed logs it.
     */
    public static String scanErrorToStr(int err) {
        String errMsg = "SCAN_FAILED_UNKNOWN";
        switch (err) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED: {
                errMsg = "SCAN_FAILED_ALREADY_STARTED";
                break;
            }
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: {
                errMsg = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                break;
            }
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: {
                errMsg = "SCAN_FAILED_INTERNAL_ERROR";
                break;
            }
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: {
                errMsg = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                break;
            }
        }

        return String.format(Locale.US, "%s = %d", errMsg, err);
    }

    /**
     * Fetches the adapter and LE scanner only while they are still null, so repeated calls keep
     * the first ones; without a Bluetooth service both fields stay unset.
     */
    public void initialize() {
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr != null) {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = mgr.getAdapter();
            }

            if (mBleScanner == null && mBluetoothAdapter != null) {
                mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }
    }

    /**
     * Starts a scan with one UUID filter per region, so only records for those UUIDs reach the
     * callback. Reporting begins one interval later. A scan already running is stopped first.
     */
    public void startRanging(List<RegionFilter> filters) {
        // Stopping first keeps at most one scan callback registered and removes a pending report,
        // so the report task is never posted twice.
        stopRanging();
        initialize();
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // A report delay of 0 delivers each result to onScanResult as it arrives rather than in
        // batches.
        builder.setReportDelay(0);

        // Callback type, match mode and match count can only be set from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, the scan is limited to legacy advertisements.
            builder.setLegacy(true);
        }

        // Stored before the scan starts because both the scan callback and the report task read
        // this list.
        regionFilters = filters;
        mScanCallback = new IBeaconScanCallback();

        // One scanner filter per region UUID; the callback compares UUIDs again, so only records
        // for region UUIDs are queued.
        List<ScanFilter> scanFilters = new ArrayList<>();
        for (RegionFilter f : regionFilters) {
            ScanFilter filter = IBeacon.generateScanFilter(f.getUuid());
            scanFilters.add(filter);
        }

        mBleScanner.startScan(scanFilters, builder.build(), mScanCallback);
        Log.i(TAG, "Scan started....");

        if (notifyTimer != null) {
            notifyTimer.cancel();
            notifyTimer = null;
        }
        // The first report comes one interval after the scan starts; the task keeps itself going
        // by reposting.
        notifyHandler.postDelayed(notifyTimerTask, scanReportInterval);
    }

    /**
     * Can be called when no scan is running: stopScan is skipped while the scanner or callback is
     * null, and removing an unposted task does nothing.
     */
    public void stopRanging() {
        Log.i(TAG, "Scan stopped!!!");
        if (mBleScanner != null && mScanCallback != null) {
            mBleScanner.stopScan(mScanCallback);
        }

        // Clearing the callback makes a second stop skip stopScan.
        mScanCallback = null;
        if (notifyHandler != null) {
            notifyHandler.removeCallbacks(notifyTimerTask);
        }
    }

    /**
     * Null notifiers are ignored.
     */
    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null) {
            rangeNotifiers.add(notifier);
        }
    }

    /**
     * Returns true only if the notifier was registered.
     */
    public boolean removeRangeNotifier(RangeNotifier notifier) {
        return rangeNotifiers.remove(notifier);
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    /**
     * Receives scan results; its single parser is reused for every result, so toBeaconData must be
     * read before the next parse overwrites it.
     */
    private class IBeaconScanCallback extends ScanCallback {
        private IBeacon parser;

        public IBeaconScanCallback() {
            super();

            parser = new IBeacon();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            boolean isIBeacon = parser.parseRecord(result);
            if (isIBeacon) {
                // Only ALL_MATCHES results are queued; first-match and match-lost results are just
                // logged.
                if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    // A record is queued once for each region whose UUID equals the parsed one.
                    for (RegionFilter f : regionFilters) {
                        if (f.getUuid().equals(parser.getUuid())) {
                            beaconQueue.offer(parser.toBeaconData());
                        }
                    }
                } else if (callbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
                    Log.d(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< ENTERED!!!");
                    //TODO: Report ENTER event to HwaBeacon
                } else if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> LEAVED!!!");
                    //TODO: Report LEAVE event to HwaBeacon
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            Log.d(TAG, "Entered onBatchScanResults######################################################");
            for (ScanResult result : results) {
                boolean isIBeacon = parser.parseRecord(result);
                if (isIBeacon) {
                    Log.d(TAG, parser.toString());

                    for (RegionFilter f : regionFilters) {
                        if (f.getUuid().equals(parser.getUuid())) {
                            beaconQueue.offer(parser.toBeaconData());
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, scanErrorToStr(errorCode));
        }
    }

    /**
     * Each run clears every region's list, moves the queued records into the regions with matching
     * UUIDs, notifies every notifier for every region, then reposts itself. Clearing first means a
     * report holds only records queued since the previous run; a region with no sightings is still
     * reported, with an empty list.
     */
    private class NotifyTimerTask implements Runnable {
        @Override
        public void run() {
            //Clear all filtered beacons
            for (RegionFilter f : regionFilters) {
                f.clearFilteredBeacons();
            }

            //Parse scanned beacons into categories
            while (!beaconQueue.isEmpty()) {
                BeaconData data = beaconQueue.poll();
                // Checked because poll returns null once the queue is empty.
                if (data != null) {
                    for (RegionFilter f : regionFilters) {
                        if (f.getUuid().equals(data.getUuid())) {
                            f.addBeacon(data);
                        }
                    }
                }
            }

            //Notify regions and beacons to all notifiers
            for (RegionFilter f : regionFilters) {
                for (RangeNotifier notifier : rangeNotifiers) {
                    // The notifier gets the region's own list, which the next run clears, so a
                    // notifier that keeps beacons past this call must copy them.
                    notifier.didRangeBeaconsInRegion(f.getFilteredBeacons(), f);
                }
            }

            // This repost keeps reports coming until stopRanging removes the task.
            notifyHandler.postDelayed(notifyTimerTask, scanReportInterval);
        }
    }
}
