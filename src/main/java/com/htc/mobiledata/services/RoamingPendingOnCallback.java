/*
 * Listener RoamingStateTask attaches when slot 1 moves into roaming with global roaming options
 * on. A roamOn of false notes ", set pending" and sets the pending-roaming flag; true does
 * nothing, so any earlier flag is left as stored.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ProviderSession;
import com.htc.mobiledata.dialog.roamingwarning.RoamingStateListener;

class RoamingPendingOnCallback implements RoamingStateListener {
    final RoamingStateTask owner;
    final StringBuilder debugNote;
    final ProviderSession session;

    RoamingPendingOnCallback(RoamingStateTask parent,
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
            owner.logPendingRoaming(Boolean.TRUE, session, debugNote);
        }
    }
}
