/*
 * Exposes to the web layer the persistent notification service, the schedule of timed reminders
 * and the checks for the permissions they depend on. Each plugin method reads its arguments from
 * the call, passes them to AlarmaService or AlarmaAgenda, and resolves. Numeric arguments go
 * through numero, so a missing or non-numeric value arrives as 0. Four private checks report
 * permission state; estado, the single-value queries and abrirAjuste share them. A settings screen
 * opens only when the web sends confirmado true and the permission is still missing.
 */
package com.valtalix.cronos;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import compat.SistemaCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/**
 * Puente con AlarmaService y AlarmaAgenda: la notificacion fija, los avisos
 * programados y el estado de los permisos que necesitan (ubicacion,
 * notificaciones, alarmas exactas y exencion de bateria).
 */
@CapacitorPlugin(name = "CronosAlarma")
public class CronosAlarmaPlugin extends Plugin {

  @PluginMethod
  public void estado(PluginCall call) {
    boolean localizacion = ubicacionConcedida();
    boolean notificaciones = avisosConcedidos();
    boolean exactas = alarmasExactas();
    JSObject respuesta = new JSObject();
    respuesta.put("ubicacion", localizacion);
    respuesta.put("avisos", notificaciones);
    respuesta.put("alarmas", exactas);
    respuesta.put("bateria", bateriaLibre());
    // La bateria no cuenta para "completo".
    respuesta.put("completo", localizacion && notificaciones && exactas);
    call.resolve(respuesta);
  }

  @PluginMethod
  public void pedirExactas(PluginCall call) {
    // The setting key is fixed to "alarmas", but the caller must still send confirmado true or
    // nothing opens.
    abrirAjuste(call, "alarmas");
  }

  @PluginMethod
  public void exactas(PluginCall call) {
    JSObject respuesta = new JSObject();
    respuesta.put("permitidas", alarmasExactas());
    call.resolve(respuesta);
  }

  @PluginMethod
  public void pedirBateria(PluginCall call) {
    abrirAjuste(call, "bateria");
  }

  @PluginMethod
  public void baterias(PluginCall call) {
    JSObject respuesta = new JSObject();
    respuesta.put("libre", bateriaLibre());
    call.resolve(respuesta);
  }

  @PluginMethod
  public void abrirAjuste(PluginCall call) {
    // With no "cual" the empty key matches none of bateria, alarmas, avisos or ubicacion, so the
    // call just resolves.
    abrirAjuste(call, call.getString("cual", ""));
  }

  @PluginMethod
  public void iniciar(PluginCall call) {
    // Vibration and sound are on only when the call sends true. The notification flag is on unless
    // the call sends false, so leaving it out keeps it on.
    AlarmaService.arrancar(
      getContext(),
      call.getString("titulo", "Cronos"),
      call.getString("texto", ""),
      Boolean.TRUE.equals(call.getBoolean("vibracion", false)),
      Boolean.TRUE.equals(call.getBoolean("sonora", false)),
      call.getBoolean("notificacion", true) != Boolean.FALSE
    );
    call.resolve();
  }

  @PluginMethod
  public void detener(PluginCall call) {
    AlarmaService.detener(getContext());
    call.resolve();
  }

  @PluginMethod
  public void activa(PluginCall call) {
    JSObject respuesta = new JSObject();
    respuesta.put("activa", AlarmaService.activa(getContext()));
    call.resolve(respuesta);
  }

  @PluginMethod
  public void programar(PluginCall call) {
    JSONArray entrada = call.getArray("avisos");
    JSONArray avisos = new JSONArray();
    if (entrada != null) {
      for (int i = 0; i < entrada.length(); i++) {
        try {
          // getJSONObject throws for anything that is not an object, and the order is kept, so
          // [{a}, 5, {b}] becomes [{a}, {b}].
          avisos.put(entrada.getJSONObject(i));
        } catch (Exception ignorada) {
          // los elementos que no son objetos se saltan
        }
      }
    }
    // The filtered list replaces the whole schedule, and the three flags follow the same rules as
    // in iniciar.
    AlarmaAgenda.reemplazar(
      getContext(),
      avisos,
      Boolean.TRUE.equals(call.getBoolean("vibracion", false)),
      Boolean.TRUE.equals(call.getBoolean("sonora", false)),
      call.getBoolean("notificacion", true) != Boolean.FALSE
    );
    call.resolve();
  }

  @PluginMethod
  public void cancelar(PluginCall call) {
    AlarmaAgenda.cancelar(getContext());
    call.resolve();
  }

