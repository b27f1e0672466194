// Sustituto de Google Play Billing (la tienda no corre aquí): la consulta de compras, que corre en el ejecutor del cliente.
package h1;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class t_2 implements Callable<Void> {
    private final b_2 cliente;
    private final RespuestaCompras respuesta;

    public t_2(b_2 cliente, RespuestaCompras respuesta) {
        this.cliente = cliente;
        this.respuesta = respuesta;
    }

    @Override
    public Void call() {
        List<Purchase> compras = new ArrayList<>(Tienda.compras);
        cliente.q().post(() -> respuesta.a(new h_2(0), compras));
        return null;
    }
}
