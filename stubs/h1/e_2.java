// Sustituto de Google Play Billing (la tienda no corre aquí): datos de la actualización de una suscripción (d = modo, e = compra nueva, f = token viejo).
package h1;

public final class e_2 {
    public int d;
    public boolean e;
    public String f;
}
