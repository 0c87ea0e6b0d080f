/*
 * Tests run under Robolectric, so Android's Bluetooth, scan-record and broadcast classes work on
 * the plain JVM. They fix the beacon code's rules: which manufacturer records parse as an iBeacon,
 * a scan filter keyed on the UUID alone, a send throttle per id and flag, the two-branch distance
 * formula with its two-decimal text, and the boot receiver's log.
 */
package com.melrivo.hwa.hwa_beacon.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.melrivo.hwa.hwa_beacon.PluginHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Same UUID as UUID_A, upper-case without dashes, the form bytesToHex returns.
   */
  private static final String UUID_HEX = "4152E1C142AD4E32B48220011E555644";
  private static final UUID UUID_A = UUID.fromString("4152e1c1-42ad-4e32-b482-20011e555644");

  private static IBeacon parse(String hex) {
    IBeacon parser = new IBeacon();
    ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
        ScanRecord.parseFromBytes(IBeacon.hexToBytes(hex)), -61, 0L);
    // Null marks a record that parseRecord refused.
    return parser.parseRecord(result) ? parser : null;
  }

  @Test
  public void parseRecordSkipsOtherStructuresAndRefusesOtherCompanies() {
    // flags, a name, Apple data of another type, then the iBeacon
    IBeacon beacon = parse("020106" + "0409414243" + "07FF4C001002AABB" + "1AFF4C000215" + UUID_HEX + "00070009C5");
    // Length 0x1A (26) covers type, company, the 0215 prefix, 16 UUID bytes, major, minor and
    // power; 0xC5 read as a signed byte is -59.
    assertEquals(UUID_A, beacon.getUuid());
    assertEquals(7, beacon.getMajor());
    assertEquals(9, beacon.getMinor());
    assertEquals(-59, beacon.getTxPower());
    assertEquals(-61, beacon.getRssi());
    assertEquals("00:11:22:33:44:55", beacon.getAddress());

    // The same beacon bytes under company 0x0075 are refused, as is Apple data whose type is not
    // 0215.
    assertEquals(null, parse("020106" + "1AFF75000215" + UUID_HEX + "00070009C5"));
    assertEquals(null, parse("020106" + "07FF4C001002AABB"));
  }

  @Test
  public void scanFilterMatchesTheUuidAlone() {
    ScanFilter filter = IBeacon.generateScanFilter(UUID_A);
    assertEquals(0x004C, filter.getManufacturerId());
    // Major, minor and power are five zero bytes, and their zero mask makes them don't-care; FF00
    // checks the 0x02 byte but not 0x15.
    assertEquals("0215" + UUID_HEX + "0000000000", IBeacon.bytesToHex(filter.getManufacturerData()));
    assertEquals("FF00" + "FF".repeat(16) + "0000000000", IBeacon.bytesToHex(filter.getManufacturerDataMask()));
    assertTrue(filter.matches(PluginHarness.sighting(UUID_A, 3, 4, -50, -60)));
    assertFalse(filter.matches(PluginHarness.sighting(UUID.randomUUID(), 3, 4, -50, -60)));
  }

  @Test
  public void reportThrottleKeepsOneKeyPerIdAndFlag() {
    // sentMap is static, so sends from earlier tests would otherwise count against these keys.
    ReflectionHelpers.<Map<?, ?>>getStaticField(HwaLinkReport.class, "sentMap").clear();
    HwaLinkReport report = new HwaLinkReport();
    long t = 1_000_000L;
    assertTrue(report.enoughToSend(4660, true, t, 30));
    assertFalse(report.enoughToSend(4660, true, t + 30_000, 30));
    assertTrue(report.enoughToSend(4660, false, t + 1_000, 30));
    assertTrue(report.enoughToSend(4661, true, t + 1_000, 30));
    // Refused at t+30_000 but accepted at t+30_001, so the gap must exceed 30,000, and the refused
    // call did not restart the window.
    assertTrue(report.enoughToSend(4660, true, t + 30_001, 30));
  }

  @Test
  public void distanceUsesTheTwoFormulasEitherSideOfRatioOne() {
    SimpleDistanceCalculator calculator = new SimpleDistanceCalculator();
    assertEquals(-1.0, calculator.calculateDistance(-59, 0), 0);
    // -50/-59 ≈ 0.847 is below one, so the power law gives 0.847^10 ≈ 0.19; -70 gives ≈ 1.186, and
    // the fitted curve gives ≈ 3.47.
    assertEquals(Math.pow(50.0 / 59, 10), calculator.calculateDistance(-59, -50), 1e-9);
    assertEquals(0.89976 * Math.pow(70.0 / 59, 7.7095) + 0.111, calculator.calculateDistance(-59, -70), 1e-9);

    BeaconData data = new BeaconData(UUID_A, 1, 2, -59);
    // Before any setRssi the text equals calculateDistance(-59, 0), the -1 returned for rssi 0.
    assertEquals("-1.00", data.toMap().get("accuracy"));
    data.setRssi(-50);
    assertEquals("0.19", data.toMap().get("accuracy"));
    data.setRssi(-70);
    assertEquals("3.47", data.toMap().get("accuracy"));
  }

  @Test
  public void startupReceiverAnswersBootCompleted() {
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The broadcast is queued on the main looper; idling it runs the receiver before its log is
    // counted.
    ShadowLooper.idleMainLooper();
    assertEquals(1, ShadowLog.getLogsForTag("Hwa.StartupReceiver").size());
  }
}
