/*
 * Each run reposts itself on the service's handler, so one instance keeps ticking until its own
 * stop condition holds; mode 0 and mode 1 never share a branch.
 */
package com.valtalix.cronos;

/**
 * Tic del hilo principal de AlarmaService. Modo 0: vuelve a tocar el tono cada 2,5 s mientras la
 * alarma suena. Modo 1: repinta cada segundo la cuenta atrás y la cierra al acabar el tiempo.
 */
final class AlarmaTick implements Runnable {

    private final AlarmaService servicio;
    private final int modo;

    AlarmaTick(AlarmaService servicio, int modo) {
        this.servicio = servicio;
        this.modo = modo;
    }

    @Override
    public void run() {
        if (modo == 0) {
            android.media.Ringtone tono = AlarmaService.tonoDe(servicio);
            // Sin tono (ya se soltó) se deja de repetir.
            if (tono == null) return;
            // Play is called only when the tone has stopped, so a tone that is still sounding is
            // not restarted every 2.5 s.
            if (!tono.isPlaying()) tono.play();
            AlarmaService.ritmoDe(servicio).postDelayed(this, 2500);
            return;
        }
        // Once the countdown is no longer active, the chain ends without reposting.
        if (!AlarmaService.estaEnCuenta(servicio)) return;
        String nombre = AlarmaService.nombreCuentaDe(servicio);
        long resta = AlarmaService.venceCuentaDe(servicio) - System.currentTimeMillis();
        // The closing text is built with 0 rather than the negative remainder. For example, a tick
        // that runs 50 ms late sees resta = -50 and closes the countdown.
        if (resta <= 0) {
            AlarmaService.cerrarCuentaDe(servicio, AlarmaService.textoRestante(servicio, 0, nombre));
            return;
        }
        AlarmaService.ponerCuentaDe(servicio, AlarmaService.textoRestante(servicio, resta, nombre));
        AlarmaService.ritmoDe(servicio).postDelayed(this, 1000);
    }
}
