// Sustituto de Google Play Billing (la tienda no corre aquí): lista que no cambia (h = la vacía).
package com.google.android.gms.internal.play_billing;

public final class x_2<E> extends t_2<E> {
    @SuppressWarnings("rawtypes")
    public static final x_2 h = new x_2<>(new Object[0]);

    x_2(Object[] elementos) {
        super(elementos);
    }
}
