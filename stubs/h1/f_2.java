// Sustituto de Google Play Billing (la tienda no corre aquí): parámetros del pago (b = cambio de plan, c = planes).
package h1;

import com.google.android.gms.internal.play_billing.t_2;

import java.util.List;

public final class f_2 {
    public boolean a;
    public y_2 b;
    public t_2<d_2> c;
    public List<Object> d;
}
