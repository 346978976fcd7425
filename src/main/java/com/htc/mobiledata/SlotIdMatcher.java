/*
 * Checks whether a subscription id belongs to a slot index, either against the cached slotIds
 * array or through SubscriptionManager.getSlotId reached by reflection. Short diagnostic codes go
 * to an optional StringBuilder when checks fail.
 */
package com.htc.mobiledata;

import com.htc.apputil.ReflectionHelper;

class SlotIdMatcher
{
    Long[] slotIds;
    boolean flagged;
    Object slotIdGetter;
    ReflectionHelper reflector;
    Object slotIdLongGetter;
    
    /**
     * False for a null or empty array, an index past its end, or an empty entry.
     */
    boolean isSlotMatch(final long n, final int n2) {
        return this.slotIds != null && this.slotIds.length > 0 && n2 < this.slotIds.length && this.slotIds[n2] != null && this.slotIds[n2] == n;
    }
    
    /**
     * Stops at the first other slot holding n; a null or empty array counts as unique. E.g.
     * slotIds {5, 7, 5}, n 5, n2 0 finds index 2 and returns false.
     */
    boolean isSlotUnique(final long n, final int n2, final StringBuilder sb) {
        boolean b = true;
        if (this.slotIds != null && this.slotIds.length > 0) {
            for (int i = 0; i < this.slotIds.length && b; ++i) {
                if (i != n2 && this.slotIds[i] != null && this.slotIds[i] == n) {
                    b = false;
                    if (sb != null) {
                        sb.append("eD");
                    }
                }
            }
        }
        return b;
    }
    
    // Looks up SubscriptionManager.getSlotId by reflection (int form on API 22+, long form otherwise).
    Boolean matchSlotId(final long n, final int n2, final StringBuilder sb) {
        Boolean value = null;
        // Getters are resolved once, on the first call at API 21+; after that this block is
        // skipped even if both came back null.
        if (this.reflector == null) {
            final int apiLevel = MobileDataUtils.getApiLevel();
            if (apiLevel >= 21 && this.reflector == null) {
                this.reflector = new ReflectionHelper(null, null);
                final Class subscriptionManager = this.reflector.loadClass("android.telephony.SubscriptionManager");
                if (subscriptionManager != null) {
                    if (apiLevel >= 22) {
                        this.slotIdGetter = ReflectionHelper.getExecutable(subscriptionManager, "getSlotId", new Class[] { Integer.TYPE });
                    }
                    // The long form is looked up at any level from 21, so it serves on 21 and as
                    // the fallback when the int form throws.
                    this.slotIdLongGetter = ReflectionHelper.getExecutable(subscriptionManager, "getSlotId", new Class[] { Long.TYPE });
                }
            }
        }
        if (this.slotIdGetter != null || this.slotIdLongGetter != null) {
            boolean b = true;
            Integer n3 = null;
            if (this.slotIdGetter != null) {
                try {
                    // The id is clamped to the int range first, e.g. 3000000000 becomes
                    // 2147483647.
                    n3 = (Integer)ReflectionHelper.invokeExecutable(this.slotIdGetter, null, Integer.valueOf((int)Math.max(Math.min(n, 2147483647L), -2147483648L)));
                    b = false;
                }
                catch (Throwable t) {
                    if (this.slotIdLongGetter == null && sb != null) {
                        sb.append("eo");
                    }
                }
            }
            if (b && this.slotIdLongGetter != null) {
                try {
                    n3 = (Integer)ReflectionHelper.invokeExecutable(this.slotIdLongGetter, null, Long.valueOf(n));
                    b = false;
                }
                catch (Throwable t2) {
                    if (sb != null) {
                        sb.append("eL");
                    }
                }
            }
            // With a getter available the result is non-null: true only when the returned slot
            // equals n2, and false if both calls threw or the slot was null or differed.
            value = Boolean.FALSE;
            if (!b) {
                if (n3 != null) {
                    value = (n3 == n2);
                }
                if (sb != null && !value) {
                    sb.append('s');
                    if (n3 != null) {
                        MobileDataUtils.appendLong(sb, (long) n3.intValue());
                    }
                    else {
                        MobileDataUtils.appendLong(sb, null);
                    }
                }
            }
        }
        else if (this.reflector != null && sb != null) {
            sb.append("eS");
        }
        return value;
    }
}
