/*
 * Robolectric tests for CronosAccesoPlugin, driven through the Puente helper, with a launch link
 * opening every test. Calls use the plugin's method names, and their results are JSON with
 * success, data and error keys. NFC reader mode, widget views and activity starts are checked
 * through Robolectric shadows. NFC writes go to a proxy tag that records the message it receives.
 */
package com.valtalix.cronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class AccesoTest {
    /**
     * A well-formed NFC link with 24 lowercase hex characters; the tests show that uppercase or
     * shorter codes are rejected.
     */
    private static final String NFC = "cronos://fichar/nfc?c=0123456789abcdef01234567";

    private Puente puente;

    @Before
    public void abrir() throws Exception {
        // Each test's activity opens with the widget salida link, which the plugin holds as the
        // pending action.
        puente = new Puente(enlace("cronos://fichar/widget?tipo=salida"));
    }

    @After
    public void limpiar() {
        // ShadowNfcAdapter keeps static state, so the hardware and enabled flags are cleared after
        // each test.
        ShadowNfcAdapter.reset();
    }

    /** El adaptador NFC de un móvil que lo tiene, encendido o apagado. */
    private NfcAdapter nfc(boolean encendido) {
        // Sets both the shadow hardware flag and the system feature before asking for the adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(puente.actividad);
        shadowOf(nfc).setEnabled(encendido);
        return nfc;
    }

    private static Intent enlace(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private JSONObject datos(String metodo, String opciones) throws Exception {
        JSONObject r = puente.llamar("CronosAcceso", metodo, opciones);
        assertTrue(r.toString(), r.getBoolean("success"));
        // A call with no data yields an empty object, so a length of 0 means nothing is pending.
        return r.optJSONObject("data") == null ? new JSONObject() : r.getJSONObject("data");
    }

    private String error(String metodo, String opciones) throws Exception {
        JSONObject r = puente.llamar("CronosAcceso", metodo, opciones);
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    @Test
    public void elEnlaceQueAbreLaAppQuedaPendienteUnaVez() throws Exception {
        JSONObject accion = datos("pendiente", "{}");
        assertEquals("widget", accion.getString("via"));
        assertEquals("salida", accion.getString("tipo"));
        // Reading the pending action consumes it, so the second read is empty.
        assertEquals(0, datos("pendiente", "{}").length());

        // An https link with the same path is ignored; only the cronos scheme counts.
        puente.control.newIntent(enlace("https://ejemplo.es/fichar/nfc?c=0123456789abcdef01234567"));
        assertEquals(0, datos("pendiente", "{}").length());
        puente.control.newIntent(enlace(NFC));
        accion = datos("pendiente", "{}");
        assertEquals("nfc", accion.getString("via"));
        assertEquals("0123456789abcdef01234567", accion.getString("codigo"));
    }

    @Test
    public void accionDeSoloAceptaEnlacesCronosBienFormados() throws Exception {
        // Uppercase hex, a 4-character code, another host and a non-VIEW intent all give null.
        assertNull(CronosAccesoPlugin.accionDe(enlace("cronos://fichar/nfc?c=0123456789ABCDEF01234567")));
        assertNull(CronosAccesoPlugin.accionDe(enlace("cronos://fichar/nfc?c=0123")));
        assertNull(CronosAccesoPlugin.accionDe(enlace("cronos://otra/widget?tipo=salida")));
        assertNull(CronosAccesoPlugin.accionDe(new Intent(Intent.ACTION_MAIN)));
        // A missing or unknown tipo falls back to entrada.
        assertEquals("entrada", CronosAccesoPlugin.accionDe(enlace("cronos://fichar")).getString("tipo"));
        assertEquals("entrada", CronosAccesoPlugin.accionDe(enlace("cronos://fichar/widget?tipo=x")).getString("tipo"));
    }

    @Test
    public void conLaWebEscuchandoElEnlaceLlegaComoEvento() throws Exception {
        datos("pendiente", "{}");
        String escucha = puente.enviar("CronosAcceso", "addListener", "{\"eventName\":\"accion\"}");
        datos("pendiente", "{}"); // el hilo del plugin ya ha puesto el escuchador
        // With a listener registered, the link arrives as an event and is not also left pending.
        puente.control.newIntent(enlace("cronos://fichar/widget?tipo=entrada"));
        // respuesta returns what the plugin sent back under the listener's call id.
        JSONObject evento = puente.respuesta(escucha).getJSONObject("data");
        assertEquals("widget", evento.getString("via"));
        assertEquals("entrada", evento.getString("tipo"));
        assertEquals(0, datos("pendiente", "{}").length());
    }

    @Test
    public void elWidgetPintaElEstadoYSusBotonesAbrenLaApp() throws Exception {
        AppWidgetManager gestor = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Robolectric creates a FicharWidget instance with the real layout, so its views can be
        // inflated and inspected.
        int id = shadowOf(gestor).createWidget(FicharWidget.class, R.layout.widget_fichar);
        datos("estadoWidget", "{\"estado\":\"dentro\",\"texto\":\"Desde las 8:00\"}");
        // Idling the main looper lets the widget update run before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View vista = shadowOf(gestor).getViewFor(id);
        assertEquals("Dentro", ((TextView) vista.findViewById(R.id.widget_estado)).getText().toString());
        // The dot's image resource follows the state: dentro uses widget_punto_dentro.
        assertEquals(R.drawable.widget_punto_dentro,
                shadowOf(((ImageView) vista.findViewById(R.id.widget_punto)).getDrawable()).getCreatedFromResId());
        TextView detalle = vista.findViewById(R.id.widget_detalle);
        assertEquals("Desde las 8:00", detalle.getText().toString());
        assertEquals(View.VISIBLE, detalle.getVisibility());

        // Each button starts MainActivity with its own fichar widget link, the same links that
        // accionDe parses.
        vista.findViewById(R.id.widget_salida).performClick();
        Intent abre = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals("cronos://fichar/widget?tipo=salida", abre.getDataString());
        vista.findViewById(R.id.widget_entrada).performClick();
        assertEquals("cronos://fichar/widget?tipo=entrada",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        datos("estadoWidget", "{\"estado\":\"pausa\"}");
        shadowOf(Looper.getMainLooper()).idle();
        vista = shadowOf(gestor).getViewFor(id);
        assertEquals("En pausa", ((TextView) vista.findViewById(R.id.widget_estado)).getText().toString());
        // Without texto, the detail line is hidden rather than left showing the old text.
        assertEquals(View.GONE, vista.findViewById(R.id.widget_detalle).getVisibility());
    }

    @Test
    public void nfcEstadoDiceSiHayNfcYSiEstaEncendido() throws Exception {
        // With no hardware, disponible is false and activado is not checked.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertFalse(datos("nfcEstado", "{}").getBoolean("disponible"));
        NfcAdapter nfc = nfc(false);
        JSONObject estado = datos("nfcEstado", "{}");
        assertTrue(estado.getBoolean("disponible"));
        assertFalse(estado.getBoolean("activado"));
        shadowOf(nfc).setEnabled(true);
        assertTrue(datos("nfcEstado", "{}").getBoolean("activado"));
    }

    /** Etiqueta NDEF de prueba; su servicio (el chip) guarda lo que se graba. */
    private static Tag etiqueta(int tamano, boolean grabable, NdefMessage[] grabado) {
        // The proxy INfcTag stores ndefWrite's second argument in grabado[0]. Every other method
        // returns true, 0 or null according to its return type, so tag calls succeed.
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, (proxy, metodo, args) -> {
                    if (metodo.getName().equals("ndefWrite")) grabado[0] = (NdefMessage) args[1];
                    Class<?> tipo = metodo.getReturnType();
                    return tipo == boolean.class ? Boolean.TRUE : tipo == int.class ? 0 : null;
                });
        Bundle extras = new Bundle();
        // Ndef reads the maximum size, the read/write mode and the NFC Forum type from these
        // extras; a size of 8 is too small for the link, as the next test shows.
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, tamano);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, grabable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The tag is built with an arbitrary 4-byte id, NDEF as its only technology, the extras
        // above, service handle 1 and the proxy as its service.
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 1, 0L, chip);
        // El connect() de Robolectric no marca la tecnología elegida; el chip ya la tiene.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    @Test
    public void grabarNfcEscribeElEnlaceEnLaEtiqueta() throws Exception {
        NfcAdapter nfc = nfc(true);
        // enviar returns the call id at once, so the test waits until the plugin turns reader mode
        // on before presenting a tag.
        String llamada = puente.enviar("CronosAcceso", "grabarNfc", "{\"contenido\":\"" + NFC + "\"}");
        while (!shadowOf(nfc).isInReaderMode()) Thread.sleep(5);
        NdefMessage[] grabado = new NdefMessage[1];
        shadowOf(nfc).dispatchTagDiscovered(etiqueta(512, true, grabado));
        JSONObject r = puente.respuesta(llamada);
        assertTrue(r.toString(), r.getJSONObject("data").getBoolean("ok"));
        // The first record is the link itself; the second has the app's package name as its
        // payload.
        assertEquals(Uri.parse(NFC), grabado[0].getRecords()[0].toUri());
        assertEquals("com.valtalix.cronos", new String(grabado[0].getRecords()[1].getPayload()));
        // Reader mode is switched off once the write finishes.
        assertFalse(shadowOf(nfc).isInReaderMode());
    }

    @Test
    public void grabarNfcRechazaLoQueNoPuedeGrabar() throws Exception {
        NfcAdapter nfc = nfc(false);
        // Content is validated before the NFC state, so a non-cronos link fails even while NFC is
        // off.
        assertEquals("Contenido no válido", error("grabarNfc", "{\"contenido\":\"https://ejemplo.es\"}"));
        assertTrue(error("grabarNfc", "{\"contenido\":\"" + NFC + "\"}").startsWith("Este móvil no tiene NFC"));
        shadowOf(nfc).setEnabled(true);

        String[] esperado = {"La etiqueta está bloqueada y no se puede grabar.", "La etiqueta es demasiado pequeña."};
        // A read-only 512-byte tag gives the locked message; a writable 8-byte tag gives the size
        // message.
        Tag[] etiquetas = {etiqueta(512, false, new NdefMessage[1]), etiqueta(8, true, new NdefMessage[1])};
        for (int i = 0; i < 2; i++) {
            String llamada = puente.enviar("CronosAcceso", "grabarNfc", "{\"contenido\":\"" + NFC + "\"}");
            while (!shadowOf(nfc).isInReaderMode()) Thread.sleep(5);
            shadowOf(nfc).dispatchTagDiscovered(etiquetas[i]);
            assertEquals(esperado[i], puente.respuesta(llamada).getJSONObject("error").getString("message"));
        }

        String llamada = puente.enviar("CronosAcceso", "grabarNfc", "{\"contenido\":\"" + NFC + "\"}");
        while (!shadowOf(nfc).isInReaderMode()) Thread.sleep(5);
        // cancelarGrabar rejects the waiting call with Cancelado.
        datos("cancelarGrabar", "{}");
        assertEquals("Cancelado", puente.respuesta(llamada).getJSONObject("error").getString("message"));
        llamada = puente.enviar("CronosAcceso", "grabarNfc", "{\"contenido\":\"" + NFC + "\"}");
        while (!shadowOf(nfc).isInReaderMode()) Thread.sleep(5);
        // Pausing the activity also rejects the waiting write with Cancelado.
        puente.control.pause();
        assertEquals("Cancelado", puente.respuesta(llamada).getJSONObject("error").getString("message"));
    }
}
