/*
 * Runs SimSecurityCache unchanged under the component tag "TcPvSimSec", which also names its table
 * helper.
 */
package com.htc.telecomm.pco;

public class TcPvSimSecurityCache extends SimSecurityCache {

	@Override
	public String getComponentTag() {
		return "TcPvSimSec";
	}
}
