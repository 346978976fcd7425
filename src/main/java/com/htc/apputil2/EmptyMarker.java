/*
 * An empty package-private class with no members or behaviour.
 */
package com.htc.apputil2;

class EmptyMarker {}
