package com.htc.telecomm.events;

/**
 * A fake entry for mock intent injection.
 */
public class FakeOmadmCustomizeReceiver extends OmadmCustomizationReceiver {

    @Override
    public String getAction() {
        // The action is null unless fake mode is enabled, and no permission is restricted.
        return isFakeEnabled() ? "com.htc.telecomm.FAKE_OMADM_CUSTOMIZE" : null;
    }

    @Override
    public String getPermissionRestriction() {
        return null;
    }

}
