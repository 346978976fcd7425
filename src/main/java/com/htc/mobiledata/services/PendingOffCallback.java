/*
 * Listener RoamingStateTask attaches after a mobile data change when global roaming options are
 * on. It acts only when roamOn is true, and then clears the pending-roaming flag; roamOn false
 * leaves both the flag and the note unchanged.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ProviderSession;
import com.htc.mobiledata.dialog.roamingwarning.RoamingStateListener;

class PendingOffCallback implements RoamingStateListener {
    final RoamingStateTask owner;
    final StringBuilder debugNote;
    final ProviderSession session;

    PendingOffCallback(RoamingStateTask parent,
                       StringBuilder extraNote,
                       ProviderSession st) {
        owner = parent;
        debugNote = extraNote;
        session = st;
    }

    @Override
    public void onRoamingStateChanged(boolean roamOn) {
        if (roamOn) {
            debugNote.append(", set pending");
            owner.logPendingRoaming(Boolean.FALSE, session, debugNote);
        }
    }
}
