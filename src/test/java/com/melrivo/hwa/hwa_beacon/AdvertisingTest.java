/*
 * Tests advertising through the method channel on Robolectric's Bluetooth stack. With BLE reported
 * present, startAdvertising puts one advertisement on the shadow advertiser and sends true on
 * beacon_event, and stopAdvertising takes it down. Without BLE the call still answers true but
 * nothing goes on the air. Detaching the plug-in stops advertising and leaves the channel without
 * a handler.
 */
package com.melrivo.hwa.hwa_beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.melrivo.hwa.hwa_beacon.base.IBeacon;
import com.melrivo.hwa.hwa_beacon.base.IBeaconTransmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
  /**
   * The fields to advertise. The txPower of -59 is expected in the payload as the byte C5, since
   * 256 - 59 = 197 = 0xC5, and the UUID appears upper-case without dashes.
   */
  private static final Map<String, Object> BEACON = Map.of("uuid", "4152e1c1-42ad-4e32-b482-20011e555644",
      "majorId", 0x1234, "minorId", 0x5678, "txPower", -59);

  private final PluginHarness h = new PluginHarness();

  /**
   * Turns on the BLE feature and enables the default adapter before the advertiser is fetched, so
   * isTxSupported answers SUPPORTED; a test that skips this sees NOT_SUPPORTED_BLE instead.
   */
  private ShadowBluetoothLeAdvertiser withBle() {
    shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    adapter.enable();
    return shadowOf(adapter.getBluetoothLeAdvertiser());
  }

  @Test
  public void startAdvertisingPutsTheIBeaconOnTheAirUntilStopped() {
    ShadowBluetoothLeAdvertiser advertiser = withBle();
    assertEquals(IBeaconTransmitter.SUPPORTED, h.call("isTxSupported", null).value);
    PluginHarness.Sink sink = h.listen("beacon_event", null);
    assertEquals(true, h.call("startAdvertising", BEACON).value);
    // Runs the queued main-looper tasks so that anything posted for the start reaches the sink
    // before the asserts.
    ShadowLooper.idleMainLooper();

    assertEquals(1, sink.events.size());
    assertEquals(true, sink.events.get(0));
    assertEquals("0215" + "4152E1C142AD4E32B48220011E555644" + "1234" + "5678" + "C5",
        IBeacon.bytesToHex(advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x004C)));
    assertEquals(true, h.call("isAdvertising", null).value);
    // A second start while advertising is expected to leave the request count at one.
    h.call("startAdvertising", BEACON);
    assertEquals(1, advertiser.getAdvertisementRequestCount());

    assertEquals(true, h.call("stopAdvertising", null).value);
    assertEquals(false, h.call("isAdvertising", null).value);
    assertEquals(0, advertiser.getAdvertisementRequestCount());
  }

  @Test
  public void withoutBleNothingIsAdvertised() {
    assertEquals(IBeaconTransmitter.NOT_SUPPORTED_BLE, h.call("isTxSupported", null).value);
    PluginHarness.Sink sink = h.listen("beacon_event", null);
    assertEquals(true, h.call("startAdvertising", BEACON).value);
    ShadowLooper.idleMainLooper();
    assertTrue(sink.events.isEmpty());
    assertEquals(false, h.call("isAdvertising", null).value);
  }

  @Test
  public void detachingFromTheEngineStopsAdvertisingAndUnsetsTheHandlers() {
    ShadowBluetoothLeAdvertiser advertiser = withBle();
    h.call("startAdvertising", BEACON);
    h.plugin.onDetachedFromEngine(h.binding);
    assertFalse(HwaBeacon.get().isAdvertising());
    assertEquals(0, advertiser.getAdvertisementRequestCount());
    // After detaching, the channel no longer has a handler, so the call falls through to
    // notImplemented.
    assertTrue(h.call("isAdvertising", null).notImplemented);
  }
}
