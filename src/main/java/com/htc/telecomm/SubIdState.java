/*
 * Holds the per-slot subscription ids that both collectors in SimSubscriptionUtils fill, along
 * with a changed flag they set. It answers three checks on a candidate id: whether the slot
 * already holds it, whether another slot holds it, and whether getSlotId maps it to the slot. The
 * getSlotId methods are resolved once and cached on the instance.
 */
package com.htc.telecomm;

import com.htc.apputil2.ReflectionUtil;

class SubIdState {
    /**
     * Indexed by slot; a null entry means no accepted id for that slot.
     */
    Long[] subIds;
    boolean changed;
    Object slotIdByIntMethod;
    Object slotIdByLongMethod;
    /**
     * Once set, it marks that the getSlotId lookup was attempted, so later calls reuse the cached
     * methods, even when both are null.
     */
    ReflectionUtil reflector;

    /**
     * True only when slotIndex is within the array and that entry equals id.
     */
    boolean isSubIdAt(long id, int slotIndex) {
        return this.subIds != null && this.subIds.length > 0 && slotIndex < this.subIds.length && this.subIds[slotIndex] != null && this.subIds[slotIndex].longValue() == id;
    }

    /**
     * Returns false when any slot other than slotIndex holds id; it stops at the first clash and
     * appends "eD". A null or empty array returns true.
     */
    boolean hasDuplicateSubId(long id, int slotIndex, StringBuilder trace) {
        boolean isOk = true;
        if (this.subIds != null && this.subIds.length > 0) {
            for (int si = 0; isOk && si < this.subIds.length; si++) {
                if (si != slotIndex && this.subIds[si] != null && this.subIds[si].longValue() == id) {
                    if (trace != null) {
                        trace.append("eD");
                    }
                    isOk = false;
                }
            }
        }
        return isOk;
    }

    /**
     * Returns null when no getSlotId method is available, and false when every available call
     * failed. Otherwise it returns whether the reported slot equals slotIndex. On a mismatch with
     * a trace, 's' and the reported slot are appended, such as "s1", or "s-" when the method
     * returned null.
     */
    Boolean matchesSlot(long id, int slotIndex, StringBuilder trace) {
        if (this.reflector == null) {
            int rev = SimSubscriptionUtils.getApiLevel();
            if (rev >= 21 && this.reflector == null) {
                this.reflector = new ReflectionUtil(null, null);
                Class<?> smCls = this.reflector.loadClass("android.telephony.SubscriptionManager");
                if (smCls != null) {
                    if (rev >= 22) {
                        this.slotIdByIntMethod = ReflectionUtil.getStaticExecutable(smCls, "getSlotId", new Class[]{Integer.TYPE});
                    }
                    this.slotIdByLongMethod = ReflectionUtil.getStaticExecutable(smCls, "getSlotId", new Class[]{Long.TYPE});
                }
            }
        }
        if (this.slotIdByIntMethod == null && this.slotIdByLongMethod == null) {
            if (this.reflector != null && trace != null) {
                trace.append("eS");
            }
            return null;
        }
        Integer returnedSlot = null;
        boolean slotCheckFailed = true;
        if (this.slotIdByIntMethod != null) {
            try {
                // The int variant truncates the id, so 0x100000001 is passed as 1. If this call
                // throws, the long variant is tried next.
                returnedSlot = (Integer) ReflectionUtil.invokeExecutable(this.slotIdByIntMethod, null, Integer.valueOf(Long.valueOf(id).intValue()));
                slotCheckFailed = false;
            } catch (Throwable e) {
                if (this.slotIdByLongMethod == null && trace != null) {
                    trace.append("eo");
                }
            }
        }
        if (slotCheckFailed && this.slotIdByLongMethod != null) {
            try {
                returnedSlot = (Integer) ReflectionUtil.invokeExecutable(this.slotIdByLongMethod, null, Long.valueOf(id));
                slotCheckFailed = false;
            } catch (Throwable e2) {
                if (trace != null) {
                    trace.append("eL");
                }
            }
        }
        boolean isOk = false;
        if (slotCheckFailed) {
            return Boolean.valueOf(false);
        }
        if (returnedSlot != null) {
            isOk = returnedSlot.intValue() == slotIndex;
        }
        if (trace == null || isOk) {
            return Boolean.valueOf(isOk);
        }
        trace.append('s');
        if (returnedSlot != null) {
            SimSubscriptionUtils.appendHexLong(trace, (long) returnedSlot.intValue());
        } else {
            SimSubscriptionUtils.appendHexLong(trace, null);
        }
        return Boolean.valueOf(isOk);
    }
}
