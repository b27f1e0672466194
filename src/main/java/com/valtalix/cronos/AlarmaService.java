package com.valtalix.cronos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import compat.SistemaCompat;

import notificaciones.Canales;

/**
 * Servicio que insiste mientras no se apague:
 *  - modo "cuenta": cuenta atrás en la barra de avisos con el cronómetro regresivo del sistema;
 *  - modo "alarma": vibración y sonido en bucle + notificación arriba de todo.
 *
 * El estado se guarda en SharedPreferences (commit síncrono) para poder rearrancar si el sistema
 * nos revive sin intent o si hay que reanudar la alarma más tarde.
 */
public class AlarmaService extends Service {

    private static final String CANAL = "cronos_insistente";
    private static final int ID = 71001;     // notificación de la alarma con vibración/sonido
    static final int ID_AVISO = 71002; // aviso normal
    static final int ID_CUENTA = 71003; // notificación de una cuenta atrás

    private static final String PREFS_VIVA = "cronos_alarma_viva";

    private Vibrator vibrador;
    private Ringtone tono;
    private PowerManager.WakeLock bloqueo;

    // Handler del hilo principal: repite el sonido del modo alarma y lleva el tic de la cuenta.
    private final Handler ritmo = new Handler(Looper.getMainLooper());
    private final Runnable repetirSonido = new AlarmaTick(this, 0);

    private long venceCuenta;
    private String nombreCuenta = "pausa";
    private boolean enCuenta; // true mientras hay una cuenta atrás en marcha

    // Accesos al estado del servicio para AlarmaTick.
    public static boolean estaEnCuenta(AlarmaService servicio) {
        return servicio.enCuenta;
    }

    public static String nombreCuentaDe(AlarmaService servicio) {
        return servicio.nombreCuenta;
    }

    public static Handler ritmoDe(AlarmaService servicio) {
        return servicio.ritmo;
    }

    public static Ringtone tonoDe(AlarmaService servicio) {
        return servicio.tono;
    }

    public static long venceCuentaDe(AlarmaService servicio) {
        return servicio.venceCuenta;
    }

    public static void cerrarCuentaDe(AlarmaService servicio, String texto) {
        servicio.cerrarCuenta(texto);
    }

    public static void ponerCuentaDe(AlarmaService servicio, String texto) {
        servicio.ponerCuenta(texto);
    }

