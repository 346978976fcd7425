/*
 * Declares the single integer value that every feature flag supplies.
 */
package com.htc.mobiledata;

public abstract class FeatureValueProvider
{
    public abstract int getValue();
}
