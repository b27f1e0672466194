// Sustituto de Google Play Billing (la tienda no corre aquí): compra a reconocer (e = su token).
package androidx.emoji2.text;

public final class s_2 {
    public String e;
}
