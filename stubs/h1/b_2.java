// Sustituto de Google Play Billing (la tienda no corre aquí): el cliente, que responde con el estado de Tienda. Las respuestas
// llegan por el hilo principal, como las de Play.
package h1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.emoji2.text.c_2;
import androidx.emoji2.text.g_2;
import androidx.emoji2.text.s_2;

import com.android.billingclient.api.Purchase;
import com.valtalix.cronos.CronosPagoPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class b_2 extends a_2 {
    /** Códigos propios del sustituto, además de 0 (bien) y 1 (cancelado). */
    public static final int DESCONECTADO = -1, AGOTADO = -3, NO_LA_TIENE = 8;

    private final Handler principal = new Handler(Looper.getMainLooper());
    private final ExecutorService trabajo = Executors.newSingleThreadExecutor();
    private final CronosPagoPlugin oyente;
    private volatile boolean conectado;

    public b_2(c_2 pendientes, Context contexto, CronosPagoPlugin oyente, g_2 builder) {
        this.oyente = oyente;
    }

    public b_2(c_2 pendientes, Context contexto, g_2 builder) {
        this(pendientes, contexto, null, builder);
    }

    /** ¿Conectado? */
    public boolean o() {
        return conectado;
    }

    /** Conecta y lo dice a quien escucha. */
    public void d(Respuesta escucha) {
        // Connecting always succeeds here, with code 0 posted to the main thread, whereas Play's
        // real connection goes through its own service and can fail.
        conectado = true;
        principal.post(() -> escucha.a(new h_2(0)));
    }

    public Handler q() {
        return principal;
    }

    public ExecutorService e() {
        return trabajo;
    }

    /** Resultado cuando no se puede ni lanzar la consulta. */
    public h_2 t() {
        return new h_2(DESCONECTADO);
    }

    /** Registra un fallo de una operación. */
    public void x(int motivo, int operacion, h_2 resultado) {
        Log.w("Tienda", "Fallo " + motivo + " en la operación " + operacion + ": código " + resultado.a);
    }

    /**
     * Lanza la tarea en el ejecutor y, si a los "espera" ms no ha acabado, la cancela y corre
     * alAgotar en el manejador. Null si el ejecutor no la admite.
     */
    public static <T> Future<T> f(Callable<T> tarea, long espera, Runnable alAgotar,
                                  Handler manejador, ExecutorService ejecutor) {
        try {
            Future<T> futuro = ejecutor.submit(tarea);
            manejador.postDelayed(() -> {
                if (!futuro.isDone() && futuro.cancel(true)) alAgotar.run();
            }, espera);
            return futuro;
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    @Override
    public void c(m_2 consulta, RespuestaDetalles respuesta) {
        List<l_2> hallados = new ArrayList<>();
        for (o_2 pedido : consulta.a) {
            for (l_2 plan : Tienda.productos) {
                if (plan.c.equals(pedido.a)) hallados.add(plan);
            }
        }
        principal.post(() -> respuesta.a(new h_2(0), new ResultadoDetalles(hallados)));
    }

    @Override
    public h_2 b(Activity actividad, f_2 params) {
        if (!conectado) return t();
        int codigo = Tienda.codigoPago;
        Purchase compra = Tienda.compraPago;
        Tienda.codigoPago = 1;
        Tienda.compraPago = null;
        principal.post(() -> {
            List<Purchase> compradas = null;
            if (codigo == 0 && compra != null) {
                // Cambio de plan: la compra nueva sustituye a la del token viejo.
                Object viejo = params.b == null ? null : params.b.b;
                if (viejo != null) Tienda.compras.removeIf(p -> viejo.equals(token(p)));
                Tienda.compras.add(compra);
                compradas = Collections.singletonList(compra);
            }
            if (oyente != null) oyente.onPurchasesUpdated(new h_2(codigo), compradas);
        });
        return new h_2(0);
    }

    @Override
    public void a(s_2 params, Respuesta respuesta) {
        int codigo = NO_LA_TIENE;
        for (Purchase compra : Tienda.compras) {
            if (params.e.equals(token(compra))) {
                try {
                    // Unlike Play, which confirms the purchase on its side and does not change
                    // Purchase objects already held, this stub writes acknowledged into the stored
                    // purchase's JSON, which a later activas then reads.
                    compra.c.put("acknowledged", true);
                } catch (org.json.JSONException imposible) { }
                codigo = 0;
            }
        }
        h_2 resultado = new h_2(codigo);
        principal.post(() -> respuesta.a(resultado));
    }

    private static String token(Purchase compra) {
        return compra.c.optString("purchaseToken");
    }
}
