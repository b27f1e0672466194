// Sustituto de Google Play Billing (la tienda no corre aquí): respuesta con solo el resultado (conexión, reconocimiento).
package h1;

public interface Respuesta {
    void a(h_2 resultado);
}
