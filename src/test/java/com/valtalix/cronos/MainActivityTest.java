/*
 * Starts MainActivity under Robolectric through Puente and checks that its bridge hands back each
 * of the four Cronos plugins. It then makes one call the way the web does, CronosAlarma.activa,
 * and expects success with the alarm reported as not active on a fresh start.
 */
package com.valtalix.cronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConElPuenteYSusCuatroPlugins() throws Exception {
        Puente puente = new Puente(new Intent(Intent.ACTION_MAIN));
        List<String> abiertos = new ArrayList<>();
        for (String plugin : new String[] {"CronosAcceso", "CronosAlarma", "CronosPago", "CronosUbicacion"}) {
            // Only names for which the bridge returns a plugin are collected, so the count of 4
            // below fails if any of them is left unregistered.
            if (puente.actividad.getBridge().getPlugin(plugin) != null) abiertos.add(plugin);
        }
        System.out.println("MainActivity abierta: " + String.join(", ", abiertos));
        assertEquals(4, abiertos.size());

        JSONObject respuesta = puente.llamar("CronosAlarma", "activa", "{}");
        System.out.println("CronosAlarma.activa -> " + respuesta.getJSONObject("data"));
        assertTrue(respuesta.getBoolean("success"));
        assertFalse(respuesta.getJSONObject("data").getBoolean("activa"));
    }
}
