// Sustituto de Google Play Billing (la tienda no corre aquí): un plan a comprar (a = el plan, b = token de la oferta).
package h1;

public final class d_2 {
    public final l_2 a;
    public final String b;

    public d_2(a5.j datos) {
        a = (l_2) datos.e;
        b = datos.f;
    }
}
