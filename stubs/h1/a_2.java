// Sustituto de Google Play Billing (la tienda no corre aquí): el cliente de la tienda.
package h1;

import android.app.Activity;

import androidx.emoji2.text.s_2;

public abstract class a_2 {
    /** Reconoce una compra. */
    public abstract void a(s_2 params, Respuesta respuesta);

    /** Abre el pago. */
    public abstract h_2 b(Activity actividad, f_2 params);

    /** Consulta planes. */
    public abstract void c(m_2 consulta, RespuestaDetalles respuesta);
}
