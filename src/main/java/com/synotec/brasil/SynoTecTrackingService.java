/*
 * Runs as a started foreground service that turns GPS fixes into tracking reports. A start intent
 * stores the boat, route, pilot and URL extras, shows an ongoing notification and registers for
 * GPS updates once. Each fix is converted to km/h, handed to the static listener, and posted as
 * JSON on a single background thread. A stop intent or onDestroy removes the updates, drops the
 * notification and ends the service. The static running flag and listener are shared with callers
 * outside the service through the static accessors.
 */
package com.synotec.brasil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Foreground GPS tracking: each fix goes to the listener (the plugin) and to base_url + "/api/tracking/location". */
public class SynoTecTrackingService extends Service {

    public static final String ACTION_START_TRACKING = "com.synotec.brasil.ACTION_START_TRACKING";
    public static final String ACTION_STOP_TRACKING = "com.synotec.brasil.ACTION_STOP_TRACKING";

    private static final String TAG = "SynoTecTrackingService";
    private static final String CHANNEL_ID = "synotec_tracking";
    private static final int NOTIFICATION_ID = 9913;

    /** Receives each fix; speed is in km/h and timestamp in ms. */
    public interface LocationListener {
        void onLocation(double latitude, double longitude, float speed, float heading, float accuracy, long timestamp);
    }

    /**
     * Static and volatile so it can be set whether or not a service instance exists, and so the
     * main-thread fix callback always reads the latest value.
     */
    private static volatile LocationListener locationListener;
    /**
     * Guards against registering the GPS listener twice; other threads read it through isRunning.
     */
    private static volatile boolean running;

    /**
     * Filled from the start intent; a second start overwrites them, so later posts carry the new
     * values while the same GPS registration continues.
     */
    private String boatId, pilotName, routeId, boatTitle, baseUrl;
    /**
     * One thread, so posts go out one at a time in the order the fixes arrived.
     */
    private final ExecutorService poster = Executors.newSingleThreadExecutor();

    // The three status callbacks have no default body before API 30, so they are implemented here.
    private final android.location.LocationListener gpsListener = new android.location.LocationListener() {
        @Override public void onLocationChanged(Location location) { onFix(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    public static void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither action and falls through to the
        // return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP_TRACKING.equals(action)) {
            stopTracking();
            return START_NOT_STICKY;
        }
        if (ACTION_START_TRACKING.equals(action)) {
            boatId = intent.getStringExtra("boat_id");
            pilotName = intent.getStringExtra("pilot_name");
            routeId = intent.getStringExtra("route_id");
            boatTitle = intent.getStringExtra("boat_title");
            baseUrl = intent.getStringExtra("base_url");
            // Called on every start, before the running check, so the notification shows the
            // newest boat title and pilot even when updates are already registered.
            startForeground(NOTIFICATION_ID, buildNotification());
            if (!running) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Minimum interval 5000 ms and minimum distance 0 m, so fixes keep coming about
                // every 5 s even when the boat is still; callbacks run on the main looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListener, Looper.getMainLooper());
                running = true;
            }
        }
        // If the process is killed, the system restarts the service with the last start intent,
        // which restores the stored extras.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopTracking();
        // Already queued posts may still run, but no new ones are accepted.
        poster.shutdown();
        super.onDestroy();
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so this is safe to repeat on
            // every start; low importance means no sound.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Rastreamento", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Rastreando " + boatTitle)
                .setContentText("Piloto: " + pilotName)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
    }

    private void stopTracking() {
        if (running) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(gpsListener);
            running = false;
        }
        // Runs even when not running, so a stop intent sent to an idle service still removes the
        // notification and ends the service.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void onFix(Location location) {
        // getSpeed is in m/s; for example, 10 m/s × 3.6 gives 36 km/h.
        float speedKmh = location.getSpeed() * 3.6f;
        // Reads the volatile field once, so a concurrent set to null between the check and the
        // call cannot cause a null dereference.
        LocationListener listener = locationListener;
        if (listener != null) {
            listener.onLocation(location.getLatitude(), location.getLongitude(), speedKmh,
                    location.getBearing(), location.getAccuracy(), location.getTime());
        }
        JSObject body = new JSObject();
        body.put("boat_id", boatId);
        body.put("route_id", routeId);
        body.put("pilot_name", pilotName);
        body.put("latitude", location.getLatitude());
        body.put("longitude", location.getLongitude());
        body.put("speed", speedKmh);
        body.put("heading", location.getBearing());
        body.put("accuracy", location.getAccuracy());
        body.put("timestamp", location.getTime());
        // A missing base_url yields "null/api/tracking/location", which has no protocol, so new
        // URL throws and post only logs a warning.
        String url = baseUrl + "/api/tracking/location";
        poster.execute(() -> post(url, body.toString()));
    }

    // A failed post is only logged, and tracking goes on.
    private static void post(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Caps connect and read at 10 s each, so one stalled request holds up the queued posts
            // behind it for a bounded time.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and reads the status; any status of 300 or above
            // is only logged, never retried.
            if (conn.getResponseCode() >= 300) Log.w(TAG, "Servidor respondeu " + conn.getResponseCode());
        } catch (Exception e) {
            Log.w(TAG, "Falha ao enviar posição: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
