/*
 * Caches MobileDataUtils.getApiLevel() under the owner's lock on first use and returns it as an
 * int.
 */
package com.htc.mobiledata.services;

import com.htc.mobiledata.MobileDataUtils;

class SlotIdHolder  {

    SlotIdHolder(final MdServiceComponent owner) {
        this.owner = owner;
    }

    /**
     * @return 0 if fails to get
     */
    final int getSlotId() {
        synchronized (this.owner.lock) {
            // A null result is not cached, so the lookup repeats on each call and 0 is returned
            // until it succeeds.
            if (this.cachedSlotId == null) {
                this.cachedSlotId = MobileDataUtils.getApiLevel();
            }
        }
        return this.cachedSlotId != null ? this.cachedSlotId.intValue() : 0;
    }

    private Integer cachedSlotId;
    final MdServiceComponent owner;
}
