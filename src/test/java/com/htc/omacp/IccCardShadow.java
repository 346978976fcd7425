package com.htc.omacp;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The device's card presence, which the host's telephony lacks: a card is in unless absent. */
@Implements(TelephonyManager.class)
public class IccCardShadow extends ShadowTelephonyManager {
    @Implementation
    protected boolean hasIccCard(int slotIndex) {
        return getSimState(slotIndex) != TelephonyManager.SIM_STATE_ABSENT;
    }
}
