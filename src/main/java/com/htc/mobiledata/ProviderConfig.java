/*
 * Adapts ProviderTable to MobileDataProvider. It supplies the entry enums from DataStateFilter,
 * either the settings set or the other set, and forwards each entry-change notification to the
 * provider's remote notify.
 */
package com.htc.mobiledata;

import android.content.Context;
import android.net.Uri;

import com.htc.apputil.ProviderTable;
import com.htc.mobiledata.providers.DataStateFilter;

class ProviderConfig extends ProviderTable {

    final MobileDataProvider            provider;

    ProviderConfig(MobileDataProvider  provider, Context  context,
            String  providerName,
            String  configSystemProperty, String  buildTag) {
        super(context, providerName, configSystemProperty, buildTag);
        this.provider = provider;
    }

    @Override
    public Enum[]     loadEntries(boolean  forSettings) {
        // Both DataStateFilter getters get false; forSettings only picks which set is returned.
        return
            forSettings
            ? DataStateFilter.getSettingEnums(false)
            : DataStateFilter.getOtherEnums(false);
    }

    @Override
    public boolean    onEntryNotify(Enum  entry, Context  context, Uri  uri) {
        provider.notifyChangeRemote(uri);
        // Returns true after forwarding, whatever the entry.
        return  true;
    }
}
