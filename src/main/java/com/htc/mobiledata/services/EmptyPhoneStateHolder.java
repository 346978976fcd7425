/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.htc.mobiledata.services;

class EmptyPhoneStateHolder {
}
