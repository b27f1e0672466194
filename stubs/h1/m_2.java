// Sustituto de Google Play Billing (la tienda no corre aquí): consulta de planes (a = los planes pedidos).
package h1;

import com.google.android.gms.internal.play_billing.t_2;

public final class m_2 {
    public t_2<o_2> a;
}
