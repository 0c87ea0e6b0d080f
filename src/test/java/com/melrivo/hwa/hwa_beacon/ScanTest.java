/*
 * Tests ranging and monitoring against Robolectric's shadow BLE scanner. Regions are passed as the
 * arguments of the ranging_event and monitoring_event streams, so each stream is listened to
 * before the matching start call. Ranging uses a ScanCallback and sends one batch per second.
 * Monitoring uses a PendingIntent scan, whose first-match and match-lost deliveries become enter
 * and exit events.
 */
package com.melrivo.hwa.hwa_beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.melrivo.hwa.hwa_beacon.base.IBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  static final UUID UUID_A = UUID.fromString("4152e1c1-42ad-4e32-b482-20011e555644");
  /**
   * One region, home, keyed by UUID_A; the tests expect the reported region to carry the major of
   * the beacon that was seen.
   */
  private static final List<Map<String, Object>> REGIONS = Collections.singletonList(
      Map.of("identifier", "home", "proximityUUID", UUID_A.toString()));

  private PluginHarness h;
  private ShadowBluetoothLeScanner scanner;

  @Before
  public void attach() {
    h = new PluginHarness().withActivity();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    adapter.enable();
    scanner = shadowOf(adapter.getBluetoothLeScanner());
  }

  @Test
  public void rangingReportsMatchingBeaconsEverySecondUntilStopped() {
    // Listening first hands REGIONS to the plug-in, and a later startRanging with null arguments
    // ranges over them.
    PluginHarness.Sink sink = h.listen("ranging_event", REGIONS);
    // Starting twice is expected to answer true again.
    h.call("startRanging", null);
    assertEquals(true, h.call("startRanging", null).value);
    ScanCallback callback = scanner.getScanCallbacks().iterator().next();
    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, PluginHarness.sighting(UUID_A, 7, 9, -59, -65));
    // A beacon with a random UUID falls outside the region and must not appear in the batch.
    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
        PluginHarness.sighting(UUID.randomUUID(), 1, 1, -59, -65));
    // Moving the main looper forward by one second fires the first batch.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

    assertEquals(1, sink.events.size());
    Map<?, ?> event = (Map<?, ?>) sink.events.get(0);
    Map<?, ?> region = (Map<?, ?>) event.get("region");
    assertEquals("home", region.get("identifier"));
    assertEquals(7, region.get("major"));
    List<?> beacons = (List<?>) event.get("beacons");
    assertEquals(1, beacons.size());
    Map<?, ?> beacon = (Map<?, ?>) beacons.get(0);
    // The UUID comes back upper-case.
    assertEquals(UUID_A.toString().toUpperCase(), beacon.get("proximityUUID"));
    assertEquals(9, beacon.get("minor"));
    assertEquals(-65, beacon.get("rssi"));
    assertEquals("00:11:22:33:44:55", beacon.get("macAddress"));

    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // A second later the batch is empty, so a sighting is not repeated in later batches.
    assertEquals(Collections.emptyList(), ((Map<?, ?>) sink.events.get(1)).get("beacons"));

    assertEquals(true, h.call("stopRanging", null).value);
    assertTrue(scanner.getScanCallbacks().isEmpty());
    // Three more seconds after stopRanging add no events, so the count stays at two.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    assertEquals(2, sink.events.size());
  }

  @Test
  public void rangingNeedsRegionsAsAList() {
    // Without listened regions, startRanging answers HWA_REGION. A region argument that is not a
    // list makes listen send the single error event Beacon at once.
    assertEquals("HWA_REGION", h.call("startRanging", null).errorCode);
    assertEquals(Collections.singletonList("error:Beacon"), h.listen("ranging_event", "home").events);
    assertEquals(Collections.singletonList("error:Beacon"), h.listen("monitoring_event", 1).events);
  }

  private void deliver(PendingIntent scan, int callbackType) throws PendingIntent.CanceledException {
    ArrayList<android.bluetooth.le.ScanResult> results = new ArrayList<>();
    // A beacon under UUID_A with major 0x12 (18) and minor 0x3420.
    results.add(PluginHarness.sighting(UUID_A, 0x12, 0x3420, -59, -70));
    // Sends the scan's PendingIntent the extras the Android scanner would add: the callback type
    // and the list of results.
    scan.send(h.app, 0, new Intent()
        .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, callbackType)
        .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void monitoringTurnsFirstMatchAndMatchLostIntoEnterAndExit() throws Exception {
    PluginHarness.Sink sink = h.listen("monitoring_event", REGIONS);
    assertEquals(true, h.call("startMonitoring", null).value);
    ShadowBluetoothLeScanner.ScanParams params = scanner.getActiveScans().iterator().next();
    // The scan filter is expected to be exactly the one that IBeacon.generateScanFilter builds for
    // UUID_A.
    assertEquals(List.of(IBeacon.generateScanFilter(UUID_A)), params.scanFilters());
    PendingIntent scan = params.pendingIntent();

    deliver(scan, ScanSettings.CALLBACK_TYPE_FIRST_MATCH);
    deliver(scan, ScanSettings.CALLBACK_TYPE_MATCH_LOST);
    // Each delivery adds two events: the enter or exit, then the state INSIDE or OUTSIDE.
    assertEquals(4, sink.events.size());
    String[][] expected = {{"didEnterRegion", null}, {"didDetermineStateForRegion", "INSIDE"},
        {"didExitRegion", null}, {"didDetermineStateForRegion", "OUTSIDE"}};
    for (int i = 0; i < 4; i++) {
      Map<?, ?> event = (Map<?, ?>) sink.events.get(i);
      assertEquals(expected[i][0], event.get("event"));
      assertEquals(expected[i][1], event.get("state"));
      assertEquals(0x12, ((Map<?, ?>) event.get("region")).get("major"));
    }

    assertEquals(true, h.call("stopMonitoring", null).value);
    assertTrue(scanner.getActiveScans().isEmpty());
  }

  @Test
  public void closeStopsRangingAndMonitoring() {
    h.listen("ranging_event", REGIONS);
    h.listen("monitoring_event", REGIONS);
    h.call("startRanging", null);
    h.call("startMonitoring", null);
    // Ranging and monitoring each add one active scan.
    assertEquals(2, scanner.getActiveScans().size());

    // One close call stops both kinds of scan.
    assertEquals(true, h.call("close", null).value);
    assertTrue(scanner.getScanCallbacks().isEmpty());
    assertTrue(scanner.getActiveScans().isEmpty());
  }
}
