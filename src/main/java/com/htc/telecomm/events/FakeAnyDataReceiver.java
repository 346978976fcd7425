package com.htc.telecomm.events;

/**
 * A fake entry for mock intent injection.
 */
public class FakeAnyDataReceiver extends AnyDataConnectionReceiver {

    @Override
    public String getAction() {
        // The action is null unless fake mode is enabled.
        return isFakeEnabled() ? "com.htc.telecomm.FAKE_ANY_DATA" : null;
    }

    @Override
    public String getPermissionRestriction() {
        return null;
    }

}
