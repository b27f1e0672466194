/*
 * Tests location tracking end to end against a local HTTP server. CronosUbicacion.iniciar must ask
 * for UbicacionService with the given address, token and interval. The test builds that service
 * from the recorded intent, feeds it GPS positions through the LocationManager shadow and reads
 * what reaches the server. It checks the request format, that a failed send is neither retried nor
 * stops later sends, that nothing is sent after detener, and that iniciar without an address or
 * token is refused.
 */
package com.valtalix.cronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UbicacionTest {
    /**
     * The server's handler thread fills this queue and the test reads it with poll timeouts; each
     * entry holds the method, the Authorization header and the body.
     */
    private final BlockingQueue<String[]> recibidos = new LinkedBlockingQueue<>();
    private HttpServer servidor;
    private String url;
    private Puente puente;
    private Application app;

    /** El servidor de la app, en 127.0.0.1: guarda la cabecera y el cuerpo de cada envío. */
    @Before
    public void abrir() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back to build url.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/posiciones", peticion -> {
            recibidos.add(new String[] {peticion.getRequestMethod(), peticion.getRequestHeaders().getFirst("Authorization"),
                    new String(peticion.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // El primer envío falla en el servidor; los demás van bien.
            peticion.sendResponseHeaders(recibidos.size() == 1 ? 500 : 204, -1);
            peticion.close();
        });
        servidor.start();
        url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/posiciones";
        puente = new Puente(new Intent(Intent.ACTION_MAIN));
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before any test calls iniciar, so the location permission is
        // already given when the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void cerrar() {
        servidor.stop(0);
    }

    /**
     * Accuracy and time are fixed so the body fields can be compared exactly, as precision 12.5
     * and fecha 1765000000000.
     */
    private static Location posicion(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(12.5f);
        l.setTime(1765000000000L);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void mover(Location l) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Running the main looper lets the simulated position be delivered before the test waits
        // on the server.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mandaCadaPosicionAlServidorHastaDetener() throws Exception {
        puente.llamar("CronosUbicacion", "iniciar", "{\"url\":\"" + url + "\",\"token\":\"sesion-1\",\"intervalo\":30}");
        // The plugin only asks for the service, and Robolectric records the intent without running
        // it, so the test creates and starts the service itself.
        Intent pedido = shadowOf(app).getNextStartedService();
        ServiceController<UbicacionService> servicio =
                Robolectric.buildService(UbicacionService.class, pedido).create().startCommand(0, 1);
        // An intervalo of 30 seconds should come out as a GPS request every 30000 ms.
        assertEquals(30000, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        mover(posicion(40.4168, -3.7038));
        // This waits up to 5 seconds; if nothing arrived, poll gives null and the next line fails.
        String[] envio = recibidos.poll(5, TimeUnit.SECONDS);
        assertEquals("POST", envio[0]);
        assertEquals("Bearer sesion-1", envio[1]);
        JSONObject cuerpo = new JSONObject(envio[2]);
        assertEquals(40.4168, cuerpo.getDouble("lat"), 1e-9);
        assertEquals(-3.7038, cuerpo.getDouble("lng"), 1e-9);
        assertEquals(12.5, cuerpo.getDouble("precision"), 1e-9);
        assertEquals(1765000000000L, cuerpo.getLong("fecha"));
        // El primer envío falló en el servidor: no se repite y el siguiente sale igual.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mover(posicion(40.5, -3.7));
        assertEquals(40.5, new JSONObject(recibidos.poll(5, TimeUnit.SECONDS)[2]).getDouble("lat"), 1e-9);

        puente.llamar("CronosUbicacion", "detener", "{}");
        assertEquals(UbicacionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping is only recorded by the shadow, so the service is destroyed here to end its
        // updates before the last position.
        servicio.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mover(posicion(41.0, -3.0));
        // Half a second with no request counts as nothing sent after detener.
        assertNull(recibidos.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sinDireccionOSinSesionNoArranca() throws Exception {
        JSONObject r = puente.llamar("CronosUbicacion", "iniciar", "{\"url\":\"" + url + "\"}");
        assertFalse(r.getBoolean("success"));
        assertEquals("Faltan la dirección o la sesión", r.getJSONObject("error").getString("message"));
        assertFalse(puente.llamar("CronosUbicacion", "iniciar", "{\"token\":\"sesion-1\"}").getBoolean("success"));
        // Both refusals happen before any service start is asked for.
        assertNull(shadowOf(app).getNextStartedService());

        puente.llamar("CronosUbicacion", "iniciar", "{\"url\":\"" + url + "\",\"token\":\"sesion-1\"}");
        // Without intervalo, the service is started with 60.
        assertEquals(60, shadowOf(app).getNextStartedService().getIntExtra("intervalo", 0));
    }
}
