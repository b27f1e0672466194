// Sustituto de Google Play Billing (la tienda no corre aquí): lo que se pide de un plan (d = id).
package h1;

public final class n_2 {
    public String d;
}
