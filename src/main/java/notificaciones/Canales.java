/*
 * preparar has an empty body, so calling it changes nothing.
 */
package notificaciones;

/** Punto previo a crear cada canal de avisos; hoy no hace falta preparar nada. */
public final class Canales {

    private Canales() {}

    public static void preparar() {
    }
}
