/*
 * Builds the ProviderRecord that describes this DataStore: authority and name strings,
 * TelecommUserReceiver as the provider class, an ordered list of ten registered node objects, a
 * label and version 11. TelecommProvider calls this method first and then overwrites fields and
 * appends to the list. For that reason the entries list must stay mutable.
 */
package com.htc.ex;

import com.htc.apputil2.DataStore;
import com.htc.apputil2.ProviderRecord;
import com.htc.apputil2.cmd.HistoryCmd;
import com.htc.telecomm.pco.GlobalEnumProvider;
import com.htc.telecomm.pco.DumpProvider;
import com.htc.telecomm.pco.OtaDumpProvider;
import com.htc.telecomm.pco.PcoExporter;
import com.htc.telecomm.pco.PcoPktProvider;
import com.htc.telecomm.pco.PcoPoaTable;
import com.htc.telecomm.pco.TcPvPcoProvider;
import com.htc.telecomm.pco.TcPvSimSecurityCache;
import com.htc.telecomm.pco.TimeStampProvider;

import java.util.LinkedList;

public class TelecommGlobalProvider extends DataStore {

	/**
	 * Description of this provider.
	 */
	@Override
	public ProviderRecord getProviderRecord() {
		ProviderRecord record = new ProviderRecord();
		record.authority = "TcProvGlob";
		record.name = "com.htc.telecomm.global";
		record.providerClass = TelecommUserReceiver.class;
		// A new list is made on every call, so each caller can append to its own copy.
		// TelecommProvider depends on this, since it adds its entries after super returns.
		record.entries = new LinkedList();

		// registered nodes
		record.entries.add(new HistoryCmd());
		record.entries.add(new OtaDumpProvider());
		record.entries.add(new GlobalEnumProvider());
		record.entries.add(new TimeStampProvider());
		record.entries.add(new TcPvSimSecurityCache());
		record.entries.add(new TcPvPcoProvider());
		record.entries.add(new PcoPoaTable());
		record.entries.add(new PcoPktProvider());
		record.entries.add(new PcoExporter());
		record.entries.add(new DumpProvider());
		record.label = "globalTelecomm.db";
		// TelecommProvider does not override the version, so a change here changes both records.
		record.version = 11;
		return record;
	}
}
