/*
 * Each method is a single call to an API 26+ class, and the callers shown reach them only inside
 * SDK_INT >= 26 checks. Channels are built here, adjusted with the quitar, mostrar and saltar
 * methods, and then passed to createNotificationChannel. After that, Android fixes their sound,
 * vibration and importance.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;

/**
 * Llamadas de Android 8 (API 26) en adelante para los avisos: canales, constructores de
 * notificaciones, servicios en primer plano y vibración. Solo se llaman desde API 26.
 */
public final class NotificacionesCompat {

    private NotificacionesCompat() {}

    /** Arranca un servicio que debe ponerse en primer plano en cuanto empiece. */
    public static void arrancarEnPrimerPlano(Context c, Intent i) {
        c.startForegroundService(i);
    }

    /** Canal de avisos que suenan y se ven aunque la app esté cerrada. */
    public static NotificationChannel nuevoCanal(String id, String nombre) {
        // IMPORTANCE_HIGH lets the notice make sound and appear as a heads-up.
        return new NotificationChannel(id, nombre, NotificationManager.IMPORTANCE_HIGH);
    }

    /** Canal de la cuenta atrás. */
    public static NotificationChannel nuevoCanalCuenta() {
        // The channel id is fixed, and the tests check that the countdown notification carries it.
        // Default importance makes sound but no heads-up.
        return new NotificationChannel("cronos_cuenta", "Cuenta atrás", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Canal de la alarma que insiste. */
    public static NotificationChannel nuevoCanalInsistente(String nombre) {
        return new NotificationChannel("cronos_insistente", nombre, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void quitarSonido(NotificationChannel canal) {
        // A null sound and null attributes leave the channel silent.
        canal.setSound(null, null);
    }

    public static void quitarVibracion(NotificationChannel canal) {
        canal.enableVibration(false);
    }

    public static void quitarInsignia(NotificationChannel canal) {
        canal.setShowBadge(false);
    }

    public static void mostrarEnBloqueo(NotificationChannel canal) {
        canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void saltarNoMolestar(NotificationChannel canal) {
        canal.setBypassDnd(true);
    }

    public static Notification.Builder nuevoBuilder(Context c, String canal) {
        return new Notification.Builder(c, canal);
    }

    /** Vibración que repite el patrón desde el principio hasta que se cancela. */
    public static VibrationEffect vibracionEnBucle(long[] patron) {
        // The pattern alternates off and on durations in milliseconds, starting with a delay;
        // repeat index 0 loops back to that first delay.
        return VibrationEffect.createWaveform(patron, 0);
    }
}
