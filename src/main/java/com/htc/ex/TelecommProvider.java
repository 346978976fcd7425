/*
 * Extends the global record. It takes the record built by TelecommGlobalProvider, replaces the
 * authority, name and label, and appends five more entries after the inherited ten. The provider
 * class and version stay as inherited.
 */
package com.htc.ex;

import com.htc.apputil2.ProviderRecord;
import com.htc.apputil2.cmd.MemoryHandler;
import com.htc.telecomm.events.IntentListProvider;
import com.htc.telecomm.pco.EnumProvider;
import com.htc.telecomm.pco.UriObserverListProvider;
import com.htc.telecomm.registrant.RegistrantListEvent;

public class TelecommProvider extends TelecommGlobalProvider {

	/**
	 * Description of this provider.
	 */
	@Override
	public ProviderRecord getProviderRecord() {
		// Must come first, because the appends below need the entries list that the parent
		// creates.
		ProviderRecord record = super.getProviderRecord();
		record.authority = "TcProvider";
		record.name = "com.htc.telecomm";
		record.entries.add(new IntentListProvider());
		record.entries.add(new EnumProvider());
		record.entries.add(new UriObserverListProvider());
		record.entries.add(new RegistrantListEvent());
		record.entries.add(new MemoryHandler());
		record.label = "telecomm.db";
		return record;
	}
}
