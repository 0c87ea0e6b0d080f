/*
 * Reports beacon sightings to a remote HTTP endpoint, at most once per beacon per configured
 * interval. report checks the enable switch, derives an id and a uid/rid kind from major and
 * minor, and consults enoughToSend against a static map of last-send times. It then hands the
 * beacon to ReportTask, which builds a GET URL with time, signal and optional location and sends
 * it off the main thread. Settings, token and location all come from HwaBeacon.get().
 */
package com.melrivo.hwa.hwa_beacon.base;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.melrivo.hwa.hwa_beacon.HwaBeacon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class HwaLinkReport {
    private static final String TAG = "HwaLink";

    /**
     * Uses only the first beacon passed to execute and returns true unless some step throws; the
     * callbacks below only defer to AsyncTask.
     */
    public static class ReportTask extends AsyncTask<IBeacon, Long, Boolean> {

        @Override
        protected Boolean doInBackground(IBeacon... values) {
            IBeacon bcon = values[0];

            HttpURLConnection conn = null;

            String url = HwaBeacon.get().getReportUrl();

            // Packs the 16-bit major above the high byte of minor. Major 0x0012 with minor 0x3420
            // gives 0x1234 (4660), and bit 0x20 of minor, set in this example, marks the id as a
            // uid rather than an rid.
            long id = (bcon.getMajor() << 8) + (bcon.getMinor() >> 8);
            boolean isUid = ((bcon.getMinor() & 32) != 0);
            long time = (new Date()).getTime();

            Location loc = null;
            double longitude, latitude, accuracy;
            longitude = latitude = accuracy = 0.0;
            // Longitude, latitude and accuracy stay 0.0 when location reporting is off or no fix
            // is available.
            if (HwaBeacon.get().getReportLocation()) {
                loc = HwaBeacon.get().getCurrentLocation();
                if (loc != null) {
                    longitude = loc.getLongitude();
                    latitude = loc.getLatitude();
                    accuracy = loc.getAccuracy();
                }
            }

            if (isUid) {
                url = String.format(Locale.US, "%s?uid=%d&time=%d&rssi=%d&mp=%d&longitude=%f&latitude=%f&accuracy=%.1f"
                        , url, id, time, bcon.getRssi(), bcon.getTxPower(), longitude, latitude, accuracy);
            }
            else {
                url = String.format(Locale.US, "%s?rid=%d&time=%d&rssi=%d&mp=%d&longitude=%f&latitude=%f&accuracy=%.1f"
                        , url, id, time, bcon.getRssi(), bcon.getTxPower(), longitude, latitude, accuracy);
            }

            Log.d(TAG, "Report URL=" + url);

            boolean result = true;
            // Only a connect timeout is set; the body is read whole and logged, and any exception
            // makes the result false.
            try {
                String token = HwaBeacon.get().getUserToken();

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(2000);
                conn.setRequestMethod("GET"); // GET
                conn.setDoInput(true);

                conn.setRequestProperty("x-authorization", "Bearer " + token);

                int status = conn.getResponseCode();
                Log.d(TAG, "HTTP return status=" + status);

                BufferedReader br;
                // Any 2xx status reads the normal body; every other status reads the error stream
                // instead.
                if (status / 100 == 2) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                }
                else {
                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
                }

                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                Log.d(TAG, sb.toString());

                Log.d(TAG, "Report DONE !!!");
            }
            catch (Exception e) {
                result = false;
                Log.e(TAG, "ERR", e);
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Static, so last-send times are shared by every HwaLinkReport instance; keys look like
     * "id:isUid" and values are milliseconds since the epoch.
     */
    private static final Map<String, Long> sentMap = new HashMap<>();

    /**
     * Sweeps out entries older than interval seconds, then decides by key. After the sweep any
     * remaining entry is at most interval seconds old, so an existing key means the report is
     * pending. With interval 30, a send at t followed by an attempt at t+10s returns false. At
     * t+31s the entry has been swept, so the send goes ahead with a fresh timestamp.
     */
    protected boolean enoughToSend(long id, boolean isUid, long curMillis, int interval) {
        // Cleanup all result if there are NOT changed over in X seconds
        sentMap.values().removeIf(new Predicate<Long>() {
            @Override
            public boolean test(Long aLong) {
                if ((curMillis - aLong) > interval * 1000) {
                    return true;
                }
                return false;
            }
        });

        String key = String.format(Locale.US, "%d:%b", id, isUid);
        Long last = sentMap.get(key);
        if (last != null) {
            if ((curMillis - last) > interval * 1000) {
                sentMap.put(key, curMillis);
            }
            else {
                Log.d(TAG, String.format(Locale.US, "Pending report due to key=%s, span=%d < %d", key,
                        (curMillis - last)/1000, interval));
                return false;
            }
        }
        else {
            sentMap.put(key, curMillis);
        }

        return true;
    }

    public void report(IBeacon bcon) {
        // 0. check HLINK is enabled, or not
        if (!HwaBeacon.get().getEnableHlink()) {
            Log.d(TAG, "HLink is diabled, so ignore");
            return;
        }

        // 1. check that 'should update' or not.
        long id = (bcon.getMajor() << 8) | (bcon.getMinor() >> 8);
        // The id above uses | where ReportTask uses +; both give the same value because the high
        // byte of minor fits in the zeroed low byte of major<<8.
        boolean isUid = ((bcon.getMinor() & 32) != 0);
        long curMillis = (new Date()).getTime();
        int interval = HwaBeacon.get().getReportInterval();

        // 1-1. find 'result data' first -- it is key : id

        if (!enoughToSend(id, isUid, curMillis, interval)) {
            // Pending reports are dropped, not queued. When a send does go ahead, its time is
            // already recorded, so a failed request still holds off the next report for the full
            // interval.
            return;
        }

        Log.d(TAG, String.format("Report major=%d, minor=%d, rssi=%d, mp=%d, mac=%s"
            , bcon.getMajor(), bcon.getMinor(), bcon.getRssi(), bcon.getTxPower(), bcon.getAddress()));

        (new ReportTask()).execute(bcon);
    }
}
