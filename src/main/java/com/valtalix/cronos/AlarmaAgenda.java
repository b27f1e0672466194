package com.valtalix.cronos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conserva las alarmas agendadas por AlarmManager para que suenen aunque Cronos no
 * este abierto y se reprogramen al reiniciar el telefono.
 */
final class AlarmaAgenda {
    private static final String PREFS = "cronos_alarmas";
    private static final String LISTA = "lista";
    private static final String CUENTA = "cuenta";
    private static final String ACTIVIDADES = "actividades";
    /**
     * Request codes for the count and the resume broadcast. pendiente() uses the item id as its
     * request code with the same receiver and action, so an item whose id equals ID_CUENTA would
     * resolve to the count's PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its extras.
     */
    private static final int ID_CUENTA = 71013;
    private static final int ID_REANUDAR = 71014;

    private AlarmaAgenda() {}

    /**
     * Also cancels the pending count. Only the LISTA entries are cancelled; stored activities are
     * left in place.
     */
    public static void cancelar(Context context) {
        cancelarCuenta(context);
        String guardada = prefs(context).getString(LISTA, "[]");
        try {
            JSONArray lista = new JSONArray(guardada);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < lista.length(); i++) {
                JSONObject item = lista.optJSONObject(i);
                // The PendingIntent is rebuilt without extras; cancelling still matches because
                // extras are not part of PendingIntent identity, only the request code and the
                // intent's action and component.
                if (item != null && manager != null)
                    manager.cancel(pendiente(context, item.optInt("id")));
            }
        } catch (Exception e) {
            // Una lista ilegible solo se borra.
        }
        // Runs even when the stored list could not be parsed, so a corrupt list never survives a
        // cancel.
        prefs(context).edit().remove(LISTA).apply();
    }

    private static void cancelarCuenta(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null)
            manager.cancel(pendienteCuenta(context, null));
        prefs(context).edit().remove(CUENTA).apply();
    }

    /**
     * Cancela la reanudacion de la alarma que habia quedado en espera.
     */
    public static void cancelarReanudar(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null)
            return;
        Intent intent = new Intent(context, AlarmaReceiver.class);
        intent.setAction(AlarmaReceiver.ACCION_REANUDAR);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        manager.cancel(PendingIntent.getBroadcast(context, ID_REANUDAR, intent, flags));
    }

    /**
     * Devuelve false si ese aviso ya se registro como sonado; si no, lo registra de forma
     * inmediata (commit) y devuelve true.
     */
    public static boolean consumir(Context context, int id, long at) {
        // Without an id or time there is nothing to deduplicate, so the event always counts as
        // new. Count broadcasts carry no "id" extra and always pass here.
        if (id == 0 || at <= 0)
            return true;
        if (yaSono(context, id, at))
            return false;
        SharedPreferences prefs = prefs(context);
        String sonaron = prefs.getString("sonaron", "");
        if (sonaron == null)
            sonaron = "";
        // Keeps the log bounded. Above 2000 characters only the last 1500 are kept, so the oldest
        // keys are forgotten.
        if (sonaron.length() > 2000)
            sonaron = sonaron.substring(sonaron.length() - 1500);
        // commit() writes synchronously, so a duplicate broadcast handled right after sees this
        // key.
        prefs(context).edit().putString("sonaron", sonaron + claveSono(id, at)).commit();
        return true;
    }

    private static String claveSono(int id, long at) {
        // Example: id 7 at 1700000000000 gives ";7:1700000000000;". The trailing ";" stops one time
        // from matching as a prefix of a longer one, and the leading one stops id 7 from matching
        // inside id 17.
        return ";" + id + ":" + at + ";";
    }

    /**
     * Un aviso de hace mas de seis horas se ignora; uno cuya hora ya paso se programa dos
     * segundos despues de ahora.
     */
    private static long disparo(long at) {
        long ahora = System.currentTimeMillis();
        // 21600000 ms is six hours. Example: at = seven hours ago returns 0, and callers then drop
        // the item. at = one minute ago returns now + 2000.
        if (at <= ahora - 21600000L)
            return 0;
        if (at <= ahora)
            return ahora + 2000L;
        return at;
    }

    /**
     * Accepts a JSON number or a numeric string. Anything else gives 0, which disparo() then
     * treats as too old.
     */
    private static long largo(JSONObject item, String clave) {
        if (item == null)
            return 0;
        Object valor = item.opt(clave);
        if (valor instanceof Number)
            return ((Number) valor).longValue();
        if (valor == null)
            return 0;
        try {
            return Long.parseLong(String.valueOf(valor));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Lee la lista de actividades guardada; si no se puede leer, devuelve una vacia.
     */
    private static JSONArray leerActividades(Context context) {
        try {
            return new JSONArray(prefs(context).getString(ACTIVIDADES, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static PendingIntent pendiente(Context context, int id) {
        return pendiente(context, id, null);
    }

    private static PendingIntent pendienteCuenta(Context context, JSONObject cuenta) {
        Intent intent = new Intent(context, AlarmaReceiver.class);
        intent.setAction(AlarmaReceiver.ACCION_DISPARAR);
        intent.putExtra("modo", "cuenta");
        if (cuenta != null) {
            intent.putExtra("nombre", cuenta.optString("nombre", "pausa"));
            intent.putExtra("vence", cuenta.optLong("vence"));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, ID_CUENTA, intent, flags);
    }

    /**
     * Programa una actividad, sustituyendo la que tenga el mismo id, sin retirar las demas
     * pendientes.
     */
    public static void ponerActividad(Context context, int id, long at, String titulo, String texto) {
        if (id == 0 || at <= 0)
            return;
        // The existing alarm for this id is cancelled here, before the new one is scheduled.
        JSONArray lista = sinId(context, id);
        try {
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("at", at);
            item.put("titulo", titulo == null || titulo.isEmpty() ? "Cronos" : titulo);
            item.put("texto", texto == null ? "" : texto);
            item.put("vibracion", true);
            item.put("sonora", true);
            item.put("notificacion", true);
            long disparo = disparo(at);
            // The item is stored only if it was scheduled. An expired or already-sounded activity
            // therefore ends up removed, because sinId already dropped the old entry.
            if (disparo != 0 && !yaSono(context, id, at)) {
                programar(context, item, disparo);
                lista.put(item);
            }
        } catch (Exception e) {
            // La lista se guarda igualmente.
        }
        // Saved even if building the item failed, so the cancellation done by sinId is still
        // persisted.
        prefs(context).edit().putString(ACTIVIDADES, lista.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void programar(Context context, JSONObject item, long disparo) {
        if (disparo <= 0)
            return;
        PendingIntent intent = pendiente(context, item.optInt("id"), item);
        programarReloj(context, disparo, intent);
    }

    /**
     * Programa el inicio de una cuenta. Si ya deberia haber empezado, o no se puede
     * programar, la arranca de inmediato.
     */
    public static void programarCuenta(Context context, long inicio, String nombre, long vence) {
        // There is a single count slot (ID_CUENTA), so any previous count is cancelled first.
        cancelarCuenta(context);
        if (nombre == null || nombre.isEmpty())
            nombre = "pausa";
        // A start time in the past runs immediately and nothing is persisted.
        if (inicio <= System.currentTimeMillis()) {
            AlarmaService.cuenta(context, nombre, vence);
            return;
        }
        try {
            JSONObject datos = new JSONObject();
            datos.put("inicio", inicio);
            datos.put("nombre", nombre);
            datos.put("vence", vence);
            // Persisted before scheduling, so reprogramarCuenta can restore it after a reboot.
            prefs(context).edit().putString(CUENTA, datos.toString()).apply();
            programarReloj(context, inicio, pendienteCuenta(context, datos));
        } catch (Exception e) {
            AlarmaService.cuenta(context, nombre, vence);
        }
    }

    private static void programarReloj(Context context, long disparo, PendingIntent intent) {
        programarReloj(context, disparo, intent, true);
    }

    /**
     * Retira solo la actividad con ese id.
     */
    public static void quitarActividad(Context context, int id) {
        JSONArray lista = sinId(context, id);
        prefs(context).edit().putString(ACTIVIDADES, lista.toString()).apply();
    }

    /**
     * Programa la reanudacion de la alarma en segundo y medio, sin alarma de reloj.
     */
    public static void reanudarPronto(Context context) {
        Intent intent = new Intent(context, AlarmaReceiver.class);
        intent.setAction(AlarmaReceiver.ACCION_REANUDAR);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendiente = PendingIntent.getBroadcast(context, ID_REANUDAR, intent,
                flags);
        // conAlarmaReloj is false, so this never uses setAlarmClock; it uses an exact or inexact
        // alarm.
        programarReloj(context, System.currentTimeMillis() + 1500, pendiente, false);
    }

    /**
     * Sustituye por completo la lista agendada.
     */
    public static void reemplazar(Context context, JSONArray alarmas, boolean vibracion,
            boolean sonora, boolean notificacion) {
        // cancelar() also cancels and forgets the pending count, not just the old list.
        cancelar(context);
        JSONArray lista = new JSONArray();
        for (int i = 0; i < alarmas.length(); i++) {
            JSONObject item = alarmas.optJSONObject(i);
            if (item == null)
                continue;
            try {
                // Global settings overwrite each item's own flags. The caller's JSONObjects are
                // modified in place.
                item.put("vibracion", vibracion);
                item.put("sonora", sonora);
                item.put("notificacion", notificacion);
            } catch (Exception ignored) {
                continue;
            }
            long at = largo(item, "at");
            if (!yaSono(context, item.optInt("id"), at)) {
                long disparo = disparo(at);
                if (disparo != 0) {
                    programar(context, item, disparo);
                    lista.put(item);
                }
            }
        }
        prefs(context).edit().putString(LISTA, lista.toString()).apply();
    }

    /**
     * Restaura la agenda completa, la cuenta y las actividades.
     */
    public static void reprogramar(Context context) {
        String guardada = prefs(context).getString(LISTA, "[]");
        try {
            JSONArray lista = new JSONArray(guardada);
            JSONArray conservadas = new JSONArray();
            for (int i = 0; i < lista.length(); i++) {
                JSONObject item = lista.optJSONObject(i);
                if (item == null)
                    continue;
                long at = largo(item, "at");
                if (yaSono(context, item.optInt("id"), at))
                    continue;
                long disparo = disparo(at);
                if (disparo == 0)
                    continue;
                programar(context, item, disparo);
                conservadas.put(item);
            }
            prefs(context).edit().putString(LISTA, conservadas.toString()).apply();
        } catch (Exception e) {
            // An unreadable list is discarded, but the count and activities are still restored
            // below.
            prefs(context).edit().remove(LISTA).apply();
        }
        reprogramarCuenta(context);
        reprogramarActividades(context);
    }

    /**
     * Reinstala las actividades y descarta las que ya sonaron o vencieron.
     */
    private static void reprogramarActividades(Context context) {
        JSONArray lista = leerActividades(context);
        JSONArray conservadas = new JSONArray();
        for (int i = 0; i < lista.length(); i++) {
            JSONObject item = lista.optJSONObject(i);
            if (item == null)
                continue;
            long at = largo(item, "at");
            if (yaSono(context, item.optInt("id"), at))
                continue;
            long disparo = disparo(at);
            if (disparo == 0)
                continue;
            programar(context, item, disparo);
            conservadas.put(item);
        }
        prefs(context).edit().putString(ACTIVIDADES, conservadas.toString()).apply();
    }

    /**
     * Reinstala la cuenta vigente o emite el aviso vencido durante un apagado breve.
     */
    private static void reprogramarCuenta(Context context) {
        String guardada = prefs(context).getString(CUENTA, "");
        if (guardada == null || guardada.isEmpty())
            return;
        try {
            JSONObject cuenta = new JSONObject(guardada);
            long inicio = cuenta.optLong("inicio");
            long vence = cuenta.optLong("vence");
            String nombre = cuenta.optString("nombre", "pausa");
            if (vence <= System.currentTimeMillis()) {
                prefs(context).edit().remove(CUENTA).apply();
                // Expired while the device was off. The notice is only shown if it expired less
                // than six hours ago.
                if (System.currentTimeMillis() - vence < 21600000L)
                    AlarmaService.avisar(context, "Cronos",
                            AlarmaService.textoRestante(context, 0, nombre), false, false,
                            AlarmaService.ID_CUENTA);
                return;
            }
            // Not started yet. The alarm is re-armed and the saved entry is kept for the next
            // reboot.
            if (inicio > System.currentTimeMillis()) {
                programarReloj(context, inicio, pendienteCuenta(context, cuenta));
                return;
            }
            try {
                // Already running. It restarts with the original vence, so the remaining time
                // accounts for the downtime.
                AlarmaService.cuenta(context, nombre, vence);
            } catch (Exception primero) {
                AlarmaService.avisar(context, "Cronos",
                        AlarmaService.textoRestante(context, vence - System.currentTimeMillis(), nombre),
                        false, false, AlarmaService.ID_AVISO);
            }
        } catch (Exception e) {
            prefs(context).edit().remove(CUENTA).apply();
        }
    }

    /**
     * Cancela en el reloj la actividad con ese id y devuelve las demas.
     */
    private static JSONArray sinId(Context context, int id) {
        JSONArray lista = leerActividades(context);
        JSONArray conservadas = new JSONArray();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < lista.length(); i++) {
            JSONObject actual = lista.optJSONObject(i);
            if (actual == null)
                continue;
            // Every entry with this id is removed, including duplicates.
            if (actual.optInt("id") == id) {
                if (manager != null)
                    manager.cancel(pendiente(context, id));
            } else {
                conservadas.put(actual);
            }
        }
        return conservadas;
    }

    private static boolean yaSono(Context context, int id, long at) {
        if (id == 0 || at <= 0)
            return false;
        String sonaron = prefs(context).getString("sonaron", "");
        return sonaron != null && sonaron.contains(claveSono(id, at));
    }

    private static PendingIntent pendiente(Context context, int id, JSONObject item) {
        Intent intent = new Intent(context, AlarmaReceiver.class);
        intent.setAction(AlarmaReceiver.ACCION_DISPARAR);
        intent.putExtra("id", id);
        if (item != null) {
            intent.putExtra("titulo", item.optString("titulo", "Cronos"));
            intent.putExtra("texto", item.optString("texto", ""));
            intent.putExtra("at", largo(item, "at"));
            intent.putExtra("vibracion", item.optBoolean("vibracion"));
            intent.putExtra("sonora", item.optBoolean("sonora"));
            // A missing "notificacion" defaults to true, while missing vibracion and sonora
            // default to false, matching what the receiver reads.
            intent.putExtra("notificacion", item.optBoolean("notificacion", true));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is the item id, so each id has one PendingIntent. Re-scheduling the
        // same id replaces its extras.
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }

    private static void programarReloj(Context context, long disparo,
            PendingIntent operacion, boolean conAlarmaReloj) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null || disparo <= 0)
            return;
        // From API 31 exact alarms require the user-granted permission; below that they are always
        // allowed.
        boolean exacta = Build.VERSION.SDK_INT < 31 || manager.canScheduleExactAlarms();
        // Con permiso de alarma exacta se usa una alarma de reloj o una exacta; si no, o si
        // el sistema la niega, una alarma inexacta.
        try {
            if (exacta && conAlarmaReloj) {
                Intent abrir = new Intent(context, MainActivity.class);
                abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int flagsActividad = PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE;
                // This PendingIntent only opens MainActivity when the system's alarm-clock entry
                // is tapped; the alarm itself delivers operacion.
                PendingIntent vista = PendingIntent.getActivity(context, 72001, abrir,
                        flagsActividad);
                manager.setAlarmClock(new AlarmManager.AlarmClockInfo(disparo, vista),
                        operacion);
                return;
            }
            if (exacta) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, disparo, operacion);
                return;
            }
        } catch (SecurityException denegadoAlProgramar) {
            // Se recurre a la alarma inexacta.
        }
        // Reached when exact alarms are not allowed or were refused with SecurityException. The
        // alarm still wakes the device, but its timing may drift.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, disparo, operacion);
    }
}
