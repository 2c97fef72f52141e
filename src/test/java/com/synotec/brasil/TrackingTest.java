/*
 * Covers the tracking path from page to service to server. startTracking should turn page options
 * into a start intent. The service started from that intent should send each simulated GPS fix
 * both to the page as a locationChange event and to a local HTTP server as a POST. The stop action
 * should end the service.
 */
package com.synotec.brasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class TrackingTest extends BridgeTest {

    /** Launches with location held, starts tracking as the page does and runs the service that it started. */
    private ServiceController<SynoTecTrackingService> startService(JSObject options) throws Exception {
        // Only fine location is held; the startup prompt for the others is left unanswered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        call("startTracking", options);
        // Takes the intent the plugin started and delivers it to a fresh service with startId 1,
        // as the system would.
        return Robolectric.buildService(SynoTecTrackingService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void startTrackingReadsCamelCaseThenSnakeCaseOptions() throws Exception {
        launch();
        // Port 1 on loopback is never reached, because no service runs in this test.
        JSObject res = call("startTracking", new JSObject().put("boatId", "B1").put("routeId", "R1")
                .put("pilotName", "Ana").put("boatTitle", "Lancha").put("baseUrl", "http://127.0.0.1:1"));
        // The result echoes only the boat and route ids, not the pilot, title or URL.
        assertEquals("{\"success\":true,\"tracking\":true,\"boatId\":\"B1\",\"routeId\":\"R1\"}", res.toString());
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(SynoTecTrackingService.ACTION_START_TRACKING, intent.getAction());
        assertEquals("Lancha", intent.getStringExtra("boat_title"));

        // Snake-case keys are read when the camel-case ones are absent.
        assertEquals("B2", call("startTracking", new JSObject().put("boat_id", "B2").put("route_id", "R2")).getString("boatId"));
        assertEquals("R2", shadowOf(activity).getNextStartedService().getStringExtra("route_id"));
    }

    @Test
    public void fixReachesPageAsLocationChangeAndServerAsPost() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back for baseUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/tracking/location", exchange -> {
            // Records the method followed by the body, for example "POST{...}".
            posts.add(exchange.getRequestMethod() + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ServiceController<SynoTecTrackingService> service = startService(new JSObject().put("boatId", "B1")
                    .put("routeId", "R1").put("pilotName", "Ana").put("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort()));
            // Sent without reading a response; the locationChange events that follow come back
            // through next().
            send("addListener", new JSObject().put("eventName", "locationChange"));
            assertTrue(call("isTracking", new JSObject()).getBool("isTracking"));

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(-23.5);
            fix.setLongitude(-46.6);
            fix.setSpeed(10f);
            fix.setTime(1700000000000L);
            // Delivers the fix to the listeners registered on the LocationManager, including the
            // service's GPS listener.
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

            JSObject event = next();
            assertEquals(1700000000000L, event.getLong("timestamp"));
            assertEquals(-23.5, event.getJSObject("coords").getDouble("latitude"), 1e-9);
            // The page event carries 10, the speed set on the fix, while the server body below
            // carries the km/h value.
            assertEquals(10.0, event.getJSObject("coords").getDouble("speed"), 1e-4);

            // Waits up to 10 s, because the post runs on the service's background thread.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(post, post.startsWith("POST{"));
            // substring(4) strips the "POST" prefix and leaves the JSON body.
            JSObject body = new JSObject(post.substring(4));
            assertEquals("B1 R1 Ana", body.getString("boat_id") + " " + body.getString("route_id") + " " + body.getString("pilot_name"));
            // 10 m/s × 3.6 = 36 km/h.
            assertEquals(36.0, body.getDouble("speed"), 1e-3);
            assertEquals(-46.6, body.getDouble("longitude"), 1e-9);
            // Destroying the service removes its GPS updates and shuts down its post thread.
            service.destroy();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stopActionEndsServiceAndIsTrackingTurnsFalse() throws Exception {
        // Empty options leave all the extras null.
        ServiceController<SynoTecTrackingService> service = startService(new JSObject());
        assertEquals("{\"success\":true,\"tracking\":false}", call("stopTracking", new JSObject()).toString());
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals(SynoTecTrackingService.ACTION_STOP_TRACKING, stop.getAction());
        // Delivers the stop intent to the same service instance with startId 2.
        service.withIntent(stop).startCommand(0, 2);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The static running flag was cleared by the stop, so isTracking reports false.
        assertFalse(call("isTracking", new JSObject()).getBool("isTracking"));
    }
}
