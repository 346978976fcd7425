/*
 * Stand-in for the support library's tintable compound button type (obfuscated name): a marker.
 */
package android.support.v4.widget;

public interface bn {
}
