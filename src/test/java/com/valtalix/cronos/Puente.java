package com.valtalix.cronos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity arrancada en Robolectric y llamadas a sus plugins como las hace la web. */
final class Puente {
    final ActivityController<MainActivity> control;
    final MainActivity actividad;
    private int llamadas;

    Puente(Intent intent) {
        control = Robolectric.buildActivity(MainActivity.class, intent).setup();
        actividad = control.get();
    }

    WebView web() {
        return actividad.getBridge().getWebView();
    }

    /** Manda la llamada por androidBridge y devuelve su id. */
    String enviar(String plugin, String metodo, String opciones) throws Exception {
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
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(5);
        }
        throw new AssertionError("Sin respuesta a " + id);
    }

    JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        return respuesta(enviar(plugin, metodo, opciones));
    }
}
