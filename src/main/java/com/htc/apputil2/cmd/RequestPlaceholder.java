/*
 * Package-private class with no fields, methods or constructors.
 */
package com.htc.apputil2.cmd;

class RequestPlaceholder {
}
