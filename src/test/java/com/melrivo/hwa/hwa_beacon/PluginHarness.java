/*
 * Stands in for the Flutter engine in tests. Construction clears HwaBeacon's static instance and
 * attaches a new plug-in, so each harness works on a fresh singleton; withActivity adds an
 * Activity binding on top. call and listen reach channels under the shared prefix and return
 * recorders that fill in as the plug-in answers. A test therefore checks them after the call, or
 * after idling the looper.
 */
package com.melrivo.hwa.hwa_beacon;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The engine's part for the tests: attaches a new plug-in to a fresh HwaBeacon and an Activity. */
public class PluginHarness {
  /**
   * The prefix of every channel name: the method channel is CHANNEL + beacon, and each event
   * stream is CHANNEL + its own name.
   */
  static final String CHANNEL = "com.melrivo.hwa.hwa_beacon/";

  final Application app = RuntimeEnvironment.getApplication();
  final BinaryMessenger messenger = new BinaryMessenger();
  final HwaBeaconPlugin plugin = new HwaBeaconPlugin();
  final FlutterPluginBinding binding = new FlutterPluginBinding(app, messenger);
  Activity activity;
  ActivityPluginBinding activityBinding;

  PluginHarness() {
    // Resets the singleton before attaching; without this, state written by an earlier test would
    // carry over.
    ReflectionHelpers.setStaticField(HwaBeacon.class, "instance", null);
    plugin.onAttachedToEngine(binding);
  }

  PluginHarness withActivity() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    activityBinding = new ActivityPluginBinding(activity);
    plugin.onAttachedToActivity(activityBinding);
    return this;
  }

  /** What the radio hears from an iBeacon: a flags structure, then Apple's manufacturer data. */
  public static ScanResult sighting(UUID uuid, int major, int minor, int txPower, int rssi) {
    // The buffer is 30 bytes: 9 header bytes, 16 for the UUID as two longs, 2 each for major and
    // minor, and 1 for txPower. ByteBuffer's big-endian order writes the UUID and the ids most
    // significant byte first, and the casts to short keep only the low 16 bits of major and minor.
    ByteBuffer adv = ByteBuffer.allocate(30)
        .put(new byte[] {2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
        .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
        .putShort((short) major).putShort((short) minor).put((byte) txPower);
    // The fixed device address is what the tests read back as macAddress; the timestamp is zero.
    return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
        ScanRecord.parseFromBytes(adv.array()), rssi, 0L);
  }

  Reply call(String method, Object arguments) {
    Reply reply = new Reply();
    messenger.invokeMethod(CHANNEL + "beacon", method, arguments, reply);
    return reply;
  }

  Sink listen(String event, Object arguments) {
    Sink sink = new Sink();
    messenger.listen(CHANNEL + event, arguments, sink);
    return sink;
  }

  /** What a method call answered: a success value, an error code, or notImplemented. */
  static class Reply implements MethodChannel.Result {
    /**
     * Tells a test whether any callback has run yet, which matters for calls held open until an
     * Activity result arrives.
     */
    boolean answered;
    Object value;
    String errorCode;
    boolean notImplemented;

    @Override
    public void success(Object result) {
      answered = true;
      value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
      answered = true;
      errorCode = code;
    }

    @Override
    public void notImplemented() {
      answered = true;
      notImplemented = true;
    }
  }

  /** The events of a stream, with "error:CODE" for an error event. */
  static class Sink implements EventChannel.EventSink {
    final List<Object> events = new ArrayList<>();

    @Override
    public void success(Object event) {
      events.add(event);
    }

    @Override
    public void error(String code, String message, Object details) {
      events.add("error:" + code);
    }
  }
}
