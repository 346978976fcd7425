/*
 * Re-exports BuildConfig.ENABLED from the common build package as a public flag.
 */
package com.htc.apputil2;

import com.htc.common.build.BuildConfig;

public class FeatureFlags
{
    public static final boolean ENABLED = BuildConfig.ENABLED;
}
