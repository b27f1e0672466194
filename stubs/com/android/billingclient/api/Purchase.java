// Sustituto de Google Play Billing (la tienda no corre aquí): una compra (a = su JSON, b = la firma, c = el JSON leído).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class Purchase {
    public final String a;
    public final String b;
    public final JSONObject c;

    public Purchase(String json, String firma) throws JSONException {
        a = json;
        b = firma;
        c = new JSONObject(json);
    }

    /** Los planes comprados ("productIds"). */
    public ArrayList<String> a() {
        ArrayList<String> planes = new ArrayList<>();
        JSONArray lista = c.optJSONArray("productIds");
        for (int i = 0; lista != null && i < lista.length(); i++) planes.add(lista.optString(i));
        return planes;
    }
}
