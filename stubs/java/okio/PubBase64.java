/*
 * Stand-in for okio.PubBase64, a public door to okio's Base64 decoder that no published okio
 * has. It hands on to okio 1.x's package-private okio.Base64, which decodes both the standard and
 * the URL-safe alphabets and gives null for bad input.
 */
package okio;

public final class PubBase64 {
    private PubBase64() {
    }

    public static byte[] decode(String in) {
        return Base64.decode(in);
    }
}
