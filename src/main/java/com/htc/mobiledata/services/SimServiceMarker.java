/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.htc.mobiledata.services;

class SimServiceMarker {
}
