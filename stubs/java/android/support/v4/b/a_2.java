/*
 * Stand-in for the support library's colour helper as the code names it (obfuscated, renamed
 * from android.support.v4.b.a, which clashes with the package of that name): b sets a colour's
 * alpha.
 */
package android.support.v4.b;

public class a_2 {
    public static int b(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
