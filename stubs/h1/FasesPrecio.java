// Sustituto de Google Play Billing (la tienda no corre aquí): las fases de precio de una oferta, en orden.
package h1;

import java.util.List;

public final class FasesPrecio {
    public final List<j> a;

    FasesPrecio(List<j> fases) {
        a = fases;
    }
}
