package com.htc.telecomm;

/**
 * The telecomm alarms and notification, each offset by HtcDefinition.DEFAULT_LIMIT to its id.
 */
public enum PcoTimerId {
    TIMER_ID_ROSIE,
    TIMER_ID_PCO_ACTIVATION,
    NOTIFICATION_ID_PCO,
    TIMER_ID_PCO_POA_WAITING_IPV4,
    TIMER_ID_PCO_POA_CONNECTION,
    TIMER_ID_PCO_POA_ANY_CONNECTION
}
