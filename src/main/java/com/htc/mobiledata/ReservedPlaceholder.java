/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.htc.mobiledata;

class ReservedPlaceholder {
}
