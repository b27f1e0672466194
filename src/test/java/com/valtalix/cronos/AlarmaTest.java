/*
 * Robolectric tests for CronosAlarmaPlugin and AlarmaService, with plugin calls made through
 * Puente. Scheduled alarms are read from the AlarmManager shadow and fired by sending their
 * PendingIntents, and started services are built and run by hand. Results are checked on
 * notifications, vibration, opened settings screens and saved preferences. Clock-based tests use
 * real sleeps measured against System.currentTimeMillis, plus looper idling.
 */
package com.valtalix.cronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmaTest {
    private Puente puente;
    private Application app;

    @Before
    public void abrir() {
        // A plain launch intent that carries no link.
        puente = new Puente(new Intent(Intent.ACTION_MAIN));
        app = RuntimeEnvironment.getApplication();
        // Exact alarms are allowed by default; sinExactas turns them off for a single test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private JSONObject datos(String metodo, String opciones) throws Exception {
        JSONObject r = puente.llamar("CronosAlarma", metodo, opciones);
        assertTrue(r.toString(), r.getBoolean("success"));
        // Data may be absent, and the result is then null rather than an empty object.
        return r.optJSONObject("data");
    }

    private List<ScheduledAlarm> alarmas() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Lo que hace AlarmManager al llegar la hora: manda su PendingIntent. */
    private void disparar(ScheduledAlarm alarma) throws Exception {
        // Sending the PendingIntent does what AlarmManager would do at the trigger time; idling
        // then lets the resulting broadcast be handled.
        alarma.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification aviso(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String texto(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Corre en Robolectric el servicio que se acaba de pedir a Android. */
    private ServiceController<AlarmaService> servicio() {
        // getNextStartedService consumes the recorded start, so each call checks one new request.
        Intent pedido = shadowOf(app).getNextStartedService();
        assertEquals(AlarmaService.class.getName(), pedido.getComponent().getClassName());
        // Robolectric does not run services on its own; create and startCommand(0, 1) run onCreate
        // and onStartCommand with that intent.
        return Robolectric.buildService(AlarmaService.class, pedido).create().startCommand(0, 1);
    }

    /** Un móvil sin permiso de alarmas exactas, tampoco en appops. */
    private void sinExactas() {
        // Both the shadow flag and the appops mode are turned off. The test below shows that
        // exactas follows the appops mode alone.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:schedule_exact_alarm",
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private static long ahora(long mas) {
        return System.currentTimeMillis() + mas;
    }

    @Test
    public void estadoDiceQuePermisosFaltan() throws Exception {
        // A fresh app lacks location and other permissions, so completo is false. Granting fine
        // location, notifications and the battery exemption makes it true.
        JSONObject estado = datos("estado", "{}");
        assertFalse(estado.getBoolean("completo"));
        assertFalse(estado.getBoolean("ubicacion"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        estado = datos("estado", "{}");
        assertTrue(estado.getBoolean("completo"));
        assertTrue(datos("baterias", "{}").getBoolean("libre"));

        sinExactas();
        assertFalse(datos("exactas", "{}").getBoolean("permitidas"));
        assertFalse(datos("estado", "{}").getBoolean("completo"));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:schedule_exact_alarm",
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(datos("exactas", "{}").getBoolean("permitidas"));
    }

    @Test
    public void abrirAjusteSoloAbreLoQueFaltaYConConfirmacion() throws Exception {
        sinExactas();
        datos("pedirBateria", "{}");
        // Without confirmado, nothing opens.
        assertNull(shadowOf(app).getNextStartedActivity());
        datos("pedirBateria", "{\"confirmado\":true}");
        Intent abierto = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierto.getAction());
        // The battery request targets this package through a package: URI.
        assertEquals("package:com.valtalix.cronos", abierto.getDataString());
        datos("pedirExactas", "{\"confirmado\":true}");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is already granted, so even with confirmation no settings screen opens.
        datos("abrirAjuste", "{\"cual\":\"ubicacion\",\"confirmado\":true}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void iniciarHaceSonarLaAlarmaHastaDetenerla() throws Exception {
        Uri sonido = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, sonido.toString());
        // Registers a 1000 ms duration for the default alarm URI, so the shadow media player can
        // load the ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Because sonora and vibracion are set, the plugin starts AlarmaService instead of posting
        // a plain notice.
        datos("iniciar", "{\"titulo\":\"Vuelta al trabajo\",\"texto\":\"Se acabó la pausa\",\"vibracion\":true,\"sonora\":true}");
        AlarmaService alarma = servicio().get();
        Notification n = shadowOf(alarma).getLastForegroundNotification();
        assertEquals("Vuelta al trabajo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("cronos_insistente", n.getChannelId());
        assertEquals("Detener", n.actions[0].title.toString());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(AlarmaService.tonoDe(alarma).isLooping());
        assertTrue(datos("activa", "{}").getBoolean("activa"));

        // Tapping Detener stops the service and clears the active flag.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(datos("activa", "{}").getBoolean("activa"));
        assertEquals(AlarmaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Without sonora or vibracion no service starts, and the text goes out as a notification
        // under ID_AVISO.
        datos("iniciar", "{\"titulo\":\"Aviso\",\"texto\":\"Solo se ve\"}");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Solo se ve", texto(aviso(AlarmaService.ID_AVISO)));
    }

    @Test
    public void losAvisosProgramadosSuenanUnaVezYSeCancelan() throws Exception {
        // Three notices: id 7 one minute ahead, id 8 seven hours ago and id 9 one minute ago.
        datos("programar", "{\"notificacion\":true,\"avisos\":[{\"id\":7,\"at\":" + ahora(60000)
                + ",\"titulo\":\"Pausa\",\"texto\":\"Toca descansar\"},{\"id\":8,\"at\":" + ahora(-7 * 3600000L)
                + "},{\"id\":9,\"at\":" + ahora(-60000) + "}]}");
        // Only two alarms are set: one of the past notices is dropped, and the other is moved to a
        // future time.
        assertEquals(2, alarmas().size());
        ScheduledAlarm pasado = alarmas().get(0);
        assertTrue(pasado.getTriggerAtMs() > System.currentTimeMillis());
        ScheduledAlarm pausa = alarmas().get(1);
        // A 1000 ms tolerance covers the time between building the request and this check.
        assertEquals(ahora(60000), pausa.getTriggerAtMs(), 1000);

        disparar(pausa);
        assertEquals("Toca descansar", texto(aviso(AlarmaService.ID_AVISO)));
        app.getSystemService(NotificationManager.class).cancelAll();
        // A second firing posts nothing, so each notice sounds only once.
        disparar(pausa);
        assertNull(aviso(AlarmaService.ID_AVISO));

        datos("cancelar", "{}");
        assertEquals(0, alarmas().size());

        // With vibracion, the firing starts AlarmaService, which stores the title in
        // cronos_alarma_viva.
        datos("programar", "{\"vibracion\":true,\"avisos\":[{\"id\":10,\"at\":" + ahora(60000) + ",\"titulo\":\"Fin\"}]}");
        disparar(alarmas().get(0));
        assertEquals("Fin", servicio().get().getSharedPreferences("cronos_alarma_viva", Context.MODE_PRIVATE)
                .getString("titulo", ""));
    }

    @Test
    public void unAvisoNoSeDaPorSonadoSiOtroIdAcabaEnSusCifras() throws Exception {
        long at = ahora(60000);
        datos("programar", "{\"avisos\":[{\"id\":17,\"at\":" + at + ",\"texto\":\"Diecisiete\"},{\"id\":7,\"at\":"
                + at + ",\"texto\":\"Siete\"}]}");
        for (int id : new int[] {17, 7})
            for (ScheduledAlarm alarma : alarmas())
                if (shadowOf(alarma.operation).getSavedIntent().getIntExtra("id", 0) == id)
                    disparar(alarma);
        assertEquals("Siete", texto(aviso(AlarmaService.ID_AVISO)));
    }

    @Test
    public void cadaActividadSePoneYSeQuitaPorSuId() throws Exception {
        datos("ponerActividad", "{\"id\":5,\"at\":" + ahora(3600000) + ",\"titulo\":\"Reunión\"}");
        datos("ponerActividad", "{\"id\":6,\"at\":" + ahora(7200000) + ",\"titulo\":\"Visita\"}");
        // Putting id 5 again replaces its alarm, so two alarms remain, not three.
        datos("ponerActividad", "{\"id\":5,\"at\":" + ahora(1800000) + ",\"titulo\":\"Reunión\"}");
        assertEquals(2, alarmas().size());
        datos("quitarActividad", "{\"id\":5}");
        assertEquals(1, alarmas().size());
        // Removing id 5 leaves the alarm for id 6, two hours ahead.
        assertEquals(ahora(7200000), alarmas().get(0).getTriggerAtMs(), 1000);
    }

    @Test
    public void laCuentaAtrasBajaCadaSegundoYAvisaAlAcabar() throws Exception {
        // 1800 ms ahead, which shows rounded up as 2 s.
        long vence = ahora(1800);
        datos("cuenta", "{\"nombre\":\"comida\",\"vence\":" + vence + "}");
        ServiceController<AlarmaService> control = servicio();
        Notification n = shadowOf(control.get()).getLastForegroundNotification();
        assertEquals("cronos_cuenta", n.getChannelId());
        assertEquals("Quedan 2 s de comida", texto(n));
        // Sleeps until 500 ms before vence, then a one-second idle runs the next tick. About 500
        // ms remain, which round up to 1 s.
        Thread.sleep(Math.max(0, vence - 500 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Queda 1 s de comida", texto(shadowOf(control.get()).getLastForegroundNotification()));
        // After vence, the tick closes the countdown, posts ID_CUENTA and stops the service.
        Thread.sleep(Math.max(0, vence + 50 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Se acabó el tiempo de comida", texto(aviso(AlarmaService.ID_CUENTA)));
        assertTrue(shadowOf(control.get()).isStoppedBySelf());

        // With inicio in the future, no service starts now; an alarm is set for inicio instead.
        datos("cuenta", "{\"inicio\":" + ahora(600000) + ",\"nombre\":\"comida\",\"vence\":" + ahora(900000) + "}");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(ahora(600000), alarmas().get(0).getTriggerAtMs(), 1000);
    }

    @Test
    public void alReiniciarVuelvenLosAvisosLaCuentaYLasActividades() throws Exception {
        datos("programar", "{\"avisos\":[{\"id\":7,\"at\":" + ahora(60000) + "}]}");
        datos("ponerActividad", "{\"id\":5,\"at\":" + ahora(3600000) + "}");
        datos("cuenta", "{\"inicio\":" + ahora(600000) + ",\"nombre\":\"comida\",\"vence\":" + ahora(900000) + "}");
        assertEquals(3, alarmas().size());
        AlarmManager gestor = app.getSystemService(AlarmManager.class);
        // All alarms are cancelled, as a reboot would do, and BOOT_COMPLETED must put all three
        // back.
        for (ScheduledAlarm alarma : alarmas()) gestor.cancel(alarma.operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, alarmas().size());
    }

    @Test
    public void unaCuentaVencidaConElMovilApagadoSeAvisaAlReiniciar() throws Exception {
        long vence = ahora(1200);
        // inicio is 1000 ms ahead and vence 1200 ms ahead; the test sleeps past vence before
        // sending the boot broadcast.
        datos("cuenta", "{\"inicio\":" + ahora(1000) + ",\"nombre\":\"comida\",\"vence\":" + vence + "}");
        Thread.sleep(Math.max(0, vence + 50 - System.currentTimeMillis()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // An expired countdown is announced at boot without starting the service.
        assertEquals("Se acabó el tiempo de comida", texto(aviso(AlarmaService.ID_CUENTA)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void laAlarmaQueSonabaAlCerrarLaAppVuelveASonar() throws Exception {
        datos("iniciar", "{\"titulo\":\"Fin de pausa\",\"vibracion\":true}");
        ServiceController<AlarmaService> control = servicio();
        // Removing the task while the alarm sounds schedules a restart about 1.5 s later.
        control.get().onTaskRemoved(null);
        ScheduledAlarm reanudar = alarmas().get(0);
        assertEquals(ahora(1500), reanudar.getTriggerAtMs(), 1000);
        // The service is destroyed first, so the restart depends only on the alarm. Firing it
        // starts a new service with the same title and vibracion.
        control.destroy();
        disparar(reanudar);
        Intent otra = shadowOf(app).getNextStartedService();
        assertEquals("Fin de pausa", otra.getStringExtra("titulo"));
        assertTrue(otra.getBooleanExtra("vibracion", false));
    }

    @Test
    public void textoRestanteRedondeaHaciaArribaYOmiteLoQueSobra() {
        // Rounding goes up to the next second: 1 ms gives 1 s, and 61000 gives 1 min 1 s.
        assertEquals("Queda 1 s de comida", AlarmaService.textoRestante(app, 1, "comida"));
        assertEquals("Quedan 1 min 1 s de comida", AlarmaService.textoRestante(app, 61000, "comida"));
        // Parts equal to zero are omitted: 60000 is 1 min and 3600000 is 1 h.
        assertEquals("Quedan 1 min de comida", AlarmaService.textoRestante(app, 60000, "comida"));
        // 3725000 ms is 1 h 2 min 5 s, but with hours present the seconds are left out here.
        assertEquals("Quedan 1 h 2 min de comida", AlarmaService.textoRestante(app, 3725000, "comida"));
        assertEquals("Quedan 1 h de comida", AlarmaService.textoRestante(app, 3600000, "comida"));
        // Zero or negative time gives the finished text, and a null name reads as la pausa.
        assertEquals("Se acabó el tiempo de la pausa", AlarmaService.textoRestante(app, -5000, null));
    }
}
