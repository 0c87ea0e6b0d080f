/*
 * Drives the plug-in end to end without a device: it attaches the plug-in to an engine binding
 * over a messenger, attaches a Robolectric-built Activity, then sends a fixed list of method calls
 * on the beacon channel and prints whatever each call answers. The calls go out in order, so
 * setReportUrl has been answered before getReportUrl reads the value back.
 */
package com.melrivo.hwa.hwa_beacon;

import android.app.Activity;
import android.app.Application;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Does the Flutter engine's part, with Robolectric as Android: attaches the plug-in, attaches an
 * Activity, then sends method calls as the Dart side would and prints each with its reply.
 * Run it with: mvn -q test -Dtest=HwaBeaconExample
 */
@RunWith(RobolectricTestRunner.class)
public class HwaBeaconExample {

  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    BinaryMessenger messenger = new BinaryMessenger();
    HwaBeaconPlugin plugin = new HwaBeaconPlugin();
    // The engine binding comes first, because the channel handlers that the calls below reach are
    // set up from it; the Activity binding is only added afterwards.
    plugin.onAttachedToEngine(new FlutterPluginBinding(app, messenger));
    // setup() takes the Activity through its create, start and resume steps, so the plug-in is
    // handed an Activity that is already running.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin.onAttachedToActivity(new ActivityPluginBinding(activity));

    call(messenger, "getPlatformVersion", null);
    call(messenger, "getBluetoothState", null);
    call(messenger, "isTxSupported", null);
    // Stores the URL that the getReportUrl call two lines down reads back.
    call(messenger, "setReportUrl", Collections.singletonMap("url", "http://127.0.0.1:8080/report"));
    call(messenger, "getReportUrl", null);
    call(messenger, "getReportInterval", null);
  }

  private static void call(BinaryMessenger messenger, String method, Object arguments) {
    // Every call goes to the one beacon channel name, and the anonymous Result prints a line
    // labelled with the method and its arguments for whichever of its three callbacks the handler
    // invokes.
    messenger.invokeMethod("com.melrivo.hwa.hwa_beacon/beacon", method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println(method + "(" + arguments + ") -> " + result);
      }

      @Override
      public void error(String code, String message, Object details) {
        System.out.println(method + "(" + arguments + ") -> error " + code + ": " + message);
      }

      @Override
      public void notImplemented() {
        System.out.println(method + "(" + arguments + ") -> not implemented");
      }
    });
  }
}
