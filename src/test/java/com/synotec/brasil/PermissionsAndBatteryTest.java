/*
 * Tests the plugin's permission and battery calls from the page. Permission prompts are answered
 * by hand through the shadow activity. requestTrackingPermissions should ask for location first
 * and notifications on a later call. requestIgnoreBatteryOptimizations should open the system
 * settings prompt only when the app is not yet exempt.
 */
package com.synotec.brasil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PermissionsAndBatteryTest extends BridgeTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;

    private void launchHoldingAll() {
        // Granted at application level before launch, so startup asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE, COARSE, NOTIFICATIONS);
        launch();
    }

    /** Answers the newest permission prompt as the system does, granting those given; returns what it asked. */
    private String[] answerPrompt(String... granted) {
        // The pending permission request shows up as a started activity whose extras name the
        // permissions asked for.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // A permission counts as granted only if it is listed; for example, asked {FINE,
            // COARSE} and granted {FINE} gives {GRANTED, DENIED}.
            results[i] = Arrays.asList(granted).contains(asked[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Also grants them in the shadow, so later permission checks agree with the result just
        // delivered.
        shadowOf(activity).grantPermissions(granted);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return asked;
    }

    @Test
    public void requestTrackingPermissionsPromptsLocationThenNotifications() throws Exception {
        launch();
        // The startup prompt must be consumed first, or the next answerPrompt would pick it up
        // instead of the plugin's prompt.
        answerPrompt();  // the start's own prompt, denied
        send("requestTrackingPermissions", new JSObject());
        // The first call asks for location only; both are granted, but notifications are still
        // missing, so granted is false.
        assertArrayEquals(new String[] {FINE, COARSE}, answerPrompt(FINE, COARSE));
        assertEquals("{\"locationGranted\":true,\"notificationsGranted\":false,\"granted\":false}", next().toString());

        send("requestTrackingPermissions", new JSObject());
        // Location is now held, so the second call asks only for notifications.
        assertArrayEquals(new String[] {NOTIFICATIONS}, answerPrompt());
    }

    @Test
    public void requestTrackingPermissionsResolvesGrantedWithoutPromptWhenBothHeld() throws Exception {
        launchHoldingAll();
        assertTrue(call("requestTrackingPermissions", new JSObject()).getBool("granted"));
        // Both held: the plugin resolves at once and starts no permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void batteryPromptOpensWhenNotIgnoring() throws Exception {
        launchHoldingAll();
        assertEquals("{\"isIgnoring\":false}", call("requestIgnoreBatteryOptimizations", new JSObject()).toString());
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        // The prompt targets the app's own package URI and carries FLAG_ACTIVITY_NEW_TASK.
        assertEquals("package:com.synotec.brasil", prompt.getDataString());
        assertNotEquals(0, prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void batteryPromptSkippedWhenAlreadyIgnoring() throws Exception {
        launchHoldingAll();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Makes the shadow PowerManager report this package as exempt, so the plugin resolves
        // without opening settings.
        shadowOf(pm).setIgnoringBatteryOptimizations("com.synotec.brasil", true);
        assertTrue(call("requestIgnoreBatteryOptimizations", new JSObject()).getBool("isIgnoring"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
