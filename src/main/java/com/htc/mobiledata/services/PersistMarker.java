package com.htc.mobiledata.services;

/**
 * An empty class with no fields or methods, so it carries no state.
 */
class PersistMarker { }
