/*
 * Foreground service that subscribes to location updates and posts each fix, one request at a
 * time, to the URL it was started with. arrancar packs url, token and interval into the start
 * intent. onStartCommand reads them, goes foreground and re-registers the listener.
 * onLocationChanged queues a send. onDestroy unregisters the listener before shutting the executor
 * down.
 */
package com.valtalix.cronos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import compat.SistemaCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Servicio en primer plano que, durante la jornada, manda la posición del móvil al servidor de
 * Cronos cada "intervalo" segundos: POST JSON {lat, lng, precision, fecha} con la sesión como
 * "Authorization: Bearer".
 */
public class UbicacionService extends Service implements LocationListener {

    private static final String CANAL = "cronos_ubicacion";
    private static final int ID = 71020;

    /**
     * One worker thread, so fixes are posted in arrival order and never overlap.
     */
    private final ExecutorService envios = Executors.newSingleThreadExecutor();
    private LocationManager ubicacion;
    private String url;
    private String token;

    public static void arrancar(Context c, String url, String token, int intervalo) {
        Intent i = new Intent(c, UbicacionService.class);
        i.putExtra("url", url);
        i.putExtra("token", token);
        i.putExtra("intervalo", intervalo);
        // From API 26 a background start must use startForegroundService. The service then has
        // only a short window to call startForeground, which onStartCommand does through alFrente.
        if (Build.VERSION.SDK_INT >= 26) {
            compat.NotificacionesCompat.arrancarEnPrimerPlano(c, i);
        } else {
            c.startService(i);
        }
    }

    public static void detener(Context c) {
        c.stopService(new Intent(c, UbicacionService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing url leaves nothing to send to, so the service stops instead
        // of running without a destination.
        if (intent == null || intent.getStringExtra("url") == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        url = intent.getStringExtra("url");
        token = intent.getStringExtra("token");
        // The interval is in seconds with a floor of 1. A value of 60 gives 60000 ms, and 0 or a
        // negative value gives 1000 ms; the multiplication by 1000L is done in long.
        long cada = Math.max(1, intent.getIntExtra("intervalo", 60)) * 1000L;
        try {
            alFrente();
            if (ubicacion == null) ubicacion = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Un nuevo arranque sustituye al anterior.
            ubicacion.removeUpdates(this);
            // Prefers GPS when it is enabled, otherwise uses the network provider.
            String proveedor = ubicacion.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // A minimum distance of 0 means updates come by time only. Callbacks run on the main
            // looper, so onLocationChanged hands the network work to the executor.
            ubicacion.requestLocationUpdates(proveedor, cada, 0f, this, Looper.getMainLooper());
        } catch (Exception e) {
            // Sin permiso de ubicación o sin primer plano no hay nada que enviar.
            stopSelf();
            return START_NOT_STICKY;
        }
        // If the process is killed, Android restarts the service with this same intent, so url and
        // token come back.
        return START_REDELIVER_INTENT;
    }

    private void alFrente() throws Exception {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel gets no sound or vibration. Android keeps these settings once the
            // channel has been created, so changing them later needs a new channel id.
            NotificationChannel ch = compat.NotificacionesCompat.nuevoCanal(CANAL, getString(R.string.ubicacion_canal));
            compat.NotificacionesCompat.quitarSonido(ch);
            compat.NotificacionesCompat.quitarVibracion(ch);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
            b = compat.NotificacionesCompat.nuevoBuilder(this, CANAL);
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.ubicacion_texto))
                .setOngoing(true).build();
        // From API 34 startForeground must be given the service type, which SistemaCompat reads
        // from the manifest.
        if (Build.VERSION.SDK_INT >= 34) SistemaCompat.primerPlanoConTipo(this, ID, n);
        else startForeground(ID, n);
    }

    @Override
    public void onLocationChanged(Location posicion) {
        // url and token are copied now, so a later restart that replaces them does not change a
        // fix already queued.
        String destino = url, sesion = token;
        envios.execute(() -> enviar(destino, sesion, posicion));
    }

    /** Manda una posición; si falla, se pierde y la siguiente sale igual. */
    private static void enviar(String destino, String sesion, Location posicion) {
        HttpURLConnection conexion = null;
        try {
            JSONObject cuerpo = new JSONObject();
            cuerpo.put("lat", posicion.getLatitude());
            cuerpo.put("lng", posicion.getLongitude());
            cuerpo.put("precision", posicion.getAccuracy());
            cuerpo.put("fecha", posicion.getTime());
            byte[] datos = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
            conexion = (HttpURLConnection) new URL(destino).openConnection();
            conexion.setRequestMethod("POST");
            conexion.setConnectTimeout(15000);
            conexion.setReadTimeout(15000);
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conexion.setRequestProperty("Authorization", "Bearer " + sesion);
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(datos);
            }
            // Reading the status code makes the request complete; the code itself is ignored.
            conexion.getResponseCode();
        } catch (Exception perdida) {
            // Se descarta esta posición.
        } finally {
            if (conexion != null) conexion.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        if (ubicacion != null) ubicacion.removeUpdates(this);
        // Updates are removed first, so no new fix reaches execute after shutdown, where it would
        // be rejected. shutdown still lets queued sends finish.
        envios.shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
