/*
 * Tests the background path, where PendingIntentReceiver gets scan results by broadcast and
 * HwaBeacon has only the application context. Each test resets the singleton,
 * PendingIntentReceiver's static timing fields and HwaLinkReport's sent map. It then starts a
 * local HTTP server on a free port to serve as the report URL, and records the enter, exit and
 * state calls of a registered MonitorNotifier. Broadcasts carry scan extras as the scanner would,
 * and the looper is idled so the receiver has run before the checks.
 */
package com.melrivo.hwa.hwa_beacon.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.melrivo.hwa.hwa_beacon.HwaBeacon;
import com.melrivo.hwa.hwa_beacon.PluginHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app in the background: HwaBeacon given the context alone, no plug-in attached. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReportTest {
  private static final UUID UUID_B = UUID.fromString("d14ccca1-59d7-452c-91be-295dfb64ee7e");
  private final Application app = RuntimeEnvironment.getApplication();
  private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
  private final List<String> events = new ArrayList<>();
  private HttpServer server;

  @Before
  public void startInBackground() throws Exception {
    // These statics outlive a single test; without clearing them, the detection state and sent
    // reports of an earlier test would change the outcome.
    ReflectionHelpers.setStaticField(HwaBeacon.class, "instance", null);
    ReflectionHelpers.setStaticField(PendingIntentReceiver.class, "beaconDetected", false);
    ReflectionHelpers.setStaticField(PendingIntentReceiver.class, "exitedTime", 0L);
    ReflectionHelpers.<Map<?, ?>>getStaticField(HwaLinkReport.class, "sentMap").clear();
    // Port 0 lets the system pick a free port, which is read back below to build the report URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/report", exchange -> {
      // Each request is recorded on one line as method, query and x-authorization header, so the
      // tests can check it with startsWith, contains and endsWith.
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery()
          + " " + exchange.getRequestHeaders().getFirst("x-authorization"));
      byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();

    HwaBeacon beacon = HwaBeacon.get();
    // init is given the application context alone, with no Activity.
    beacon.init(app, false);
    beacon.setReportUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
    beacon.setUserToken("token-1");
    beacon.registerMonitorEventReceiver(new MonitorNotifier() {
      @Override
      public void didEnterRegion(RegionFilter region) {
        events.add("enter " + region.getFilteredBeacons().get(0).getMajorId());
      }

      @Override
      public void didExitRegion(RegionFilter region) {
        events.add("exit " + region.getFilteredBeacons().get(0).getMajorId());
      }

      @Override
      public void didDetermineStateForRegion(int state, RegionFilter region) {
        events.add("state " + state);
      }
    });
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private void broadcast(int callbackType, ScanResult result) {
    ArrayList<ScanResult> results = new ArrayList<>();
    results.add(result);
    // The intent is addressed to PendingIntentReceiver by class and by ACTION, as a scan
    // PendingIntent would be.
    app.sendBroadcast(new Intent(app, PendingIntentReceiver.class).setAction(PendingIntentReceiver.ACTION)
        .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, callbackType)
        .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void firstMatchTellsTheReceiverAndReportsOncePerInterval() throws Exception {
    HwaBeacon.get().setEnableHlink(true);
    broadcast(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, PluginHarness.sighting(UUID_B, 0x12, 0x3420, -59, -70));
    // The request arrives on the server's thread, so the queue is polled with a wait of up to five
    // seconds.
    String request = requests.poll(5, TimeUnit.SECONDS);
    assertTrue(request, request.startsWith("GET uid=4660&time="));
    // The query carries the sighting's RSSI of -70 and its txPower of -59.
    assertTrue(request, request.contains("&rssi=-70&mp=-59&"));
    // The token set in setup goes out as a Bearer header.
    assertTrue(request, request.endsWith(" Bearer token-1"));

    broadcast(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, PluginHarness.sighting(UUID_B, 0x12, 0x3420, -59, -60));
    broadcast(ScanSettings.CALLBACK_TYPE_MATCH_LOST, PluginHarness.sighting(UUID_B, 0x12, 0x3420, -59, -60));
    // Majors print in decimal, so 0x12 is 18. A second first match within the interval still calls
    // didEnterRegion, but the poll below shows it sends no new report.
    assertEquals(List.of("enter 18", "enter 18", "exit 18"), events);
    assertNull(requests.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void nothingIsReportedWithHlinkDisabled() throws Exception {
    // setEnableHlink is not called here, so the enter event fires but no report is sent; 0x13
    // prints as 19.
    broadcast(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, PluginHarness.sighting(UUID_B, 0x13, 0x0100, -59, -70));
    assertEquals(List.of("enter 19"), events);
    assertNull(requests.poll(1, TimeUnit.SECONDS));
  }

  /**
   * Moves one of PendingIntentReceiver's static millisecond clocks back, which the receiver sees
   * as that much time having passed.
   */
  private static void moveBack(String clock, long millis) {
    long time = ReflectionHelpers.getStaticField(PendingIntentReceiver.class, clock);
    ReflectionHelpers.setStaticField(PendingIntentReceiver.class, clock, time - millis);
  }

  @Test
  public void allMatchesEntersOnceExitsOnceAfterTenSecondsAndEntersAgainSeventySecondsLater() {
    ScanResult sighting = PluginHarness.sighting(UUID_B, 1, 0, -59, -70);
    // The second all-matches sighting right after the first adds no event; only the first one
    // enters.
    broadcast(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
    broadcast(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
    assertEquals(List.of("enter 1"), events);
    // 10001 ms is just over ten seconds since the last detection, so the next sighting is treated
    // as an exit.
    moveBack("detectedTime", 10001);
    broadcast(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
    assertEquals(List.of("enter 1", "exit 1"), events);

    // With both clocks moved back 10001 ms, a sighting ten seconds after the exit does not enter
    // again.
    moveBack("detectedTime", 10001);
    moveBack("exitedTime", 10001);
    broadcast(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
    assertEquals(List.of("enter 1", "exit 1"), events);
    // exitedTime is now 70001 ms back in total, past seventy seconds, so the next sighting enters
    // once and the one after it adds nothing.
    moveBack("exitedTime", 60000);
    broadcast(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
    broadcast(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
    assertEquals(List.of("enter 1", "exit 1", "enter 1"), events);
  }
}
