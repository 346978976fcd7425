package com.htc.telecomm;

/**
 * The popups and toasts of the telecomm side. The ordinals go to com.android.phone as ids.
 */
public enum PopupKind {
    PCO_POA_PHONE_NUMBER,
    PCO_POA_PASSWORD,
    PERSIST_TOAST,
    CANCELABLE_TOAST,
    CANCELABLE_POPUP,
    POSTPAID_PCO_DATA_OFF_WARNING,
    POSTPAID_PCO_DATA_NOT_ACTIVATE_WARNING,
    PREPAID_PCO_DATA_OFF_WARNING
}
