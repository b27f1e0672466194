/*
 * Static wrappers, each a single platform call; the callers shown use primerPlanoConTipo only when
 * SDK_INT >= 34.
 */
package compat;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;

/** Llamadas de sistema de API 29 y 34 que usan los plugins y servicios de Cronos. */
public final class SistemaCompat {

    private SistemaCompat() {}

    /** Modo de appops del permiso de alarmas exactas para esa app. */
    public static int modoAlarmasExactas(AppOpsManager ops, int uid, String paquete) {
        // Returns an AppOpsManager mode such as MODE_ALLOWED or MODE_ERRORED without throwing; the
        // tests switch exact alarms on and off through this op.
        return ops.unsafeCheckOpNoThrow("android:schedule_exact_alarm", uid, paquete);
    }

    /** Pone el servicio en primer plano con el tipo que el manifiesto declara para él (API 34+). */
    public static void primerPlanoConTipo(Service servicio, int id, Notification n) throws PackageManager.NameNotFoundException {
        // Flags 0 are enough to read the type. NameNotFoundException arises only if the service is
        // missing from the manifest.
        int tipo = servicio.getPackageManager()
                .getServiceInfo(new ComponentName(servicio, servicio.getClass()), 0)
                .getForegroundServiceType();
        servicio.startForeground(id, n, tipo);
    }
}
