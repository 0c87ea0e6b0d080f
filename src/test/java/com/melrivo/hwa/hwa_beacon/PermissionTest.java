/*
 * Tests the calls that need an Activity: permission requests, the Bluetooth enable prompt and the
 * settings screens. A permission reply is held until the test answers through the Activity
 * binding's onRequestPermissionsResult, and the enable flow waits for onActivityResult. So each
 * test plays the Activity's side by hand after the call, then checks the pending Reply.
 */
package com.melrivo.hwa.hwa_beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
  private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
  private static final int DENIED = PackageManager.PERMISSION_DENIED;

  /**
   * Plays the system's answer to the last permission request: every requested permission gets the
   * same grant code. On GRANTED the permissions are also granted to the application, so later
   * status checks see them. It also asserts that the request used HwaBeacon.REQUEST_CODE_LOCATION.
   */
  private static void answerPermissions(PluginHarness h, int grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(h.activity).getLastRequestedPermission();
    assertEquals(HwaBeacon.REQUEST_CODE_LOCATION, request.requestCode);
    int[] grants = new int[request.requestedPermissions.length];
    Arrays.fill(grants, grant);
    if (grant == GRANTED) {
      shadowOf(h.app).grantPermissions(request.requestedPermissions);
    }
    h.activityBinding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
  }

  @Test
  public void requestAuthorizationAnswersThroughTheActivityAndTheAuthStream() {
    PluginHarness h = new PluginHarness().withActivity();
    PluginHarness.Sink auth = h.listen("auth_event", null);
    assertEquals("DENIED", h.call("getAuthorizationStatus", null).value);

    PluginHarness.Reply denied = h.call("requestAuthorization", null);
    // The reply stays open until the permission result comes back.
    assertFalse(denied.answered);
    answerPermissions(h, DENIED);
    // A denial is answered with the error code Beacon rather than with false.
    assertEquals("Beacon", denied.errorCode);

    PluginHarness.Reply granted = h.call("requestAuthorization", null);
    answerPermissions(h, GRANTED);
    assertEquals(true, granted.value);
    // The auth stream gets one event per answer, in the order the answers came.
    assertEquals(Arrays.asList("DENIED", "ALLOWED"), auth.events);
    assertEquals("ALLOWED", h.call("getAuthorizationStatus", null).value);
  }

  @Test
  public void requestAuthorization2AsksForBluetoothPermissionsAndCompletes() {
    PluginHarness h = new PluginHarness().withActivity();
    PluginHarness.Reply reply = h.call("requestAuthorization2", null);
    // Index 1 of the requested array is expected to be BLUETOOTH_SCAN, so reordering the request
    // breaks this test.
    assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(h.activity).getLastRequestedPermission().requestedPermissions[1]);
    answerPermissions(h, GRANTED);
    assertEquals(true, reply.value);
  }

  @Test
  public void initializeAndCheckScanningEnablesBluetoothThenAnswers() {
    PluginHarness h = new PluginHarness().withActivity();
    // Location permission and the location service are set up first, so the disabled adapter is
    // all that holds up the call.
    shadowOf(h.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    adapter.disable();

    PluginHarness.Reply reply = h.call("initializeAndCheckScanning", null);
    ShadowActivity.IntentForResult enable = shadowOf(h.activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
    assertFalse(reply.answered);
    // The adapter is enabled before the result is delivered, as it would be after the user accepts
    // the prompt.
    adapter.enable();
    h.activityBinding.onActivityResult(enable.requestCode, Activity.RESULT_OK, null);
    assertEquals(true, reply.value);

    // With the adapter now on, a second call answers at once and starts no enable prompt.
    assertEquals(true, h.call("initializeAndCheckScanning", null).value);
    assertNull(shadowOf(h.activity).getNextStartedActivityForResult());
  }

  @Test
  public void settingsCallsOpenTheirScreens() {
    PluginHarness h = new PluginHarness().withActivity();
    BluetoothAdapter.getDefaultAdapter().disable();
    assertEquals(true, h.call("openBluetoothSettings", null).value);
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(h.activity).getNextStartedActivityForResult().intent.getAction());

    assertEquals(true, h.call("openLocationSettings", null).value);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(h.app).getNextStartedActivity().getAction());
  }
}
