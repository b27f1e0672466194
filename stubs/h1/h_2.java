// Sustituto de Google Play Billing (la tienda no corre aquí): resultado de una operación (a = código, 0 = bien).
package h1;

public final class h_2 {
    public final int a;

    public h_2(int codigo) {
        a = codigo;
    }
}
