package com.valtalix.cronos;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente con el mundo exterior: la entrada por etiqueta NFC o por el widget
 * (enlaces cronos://fichar) y la escritura de las etiquetas.
 *
 * La accion que llega se guarda como pendiente hasta que la web la recoge con
 * pendiente(); si la web ya escucha el evento "accion", se le avisa en el acto.
 * Una vez recogida, la accion pendiente se borra.
 */
@CapacitorPlugin(name = "CronosAcceso")
public class CronosAccesoPlugin extends Plugin {

  /** Datos de la accion que abrio la app, aun no recogidos por la web. */
  private static JSObject pendiente;
  /** El plugin vivo, para empujarle lo que llegue con la app ya en marcha. */
  private static CronosAccesoPlugin instancia;
  /** Llamada guardada mientras se espera la etiqueta para grabar. */
  private PluginCall llamadaGrabar = null;

  /**
   * Del intent saca la accion a fichar, o null si no es un enlace
   * cronos://fichar valido: NFC trae codigo, el widget, tipo.
   */
  public static JSObject accionDe(Intent intent) {
    if (intent == null) return null;
    Uri uri = intent.getData();
    if (uri == null || !"cronos".equals(uri.getScheme()) || !"fichar".equals(uri.getHost())) return null;
    JSObject actual = new JSObject();
    String path = uri.getPath() == null ? "" : uri.getPath();
    // Any path other than /nfc, including an empty one, is treated as coming from the widget.
    if (path.startsWith("/nfc")) {
      String codigo = uri.getQueryParameter("c");
      // Exactly 24 lowercase hex characters; an uppercase or shorter code makes the whole link
      // count as absent.
      if (codigo == null || !codigo.matches("[a-f0-9]{24}")) return null; // url ajena
      actual.put("via", "nfc");
      actual.put("codigo", codigo);
    } else {
      String tipo = uri.getQueryParameter("tipo");
      actual.put("via", "widget");
      // Only "salida" is kept; a missing or unknown tipo becomes "entrada".
      actual.put("tipo", "salida".equals(tipo) ? "salida" : "entrada");
    }
    return actual;
  }

  /** Guarda la accion del intent hasta que la web la recoja. */
  public static void recibir(Intent intent) {
    JSObject actual = accionDe(intent);
    if (actual == null) return;
    // A newer intent replaces an older action that the web had not yet collected.
    pendiente = actual;
    // Si el escuchador ya esta puesto (la web ya vive), no espera: se lo dice.
    CronosAccesoPlugin viva = instancia;
    if (viva != null && viva.hasListeners("accion")) {
      // Cleared before notifying, so a later pendiente() returns an empty object instead of the
      // same action a second time.
      pendiente = null;
      viva.notifyListeners("accion", actual, true);
    }
  }

  /** Pide a Android que vuelva a pintar cada widget del escritorio. */
  public static void refrescarWidgets(Context contexto) {
    AppWidgetManager gestor = AppWidgetManager.getInstance(contexto);
    int[] ids = gestor.getAppWidgetIds(new ComponentName(contexto, FicharWidget.class));
    // With no widget on the home screen, no broadcast is sent.
    if (ids.length > 0) {
      Intent actualizar = new Intent(contexto, FicharWidget.class);
      actualizar.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      actualizar.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
      contexto.sendBroadcast(actualizar);
    }
  }

  static final String PREFS = "cronos_widget";

  @Override
  public void load() {
    instancia = this;
  }

  @PluginMethod
  public void pendiente(PluginCall call) {
    JSObject actual = pendiente;
    pendiente = null; // una sola vez: al recogerlo no vuelve a saltar nada
    call.resolve(actual != null ? actual : new JSObject());
  }

  @PluginMethod
  public void nfcEstado(PluginCall call) {
    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
    JSObject actual = new JSObject();
    actual.put("disponible", nfc != null);
    actual.put("activado", nfc != null && nfc.isEnabled());
    call.resolve(actual);
  }

  @PluginMethod
  public void estadoWidget(PluginCall call) {
    android.content.SharedPreferences.Editor e =
      getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    // Missing values fall back to "fuera" and an empty text; the widget is repainted right after
    // saving.
    e.putString("estado", call.getString("estado", "fuera"));
    e.putString("texto", call.getString("texto", ""));
    e.putLong("actualizado", System.currentTimeMillis());
    e.apply();
    refrescarWidgets(getContext());
    call.resolve();
  }

  @PluginMethod
  public synchronized void grabarNfc(PluginCall call) {
    String contenido = call.getString("contenido");
    Activity actividad = getActivity();
    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
    // Only the prefix is checked here; the code after "c=" is validated by accionDe when the tag
    // is read back.
    if (contenido == null || !contenido.startsWith("cronos://fichar/nfc?c=")) {
      call.reject("Contenido no válido");
      return;
    }
    if (nfc == null || !nfc.isEnabled() || actividad == null) {
      call.reject("Este móvil no tiene NFC o está apagado. Actívalo en los ajustes del teléfono.");
      return;
    }
    // Rejects any earlier call still waiting before this one takes its place.
    cancelarLectura(); // por si habia un intento anterior colgado
    call.setKeepAlive(true);
    llamadaGrabar = call;
    // The application record makes Android open this package when the tag is read, and the URI
    // record carries the link.
    android.nfc.NdefMessage mensaje = new android.nfc.NdefMessage(new android.nfc.NdefRecord[] {
      android.nfc.NdefRecord.createUri(contenido),
      android.nfc.NdefRecord.createApplicationRecord(getContext().getPackageName()),
    });
    // The callback arrives off the UI thread, once per tag brought near while reader mode is on.
    nfc.enableReaderMode(actividad,
      etiqueta -> escribir(etiqueta, mensaje),
      NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
        | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V
        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
  }

  private void escribir(Tag etiqueta, android.nfc.NdefMessage mensaje) {
    PluginCall llamada;
    // The call is taken at once, so a cancellation during the write does not settle it as well.
    synchronized (this) { llamada = llamadaGrabar; llamadaGrabar = null; }
    // A tag that arrives after a cancellation or a finished write is ignored.
    if (llamada == null) return;
    try {
      Ndef ndef = Ndef.get(etiqueta);
      if (ndef != null) {
        ndef.connect();
        try {
          if (!ndef.isWritable()) throw new Exception("La etiqueta está bloqueada y no se puede grabar.");
          // Compares against the serialized size of the whole message, both records included.
          if (ndef.getMaxSize() < mensaje.toByteArray().length)
            throw new Exception("La etiqueta es demasiado pequeña.");
          ndef.writeNdefMessage(mensaje);
        } finally {
          ndef.close();
        }
      } else {
        NdefFormatable formateable = NdefFormatable.get(etiqueta);
        if (formateable == null)
          throw new Exception("Esta etiqueta no admite NDEF. Usa una NTAG213 o similar.");
        formateable.connect();
        try {
          formateable.format(mensaje);
        } finally {
          formateable.close();
        }
      }
      JSObject ok = new JSObject();
      ok.put("ok", true);
      llamada.resolve(ok);
    } catch (Exception error) {
      // Errors without a message get a generic retry text.
      llamada.reject(error.getMessage() == null
        ? "No se pudo grabar la etiqueta. Vuelve a acercarla." : error.getMessage());
    } finally {
      // disableReaderMode is called on the UI thread because this runs on the reader thread, and
      // only while no new write has started since.
      getActivity().runOnUiThread(() -> {
        synchronized (this) { if (llamadaGrabar == null) cancelarLectura(); }
      });
    }
  }

  @PluginMethod
  public void cancelarGrabar(PluginCall call) {
    cancelarLectura();
    call.resolve();
  }

  private synchronized void cancelarLectura() {
    Activity actividad = getActivity();
    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
    if (nfc != null && actividad != null) {
      try {
        // Errors while turning the reader off are ignored so the pending call is still rejected.
        nfc.disableReaderMode(actividad);
      } catch (Exception ignorada) { }
    }
    if (llamadaGrabar != null) {
      llamadaGrabar.reject("Cancelado");
      llamadaGrabar = null;
    }
  }

  @Override
  public void handleOnPause() {
    super.handleOnPause();
    // Al irse a segundo plano se apaga el lector y se cancela la grabacion.
    cancelarLectura();
  }
}
