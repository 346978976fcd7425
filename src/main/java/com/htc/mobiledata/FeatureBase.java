/*
 * Turns a subclass's getValue into a flag that is true only for 1; isEnabledFor first stores the
 * Context that subclasses read back through getContext.
 */
package com.htc.mobiledata;

import android.content.Context;

public abstract class FeatureBase extends FeatureValueProvider
{
    private Context context;
    
    FeatureBase() {
        this.context = null;
    }
    
    protected Context getContext() {
        return this.context;
    }
    
    public boolean isEnabledFor(final Context context) {
        this.context = context;
        return this.getValue() == 1;
    }
    
    public boolean isEnabled() {
        return this.getValue() == 1;
    }
}
