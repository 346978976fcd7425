/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.htc.mobiledata.services;

class MobileDataPlaceholder {
}
