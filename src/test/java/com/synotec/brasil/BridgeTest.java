/*
 * Serves as a base for Robolectric tests that boot MainActivity with its real Capacitor bridge and
 * drive the SynoTecTracking plugin the way the page would. A custom MessageHandler parses every
 * response into JSON and queues it. send dispatches a call and runs the plugin thread's looper.
 * next polls the queue while idling the main looper, so responses produced on either thread are
 * collected. launch must come before send, because the handler is built from the live bridge.
 */
package com.synotec.brasil;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity with its real bridge, and calls the plugin as the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowServiceWorkerController.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    /**
     * Shared by all calls, so results, events from open listeners and errors come back in the
     * order they were produced.
     */
    private final BlockingQueue<JSObject> responses = new LinkedBlockingQueue<>();
    /**
     * Built on the first send and then reused, so every later call goes through the same queue.
     */
    private MessageHandler handler;

    /** Robolectric has no WebView provider, so the real getInstance() throws. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A do-nothing controller lets bridge setup go on without a real WebView.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    protected void launch() {
        // Registers a current WebView package with a version name before the activity is built, so
        // it is already in place when setup runs.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected Bridge bridge() {
        return activity.getBridge();
    }

    /** Sends a call as the page does and lets the plugin thread run it; responses come from next(). */
    protected void send(String method, JSObject options) {
        if (handler == null) {
            handler = new MessageHandler(bridge(), bridge().getWebView(), null) {
                @Override
                public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                    try {
                        // An error takes precedence over ok; the result's string form is parsed
                        // back into a JSObject.
                        responses.add(new JSObject(String.valueOf(error != null ? error : ok)));
                    } catch (JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            };
        }
        // nanoTime gives each call its own callback id.
        bridge().callPluginMethod("SynoTecTracking", method, new PluginCall(handler, "SynoTecTracking", "cb" + System.nanoTime(), method, options));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Plugin methods run on the looper of the thread named CapacitorPlugins; idling it
            // runs the queued call before send returns.
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
    }

    protected JSObject call(String method, JSObject options) throws InterruptedException {
        send(method, options);
        return next();
    }

    /** The next result, event or error, running the main looper meanwhile. */
    protected JSObject next() throws InterruptedException {
        // Waits at most 500 × 10 ms, about 5 s, idling the main looper between polls so work
        // posted there can produce its response.
        for (int i = 0; i < 500; i++) {
            JSObject response = responses.poll(10, TimeUnit.MILLISECONDS);
            if (response != null) return response;
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no response from the plugin");
    }
}
