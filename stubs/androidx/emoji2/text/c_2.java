// Sustituto de Google Play Billing (la tienda no corre aquí): opciones de las compras pendientes.
package androidx.emoji2.text;

public final class c_2 {
    public final int a;

    public c_2(int opciones) {
        a = opciones;
    }
}
