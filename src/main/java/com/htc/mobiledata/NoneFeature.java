/*
 * Always reports 0, so isEnabled and isEnabledFor always return false.
 */
package com.htc.mobiledata;

final class NoneFeature extends FeatureBase
{
    @Override
    public int getValue() {
        return 0;
    }
}
