/*
 * Bridges the web layer's subscription requests to Play Billing. Each exposed method checks its
 * call arguments, then goes through connect(), which reuses a client that passes its check or
 * builds a new one, and runs the requested step from a callback. Queries turn Play results into
 * JSObject payloads and resolve or reject the original call. A purchase stores its call in
 * pendingCall and launches the billing flow on the UI thread. onPurchasesUpdated or failPending
 * then answers that call, clearing the field first, and comprar refuses new purchases while the
 * field is set. purchaseToJson gives listed purchases and completed purchases the same shape.
 */
package com.valtalix.cronos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.emoji2.text.c_2;
import androidx.emoji2.text.s_2;

import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.api.internal.h0_2;
import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.x_2;

import h1.b0_2;
import h1.l_2;
import h1.m_2;
import h1.n_2;
import h1.o_2;
import h1.y_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puente con Google Play Billing (suscripciones).
 *
 * Métodos expuestos al JS web (todos son "suscripciones"):
 *  - productos({ ids })          -> precios localizados de los planes
 *  - activas()                   -> compras suscritas que no están pendientes
 *  - comprar({ productId, oldToken? }) -> abre el pago nativo; cambia de plan si manda el token viejo
 *  - reconocer({ purchaseToken })      -> confirma una compra en Play Store
 *  - gestionar()                       -> abre la pantalla de suscripciones de Play Store
 */
@CapacitorPlugin(name = "CronosPago")
public class CronosPagoPlugin extends Plugin {

    /**
     * Built by connect() and kept across calls. Every query, purchase and acknowledgement uses it,
     * so those steps only run from connect()'s callback.
     */
    private h1.a_2 billingClient;
    /**
     * Set in startPurchase just before the flow launches, and cleared by onPurchasesUpdated or
     * failPending before the call is answered.
     */
    private PluginCall pendingCall; // compra en curso, esperando al usuario o a Play

    // ----------------------------------------------------------------------
    //  Métodos expuestos al JS
    // ----------------------------------------------------------------------

    @PluginMethod
    public void productos(PluginCall call) {
        List<String> ids;
        try {
            // A missing ids key falls back to an empty array, which the check below rejects. An
            // array that cannot be converted throws JSONException and is rejected here.
            ids = call.getArray("ids", new JSArray()).toList();
        } catch (JSONException e) {
            call.reject("Lista de productos no válida.");
            return;
        }
        if (ids.isEmpty()) { call.reject("Faltan los productos."); return; }

        // queryProducts only runs through connect's callback, and connect rejects the call itself
        // when there is no activity.
        connect(call, () ->
                queryProducts(ids, call));
    }

    @PluginMethod
    public void activas(PluginCall call) {
        // Takes no arguments; the listing is built and answered in onActive.
        connect(call, () -> queryActive(call));
    }

    @PluginMethod
    public void comprar(PluginCall call) {
        String productId = call.getString("productId", "");
        // An absent oldToken becomes an empty string, which startPurchase treats as a new
        // subscription rather than a plan change.
        String oldToken  = call.getString("oldToken", "");
        if (productId == null || productId.isEmpty()) {
            call.reject("Falta el producto.");
            return;
        }
        // Only one stored call exists, because onPurchasesUpdated answers whichever call is in
        // pendingCall.
        if (pendingCall != null) {
            call.reject("Ya hay un pago en curso.");
            return;
        }
        connect(call, () ->
                startPurchase(call, productId, oldToken));
    }

