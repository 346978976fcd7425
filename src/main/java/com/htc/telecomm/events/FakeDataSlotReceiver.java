package com.htc.telecomm.events;

/**
 * A fake entry for mock intent injection.
 */
public class FakeDataSlotReceiver extends DefaultDataSubscriptionReceiver {

    @Override
    public String getAction() {
        // The action is null unless fake mode is enabled.
        return isFakeEnabled() ? "com.htc.telecomm.FAKE_DATA_SLOT" : null;
    }

    @Override
    public String getPermissionRestriction() {
        return null;
    }

}
