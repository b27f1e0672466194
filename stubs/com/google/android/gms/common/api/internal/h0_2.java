// Sustituto de Google Play Billing (la tienda no corre aquí): lo que responde la consulta de compras que
// se agota (motivo para el registro; el último valor no se usa aquí).
package com.google.android.gms.common.api.internal;

import h1.RespuestaCompras;
import h1.b_2;
import h1.h_2;

import com.google.android.gms.internal.play_billing.x_2;

public final class h0_2 implements Runnable {
    private final b_2 cliente;
    private final RespuestaCompras respuesta;
    private final int motivo;

    public h0_2(b_2 cliente, RespuestaCompras respuesta, int motivo, boolean sinUso) {
        this.cliente = cliente;
        this.respuesta = respuesta;
        this.motivo = motivo;
    }

    @Override
    public void run() {
        h_2 agotado = new h_2(b_2.AGOTADO);
        cliente.x(motivo, 9, agotado);
        respuesta.a(agotado, x_2.h);
    }
}
