package com.valtalix.cronos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import compat.NotificacionesCompat;

public class AlarmaReceiver extends BroadcastReceiver {
    static final String ACCION_DISPARAR = "com.valtalix.cronos.ALARMA_DISPARAR";
    static final String ACCION_DETENER = "com.valtalix.cronos.ALARMA_DETENER";
    static final String ACCION_REANUDAR = "com.valtalix.cronos.ALARMA_REANUDAR";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        // After a reboot every AlarmManager alarm is gone, so the whole agenda is rebuilt from
        // preferences.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmaAgenda.reprogramar(context);
            return;
        }
        if (ACCION_DETENER.equals(intent.getAction())) {
            AlarmaService.detener(context);
            return;
        }
        if (ACCION_REANUDAR.equals(intent.getAction())) {
            AlarmaService.reanudarSiActiva(context);
            return;
        }
        if (!ACCION_DISPARAR.equals(intent.getAction())) return;
        // Deduplicates by id and time, so an item fired both by its alarm and by a rescheduled
        // copy rings once. Count broadcasts have no id and always pass.
        if (!AlarmaAgenda.consumir(context, intent.getIntExtra("id", 0),
                intent.getLongExtra("at", 0))) return;
        if ("cuenta".equals(intent.getStringExtra("modo"))) {
            String nombre = intent.getStringExtra("nombre");
            long vence = intent.getLongExtra("vence", 0);
            try {
                AlarmaService.cuenta(context, nombre, vence);
            } catch (Exception e) {
                // Si no se puede iniciar la cuenta, al menos se publica el aviso.
                AlarmaService.avisar(context, "Cronos", AlarmaService.textoRestante(
                        context, vence - System.currentTimeMillis(), nombre),
                        false, false, AlarmaService.ID_AVISO);
            }
            return;
        }
        boolean vibracion = intent.getBooleanExtra("vibracion", false);
        boolean sonora = intent.getBooleanExtra("sonora", false);
        boolean notificacion = intent.getBooleanExtra("notificacion", true);
        // With all three outputs disabled, nothing is shown.
        if (!vibracion && !sonora && !notificacion) return;
        String titulo = intent.getStringExtra("titulo");
        String texto = intent.getStringExtra("texto");
        // Solo notificacion: se avisa sin iniciar el servicio.
        if (!vibracion && !sonora) {
            AlarmaService.avisar(context, titulo, texto, false, false,
                    intent.getIntExtra("id", 0) == 71012
                            ? AlarmaService.ID_CUENTA : AlarmaService.ID_AVISO);
            return;
        }
        Intent servicio = new Intent(context, AlarmaService.class);
        // All extras, including id and at, are forwarded to the service unchanged.
        servicio.putExtras(intent);
        try {
            // From API 26 a background receiver must start the service as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NotificacionesCompat.arrancarEnPrimerPlano(context, servicio);
            else
                context.startService(servicio);
        } catch (Exception e) {
            // Si el servicio no puede arrancar, se preserva al menos el aviso visible.
            AlarmaService.avisar(context, titulo, texto, vibracion, sonora, AlarmaService.ID_AVISO);
        }
    }
}
