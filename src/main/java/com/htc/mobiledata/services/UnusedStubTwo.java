/*
 * Empty package-private class with no fields, constructors or methods declared.
 */
package com.htc.mobiledata.services;

class UnusedStubTwo {}
