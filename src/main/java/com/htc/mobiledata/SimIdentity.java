/*
 * Holds SIM identifiers and compares them field by field. equalsKey matches plmn, imsi and iccId
 * with null-tolerant TextUtils.equals and ignores subscriptionId; a null argument matches only
 * when all three of this object's keys are null.
 */
package com.htc.mobiledata;

import android.text.TextUtils;

class SimIdentity
{
    String iccId;
    String imsi;
    String plmn;
    Long subscriptionId;
    
    private boolean isEmptyKey() {
        return this.iccId == null && this.imsi == null && this.plmn == null;
    }
    
    final boolean equalsKey(final SimIdentity simIdentity) {
        boolean emptyKey;
        if (simIdentity != null) {
            emptyKey = (TextUtils.equals((CharSequence)this.plmn, (CharSequence)simIdentity.plmn) && TextUtils.equals((CharSequence)this.imsi, (CharSequence)simIdentity.imsi) && TextUtils.equals((CharSequence)this.iccId, (CharSequence)simIdentity.iccId));
        }
        else {
            emptyKey = this.isEmptyKey();
        }
        return emptyKey;
    }
}
