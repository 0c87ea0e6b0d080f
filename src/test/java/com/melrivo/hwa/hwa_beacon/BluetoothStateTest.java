/*
 * Checks Bluetooth state reporting. ACTION_STATE_CHANGED broadcasts reach the state_event stream
 * as state names until the stream is cancelled, and getBluetoothState reads the default adapter's
 * current state.
 */
package com.melrivo.hwa.hwa_beacon;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateTest {

  /**
   * Sends the state broadcast through the application and idles the main looper, so the registered
   * receiver has run before the caller checks the events.
   */
  private static void broadcastState(PluginHarness h, int state) {
    h.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void stateStreamSendsEachChangeUntilCancelled() {
    PluginHarness h = new PluginHarness();
    PluginHarness.Sink sink = h.listen("state_event", null);
    broadcastState(h, BluetoothAdapter.STATE_OFF);
    broadcastState(h, BluetoothAdapter.STATE_TURNING_ON);
    broadcastState(h, BluetoothAdapter.STATE_ON);
    broadcastState(h, BluetoothAdapter.STATE_TURNING_OFF);
    // After cancelling, the STATE_OFF broadcast that follows must add nothing, so the list holds
    // exactly the four earlier states.
    h.messenger.cancel(PluginHarness.CHANNEL + "state_event", null);
    broadcastState(h, BluetoothAdapter.STATE_OFF);
    assertEquals(Arrays.asList("STATE_OFF", "STATE_TURNING_ON", "STATE_ON", "STATE_TURNING_OFF"), sink.events);
  }

  @Test
  public void getBluetoothStateFollowsTheAdapter() {
    PluginHarness h = new PluginHarness();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    adapter.disable();
    assertEquals("STATE_OFF", h.call("getBluetoothState", null).value);
    adapter.enable();
    assertEquals("STATE_ON", h.call("getBluetoothState", null).value);
  }
}
