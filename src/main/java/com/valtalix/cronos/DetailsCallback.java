/*
 * Receiver for the list that a store query returns.
 */
package com.valtalix.cronos;

import java.util.List;

import h1.l_2;

/** Lo que CronosPagoPlugin hace con los planes que devuelve la tienda. */
public interface DetailsCallback {
    void onDetails(List<l_2> list);
}
