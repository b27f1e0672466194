/*
 * Listens for the store's connection result, but only when built with kind 8: code 0 runs the
 * pending action and any other code rejects the plugin call. Every other kind returns from a() at
 * once.
 */
package a5;

import com.getcapacitor.PluginCall;
import com.valtalix.cronos.ConnectCallback;

import h1.h_2;

/**
 * Dos usos de CronosPagoPlugin. Tipo 8: escucha la conexión con la tienda; si sale bien sigue con
 * la operación pedida y si no, rechaza la llamada. Tipo 19: reúne el plan a comprar (e) y el token
 * de su oferta (f).
 */
public final class j implements h1.Respuesta {

    private final int tipo;
    private final PluginCall llamada;
    private final ConnectCallback siguiente;
    public Object e;
    public String f;

    public j(int tipo) {
        this(tipo, null, null);
    }

    public j(int tipo, PluginCall llamada, ConnectCallback siguiente) {
        this.tipo = tipo;
        this.llamada = llamada;
        this.siguiente = siguiente;
    }

    @Override
    public void a(h_2 resultado) {
        // Kind 8 needs the three-argument constructor, because both branches below use llamada or
        // siguiente.
        if (tipo != 8) return;
        if (resultado.a == 0) {
            siguiente.onConnected();
        } else {
            llamada.reject("No se ha podido conectar con Play Store.");
        }
    }
}
