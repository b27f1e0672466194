// Sustituto de Google Play Billing (la tienda no corre aquí): una oferta de un plan (a = token de la oferta, b = sus fases de precio).
package h1;

import java.util.List;

public final class k_2 {
    public final String a;
    public final FasesPrecio b;

    public k_2(String token, List<j> fases) {
        a = token;
        b = new FasesPrecio(fases);
    }
}
