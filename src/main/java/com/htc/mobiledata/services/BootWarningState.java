package com.htc.mobiledata.services;

/**
 * The boot data-charge warning's state: the stored "don't show again" choice (BOOTUP_WARNING, 1
 * when set) and whether the warning opened since this boot.
 */
class BootWarningState {
    LongKeyedState dontShow;
    boolean shown;
}
