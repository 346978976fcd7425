/*
 * Holds shared constants: two retry delay sequences in milliseconds, a list of setting values, and
 * two logging switches set to false.
 */
package com.htc.mobiledata;

public class RetryConfig {

    public static final long        RETRY_DELAYS_MS[]  = new long[] { 700, 500, 400 };
    public static final long        RETRY_DELAYS_ALT_MS[] = new long[] { 700, 500, 400 };

    public static final String      EMPTY_SETTING_VALUES[] = new String[] { null, "", "0", "0,0" };

    /**
     * Boolean.FALSE is unboxed at class initialization, so these fields are not compile-time
     * constants.
     */
    public static final boolean     LOG_ENABLED        = Boolean.FALSE;
    public static final boolean     TRACE_ENABLED      = Boolean.FALSE;
}
