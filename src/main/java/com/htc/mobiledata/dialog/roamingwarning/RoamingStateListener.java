/*
 * Callback that tells listeners whether a roaming warning is due.
 */
package com.htc.mobiledata.dialog.roamingwarning;

public interface RoamingStateListener {

    public void onRoamingStateChanged(boolean show);

}
