// Sustituto de Google Play Billing (la tienda no corre aquí): respuesta a la consulta de compras.
package h1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface RespuestaCompras {
    void a(h_2 resultado, List<Purchase> compras);
}
