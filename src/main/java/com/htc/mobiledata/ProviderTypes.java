/*
 * ProviderTable subclass that hands its constructor arguments to the superclass and keeps the
 * owning MobileDataGlobalProvider. loadEntries returns DataStateFilter's setting enums when its
 * flag is true and the other enums when false, passing true to both.
 */
package com.htc.mobiledata;

import android.content.Context;

import com.htc.apputil.ProviderTable;
import com.htc.mobiledata.providers.DataStateFilter;

class ProviderTypes extends ProviderTable
{
    final MobileDataGlobalProvider provider;
    
    ProviderTypes(final MobileDataGlobalProvider provider, final Context context, final String s, final String s2, final String s3) {
        super(context, s, s2, s3);
        this.provider = provider;
    }
    
    @Override
    public Enum[] loadEntries(final boolean b) {
        Enum[] array;
        if (b) {
            array = DataStateFilter.getSettingEnums(true);
        }
        else {
            array = DataStateFilter.getOtherEnums(true);
        }
        return array;
    }
}
