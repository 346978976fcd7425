/*
 * Declares an empty package-private class with no members.
 */
package com.htc.telecomm.pco2;

class PcoPlaceholder {
}
