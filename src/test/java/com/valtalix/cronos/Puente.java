/*
 * Starts MainActivity under Robolectric and calls its plugins the way the web page does. enviar
 * posts a JSON message to the WebView's androidBridge interface. respuesta runs main-looper tasks
 * and reads each script the bridge evaluates to pick out the reply for a callback id. Replies are
 * held by id, so several may arrive in any order and each is handed out once; llamar joins both
 * steps for calls that wait.
 */
package com.valtalix.cronos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity arrancada en Robolectric y llamadas a sus plugins como las hace la web. */
final class Puente {
    final ActivityController<MainActivity> control;
    final MainActivity actividad;
    private int llamadas;
    private final Map<String, JSONObject> vistas = new HashMap<>();
    /**
     * This is the last reply script already read, so the same one is not stored twice.
     */
    private String ultima;

    Puente(Intent intent) {
        control = Robolectric.buildActivity(MainActivity.class, intent).setup();
        actividad = control.get();
    }

    WebView web() {
        return actividad.getBridge().getWebView();
    }

    /** Manda la llamada por androidBridge y devuelve su id. */
    String enviar(String plugin, String metodo, String opciones) throws Exception {
        // Ids run c1, c2 and so on, so each one is unique within one Puente.
        String id = "c" + (++llamadas);
        JSONObject mensaje = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", metodo).put("options", new JSONObject(opciones));
        ((MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge")).postMessage(mensaje.toString());
        return id;
    }

    /** Espera la respuesta a esa llamada (success y data, o error). */
    JSONObject respuesta(String id) throws Exception {
        long hasta = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < hasta) {
            ShadowLooper principal = shadowOf(Looper.getMainLooper());
            // Tarea a tarea, para ver cada respuesta aunque lleguen varias seguidas.
            while (!principal.isIdle()) {
                principal.runOneTask();
                anotar();
            }
            if (vistas.containsKey(id)) return vistas.remove(id);
            // The pause lets work on other threads post new tasks before the looper is checked
            // again; after 10 seconds without the reply, the wait fails.
            Thread.sleep(5);
        }
        throw new AssertionError("Sin respuesta a " + id);
    }

    private void anotar() throws Exception {
        String js = shadowOf(web()).getLastEvaluatedJavascript();
        if (js == null || js == ultima || !js.startsWith("window.Capacitor.fromNative(")) return;
        ultima = js;
        // For window.Capacitor.fromNative({"callbackId":"c1","success":true}), the text between
        // the first '(' and the last ')' is the JSON object, which is filed under c1.
        JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        vistas.put(r.getString("callbackId"), r);
    }

    JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        return respuesta(enviar(plugin, metodo, opciones));
    }
}
