/*
 * Continuation that a5.j runs when the store connection reports code 0.
 */
package com.valtalix.cronos;

/** Lo que CronosPagoPlugin hace en cuanto la tienda queda conectada. */
public interface ConnectCallback {
    void onConnected();
}
