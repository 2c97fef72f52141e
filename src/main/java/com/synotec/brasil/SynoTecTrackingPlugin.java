/*
 * Exposes background location tracking to the web layer as the SynoTecTracking plugin. JavaScript
 * calls start and stop a foreground tracking service by sending it intents with an action; the
 * start intent also carries boat, pilot, route and base URL values. isTracking reads the service's
 * static running flag. Positions flow the other way: on load the plugin installs a callback on the
 * service and re-emits each fix as a locationChange event. Other methods request location and
 * notification permissions one alias at a time and prompt to exempt the app from battery
 * optimization.
 */
package com.synotec.brasil;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The aliases let getPermissionState and requestPermissionForAlias treat fine and coarse location
 * as one "location" unit, and the notification permission as "notifications".
 */
@CapacitorPlugin(
    name = "SynoTecTracking",
    permissions = {
        @Permission(
            alias = "location",
            strings = { 
                Manifest.permission.ACCESS_FINE_LOCATION, 
                Manifest.permission.ACCESS_COARSE_LOCATION 
            }
        ),
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class SynoTecTrackingPlugin extends Plugin {

    private static final String TAG = "SynoTecTrackingPlugin";

    @Override
    public void load() {
        // The position callback is installed when Capacitor loads the plugin; from then on each
        // fix from the service becomes a locationChange event for any JS listeners.
        super.load();

        // Escutar os eventos de GPS vindos do Background Service e repassar para o JS
        SynoTecTrackingService.setLocationListener((latitude, longitude, speed, heading, accuracy, timestamp) -> {
            // Formato compatível com @capacitor/geolocation
            JSObject coordsObj = new JSObject();
            coordsObj.put("latitude", latitude);
            coordsObj.put("longitude", longitude);
            // Divides by 3.6, the km/h to m/s factor, so a speed of 36 is emitted as 10.
            coordsObj.put("speed", speed / 3.6f);
            coordsObj.put("heading", heading);
            coordsObj.put("accuracy", accuracy);
            
            JSObject positionObj = new JSObject();
            positionObj.put("coords", coordsObj);
            positionObj.put("timestamp", timestamp);
            notifyListeners("locationChange", positionObj);
        });
    }

    /**
     * Inicia o serviço de rastreamento de localização em foreground.
     */
    @PluginMethod
    public void startTracking(PluginCall call) {
        // Each value prefers the camelCase key, then the snake_case key, then a default: a call
        // with only boat_id "B7" gives boatId "B7", and a call with neither gives "".
        String boatId = call.getString("boatId", call.getString("boat_id", ""));
        String pilotName = call.getString("pilotName", call.getString("pilot_name", "Piloto"));
        String routeId = call.getString("routeId", call.getString("route_id", ""));
        String boatTitle = call.getString("boatTitle", call.getString("boat_title", ""));
        // Without either base URL key the service receives a fixed default URL.
        String baseUrl = call.getString("baseUrl", call.getString("base_url", "https://app.example"));

        Context context = getContext();
        Intent serviceIntent = new Intent(context, SynoTecTrackingService.class);
        serviceIntent.setAction(SynoTecTrackingService.ACTION_START_TRACKING);
        serviceIntent.putExtra("boat_id", boatId);
        serviceIntent.putExtra("pilot_name", pilotName);
        serviceIntent.putExtra("route_id", routeId);
        serviceIntent.putExtra("boat_title", boatTitle);
        serviceIntent.putExtra("base_url", baseUrl);

        try {
            // startForegroundService lets the service start even while the app is in the
            // background on Android 8+, and the service must then promote itself to foreground.
            // The call resolves as soon as the start is requested, not once tracking is confirmed.
            ContextCompat.startForegroundService(context, serviceIntent);
            Log.i(TAG, "Iniciando SynoTecTrackingService em Foreground...");
            
            JSObject res = new JSObject();
            res.put("success", true);
            res.put("tracking", true);
            res.put("boatId", boatId);
            res.put("routeId", routeId);
            call.resolve(res);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao iniciar SynoTecTrackingService: " + e.getMessage(), e);
            call.reject("Falha ao iniciar serviço de segundo plano: " + e.getMessage());
        }
    }

    /**
     * Para o rastreamento em segundo plano.
     */
    @PluginMethod
    public void stopTracking(PluginCall call) {
        Context context = getContext();
        Intent serviceIntent = new Intent(context, SynoTecTrackingService.class);
        serviceIntent.setAction(SynoTecTrackingService.ACTION_STOP_TRACKING);
        
        try {
            // Stopping also goes through an intent, with the stop action, so the service handles
            // its own shutdown.
            context.startService(serviceIntent);
            Log.i(TAG, "Parando SynoTecTrackingService...");
            
            JSObject res = new JSObject();
            res.put("success", true);
            res.put("tracking", false);
            call.resolve(res);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao parar SynoTecTrackingService: " + e.getMessage(), e);
            call.reject("Falha ao parar serviço: " + e.getMessage());
        }
    }

    /**
     * Verifica se o serviço está em execução.
     */
    @PluginMethod
    public void isTracking(PluginCall call) {
        JSObject res = new JSObject();
        // Reads the service's static flag directly; no intent or binding is involved.
        res.put("isTracking", SynoTecTrackingService.isRunning());
        call.resolve(res);
    }

    /**
     * Solicita as permissões de localização e notificação necessárias.
     */
    @PluginMethod
    public void requestTrackingPermissions(PluginCall call) {
        // Location is checked first. A missing location grant triggers that request alone and
        // hands the result to permissionsCallback, so notifications are not asked for in the same
        // call.
        boolean hasLocation = getPermissionState("location") == PermissionState.GRANTED;
        if (!hasLocation) {
            requestPermissionForAlias("location", call, "permissionsCallback");
            return;
        }

        // Below Android 13 notifications count as granted, since there is no runtime permission to
        // ask for.
        boolean hasNotification = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotification = getPermissionState("notifications") == PermissionState.GRANTED;
            if (!hasNotification) {
                requestPermissionForAlias("notifications", call, "permissionsCallback");
                return;
            }
        }

        // Reached only when every needed permission is already granted; unlike the callback, this
        // result carries only the granted key.
        JSObject res = new JSObject();
        res.put("granted", true);
        call.resolve(res);
    }

    // Runs after either alias request and re-reads both states. After a location request, a
    // notification permission still missing is reported as false here but is not requested.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        JSObject res = new JSObject();
        boolean locGranted = getPermissionState("location") == PermissionState.GRANTED;
        res.put("locationGranted", locGranted);
        
        boolean notificationsGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsGranted = getPermissionState("notifications") == PermissionState.GRANTED;
        }
        res.put("notificationsGranted", notificationsGranted);
        
        res.put("granted", locGranted && notificationsGranted);
        call.resolve(res);
    }

    /**
     * Solicita remoção da otimização de bateria, se ainda não estiver ignorada.
     */
    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        Context context = getContext();
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getPackageName();
            // A null PowerManager counts as not ignoring, which leads to opening the prompt.
            boolean isIgnoring = (powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName));
            
            if (!isIgnoring) {
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // NEW_TASK is required because the activity is started from the plugin's Context
                // rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            
            JSObject res = new JSObject();
            // isIgnoring is the state before any prompt, so it is false whenever the settings
            // screen was opened; the user's choice there is not awaited.
            res.put("isIgnoring", isIgnoring);
            call.resolve(res);
        } catch (Exception e) {
            Log.w(TAG, "Não foi possível abrir prompt de otimização de bateria: " + e.getMessage());
            // Failures still resolve rather than reject, reporting isIgnoring as false along with
            // the error message.
            JSObject res = new JSObject();
            res.put("isIgnoring", false);
            res.put("error", e.getMessage());
            call.resolve(res);
        }
    }
}