    /** Arranca el servicio con una alarma; sin vibración ni sonido solo avisa por notificación normal. */
    public static void arrancar(Context c, String titulo, String texto, boolean vibracion,
                                boolean sonido, boolean notificar) {
        if (!vibracion && !sonido) {
            // Solo aviso visual: basta una notificación estándar, sin servicio.
            if (notificar) avisar(c, titulo, texto, false, false, ID_AVISO);
            return;
        }
        Intent i = new Intent(c, AlarmaService.class);
        i.putExtra("titulo", titulo);
        i.putExtra("texto", texto);
        i.putExtra("vibracion", vibracion);
        i.putExtra("sonora", sonido);
        i.putExtra("notificacion", notificar);
        // From API 26 the start goes through NotificacionesCompat, and the service then has to
        // reach alFrente or ponerCuenta promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            compat.NotificacionesCompat.arrancarEnPrimerPlano(c, i);
        } else {
            c.startService(i);
        }
    }

    /**
     * Aviso por notificación normal, con vibración y sonido opcionales. Cada combinación usa su propio
     * canal, porque en Oreo+ el sonido y la vibración los fija el canal. Se puede llamar con la app
     * cerrada.
     */
    public static void avisar(Context c, String titulo, String texto, boolean vibracion,
                              boolean sonido, int id) {
        NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;
        // El sonido, si lo hay, es la alarma por defecto del sistema (o la notificación si no hay).
        String canal;
        if (sonido && vibracion) canal = "cronos_aviso_sv";
        else if (sonido) canal = "cronos_aviso_s";
        else if (vibracion) canal = "cronos_aviso_v";
        else canal = "cronos_aviso_n";

        if (Build.VERSION.SDK_INT >= 26) {
            Canales.preparar();
            // Sound and vibration only take effect the first time a channel ID is created; later
            // createNotificationChannel calls only update name and description. That is why each
            // combination gets its own ID.
            NotificationChannel ch = compat.NotificacionesCompat.nuevoCanal(canal, c.getString(R.string.aviso_pausa_canal));
            ch.setDescription(c.getString(R.string.aviso_pausa_canal_desc));
            ch.enableVibration(vibracion);
            // Delay 0, then on 700, off 350, on 700, off 350, on 900 ms. The pre-Oreo pattern
            // below stops after the second 700.
            if (vibracion) ch.setVibrationPattern(new long[]{0, 700, 350, 700, 350, 900});
            if (sonido) {
                Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // With no default alarm sound, the default notification sound is used.
                if (snd == null) snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                ch.setSound(snd,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            } else {
                compat.NotificacionesCompat.quitarSonido(ch);
            }
            compat.NotificacionesCompat.mostrarEnBloqueo(ch);
            mgr.createNotificationChannel(ch);
        }

        despertar(c); // mantiene la CPU despierta un momento para que el aviso llegue

        if (titulo == null || titulo.isEmpty()) titulo = "Cronos";
        if (texto == null) texto = "";

        Notification.Builder b = builder(c, canal)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(titulo).setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true).setOngoing(false).setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC).setPriority(Notification.PRIORITY_MAX);
        // En pre-Oreo el sonido y la vibración se ponen en la propia notificación.
        if (Build.VERSION.SDK_INT < 26) {
            if (sonido) {
                Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (snd != null) b.setSound(snd);
            }
            if (vibracion) b.setVibrate(new long[]{0, 700, 350, 700});
        }
        mgr.notify(id, b.build());
    }

    /** WakeLock parcial de 15 s para que el aviso no se pierda con el móvil dormido. */
    private static void despertar(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        // 15000 ms = 15 s. The lock is not stored and is freed only by this timeout.
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cronos:aviso").acquire(15000L);
    }

    /** Aviso sin sonido ni vibración: se ve en la barra y ya está. */
    public static void avisoSilencioso(Context c, String titulo, String texto) {
        avisar(c, titulo, texto, false, false, ID_AVISO);
    }

    private static Notification.Builder builder(Context c, String canal) {
        if (Build.VERSION.SDK_INT >= 26) return compat.NotificacionesCompat.nuevoBuilder(c, canal);
        return new Notification.Builder(c);
    }

    /** Pide una cuenta atrás en la barra de avisos. Arranca el servicio. */
    public static void cuenta(Context c, String nombre, long venceEn) {
        // venceEn is wall-clock ms from System.currentTimeMillis; a deadline equal to now counts
        // as expired.
        if (venceEn <= System.currentTimeMillis()) {
            // Ya caducó: solo se avisa.
            avisoSilencioso(c, "Cronos", textoRestante(c, 0, nombre));
            return;
        }
        Intent i = new Intent(c, AlarmaService.class);
        i.putExtra("modo", "cuenta");
        // A null or empty name becomes "pausa", so the nombre.equals check in onStartCommand never
        // gets null.
        i.putExtra("nombre", nombre == null || nombre.isEmpty() ? "pausa" : nombre);
        i.putExtra("vence", venceEn);
        if (Build.VERSION.SDK_INT >= 26) {
            compat.NotificacionesCompat.arrancarEnPrimerPlano(c, i);
        } else {
            c.startService(i);
        }
    }

    /** Para la alarma y el servicio. */
    public static void detener(Context c) {
        // commit (síncrono) antes de parar: si re-entregan el intent o nos matan, no revive sola.
        c.getSharedPreferences(PREFS_VIVA, Context.MODE_PRIVATE).edit().putBoolean("activa", false).commit();
        // The flag is already false here, so activa() reads the alarm as off from now on,
        // including in onTaskRemoved.
        AlarmaAgenda.cancelarReanudar(c);
        // Stopping the service ends in onDestroy, which calls parar.
        c.stopService(new Intent(c, AlarmaService.class));
    }

    /** ¿Hay una alarma que deba seguir viva? Lo comprobamos en SharedPreferences (síncrono). */
    public static boolean activa(Context c) {
        return c.getSharedPreferences(PREFS_VIVA, Context.MODE_PRIVATE).getBoolean("activa", false);
    }

    /** Si quedó una alarma activa, la rearrancamos (o avisamos si ya caducó). */
    public static void reanudarSiActiva(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS_VIVA, Context.MODE_PRIVATE);
        if (!p.getBoolean("activa", false)) return;

        // A missing mode reads as "", which falls to the alarm branch.
        if ("cuenta".equals(p.getString("modo", ""))) {
            String nombre = p.getString("nombre", "pausa");
            long vence = p.getLong("vence", 0);
            if (vence <= System.currentTimeMillis()) {
                // Caducó mientras tanto: se avisa de que acabó.
                p.edit().putBoolean("activa", false).commit();
                // Uses ID_CUENTA, so it replaces a countdown notification still on screen.
                avisar(c, "Cronos", textoRestante(c, 0, nombre), false, false, ID_CUENTA);
                return;
            }
            // Starting the service can throw when the system refuses it; the catch falls back to a
            // plain notice.
            try {
                cuenta(c, nombre, vence);
            } catch (Exception e) {
                // Si no se puede arrancar el servicio: aviso normal con el tiempo que quedaba.
                avisar(c, "Cronos", textoRestante(c, vence - System.currentTimeMillis(), nombre),
                        false, false, ID_AVISO);
            }
            return;
        }
        boolean vib = p.getBoolean("vibracion", false), so = p.getBoolean("sonora", false);
        String titulo = p.getString("titulo", "Cronos"), texto = p.getString("texto", "");
        if (!(vib || so)) {
            // Sin vibración ni sonido no hay nada que mantener: solo el aviso, si se pidió.
            p.edit().putBoolean("activa", false).commit();
            // The default of true means the notice is shown unless it was explicitly turned off.
            if (p.getBoolean("notificacion", true)) avisar(c, titulo, texto, false, false, ID_AVISO);
            return;
        }
        try {
            arrancar(c, titulo, texto, vib, so, p.getBoolean("notificacion", true));
        } catch (Exception e) {
            // Mismo criterio que en la cuenta: que al menos se vea el aviso.
            avisar(c, titulo, texto, vib, so, ID_AVISO);
        }
    }

    /**
     * Texto legible de lo que queda para que acabe un tiempo. Si ya no queda nada, devuelve el texto
     * de tiempo acabado.
     */
    public static String textoRestante(Context c, long msRestantes, String nombre) {
        if (nombre == null || nombre.isEmpty()) nombre = c.getString(R.string.pausa_generica);
        // Rounds up, so 1 ms shows as 1 s. Negative values end at 0: -5000 + 999 = -4001, /1000 =
        // -4, and max gives 0.
        long seg = Math.max(0, (msRestantes + 999) / 1000); // redondeo arriba al segundo
        if (seg <= 0) {
            return c.getString(R.string.tiempo_acabado, nombre);
        } else {
            long h = seg / 3600;
            long m = (seg % 3600) / 60;
            long s = seg % 60;
            String partes;
            if (h > 0) {
                // Seconds are dropped once there are hours, and zero parts are omitted. 3725 s
                // gives "1 h 2 min"; 3600 s gives "1 h"; 65 s gives "1 min 5 s".
                partes = m > 0 ? (h + " h " + m + " min") : (h + " h");
            } else if (m > 0) {
                partes = s > 0 ? (m + " min " + s + " s") : (m + " min");
            } else {
                partes = s + " s";
            }
            // The singular string is used only when the total is exactly 1 s; 61 s takes the
            // plural.
            return c.getString(seg == 1 ? R.string.queda_de : R.string.quedan_de, partes, nombre);
        }
    }

    // --- modo CUENTA ATRÁS: notificación con cronómetro ---

    /** Tic de la cuenta atrás. */
    private final Runnable ticCuenta = new AlarmaTick(this, 1);

    private void cerrarCuenta(String texto) {
        enCuenta = false;
        // The tick is stopped and the flag cleared before stopSelf, so a START_STICKY revival does
        // not resume a finished count.
        ritmo.removeCallbacks(ticCuenta);
        desactivar(); // que no reviva sola si nos matan ya terminada
        // Dejamos de ser el foreground y convertimos el aviso en una notificación normal, de descarte:
        // así se va sola al tocarla y ponemos texto propio.
        canalCuenta();
        Notification n = builder(this, "cronos_cuenta")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Cronos").setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setOnlyAlertOnce(false).setOngoing(false).setAutoCancel(true)
                .setUsesChronometer(false)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC).setPriority(Notification.PRIORITY_HIGH)
                .build();
        try {
            // DETACH leaves the notification on screen. The notify below, with the same ID_CUENTA,
            // then replaces it with the dismissible version.
            stopForeground(STOP_FOREGROUND_DETACH);
        } catch (Exception ignored) { }
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) mgr.notify(ID_CUENTA, n);
        stopSelf();
    }

    /** Pone el servicio en primer plano con la notificación de la cuenta atrás. */
    private boolean ponerCuenta(String texto) {
        canalCuenta();
        Notification n = builder(this, "cronos_cuenta")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Cronos").setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setOnlyAlertOnce(true).setOngoing(true).setAutoCancel(false)
                // Cronómetro regresivo del sistema hasta venceCuenta.
                .setWhen(venceCuenta).setShowWhen(true)
                .setUsesChronometer(true).setChronometerCountDown(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setVisibility(Notification.VISIBILITY_PUBLIC).setPriority(Notification.PRIORITY_HIGH)
                .build();
        return alFrente(ID_CUENTA, n);
    }

    /** Crea solo el canal de la cuenta atrás. */
    private void canalCuenta() {
        // Notification channels only exist from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel ch = compat.NotificacionesCompat.nuevoCanalCuenta();
        compat.NotificacionesCompat.quitarInsignia(ch);
        compat.NotificacionesCompat.quitarSonido(ch);
        compat.NotificacionesCompat.quitarVibracion(ch);
        compat.NotificacionesCompat.mostrarEnBloqueo(ch);
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) mgr.createNotificationChannel(ch);
    }

    // --- persistencia ---

    private void desactivar() {
        getSharedPreferences(PREFS_VIVA, Context.MODE_PRIVATE).edit().putBoolean("activa", false).commit();
    }
    private void guardar(String modo, String nombre, long vence, String titulo, String texto,
                         boolean vib, boolean son, boolean notif) {
        getSharedPreferences(PREFS_VIVA, Context.MODE_PRIVATE).edit()
                .putBoolean("activa", true).putString("modo", modo)
                .putString("nombre", nombre == null || nombre.isEmpty() ? "pausa" : nombre)
                .putLong("vence", vence)
                .putString("titulo", titulo == null || titulo.isEmpty() ? "Cronos" : titulo)
                .putString("texto", texto == null ? "" : texto)
                .putBoolean("vibracion", vib).putBoolean("sonora", son).putBoolean("notificacion", notif)
                .commit();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent nulo = START_STICKY nos revivió: se lee el estado guardado.
        Intent use = intent != null ? intent : intentGuardado();
        // Revived with nothing active: NOT_STICKY keeps the system from restarting the service
        // again.
        if (use == null) { stopSelf(); return START_NOT_STICKY; }

        if ("cuenta".equals(use.getStringExtra("modo"))) {
            String nombre = use.getStringExtra("nombre");
            long vence = use.getLongExtra("vence", 0);
            if (nombre == null || nombre.isEmpty()) nombre = "pausa";
            // Persisted before going to the foreground, so a kill right after this still revives
            // the count. A missing "vence" extra gives 0, which textoRestante turns into the
            // time-up text.
            guardar("cuenta", nombre, vence, "Cronos", textoRestante(this,
                    vence - System.currentTimeMillis(), nombre), false, false, true);

            // Si ya estábamos contando esta (mismo vence+nombre), no se reinicia el tic.
            boolean yaCuenta = enCuenta && vence == venceCuenta && nombre.equals(nombreCuenta);
            // yaCuenta has to be computed before these two fields are overwritten. Afterwards it
            // would compare the new values with themselves and be true whenever a count was
            // already running.
            nombreCuenta = nombre;
            venceCuenta = vence;

            // Set before the first tick runs, because AlarmaTick reads the state through
            // estaEnCuenta. On the failure path, onDestroy's parar clears it again.
            enCuenta = true;
            // startForeground al instante con la notificación de la cuenta. Sin vibración ni sonido.
            if (!ponerCuenta(textoRestante(this, vence - System.currentTimeMillis(), nombre))) {
                // Android no deja ponerla en primer plano: que al menos salte un aviso normal.
                desactivar();
                avisar(this, "Cronos", textoRestante(this, vence - System.currentTimeMillis(), nombre),
                        false, false, ID_AVISO);
                stopSelf();
                return START_NOT_STICKY;
            }
            if (!yaCuenta) {
                // Cuenta nueva: se sueltan los recursos de la alarma y arranca el tic desde cero.
                soltar();
                ritmo.removeCallbacks(ticCuenta);
                // The previous line removes any queued tick so only one tick chain exists. This
                // call then runs the first tick right away on the main thread instead of waiting
                // for a delay.
                ticCuenta.run();
            }
            // Si ya estábamos, solo re-anclamos la notificación (arriba); el tic sigue.
            return START_STICKY;
        }

        // Entering alarm mode ends any countdown tick in this instance.
        enCuenta = false;
        ritmo.removeCallbacks(ticCuenta);

        String titulo = use.getStringExtra("titulo");
        String texto = use.getStringExtra("texto");
        boolean vibracion = use.getBooleanExtra("vibracion", false);
        boolean sonora = use.getBooleanExtra("sonora", false);
        boolean notificar = use.getBooleanExtra("notificacion", true);
        // Saved as active first; the branch below clears the flag again when there is nothing to
        // insist on.
        guardar("alarma", "pausa", 0, titulo, texto, vibracion, sonora, notificar);
        if (!vibracion && !sonora) {
            // Sin insistir nada: no hay nada que mantener vivo, así que el servicio sobra.
            desactivar();
            if (notificar) avisar(this, titulo, texto, false, false, ID_AVISO);
            parar();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Con vibración o sonido hace falta el servicio en primer plano, pedido antes de nada. Si el
        // sistema no lo deja, ponemos el aviso normal y nos vamos.
        if (!alFrente(ID, notificacion(titulo, texto))) {
            desactivar();
            avisar(this, titulo, texto, vibracion, sonora, ID_AVISO);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Releases resources from any earlier alarm before the fields are reassigned, so a second
        // start does not leave the old ringtone, vibration or wakelock running.
        soltar();

        // WakeLock (PARTIAL) con tope de 10 min: despiertos mientras suena, pero nunca para siempre.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            bloqueo = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cronos:alarma");
            // Not reference counted, so the single release in soltar frees it however many
            // acquires happened.
            bloqueo.setReferenceCounted(false);
            // 600000 ms = 10 min. The timeout frees the lock even if soltar never runs.
            bloqueo.acquire(600000L);
        }
        if (vibracion) vibrar();
        if (sonora) sonar();

        // START_STICKY = si nos matan, el sistema nos revive con intent nulo y entonces leemos el
        // estado guardado.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Resources are released before super.onDestroy.
        parar();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Si se cierra la app desde recientes con una alarma viva, se programa reanudarla pronto.
        if (activa(this)) {
            // A resume is scheduled only while the saved flag still says active.
            AlarmaAgenda.reanudarPronto(this);
        }
        super.onTaskRemoved(rootIntent);
    }

    private Intent intentGuardado() {
        SharedPreferences p = getSharedPreferences(PREFS_VIVA, Context.MODE_PRIVATE);
        // Null makes onStartCommand stop the service.
        if (!p.getBoolean("activa", false)) return null;
        Intent i = new Intent();
        if ("cuenta".equals(p.getString("modo", ""))) {
            i.putExtra("modo", "cuenta");
            i.putExtra("nombre", p.getString("nombre", "pausa"));
            i.putExtra("vence", p.getLong("vence", 0));
        } else {
            i.putExtra("titulo", p.getString("titulo", "Cronos"));
            i.putExtra("texto", p.getString("texto", ""));
            i.putExtra("vibracion", p.getBoolean("vibracion", false));
            i.putExtra("sonora", p.getBoolean("sonora", false));
            i.putExtra("notificacion", p.getBoolean("notificacion", true));
        }
        return i;
    }

    private void vibrar() {
        vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrador == null || !vibrador.hasVibrator()) return;
        // Loops from index 0: 700 + 350 + 700 + 350 + 900 + 400 = 3400 ms per cycle.
        long[] patron = {0, 700, 350, 700, 350, 900, 400};
        if (Build.VERSION.SDK_INT >= 26) {
            vibrador.vibrate(compat.NotificacionesCompat.vibracionEnBucle(patron));
        } else {
            vibrador.vibrate(patron, 0);
        }
    }

    private void sonar() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Falls back from alarm to ringtone to notification sound. With none of them, there is no
        // sound, but vibration and the notification go on.
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (uri == null) return;
        tono = RingtoneManager.getRingtone(getApplicationContext(), uri);
        if (tono == null) return;
        tono.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        // Ringtone looping only exists from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            RingtoneLooping.activar(tono);
        }
        tono.play();
        // Repetición del sonido a los 2,5 s.
        ritmo.postDelayed(repetirSonido, 2500);
    }

    private Notification notificacion(String titulo, String texto) {
        if (Build.VERSION.SDK_INT >= 26) {
            Canales.preparar();
            NotificationChannel ch = compat.NotificacionesCompat.nuevoCanalInsistente(getString(R.string.alarma_canal));
            ch.setDescription(getString(R.string.alarma_canal_desc));
            // The channel is silent because the service itself plays the sound and drives the
            // vibration.
            compat.NotificacionesCompat.quitarSonido(ch);
            compat.NotificacionesCompat.quitarVibracion(ch);
            compat.NotificacionesCompat.saltarNoMolestar(ch);
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) mgr.createNotificationChannel(ch);
        }

        Intent stop = new Intent(this, AlarmaReceiver.class);
        stop.setAction("com.valtalix.cronos.ALARMA_DETENER");
        // FLAG_IMMUTABLE is required from API 31. Request codes 2 and 3 keep the two
        // PendingIntents apart.
        PendingIntent piStop = PendingIntent.getBroadcast(this, 2, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent piOpen = PendingIntent.getActivity(this, 3, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (titulo == null || titulo.isEmpty()) titulo = "Cronos";
        if (texto == null) texto = "";

        return builder(this, CANAL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(piOpen)
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.alarma_detener), piStop)
                .build();
    }

    /** Pone el servicio en primer plano con esa notificación; false si el sistema no lo deja. */
    private boolean alFrente(int id, Notification n) {
        try {
            // On API 34 and later the call goes through SistemaCompat.primerPlanoConTipo. Any
            // exception on either path returns false, so callers fall back to a plain notice.
            if (Build.VERSION.SDK_INT >= 34) {
                SistemaCompat.primerPlanoConTipo(this, id, n);
            } else {
                startForeground(id, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Para la insistencia, suelta los recursos y quita la notificación de primer plano. */
    private void parar() {
        enCuenta = false;
        ritmo.removeCallbacks(ticCuenta);
        soltar();
        try {
            // REMOVE takes the ongoing foreground notification down as well.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) { }
    }

    /** Suelta vibrador, tono y wakelock (el servicio puede seguir vivo para la cuenta atrás). */
    private void soltar() {
        // The pending sound repeat is removed first, so it cannot restart a ringtone that is being
        // stopped.
        ritmo.removeCallbacks(repetirSonido);
        if (vibrador != null) vibrador.cancel();
        if (tono != null) { try { tono.stop(); } catch (Exception ignored) { } }
        // isHeld is checked because the 10-minute timeout may already have released the lock.
        if (bloqueo != null && bloqueo.isHeld()) bloqueo.release();
        // Nulling the fields makes repeated calls to soltar (from parar, onStartCommand) no-ops.
        vibrador = null; tono = null; bloqueo = null;
    }
}
