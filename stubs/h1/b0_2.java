// Sustituto de Google Play Billing (la tienda no corre aquí): el cliente con opciones de pago aparte; aquí igual que b_2.
package h1;

import android.content.Context;

import androidx.emoji2.text.c_2;
import androidx.emoji2.text.g_2;

import com.valtalix.cronos.CronosPagoPlugin;

public final class b0_2 extends b_2 {
    public b0_2(c_2 pendientes, Context contexto, CronosPagoPlugin oyente, g_2 builder) {
        super(pendientes, contexto, oyente, builder);
    }

    public b0_2(c_2 pendientes, Context contexto, g_2 builder) {
        super(pendientes, contexto, builder);
    }
}
