package com.htc.telecomm;

/**
 * The telecomm popups; each screen's command level is its ordinal.
 */
public enum PopupKind {
    CANCELABLE_POPUP,
    CANCELABLE_TOAST,
    POSTPAID_PCO_DATA_NOT_ACTIVATE_WARNING,
    POSTPAID_PCO_DATA_OFF_WARNING,
    PREPAID_PCO_DATA_OFF_WARNING,
    PCO_POA_PASSWORD,
    PCO_POA_PHONE_NUMBER,
    PERSIST_TOAST
}
