/*
 * Tests MainActivity at startup. It checks that the plugin is registered, that missing permissions
 * are asked for in one request, and that a page load injects the CSS and bridge script from
 * assets.
 */
package com.synotec.brasil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startRegistersPluginAndAsksMissingPermissionsInOneRequest() {
        launch();
        assertNotNull(bridge().getPlugin("SynoTecTracking"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity's own request code; the plugin's later prompts are checked elsewhere.
        assertEquals(9912, request.requestCode);
        // With nothing held, all three are asked for in one request, in this order.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
    }

    @Test
    public void startAsksNothingWhenAllPermissionsAreHeld() {
        // Granted before launch, so the permission check during startup already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageLoadInjectsNativeCssAndBridgeScript() throws Exception {
        launch();
        List<String> scripts = new ArrayList<>();
        // Records the scripts instead of running them; a progress of 100 presents the page as
        // fully loaded.
        WebView page = new WebView(activity) {
            @Override public int getProgress() { return 100; }
            @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); }
        };
        bridge().getWebViewClient().onPageFinished(page, "https://localhost/");

        // Expects exactly two scripts: first the CSS, tagged with its element id and carrying the
        // file as a JSON-quoted string, then the bridge script verbatim.
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).contains("'synotec-native-css'"));
        assertTrue(scripts.get(0).contains(JSONObject.quote(asset("public/native-overrides.css"))));
        assertEquals(asset("public/capacitor-bridge.js"), scripts.get(1));
    }

    /**
     * Reads the asset as UTF-8 text, so it can be compared with what was injected.
     */
    private String asset(String name) throws Exception {
        return new String(activity.getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
    }
}
