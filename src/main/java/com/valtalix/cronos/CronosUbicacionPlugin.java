/*
 * Passes start and stop requests from the web layer to UbicacionService. iniciar requires both url
 * and token, defaults the interval to 60, and starts the service with them, while detener stops
 * it. Both resolve right after handing off, without waiting for the service.
 */
package com.valtalix.cronos;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente JS → servicio nativo de ubicación.
 */
@CapacitorPlugin(name = "CronosUbicacion")
public class CronosUbicacionPlugin extends Plugin {

    @PluginMethod
    public void iniciar(PluginCall call) {
        String url = call.getString("url");
        String token = call.getString("token");
        if (url == null || token == null) {
            call.reject("Faltan la dirección o la sesión");
            return;
        }
        Integer intervalo = call.getInt("intervalo", 60);
        UbicacionService.arrancar(getContext(), url, token,
                intervalo != null ? intervalo : 60);
        call.resolve();
    }

    @PluginMethod
    public void detener(PluginCall call) {
        UbicacionService.detener(getContext());
        call.resolve();
    }
}
