/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.htc.apputil;

class ModelHelper {

}
