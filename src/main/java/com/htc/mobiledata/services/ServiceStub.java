/*
 * Declares an empty, package-private class with no fields, methods or behavior.
 */
package com.htc.mobiledata.services;

class ServiceStub {}
