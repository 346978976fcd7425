/*
 * Declares a package-private class with no members or behavior.
 */
package com.htc.mobiledata;

class EmptyPlaceholder {
}
