/*
 * Listener RoamingStateTask attaches when the service state moves into roaming without global
 * roaming options. Every callback writes the pending-roaming flag as !roamOn, so a false answer
 * marks the warning pending and a true answer clears it; only the pending case is noted.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ProviderSession;
import com.htc.mobiledata.dialog.roamingwarning.RoamingStateListener;

class RoamingPendingFlipCallback implements RoamingStateListener {
    final RoamingStateTask owner;
    final StringBuilder debugNote;
    final ProviderSession session;

    RoamingPendingFlipCallback(RoamingStateTask parent,
                               StringBuilder extraNote,
                               ProviderSession st) {
        owner = parent;
        debugNote = extraNote;
        session = st;
    }

    @Override
    public void onRoamingStateChanged(boolean roamOn) {
        if (!roamOn) {
            debugNote.append(", set pending");
        }
        owner.logPendingRoaming(Boolean.valueOf(!roamOn), session, debugNote);
    }
}
