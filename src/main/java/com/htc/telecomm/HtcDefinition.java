package com.htc.telecomm;

import com.htc.ex.TelecommPersist;
import com.htc.ex.TelecommService;
import com.htc.mobiledata.RetryConfig;

/**
 * The telephony side's shared names: the service classes its receivers address and the status
 * fields its providers store.
 */
public class HtcDefinition {

    /** Takes the requests of com.htc.telecomm.intent.REQUEST. */
    public static final Class TELECOMM_SERVICE_CLASS = TelecommService.class;

    /** The service callers bind to keep the process ("PersistService"). */
    public static final Class TELECOMM_PERSIST_CLASS = TelecommPersist.class;

    /** Retry delays (ms) of the telecomm store's writes and reads, as the mobile-data side's. */
    public static final long[] PRIMARY_RETRY_DELAYS = RetryConfig.RETRY_DELAYS_MS;
    public static final long[] SECONDARY_RETRY_DELAYS = RetryConfig.RETRY_DELAYS_ALT_MS;
    public static final long[] MINIMAL_ALLOWED_IDS = RetryConfig.RETRY_DELAYS_MS;
    public static final long[] MOST_ALLOWED_IDS = RetryConfig.RETRY_DELAYS_ALT_MS;

    /** Offset of the telecomm alarm and notification ids from their PcoTimerId ordinals. */
    public static final int DEFAULT_LIMIT = 1000;
    public static final int TIMER_ID_BASE = DEFAULT_LIMIT;

    /** The fields of the telecomm status table. */
    public enum PROVIDER_FIELD_STATUS {
        BOOTUP,
        SOFTWARE_VERSION,
        PHONE_INITED,
        PCO_NO_SIM_PENDING_VALUE,
        PCO_LOOKUP_ORDER,
        PCO_SING_IN_LENGTH1,
        PCO_SING_IN_LENGTH2,
        PCO_SING_IN_TRY_COUNT,
        PCO_SING_IN_SCREEN,
        PCO_ACTIVATING_TIME,
        PCO_SIM_REFRESH_COUNT,
        PCO_DISPLAY_STATUS,
        PCO_RADIO_CONTROL,
        PCO_ORDER_TYPE,
        PCO0_IMS_TIME,
        PCO0_INTERNET_TIME,
        PCO0_POA_EAS_SERVER
    }
}
