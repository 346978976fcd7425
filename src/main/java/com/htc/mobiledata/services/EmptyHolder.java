/*
 * Declares a package-private class with no members.
 */
package com.htc.mobiledata.services;

class EmptyHolder
{
}
