// Sustituto de Google Play Billing (la tienda no corre aquí): lista que no cambia.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.Collection;

public class t_2<E> extends AbstractList<E> {
    private final Object[] elementos;

    t_2(Object[] elementos) {
        this.elementos = elementos;
    }

    /** Copia de esa colección. */
    public static <E> t_2<E> k(Collection<? extends E> coleccion) {
        return new x_2<>(coleccion.toArray());
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int indice) {
        return (E) elementos[indice];
    }

    @Override
    public int size() {
        return elementos.length;
    }
}
