/*
 * Registers the native plugins with Capacitor, then forwards every new intent to
 * CronosAccesoPlugin.recibir after the bridge has handled it.
 */
package com.valtalix.cronos;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Arranque de la app: abre el puente de Capacitor con los cuatro plugins nativos y entrega a
 * CronosAcceso los enlaces cronos://fichar (widget o NFC) con los que se abre.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // bridge there with the plugins registered so far.
        registerPlugin(CronosAccesoPlugin.class);
        registerPlugin(CronosAlarmaPlugin.class);
        registerPlugin(CronosPagoPlugin.class);
        registerPlugin(CronosUbicacionPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** Recibe cada enlace nuevo y también el que abrió la app: BridgeActivity lo pasa por aquí al cargar. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CronosAccesoPlugin.recibir(intent);
    }
}
