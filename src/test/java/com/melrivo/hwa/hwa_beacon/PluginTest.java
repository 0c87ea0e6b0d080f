package com.melrivo.hwa.hwa_beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

  @Test
  public void loggingSwitchIsReadAtTheNextAttach() {
    PluginHarness h = new PluginHarness();
    assertFalse(HwaBeacon.get().logging);
    assertEquals(true, h.call("writeProp", Map.of("name", "hlink.logging", "value", true)).value);
    new HwaBeaconPlugin().onAttachedToEngine(h.binding);
    assertTrue(HwaBeacon.get().logging);
  }
}
