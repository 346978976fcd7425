/*
 * Declares a package-private class with no fields, methods or constructors.
 */
package com.htc.apputil2;

class EmptyHolder2
{

}
