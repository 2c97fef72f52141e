/*
 * Hosts the Capacitor web app, registers the tracking plugin and prepares its WebView. Cookies are
 * accepted, third-party ones included for the bridge's WebView. After each finished page load,
 * cookies are flushed and two assets are injected: a CSS override and a bridge script. At creation
 * it asks in one batch for any location and notification permissions not yet granted. On resume
 * and on pause it keeps WebView timers running and flushes cookies again.
 */
package com.synotec.brasil;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "SynoTecMainActivity";
    /**
     * Request code handed to requestPermissions to tag the single batch request made in
     * checkAndRequestPermissions.
     */
    private static final int PERMISSION_REQ_CODE = 9912;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 1. Register Native Plugin BEFORE super.onCreate()
        registerPlugin(SynoTecTrackingPlugin.class);
        
        // Capacitor builds the bridge and loads registered plugins inside super.onCreate, which is
        // why the plugin is registered before it; bridge is still null-checked before each use
        // below.
        super.onCreate(savedInstanceState);

        // 2. Configurar o CookieManager
        try {
            // Any failure here only logs a warning, so a CookieManager problem does not stop the
            // activity from starting.
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (bridge != null && bridge.getWebView() != null) {
                cookieManager.setAcceptThirdPartyCookies(bridge.getWebView(), true);
            }
        } catch (Exception e) {
            Log.w(TAG, "CookieManager setup warning: " + e.getMessage());
        }

        // 3. Checar permissões em runtime
        checkAndRequestPermissions();

        // 4. Adicionar um listener na WebView para injetar CSS Nativo e a Bridge Capacitor
        // assim que o carregamento da página terminar.
        if (bridge != null) {
            // onPageLoaded fires for every page load, not only the first, so the flush and
            // injection repeat after each navigation.
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    // Persistir cookies imediatamente quando o carregamento da página termina
                    try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
                    injectBridgeAndStyles(webView);
                }
            });
        }
    }

    /**
     * Solicita permissões de localização e notificação.
     */
    private void checkAndRequestPermissions() {
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions never ask for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // Only the missing permissions are requested, together in one dialog; when all are granted
        // no request is made.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQ_CODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().resumeTimers();
        }
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Os timers da WebView continuam ativos também em pausa
        if (bridge != null && bridge.getWebView() != null) {
            // resumeTimers, not pauseTimers, keeps the WebView's JavaScript timers going while the
            // activity is paused.
            bridge.getWebView().resumeTimers();
        }
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
    }

    /**
     * Both assets are read again from the APK on every call, and a missing or empty asset just
     * skips its step.
     */
    private void injectBridgeAndStyles(WebView webView) {
        if (webView == null) return;
        try {
            // 1. Injetar Regras CSS Globais nativas
            String cssOverrides = loadAssetFile("public/native-overrides.css");
            if (cssOverrides != null && !cssOverrides.isEmpty()) {
                // JSONObject.quote turns the CSS into an escaped JS string literal, and the
                // element-id check keeps a second style tag out when injection runs again on the
                // same document.
                String cssInject = "(function() {" +
                        "if (document.getElementById('synotec-native-css')) return;" +
                        "var style = document.createElement('style');" +
                        "style.id = 'synotec-native-css';" +
                        "style.textContent = " + JSONObject.quote(cssOverrides) + ";" +
                        "document.head.appendChild(style);" +
                        "})();";
                webView.evaluateJavascript(cssInject, null);
            }

            // 2. Injetar Bridge Scripts Capacitor diretamente no contexto global
            String bridgeScript = loadAssetFile("public/capacitor-bridge.js");
            if (bridgeScript != null && !bridgeScript.isEmpty()) {
                // The bridge script has no such guard, so it is evaluated again on every page
                // load.
                webView.evaluateJavascript(bridgeScript, null);
                Log.d(TAG, "Capacitor bridge injected successfully into WebView");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error injecting bridge scripts: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the asset as text in the platform default charset, appending a newline after every
     * line, so lines "a" and "b" become "a\nb\n"; any read error yields null rather than an empty
     * string.
     */
    private String loadAssetFile(String fileName) {
        try (InputStream is = getAssets().open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "Could not load asset " + fileName + ": " + e.getMessage());
            return null;
        }
    }
}
