// Sustituto de Google Play Billing (la tienda no corre aquí): el estado de la tienda. Sin pagar: catálogo y compras vacíos y el próximo pago
// acaba cancelado (código 1), salvo que una prueba ponga planes, compras o el resultado del pago.
package h1;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tienda {
    public static final List<l_2> productos = new CopyOnWriteArrayList<>();
    public static final List<Purchase> compras = new CopyOnWriteArrayList<>();
    /** Resultado del próximo pago; se consume al abrirlo. */
    public static volatile int codigoPago = 1;
    public static volatile Purchase compraPago;

    private Tienda() {}
}
