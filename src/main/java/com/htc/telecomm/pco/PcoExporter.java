/*
 * Gives the extract-log provider its fixed log component tag.
 */
package com.htc.telecomm.pco;

public class PcoExporter extends PcoExtractLogProvider {

	@Override
	public String getComponentTag() {
		return "TcPvPcoExprt";
	}

}
