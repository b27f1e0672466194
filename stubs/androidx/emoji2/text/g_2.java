// Sustituto de Google Play Billing (la tienda no corre aquí): lo que se reúne para crear el cliente (a = compras pendientes, c = quien
// recibe las compras).
package androidx.emoji2.text;

import android.content.Context;

public final class g_2 {
    public Object a;
    public Object c;

    public g_2(Context contexto) {
    }

    /** ¿Cliente con opciones de pago aparte? No en este sustituto. */
    public boolean a() {
        return false;
    }
}