    @PluginMethod
    public void gestionar(PluginCall call) {
        // Built from the running app's package name. The call resolves as soon as the intent is
        // started; nothing reports what the user does on that page.
        String url = "https://play.google.com/store/account/subscriptions"
                + "?package=" + getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void reconocer(PluginCall call) {
        String token = call.getString("purchaseToken", "");
        // A missing or empty token is rejected before any connection is attempted.
        if (token == null || token.isEmpty()) {
            call.reject("Falta la compra.");
            return;
        }
        connect(call, () -> acknowledge(token, call));
    }

    // ----------------------------------------------------------------------
    //  Conexión con Play Store
    // ----------------------------------------------------------------------

    private void connect(PluginCall call, ConnectCallback callback) {
        // Without an activity no client can be built, so the call is rejected and the callback
        // never runs.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No hay actividad.");
            return;
        }
        // An existing client that passes the o() check is reused and the callback runs right away
        // on the caller's thread. Otherwise a new client is built and replaces the field.
        if (billingClient != null && ((h1.b_2) billingClient).o()) {
            callback.onConnected();
            return;
        }

        // Construcción del cliente de Play Billing con este plugin como receptor de compras
        androidx.emoji2.text.g_2 builder = new androidx.emoji2.text.g_2(activity);
        // The plugin itself is set as the listener that is handed to the client constructors
        // below.
        builder.c = this;
        builder.a = new c_2(10);
        if (builder.c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if (builder.a == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        h1.b_2 client;
        if (builder.c != null) {
            c_2 pendingParams = (c_2) builder.a;
            CronosPagoPlugin listener = (CronosPagoPlugin) builder.c;
            // builder.a() chooses between the two client classes; both receive the same arguments.
            if (builder.a()) {
                client = new b0_2(pendingParams, activity, listener, builder);
            } else {
                client = new h1.b_2(pendingParams, activity, listener, builder);
            }
        } else {
            c_2 pendingParams = (c_2) builder.a;
            if (builder.a()) {
                client = new b0_2(pendingParams, activity, builder);
            } else {
                client = new h1.b_2(pendingParams, activity, builder);
            }
        }
        // Stored before the connection attempt finishes, so a later call that finds it failing the
        // o() check builds and stores another client.
        billingClient = client;

        client.d(new a5.j(8, call, callback));
    }

    // ----------------------------------------------------------------------
    //  Consultas
    // ----------------------------------------------------------------------

    private void queryProducts(List<String> ids, PluginCall call) {
        // Each returned product becomes one plan entry. Products without offers are skipped, so
        // the response can hold fewer entries than the requested ids.
        queryDetails(ids, list -> {
            JSArray productos = new JSArray();
            for (l_2 p : list) {
                List<h1.k_2> ofertas = p.i;
                if (ofertas == null || ofertas.isEmpty()) continue;
                // Only the first offer is read, and its pricing phases are taken in list order.
                List<h1.j> fases = ofertas.get(0).b.a;
                // With three phases the price comes from index 2. An empty phase list sends an
                // empty string.
                JSObject plan = new JSObject();
                plan.put("productId", p.c);
                plan.put("titulo", p.f);
                // Precio de la última fase del plan
                plan.put("precio", fases.isEmpty() ? "" : fases.get(fases.size() - 1).a);
                productos.put(plan);
            }
            JSObject respuesta = new JSObject();
            respuesta.put("productos", productos);
            // Resolves even when every product was skipped, giving an empty productos array rather
            // than a rejection.
            call.resolve(respuesta);
        }, call);
    }

    /**
     * Builds one query entry per id, all typed as "subs". Only the product list from the result
     * reaches the callback, and only when Play answers code 0 with a non-null result. Any other
     * answer rejects the call.
     */
    private void queryDetails(List<String> ids, DetailsCallback callback, PluginCall call) {
        List<o_2> lista = new ArrayList<>();
        for (String id : ids) {
            n_2 p = new n_2();
            p.d = id;
            // A null id throws instead of rejecting the call.
            if (id == null) throw new IllegalArgumentException("Product id must be provided.");
            lista.add(new o_2(p));
        }
        m_2 params = new m_2();
        if (lista.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        HashSet<String> tipos = new HashSet<>();
        for (o_2 producto : lista) {
            tipos.add("subs");
        }
        if (tipos.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        if ((params.a = t_2.k(lista)) == null) {
            throw new IllegalArgumentException("Product list must be set to a non empty list.");
        }
        m_2 consulta = new m_2();
        consulta.a = params.a;
        billingClient.c(consulta, (billingResult, result) -> {
            if (billingResult.a == 0 && result != null) {
                callback.onDetails(result.a);
                return;
            }
            call.reject("Play Store no ha devuelto los planes.");
        });
    }

    /**
     * Both lambdas given to the static f() call forward to onActive. When f() returns null,
     * onActive is called at once with the t() result and x_2.h as the purchase list.
     */
    private void queryActive(PluginCall call) {
        h1.b_2 client = (h1.b_2) billingClient;
        if (h1.b_2.f(new h1.t_2(client, (billingResult, list) -> onActive(call, billingResult, list)), 30000L,
                new h0_2(client, (billingResult, list) -> onActive(call, billingResult, list), 10, false),
                client.q(), client.e()) == null) {
            h1.h_2 result = client.t();
            client.x(25, 9, result);
            onActive(call, result, x_2.h);
        }
    }

    /**
     * A non-zero code rejects the call. Otherwise every purchase is listed except those with
     * purchaseState 4. A purchase with no purchaseState counts as 1 and is kept.
     */
    private void onActive(PluginCall call, h1.h_2 billingResult, List<Purchase> list) {
        if (billingResult.a != 0) {
            call.reject("Play Store no ha devuelto las compras.");
            return;
        }
        JSArray compras = new JSArray();
        for (Purchase purchase : list) {
            if (purchase.c.optInt("purchaseState", 1) != 4) {
                compras.put(purchaseToJson(purchase));
            }
        }
        JSObject respuesta = new JSObject();
        respuesta.put("compras", compras);
        // An empty purchase list still resolves, with an empty compras array.
        call.resolve(respuesta);
    }

    // ----------------------------------------------------------------------
    //  Compra
    // ----------------------------------------------------------------------

    private void startPurchase(PluginCall call, String productId, String oldToken) {
        // The single product's details are fetched first, because the flow parameters need the
        // details object and an offer token.
        queryDetails(Collections.singletonList(productId), list -> {
            // A product with no offers is rejected here, and pendingCall stays unset.
            if (list.isEmpty()
                    || list.get(0).i == null || list.get(0).i.isEmpty()) {
                call.reject("Ese plan todavía no está disponible en Play Store.");
                return;
            }
            // Se compra con la primera oferta del plan
            l_2 details = list.get(0);

            h1.c_2 flujo = new h1.c_2();
            // The default update settings use mode 0 with e set to true, which lets launchFlow
            // accept a flow that has no old token.
            h1.e_2 actualizacion = new h1.e_2();
            actualizacion.d = 0;
            actualizacion.e = true;
            flujo.b = actualizacion;

            a5.j cpdparams = new a5.j(19);
            cpdparams.e = details;
            // The first offer's token below overwrites any value taken from details.a(), so the
            // purchase always uses the first offer. An empty token throws.
            if (details.a() != null) {
                String defaultOfferToken = details.a().a;
                if (defaultOfferToken != null) {
                    cpdparams.f = defaultOfferToken;
                }
            }
            String offerToken = ((h1.k_2) details.i.get(0)).a;
            if (TextUtils.isEmpty(offerToken)) {
                throw new IllegalArgumentException("offerToken can not be empty");
            }
            cpdparams.f = offerToken;
            if ((l_2) cpdparams.e == null) {
                throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
            }
            h1.d_2 producto = new h1.d_2(cpdparams);

            flujo.a = new ArrayList<>(Collections.singletonList(producto));

            // Cambio de plan: se reemplaza la suscripción del token viejo
            if (oldToken != null && !oldToken.isEmpty()) {
                boolean conToken = !TextUtils.isEmpty(oldToken) || !TextUtils.isEmpty(null);
                boolean sinIdExterno = TextUtils.isEmpty(null);
                if (conToken && !sinIdExterno) {
                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                }
                if (!conToken && sinIdExterno) {
                    throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
                }
                // The old token and replacement mode 1 go into new update settings that take the
                // place of the defaults built above.
                y_2 cambio = new y_2();
                cambio.b = oldToken;
                cambio.a = 1;
                h1.e_2 nuevaActualizacion = new h1.e_2();
                nuevaActualizacion.f = (String) cambio.b;
                nuevaActualizacion.d = cambio.a;
                flujo.b = nuevaActualizacion;
            }

            // Set before the flow starts so onPurchasesUpdated can answer this call. launchFlow is
            // then posted to the UI thread.
            pendingCall = call;
            getActivity().runOnUiThread(() -> launchFlow(flujo));
        }, call);
    }

    /**
     * Checks the flow, copies its product list and update settings into launch parameters, and
     * starts the billing screen with the current activity.
     */
    private void launchFlow(h1.c_2 flujo) {
        h1.a_2 client = billingClient;
        Activity activity = getActivity();
        ArrayList productos = flujo.a;
        boolean conProductos = productos != null && !productos.isEmpty();
        if (!conProductos) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        if (flujo.a != null) {
            for (Object producto : flujo.a) {
                if (producto == null) {
                    throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                }
            }
        }
        h1.f_2 params = new h1.f_2();
        // True only when the first product's details JSON has a non-empty packageName.
        params.a = conProductos && !((h1.d_2) flujo.a.get(0)).a.b.optString("packageName").isEmpty();
        h1.e_2 actualizacion = flujo.b;
        boolean conToken = !TextUtils.isEmpty((String) actualizacion.f) || !TextUtils.isEmpty(null);
        boolean sinIdExterno = TextUtils.isEmpty(null);
        if (conToken && !sinIdExterno) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        if (!actualizacion.e && !conToken && sinIdExterno) {
            throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
        }
        // For a plan change this passes the old token and mode 1. For a new purchase it passes
        // mode 0 with whatever token the default settings hold.
        y_2 cambio = new y_2();
        cambio.b = (String) actualizacion.f;
        cambio.a = actualizacion.d;
        params.b = cambio;
        params.d = new ArrayList<>();
        t_2 lista;
        if (flujo.a != null) {
            lista = t_2.k(flujo.a);
        } else {
            lista = x_2.h;
        }
        params.c = lista;
        // Only a failed launch is handled here. A successful launch leaves pendingCall for
        // onPurchasesUpdated to answer.
        if (client.b(activity, params).a != 0) {
            failPending("Play Store no ha abierto el pago.");
        }
    }

    /**
     * Resultado del pago lanzado desde comprar().
     */
    public void onPurchasesUpdated(h1.h_2 result, List<Purchase> purchases) {
        // Updates that arrive with no stored call are ignored.
        if (pendingCall == null) return;
        if (result.a == 1) { // userCancelled
            failPending("Pago cancelado.");
            return;
        }
        // Any other non-zero code, or success with no purchases, is reported as incomplete.
        if (result.a != 0 || purchases == null || purchases.isEmpty()) {
            failPending("El pago no se ha completado.");
            return;
        }

        // Only the first purchase is reported, since startPurchase puts a single product in the
        // flow.
        Purchase purchase = purchases.get(0);

        // purchaseState 4 = pendiente de confirmar
        if (purchase.c.optInt("purchaseState", 1) == 4) { // PENDING
            // The call is rejected rather than resolved, so the web side receives no purchase data
            // for a pending payment.
            failPending("El pago está pendiente. El plan se activará cuando Play lo confirme.");
            return;
        }

        // The field is cleared before resolving so a new comprar is accepted; failPending uses the
        // same order.
        PluginCall toResolve = pendingCall;
        pendingCall = null;
        toResolve.resolve(purchaseToJson(purchase));
    }

    /**
     * Rejects and clears the stored call. With nothing stored it does nothing, so repeated
     * failures answer the call at most once.
     */
    private void failPending(String message) {
        PluginCall toReject = pendingCall;
        pendingCall = null;
        if (toReject != null) toReject.reject(message);
    }

    // ----------------------------------------------------------------------
    //  Reconocimiento
    // ----------------------------------------------------------------------

    private void acknowledge(String purchaseToken, PluginCall call) {
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        s_2 params = new s_2();
        params.e = purchaseToken;
        // Code 0 resolves with no data; any other code rejects.
        billingClient.a(params, billingResult -> {
            if (billingResult.a == 0) {
                call.resolve();
                return;
            }
            call.reject("Play Store no ha confirmado la compra.");
        });
    }

    // ----------------------------------------------------------------------
    //  Utilidades
    // ----------------------------------------------------------------------

    private JSObject purchaseToJson(Purchase purchase) {
        // Gives comprar and activas the same shape: the first product id or an empty string, and
        // the token read from "token" and then from "purchaseToken". Fields a and b become
        // originalJson and signature, and reconocida is the acknowledged flag, true when absent.
        JSObject o = new JSObject();
        ArrayList<String> skus = purchase.a();
        JSONObject json = purchase.c;
        o.put("productId", skus.isEmpty() ? "" : (String) purchase.a().get(0));
        o.put("purchaseToken", json.optString("token", json.optString("purchaseToken")));
        o.put("originalJson", purchase.a);
        o.put("signature", purchase.b);
        o.put("reconocida", json.optBoolean("acknowledged", true));
        return o;
    }

}
