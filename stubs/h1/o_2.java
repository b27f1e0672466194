// Sustituto de Google Play Billing (la tienda no corre aquí): un plan pedido en una consulta (a = id).
package h1;

public final class o_2 {
    public final String a;

    public o_2(n_2 pedido) {
        a = pedido.d;
    }
}
