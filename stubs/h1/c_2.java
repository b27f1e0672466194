// Sustituto de Google Play Billing (la tienda no corre aquí): lo que se reúne para abrir el pago (a = planes, b = actualización).
package h1;

import java.util.ArrayList;

public final class c_2 {
    public ArrayList<d_2> a;
    public e_2 b;
}
