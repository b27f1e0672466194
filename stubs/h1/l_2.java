// Sustituto de Google Play Billing (la tienda no corre aquí): un plan del catálogo (c = id, f = título, i = ofertas, b = su JSON).
package h1;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class l_2 {
    public final JSONObject b = new JSONObject();
    public final String c;
    public final String f;
    public final List<k_2> i;

    public l_2(String id, String titulo, List<k_2> ofertas) throws JSONException {
        c = id;
        f = titulo;
        i = ofertas;
        b.put("productId", id).put("title", titulo);
    }

    /** La oferta por defecto: la primera, si la hay. */
    public k_2 a() {
        return i == null || i.isEmpty() ? null : i.get(0);
    }
}
