/*
 * Static helper that makes a given ringtone repeat until it is stopped.
 */
package com.valtalix.cronos;

import android.media.Ringtone;

/** Bucle del tono de alarma (API 28+). */
final class RingtoneLooping {

    private RingtoneLooping() {}

    static void activar(Ringtone tono) {
        tono.setLooping(true);
    }
}
