package com.valtalix.cronos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Widget de inicio con dos botones (entrada/salida) y una etiqueta de
 * estado que indica en qué fase del día está el trabajador.
 *
 * Los pulsadores abren la app con un enlace profundo
 * "cronos://fichar/widget?tipo=...".
 */
public class FicharWidget extends AppWidgetProvider {

    /**
     * PendingIntent que abre la app en MainActivity e indica el tipo
     * de fichaje (entrada/salida), o ninguno. Cada origen usa un código
     * distinto para que Android no confunda los intents entre sí.
     */
    public static PendingIntent buildWidgetPendingIntent(Context context, int requestCode, String tipo) {
        // MainActivity reads the tipo from the deep link; with tipo null the app opens without
        // fichar.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        if (tipo != null) {
            intent.setData(Uri.parse("cronos://fichar/widget?tipo=" + tipo));
        }
        // NEW_TASK is required when starting from the launcher's context; SINGLE_TOP sends the
        // link to a running MainActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is mandatory on Android 12+; UPDATE_CURRENT refreshes an existing intent
        // with the same request code.
        return PendingIntent.getActivity(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        SharedPreferences prefs = context.getSharedPreferences("cronos_widget", Context.MODE_PRIVATE);
        // State is read once and applied to every widget instance; no stored state shows as
        // sin_sesion.
        String estado = prefs.getString("estado", "sin_sesion");
        String texto  = prefs.getString("texto", "");

        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_fichar);

            int colorPunto;
            int textoEstado;
            switch (estado) {
                case "dentro":
                    textoEstado = R.string.widget_dentro;
                    colorPunto  = R.drawable.widget_punto_dentro;
                    break;
                case "pausa":
                    textoEstado = R.string.widget_pausa;
                    colorPunto  = R.drawable.widget_punto_pausa;
                    break;
                case "fuera":
                    textoEstado = R.string.widget_fuera;
                    colorPunto  = R.drawable.widget_punto_fuera;
                    break;
                // Any unknown state value also falls here and uses the fuera dot.
                default: // sin_sesion
                    textoEstado = R.string.widget_sin_sesion;
                    colorPunto  = R.drawable.widget_punto_fuera;
                    break;
            }
            views.setTextViewText(R.id.widget_estado, context.getString(textoEstado));
            views.setImageViewResource(R.id.widget_punto, colorPunto);
            views.setTextViewText(R.id.widget_detalle, texto);
            // The detail line is hidden when no text has been saved.
            views.setViewVisibility(R.id.widget_detalle, texto.isEmpty() ? View.GONE : View.VISIBLE);

            // Request codes 1, 2 and 3 keep the three PendingIntents separate so one button cannot
            // take over another's intent.
            views.setOnClickPendingIntent(R.id.widget_entrada,
                    buildWidgetPendingIntent(context, 1, "entrada"));
            views.setOnClickPendingIntent(R.id.widget_salida,
                    buildWidgetPendingIntent(context, 2, "salida"));
            // Tocar el estado abre la app sin fichar.
            views.setOnClickPendingIntent(R.id.widget_estado,
                    buildWidgetPendingIntent(context, 3, null));

            manager.updateAppWidget(id, views);
        }
    }
}
