/*
 * Declares an empty class with no fields, methods or state.
 */
package com.htc.mobiledata;

class UnusedHolder
{
}
