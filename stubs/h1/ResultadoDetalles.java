// Sustituto de Google Play Billing (la tienda no corre aquí): planes hallados en una consulta.
package h1;

import java.util.List;

public final class ResultadoDetalles {
    public final List<l_2> a;

    ResultadoDetalles(List<l_2> planes) {
        a = planes;
    }
}
