/*
 * Drives the CronosPago plugin through Puente against the billing stub, whose answers come from
 * the static Tienda state. Each test loads the monthly and annual plans into Tienda, calls a
 * plugin method and checks the data or error message the web would receive. Payment results are
 * staged in Tienda.codigoPago and Tienda.compraPago just before each comprar, because the stub
 * consumes both on every launch and then falls back to code 1, a cancelled payment.
 */
package com.valtalix.cronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import h1.Tienda;
import h1.j;
import h1.k_2;
import h1.l_2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PagoTest {
    private Puente puente;

    @Before
    public void abrir() throws Exception {
        // Tienda is static and outlives each test, so its lists are emptied before new plans go
        // in; otherwise purchases from an earlier test would show up in activas.
        Tienda.productos.clear();
        Tienda.compras.clear();
        // The monthly entry carries two prices, 0,00 € then 4,99 €, and the productos test expects
        // 4,99 €, the later one; the annual entry carries only 49,99 €.
        Tienda.productos.add(new l_2("mensual", "Plan mensual", Collections.singletonList(
                new k_2("oferta-mensual", Arrays.asList(new j("0,00 €"), new j("4,99 €"))))));
        Tienda.productos.add(new l_2("anual", "Plan anual", Collections.singletonList(
                new k_2("oferta-anual", Collections.singletonList(new j("49,99 €"))))));
        puente = new Puente(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Builds a stub Purchase for one plan, never acknowledged and signed "firma". The tests use
     * state 1 for a completed purchase and state 4 for a pending one, which activas leaves out and
     * comprar rejects.
     */
    private static Purchase compra(String plan, String token, int estado) throws Exception {
        return new Purchase(new JSONObject().put("productIds", new JSONArray().put(plan))
                .put("purchaseToken", token).put("purchaseState", estado).put("acknowledged", false).toString(), "firma");
    }

    private JSONObject llamar(String metodo, String opciones) throws Exception {
        return puente.llamar("CronosPago", metodo, opciones);
    }

    private static String error(JSONObject respuesta) throws Exception {
        assertFalse(respuesta.getBoolean("success"));
        return respuesta.getJSONObject("error").getString("message");
    }

    @Test
    public void productosDaLosPlanesConElPrecioDeSuUltimaFase() throws Exception {
        // The stub looks plans up in the order of the requested ids, so index 0 is mensual and
        // index 1 is anual.
        JSONArray planes = llamar("productos", "{\"ids\":[\"mensual\",\"anual\"]}")
                .getJSONObject("data").getJSONArray("productos");
        assertEquals(2, planes.length());
        assertEquals("Plan mensual", planes.getJSONObject(0).getString("titulo"));
        assertEquals("4,99 €", planes.getJSONObject(0).getString("precio"));
        assertEquals("anual", planes.getJSONObject(1).getString("productId"));
        assertEquals("Faltan los productos.", error(llamar("productos", "{\"ids\":[]}")));
    }

    @Test
    public void activasDaLasComprasQueNoEstanPendientes() throws Exception {
        assertEquals(0, llamar("activas", "{}").getJSONObject("data").getJSONArray("compras").length());
        Tienda.compras.add(compra("mensual", "tok-1", 1));
        // The pending anual purchase, with state 4, is dropped, so only tok-1 comes back.
        Tienda.compras.add(compra("anual", "tok-2", 4));
        JSONArray compras = llamar("activas", "{}").getJSONObject("data").getJSONArray("compras");
        assertEquals(1, compras.length());
        assertEquals("tok-1", compras.getJSONObject(0).getString("purchaseToken"));
        assertEquals("mensual", compras.getJSONObject(0).getString("productId"));
        assertFalse(compras.getJSONObject(0).getBoolean("reconocida"));
    }

    @Test
    public void comprarAbreElPagoYDevuelveSuResultado() throws Exception {
        // No result is staged yet, so the stub launches with code 1 and the plugin answers with a
        // cancellation.
        assertEquals("Pago cancelado.", error(llamar("comprar", "{\"productId\":\"mensual\"}")));
        Tienda.codigoPago = 0;
        Tienda.compraPago = compra("mensual", "tok-1", 1);
        JSONObject comprada = llamar("comprar", "{\"productId\":\"mensual\"}").getJSONObject("data");
        assertEquals("tok-1", comprada.getString("purchaseToken"));
        assertEquals("firma", comprada.getString("signature"));

        Tienda.codigoPago = 0;
        Tienda.compraPago = compra("anual", "tok-2", 1);
        // With oldToken tok-1, the stub removes the tok-1 purchase when it adds the anual one, so
        // activas then lists anual alone.
        assertTrue(llamar("comprar", "{\"productId\":\"anual\",\"oldToken\":\"tok-1\"}").getBoolean("success"));
        JSONArray activas = llamar("activas", "{}").getJSONObject("data").getJSONArray("compras");
        assertEquals(1, activas.length());
        assertEquals("anual", activas.getJSONObject(0).getString("productId"));
    }

    @Test
    public void comprarRechazaLoQueNoPuedeComprar() throws Exception {
        assertEquals("Falta el producto.", error(llamar("comprar", "{}")));
        assertEquals("Ese plan todavía no está disponible en Play Store.",
                error(llamar("comprar", "{\"productId\":\"semanal\"}")));
        Tienda.codigoPago = 0;
        Tienda.compraPago = compra("mensual", "tok-1", 4);
        // A pending purchase is refused even with code 0; only the start of the message is
        // checked.
        assertTrue(error(llamar("comprar", "{\"productId\":\"mensual\"}")).startsWith("El pago está pendiente."));

        Tienda.codigoPago = 0;
        Tienda.compraPago = compra("mensual", "tok-3", 1);
        // enviar returns without waiting, so this payment is still open when the second comprar is
        // sent.
        String primero = puente.enviar("CronosPago", "comprar", "{\"productId\":\"mensual\"}");
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        // Hasta que el pago está abierto y su resultado aún por llegar.
        while (Tienda.compraPago != null) {
            // The stub clears compraPago when it launches and posts the result to the main looper.
            // Stopping right there leaves that result queued, and sleeping while the looper is
            // idle lets work on other threads reach the launch.
            if (principal.isIdle()) Thread.sleep(5);
            else principal.runOneTask();
        }
        String segundo = puente.enviar("CronosPago", "comprar", "{\"productId\":\"anual\"}");
        CountDownLatch atendido = new CountDownLatch(1);
        // The latch task goes through the bridge's execute after the second call, so once it runs,
        // that call has been handled and its reply can be read.
        puente.actividad.getBridge().execute(atendido::countDown);
        atendido.await();
        assertEquals("Ya hay un pago en curso.", error(puente.respuesta(segundo)));
        // Reading the first reply runs the queued result of the first payment, which carries
        // tok-3.
        assertEquals("tok-3", puente.respuesta(primero).getJSONObject("data").getString("purchaseToken"));
    }

    @Test
    public void reconocerConfirmaSoloLasComprasHechas() throws Exception {
        Tienda.compras.add(compra("mensual", "tok-1", 1));
        // The stub marks the stored tok-1 purchase as acknowledged, so the following activas
        // reports reconocida as true.
        assertTrue(llamar("reconocer", "{\"purchaseToken\":\"tok-1\"}").getBoolean("success"));
        assertTrue(llamar("activas", "{}").getJSONObject("data").getJSONArray("compras")
                .getJSONObject(0).getBoolean("reconocida"));
        // The stub answers code 8 for a token it does not hold, and the plugin reports that as
        // this message.
        assertEquals("Play Store no ha confirmado la compra.", error(llamar("reconocer", "{\"purchaseToken\":\"otro\"}")));
        assertEquals("Falta la compra.", error(llamar("reconocer", "{}")));
    }

    @Test
    public void gestionarAbreLasSuscripcionesDeLaApp() throws Exception {
        assertTrue(llamar("gestionar", "{}").getBoolean("success"));
        // The shadow records the intent the plugin started instead of opening Play, so its action
        // and link can be checked.
        Intent abierto = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.valtalix.cronos",
                abierto.getDataString());
    }
}
