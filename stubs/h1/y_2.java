// Sustituto de Google Play Billing (la tienda no corre aquí): cambio de plan (a = modo de sustitución, b = token de la compra vieja).
package h1;

public final class y_2 {
    public int a;
    public Object b;
}
