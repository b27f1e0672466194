// Sustituto de Google Play Billing (la tienda no corre aquí): respuesta a una consulta de planes.
package h1;

public interface RespuestaDetalles {
    void a(h_2 resultado, ResultadoDetalles detalles);
}
