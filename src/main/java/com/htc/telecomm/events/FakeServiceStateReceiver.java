package com.htc.telecomm.events;

/**
 * A fake entry for mock intent injection.
 */
public class FakeServiceStateReceiver extends ServiceStateChangedEvent {

    @Override
    public String getAction() {
        // The action is null unless fake mode is enabled.
        return isFakeEnabled() ? "com.htc.telecomm.FAKE_SERVICE_STATE" : null;
    }

    @Override
    public String getPermissionRestriction() {
        return null;
    }

}