  @PluginMethod
  public void ponerActividad(PluginCall call) {
    // The id is read as a long and narrowed to int. A missing id or at becomes 0 through numero.
    AlarmaAgenda.ponerActividad(
      getContext(),
      (int) numero(call, "id"),
      numero(call, "at"),
      call.getString("titulo", "Cronos"),
      call.getString("texto", "")
    );
    call.resolve();
  }

  @PluginMethod
  public void quitarActividad(PluginCall call) {
    AlarmaAgenda.quitarActividad(getContext(), (int) numero(call, "id"));
    call.resolve();
  }

  @PluginMethod
  public void cuenta(PluginCall call) {
    // Sin inicio valido la cuenta empieza ahora.
    long inicio = numero(call, "inicio");
    // The "vence" value is passed as given, and is 0 when it is missing or not a number.
    AlarmaAgenda.programarCuenta(
      getContext(),
      inicio <= 0L ? System.currentTimeMillis() : inicio,
      call.getString("nombre", "pausa"),
      numero(call, "vence")
    );
    call.resolve();
  }

  private boolean bateriaLibre() {
    PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // If the power service is unavailable, the battery counts as free rather than blocking
    // anything.
    return power == null || power.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }

  private boolean ubicacionConcedida() {
    Context contexto = getContext();
    // Either fine or coarse location is enough for the permission to count as granted.
    return contexto.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || contexto.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean avisosConcedidos() {
    // Cuenta solo si, ademas del permiso (Android 13+), los avisos estan
    // encendidos en ajustes.
    Context contexto = getContext();
    // Below API 33 there is no runtime notification permission, so only the switch in settings
    // decides.
    if (Build.VERSION.SDK_INT >= 33
      && contexto.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    NotificationManager gestor =
      (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
    return gestor == null || gestor.areNotificationsEnabled();
  }

  private boolean alarmasExactas() {
    // Before API 31 exact alarms need no grant, so they always count as allowed.
    if (Build.VERSION.SDK_INT < 31) return true;
    Context contexto = getContext();
    AlarmManager gestor = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
    // Si canScheduleExactAlarms() dice que no, se consulta tambien appops.
    if (gestor != null && gestor.canScheduleExactAlarms()) return true;
    // Only MODE_ALLOWED from the app op counts; default or denied modes, or a missing service,
    // give false.
    AppOpsManager ops = (AppOpsManager) contexto.getSystemService(Context.APP_OPS_SERVICE);
    return ops != null
      && SistemaCompat.modoAlarmasExactas(ops, android.os.Process.myUid(), contexto.getPackageName())
        == AppOpsManager.MODE_ALLOWED;
  }

  /**
   * Abre el ajuste pedido solo si la web lo confirma y el permiso aun falta;
   * en cualquier caso la llamada se resuelve.
   */
  private void abrirAjuste(PluginCall call, String cual) {
    // Without an explicit confirmado true the call resolves at once, so a plain query never opens
    // a screen.
    if (!Boolean.TRUE.equals(call.getBoolean("confirmado", false))) {
      call.resolve();
      return;
    }
    try {
      Context contexto = getContext();
      String paquete = contexto.getPackageName();
      Intent intent = null;
      // Each branch also rechecks its permission. If the permission is already granted, intent
      // stays null and nothing is opened.
      if ("bateria".equals(cual) && !bateriaLibre()) {
        intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + paquete));
      } else if ("alarmas".equals(cual) && !alarmasExactas()
        && Build.VERSION.SDK_INT >= 31) {
        intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.parse("package:" + paquete));
      } else if ("avisos".equals(cual) && !avisosConcedidos()) {
        intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", paquete);
      } else if ("ubicacion".equals(cual) && !ubicacionConcedida()) {
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + paquete));
      }
      if (intent != null) {
        // NEW_TASK lets the same intent start from the application context when there is no
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity actividad = getActivity();
        if (actividad != null) actividad.startActivity(intent);
        else contexto.startActivity(intent);
      }
    } catch (Exception ignorada) { }
    // Failures to open a screen are swallowed and the call still resolves, so the web must call
    // estado again to learn the outcome.
    call.resolve();
  }

  private static long numero(PluginCall call, String nombre) {
    Object valor = call.getData().opt(nombre);
    // Strings, booleans and null all give 0, and decimals are truncated: 12.9 becomes 12.
    return valor instanceof Number ? ((Number) valor).longValue() : 0;
  }
}
