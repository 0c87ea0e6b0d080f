/*
 * Turns scan results delivered by broadcast, from a scan started with a PendingIntent, into region
 * enter and exit events. Each result that parses as an iBeacon becomes a one-beacon RegionFilter,
 * sent to HwaBeacon's monitor when there is one and otherwise to its MonitorNotifier. First-match
 * and match-lost deliveries map directly to enter and exit; all-matches deliveries use static
 * timing fields, kept across broadcasts for the life of the process, to produce one enter, one
 * exit and a later reset.
 */
package com.melrivo.hwa.hwa_beacon.base;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melrivo.hwa.hwa_beacon.HwaBeacon;

import java.util.ArrayList;
import java.util.Date;

public class PendingIntentReceiver extends BroadcastReceiver {
    private final static String TAG = "Hwa.PendingIntent";
    public final static String ACTION = "com.melrivo.hwa.hwa_beacon.ACTION_FOUND";
    /**
     * Shared by every broadcast; only the all-matches path reads or changes these.
     */
    private static boolean beaconDetected = false;
    private static long detectedTime = 0;
    private static long exitedTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // These scan extras are only delivered from Android O on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // -1 marks a broadcast without a callback type, which is ignored.
        int cbType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        if (cbType == -1) {
            return;
        }

        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        IBeacon parser = new IBeacon();

        if (results == null) {
            return;
        }

        for (ScanResult ret : results) {
            boolean isIBeacon = parser.parseRecord(ret);
            // The region has a fixed id and holds a copy of the beacon just parsed.
            final RegionFilter region = new RegionFilter("com.melrivo.hwa", parser);
            IBeaconMonitor monitor = HwaBeacon.get().getBeaconMonitor();
            if (isIBeacon) {
                if (cbType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
                    if (monitor != null) {
                        monitor.notifyBeaconEntered(region);
                    } else {
                        MonitorNotifier notifier = HwaBeacon.get().getMonitorEventReceiver();
                        if (notifier != null) {
                            notifier.didEnterRegion(region);
                        }

                        // On a first match with no monitor, the beacon is also passed to
                        // HwaLinkReport; no other path reports it.
                        HwaLinkReport report = new HwaLinkReport();
                        report.report(parser);
                    }
                } else if (cbType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    if (monitor != null) {
                        monitor.notifyBeaconLeaved(region);
                    } else {
                        MonitorNotifier notifier = HwaBeacon.get().getMonitorEventReceiver();
                        if (notifier != null) {
                            notifier.didExitRegion(region);
                        }
                    }
                } else if (cbType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    // The first sighting reports an enter and records its time.
                    if (!beaconDetected) {
                        beaconDetected = true;
                        detectedTime = (new Date()).getTime();
                        if (monitor != null) {
                            monitor.notifyBeaconEntered(region);
                        } else {
                            MonitorNotifier notifier = HwaBeacon.get().getMonitorEventReceiver();
                            if (notifier != null) {
                                notifier.didEnterRegion(region);
                            }
                        }
                    } else {
                        long currTime = (new Date()).getTime();
                        // Times are in milliseconds: more than 10 s after the enter, one exit is
                        // reported; a sighting more than 70 s after that exit resets the state.
                        if (exitedTime == 0 && currTime - detectedTime > 10000) {
                            exitedTime = currTime;
                            if (monitor != null) {
                                monitor.notifyBeaconLeaved(region);
                            } else {
                                MonitorNotifier notifier = HwaBeacon.get().getMonitorEventReceiver();
                                if (notifier != null) {
                                    notifier.didExitRegion(region);
                                }
                            }

                            // After the exit, exitedTime is nonzero, so this branch is not taken
                            // again until the reset. Example: enter at 0 s, a sighting at 12 s
                            // reports exit, one at 50 s does nothing, one at 90 s is 78 s after
                            // the exit and resets, and the next sighting reports an enter again.
                            detectedTime = currTime;
                        } else if (currTime - exitedTime > 70000L && exitedTime > 0) {
                            //Over 70 seconds since the last exit,
                            //change status to not-detected
                            beaconDetected = false;
                            // The resetting sighting itself reports nothing.
                            exitedTime = 0;
                        }
                    }
                }
            }
        }
    }
}
