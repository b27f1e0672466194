// Sustituto de Google Play Billing (la tienda no corre aquí): una fase de precio de una oferta (a = precio con su moneda).
package h1;

public final class j {
    public final String a;

    public j(String precio) {
        a = precio;
    }
}
