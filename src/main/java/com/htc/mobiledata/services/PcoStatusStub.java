/*
 * Declares a package-private class with no fields, methods or constructors.
 */
package com.htc.mobiledata.services;

class PcoStatusStub
{
}
