/*
 * Tests plain method-channel calls on a harness with no Activity. It covers platform version and
 * location service checks, unknown methods, typed property storage, the report settings and the
 * logging switch. It also covers the registerWith path with a Registrar built by hand.
 */
package com.melrivo.hwa.hwa_beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

  @Test
  public void plainCallsAnswer() {
    PluginHarness h = new PluginHarness();
    assertEquals("robolectric robolectric Android 15", h.call("getPlatformVersion", null).value);
    assertEquals(true, h.call("initializeScanning", null).value);

    // Toggling the shadow LocationManager between calls shows that checkLocationService follows
    // the current setting.
    shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
    assertEquals(false, h.call("checkLocationService", null).value);
    shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    assertEquals(true, h.call("checkLocationService", null).value);

    // openApplicationSettings is expected to fall through to notImplemented, just like an unknown
    // name.
    assertTrue(h.call("openApplicationSettings", null).notImplemented);
    assertTrue(h.call("noSuchMethod", null).notImplemented);
  }

  @Test
  public void propsRoundTripByType() {
    PluginHarness h = new PluginHarness();
    // Each row pairs a property name with the reader for its type; an int that is written is read
    // back through readPropLong.
    String[][] writes = {{"n.long", "readPropLong"}, {"n.int", "readPropLong"}, {"n.str", "readPropString"},
        {"n.bool", "readPropBool"}, {"n.double", "readPropFloat"}};
    Object[] values = {1L << 40, 5, "text", true, 0.5};
    // Reads convert by type: the int 5 comes back as the long 5L, and the double 0.5 as the float
    // 0.5f. 1L << 40 is 1099511627776, which only fits in a long.
    Object[] expected = {1L << 40, 5L, "text", true, 0.5f};
    for (int i = 0; i < writes.length; i++) {
      assertEquals(true, h.call("writeProp", Map.of("name", writes[i][0], "value", values[i])).value);
      assertEquals(expected[i], h.call(writes[i][1], Map.of("name", writes[i][0])).value);
    }
    // For a name that was never written, the read answers defVal, with the int 7 coming back as
    // the long 7L.
    assertEquals(7L, h.call("readPropLong", Map.of("name", "n.none", "defVal", 7)).value);
    // A list value is refused with HWA_PROP.
    assertEquals("HWA_PROP", h.call("writeProp", Map.of("name", "n.list", "value", List.of(1))).errorCode);
  }

  @Test
  public void hlinkSettingsRoundTripAndRefuseMissingValues() {
    PluginHarness h = new PluginHarness();
    // The interval is 30 before any setter has run.
    assertEquals(30, h.call("getReportInterval", null).value);
    h.call("setEnableHlink", Map.of("enable", true));
    h.call("setUserToken", Map.of("token", "token-1"));
    h.call("setReportUrl", Map.of("url", "http://127.0.0.1/report"));
    h.call("setReportInterval", Map.of("interval", 5));
    h.call("setReportLocation", Map.of("location", true));
    assertEquals(true, h.call("getEnableHlink", null).value);
    assertEquals("token-1", h.call("getUserToken", null).value);
    assertEquals("http://127.0.0.1/report", h.call("getReportUrl", null).value);
    assertEquals(5, h.call("getReportInterval", null).value);
    assertEquals(true, h.call("getReportLocation", null).value);

    // Each of these setters, called with an empty map, answers HWA_PROP; setUserToken and
    // setReportUrl are not checked this way.
    for (String setter : new String[] {"setEnableHlink", "setReportInterval", "setReportLocation"}) {
      assertEquals(setter, "HWA_PROP", h.call(setter, Map.of()).errorCode);
    }
  }

  @Test
  public void loggingSwitchIsReadAtTheNextAttach() {
    PluginHarness h = new PluginHarness();
    assertFalse(HwaBeacon.get().logging);
    // The flag is stored as the property hlink.logging, and HwaBeacon.get().logging is only
    // checked again after a new plug-in attaches to the same binding, where the stored value is
    // read.
    assertEquals(true, h.call("writeProp", Map.of("name", "hlink.logging", "value", true)).value);
    new HwaBeaconPlugin().onAttachedToEngine(h.binding);
    assertTrue(HwaBeacon.get().logging);
  }

  @Test
  public void registerWithHandsTheRegistrarChannelsActivityAndResultListeners() {
    // registerWith does not go through PluginHarness, so the singleton is reset here by hand.
    ReflectionHelpers.setStaticField(HwaBeacon.class, "instance", null);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BinaryMessenger messenger = new BinaryMessenger();
    List<Object> listeners = new ArrayList<>();
    HwaBeaconPlugin.registerWith(new PluginRegistry.Registrar() {
      public Activity activity() {
        return activity;
      }

      public Context context() {
        return activity.getApplicationContext();
      }

      public BinaryMessenger messenger() {
        return messenger;
      }

      public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.add(listener);
        return this;
      }

      public PluginRegistry.Registrar addRequestPermissionsResultListener(
          PluginRegistry.RequestPermissionsResultListener listener) {
        listeners.add(listener);
        return this;
      }
    });

    assertSame(activity, HwaBeacon.get().getActivity());
    assertEquals(2, listeners.size());
    // Both kinds of listener are registered as the same object.
    assertSame(listeners.get(0), listeners.get(1));
    PluginHarness.Reply reply = new PluginHarness.Reply();
    // The channel answers on the Registrar's messenger with the default interval of 30.
    messenger.invokeMethod(PluginHarness.CHANNEL + "beacon", "getReportInterval", null, reply);
    assertEquals(30, reply.value);
  }
}
